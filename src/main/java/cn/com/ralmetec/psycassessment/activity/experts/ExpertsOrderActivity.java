/*
 * Shows the expert booking screen with a single start control. Tapping it opens
 * ExpertsExamActivity with no extras. onCreate sets the title, finds the control and then attaches
 * its click listener, in that order.
 */
package cn.com.ralmetec.psycassessment.activity.experts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.com.ralmetec.psycassessment.R;
import cn.com.ralmetec.psycassessment.activity.base.BaseActivity;

/**
 * 专家预约页
 * 
 *
 */
public class ExpertsOrderActivity extends BaseActivity {

	private TextView mBegin;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_expertsorder);
		
		setUp();
		findView();
		registerListener();
	}

	private void setUp() {
		setTitle("专家预约");
	}
	
	private void findView(){
		mBegin = (TextView) findViewById(R.id.activity_expertsorder_begin);
	}
	
	private void registerListener(){
		mBegin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ExpertsOrderActivity.this, ExpertsExamActivity.class);
				startActivity(intent);
			}
		});
	}
	
}
