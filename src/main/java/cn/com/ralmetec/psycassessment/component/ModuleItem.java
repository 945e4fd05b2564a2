/*
 * Tile for one module: setModuleData loads its image and name and shows a badge with the activated
 * count when that count is positive. It also writes a price line. A fee above zero shows a red
 * price with purchased and expired tags, while zero or less shows a green limited-time-free label
 * ("限时免费").
 */
package cn.com.ralmetec.psycassessment.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.ralmetec.psycassessment.R;
import cn.com.ralmetec.psycassessment.api.APIManager;
import cn.com.ralmetec.psycassessment.model.Module;
import cn.com.ralmetec.psycassessment.util.StringUtil;

import com.android.volley.toolbox.NetworkImageView;

public class ModuleItem extends LinearLayout
{

	private NetworkImageView mImage;
	private TextView mName;
	private TextView mFee;
	private TextView tvRedCircle;

	public ModuleItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView();
	}

	public ModuleItem(Context context)
	{
		super(context);
		initView();
	}

	private void initView()
	{

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(R.layout.item_module, this);
		findViews(view);
	}

	private void findViews(View view)
	{
		mImage = (NetworkImageView) view.findViewById(R.id.item_module_image);
		tvRedCircle = (TextView) view.findViewById(R.id.tvRedCircle);
		mName = (TextView) view.findViewById(R.id.item_module_name);
		mFee = (TextView) view.findViewById(R.id.item_module_fee);

		// The same placeholder is used while an image loads and when it fails.
		mImage.setDefaultImageResId(R.drawable.img_recommend_default);
		mImage.setErrorImageResId(R.drawable.img_recommend_default);
	}

	public void setModuleData(Module model)
	{
		if (model == null)
		{
			return;
		}

		Context context = getContext();

		// Null image and name values pass through StringUtil.showMessage before use.
		mImage.setImageUrl(APIManager.toAbsoluteUrl(StringUtil.showMessage(model.image)), APIManager
				.getInstance(context).getImageLoader());
		mName.setText(StringUtil.showMessage(model.name));

		initRedCircle(model.activatedCount);
		initFee(context, model);
	}

	private void initRedCircle(int quantity)
	{
		tvRedCircle.setVisibility(quantity > 0 ? View.VISIBLE : View.GONE);
		// Visibility is read back right after being set, so the count is written only when the
		// badge shows: 3 shows "3", while 0 hides the badge and leaves its old text.
		if (tvRedCircle.getVisibility() != View.GONE)
		{
			tvRedCircle.setText(String.valueOf(quantity));
		}
	}

	private void initFee(Context context, Module model)
	{
		// Green is the colour for the free case; the fee branch below overrides it with red.
		mFee.setTextColor(context.getResources().getColor(R.color.green_experts_detail));
		if (model.fee > 0)
		{
			mFee.setTextColor(context.getResources().getColor(R.color.red_text));
			StringBuilder text = new StringBuilder();
			// The text is the yuan-symbol string resource, a space, the fee as formatted by
			// getStringFromFloatKeep2, then 元. A module that is both paid and expired gets both
			// tags, purchased ("[已购买]") before expired ("[已过期]").
			text.append(context.getResources().getString(R.string.symbol_yuan)).append(" ")
					.append(StringUtil.getStringFromFloatKeep2(model.fee)).append("元");
			if (model.isPaid)
			{
				text.append(" [已购买]");
			}
			if (model.isExpired)
			{
				text.append(" [已过期]");
			}
			mFee.setText(text);
		}
		else
		{
			mFee.setText("限时免费");
		}
	}
}
