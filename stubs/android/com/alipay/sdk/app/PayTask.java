// Stand-in for the payment SDK: a billing service that is not reachable here, so every payment answers "cancelled" (6001).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.concurrent.atomic.AtomicReference;

public class PayTask {
    private static final String STATUS_CANCELLED = "6001";

    private static final AtomicReference<String> sNextResultStatus = new AtomicReference<>();

    /**
     * The activity is dropped here. The real PayTask uses it to open the payment screens, which
     * never appear in this stub.
     */
    public PayTask(Activity activity) {
    }

    /** Answers in the SDK's form: resultStatus={…};memo={…};result={}. Unpaid unless a test said otherwise. */
    public String pay(String orderInfo) {
        String status = sNextResultStatus.getAndSet(null);
        if (status == null)
            status = STATUS_CANCELLED;

        String memo;
        if ("9000".equals(status))
            memo = "";
        else if ("8000".equals(status))
            memo = "正在处理中";
        else if (STATUS_CANCELLED.equals(status))
            memo = "用户取消";
        else
            memo = "支付失败";
        return "resultStatus={" + status + "};memo={" + memo + "};result={}";
    }

    /**
     * TEST ONLY. The next pay() call (only that one) answers with this result status
     * ("9000" paid, "8000" processing, anything else failed); null resets to the default 6001.
     * Nothing in the app calls this.
     */
    public static void setNextResultStatus(String status) {
        sNextResultStatus.set(status);
    }
}
