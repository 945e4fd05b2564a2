/*
 * Extends the chat library's ConversationActivity. On creation it shows a toast, then reads the
 * MCOnlineConfig the caller passed under the "onlineConfig" extra. onDestroy and onStop only defer
 * to the parent.
 */
package cn.com.ralmetec.psycassessment.activity.kf;

import android.os.Bundle;

import cn.com.ralmetec.psycassessment.util.ToastUtil;

import com.mechat.mechatlibrary.MCOnlineConfig;
import com.mechat.mechatlibrary.ui.ConversationActivity;

/**
 * 继承美洽聊天Activity,自定义视图,功能
 * 
 *
 */
public class MeiQiaConversationActivity extends ConversationActivity{
	
	/**
	 * Stays null if the starting intent had no "onlineConfig" extra.
	 */
	private MCOnlineConfig mOnlineConfig;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ToastUtil.show(getApplicationContext(), "进入美洽自定义Activity");
		
		/**
		 * 获取继承ConversationActivity传过来的数据
		 */
		mOnlineConfig = (MCOnlineConfig) getIntent().getSerializableExtra("onlineConfig");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
}
