/*
 * Model of a purchasable module with its fee, paid and expired flags, an activation count and
 * integer fields for sex and marital status.
 */
package cn.com.ralmetec.psycassessment.model;

public class Module extends BaseModel {
    public String name;
    public int activatedCount;
    public double fee;
    public String image;
    public int forSex;
    public int forMarried;
    public boolean isPaid;
    public boolean isExpired;
}
