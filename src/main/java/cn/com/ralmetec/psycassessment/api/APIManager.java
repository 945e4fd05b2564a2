/*
 * Central client for the server API, kept as a process-wide singleton bound to the application
 * context. Each public endpoint method names a path and the Gson TypeToken for its reply, then
 * delegates to post. post makes the path absolute, builds a RequestAction carrying the
 * LoginManager instance, the parameters and an optional body, and queues it on one Volley
 * RequestQueue. The same queue backs an ImageLoader with a small in-memory bitmap cache that the
 * list adapters share.
 */
package cn.com.ralmetec.psycassessment.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.LruCache;

import cn.com.ralmetec.psycassessment.Constant;
import cn.com.ralmetec.psycassessment.manager.LoginManager;
import cn.com.ralmetec.psycassessment.manager.SettingsManager;
import cn.com.ralmetec.psycassessment.model.Factor;
import cn.com.ralmetec.psycassessment.model.LibListResult;
import cn.com.ralmetec.psycassessment.model.Library;
import cn.com.ralmetec.psycassessment.model.Module;
import cn.com.ralmetec.psycassessment.model.Order;
import cn.com.ralmetec.psycassessment.model.Record;
import cn.com.ralmetec.psycassessment.model.StandardResult;
import cn.com.ralmetec.psycassessment.model.SubLibrary;
import cn.com.ralmetec.psycassessment.model.User;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 接口调用：每个服务器功能一个方法，回复在主线程交给 listener
 */
public class APIManager {
    /**
     * Rebuilt by getInstance whenever the application context differs from the one it was made
     * with.
     */
    private static APIManager instance;

    private final Context mContext;
    private final RequestQueue mQueue;
    private final ImageLoader mImageLoader;

    private APIManager(Context context) {
        mContext = context;
        mQueue = Volley.newRequestQueue(context);
        mImageLoader = new ImageLoader(mQueue, new ImageLoader.ImageCache() {
            // LruCache with the default sizeOf counts entries, so this keeps up to 20 bitmaps
            // whatever their byte size, evicting the least recently used.
            private final LruCache<String, Bitmap> cache = new LruCache<>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    /**
     * 程序的 Context 变化时（如重新创建 Application）换用新的队列
     */
    public static synchronized APIManager getInstance(Context context) {
        // Only the application context is kept, so passing an Activity does not tie the queue to
        // that activity's lifetime. The synchronized method keeps two threads from building two
        // instances at once.
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.mContext != appContext) {
            instance = new APIManager(appContext);
        }
        return instance;
    }

    /**
     * 相对路径加上接口服务器地址；完整网址和空串不变
     */
    public static String toAbsoluteUrl(String url) {
        if (TextUtils.isEmpty(url) || url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        return Constant.API_HOST + (url.startsWith("/") ? "" : "/") + url;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    public RequestQueue getRequestQueue() {
        return mQueue;
    }

    /**
     * Every endpoint uses POST. A null params map is replaced by an empty HashMap, and body (a
     * model object, a list or a File) is passed to RequestAction as is, together with the
     * TypeToken's Type and a listener typed to the same T.
     */
    private <T> void post(String path, Map<String, String> params, Object body, TypeToken<T> typeToken,
                          Response.ErrorListener errorListener, Response.Listener<T> listener) {
        Type type = typeToken.getType();
        RequestAction<T> request = new RequestAction<T>(LoginManager.getInstance(mContext), toAbsoluteUrl(path),
                Request.Method.POST, params == null ? new HashMap<String, String>() : params, type, body,
                errorListener, listener);
        // Assigned before mQueue.add, so the field is in place before the queue can run the
        // request.
        request.mContext = mContext;
        mQueue.add(request);
    }

    public void userLogin(Map<String, String> params, Response.ErrorListener el,
                          Response.Listener<RequestResult<User>> listener) {
        // The anonymous TypeToken subclass keeps the generic argument at runtime, which a plain
        // class literal would lose; every endpoint below follows this pattern.
        post("/UserApi/login", params, null, new TypeToken<RequestResult<User>>() {}, el, listener);
    }

    public void userRefresh(Map<String, String> params, Response.ErrorListener el,
                            Response.Listener<RequestResult<User>> listener) {
        post("/UserApi/refresh", params, null, new TypeToken<RequestResult<User>>() {}, el, listener);
    }

    public void userRegisterSms(Map<String, String> params, Response.ErrorListener el,
                                Response.Listener<RequestResult<?>> listener) {
        post("/UserApi/sendRegisterSms", params, null, new TypeToken<RequestResult<?>>() {}, el, listener);
    }

    public void userRegister(Map<String, String> params, Response.ErrorListener el,
                             Response.Listener<RequestResult<User>> listener) {
        post("/UserApi/register", params, null, new TypeToken<RequestResult<User>>() {}, el, listener);
    }

    public void userResetPasswordSms(Map<String, String> params, Response.ErrorListener el,
                                     Response.Listener<RequestResult<?>> listener) {
        post("/UserApi/sendResetSms", params, null, new TypeToken<RequestResult<?>>() {}, el, listener);
    }

    public void userResetPassword(Map<String, String> params, Response.ErrorListener el,
                                  Response.Listener<RequestResult<?>> listener) {
        post("/UserApi/resetPassword", params, null, new TypeToken<RequestResult<?>>() {}, el, listener);
    }

    public void userUpdatePassword(Map<String, String> params, Response.ErrorListener el,
                                   Response.Listener<RequestResult<?>> listener) {
        post("/UserApi/updatePassword", params, null, new TypeToken<RequestResult<?>>() {}, el, listener);
    }

    /**
     * The User object is sent as the body, with no form parameters.
     */
    public void userUpdate(User user, Response.ErrorListener el, Response.Listener<RequestResult<?>> listener) {
        post("/UserApi/update", null, user, new TypeToken<RequestResult<?>>() {}, el, listener);
    }

    /**
     * params 的 "file" 为图片路径；回复的 data 是新头像的路径
     */
    public void updateHead(Map<String, String> params, Response.ErrorListener el,
                           Response.Listener<RequestResult<?>> listener) {
        // params must hold a file entry: a null value makes the File constructor throw
        // NullPointerException. The reply is typed RequestResult<String> while the caller's
        // listener is declared RequestResult<?>, and the raw cast lets the two match.
        post("/UserApi/uploadAvatar", null, new File(params.get("file")),
                new TypeToken<RequestResult<String>>() {}, el, (Response.Listener) listener);
    }

    public void listModule(Map<String, String> params, Response.ErrorListener el,
                           Response.Listener<RequestListResult<Module>> listener) {
        post("/ModuleApi/list", params, null, new TypeToken<RequestListResult<Module>>() {}, el, listener);
    }

    public void addOrder(Map<String, String> params, Response.ErrorListener el,
                         Response.Listener<RequestResult<Order>> listener) {
        post("/OrderApi/add", params, null, new TypeToken<RequestResult<Order>>() {}, el, listener);
    }

    /**
     * 同时发送"显示全部量表"的设置
     */
    public void getLibraryList(Map<String, String> params, Response.ErrorListener el,
                               Response.Listener<RequestResult<LibListResult>> listener) {
        // Writes into the caller's map, so params must be non-null and mutable, and the caller
        // sees the added show_all entry afterwards.
        params.put("show_all", String.valueOf(SettingsManager.getShowAllLibrary()));
        post("/LibraryApi/list", params, null, new TypeToken<RequestResult<LibListResult>>() {}, el, listener);
    }

    public void getLibrary(Map<String, String> params, Response.ErrorListener el,
                           Response.Listener<RequestResult<Library>> listener) {
        post("/LibraryApi/get", params, null, new TypeToken<RequestResult<Library>>() {}, el, listener);
    }

    public void getRecommendLibs(Response.ErrorListener el, Response.Listener<RequestListResult<Library>> listener) {
        // Sent with no parameters or body; post substitutes an empty map for the parameters.
        post("/LibraryApi/recommend", null, null, new TypeToken<RequestListResult<Library>>() {}, el, listener);
    }

    public void getFactorsByLib(Map<String, String> params, Response.ErrorListener el,
                                Response.Listener<RequestListResult<Factor>> listener) {
        post("/FactorApi/listByLib", params, null, new TypeToken<RequestListResult<Factor>>() {}, el, listener);
    }

    public void submit(ArrayList<Record.RecordAdd> recordAdds, Response.ErrorListener el,
                       Response.Listener<RequestResult<StandardResult>> listener) {
        // The answer list itself is the body, and no form parameters are sent.
        post("/RecordApi/submit", null, recordAdds, new TypeToken<RequestResult<StandardResult>>() {}, el, listener);
    }

    public void getUserLibRecords(Map<String, String> params, Response.ErrorListener el,
                                  Response.Listener<RequestListResult<SubLibrary>> listener) {
        post("/RecordApi/userLibRecords", params, null, new TypeToken<RequestListResult<SubLibrary>>() {}, el,
                listener);
    }

    public void getUserRecordStandard(Map<String, String> params, Response.ErrorListener el,
                                      Response.Listener<RequestResult<StandardResult>> listener) {
        post("/RecordApi/standard", params, null, new TypeToken<RequestResult<StandardResult>>() {}, el, listener);
    }
}
