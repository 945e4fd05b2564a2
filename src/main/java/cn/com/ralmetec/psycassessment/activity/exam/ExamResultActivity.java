/*
 * Shows the list of result standards passed in through intent extras, or an empty-state message
 * and a link back to the main screen when none arrive. onCreate binds the views, then setUp reads
 * the extras and copies the option flags, extend link and tips onto the standards before handing
 * them to ExamResultAdapter. registerListener then wires a back-to-top icon that appears whenever
 * the list is scrolled away from its top, and routes taps on that icon and on the main-screen
 * link.
 */
package cn.com.ralmetec.psycassessment.activity.exam;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.ralmetec.psycassessment.Adapter.ExamResultAdapter;
import cn.com.ralmetec.psycassessment.R;
import cn.com.ralmetec.psycassessment.activity.MainActivity;
import cn.com.ralmetec.psycassessment.activity.base.BaseActivity;
import cn.com.ralmetec.psycassessment.model.Standard;
import cn.com.ralmetec.psycassessment.util.AndroidUtil;

import java.util.ArrayList;

public class ExamResultActivity extends BaseActivity {
	private ArrayList<Standard> standards;
	/**
	 * Int flags read from extras, where 0 means off and any other value means on; only the last
	 * standard receives them.
	 */
	private int hasRecommendLib;
	private int hasExtend;
	private int hasExpert;
	private int hasChat;
	private int hasChart;
	private String extendLink;
	private String recommendTips;
	private String libName;
	
	// views
	private ListView listView;
	private ImageView ivToTop;
	private TextView tvNullMessage;
	private TextView tvToMain;
	
	// adapter
	private ExamResultAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listview);
		findView();
		setUp();
		registerListener();
	}

	private void findView() {
		listView = (ListView) findViewById(R.id.activity_listview_lv);
		ivToTop = (ImageView) findViewById(R.id.ivToTop);
		tvNullMessage = (TextView) findViewById(R.id.tvNullMessage);
		tvToMain = (TextView) findViewById(R.id.tvToMain);
		// All three start hidden; isShowNullDataMessage and the scroll listener reveal them when
		// needed.
		ivToTop.setVisibility(View.GONE);
		tvNullMessage.setVisibility(View.GONE);
		tvToMain.setVisibility(View.GONE);
		
	}
	
	private void setUp() {
		setTitle("测试结果");
		
		// set up null data msg
		tvNullMessage.setText("没有找到相关测试结果");
		
		// A missing extra gives null here, which the empty-state check below handles.
		standards = (ArrayList<Standard>) getIntent().getSerializableExtra("EXTRA_OBJ_STANDARDS");
		hasRecommendLib = getIntent().getIntExtra("EXTRA_INT_HAS_RECOMMEND_LIB", 0);
		hasExtend = getIntent().getIntExtra("EXTRA_INT_HAS_EXTEND", 0);
		hasExpert = getIntent().getIntExtra("EXTRA_INT_HAS_EXPERT", 0);
		hasChat = getIntent().getIntExtra("EXTRA_INT_HAS_CHAT", 0);
		hasChart = getIntent().getIntExtra("EXTRA_INT_HAS_CHART", 0);
		libName = getIntent().getStringExtra("EXTRA_KEY_STRING");
		extendLink = getIntent().getStringExtra("EXTRA_STRING_EXTEND_LINK");
		recommendTips = getIntent().getStringExtra("EXTRA_STRING_RECOMMEND_TIPS");
		if ((standards != null) && (!standards.isEmpty())) {
			int size = standards.size();
			for (int i = 0; i < size; i++){
				// Only the last item carries the flags and the extend link, and earlier items are
				// reset to off and null. With 3 standards, index 2 gets the extras while 0 and 1
				// are cleared. recommendTips is copied to every item either way.
				if (i == size-1) {
					standards.get(i).hasRecommendLib = hasRecommendLib;
					standards.get(i).isShowExpert = hasExpert == 0 ? false : true;
					standards.get(i).isShowChat = hasChat == 0 ? false : true;
					standards.get(i).isShowChart = hasChart == 0 ? false : true;
					standards.get(i).isShowExtend = hasExtend == 0 ? false : true;
					standards.get(i).extendLink = extendLink;	
					standards.get(i).recommendTips = recommendTips;
				}
				else {
					standards.get(i).hasRecommendLib = 0;
					standards.get(i).isShowExpert = false;
					standards.get(i).isShowChat = false;
					standards.get(i).isShowChart = false;
					standards.get(i).isShowExtend = false;
					standards.get(i).extendLink = null;	
					standards.get(i).recommendTips = recommendTips;
				}
			}
		}
		// A null or empty list shows the message and the main-screen link instead of the list, and
		// the adapter stays null.
		if ((standards == null) || (standards.size() == 0)) {
		    isShowNullDataMessage(true);
		}
		else {
			isShowNullDataMessage(false);
		    adapter = new ExamResultAdapter(this, standards);
		    adapter.setLibName(libName);
		    listView.setAdapter(adapter);
		    // Leaves a 30dp gap between result items, converted to pixels for the screen density.
		    listView.setDividerHeight(AndroidUtil.dip2px(this, 30));
		}
	}
	
	private void isShowNullDataMessage(boolean isShowNullDataMessage) {
		tvNullMessage.setVisibility(isShowNullDataMessage ? View.VISIBLE : View.GONE);
		listView.setVisibility(isShowNullDataMessage ? View.GONE : View.VISIBLE);
		// The main-screen link mirrors the empty message, so it appears only when there are no
		// results.
		tvToMain.setVisibility(tvNullMessage.getVisibility());
	}

	private void registerListener() {
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == ivToTop) {
					// smoothScrollToPositionFromTop needs API 11 (HONEYCOMB), so older devices
					// fall back to smoothScrollToPosition.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						listView.smoothScrollToPositionFromTop(0, 0);
					else
						listView.smoothScrollToPosition(0);
				}
				else if (v == tvToMain)
					gotoMain();
			}
		};
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Runs only when the scroll state changes. distance is the first visible child's
				// offset from the top padding: 0 hides the icon, and any other offset shows it.
				if (listView.getChildCount() > 0) {
					View firstItemView = listView.getChildAt(0);
					int distance = firstItemView == null ? 0 : firstItemView.getTop() - listView.getPaddingTop();
					ivToTop.setVisibility(distance == 0 ? View.GONE : View.VISIBLE);
				}
			}
			
		});
		ivToTop.setOnClickListener(listener);
		tvToMain.setOnClickListener(listener);
	}
	
	private void gotoMain() {
    	Intent intent = new Intent(this, MainActivity.class);
    	// If MainActivity is already in the back stack, CLEAR_TOP finishes the activities above
    	// it, this one included.
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(intent);
    }
}
