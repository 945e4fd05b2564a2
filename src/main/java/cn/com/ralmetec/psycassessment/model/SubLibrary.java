/*
 * Library variant that adds a group token and an end time held as text.
 */
package cn.com.ralmetec.psycassessment.model;

public class SubLibrary extends Library {
    public String groupToken;
    public String endTime;
}
