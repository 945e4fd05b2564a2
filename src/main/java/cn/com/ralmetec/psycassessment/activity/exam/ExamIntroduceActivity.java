/*
 * Shows a questionnaire's introduction before it is started. On each resume it fetches the library
 * by the id from the intent, then fills in the name, a progress ring and the intro text. The
 * button below then either closes the screen, when progress is 100, or opens ExamStartActivity
 * with the fetched library. Until a fetch succeeds, mLibrary is null and pressing the button only
 * shows a toast.
 */
package cn.com.ralmetec.psycassessment.activity.exam;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.com.ralmetec.psycassessment.Constant;
import cn.com.ralmetec.psycassessment.R;
import cn.com.ralmetec.psycassessment.activity.base.BaseActivity;
import cn.com.ralmetec.psycassessment.api.APIManager;
import cn.com.ralmetec.psycassessment.api.RequestResult;
import cn.com.ralmetec.psycassessment.component.RoundProgressBar;
import cn.com.ralmetec.psycassessment.model.Library;
import cn.com.ralmetec.psycassessment.util.AndroidUtil;
import cn.com.ralmetec.psycassessment.util.ToastUtil;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Hashtable;

public class ExamIntroduceActivity extends BaseActivity {

    private TextView tvLibraryName;

    private TextView mIntro;
    private TextView mContinue;
    private RoundProgressBar mProgressBar;

    /**
     * Falls back to Constant.DEFAULT_ILLEGAL_LONG_ID when the intent has no id; with that value
     * onResume never fetches.
     */
    private long libId;
    private Library mLibrary;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_examintro);
        setUp();
        findView();
        registerListener();
    }

    private void setUp()
    {
        libId = getIntent().getLongExtra("EXTRA_LONG_ID", Constant.DEFAULT_ILLEGAL_LONG_ID);
        setTitle("问卷介绍");
    }

    private void findView()
    {
        mIntro = (TextView)findViewById(R.id.activity_examintro_introtxt);
        mContinue = (TextView)findViewById(R.id.activity_examintro_begin);
        mProgressBar = (RoundProgressBar)findViewById(R.id.activity_examintro_progress);
        tvLibraryName = (TextView)findViewById(R.id.tvLibraryName);

        /* 初始化 */
        mProgressBar.setProgress(0);
        // The intro stays hidden until setLibraryData receives a non-empty intro.
        setTextVisible(false);
    }

    private void registerListener() {
        mContinue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Null until the first successful fetch.
                if (mLibrary == null) {
                    ToastUtil.show(ExamIntroduceActivity.this,
                            "未能找到相关题库");
                    return;
                }

                // A progress of 100 means the test is finished, so the button closes this screen
                // instead of starting it again.
                if (mLibrary.progress == 100) { // 测评完毕
                    finish();
                } else {
                    Intent intent = new Intent(ExamIntroduceActivity.this, ExamStartActivity.class);
                    intent.putExtra("EXTRA_OBJ_LIBRARY", mLibrary);
                    startActivity(intent);
                }
            }
        });
    }

    private void callApiGetLibrary() {
        showLoading();
        Hashtable<String, String> parameters = new Hashtable<String, String>();
        parameters.put("id", libId + "");
        APIManager.getInstance(this).getLibrary(parameters,
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hideLoading();
                        showException(error);
                    }
                }, new Response.Listener<RequestResult<Library>>() {

                    @Override
                    public void onResponse(RequestResult<Library> response) {
                        hideLoading();
                        // On an error or a reply without data, mLibrary keeps its previous value.
                        if (hasError(response) || response.data == null) {
                            return;
                        }
                        mLibrary = response.data;
                        setLibraryData();
                    }
                });
    }

    private void setLibraryData() {

        tvLibraryName.setText(mLibrary.name + "");

        mProgressBar.setProgress(mLibrary.progress);
        // The button label follows the same 100 rule that its click handler uses.
        if (mLibrary.progress == 100) { // 测评完毕
            mContinue.setText("您已完成本测评");
        } else {
            mContinue.setText("继续");
        }

        if (TextUtils.isEmpty(mLibrary.intro)) {
            setTextVisible(false);
        } else {
            mIntro.setText(AndroidUtil.nullToEmptyString(mLibrary.intro));
            setTextVisible(true);
        }
    }

    /**
     * 设置文字是否可见
     */
    private void setTextVisible(boolean value) {
        mIntro.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching in onResume refreshes the progress after coming back from the test screens.
        if (libId != Constant.DEFAULT_ILLEGAL_LONG_ID) {
            callApiGetLibrary();
        }
    }

    @Override
    public void showLoading() {
        // The loading dialog cannot be cancelled, so the screen waits until the fetch calls
        // hideLoading.
        super.showProgressDialog(getApplication().getString(R.string.dialog_message_loading)).setCancelable(
                false);
    }

    @Override
    public void hideLoading() {
        super.hideProgressDialog();
    }

}
