// Stand-in for the image-chooser library: picks (291) or captures (294) a photo and copies it into a folder.
package com.kbeanie.imagechooser.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageChooserManager {
    public static final int TYPE_CHOOSE_IMAGE = 291;
    public static final int TYPE_CAPTURE_IMAGE = 294;

    private final Activity mActivity;
    private final int mType;
    private final String mFolderName;
    private ImageChooserListener mListener;
    private String mCapturePath;

    /** shouldCreateThumbnails is accepted and ignored: the copy is the thumbnail. */
    public ImageChooserManager(Activity activity, int type, String folderName, boolean shouldCreateThumbnails) {
        mActivity = activity;
        mType = type;
        mFolderName = folderName;
    }

    public void setImageChooserListener(ImageChooserListener listener) {
        mListener = listener;
    }

    /** Remembers the capture path after the activity was re-created. */
    public void reinitialize(String path) {
        mCapturePath = path;
    }

    /** Starts the picker or the camera; returns the capture path (type 294) or null (type 291). */
    public String choose() throws IOException {
        if (mType == TYPE_CHOOSE_IMAGE) {
            Intent intent = new Intent(Intent.ACTION_PICK).setType("image/*");
            mActivity.startActivityForResult(intent, TYPE_CHOOSE_IMAGE);
            return null;
        } else if (mType == TYPE_CAPTURE_IMAGE) {
            File file = newImageFile();
            mCapturePath = file.getAbsolutePath();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            mActivity.startActivityForResult(intent, TYPE_CAPTURE_IMAGE);
            return mCapturePath;
        }
        throw new IllegalArgumentException("Unknown chooser type: " + mType);
    }

    /** Hands on the result of the picker or camera as a file in the folder. */
    public void submit(int requestCode, Intent data) {
        // In this stub, all of submit runs on the calling thread and the listener is called before
        // it returns. The library processes the image on a worker thread, so its callbacks arrive
        // later and off the caller's thread.
        Uri uri = data == null ? null : data.getData();
        String path;
        try {
            if (requestCode == TYPE_CHOOSE_IMAGE) {
                if (uri == null)
                    throw new IOException("No image was picked");
                path = copyToFolder(uri);
            } else if (requestCode == TYPE_CAPTURE_IMAGE) {
                File captured = mCapturePath == null ? null : new File(mCapturePath);
                if (captured != null && captured.length() > 0)
                    path = captured.getAbsolutePath();
                else if (uri != null)
                    path = copyToFolder(uri);
                else
                    throw new IOException("The camera returned no image");
            } else {
                throw new IOException("Unknown request code: " + requestCode);
            }
        } catch (IOException | RuntimeException e) {
            if (mListener != null)
                mListener.onError(e.getMessage());
            return;
        }
        if (mListener != null)
            mListener.onImageChosen(new ChosenImage(path));
    }

    private String copyToFolder(Uri uri) throws IOException {
        File file = newImageFile();
        try (InputStream in = mActivity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null)
                throw new IOException("Cannot open " + uri);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException | RuntimeException e) {
            file.delete();
            throw e;
        }
        if (file.length() == 0) {
            file.delete();
            throw new IOException("Empty image: " + uri);
        }
        return file.getAbsolutePath();
    }

    private File newImageFile() throws IOException {
        File folder = new File(mFolderName);
        if (!folder.isAbsolute()) {
            File base = mActivity.getExternalCacheDir();
            if (base == null)
                base = mActivity.getCacheDir();
            folder = new File(base, mFolderName);
        }
        if (!folder.isDirectory() && !folder.mkdirs())
            throw new IOException("Cannot create folder " + folder);
        return File.createTempFile("IMG_", ".jpg", folder);
    }
}
