// Stand-in for the image-cropping library's screen: crops the centre to the aspect, scales, saves over image-path; no UI.
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

public class CropImage extends Activity {
    public static final String IMAGE_PATH = "image-path";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String path = intent.getStringExtra(IMAGE_PATH);
        boolean scale = intent.getBooleanExtra("scale", false);
        int aspectX = intent.getIntExtra("aspectX", 0);
        int aspectY = intent.getIntExtra("aspectY", 0);
        int outputX = intent.getIntExtra("outputX", 0);
        int outputY = intent.getIntExtra("outputY", 0);

        // Unlike the library's crop screen, where the user adjusts the crop box before saving,
        // this stub takes the centred crop, sets the result and finishes in onCreate without
        // showing anything.
        if (path != null && crop(path, scale, aspectX, aspectY, outputX, outputY)) {
            setResult(RESULT_OK, new Intent().putExtra(IMAGE_PATH, path));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private static boolean crop(String path, boolean scale, int aspectX, int aspectY, int outputX, int outputY) {
        Bitmap source = BitmapFactory.decodeFile(path);
        if (source == null)
            return false;

        int width = source.getWidth();
        int height = source.getHeight();
        int cropWidth = width;
        int cropHeight = height;
        if (aspectX > 0 && aspectY > 0) {
            if ((long) width * aspectY > (long) height * aspectX) {
                cropWidth = Math.max(1, (int) ((long) height * aspectX / aspectY));
            } else {
                cropHeight = Math.max(1, (int) ((long) width * aspectY / aspectX));
            }
        }
        Bitmap result = Bitmap.createBitmap(source, (width - cropWidth) / 2, (height - cropHeight) / 2,
                cropWidth, cropHeight);
        if (scale && outputX > 0 && outputY > 0) {
            result = Bitmap.createScaledBitmap(result, outputX, outputY, true);
        }

        Bitmap.CompressFormat format = path.toLowerCase(Locale.US).endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = new FileOutputStream(path)) {
            return result.compress(format, 90, out);
        } catch (IOException e) {
            return false;
        }
    }
}
