/*
 * Base for screens. Its setContentView puts every layout inside a shared frame with a header bar,
 * a content area and a no-data panel. Public helpers then show, hide or fill the header parts. It
 * also keeps a counted progress dialog and turns Volley errors and non-zero result codes into
 * toasts. It builds a Umeng update listener, and starts and ends an analytics page in onResume and
 * onPause. While resumed, a local broadcast receiver handles two actions: "no login" finishes the
 * screen (splash excepted) and broadcasts "show login"; "show login" opens LoginActivity.
 */
package cn.com.ralmetec.psycassessment.activity.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.ralmetec.psycassessment.Constant;
import cn.com.ralmetec.psycassessment.MyApplication;
import cn.com.ralmetec.psycassessment.R;
import cn.com.ralmetec.psycassessment.activity.login.LoginActivity;
import cn.com.ralmetec.psycassessment.activity.splash.SplashActivity;
import cn.com.ralmetec.psycassessment.api.RequestListResult;
import cn.com.ralmetec.psycassessment.api.RequestResult;
import cn.com.ralmetec.psycassessment.util.AndroidUtil;
import cn.com.ralmetec.psycassessment.util.ToastUtil;

import com.android.volley.NetworkError;
import com.android.volley.VolleyError;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.lang.ref.WeakReference;

public class BaseActivity extends FragmentActivity {
    /**
     * Used by the update listener to reach the activity without holding it strongly; subclasses
     * may hide it with their own field.
     */
    protected WeakReference<? extends Activity> weakThis = new WeakReference<Activity>(this);

    private IntentFilter intentFilter;
    private BroadcastReceiverHelper mReceiver;

    private LinearLayout mLyerLeft;
    private ImageView mBtnLeft;
    private ImageView mBtnRight;
    private TextView mTxtRight;
    private TextView mTxtTitle;
    private TextView mTVLeftLabel;
    private RelativeLayout mHeaderTitleLayout;
    private View.OnClickListener mLyerLeftClickListener;
    private ProgressDialog mProgressDialog;
    private View mNoDataLayout;
    private ImageView mNoDataImage;
    private TextView mNoDataTxt;
    private FrameLayout mContentLayout;
    private View mHeaderLine;
    /**
     * Number of showProgressDialog calls not yet matched by hideProgressDialog; it never drops
     * below zero.
     */
    private int loadingCount = 0;
    private InputMethodManager imm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The filter and receiver are created here, but registration happens only in onResume, so
        // broadcasts sent while paused are not delivered to this screen.
        intentFilter = new IntentFilter();
        intentFilter.addAction("cn.com.ralmetec.psycassessment.RECEIVER_NO_LOGIN");
        intentFilter.addAction("cn.com.ralmetec.psycassessment.RECEIVER_SHOW_LOGIN");
        mReceiver = new BroadcastReceiverHelper();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.activity_base);
        findView();
        getLayoutInflater().inflate(layoutResID, mContentLayout, true);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(R.layout.activity_base);
        findView();
        mContentLayout.addView(view);
    }

    /**
     * setLeftLabel("") also shows the left area and makes the left button call finish, so every
     * screen gets a back action by default.
     */
    private void findView() {
        mHeaderTitleLayout = (RelativeLayout) findViewById(R.id.view_header_layoutMain);
        mHeaderLine = findViewById(R.id.view_header_mHeaderLine);
        mLyerLeft = (LinearLayout) findViewById(R.id.view_header_mLyerLeft);
        mBtnLeft = (ImageView) findViewById(R.id.view_header_mBtnLeft);
        mBtnRight = (ImageView) findViewById(R.id.view_header_mBtnRight);
        mTVLeftLabel = (TextView) findViewById(R.id.view_header_mTVLeftLabel);
        mTxtRight = (TextView) findViewById(R.id.view_header_mTxtRight);
        mTxtTitle = (TextView) findViewById(R.id.view_header_mTxtTitle);
        mContentLayout = (FrameLayout) findViewById(R.id.ActivityBase_contentLayout);
        mNoDataLayout = findViewById(R.id.activity_base_nodata_layout);
        mNoDataImage = (ImageView) findViewById(R.id.activity_base_nodata_image);
        mNoDataTxt = (TextView) findViewById(R.id.activity_base_nodata_text);
        setLeftLabel("");
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    }

    public MyApplication getMyApplication() {
        return (MyApplication) getApplication();
    }

    /**
     * Does nothing when the listener is null, and then the text is not changed either.
     */
    public void setRightTxtOnClickListener(int textid,
                                           View.OnClickListener onClickListener) {
        if (null != onClickListener) {
            mTxtRight.setText(textid);
            mTxtRight.setOnClickListener(onClickListener);
        }
    }

    public void hideHeaderLine() {
        if (null != mHeaderLine) {
            mHeaderLine.setVisibility(View.GONE);
        }
    }

    /**
     * Passing a null listener keeps the current one, by default the finish action installed by
     * setLeftLabel.
     */
    public void setLeftBtn(int id, View.OnClickListener clickListener) {
        if (null != mBtnLeft) {
            mBtnLeft.setBackgroundResource(id);
            if (clickListener != null) {
                mBtnLeft.setOnClickListener(clickListener);
            }
            showBackBtn(true);
        }
    }

    public void setHeaderTabBg(int color) {
        mHeaderTitleLayout.setBackgroundColor(color);
    }

    /**
     * Every call replaces the left button's listener with finish, overriding any listener set
     * earlier through setLeftBtn.
     */
    public void setLeftLabel(String labelString) {
        mTVLeftLabel.setText(labelString);
        showBackBtn(true);
        mBtnLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void setLeftText(String txt, View.OnClickListener onclikListener) {
        if (null != mTVLeftLabel) {
            mTVLeftLabel.setText(AndroidUtil.nullToEmptyString(txt));
            mTVLeftLabel.setOnClickListener(onclikListener);
        }
    }

    public void setLeftTextColor(ColorStateList l) {
        if (null != mTVLeftLabel && null != l) {
            mTVLeftLabel.setTextColor(l);
        }
    }

    public void isShowLeftIcon(boolean isShow) {
        if (null != mBtnLeft) {
            mBtnLeft.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Hiding uses INVISIBLE rather than GONE, so the left area keeps its space in the header
     * layout.
     */
    public void showBackBtn(boolean isShow) {
        if (isShow) {
            mLyerLeft.setVisibility(View.VISIBLE);
        } else {
            mLyerLeft.setVisibility(View.INVISIBLE);
        }
    }

    public void showRightBtn(boolean isShow) {
        if (isShow) {
            mBtnRight.setVisibility(View.VISIBLE);
        } else {
            mBtnRight.setVisibility(View.INVISIBLE);
        }
    }

    public void showRightTxt(boolean isShow) {
        if (isShow) {
            mTxtRight.setVisibility(View.VISIBLE);
        } else {
            mTxtRight.setVisibility(View.INVISIBLE);
        }
    }

    public void setRightTxt(String txt, int color) {
        showRightTxt(true);
        mTxtRight.setText(txt);
        mTxtRight.setTextColor(color);
    }

    /**
     * 右边的文字事件监听器
     *
     * @param onlistener
     */
    public void setRightTxtOnClickListener(String txt, View.OnClickListener onlistener) {
        mTxtRight.setText(txt);
        mTxtRight.setOnClickListener(onlistener);
        showRightTxt(true);
    }

    /**
     * 显示loading界面
     */
    public void showLoading() {
        showProgressDialog();
    }

    public void showNoDataTips() {
        showNoData(R.drawable.article_network_fail, "当前没有数据", false);
    }

    /**
     * Only the image and text are set; the panel is shown only if the layout contains it.
     */
    public void showNoData(int imageResId, String errorMessage, boolean isNetWorkError) {
        if (null != mNoDataLayout) {
            mNoDataImage.setImageResource(imageResId);
            mNoDataTxt.setText(errorMessage);
            mNoDataLayout.setVisibility(View.VISIBLE);
        }
    }

    public void hideNoData() {
        if (null != mNoDataLayout) {
            mNoDataLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 隐藏loading界面
     */
    public void hideLoading() {
        hideProgressDialog();
    }

    public void setLeftIcon(int imageResId) {
        mBtnLeft.setImageResource(imageResId);
        isShowLeftIcon(true);
    }

    public void hideHeaderView() {
        if (null != mHeaderTitleLayout) {
            mHeaderTitleLayout.setVisibility(View.GONE);
        }
    }

    public void setRightIcon(int imageResId, View.OnClickListener listener) {
        mBtnRight.setImageResource(imageResId);
        mBtnRight.setOnClickListener(listener);
        showRightBtn(true);
    }

    public void setTitle(String title) {
        mTxtTitle.setVisibility(View.VISIBLE);
        mTxtTitle.setText(title);
    }

    @Override
    public void setTitle(int titleId) {
        mTxtTitle.setVisibility(View.VISIBLE);
        mTxtTitle.setText(titleId);
    }

    public void hideTitle() {
        if (null != mTxtTitle) {
            mTxtTitle.setVisibility(View.GONE);
        }
    }

    public ProgressDialog showProgressDialog() {
        return showProgressDialog(null);
    }

    /**
     * Each call adds one to the counter and shows the dialog again. The dialog is created once,
     * and its message is set only then, so later calls with different text keep the first message.
     * Example: two loads → count 2; the first hide → 1 and the dialog stays; the second → 0 and it
     * is dismissed.
     */
    public ProgressDialog showProgressDialog(String str) {
        loadingCount ++;
        if (null == mProgressDialog) {
            mProgressDialog = new ProgressDialog(this);

            if (!TextUtils.isEmpty(str)) {
                mProgressDialog.setMessage(str);
            }
        }
        mProgressDialog.show();
        return mProgressDialog;
    }

    protected boolean isLoading() {
        return loadingCount > 0;
    }

    public void hideProgressDialog() {
        loadingCount --;
        // Clamps at zero, so extra hide calls cannot leave the counter negative and block a later
        // dismiss.
        if (loadingCount <= 0) {
            loadingCount = 0;
            if (null != mProgressDialog) {
                mProgressDialog.dismiss();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result = false;

        if (ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_MOVE || ev.getAction() == MotionEvent.ACTION_POINTER_DOWN) {
            //如果当前有获取焦点的view
            View v = getCurrentFocus();
            // AndroidUtil decides from the focused view and the event whether the keyboard should
            // close; if so, it is hidden using that view's window token.
            if (AndroidUtil.isShouldHideInput(v, ev) && imm != null) {
                //点击了输入框以外的区域则把输入法隐藏并释放焦点
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }

            result = super.dispatchTouchEvent(ev);
        } else {
            if (getWindow().superDispatchTouchEvent(ev)) {
                result = true;
            } else {
                result = onTouchEvent(ev);
            }
        }

        return result;
    }

    /**
     * Passes no message, so apart from NetworkError the toast comes from the exception itself or
     * the generic retry text.
     */
    public void showException(Exception exception) {
        showException(exception, null);
    }

    /**
     * Order of choice: a NetworkError always gives the connection message; then an explicit
     * message; then a VolleyError without a message gives the retry text; otherwise the
     * exception's own message. Example: a Volley TimeoutError with no message → retry text. A null
     * exception shows nothing.
     */
    private void showException(Exception exception, String errorMessage) {
        if (null != exception) {
            if (exception instanceof NetworkError) {
                ToastUtil.show(this, "网络连接异常");
            } else if (!TextUtils.isEmpty(errorMessage)) {
                ToastUtil.show(this, errorMessage);
            } else if ((exception instanceof VolleyError) && TextUtils.isEmpty(exception.getMessage())) {
                ToastUtil.show(this, "请求数据失败，请重试");
            } else {
                ToastUtil.show(this, exception.getMessage());
            }
        }
    }

    /**
     *
     * @param result
     * @return true：有错误
     */
    public boolean hasError(RequestResult<?> result) {
        boolean hasError = false;

        if ((null == result) || (result.code != 0)) {
            hasError = true;
            String message = (null != result) ? result.message : null;
            message = TextUtils.isEmpty(message) ? "请求数据失败，请重试" : message;
            ToastUtil.show(this, message);
        }

        return hasError;
    }

    /**
     *
     * @param result
     * @return true ：有错误
     */
    public boolean hasError(RequestListResult<?> result) {
        boolean hasError = false;

        if ((null == result) || (result.code != 0)) {
            hasError = true;
            String message = (null != result) ? result.message : null;
            message = TextUtils.isEmpty(message) ? "请求数据失败，请重试" : message;
            ToastUtil.show(this, message);
        }

        return hasError;
    }

    public UmengUpdateListener getUpdateListener() {
        return getUpdateListener(false);
    }

    /**
     * Status 1 toasts only when toastIfHasNoUpdate is true, status 3 always toasts a timeout, and
     * every other status is silent. Nothing runs if the activity has already been collected.
     */
    public UmengUpdateListener getUpdateListener(final boolean toastIfHasNoUpdate) {

        return new UmengUpdateListener() {
            @Override
            public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
                BaseActivity activity = (BaseActivity) weakThis.get();

                if (null != activity) {
                    switch (updateStatus) {
                        case 1: { // has no update
                            if (toastIfHasNoUpdate) {
                                ToastUtil.show(activity, "当前已是最新版本");
                            }
                            break;
                        }
                        case 3: { // time out
                            ToastUtil.show(activity, "请求超时");
                            break;
                        }
                        default: {

                            break;
                        }
                    }
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart(this.getClass().getSimpleName());
        if (null != mReceiver) {
            LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, intentFilter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd(this.getClass().getSimpleName());
        if (null != mReceiver) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        }
    }

    private class BroadcastReceiverHelper extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When Constant.IGNORE_KICK_USER is true, both actions are ignored entirely.
            if (!Constant.IGNORE_KICK_USER) {
                String action = intent.getAction();
                if (null != action) {
                    if (action.equals("cn.com.ralmetec.psycassessment.RECEIVER_NO_LOGIN")) {
                        // The splash screen is never finished by this. Any other screen finishes
                        // itself and rebroadcasts "show login", which each BaseActivity still
                        // registered handles by opening LoginActivity.
                        if (!(BaseActivity.this instanceof SplashActivity)) {
                            BaseActivity.this.finish();
                            Intent intentShowLogin = new Intent("cn.com.ralmetec.psycassessment.RECEIVER_SHOW_LOGIN");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intentShowLogin);
                        }
                    } else if (action.equals("cn.com.ralmetec.psycassessment.RECEIVER_SHOW_LOGIN")) {
                        showLoginView();
                    }
                }
            }
        }
    }

    /**
     * Starts LoginActivity with a plain intent and does not finish the current screen.
     */
    private void showLoginView() {
        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        startActivity(intent);
    }
}
