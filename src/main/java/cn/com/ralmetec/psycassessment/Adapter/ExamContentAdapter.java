/*
 * Feeds the options of one question into a list, building or reusing an ExamContentItem per row
 * and relaying each option's radio-button click to a single NoticeActivityToShowNext listener,
 * together with that option's nextQuestionId. setOptionList replaces the option data and the
 * isSimple display flag together. The listener can be set at any time, because the click handler
 * reads it only when a click happens.
 */
package cn.com.ralmetec.psycassessment.Adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.com.ralmetec.psycassessment.component.ExamContentItem;
import cn.com.ralmetec.psycassessment.model.Option;

import java.util.List;

/**
 * 测试题目的选项列表
 */
public class ExamContentAdapter extends BaseAdapter
{
	private Context mContext;
	private List<Option> mOptionList;
	private boolean isSimple;
	private NoticeActivityToShowNext mNoticeListener;

	public ExamContentAdapter(Context context)
	{
		mContext = context;
	}

	public void setOptionList(List<Option> optionList, boolean isSimple)
	{
		mOptionList = optionList;
		this.isSimple = isSimple;
	}

	public void setOnShowNextQuestionInfo(NoticeActivityToShowNext listener)
	{
		mNoticeListener = listener;
	}

	@Override
	public int getCount()
	{
		return mOptionList == null ? 0 : mOptionList.size();
	}

	@Override
	public Option getItem(int position)
	{
		return mOptionList == null ? null : mOptionList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// The recycled row is reused only when it is already an ExamContentItem; any other view is
		// ignored and a new item is built.
		ExamContentItem item = (convertView instanceof ExamContentItem) ? (ExamContentItem) convertView
				: new ExamContentItem(mContext);
		final Option option = getItem(position);
		item.setOptionData(option, position, isSimple);
		// A new listener is attached on every bind, so a recycled row reports the option at its
		// current position rather than the one it was first built for; a null option reports
		// nextQuestionId 0.
		item.setOnClickRadioButtonListener(new ExamContentItem.OnClickRadioButtuonListener()
		{

			@Override
			public void onClick(int position, double score, boolean isChecked)
			{
				if (mNoticeListener != null)
				{
					// 把该选项跳转的下一题id一并告诉Activity
					mNoticeListener.toShowNext(position, score, option == null ? 0 : option.nextQuestionId, isChecked);
				}
			}
		});
		return item;
	}

	/**
	 * 选中选项后通知Activity显示下一题
	 */
	public interface NoticeActivityToShowNext
	{
		void toShowNext(int position, double score, int nextQuestionId, boolean isChecked);
	}
}
