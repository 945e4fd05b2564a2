/*
 * Footer for a library list, holding one "see more" text view. Callers toggle its visibility and
 * attach its click handler, and both calls do nothing if the layout lacks that view.
 */
package cn.com.ralmetec.psycassessment.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.ralmetec.psycassessment.R;

/**
 * 更多心理测验 Footer View
 */
public class MoreLibrariesFooterView extends LinearLayout
{
	private TextView tvSeeMoreLibrary;

	public MoreLibrariesFooterView(Context context)
	{
		super(context);
		initView();
	}

	public MoreLibrariesFooterView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView();
	}

	private void initView()
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.view_more_library_footer, this);
		findViews(view);
	}

	private void findViews(View view)
	{
		tvSeeMoreLibrary = (TextView) view.findViewById(R.id.tvSeeMoreLibrary);
	}

	/**
	 * 是否显示『查看更多』按钮
	 */
	public void isShowBtn(boolean isShow)
	{
		if (tvSeeMoreLibrary != null)
		{
			// Hiding uses GONE, so the footer keeps no space for the button.
			tvSeeMoreLibrary.setVisibility(isShow ? VISIBLE : GONE);
		}
	}

	/**
	 * 查看更多按钮监听器
	 */
	public void setSeeMoreBtnListener(OnClickListener l)
	{
		// Passing null removes any listener set earlier.
		if (tvSeeMoreLibrary != null)
		{
			tvSeeMoreLibrary.setOnClickListener(l);
		}
	}
}
