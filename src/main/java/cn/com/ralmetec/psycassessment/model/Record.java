/*
 * One answered question with the chosen option indexes, score and time spent; RecordAdd bundles
 * such records under a module, library and factor id.
 */
package cn.com.ralmetec.psycassessment.model;

import java.util.ArrayList;

public class Record extends BaseModel {
    public ArrayList<Integer> answerIndex = new ArrayList<>();
    public long questionId;
    public double score;
    public int costTime;

    public static class RecordAdd extends BaseModel {
        public long moduleId;
        public long libraryId;
        public long factorId;
        public ArrayList<Record> recordList = new ArrayList<>();
    }
}
