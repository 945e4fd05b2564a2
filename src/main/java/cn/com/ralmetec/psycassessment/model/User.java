/*
 * User profile; sex and married are ints, and MCUtil labels zero as female and unmarried.
 */
package cn.com.ralmetec.psycassessment.model;

public class User extends BaseModel {
    public String nickname;
    public String phone;
    public String email;
    public int sex;
    public String avatar;
    public int age;
    public int married;
    public int healthWeather;
}
