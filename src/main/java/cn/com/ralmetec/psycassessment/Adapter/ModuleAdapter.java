/*
 * Backs a list of Module rows, each drawn by a ModuleItem that is reused when the recycled view is
 * one and created otherwise. Each row is filled through setModuleData with the item at its
 * position, which is null when no list has been set.
 */
package cn.com.ralmetec.psycassessment.Adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.com.ralmetec.psycassessment.component.ModuleItem;
import cn.com.ralmetec.psycassessment.model.Module;

import java.util.List;

/**
 * 模块列表
 */
public class ModuleAdapter extends BaseAdapter
{
	private Context mContext;
	private List<Module> mModuleList;

	public ModuleAdapter(Context context)
	{
		mContext = context;
	}

	public void setModuleList(List<Module> moduleList)
	{
		// Replaces the reference only; a null list yields zero rows.
		mModuleList = moduleList;
	}

	@Override
	public int getCount()
	{
		return mModuleList == null ? 0 : mModuleList.size();
	}

	@Override
	public Module getItem(int position)
	{
		return mModuleList == null ? null : mModuleList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ModuleItem item = (convertView instanceof ModuleItem) ? (ModuleItem) convertView : new ModuleItem(mContext);
		item.setModuleData(getItem(position));
		return item;
	}
}
