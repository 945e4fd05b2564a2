/*
 * Fixed entry on a main screen: it inflates a layout holding an icon and a title into itself, and
 * setData puts a drawable resource and a caption into them.
 */
package cn.com.ralmetec.psycassessment.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.ralmetec.psycassessment.R;

public class MainItemView extends LinearLayout {

	private ImageView mImageView;
	private TextView mTitle;
	private LinearLayout mLayout;

	public MainItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public MainItemView(Context context) {
		super(context);
		initView();
	}

	private void initView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(R.layout.view_main_item_view, this);
		findView(view);

	}

	private void findView(View view) {

		mLayout = (LinearLayout) view.findViewById(R.id.view_main_item_view_layout);

		mImageView = (ImageView) view.findViewById(R.id.view_main_item_view_image);

		mTitle = (TextView) view.findViewById(R.id.view_main_item_view_title);
	}

	/**
	 * Relies on findView having found both views; if the layout lacks either id, this throws a
	 * NullPointerException.
	 */
	public void setData(int resId, String title) {

		mImageView.setImageResource(resId);
		mTitle.setText(title);
	}
}
