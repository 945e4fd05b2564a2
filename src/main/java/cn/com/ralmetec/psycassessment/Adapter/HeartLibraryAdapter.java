/*
 * Lists SubLibrary records by name and end time, showing at most mCount of them from the start of
 * the list. The constructor sets the limit to the full list size, and setCount lets the caller
 * change it afterwards.
 */
package cn.com.ralmetec.psycassessment.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.ralmetec.psycassessment.R;
import cn.com.ralmetec.psycassessment.model.SubLibrary;
import cn.com.ralmetec.psycassessment.util.StringUtil;

import java.util.ArrayList;

/**
 * 心检单的问卷记录列表，只显示前count条
 */
public class HeartLibraryAdapter extends BaseAdapter
{
	private Context mContext;
	private ArrayList<SubLibrary> mLibraries;
	private int mCount;

	public HeartLibraryAdapter(Context context, ArrayList<SubLibrary> libraries)
	{
		mContext = context;
		mLibraries = libraries;
		mCount = libraries == null ? 0 : libraries.size();
	}

	public void setCount(int count)
	{
		mCount = count;
	}

	@Override
	public int getCount()
	{
		int size = mLibraries == null ? 0 : mLibraries.size();
		// The limit is clamped to the real size and to zero: mCount 3 with 5 items shows 3, mCount
		// 10 with 5 items shows 5, and a negative count shows none.
		return Math.max(0, Math.min(mCount, size));
	}

	@Override
	public SubLibrary getItem(int position)
	{
		return mLibraries == null ? null : mLibraries.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		if (view == null)
		{
			view = LayoutInflater.from(mContext).inflate(R.layout.view_heart_library_item, parent, false);
		}
		TextView tvName = (TextView) view.findViewById(R.id.tvName);
		TextView tvEndTime = (TextView) view.findViewById(R.id.tvEndTime);

		SubLibrary library = getItem(position);
		// Text is written only for a non-null entry, with both values passed through
		// StringUtil.showMessage first.
		if (library != null)
		{
			tvName.setText(StringUtil.showMessage(library.name));
			tvEndTime.setText(StringUtil.showMessage(library.endTime));
		}
		return view;
	}
}
