/*
 * One answer option: its text, its score and the id of the question it leads to.
 */
package cn.com.ralmetec.psycassessment.model;

public class Option extends BaseModel{
    public int nextQuestionId;
    public String text;
    public double score;
}
