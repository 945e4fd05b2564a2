/*
 * Lists the user's past assessment records, optionally limited to a module id, and opens the
 * result screen for a tapped record. onCreate fetches the list with filter "0". The "筛选" text
 * toggles a radio group, and a change there sets the filter and fetches again. Each fetch rebuilds
 * the adapter to show at most seven rows, plus a footer that expands to the full list. Tapping a
 * row asks for that record's standards by group token and forwards them, with flags and links, as
 * the extras ExamResultActivity reads.
 */
package cn.com.ralmetec.psycassessment.activity.exam;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.ralmetec.psycassessment.Adapter.HeartLibraryAdapter;
import cn.com.ralmetec.psycassessment.Constant;
import cn.com.ralmetec.psycassessment.R;
import cn.com.ralmetec.psycassessment.activity.base.BaseActivity;
import cn.com.ralmetec.psycassessment.api.APIManager;
import cn.com.ralmetec.psycassessment.api.RequestListResult;
import cn.com.ralmetec.psycassessment.api.RequestResult;
import cn.com.ralmetec.psycassessment.component.MoreLibrariesFooterView;
import cn.com.ralmetec.psycassessment.model.StandardResult;
import cn.com.ralmetec.psycassessment.model.SubLibrary;
import cn.com.ralmetec.psycassessment.util.AndroidUtil;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Hashtable;

public class HeartLibraryListActivity extends BaseActivity {
	/**
	 * Blocks further row taps while one record's standards are loading; both callbacks of that
	 * request reset it.
	 */
	private boolean isItemClickable = true;
	// views
	private ListView listView;
	private TextView tvNullMessage;
	private MoreLibrariesFooterView footerView;
	private HeartLibraryAdapter adapter;
	private RelativeLayout rlAll;
	private RadioGroup rgSelector;
	private RadioButton rbShowAll;
	private RadioButton rbShowError;
	/**
	 * Read from EXTRA_LONG_ID. When it equals DEFAULT_ILLEGAL_LONG_ID, no mod_id parameter is
	 * sent.
	 */
	private long modId;
	/**
	 * "0" when rbShowAll is checked, otherwise "1"; sent to the API unchanged.
	 */
	private String filter = "0";
	/**
	 * Set on each tap and read in the response callback, so it names the most recently tapped
	 * record.
	 */
	private String libName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listview);
		findViews();
		setUp();
		registerListeners();
		initRightIcon();
		apiListUserLibRecords();
	}

	private void findViews() {
		rlAll = (RelativeLayout) findViewById(R.id.rlAll);
		listView = (ListView) findViewById(R.id.activity_listview_lv);
		tvNullMessage = (TextView) findViewById(R.id.tvNullMessage);
		rgSelector = (RadioGroup) findViewById(R.id.rgSelector);
		rbShowAll = (RadioButton) findViewById(R.id.rbShowAll);
		rbShowError = (RadioButton) findViewById(R.id.rbShowError);
		
		rlAll.setBackgroundColor(Color.parseColor("#313E40"));
		
		// get mod Id
		modId = getIntent().getLongExtra("EXTRA_LONG_ID", Constant.DEFAULT_ILLEGAL_LONG_ID);
	}

	private void setUp() {
		String title = getIntent().getStringExtra("EXTRA_KEY_STRING");
		if (TextUtils.isEmpty(title))
			setTitle("我的心检单");
		else
			setTitle(title);
		listView.setDividerHeight(0);
		tvNullMessage.setText("没有找到相关问卷");
		tvNullMessage.setTextColor(getResources().getColor(R.color.white));
		// Checked before registerListeners attaches the change listener, so this does not trigger
		// a second fetch.
		rbShowAll.setChecked(true);
	}

	private void registerListeners() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The parent's adapter also covers the footer. A footer added with
				// addFooterView(View) has null data, so a tap on it returns at the null check.
				SubLibrary subLibrary = (SubLibrary) parent.getAdapter().getItem(position);
				if ((subLibrary == null) || (!isItemClickable)) return;
				isItemClickable = false;
				libName = subLibrary.name;
				apiGetUserRecordStandard(AndroidUtil.nullToEmptyString(
						subLibrary.groupToken));
			}
		});
		rgSelector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Hides the selector after a choice and reloads the list with the new filter.
				rgSelector.setVisibility(View.GONE);
				filter = group.getCheckedRadioButtonId() == rbShowAll.getId() ? "0" : "1";
				apiListUserLibRecords();
			}
		});
	}
	
	private void initRightIcon() {
		setRightTxtOnClickListener("筛选", new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Each tap on the right text toggles the selector between shown and hidden.
				rgSelector.setVisibility(rgSelector.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});	
	}
	
	private void apiListUserLibRecords() {
		showProgressDialog("正在加载").setCancelable(false);
		Hashtable<String, String> param = new Hashtable<String, String>();
		if(modId != Constant.DEFAULT_ILLEGAL_LONG_ID)
			param.put("mod_id", modId + "");
		param.put("filter", filter);
		APIManager.getInstance(this).getUserLibRecords(param, 
			new Response.ErrorListener() {
				
				@Override
				public void onErrorResponse(VolleyError error) {
					hideLoading();
					showException(error);
					// On failure the list is hidden and the empty message shown, even if rows were
					// displayed before.
					isShowNullMessage(true);
				}
			}, new Response.Listener<RequestListResult<SubLibrary>>() {

				@Override
				public void onResponse(RequestListResult<SubLibrary> response) {
					hideLoading();
					if (hasError(response) || (response.data == null) 
							|| (response.data.size() == 0)) {
						isShowNullMessage(true);
						return;
					}
					isShowNullMessage(false);
					// call api success
					handleLibraries(response.data);
				}
		});	
	}
	
	private void handleLibraries(ArrayList<SubLibrary> libs) {
		// Rows visible before expansion. With 10 records, a footer is created with 10, and the
		// adapter count is 7 until "see more" sets it to 10. With 5 records there is no footer and
		// the count is 5.
		int count = 7;
		// The old footer is removed first so a refetch never stacks two footers.
		if (footerView != null) {
			listView.removeFooterView(footerView);
			footerView = null;		
		}
		if (libs.size() > count) 
			initFooterView(libs.size());	
		adapter = new HeartLibraryAdapter(this, libs);
		adapter.setCount(libs.size() < count ? libs.size() : count);
		// The footer is added before setAdapter, an order some older ListView versions require.
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	private void initFooterView(int count) {
		footerView = new MoreLibrariesFooterView(this);
		footerView.isShowBtn(true);
		// Captures the full record count for this list so the click handler can expand to it
		// later.
		final int itemCount = count;
		footerView.setSeeMoreBtnListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showLoading();
				// Shows the loading indicator for 100 ms, then hides the button and widens the
				// adapter to every record.
				footerView.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						hideLoading();
						footerView.isShowBtn(false);
						if (adapter != null) {
							adapter.setCount(itemCount);
							adapter.notifyDataSetChanged();
						}
					}
				}, 100);
			}
		});
		listView.addFooterView(footerView);
	}
	
	private void apiGetUserRecordStandard(String groupToken) {
		showProgressDialog("正在加载").setCancelable(false);
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		parameters.put("group_token", groupToken);
		APIManager.getInstance(this).getUserRecordStandard(parameters, 
			new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					isItemClickable = true;
					hideLoading();
					showException(error);
				}
			}, new Response.Listener<RequestResult<StandardResult>>() {

				@Override
				public void onResponse(RequestResult<StandardResult> response) {
					hideLoading();
					isItemClickable = true;
					// On an API error or missing data, nothing opens and the rows are tappable
					// again.
					if (hasError(response) || (response.data == null)) return;
					// call api success
					Intent intent = new Intent(HeartLibraryListActivity.this, ExamResultActivity.class);
					intent.putExtra("EXTRA_KEY_STRING", libName);
			    	// These keys match the ones ExamResultActivity.setUp reads; any rename must be
			    	// made on both sides.
			    	intent.putExtra("EXTRA_OBJ_STANDARDS", response.data.standards);
			    	intent.putExtra("EXTRA_INT_HAS_RECOMMEND_LIB", response.data.hasRecommendLib);
			    	intent.putExtra("EXTRA_INT_HAS_EXTEND", response.data.hasExtend);
			    	intent.putExtra("EXTRA_INT_HAS_EXPERT", response.data.hasExpert);
			    	intent.putExtra("EXTRA_INT_HAS_CHAT", response.data.hasChat);
			    	intent.putExtra("EXTRA_INT_HAS_CHART", response.data.hasChart);
			    	intent.putExtra("EXTRA_STRING_EXTEND_LINK", response.data.extendLink);
					intent.putExtra("EXTRA_STRING_RECOMMEND_TIPS", response.data.recommendTips);
					// CLEAR_TOP finishes an ExamResultActivity already in the back stack, and
					// anything above it, and starts a new one.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    	startActivity(intent);
				}
			}
		);
	}

	private void isShowNullMessage(boolean isShow) {
		tvNullMessage.setVisibility(isShow ? View.VISIBLE : View.GONE);
		listView.setVisibility(isShow ? View.GONE : View.VISIBLE);
	}
}
