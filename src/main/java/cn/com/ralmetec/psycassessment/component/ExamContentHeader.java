/*
 * Exam-screen header that inflates view_exam_content_header into itself, holding the question text
 * and a progress bar with a percentage label. It starts at 0% with an empty question. Callers then
 * push the question text and the index and size of the current question.
 */
package cn.com.ralmetec.psycassessment.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.ralmetec.psycassessment.R;

/**
 *测试内容题目头布局
 */
public class ExamContentHeader extends LinearLayout {
	private TextView mPercent;
	private TextView mQuestionContent;
	private ProgressBar mProgressBar;
	private RelativeLayout rlProgress;

	public ExamContentHeader(Context context) {
		super(context);
		initView();
	}

	public ExamContentHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		findViews(inflater.inflate(R.layout.view_exam_content_header, this));
		setUp();
	}

	private void findViews(View root) {
		// Looked up on this view rather than root. inflate with a non-null root returns that root,
		// so both find the same child.
		rlProgress = (RelativeLayout) findViewById(R.id.rlProgress);
		mPercent = (TextView) root.findViewById(R.id.activity_examcontent_percent);
		mQuestionContent = (TextView) root.findViewById(R.id.activity_examcontent_title);
		mProgressBar = (ProgressBar) root.findViewById(R.id.activity_examcontent_progress);
	}

	private void setUp(){
		//初始化
		mPercent.setText("0%");
		mQuestionContent.setText("");
		mProgressBar.setProgress(0);
	}
	
	public void setQuestionContent(String str) {

		// A null text leaves the previous question shown instead of clearing it.
		if (mQuestionContent != null && str != null) {
				mQuestionContent.setText(str);
		}
	}

	public void showProgress(int index, int size) {
		if (mPercent != null && mProgressBar != null) {
			// Multiplying before dividing keeps precision: index 1 of size 3 gives 100/3 = 33,
			// while 1/3*100 would give 0. Integer division truncates, and a size of 0 throws
			// ArithmeticException.
			int progress = (index * 100) / size;
			mPercent.setText(progress + "%");
			mProgressBar.setProgress(progress);
		}

	}

	/**
	 * The argument means hide, so true sets GONE and false sets VISIBLE.
	 */
	public void setProgressVisibility(boolean isHide) {
		if (rlProgress != null) {
			rlProgress.setVisibility(isHide ? GONE : VISIBLE);
		}
	}

}
