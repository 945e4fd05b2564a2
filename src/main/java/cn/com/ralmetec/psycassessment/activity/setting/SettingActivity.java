/*
 * Personal center screen: shows the logged-in user's avatar, nickname and sex icon, and routes
 * taps to the profile, password, gesture lock, about and update screens. One shared click listener
 * dispatches by view identity or id. onResume reloads user data from SettingsManager, so edits
 * made on child screens appear when the user returns; findView first fills neutral placeholders.
 * Two confirm dialogs change persistent state: logout clears the session and returns to
 * MainActivity, and the show-all switch stores its choice through SettingsManager.
 */
package cn.com.ralmetec.psycassessment.activity.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.ralmetec.psycassessment.R;
import cn.com.ralmetec.psycassessment.activity.MainActivity;
import cn.com.ralmetec.psycassessment.activity.base.BaseActivity;
import cn.com.ralmetec.psycassessment.api.APIManager;
import cn.com.ralmetec.psycassessment.component.CircleImageView;
import cn.com.ralmetec.psycassessment.manager.LoginManager;
import cn.com.ralmetec.psycassessment.manager.SettingsManager;
import cn.com.ralmetec.psycassessment.model.User;
import cn.com.ralmetec.psycassessment.util.StringUtil;

import com.umeng.update.UmengUpdateAgent;

public class SettingActivity extends BaseActivity {

    private RelativeLayout userLayout,rlShowAllLibrary;
    private CircleImageView mUserHeaderImage;
    private TextView mUserName;
    private ImageView mUserSexIcon;
    private TextView mUpdate; // 版本更新
    private TextView mAbout; // 关于我们
    private TextView mUpdatePW;
    private TextView tvGestureLock;

    private TextView mUserNickname;
    private TextView mLoginOut;

    /**
     * Each dialog field holds the last dialog built, so a repeat tap can dismiss it before a new
     * one is shown.
     */
    private AlertDialog mLogoutDialog;
    private AlertDialog showAllDialog;
    private ImageView ivSelector;

    /**
     * Reloaded on every onResume; null means no logged-in user, and the placeholders are shown
     * instead.
     */
    private User mUser;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setUp();
        // findView must run before registerListener, which attaches listeners to the views it
        // finds.
        findView();
        registerListener();
    }

    private void setUp() {
        setTitle("个人中心");
        setHeaderTabBg(getResources().getColor(R.color.main_color));
        hideHeaderLine();
    }

    private void findView() {

        userLayout = (RelativeLayout) findViewById(R.id.activity_setting_userLayout);
        rlShowAllLibrary = (RelativeLayout) findViewById(R.id.rlShowAllLibrary);
        ivSelector = (ImageView) findViewById(R.id.ivSelector);
        mUserHeaderImage = (CircleImageView) findViewById(R.id.activity_setting_usericon);

        // Both fields point at the same TextView, so text set through either one shows in the same
        // place.
        mUserName = mUserNickname = (TextView) findViewById(R.id.activity_setting_username);
        mUserSexIcon = (ImageView) findViewById(R.id.activity_setting_usersexicon);
        mUpdate = (TextView) findViewById(R.id.activity_setting_update);
        mAbout = (TextView) findViewById(R.id.activity_setting_about);
        tvGestureLock = (TextView) findViewById(R.id.tvGestureLock);


        mLoginOut = (TextView) findViewById(R.id.activity_setting_loginOut);
        mUpdatePW = (TextView) findViewById(R.id.activity_setting_updatePW);

        // The logout entry starts hidden; doLogout runs only when the entry is visible and tapped.
        mLoginOut.setVisibility(View.GONE);

        // Placeholders come first, then the switch state; the real user data arrives in onResume.
        valuePrevious();

        initSelector();
    }

    private void registerListener() {
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Some branches compare the view object and others its id; both forms match the
                // views that get this listener below.
                if (v == userLayout) {
                    gotoUpdateUserInfoActivity();
                } else if (v.getId() == R.id.activity_setting_updatePW) {
                    gotoUpdatePwActivity();
                } else if (v.getId() == R.id.activity_setting_about) {
                    gotoAboutUsActivity();
                } else if (v == mLoginOut) {
                    doLogout();
                } else if (v == mUpdate) {
                    umengUpdate();
                } else if(v == tvGestureLock){
                    gotoGestureLock();
                }else if(v ==ivSelector){
                    doShowAll();
                }
            }
        };
        userLayout.setOnClickListener(listener);
        mUpdate.setOnClickListener(listener);
        mAbout.setOnClickListener(listener);
        mLoginOut.setOnClickListener(listener);
        mUpdatePW.setOnClickListener(listener);
        tvGestureLock.setOnClickListener(listener);
        ivSelector.setOnClickListener(listener);
    }

    private void initSelector(){
        // A stored value of 0 means show-all is on and the switch is selected; any other value,
        // such as 1, leaves it unselected.
        ivSelector.setSelected(SettingsManager.getShowAllLibrary()==0);
    }

    private void gotoUpdateUserInfoActivity() {
        Intent intent = new Intent();
        intent.setClass(this, UpdateUserInfoActivity.class);
        startActivity(intent);
    }

    private void gotoUpdatePwActivity() {
        Intent intent = new Intent();
        intent.setClass(this, UpdatePWDActivity.class);
        startActivity(intent);
    }

    private void gotoGestureLock() {
        Intent intent = new Intent(SettingActivity.this, GestureSettingActivity.class);
        startActivity(intent);
    }

    private void gotoAboutUsActivity() {
        Intent intent = new Intent();
        intent.setClass(this, AboutUsActivity.class);
        startActivity(intent);
    }

    /**
     * Resets to the default header image and male sex icon with an empty nickname; used before
     * data loads and when no user is logged in.
     */
    private void valuePrevious() {
        mUserHeaderImage.setDefaultImageResId(R.drawable.img_header_big);
        mUserHeaderImage.setErrorImageResId(R.drawable.img_header_big);
        mUserNickname.setText("");
        mUserSexIcon.setImageDrawable(getApplication().getResources().getDrawable(R.drawable.ic_sex_guy));
    }

    private void umengUpdate() {
        // The listener is registered globally on UmengUpdateAgent and is removed again in
        // onDestroy.
        UmengUpdateAgent.setUpdateListener(getUpdateListener(true));
        UmengUpdateAgent.forceUpdate(this);
    }

    private void doLogout() {
        if (mLogoutDialog != null) {
            mLogoutDialog.dismiss();
        }
        mLogoutDialog = new AlertDialog.Builder(this).setMessage(getString(R.string.dialog_message_logout))
                .setPositiveButton(getString(R.string.dialog_button_positive), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        // Clears the session in LoginManager and the stored login in
                        // SettingsManager before navigating.
                        LoginManager.getInstance(getApplicationContext()).deleteLoginSession();
                        SettingsManager.destroyLogin();
                        intent.setClass(SettingActivity.this, MainActivity.class);
                        // CLEAR_TOP removes the activities above an existing MainActivity in the
                        // task, including this one; finish ends this screen either way.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                }).setNegativeButton(getString(R.string.dialog_button_negative), null).create();
        mLogoutDialog.show();
    }

    private void doShowAll(){
        if (showAllDialog != null) {
            showAllDialog.dismiss();
        }
        String s1;
        // The question names the action the tap will perform: when the switch is selected it asks
        // whether to close, otherwise whether to open.
        if(ivSelector.isSelected()){
            s1= "关闭吗？";
        }else{
            s1= "打开吗？";
        }
        showAllDialog = new AlertDialog.Builder(this).setMessage(getString(R.string.dialog_message_show_all)+"您确定要"+s1)
                .setPositiveButton(getString(R.string.dialog_button_positive), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only confirming flips the switch; it then saves 0 when selected and 1
                        // when not, which matches how initSelector reads the value.
                        ivSelector.setSelected(!ivSelector.isSelected());
                        SettingsManager.saveShowAllLibrary(ivSelector.isSelected()?0:1);
                    }
                }).setNegativeButton(getString(R.string.dialog_button_negative), null).create();
        showAllDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUser = SettingsManager.getLoginUser();

        if (mUser == null) {
            valuePrevious();
        } else {
            // Sex 0 picks the female header and icon; any other value gets the default ones.
            // Default and error images are set before loading, so a failed URL load still shows
            // the matching header.
            mUserHeaderImage.setDefaultImageResId(mUser.sex == 0 ? R.drawable.img_header_lady : R.drawable.img_header_big);
            mUserHeaderImage.setErrorImageResId(mUser.sex == 0 ? R.drawable.img_header_lady : R.drawable.img_header_big);
            // An empty avatar path uses a local drawable; otherwise the path goes through
            // StringUtil.showMessage and is made absolute by APIManager before loading with its
            // image loader.
            if (TextUtils.isEmpty(mUser.avatar)) {
                mUserHeaderImage.setImageResource(mUser.sex == 0 ? R.drawable.img_header_lady : R.drawable.img_header_big);
            } else {
                mUserHeaderImage.setImageUrl(APIManager.toAbsoluteUrl(StringUtil.showMessage(mUser.avatar)), APIManager.getInstance(this).getImageLoader());
            }

            mUserNickname.setText(StringUtil.showMessage(mUser.nickname));
            mUserSexIcon.setImageDrawable(getApplication().getResources().getDrawable(mUser.sex == 0 ? R.drawable.ic_sex_lady : R.drawable.ic_sex_guy));
        }
    }

    @Override
    protected void onDestroy() {
        UmengUpdateAgent.setUpdateListener(null);
        super.onDestroy();
    }
}
