/*
 * Backs a flat list of Library rows, each drawn by a LibraryItem that is reused when the recycled
 * view is one and created otherwise. setLibraries replaces the list reference, and a null list
 * shows no rows.
 */
package cn.com.ralmetec.psycassessment.Adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.com.ralmetec.psycassessment.component.LibraryItem;
import cn.com.ralmetec.psycassessment.model.Library;

import java.util.List;

/**
 * 问卷列表（不分组）
 */
public class LibraryAdapter extends BaseAdapter
{
	private Context mContext;
	private List<Library> mLibraries;

	public LibraryAdapter(Context context)
	{
		mContext = context;
	}

	public void setLibraries(List<Library> libraries)
	{
		// Only the reference is stored; a list view shows the new rows after notifyDataSetChanged
		// is called on this adapter.
		mLibraries = libraries;
	}

	@Override
	public int getCount()
	{
		return mLibraries == null ? 0 : mLibraries.size();
	}

	@Override
	public Library getItem(int position)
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
		LibraryItem item = (convertView instanceof LibraryItem) ? (LibraryItem) convertView : new LibraryItem(mContext);
		item.setData(getItem(position));
		return item;
	}
}
