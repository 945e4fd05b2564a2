/*
 * Payment order that links a module with a trade number and an integer payment state.
 */
package cn.com.ralmetec.psycassessment.model;

public class Order extends BaseModel {
    /// 支付流水号
    public String tradeNo;
    public Module module;
    public int payState;
}
