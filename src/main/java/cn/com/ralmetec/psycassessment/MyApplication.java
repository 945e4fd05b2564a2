/*
 * Runs process-wide setup once at startup: it creates a Handler bound to the main looper for
 * posting UI work, then initialises FileUtil, SettingsManager and the MCClient chat library with
 * the application.
 */
package cn.com.ralmetec.psycassessment;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import cn.com.ralmetec.psycassessment.manager.SettingsManager;
import cn.com.ralmetec.psycassessment.util.FileUtil;

import com.mechat.mechatlibrary.MCClient;

public class MyApplication extends Application {
    public static Handler uiHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        uiHandler = new Handler(Looper.getMainLooper());
        FileUtil.init(this);
        SettingsManager.init(this);
        MCClient.init(this);
    }
}
