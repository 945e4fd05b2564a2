/*
 * Model of a factor inside a library, which carries its questions in a list that starts empty
 * rather than null.
 */
package cn.com.ralmetec.psycassessment.model;

import java.util.ArrayList;

public class Factor extends BaseModel{
    public String name;
    public long libId;
    public int displayMode;
    public int questionCount;
    public String intro;
    public long endTime;
    public ArrayList<Question> questionList=new ArrayList<>();
}
