// Stand-in for Android-Image-Cropper's CropImage: builds the intent for CropImageActivity and
// reads its result back.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

public final class CropImage {

    /**
     * Both codes differ in value from the library's, so match results only against these
     * constants.
     */
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 3001;

    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 3002;

    static final String EXTRA_SOURCE = "com.theartofdev.edmodo.cropper.SOURCE";
    static final String EXTRA_GUIDELINES = "com.theartofdev.edmodo.cropper.GUIDELINES";
    static final String EXTRA_SCALE_TYPE = "com.theartofdev.edmodo.cropper.SCALE_TYPE";
    static final String EXTRA_ASPECT_X = "com.theartofdev.edmodo.cropper.ASPECT_X";
    static final String EXTRA_ASPECT_Y = "com.theartofdev.edmodo.cropper.ASPECT_Y";
    static final String EXTRA_COMPRESS_FORMAT = "com.theartofdev.edmodo.cropper.COMPRESS_FORMAT";
    static final String EXTRA_RESULT_URI = "com.theartofdev.edmodo.cropper.RESULT_URI";
    static final String EXTRA_RESULT_ERROR = "com.theartofdev.edmodo.cropper.RESULT_ERROR";

    private CropImage() {
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /** The crop outcome carried by CropImageActivity's result intent; null for a null intent. */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) {
            return null;
        }
        return new ActivityResult((Uri) data.getParcelableExtra(EXTRA_RESULT_URI),
                (Exception) data.getSerializableExtra(EXTRA_RESULT_ERROR));
    }

    public static final class ActivityBuilder {

        private final Uri mSource;
        private CropImageView.Guidelines mGuidelines;
        private CropImageView.ScaleType mScaleType;
        private int mAspectX;
        private int mAspectY;
        private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;

        private ActivityBuilder(Uri source) {
            mSource = source;
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            mGuidelines = guidelines;
            return this;
        }

        /**
         * Values of zero or less are stored as given, where the library rejects them on start;
         * CropImageActivity then crops the whole image.
         */
        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            mAspectX = aspectRatioX;
            mAspectY = aspectRatioY;
            return this;
        }

        public ActivityBuilder setScaleType(CropImageView.ScaleType scaleType) {
            mScaleType = scaleType;
            return this;
        }

        public ActivityBuilder setOutputCompressFormat(Bitmap.CompressFormat format) {
            mCompressFormat = format;
            return this;
        }

        public void start(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class);
            intent.putExtra(EXTRA_SOURCE, mSource);
            intent.putExtra(EXTRA_GUIDELINES, mGuidelines);
            intent.putExtra(EXTRA_SCALE_TYPE, mScaleType);
            intent.putExtra(EXTRA_ASPECT_X, mAspectX);
            intent.putExtra(EXTRA_ASPECT_Y, mAspectY);
            intent.putExtra(EXTRA_COMPRESS_FORMAT, mCompressFormat);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    /**
     * Carries only the output Uri and error, not the library's original Uri, crop rectangle or
     * rotation.
     */
    public static final class ActivityResult {

        private final Uri mUri;
        private final Exception mError;

        ActivityResult(Uri uri, Exception error) {
            mUri = uri;
            mError = error;
        }

        public Uri getUri() {
            return mUri;
        }

        public Exception getError() {
            return mError;
        }
    }
}
