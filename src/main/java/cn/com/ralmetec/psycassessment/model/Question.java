/*
 * Question within a factor; its options are kept as a raw JSON string, and isLastQuestion is an
 * int rather than a boolean.
 */
package cn.com.ralmetec.psycassessment.model;

public class Question extends BaseModel {
    public long factorId;
    public String content;
    public int type;
    public String optionJson;
    public int isLastQuestion;
}
