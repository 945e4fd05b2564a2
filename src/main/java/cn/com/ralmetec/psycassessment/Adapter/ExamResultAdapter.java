/*
 * Renders one result card per Standard: library name, standard name, score image, and the optional
 * result, factor description, advice and recommendation tips, each hidden when its text is empty.
 * Per-standard flags decide which entry points appear (chart page, extended reading, expert list,
 * online chat, recommended questionnaire). One shared click listener routes them to their screens
 * or to apiGetRecommendLibs, which guards itself with isRequesting, drives the host activity's
 * loading indicator and opens the introduction of the first recommended library.
 */
package cn.com.ralmetec.psycassessment.Adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.ralmetec.psycassessment.R;
import cn.com.ralmetec.psycassessment.activity.base.BaseActivity;
import cn.com.ralmetec.psycassessment.activity.exam.ExamIntroduceActivity;
import cn.com.ralmetec.psycassessment.activity.exam.WebViewActivity;
import cn.com.ralmetec.psycassessment.activity.experts.ExpertsListActivity;
import cn.com.ralmetec.psycassessment.api.APIManager;
import cn.com.ralmetec.psycassessment.api.RequestListResult;
import cn.com.ralmetec.psycassessment.model.Library;
import cn.com.ralmetec.psycassessment.model.Standard;
import cn.com.ralmetec.psycassessment.util.AndroidUtil;
import cn.com.ralmetec.psycassessment.util.MCUtil;
import cn.com.ralmetec.psycassessment.util.ToastUtil;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

/**
 * 测试结果列表：每个标准一项，最后一项带有图表、延伸阅读、专家、心灵陪伴和推荐问卷的入口
 */
public class ExamResultAdapter extends BaseAdapter
{
	private Context mContext;
	private ArrayList<Standard> mStandards;
	/**
	 * Shown on every row; it is only read during binding, so it must be set before the list draws.
	 */
	private String mLibName;
	/** 正在请求推荐问卷时不再响应点击 */
	private boolean isRequesting;

	public ExamResultAdapter(Context context, ArrayList<Standard> standards)
	{
		mContext = context;
		mStandards = standards;
	}

	public void setLibName(String libName)
	{
		mLibName = libName;
	}

	@Override
	public int getCount()
	{
		return mStandards == null ? 0 : mStandards.size();
	}

	@Override
	public Standard getItem(int position)
	{
		return mStandards == null ? null : mStandards.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// item_exam_result is inflated only when no recycled view exists; every field below is
		// rebound on each call, so content from another standard does not carry over.
		View view = convertView;
		if (view == null)
		{
			view = LayoutInflater.from(mContext).inflate(R.layout.item_exam_result, parent, false);
		}
		final Standard standard = getItem(position);
		// A null entry in the list skips all binding and returns the row as it is.
		if (standard == null)
		{
			return view;
		}

		TextView tvLibraryName = (TextView) view.findViewById(R.id.tvLibraryName);
		TextView tvName = (TextView) view.findViewById(R.id.tvName);
		NetworkImageView nivScore = (NetworkImageView) view.findViewById(R.id.nivScore);
		View llTestResult = view.findViewById(R.id.llTestResult);
		TextView tvTestResult = (TextView) view.findViewById(R.id.tvTestResult);
		View llEstimateContent = view.findViewById(R.id.llEstimateContent);
		TextView tvEstimateContent = (TextView) view.findViewById(R.id.tvEstimateContent);
		View llAdvise = view.findViewById(R.id.llAdvise);
		TextView tvAdvise = (TextView) view.findViewById(R.id.tvAdavice);
		NetworkImageView ivAdviseImg = (NetworkImageView) view.findViewById(R.id.ivAdviseImg);
		TextView tvRecommendTips = (TextView) view.findViewById(R.id.tvRecommendTips);
		View llThreeButton = view.findViewById(R.id.llThreeButton);
		View tvSeeReports = view.findViewById(R.id.tvSeeReports);
		View llExtendReading = view.findViewById(R.id.llExtendReading);
		View llExpert = view.findViewById(R.id.llExpert);
		View llAnswerOnLine = view.findViewById(R.id.llAnswerOnLine);
		View tvRecommend = view.findViewById(R.id.tvRecommend);

		tvLibraryName.setText(AndroidUtil.nullToEmptyString(mLibName));
		tvName.setText(AndroidUtil.nullToEmptyString(standard.name));
		setImage(nivScore, standard.image);

		tvTestResult.setText(AndroidUtil.nullToEmptyString(standard.result));
		// Each optional block is hidden when its text is null or empty, so a card only shows the
		// sections the server filled.
		llTestResult.setVisibility(TextUtils.isEmpty(standard.result) ? View.GONE : View.VISIBLE);

		tvEstimateContent.setText(AndroidUtil.nullToEmptyString(standard.factorDescription));
		llEstimateContent.setVisibility(TextUtils.isEmpty(standard.factorDescription) ? View.GONE : View.VISIBLE);

		tvAdvise.setText(AndroidUtil.nullToEmptyString(standard.advise));
		tvAdvise.setVisibility(TextUtils.isEmpty(standard.advise) ? View.GONE : View.VISIBLE);
		setImage(ivAdviseImg, standard.adviseImg);
		// The advice block stays visible if either its text or its image is present; for example,
		// an empty advise with a set adviseImg shows only the image, because tvAdvise is hidden
		// separately above.
		llAdvise.setVisibility(TextUtils.isEmpty(standard.advise) && TextUtils.isEmpty(standard.adviseImg) ? View.GONE
				: View.VISIBLE);

		tvRecommendTips.setText(AndroidUtil.nullToEmptyString(standard.recommendTips));
		tvRecommendTips.setVisibility(TextUtils.isEmpty(standard.recommendTips) ? View.GONE : View.VISIBLE);

		// 只有最后一个标准会打开这些入口（ExamResultActivity中设置）
		tvSeeReports.setVisibility(standard.isShowChart ? View.VISIBLE : View.GONE);
		llExtendReading.setVisibility(standard.isShowExtend ? View.VISIBLE : View.GONE);
		llExpert.setVisibility(standard.isShowExpert ? View.VISIBLE : View.GONE);
		llAnswerOnLine.setVisibility(standard.isShowChat ? View.VISIBLE : View.GONE);
		// The button row is hidden only when all four flags are false, so it never appears as an
		// empty strip.
		llThreeButton.setVisibility(standard.isShowChart || standard.isShowExtend || standard.isShowExpert
				|| standard.isShowChat ? View.VISIBLE : View.GONE);
		// hasRecommendLib is an int, and only the value 1 shows the recommend entry.
		tvRecommend.setVisibility(standard.hasRecommendLib == 1 ? View.VISIBLE : View.GONE);

		// One listener serves all five entries and dispatches on the clicked view's id. It
		// captures this row's standard and is set again on every bind, so a recycled row opens the
		// links of its current standard.
		View.OnClickListener listener = new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				int id = v.getId();
				if (id == R.id.tvSeeReports)
				{
					// The chart page gets the library id and the tab title; the extended-reading
					// branch below sends only the link, under a different extra key.
					Intent intent = new Intent(mContext, WebViewActivity.class);
					intent.putExtra("EXTRA_LIB_ID", standard.libId);
					intent.putExtra("EXTRA_KEY_STRING", standard.tabTitle);
					mContext.startActivity(intent);
				}
				else if (id == R.id.llExtendReading)
				{
					Intent intent = new Intent(mContext, WebViewActivity.class);
					intent.putExtra("EXTRA_KEY_EXTEND_LINK", standard.extendLink);
					mContext.startActivity(intent);
				}
				else if (id == R.id.llExpert)
				{
					mContext.startActivity(new Intent(mContext, ExpertsListActivity.class));
				}
				else if (id == R.id.llAnswerOnLine)
				{
					MCUtil.startChat(mContext);
				}
				else if (id == R.id.tvRecommend)
				{
					apiGetRecommendLibs();
				}
			}
		};
		tvSeeReports.setOnClickListener(listener);
		llExtendReading.setOnClickListener(listener);
		llExpert.setOnClickListener(listener);
		llAnswerOnLine.setOnClickListener(listener);
		tvRecommend.setOnClickListener(listener);

		return view;
	}

	/**
	 * With no url the image is both cleared and hidden, so a recycled NetworkImageView stops
	 * showing the previous row's picture. Otherwise a relative path is made absolute by
	 * toAbsoluteUrl and loaded through the shared ImageLoader.
	 */
	private void setImage(NetworkImageView imageView, String url)
	{
		if (TextUtils.isEmpty(url))
		{
			imageView.setImageUrl(null, APIManager.getInstance(mContext).getImageLoader());
			imageView.setVisibility(View.GONE);
		}
		else
		{
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageUrl(APIManager.toAbsoluteUrl(url), APIManager.getInstance(mContext).getImageLoader());
		}
	}

	/**
	 * 获取推荐问卷，打开第一份的介绍页（列表所在的界面为BaseActivity）
	 */
	private void apiGetRecommendLibs()
	{
		// Repeated taps while a request is in flight are ignored. The flag is cleared in both
		// callbacks, so a failed request does not block later taps.
		if (isRequesting)
		{
			return;
		}
		isRequesting = true;
		// The adapter's context must be a BaseActivity; any other context makes this cast throw
		// ClassCastException.
		final BaseActivity activity = (BaseActivity) mContext;
		activity.showLoading();

		APIManager.getInstance(mContext).getRecommendLibs(new Response.ErrorListener()
		{

			@Override
			public void onErrorResponse(VolleyError error)
			{
				isRequesting = false;
				activity.hideLoading();
				activity.showException(error);
			}
		}, new Response.Listener<RequestListResult<Library>>()
		{

			@Override
			public void onResponse(RequestListResult<Library> response)
			{
				isRequesting = false;
				activity.hideLoading();
				// When hasError reports true, this callback stops without a toast or navigation.
				if (activity.hasError(response))
				{
					return;
				}
				// A missing or empty list gives a toast instead of navigation. Otherwise only the
				// first library is opened; for example, three recommendations open the
				// introduction of data.get(0).
				if (response.data == null || response.data.isEmpty())
				{
					ToastUtil.show(mContext, "暂无推荐问卷");
					return;
				}
				Intent intent = new Intent(mContext, ExamIntroduceActivity.class);
				intent.putExtra("EXTRA_LONG_ID", response.data.get(0).id);
				mContext.startActivity(intent);
			}
		});
	}
}
