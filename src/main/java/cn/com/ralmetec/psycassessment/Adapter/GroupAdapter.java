/*
 * Supplies a two-section list of Library rows to SectionAdapter: section 0 reads the activated
 * list and every other section reads the other list. Each row is drawn by a reused or new
 * LibraryItem, and each header by a LibraryGroupView given the section index. setLibs swaps both
 * lists at once, and a null list counts as zero rows.
 */
package cn.com.ralmetec.psycassessment.Adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import cn.com.ralmetec.psycassessment.component.LibraryGroupView;
import cn.com.ralmetec.psycassessment.component.LibraryItem;
import cn.com.ralmetec.psycassessment.component.headerlistview.SectionAdapter;
import cn.com.ralmetec.psycassessment.model.Library;

import java.util.ArrayList;

/**
 * 问卷分组列表：第0组为可做的问卷，第1组为其他问卷
 */
public class GroupAdapter extends SectionAdapter
{
	private Context mContext;
	private ArrayList<Library> mActivatedLibs;
	private ArrayList<Library> mOtherLibs;

	public GroupAdapter(Context context)
	{
		mContext = context;
	}

	public void setLibs(ArrayList<Library> activatedLibs, ArrayList<Library> otherLibs)
	{
		mActivatedLibs = activatedLibs;
		mOtherLibs = otherLibs;
	}

	private ArrayList<Library> getLibs(int section)
	{
		// Any section other than 0, including out-of-range values, maps to mOtherLibs.
		return section == 0 ? mActivatedLibs : mOtherLibs;
	}

	@Override
	public int numberOfSections()
	{
		return 2;
	}

	@Override
	public int numberOfRows(int section)
	{
		ArrayList<Library> libs = getLibs(section);
		return libs == null ? 0 : libs.size();
	}

	@Override
	public Library getRowItem(int section, int row)
	{
		ArrayList<Library> libs = getLibs(section);
		// Out-of-range rows return null instead of throwing; for example, row 5 of a 3-item list
		// gives null, which is passed to LibraryItem.setData as is.
		return (libs == null || row < 0 || row >= libs.size()) ? null : libs.get(row);
	}

	@Override
	public View getRowView(int section, int row, View convertView, ViewGroup parent)
	{
		LibraryItem item = (convertView instanceof LibraryItem) ? (LibraryItem) convertView : new LibraryItem(mContext);
		item.setData(getRowItem(section, row));
		return item;
	}

	@Override
	public View getSectionHeaderView(int section, View convertView, ViewGroup parent)
	{
		LibraryGroupView groupView = (convertView instanceof LibraryGroupView) ? (LibraryGroupView) convertView
				: new LibraryGroupView(mContext);
		groupView.setGroupName(section);
		return groupView;
	}
}
