/*
 * Result standard for an assessment: result and advice texts, images, score and normal levels,
 * boolean switches for the chart, expert, chat and extended link, and the list of factors it
 * covers, which has no initialiser and is null until set.
 */
package cn.com.ralmetec.psycassessment.model;

import java.util.ArrayList;

public class Standard extends BaseModel{
    public String name;
    public String image;
    public String result;
    public String advise;
    public boolean isShowChart;
    //是否要显示联系专家
    public boolean isShowExpert;
    //是否要显示联系心灵陪伴
    public boolean isShowChat;
    public boolean isShowExtend;
    //该测评 是否所有的因子都完成测评
    public boolean isAllFinish;
    public String tabTitle;
    public String adviseImg;
    public int scoreLevel;
    public int normalLevel;
    public long factorId;
    public long libId;
    public ArrayList<Factor> factorList;
    /**
     * Recommendation presence is an int here, unlike the boolean switches above.
     */
    public int hasRecommendLib;
    public String factorDescription;
    public String recommendTips;
    public String extendLink;
    
}
