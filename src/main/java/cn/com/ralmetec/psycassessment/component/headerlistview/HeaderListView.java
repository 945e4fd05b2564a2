/*
 * Wraps one divider-less ListView that fills the frame and gives the SectionAdapter to it
 * directly. Clicks from the ListView are turned into a section and a row through the adapter
 * before they reach this view's own listener. Clicks on header rows, or on positions outside every
 * section, are dropped.
 */
package cn.com.ralmetec.psycassessment.component.headerlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * A list whose rows are grouped in sections, each under its header row. It wraps a ListView and
 * hands the SectionAdapter straight to it; clicks on rows are reported with section and row,
 * header rows are not clickable.
 */
public class HeaderListView extends FrameLayout
{
	private ListView mListView;
	private SectionAdapter mAdapter;
	private OnItemClickListener mOnItemClickListener;

	public HeaderListView(Context context)
	{
		super(context);
		initView();
	}

	public HeaderListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView();
	}

	private void initView()
	{
		mListView = new ListView(getContext());
		// Both calls remove the separator lines, so all spacing comes from the adapter's header
		// and row views.
		mListView.setDivider(null);
		mListView.setDividerHeight(0);
		addView(mListView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// A click before setAdapter, or with no listener set, is ignored; header rows
				// never reach the listener.
				if (mAdapter == null || mOnItemClickListener == null || mAdapter.isSectionHeader(position))
				{
					return;
				}
				int section = mAdapter.getSection(position);
				int row = mAdapter.getRowInSection(position);
				// Both values are -1 past the last section, and such a click is ignored.
				if (section >= 0 && row >= 0)
				{
					mOnItemClickListener.onItemClick(parent, view, section, row, position, id);
				}
			}
		});
	}

	public void setAdapter(SectionAdapter adapter)
	{
		mAdapter = adapter;
		// Also kept in mAdapter, because the click handler needs its section lookup.
		mListView.setAdapter(adapter);
	}

	public void setOnItemClickListener(OnItemClickListener listener)
	{
		mOnItemClickListener = listener;
	}

	public void setScrollBarVisible(boolean isVisible)
	{
		mListView.setVerticalScrollBarEnabled(isVisible);
	}

	public ListView getListView()
	{
		return mListView;
	}

	public interface OnItemClickListener
	{
		/**
		 * section and row count from 0 within the adapter; globalPosition is the flat ListView
		 * position, header rows included.
		 */
		void onItemClick(AdapterView<?> parent, View view, int section, int row, int globalPosition, long id);
	}
}
