/*
 * Card for one library entry: inflating sets up the image placeholders, then setData fills the
 * name, summary and image from a Library model. It can also recolour the card background and both
 * texts from colour strings held in the model.
 */
package cn.com.ralmetec.psycassessment.component;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.ralmetec.psycassessment.R;
import cn.com.ralmetec.psycassessment.api.APIManager;
import cn.com.ralmetec.psycassessment.model.Library;
import cn.com.ralmetec.psycassessment.util.AndroidUtil;

import com.android.volley.toolbox.NetworkImageView;

public class LibraryItem extends RelativeLayout
{
	private NetworkImageView nivPic;
	private TextView tvName;
	private TextView tvSummary;
	private View layoutRoot;

	public LibraryItem(Context context)
	{
		super(context);
		initView();
	}

	public LibraryItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView();
	}

	private void initView()
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.view_questionnaire_item, this);
		findViews(view);
	}

	private void findViews(View view)
	{
		nivPic = (NetworkImageView) view.findViewById(R.id.nivPic);
		tvName = (TextView) view.findViewById(R.id.tvName);
		tvSummary = (TextView) view.findViewById(R.id.tvSummary);
		layoutRoot = view.findViewById(R.id.layoutRoot);

		// The default and error images are the same placeholder; the image view starts hidden, and
		// setData loads a URL into it without changing that visibility.
		nivPic.setErrorImageResId(R.drawable.img_recommend_default);
		nivPic.setDefaultImageResId(R.drawable.img_recommend_default);
		nivPic.setVisibility(View.GONE);
	}

	public void setData(Library model)
	{
		// A null model leaves the card exactly as it was.
		if (model == null)
		{
			return;
		}

		// Null fields become empty strings first, so neither the URL helper nor the text views
		// receive null.
		nivPic.setImageUrl(APIManager.toAbsoluteUrl(AndroidUtil.nullToEmptyString(model.image)),
				APIManager.getInstance(getContext()).getImageLoader());
		tvName.setText(AndroidUtil.nullToEmptyString(model.name));
		tvSummary.setText(AndroidUtil.nullToEmptyString(model.summary));
		// Colour strings go through Color.parseColor, which throws IllegalArgumentException on
		// text it cannot parse. An empty or null value leaves the current colour in place,
		// including one set by an earlier setData on the same card.
		if (!TextUtils.isEmpty(model.bgColor))
		{
			int bgcolor = Color.parseColor(model.bgColor);
			// The layoutRoot background must be a GradientDrawable or this cast throws. mutate()
			// keeps the colour to this card, not every card built from the layout.
			GradientDrawable myGrad = (GradientDrawable) layoutRoot.getBackground().mutate();
			myGrad.setColor(bgcolor);
		}
		if (!TextUtils.isEmpty(model.fontColor))
		{
			int fontColor = Color.parseColor(model.fontColor);
			tvName.setTextColor(fontColor);
			tvSummary.setTextColor(fontColor);
		}
	}
}
