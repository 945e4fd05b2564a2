/*
 * Envelope of standards whose result-wide switches are ints rather than the booleans Standard
 * uses, plus recommendation tips and an extension link.
 */
package cn.com.ralmetec.psycassessment.model;

import java.util.ArrayList;

public class StandardResult extends BaseModel {
    public int  hasExpert;
    public int  hasChart;
    public int  hasChat;
    public int hasRecommendLib;
    public ArrayList<Standard> standards;
    public String recommendTips;
    public String extendLink;
    public int hasExtend;
}
