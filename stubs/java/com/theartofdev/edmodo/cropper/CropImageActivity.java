// Stand-in for Android-Image-Cropper's CropImageActivity. The library's interactive crop screen
// (the user's confirm step) is not rebuilt: on create it crops the largest centred rectangle of
// the asked aspect ratio (the whole image when none was asked), writes it to a new file in the
// cache directory in the asked format and finishes with its file Uri, or with the error code and
// the error. Guidelines and scale type are carried but have no visual effect.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        try {
            Uri output = crop(getIntent());
            result.putExtra(CropImage.EXTRA_RESULT_URI, output);
            setResult(RESULT_OK, result);
        } catch (Exception e) {
            result.putExtra(CropImage.EXTRA_RESULT_ERROR, e);
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        }
        finish();
    }

    private Uri crop(Intent intent) throws IOException {
        Uri source = (Uri) intent.getParcelableExtra(CropImage.EXTRA_SOURCE);
        int aspectX = intent.getIntExtra(CropImage.EXTRA_ASPECT_X, 0);
        int aspectY = intent.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0);
        Bitmap.CompressFormat format =
                (Bitmap.CompressFormat) intent.getSerializableExtra(CropImage.EXTRA_COMPRESS_FORMAT);

        Bitmap bitmap;
        InputStream in = getContentResolver().openInputStream(source);
        try {
            bitmap = BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
        if (bitmap == null) {
            throw new IOException("Cannot decode image: " + source);
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int cropWidth = width;
        int cropHeight = height;
        if (aspectX > 0 && aspectY > 0) {
            // Full width if the matching height fits, else full height.
            cropHeight = (int) ((long) width * aspectY / aspectX);
            if (cropHeight > height) {
                cropHeight = height;
                cropWidth = (int) ((long) height * aspectX / aspectY);
            }
            cropWidth = Math.max(1, cropWidth);
            cropHeight = Math.max(1, cropHeight);
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, (width - cropWidth) / 2,
                (height - cropHeight) / 2, cropWidth, cropHeight);

        File file = File.createTempFile("cropped", extensionOf(format), getCacheDir());
        OutputStream out = new FileOutputStream(file);
        try {
            if (!cropped.compress(format, 90, out)) {
                throw new IOException("Cannot write image: " + file);
            }
        } finally {
            out.close();
        }
        return Uri.fromFile(file);
    }

    private static String extensionOf(Bitmap.CompressFormat format) {
        if (format == Bitmap.CompressFormat.PNG) {
            return ".png";
        }
        if (format == Bitmap.CompressFormat.JPEG) {
            return ".jpg";
        }
        return ".webp";
    }
}
