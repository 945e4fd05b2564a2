/*
 * Maps sections of rows onto BaseAdapter's flat positions. Each non-empty section takes one header
 * position followed by its rows, and an empty section takes none. locate walks the sections from
 * the start on every lookup, so each call costs time in proportion to the number of sections.
 * Subclasses supply only counts, items and views. Headers form a separate view type and are
 * disabled for clicks.
 */
package cn.com.ralmetec.psycassessment.component.headerlistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter for HeaderListView. Sections are laid out one after another in a flat list: each
 * section's header row, then its rows. A section without rows shows no header either.
 */
public abstract class SectionAdapter extends BaseAdapter
{
	/**
	 * View type ids; with two types the ListView recycles headers and rows separately, so
	 * convertView is always of the kind the callback expects.
	 */
	private static final int TYPE_ROW = 0;
	private static final int TYPE_HEADER = 1;

	public abstract int numberOfSections();

	public abstract int numberOfRows(int section);

	public abstract View getRowView(int section, int row, View convertView, ViewGroup parent);

	public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

	public abstract Object getRowItem(int section, int row);

	/**
	 * {section, row} for the flat position: row -1 for a header row, both -1 out of range.
	 */
	private int[] locate(int position)
	{
		int start = 0;
		int sections = numberOfSections();
		// With rows {2, 0, 1}: position 0 is header 0, positions 1-2 are rows of section 0, 3 is
		// header 2 and 4 is row 0 of section 2; section 1 is skipped.
		for (int section = 0; section < sections; section++)
		{
			int rows = numberOfRows(section);
			if (rows <= 0)
			{
				continue;
			}
			// one header row plus the section's rows
			if (position < start + rows + 1)
			{
				// position - start - 1 is -1 exactly on the header position.
				return new int[]{section, position - start - 1};
			}
			start += rows + 1;
		}
		// Reached for any position at or past getCount.
		return new int[]{-1, -1};
	}

	public int getSection(int position)
	{
		return locate(position)[0];
	}

	public int getRowInSection(int position)
	{
		return locate(position)[1];
	}

	public boolean isSectionHeader(int position)
	{
		// A header is a position that has a section but a negative row.
		return getSection(position) >= 0 && getRowInSection(position) < 0;
	}

	@Override
	public int getCount()
	{
		int count = 0;
		int sections = numberOfSections();
		for (int section = 0; section < sections; section++)
		{
			int rows = numberOfRows(section);
			if (rows > 0)
			{
				// Uses the same rule as locate, counting a header only for a non-empty section;
				// the two must stay in step for positions to line up.
				count += rows + 1;
			}
		}
		return count;
	}

	@Override
	public Object getItem(int position)
	{
		int section = getSection(position);
		int row = getRowInSection(position);
		// Header rows and positions out of range have no item and give null.
		return (section < 0 || row < 0) ? null : getRowItem(section, row);
	}

	@Override
	public long getItemId(int position)
	{
		// The id is the flat position, so it changes whenever sections or rows change.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		int section = getSection(position);
		if (isSectionHeader(position))
		{
			return getSectionHeaderView(section, convertView, parent);
		}
		return getRowView(section, getRowInSection(position), convertView, parent);
	}

	@Override
	public int getItemViewType(int position)
	{
		return isSectionHeader(position) ? TYPE_HEADER : TYPE_ROW;
	}

	@Override
	public int getViewTypeCount()
	{
		return 2;
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		// Returning false here, together with isEnabled, tells the ListView that some rows, the
		// headers, cannot be clicked or selected.
		return false;
	}

	@Override
	public boolean isEnabled(int position)
	{
		return !isSectionHeader(position);
	}
}
