/*
 * Builds one Volley request to the API and turns the reply into a typed object. The constructor
 * fixes the URL, adding params as a query string for GET. getHeaders adds the stored session as a
 * Cookie. The body is form params, Gson JSON or a file's raw bytes. parseNetworkResponse saves any
 * new session cookie and notes whether the reply's code means not logged in, and deliverResponse
 * acts on that note before calling the listener. isNotLogin links the two steps, so for one
 * request the parse must come before the delivery.
 */
package cn.com.ralmetec.psycassessment.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import cn.com.ralmetec.psycassessment.Constant;
import cn.com.ralmetec.psycassessment.manager.LoginManager;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * 一次接口请求：参数以表单（GET 时为查询串）发送，body 非空时以 JSON（File 时为原始字节）发送，
 * 回复按 type 解析。携带并保存登录会话，服务器回复"未登录"时删除会话并发出 RECEIVER_NO_LOGIN 广播。
 */
public class RequestAction<T> extends Request<T> {
    /**
     * One Gson serves request bodies and reply parsing for every request; a Gson instance can be
     * shared between threads, so concurrent requests may use it together.
     */
    public static final Gson GSON = new Gson();

    private final LoginManager mLoginManager;
    private final Map<String, String> mParams;
    private final Type mType;
    private final Object mBody;
    private final Response.Listener<T> mListener;
    /**
     * Written by parseNetworkResponse and read later by deliverResponse; it stays false until a
     * reply has been parsed.
     */
    private boolean isNotLogin;
    /** APIManager 加入队列时设置，用于发送未登录广播 */
    Context mContext;

    public RequestAction(LoginManager loginManager, String url, int method, Map<String, String> params, Type type,
                         Object body, Response.ErrorListener errorListener, Response.Listener<T> listener) {
        // toUrl is static because it runs inside the super() call, before any field is set.
        super(method, toUrl(url, method, params), errorListener);
        mLoginManager = loginManager;
        mParams = params;
        mType = type;
        mBody = body;
        mListener = listener;
        // Replies are not cached, so every call goes to the server and every reply gets a chance
        // to refresh the session cookie.
        setShouldCache(false);
    }

    private static String toUrl(String url, int method, Map<String, String> params) {
        // Non-GET params stay out of the URL and travel in the body through getParams; for GET, a
        // map {page=2} gets ?page=2 appended.
        if (method != Method.GET || params == null || params.isEmpty()) {
            return url;
        }
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build().toString();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();
        // No Cookie header is sent while no session is stored, such as before the first login.
        String session = mLoginManager.getLoginSession();
        if (!TextUtils.isEmpty(session)) {
            headers.put("Cookie", session);
        }
        return headers;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Volley form-encodes these into the body only when getBody falls through to super, which
        // happens only when mBody is null.
        return mParams;
    }

    @Override
    public String getBodyContentType() {
        // Must agree with getBody: a File is sent as octet-stream, any other non-null body as
        // UTF-8 JSON, and a null body keeps the form type.
        if (mBody instanceof File) {
            return "application/octet-stream";
        } else if (mBody != null) {
            return "application/json; charset=UTF-8";
        }
        return super.getBodyContentType();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        if (mBody instanceof File) {
            try {
                return FileUtils.readFileToByteArray((File) mBody);
            } catch (Exception e) {
                // getBody may throw only AuthFailureError, so an unreadable file is reported
                // through it and the request fails instead of being sent.
                throw new AuthFailureError("无法读取文件", e);
            }
        } else if (mBody != null) {
            return GSON.toJson(mBody).getBytes(StandardCharsets.UTF_8);
        }
        return super.getBody();
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            if (response.headers != null) {
                for (Map.Entry<String, String> header : response.headers.entrySet()) {
                    if ("Set-Cookie".equalsIgnoreCase(header.getKey()) && !TextUtils.isEmpty(header.getValue())) {
                        // Only the name=value part before the first ';' is kept, so 'SID=ab12;
                        // Path=/' is saved as 'SID=ab12'; each matching header overwrites the
                        // session saved before it.
                        mLoginManager.saveLoginSession(header.getValue().split(";")[0].trim());
                    }
                }
            }
            String json = new String(response.data, StandardCharsets.UTF_8);
            JsonElement element = JsonParser.parseString(json);
            // The check reads the raw JSON, not the typed result, so it works whatever mType is.
            // An array reply, or one without code, counts as logged in. A code that is not a
            // number throws, and the whole reply then becomes a ParseError.
            isNotLogin = element.isJsonObject() && element.getAsJsonObject().has("code")
                    && element.getAsJsonObject().get("code").getAsInt() == Constant.CODE_NOT_LOGIN;
            T result = GSON.fromJson(element, mType);
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            // Malformed JSON, a type mismatch or a non-numeric code all reach the error listener
            // as ParseError.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        // The session is deleted before the listener runs, so a screen handling the reply already
        // sees the user as logged out; the broadcast is skipped if mContext was never set.
        if (isNotLogin) {
            mLoginManager.deleteLoginSession();
            if (mContext != null) {
                LocalBroadcastManager.getInstance(mContext)
                        .sendBroadcast(new Intent("cn.com.ralmetec.psycassessment.RECEIVER_NO_LOGIN"));
            }
        }
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }
}
