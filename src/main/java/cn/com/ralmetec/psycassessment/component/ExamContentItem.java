/*
 * One answer row in an exam question list. It holds both a radio button and a checkbox and shows
 * only the one for single or multiple choice. setOptionData resets the row, fills in the option
 * text and attaches a change listener that reports position, score and checked state. Nothing is
 * reported until setOptionData has run with a non-null option.
 */
package cn.com.ralmetec.psycassessment.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import cn.com.ralmetec.psycassessment.R;
import cn.com.ralmetec.psycassessment.model.Option;
import cn.com.ralmetec.psycassessment.util.AndroidUtil;

/**
 * 测试题目列表项
 */
public class ExamContentItem extends LinearLayout {
	private RadioButton rbSimple;
	private CheckBox cbMulti;
	private OnClickRadioButtuonListener listener;
	private Option option;

	public ExamContentItem(Context context) {
		super(context);
		initView();
	}

	public ExamContentItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		findViews(inflater.inflate(R.layout.view_examcontent_item, this));
	}

	private void findViews(View root) {
		rbSimple = (RadioButton) root.findViewById(R.id.rbSimple);
		cbMulti = (CheckBox) root.findViewById(R.id.cbMulti);
	}

	//设置测试题目 的选项数据
	public void setOptionData(Option option,final int position, boolean isSimple) {
		if (option!=null) {
			this.option = option;
			
			// Listeners are detached before unchecking, so that resetting a reused row does not
			// report a false uncheck with the old position. They are attached again after setup.
			initStatus();

			if (isSimple) {
				//如果是单选 显示单选按钮
				cbMulti.setVisibility(View.GONE);
				rbSimple.setVisibility(View.VISIBLE);
				rbSimple.setText(AndroidUtil.nullToEmptyString(option.text));
			} else {
				//如果是多选 显示多选按钮
				cbMulti.setVisibility(View.VISIBLE);
				rbSimple.setVisibility(View.GONE);
				cbMulti.setText(AndroidUtil.nullToEmptyString(option.text));
			}

			// position is captured at this call. Binding option at position 2 with score 3.0 and
			// then checking it reports onClick(2, 3.0, true).
			registerListeners(position);
		}
	}

	private void registerListeners(final int position) {
		//设置点击监听事件
		CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (listener != null) {
					// option is read from the field at callback time, so it reflects the latest
					// setOptionData call.
					listener.onClick(position, option.score, isChecked);
				}
			}
		};

		// Both buttons share one listener. Only the visible one can be touched, so each change is
		// reported once.
		rbSimple.setOnCheckedChangeListener(checkedChangeListener);
		cbMulti.setOnCheckedChangeListener(checkedChangeListener);

	}

	//初始化 单选按钮 多选按钮 状态
	private void initStatus() {
		if (rbSimple != null && cbMulti != null) {
			rbSimple.setOnCheckedChangeListener(null);
			cbMulti.setOnCheckedChangeListener(null);
			rbSimple.setChecked(false);
			cbMulti.setChecked(false);
		}
	}

	public void setOnClickRadioButtonListener(OnClickRadioButtuonListener listener) {
		this.listener = listener;
	}

	public interface OnClickRadioButtuonListener {
		void onClick(int position,double score,boolean isChecked);
	}

}
