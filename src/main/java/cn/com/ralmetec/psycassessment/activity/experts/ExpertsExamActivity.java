/*
 * Expert assessment screen built on BaseActivity. onCreate inflates the layout first and then
 * calls setUp, findView and registerListener in that order, so view lookups in findView run
 * against the inflated layout.
 */
package cn.com.ralmetec.psycassessment.activity.experts;

import android.os.Bundle;

import cn.com.ralmetec.psycassessment.R;
import cn.com.ralmetec.psycassessment.activity.base.BaseActivity;

/**
 * 专家测评
 * 
 */
public class ExpertsExamActivity extends BaseActivity {

	/**
	 * This screen only sets the title; findView and registerListener have empty bodies.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_expertsexam);
		
		setUp();
		findView();
		registerListener();
	}

	private void setUp() {
		setTitle("专家测评");
	}
	
	private void findView(){
		
	}
	
	private void registerListener(){
		
	}

}
