/*
 * Sends one GET request through the app's shared Volley queue and shows the reply's message in a
 * dialog over the calling activity when that message is not empty. The activity is held only
 * weakly, so a pending request does not keep a closed screen reachable. The response handler
 * re-checks that the activity still exists and is not finishing before it builds the dialog. When
 * the request fails, no dialog appears.
 */
package cn.com.ralmetec.psycassessment.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;

import cn.com.ralmetec.psycassessment.api.APIManager;
import cn.com.ralmetec.psycassessment.api.RequestAction;
import cn.com.ralmetec.psycassessment.api.RequestResult;
import cn.com.ralmetec.psycassessment.manager.LoginManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;

/**
 * Fetches an alert message from the server and shows it in a dialog.
 */
public final class SafeUtil {

    private static final String GET_ALERT_API = "http://alerts.example/AlertApi/getAlert";

    public static void check(Activity activity){
        final WeakReference<Activity> weakActivity = new WeakReference<Activity>(activity);
        // The application context, not the activity, is handed to LoginManager and APIManager.
        Context context = activity.getApplicationContext();

        // The wildcard generic type for RequestAction is captured with a Gson TypeToken because a
        // class literal cannot express RequestResult<?>.
        Type type = new TypeToken<RequestResult<?>>(){}.getType();
        RequestAction<RequestResult<?>> requestAction = new RequestAction<RequestResult<?>>(
                LoginManager.getInstance(context),
                GET_ALERT_API, Request.Method.GET, null, type, null,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }, new Response.Listener<RequestResult<?>>() {
            @Override
            public void onResponse(RequestResult<?> response) {
                // Returns early when the activity has been collected or is finishing, because
                // showing a dialog on such an activity could fail.
                if (weakActivity == null || weakActivity.get() == null || weakActivity.get().isFinishing()) return;
                Activity activity = weakActivity.get();
                if (response != null && !TextUtils.isEmpty(response.message)) {
                    // Because the dialog cannot be cancelled, only the confirm button, which has
                    // no listener and simply dismisses it, closes it.
                    new AlertDialog.Builder(activity).setCancelable(false).setMessage(response.message)
                            .setPositiveButton("确定", null).create().show();
                }
            }
        });
        // The app's one request queue carries it.
        APIManager.getInstance(context).getRequestQueue().add(requestAction);
    }
}
