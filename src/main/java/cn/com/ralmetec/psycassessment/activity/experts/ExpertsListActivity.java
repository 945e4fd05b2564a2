/*
 * Shows a list of recommended experts and opens the detail screen when a row is tapped. The
 * ListView is backed by ExpertsListAdapter, which always reports five rows, each inflated from the
 * item layout. setUp creates the adapter, and findView then attaches it to the list.
 */
package cn.com.ralmetec.psycassessment.activity.experts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.ralmetec.psycassessment.R;
import cn.com.ralmetec.psycassessment.activity.base.BaseActivity;

/**
 * 专家列表页
 * 
 */

public class ExpertsListActivity extends BaseActivity {

	private ListView mListView;
	private ExpertsListAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_expertslist);
		
		// setUp has to run before findView, because findView hands the adapter to the ListView; in
		// the other order the list would get a null adapter.
		setUp();
		findView();
		registerListener();
	}
	
	private void setUp(){
		setTitle("推荐专家列表");
		adapter = new ExpertsListAdapter();
	}
	
	private void findView(){
		mListView = (ListView) findViewById(R.id.activity_expertslist_listview);
		mListView.setAdapter(adapter);
	}
	
	private void registerListener(){
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The intent carries no extras, so the detail screen is not told which row was
				// tapped.
				Intent intent = new Intent();
				intent.setClass(ExpertsListActivity.this, ExpertsDetailActivity.class);
				startActivity(intent);
			}
		});
	}
	
	class ExpertsListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// The row count is fixed at five, whatever the data.
			return 5;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is inflated only when there is no recycled view to reuse. Its child views are
			// stored in a ViewHolder, which is set as the row's tag so that a recycled row can
			// reach them again without another lookup.
			if(convertView == null){
				convertView = RelativeLayout.inflate(parent.getContext(), R.layout.view_expertslist_item, null);
				ViewHolder h = new ViewHolder();
				h.mImage = (ImageView) convertView.findViewById(R.id.view_expertslist_item_image);
				h.mTitle = (TextView) convertView.findViewById(R.id.view_expertslist_item_title);
				h.mPosition = (TextView) convertView.findViewById(R.id.view_expertslist_item_postion);
				h.mIntro = (TextView) convertView.findViewById(R.id.view_expertslist_item_intro);
				convertView.setTag(h);
			}else{
				ViewHolder h = (ViewHolder) convertView.getTag();
			}
			return convertView;
		}
		
	}
	
	/**
	 * Caches one row's image, title, position and intro views.
	 */
	class ViewHolder {
		ImageView mImage;
		TextView mTitle;
		TextView mPosition;
		TextView mIntro;
	}

}
