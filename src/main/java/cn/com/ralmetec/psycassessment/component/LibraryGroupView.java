/*
 * Header row for a grouped list that inflates its layout into itself and labels the group.
 * Position 0 gets the label for questionnaires the user can take ("可做的问卷"), and every other
 * position gets the label for other questionnaires.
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
 * 分组View
 */
public class LibraryGroupView extends LinearLayout
{
	private TextView tvGroupName;

	public LibraryGroupView(Context context)
	{
		super(context);
		initView();
	}

	public LibraryGroupView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView();
	}

	private void initView()
	{
		// Inflating with this as root adds the layout as a child.
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.view_library_group, this);
		findView(view);
	}

	private void findView(View view)
	{
		tvGroupName = (TextView) view.findViewById(R.id.tvGroupName);
	}

	/**
	 * 设置分组名称
	 */
	public void setGroupName(int groupPosition)
	{
		// Does nothing if the layout lacks the label view; any non-zero position, negatives
		// included, gets the second label.
		if (tvGroupName != null)
		{
			tvGroupName.setText(groupPosition == 0 ? "可做的问卷" : "其他问卷");
		}
	}

}
