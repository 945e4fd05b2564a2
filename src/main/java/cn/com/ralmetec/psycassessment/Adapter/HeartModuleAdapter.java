/*
 * Shows each Module as a network image and a name, inflating view_heart_module_item only when no
 * recycled row is given. Images load through APIManager's shared ImageLoader, after toAbsoluteUrl
 * turns relative paths into full addresses on the API host.
 */
package cn.com.ralmetec.psycassessment.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.ralmetec.psycassessment.R;
import cn.com.ralmetec.psycassessment.api.APIManager;
import cn.com.ralmetec.psycassessment.model.Module;
import cn.com.ralmetec.psycassessment.util.StringUtil;

import com.android.volley.toolbox.NetworkImageView;

import java.util.List;

/**
 * 心检单的模块列表
 */
public class HeartModuleAdapter extends BaseAdapter
{
	private Context mContext;
	private List<Module> mModuleList;

	public HeartModuleAdapter(Context context, List<Module> moduleList)
	{
		mContext = context;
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
		View view = convertView;
		if (view == null)
		{
			view = LayoutInflater.from(mContext).inflate(R.layout.view_heart_module_item, parent, false);
		}
		NetworkImageView image = (NetworkImageView) view.findViewById(R.id.item_module_image);
		TextView name = (TextView) view.findViewById(R.id.item_module_name);
		// The same default drawable serves as the placeholder while loading and as the fallback
		// when loading fails; both are set again on every bind.
		image.setDefaultImageResId(R.drawable.img_recommend_default);
		image.setErrorImageResId(R.drawable.img_recommend_default);

		Module module = getItem(position);
		// A null module skips both the image request and the name.
		if (module != null)
		{
			// showMessage runs before toAbsoluteUrl, so the url builder receives its output rather
			// than the raw image field.
			image.setImageUrl(APIManager.toAbsoluteUrl(StringUtil.showMessage(module.image)),
					APIManager.getInstance(mContext).getImageLoader());
			name.setText(StringUtil.showMessage(module.name));
		}
		return view;
	}
}
