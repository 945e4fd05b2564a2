/*
 * Exam-screen footer that inflates footerview_question into itself, with a reminder text and a
 * next button. Callers set their text and visibility. Tapping next passes the button's current
 * label to the registered listener, and the listener is read at click time, so it may be set or
 * replaced after construction.
 */
package cn.com.ralmetec.psycassessment.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.ralmetec.psycassessment.R;
import cn.com.ralmetec.psycassessment.util.AndroidUtil;

/**
 * 测试考试界面底部处理
 */
public class ExamContentFooter extends LinearLayout {
	/** 提示文字 */
	private TextView tvRemind;
	/** 下一题按钮*/
	private TextView tvNext;
	/** 下一题按钮点击结果监听器*/
	private OnClickNextListener listener;

	public ExamContentFooter(Context context) {
		super(context);
		initView();
	}

	public ExamContentFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With this view as root, the inflated children attach to this layout, and findViews
		// searches among them.
		findViews(inflater.inflate(R.layout.footerview_question, this));
		registerListeners();
	}

	private void findViews(View root) {
		tvRemind = (TextView) root.findViewById(R.id.tvRemind);
		tvNext = (TextView) root.findViewById(R.id.tvNext);
		
	}

	public void setTvRemind(String text) {
		if (tvRemind != null) {
			tvRemind.setText(AndroidUtil.nullToEmptyString(text));
		}
	}

	public void isShowNextButton(boolean isShow) {
		if (tvNext != null) {
			tvNext.setVisibility(isShow ? View.VISIBLE : View.GONE);
		}
	}

	public void isShowRemind(boolean isShow) {
		if (tvRemind != null) {
			tvRemind.setVisibility(isShow ? View.VISIBLE : View.GONE);
		}
	}

	private void registerListeners() {

		tvNext.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				if (listener != null) {
					// Appending "" turns the CharSequence label into a String. The null check
					// means taps before setOnClickNext do nothing.
					listener.onClickNext(tvNext.getText() + "");
				}
			}
		});
	}

	public void setBtnText(String text) {
		if (tvNext != null) {
			tvNext.setText(AndroidUtil.nullToEmptyString(text));
		}
	}

	/**
	 * Passing null stops click notifications, because onClick checks for a listener first.
	 */
	public void setOnClickNext(OnClickNextListener listener) {
		this.listener = listener;
	}

	public interface OnClickNextListener {
		void onClickNext(String btnText);
	}
}
