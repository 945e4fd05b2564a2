/*
 * Model of a library: display texts, image, background and font colours, an integer type,
 * completion progress and a linked factor id.
 */
package cn.com.ralmetec.psycassessment.model;

public class Library extends BaseModel {
    public String image;
    public String name;
    public String summary;
    public String intro;
    public int type;
    public String bgColor, fontColor;
    public int progress;//完成比例
    public String comment;
    public String guide;
    public long factorId;

}
