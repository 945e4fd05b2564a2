/*
 * Shows a titled two-item chooser for getting a photo, and the caller's listener receives the
 * index of the tapped item.
 */
package cn.com.ralmetec.psycassessment.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import cn.com.ralmetec.psycassessment.R;

public class DialogUtil {

    /**
     * which 0：拍摄照片，which 1：从相册中选取
     */
    public static void showTakePhotoDialog(Activity activity, DialogInterface.OnClickListener listener) {
        // The array order fixes the index the listener receives, so the camera item has to stay
        // first and the library item second.
        String[] items = {activity.getString(R.string.comment_take_photo_from_camera),
                activity.getString(R.string.comment_take_photo_from_library)};
        new AlertDialog.Builder(activity).setTitle(R.string.comment_take_photo_title)
                .setItems(items, listener).create().show();
    }
}
