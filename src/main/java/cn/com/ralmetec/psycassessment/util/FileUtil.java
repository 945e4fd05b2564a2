/*
 * Saves, loads and deletes Java-serialized objects as files in the app's internal files directory.
 * init must run first, because it sets the one folder every method uses. Each method opens and
 * closes its own stream, so the calls share nothing but that folder.
 */
package cn.com.ralmetec.psycassessment.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 对象序列化文件，保存在程序的默认目录下
 */
public class FileUtil {
    private static final String TAG = "FileUtil";
    private static File defaultFolder;

    public static void init(Context context) {
        // The application context gives the same directory for every activity, so any context may
        // be passed.
        defaultFolder = context.getApplicationContext().getFilesDir();
    }

    public static boolean writeSerializableForDefaultPath(String fileName, Serializable data) {
        // A file of the same name is overwritten, and try-with-resources closes the stream even
        // when writeObject throws.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(defaultFolder, fileName)))) {
            out.writeObject(data);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "writeSerializableForDefaultPath", e);
            return false;
        }
    }

    public static Object readSerializableFromDefaultPath(String fileName) {
        File file = new File(defaultFolder, fileName);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (Exception e) {
            Log.e(TAG, "readSerializableFromDefaultPath", e);
            return null;
        }
    }

    public static boolean deleteSerializableFileForDefaultPath(String fileName) {
        // False when the file did not exist or could not be removed.
        return new File(defaultFolder, fileName).delete();
    }
}
