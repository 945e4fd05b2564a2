package cn.com.ralmetec.psycassessment.activity.exam;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.com.ralmetec.psycassessment.Constant;
import cn.com.ralmetec.psycassessment.R;
import cn.com.ralmetec.psycassessment.activity.base.BaseActivity;
import cn.com.ralmetec.psycassessment.api.APIManager;
import cn.com.ralmetec.psycassessment.manager.SettingsManager;
import cn.com.ralmetec.psycassessment.model.User;

public class WebViewActivity extends BaseActivity{
	private WebView mWebView;
	private ProgressBar pbLoading;
	private RadioGroup rgSelector;
	private RadioButton rbLine;
	private RadioButton rbColumn;
	private RadioButton rbCake;
	
	/**
	 * Holds Constant.DEFAULT_ILLEGAL_LONG_ID when the intent has no lib id; that value is what
	 * steers setUp and loadUrl away from report mode.
	 */
	private long mLibId;
	private User user;
	private String link;
	private String tabTitle;
	/**
	 * loadUrl extends this prefix so that each radio choice only appends one digit; for lib 7 and
	 * user 3 it becomes "/ReportChart/index.html?lib_id=7&user_id=3&chart_type=", and picking the
	 * column chart loads that plus "1".
	 */
	private String urlChartType = "/ReportChart/index.html?lib_id=";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		setUp();
		findViews();
		loadUrl();
	}

	private void setUp(){
		mLibId = getIntent().getLongExtra("EXTRA_LIB_ID", Constant.DEFAULT_ILLEGAL_LONG_ID);
		link = getIntent().getStringExtra("EXTRA_KEY_EXTEND_LINK");
		tabTitle = getIntent().getStringExtra("EXTRA_KEY_STRING");
		
		// If both a lib id and a link are present, the report title wins; if neither is present,
		// the title is left as set by the layout or base class.
		if(mLibId != Constant.DEFAULT_ILLEGAL_LONG_ID){
			setTitle(getApplication().getString(R.string.test_report));
		}else if(!TextUtils.isEmpty(link)){
			setTitle(getApplication().getString(R.string.extension_reading));
		}
	}
	
	private void findViews(){
		mWebView = (WebView) findViewById(R.id.activity_webview_id);
		pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
		rgSelector = (RadioGroup) findViewById(R.id.rgSelector);
		rbLine = (RadioButton) findViewById(R.id.rbLine);
		rbColumn = (RadioButton) findViewById(R.id.rbColumn);
		rbCake = (RadioButton) findViewById(R.id.rbCake);
		// The selector starts hidden; only the "类型" toggle from initRightIcon shows it, and that
		// toggle is installed only in report mode.
		rgSelector.setVisibility(View.GONE);
		
		webviewSettings();
	}
	
	private void webviewSettings(){
		mWebView.setWebViewClient(new MyWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		// The transparent color and the zero-alpha background drawable let whatever sits behind
		// the WebView in the layout show through.
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		Drawable background = mWebView.getBackground();
    	if (background != null) {
    		background.setAlpha(0);
    	}
	}
	
	private void loadUrl(){
		user = SettingsManager.getLoginUser();
		// Report mode needs both a real lib id and a logged-in user. With a lib id but no user,
		// control falls to the link branch, which loads nothing unless a link was also passed.
		if(mLibId != Constant.DEFAULT_ILLEGAL_LONG_ID && user != null){//加载测评报告
			mWebView.loadUrl(APIManager.toAbsoluteUrl("/ReportChart?lib_id=" + mLibId + "&user_id=" +user.id));	
			urlChartType += mLibId + "&user_id=" + user.id + "&chart_type=";
			// The line button is checked before switchChartType registers its listener, so this
			// call fires no extra load; the first page stays the plain /ReportChart URL.
			rbLine.setChecked(true);
			 switchChartType();
			initRightIcon();
		}else if(!TextUtils.isEmpty(link)){//加载推广阅读链接
			if(!link.startsWith("http://") && !link.startsWith("https://")){
				link = "http://" + link;
			}
			mWebView.loadUrl(link);
		}
	}
	
	private void initRightIcon(){
		setRightTxtOnClickListener("类型", new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each tap flips the selector between visible and gone.
				rgSelector.setVisibility(rgSelector.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
	}
	
	private void switchChartType(){
		rgSelector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The selector hides after every choice; the line, column and cake buttons map to
				// chart_type 0, 1 and 2.
				rgSelector.setVisibility(View.GONE);
				if(checkedId == rbLine.getId()){
					mWebView.loadUrl(APIManager.toAbsoluteUrl(urlChartType + "0"));
				}else if(checkedId == rbColumn.getId()){
					mWebView.loadUrl(APIManager.toAbsoluteUrl(urlChartType + "1"));
				}else if(checkedId == rbCake.getId()){
					mWebView.loadUrl(APIManager.toAbsoluteUrl(urlChartType + "2"));
				}
			}
		});
	}
	
	private class MyWebViewClient extends WebViewClient{

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Clicked links are loaded into this same WebView.
			view.loadUrl(url);
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			pbLoading.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			pbLoading.setVisibility(View.GONE);
		}
		
	}
	
}
