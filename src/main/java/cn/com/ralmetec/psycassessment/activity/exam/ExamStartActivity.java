/*
 * Shows a library's guide text and, when start is tapped, fetches the library's factors and opens
 * ExamContentActivity with them. The Library comes from an intent extra, and without it the screen
 * shows a toast and finishes. The start button is disabled during the request and re-enabled in
 * both callbacks. A single factor is passed on its own, and several are passed as one list.
 */
package cn.com.ralmetec.psycassessment.activity.exam;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.com.ralmetec.psycassessment.R;
import cn.com.ralmetec.psycassessment.activity.base.BaseActivity;
import cn.com.ralmetec.psycassessment.api.APIManager;
import cn.com.ralmetec.psycassessment.api.RequestListResult;
import cn.com.ralmetec.psycassessment.model.Factor;
import cn.com.ralmetec.psycassessment.model.Library;
import cn.com.ralmetec.psycassessment.util.AndroidUtil;
import cn.com.ralmetec.psycassessment.util.ToastUtil;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Collections;
import java.util.Hashtable;

public class ExamStartActivity extends BaseActivity {
	private Library mLibrary;
	// views
	private TextView tvGuide;
	private TextView tvStart;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exam_start);
		findViews();
		setUp();
		registerListeners();
	}
	
	private void findViews() {
		tvGuide = (TextView) findViewById(R.id.tvGuide);
		tvStart = (TextView) findViewById(R.id.tvStart);
	}

	private void setUp() {
		setTitle("答题说明");
		
		// set up library
		mLibrary = (Library) getIntent().getSerializableExtra("EXTRA_OBJ_LIBRARY");
		// finish() does not end onCreate, so registerListeners still runs after this branch.
		if (mLibrary == null) {
			ToastUtil.show(this, "未能找到相关题库");
			finish();
		}
		else {
			// set up guide
			tvGuide.setText(AndroidUtil.nullToEmptyString(mLibrary.guide));
			// The guide view is hidden when the text is null or empty.
			tvGuide.setVisibility(TextUtils.isEmpty(mLibrary.guide) ? View.GONE : View.VISIBLE);
		}
	}
	
	private void registerListeners() {
		View.OnClickListener listeners = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == tvStart) {
					// Disabled before the request so a second tap cannot send a duplicate; both
					// callbacks enable it again.
					tvStart.setEnabled(false);
					callAPIGetFactorsByLib();
				}
			}
		};
		tvStart.setOnClickListener(listeners);
	}
	
	private void callAPIGetFactorsByLib() {
		// A non-cancelable dialog keeps the user on this screen until a callback hides it.
		showProgressDialog(getApplication().getString(
				R.string.dialog_message_loading_factor)).setCancelable(false);
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		parameters.put("lib_id", mLibrary.id + "");
		APIManager.getInstance(this).getFactorsByLib(parameters, 
			new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					hideLoading();
					tvStart.setEnabled(true);
					showException(error);
				}
			}, new Response.Listener<RequestListResult<Factor>>() {

				@Override
				public void onResponse(RequestListResult<Factor> response) {
					hideLoading();
					tvStart.setEnabled(true);
					// On an API error or null data the user stays here with the button enabled,
					// and nothing is started.
					if (hasError(response)) return;
					if (response.data == null) return;
					Intent intent = new Intent(ExamStartActivity.this, ExamContentActivity.class);
					intent.putExtra("EXTRA_KEY_STRING", mLibrary.comment);
					intent.putExtra("libName", mLibrary.name);
					intent.putExtra("type", mLibrary.type);
					// Take one factor in a type-0 library with displayMode 1: its question list is
					// shuffled in place before it goes into the intent. One factor in any other
					// library type adds isSkipLibrary=true instead. Two or more factors go as
					// EXTRA_OBJ_FACTORS, unshuffled.
					if (response.data.size() == 1) {
						if (mLibrary.type == 0) {
							Factor factor = response.data.get(0);
							if ((factor.displayMode == 1) 
								&& (factor.questionList != null)) {
								// 是一题库，且是乱序的，则打乱一题库所有试题
								Collections.shuffle(factor.questionList);
							}
						}
						else {
							intent.putExtra("isSkipLibrary", true);	
						}
						intent.putExtra("EXTRA_OBJ_FACTOR", response.data.get(0));
					} 
					else
						intent.putExtra("EXTRA_OBJ_FACTORS", response.data);
					
					startActivity(intent);
					// Finishing means that leaving the exam screen does not return to this guide.
					finish();
				}
			}
		);
	}
}
