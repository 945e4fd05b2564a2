/*
 * Robolectric tests that drive the account screens end to end against a local test server:
 * register, log in, recover and change a password, and edit the profile with a photo. Each test
 * starts activities, types into fields, clicks, and follows the next activity each screen starts,
 * waiting for asynchronous replies and toasts. The checks cover what the user sees, what
 * SettingsManager keeps on the device and what the server holds afterwards. The last two tests
 * walk each form's own checks in order, one error at a time.
 */
package cn.com.ralmetec.psycassessment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import cn.com.ralmetec.psycassessment.activity.MainActivity;
import cn.com.ralmetec.psycassessment.activity.login.FindPasswordStep1Activity;
import cn.com.ralmetec.psycassessment.activity.login.FindPasswordStep2Activity;
import cn.com.ralmetec.psycassessment.activity.login.LoginActivity;
import cn.com.ralmetec.psycassessment.activity.login.RegisterActivity;
import cn.com.ralmetec.psycassessment.activity.login.SubmitRegisterActivity;
import cn.com.ralmetec.psycassessment.activity.setting.SettingActivity;
import cn.com.ralmetec.psycassessment.activity.setting.UpdatePWDActivity;
import cn.com.ralmetec.psycassessment.activity.setting.UpdateUserInfoActivity;
import cn.com.ralmetec.psycassessment.component.CircleImageView;
import cn.com.ralmetec.psycassessment.manager.SettingsManager;
import cn.com.ralmetec.psycassessment.model.User;
import cn.com.ralmetec.psycassessment.util.MD5;

import eu.janmuller.android.simplecropimage.CropImage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3, 4, 5, 16 and 17: register, log in, find password, edit profile, change password. */
public class AccountTest extends AppTestBase {

    @Test
    public void registerFromHomeHeaderLogsInWithNickname() {
        MainActivity main = start(MainActivity.class);
        waitFor(() -> latestDialog() != null); // the server's alert, closed before any other dialog
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        click(main, R.id.tvRegister);
        // The click only records the intent; the register screen is built from it by hand so the
        // controller can pause and stop it later.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<RegisterActivity> controller = Robolectric.buildActivity(RegisterActivity.class, intent).setup();
        RegisterActivity register = controller.get();

        String phone = newPhone();
        type(register, R.id.activity_register_phoneET, phone);
        click(register, R.id.activity_register_codetxt);
        waitForToast("验证码已发送");
        // The pattern accepts 50 to 59 seconds left, which proves the countdown is running without
        // relying on exact timing.
        waitFor(() -> text(register, R.id.activity_register_codetxt).matches("获取5\\d秒"));
        // The button stays disabled during the countdown, so a second code cannot be requested.
        assertFalse(register.findViewById(R.id.activity_register_codetxt).isEnabled());

        // The code is read from the server's record for this phone, as no real SMS arrives.
        type(register, R.id.activity_register_codeET, server.lastSmsCode(phone));
        click(register, R.id.activity_register_registertxt);
        SubmitRegisterActivity submit = next(register, SubmitRegisterActivity.class);
        controller.pause().stop(); // ends the countdown
        type(submit, R.id.activity_submit_register_name, "小林");
        type(submit, R.id.activity_submit_register_password, "secret1");
        choose(submit, R.id.activity_submit_register_sex, 1);
        choose(submit, R.id.activity_submit_register_married, 0);
        // Item 1 of the sex chooser must show as 女, which ties the dialog's item order to the
        // field text.
        assertEquals("女", text(submit, R.id.activity_submit_register_sex));
        click(submit, R.id.activity_submit_register_ok);
        // The screen finishes only after the server has accepted the registration, so waiting for
        // that covers the asynchronous reply.
        waitFor(submit::isFinishing);

        MainActivity home = next(submit, MainActivity.class);
        // Registering also logs the user in: the header shows the new nickname and the register
        // link is hidden.
        assertTrue(SettingsManager.isUserLogin());
        assertEquals("小林", text(home, R.id.view_main_header_userName));
        assertEquals(View.GONE, home.findViewById(R.id.tvRegister).getVisibility());
    }

    @Test
    public void logInFromTileShowsServerErrorThenRemembersPassword() throws Exception {
        String phone = newPhone();
        createUser(phone, "secret1", "小周");
        MainActivity main = start(MainActivity.class);
        // Tapping a home tile while logged out has to lead to the login screen.
        click(main, R.id.activity_main_headerView_test);
        LoginActivity login = next(main, LoginActivity.class);

        type(login, R.id.activity_login_accountNumberET, phone);
        type(login, R.id.activity_login_passwordET, "secret2");
        click(login, R.id.activity_login_loginTV);
        // A wrong password shows the server's message and leaves the screen open for another try.
        waitForToast("账号或密码错误");

        type(login, R.id.activity_login_passwordET, "secret1");
        // Ticking remember is what makes a later login screen fill in both fields, as checked at
        // the end.
        click(login, R.id.activity_login_remember);
        click(login, R.id.activity_login_loginTV);
        waitFor(login::isFinishing);
        MainActivity home = next(login, MainActivity.class);
        assertEquals("小周", text(home, R.id.view_main_header_userName));
        assertEquals(View.GONE, home.findViewById(R.id.tvRegister).getVisibility());

        // A fresh instance must read the saved account and password, since it shares no fields
        // with the earlier screen.
        LoginActivity again = start(LoginActivity.class);
        assertEquals(phone, text(again, R.id.activity_login_accountNumberET));
        assertEquals("secret1", text(again, R.id.activity_login_passwordET));
    }

    @Test
    public void findPasswordSetsNewPasswordAndClearsGestureLock() throws Exception {
        String phone = newPhone();
        createUser(phone, "oldpass1", "小吴");
        // a gesture lock this device keeps for that phone
        app.getSharedPreferences("Settings.sp", 0).edit().putString("SP_KEY_GESTURE_LOCK" + phone, "0,1,2,5").commit();

        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.activity_login_forgetPasswordTV);
        FindPasswordStep1Activity step1 = next(login, FindPasswordStep1Activity.class);
        type(step1, R.id.activity_register_phoneET, phone);
        click(step1, R.id.activity_register_codetxt);
        waitForToast("验证码已发送");
        type(step1, R.id.activity_register_codeET, server.lastSmsCode(phone));
        click(step1, R.id.activity_register_registertxt);

        FindPasswordStep2Activity step2 = next(step1, FindPasswordStep2Activity.class);
        type(step2, R.id.activity_resetpwd_input_password, "newpass1");
        type(step2, R.id.activity_resetpwd_input_password_again, "newpass1");
        click(step2, R.id.activity_resetpwd_complete);
        waitFor(step2::isFinishing);
        // The reset stores an empty string under the key rather than removing it; with the default
        // null, a removed key would fail this check.
        assertEquals("", app.getSharedPreferences("Settings.sp", 0).getString("SP_KEY_GESTURE_LOCK" + phone, null));

        // After the reset the app returns to login with the phone filled in, and the new password
        // logs in.
        LoginActivity back = next(step2, LoginActivity.class);
        assertEquals(phone, text(back, R.id.activity_login_accountNumberET));
        type(back, R.id.activity_login_passwordET, "newpass1");
        click(back, R.id.activity_login_loginTV);
        waitFor(back::isFinishing);
        assertEquals("小吴", text(next(back, MainActivity.class), R.id.view_main_header_userName));
    }

    @Test
    public void editProfileRefreshesSavesFieldsAndUploadsPhoto() throws Exception {
        String phone = newPhone();
        createUser(phone, "secret1", "小郑");
        logIn(phone, "secret1");
        User stale = SettingsManager.getLoginUser(); // an older copy on this device
        stale.nickname = "旧名";
        SettingsManager.saveLoginUser(stale);

        SettingActivity setting = start(SettingActivity.class);
        click(setting, R.id.activity_setting_userLayout);
        UpdateUserInfoActivity edit = next(setting, UpdateUserInfoActivity.class);
        // The device copy holds an older nickname, so seeing the server's nickname proves the
        // screen refreshed from the server.
        waitFor(() -> "小郑".equals(text(edit, R.id.activity_update_info_nickname)));
        // The name field shows the account phone number.
        assertEquals(phone, text(edit, R.id.activity_update_info_name));

        // photo: gallery → chooser stand-in → crop stand-in → upload
        click(edit, R.id.activity_update_info_iconLayout);
        // Item 1 is the library choice, so a gallery pick intent is expected next.
        shadowOf(latestDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(291, pick.requestCode);
        File photo = new File(app.getCacheDir(), "photo.png");
        // A real 40x30 PNG is written so that the cropper has an image it can decode.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", photo);
        // Returning the file URI as the pick result should make the screen start the cropper.
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ShadowActivity.IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(CropImage.class.getName(), crop.intent.getComponent().getClassName());
        // Creating the crop activity is enough for it to set its result, which is then fed back as
        // if the user had confirmed.
        CropImage cropper = Robolectric.buildActivity(CropImage.class, crop.intent).create().get();
        Intent cropped = shadowOf(cropper).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_OK, cropped);
        waitForToast("头像上传成功");
        String avatar = SettingsManager.getLoginUser().avatar;
        // The avatar view's URL must be the API base plus the avatar path the server returned,
        // proving that path was saved to the user.
        assertEquals("http://api.example" + avatar,
                ((CircleImageView) edit.findViewById(R.id.activity_update_info_image)).getImageURL());
        // The bytes the server serves for the avatar must equal the cropped file, proving the
        // upload sent the file unchanged.
        assertArrayEquals(Files.readAllBytes(new File(cropped.getStringExtra("image-path")).toPath()), serverGet(avatar));

        type(edit, R.id.activity_update_info_nickname, "小郑郑");
        choose(edit, R.id.activity_update_info_sexLayout, 1);
        choose(edit, R.id.activity_update_info_marryLayout, 1);
        type(edit, R.id.activity_update_info_age, "30");
        // An address with nothing after the @ must be refused with a toast, and the screen stays
        // open.
        type(edit, R.id.activity_update_info_email, "zheng@");
        click(edit, R.id.activity_update_info_ok);
        assertEquals("请输入正确邮箱地址", toast());
        type(edit, R.id.activity_update_info_email, "zheng@example.com");
        click(edit, R.id.activity_update_info_ok);
        waitFor(edit::isFinishing);
        // The success toast is still the latest one after the screen has finished.
        assertEquals("修改成功", toast());

        // a fresh screen shows what the server kept
        SettingsManager.saveLoginUser(stale);
        UpdateUserInfoActivity reopened = start(UpdateUserInfoActivity.class);
        waitFor(() -> "小郑郑".equals(text(reopened, R.id.activity_update_info_nickname)));
        // Item 1 of each chooser maps to 女 and 已婚.
        assertEquals("女", text(reopened, R.id.activity_update_info_sex));
        assertEquals("已婚", text(reopened, R.id.activity_update_info_marry));
        assertEquals("30", text(reopened, R.id.activity_update_info_age));
        assertEquals("zheng@example.com", text(reopened, R.id.activity_update_info_email));
        assertEquals("http://api.example" + avatar,
                ((CircleImageView) reopened.findViewById(R.id.activity_update_info_image)).getImageURL());
    }

    @Test
    public void changePasswordShowsServerErrorThenClearsGestureLock() throws Exception {
        String phone = newPhone();
        createUser(phone, "secret1", "小王");
        logIn(phone, "secret1");
        SettingsManager.setGestureLock("0,1,2,5");

        SettingActivity setting = start(SettingActivity.class);
        click(setting, R.id.activity_setting_updatePW);
        UpdatePWDActivity update = next(setting, UpdatePWDActivity.class);
        type(update, R.id.activity_updatepw_oldET, "secret9");
        type(update, R.id.activity_updatepw_newET, "newpass1");
        type(update, R.id.activity_updatepw_renewET, "newpass1");
        click(update, R.id.activity_updatepw_ok);
        // A failed change must leave the gesture lock untouched; only a successful one clears it.
        waitForToast("原密码错误");
        assertEquals("0,1,2,5", SettingsManager.getGestureLock());

        type(update, R.id.activity_updatepw_oldET, "secret1");
        click(update, R.id.activity_updatepw_ok);
        waitFor(update::isFinishing);
        // Cleared to an empty string, as in the reset flow.
        assertEquals("", SettingsManager.getGestureLock());
        // The test posts the login form itself, with the password as MD5 hex, to show that the
        // server now holds the new password.
        assertNotNull(serverPost("/UserApi/login", "account=" + phone + "&password=" + MD5.encode("newpass1")));
    }

    @Test
    public void registerAndLoginFormsRefuseBadInput() {
        RegisterActivity register = start(RegisterActivity.class);
        type(register, R.id.activity_register_phoneET, "2345");
        click(register, R.id.activity_register_codetxt);
        // The phone is checked before a code is requested, and the error appears on the field
        // itself.
        assertError(register, R.id.activity_register_phoneET, "请输入正确的手机号码");
        type(register, R.id.activity_register_phoneET, newPhone());
        click(register, R.id.activity_register_registertxt);
        assertError(register, R.id.activity_register_codeET, "请输入手机收到的验证码");

        // Starting the submit screen with phone and sms_verify extras skips the code step; the
        // server later rejects this code.
        Intent intent = new Intent().putExtra("phone", newPhone()).putExtra("sms_verify", "000000");
        SubmitRegisterActivity submit = start(SubmitRegisterActivity.class, intent);
        type(submit, R.id.activity_submit_register_name, "小林");
        type(submit, R.id.activity_submit_register_password, "12345");
        // The checks run in a fixed order and each one blocks the next: password length, then sex,
        // then marriage.
        assertToastOnClick(submit, R.id.activity_submit_register_ok, "密码长度不能少于6个字符");
        type(submit, R.id.activity_submit_register_password, "123456");
        assertToastOnClick(submit, R.id.activity_submit_register_ok, "请选择性别");
        choose(submit, R.id.activity_submit_register_sex, 0);
        assertToastOnClick(submit, R.id.activity_submit_register_ok, "请选择婚否");
        choose(submit, R.id.activity_submit_register_married, 0);
        click(submit, R.id.activity_submit_register_ok);
        // Only when every form check passes is the form sent, and the server then rejects the
        // code.
        waitForToast("验证码错误");

        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.activity_login_accountNumberET, "1390000");
        assertToastOnClick(login, R.id.activity_login_loginTV, "请输入正确的手机号码");
        type(login, R.id.activity_login_accountNumberET, newPhone());
        assertToastOnClick(login, R.id.activity_login_loginTV, "密码不能为空");
        type(login, R.id.activity_login_passwordET, "12345");
        assertToastOnClick(login, R.id.activity_login_loginTV, "密码错误");
    }

    @Test
    public void passwordFormsRefuseBadInput() {
        Intent intent = new Intent().putExtra("phone", newPhone()).putExtra("sms_verify", "000000");
        FindPasswordStep2Activity reset = start(FindPasswordStep2Activity.class, intent);
        type(reset, R.id.activity_resetpwd_input_password, "12345");
        assertToastOnClick(reset, R.id.activity_resetpwd_complete, "密码长度不能少于6个字符");
        type(reset, R.id.activity_resetpwd_input_password, "123456");
        type(reset, R.id.activity_resetpwd_input_password_again, "123457");
        assertToastOnClick(reset, R.id.activity_resetpwd_complete, "两次输入的密码不一致");

        UpdatePWDActivity update = start(UpdatePWDActivity.class);
        // This form reports errors on its fields with setError rather than in toasts, and only on
        // the first field that fails.
        click(update, R.id.activity_updatepw_ok);
        assertError(update, R.id.activity_updatepw_oldET, "请输入原密码");
        type(update, R.id.activity_updatepw_oldET, "12345");
        click(update, R.id.activity_updatepw_ok);
        assertError(update, R.id.activity_updatepw_newET, "请输入新密码");
        type(update, R.id.activity_updatepw_newET, "abcde");
        click(update, R.id.activity_updatepw_ok);
        assertError(update, R.id.activity_updatepw_newET, "新密码长度不能少于6个字符");
        type(update, R.id.activity_updatepw_newET, "abcdef");
        click(update, R.id.activity_updatepw_ok);
        assertError(update, R.id.activity_updatepw_renewET, "请再次输入新密码");
        type(update, R.id.activity_updatepw_renewET, "abcdeg");
        click(update, R.id.activity_updatepw_ok);
        assertError(update, R.id.activity_updatepw_renewET, "两次输入的密码不一致");
        type(update, R.id.activity_updatepw_renewET, "abcdef");
        assertToastOnClick(update, R.id.activity_updatepw_ok, "旧密码不正确");
    }

    /** Logs in through LoginActivity, as the user would. */
    private static void logIn(String phone, String password) {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.activity_login_accountNumberET, phone);
        type(login, R.id.activity_login_passwordET, password);
        click(login, R.id.activity_login_loginTV);
        // Waiting for the screen to finish means the login reply has arrived and been handled.
        waitFor(login::isFinishing);
    }

    /**
     * setText replaces the text, so each call overwrites what an earlier call typed.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Opens a single-choice dialog and picks an item. */
    private static void choose(Activity activity, int id, int item) {
        // The click has to open the chooser before latestDialog can find it.
        click(activity, id);
        shadowOf(latestDialog()).clickOnItem(item);
    }

    private static void assertError(Activity activity, int id, String error) {
        CharSequence shown = ((EditText) activity.findViewById(id)).getError();
        // A missing error is compared as null, so an expected message fails with a clear mismatch
        // instead of a NullPointerException.
        assertEquals(error, shown == null ? null : shown.toString());
    }

    /**
     * Reads the latest toast straight after the click, so the message has to be shown by the time
     * click returns.
     */
    private static void assertToastOnClick(Activity activity, int id, String message) {
        click(activity, id);
        assertEquals(message, toast());
    }

    private static byte[] serverGet(String path) throws Exception {
        // Fetches straight from the local test server, with no proxy, so that what it stored can
        // be compared with what was sent.
        try (InputStream in = new URL("http://127.0.0.1:" + server.getPort() + path).openConnection(Proxy.NO_PROXY)
                .getInputStream()) {
            return in.readAllBytes();
        }
    }
}
