/*
 * Builds an order string from an Order, runs the payment SDK's pay call on a new thread and takes
 * the resultStatus value out of the reply. It then posts one listener callback to the main thread.
 * The activity is handed to the SDK, and the callback comes only after pay returns.
 */
package cn.com.ralmetec.psycassessment.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import cn.com.ralmetec.psycassessment.model.Order;

import com.alipay.sdk.app.PayTask;

import java.util.Locale;

/**
 * Hands an order to the payment SDK off the UI thread and reports its result status on the UI
 * thread: 9000 paid, 8000 processing, anything else failed.
 */
public class AlipayUtil {

    public interface PayListener {
        void onPaySuccess();

        void onPayProcessing();

        void onPayFailed();
    }

    public static void pay(final Activity activity, Order order, final PayListener listener) {
        final String orderInfo = getOrderInfo(order);
        // Bound to the main looper, so the callback runs on the UI thread whichever thread called
        // pay.
        final Handler handler = new Handler(Looper.getMainLooper());

        new Thread(new Runnable() {
            @Override
            public void run() {
                // PayTask.pay blocks until the payment flow returns, which is why it runs on its
                // own thread.
                String result = new PayTask(activity).pay(orderInfo);
                final String resultStatus = getResultStatus(result);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Statuses are compared as strings, so an empty or unknown status ends in
                        // onPayFailed.
                        if ("9000".equals(resultStatus)) {
                            listener.onPaySuccess();
                        } else if ("8000".equals(resultStatus)) {
                            listener.onPayProcessing();
                        } else {
                            listener.onPayFailed();
                        }
                    }
                });
            }
        }).start();
    }

    private static String getOrderInfo(Order order) {
        // An order without a module is sent with an empty subject and a fee of 0.00.
        String name = order.module == null ? null : order.module.name;
        double fee = order.module == null ? 0 : order.module.fee;

        return "out_trade_no=\"" + emptyIfNull(order.tradeNo) + "\""
                + "&subject=\"" + emptyIfNull(name) + "\""
                + "&total_fee=\"" + String.format(Locale.US, "%.2f", fee) + "\"";
    }

    // The reply looks like resultStatus={9000};memo={...};result={...}
    private static String getResultStatus(String result) {
        // resultStatus={9000};memo={} gives "9000"; a null reply, a missing key or no closing
        // brace give "", which pay treats as a failure.
        if (result == null)
            return "";

        String key = "resultStatus={";
        int start = result.indexOf(key);
        if (start < 0)
            return "";
        start += key.length();
        int end = result.indexOf('}', start);
        return end < 0 ? "" : result.substring(start, end);
    }

    private static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }
}
