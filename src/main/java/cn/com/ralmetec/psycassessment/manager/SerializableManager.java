/*
 * Saves one object of the type named by the subclass as GSON JSON in a file in the app's files
 * directory, with the class name as the file name. setData writes the file, getData parses it back
 * and deletData removes it. Subclasses supply only getDataClass, which sets both the type that is
 * accepted and the file path.
 */
package cn.com.ralmetec.psycassessment.manager;

import android.content.Context;

import cn.com.ralmetec.psycassessment.api.RequestAction;
import cn.com.ralmetec.psycassessment.util.Log;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * 对象数据持久化操作管理
 * 
 * @param <T>
 *            需要序列化数据类型
 */
public abstract class SerializableManager<T> {

	public static final String TAG = SerializableManager.class.getName();
	//应用上下文环境
	private Context appContext;

	public SerializableManager(Context context) {
		this.appContext = context.getApplicationContext();
	}

	/**
	 * 设置数据
	 * 
	 * @param data
	 *            数据源
	 * @return 是否操作成功
	 */
	public boolean setData(T data) {
		// data must not be null, because getClass is called before the try block.
		Class<?> dataClass = data.getClass();
		boolean result = false;
		// The class must match exactly: an instance of a subclass of the data type is refused and
		// false is returned.
		if (getDataClass() == dataClass) {
			try {
				File toFile = new File(getDataFilePath());
				String json = RequestAction.GSON.toJson(data);
				// getBytes here and new String in getData both use the platform default charset,
				// so a file is read back correctly only under the same default.
				byte[] byteData = json.getBytes(); 
				FileUtils.writeByteArrayToFile(toFile, byteData);
				result = true;
			} catch (Exception e) {
				Log.e(TAG, "setData", e);
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public T getData() {
		File fromFile = new File(getDataFilePath());
		T result = null;
		try {
			byte[] byteData = FileUtils.readFileToByteArray(fromFile);
			String json = new String(byteData);
			// A missing file or bad JSON is logged and gives null.
			result = (T) RequestAction.GSON.fromJson(json, getDataClass());
		} catch (Exception e) {
			Log.e(TAG, "getData", e);
		}
		return result;
	}

	/**
	 * 删除数据
	 * 
	 * @return 是否删除数据成功
	 */
	public boolean deletData() {
		String dataFileName = getDataFilePath();
		File file = new File(dataFileName);
		// Returns false when the file is absent or cannot be deleted.
		return file.delete();
	}

	// 数据文件路径
	protected String getDataFilePath() {
		// There is one file per data class, so two subclasses that return the same class read and
		// write the same file.
		return appContext.getFilesDir() + "/" + getDataClass().getName();
	}

	// 数据类型
	protected abstract Class getDataClass();
}
