/*
 * Runs the camera screen: a frame provider feeds live camera frames to a content view, and the
 * user can capture the rendered frame, switch between front and back cameras, or pick an image
 * from the gallery. A capture is saved to a new temp file, and a picked image is first cropped.
 * Either path ends by opening EditorActivity with a file path. The preview runs from onResume
 * until onPause. A camera switch shows a fade overlay and disables the buttons, and the provider's
 * camera listener hides the overlay and re-enables them once the camera opens or fails to open.
 */
package com.cyvotor.portra;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.linecorp.kuru.service.listener.SimpleCameraListener;
import com.linecorp.kuru.service.provider.CameraFrameProvider;
import com.cyvotor.portra.listener.SimpleFileSaveListener;
import com.cyvotor.portra.model.ContentBase;
import com.cyvotor.portra.provider.AnalyticsTracker;
import com.cyvotor.portra.provider.ContentProvider;
import com.cyvotor.portra.view.ContentView;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;

public class MainActivity extends FragmentActivity {

    /**
     * Shared with mContentView, which draws its frames. It is started and stopped through
     * previewStart/previewStop, and its facing is flipped in rotateCamera.
     */
    private CameraFrameProvider mCameraFrameProvider;
    /**
     * Shown only while the provider reports a mirrored camera, and updated after each switch in
     * rotateCamera.
     */
    private ImageView mAreaImageView;
    private ImageButton mBtnCapture;
    private ImageButton mBtnRotateCamera;
    private ContentView mContentView;
    /**
     * Overlay faded in at the start of a camera switch and faded out by the camera listener.
     */
    private FrameLayout mFadeView;
    /**
     * Assigned at the end of onCreate, before any click can reach the handlers that show or
     * dismiss it.
     */
    private KProgressHUD mIndicator;
    private ContentBase defaultContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mAreaImageView = findViewById(R.id.areaImageView);
        mCameraFrameProvider = new CameraFrameProvider();
        // Both callbacks touch views, so their work is posted with runOnUiThread. The error path
        // restores the same UI as a successful open, so a failed switch does not leave the buttons
        // disabled behind the overlay.
        mCameraFrameProvider.setCameraListener(new SimpleCameraListener() {
            @Override
            public void onCameraOpen() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fadeAnimationHide();
                        buttonEnabled(true);
                    }
                });
            }

            @Override
            public void onCameraOpenError(Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fadeAnimationHide();
                        buttonEnabled(true);
                    }
                });
            }
        });

        mContentView = findViewById(R.id.surfaceView);
        // The view draws whatever this provider produces, and both are started together in
        // previewStart.
        mContentView.setFrameProvider(mCameraFrameProvider);

        mBtnCapture = findViewById(R.id.btnCapture);
        mBtnCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shown before saving. The save callbacks dismiss it, or the catch below when the
                // file can't be made.
                mIndicator.show();

                try {
                    // Each capture gets a fresh temp file path. If the file can't be created, the
                    // catch below dismisses the spinner and no capture is made.
                    String filePath = ContentProvider.createTempImageFile().getAbsolutePath();
                    takePicture(filePath);
                } catch (IOException err) {
                    err.printStackTrace();
                    mIndicator.dismiss();
                }
            }
        });

        mBtnRotateCamera = findViewById(R.id.btnRotateCamera);
        mBtnRotateCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay and disabled buttons stay until a camera listener callback reverses
                // them.
                fadeAnimationShow();
                buttonEnabled(false);
                rotateCamera();
            }
        });

        findViewById(R.id.btnPhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("vnd.android.cursor.dir/image");
                photoPickerIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Request code 200 is matched in onActivityResult to start the crop step.
                startActivityForResult(photoPickerIntent, 200);
            }
        });

        mFadeView = findViewById(R.id.fadeView);
        // Indeterminate spinner that dims the screen behind it by half while a capture is being
        // saved.
        mIndicator = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);
    }

    /**
     * Cancels any running fade so only one animation drives the alpha. At start the overlay is
     * made visible at alpha 0, and at the end it is pinned fully opaque.
     */
    private void fadeAnimationShow() {
        mFadeView.animate().cancel();
        mFadeView.animate().setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                mFadeView.setAlpha(0);
                mFadeView.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                mFadeView.setAlpha(1);
                mFadeView.setVisibility(View.VISIBLE);
            }
        }).alpha(1).setDuration(500).start();
    }

    /**
     * Mirror of fadeAnimationShow, from alpha 1 to 0. At the end the view is set GONE so it drops
     * out of layout and no longer covers the preview.
     */
    private void fadeAnimationHide() {
        mFadeView.animate().cancel();
        mFadeView.animate().setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                mFadeView.setAlpha(1);
                mFadeView.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                mFadeView.setAlpha(0);
                mFadeView.setVisibility(View.GONE);
            }
        }).alpha(0).setDuration(500).start();
    }

    /**
     * Both buttons always share one state: enabled at full alpha, or disabled and dimmed to 0.2.
     */
    private void buttonEnabled(boolean enabled) {
        if (enabled) {
            mBtnCapture.setEnabled(enabled);
            mBtnCapture.setAlpha(1f);
            mBtnRotateCamera.setEnabled(enabled);
            mBtnRotateCamera.setAlpha(1f);
        } else {
            mBtnCapture.setEnabled(enabled);
            mBtnCapture.setAlpha(0.2f);
            mBtnRotateCamera.setEnabled(enabled);
            mBtnRotateCamera.setAlpha(0.2f);
        }
    }

    @Override
    protected void onResume() {
        // previewStart checks isRunning/isStarted first, so resuming after a capture, which
        // already stopped the preview, starts it again cleanly.
        previewStart();
        super.onResume();
        AnalyticsTracker.getInstance().sendScreen("Camera");
    }

    @Override
    protected void onDestroy() {
        // After onPause has already stopped the preview, this call does nothing because
        // previewStop checks each part first.
        previewStop();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        previewStop();
        super.onPause();
    }

    /**
     * Stops the provider and then the view, each only if it is running, so repeated calls are
     * harmless.
     */
    private void previewStop() {
        if (mCameraFrameProvider.isRunning()) {
            mCameraFrameProvider.stop();
        }
        if (mContentView.isStarted()) {
            mContentView.stop();
        }
    }

    /**
     * Starts the frame source before the view that consumes it, and skips whichever part is
     * already running.
     */
    private void previewStart() {
        if (!mCameraFrameProvider.isRunning()) {
            mCameraFrameProvider.start();
        }
        if (!mContentView.isStarted()) {
            mContentView.start();
        }
    }

    /**
     * 사진 이미지 캡쳐후 File 로 저장
     */
    private void takePicture(final String filePath) {
        // The preview is stopped before the capture and is only started again by onResume, for
        // example when returning from the editor.
        previewStop();

        // The captured bitmap is written to filePath. The save callbacks dismiss the spinner, and
        // a successful save posts the editor launch with the same path to the UI thread.
        mContentView.capture(new ContentView.ContentCaptureListener() {
            @Override
            public void onCapture(Bitmap bitmap) {
                ContentProvider.saveBitmap(filePath, bitmap, new SimpleFileSaveListener() {
                    @Override
                    public void onFileSaved(boolean success, File file) {
                        mIndicator.dismiss();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startEditorActivity(filePath);
                            }
                        });
                    }
                    @Override
                    public void onFileSaveError() {
                        // On a save error the spinner is dismissed and the editor is not opened.
                        mIndicator.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Flips the camera on a background thread with AsyncTask. onPostExecute then runs on the UI
     * thread to set mAreaImageView from the provider's mirrored state.
     */
    private void rotateCamera() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
            }
            @Override
            protected Void doInBackground(Void... params) {
                if (mCameraFrameProvider != null) {
                    if (mCameraFrameProvider instanceof CameraFrameProvider) {
                        int facing = mCameraFrameProvider.getCameraFacing();
                        // Back switches to front. Front, or any other facing value, switches to
                        // back.
                        if (facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                            mCameraFrameProvider.setFace(Camera.CameraInfo.CAMERA_FACING_FRONT);
                        } else {
                            mCameraFrameProvider.setFace(Camera.CameraInfo.CAMERA_FACING_BACK);
                        }
                    }
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void v) {
                // Mirrored shows mAreaImageView; not mirrored hides it with GONE.
                if (!mCameraFrameProvider.isMirrored()) {
                    mAreaImageView.setVisibility(View.GONE);
                } else {
                    mAreaImageView.setVisibility(View.VISIBLE);
                }
            }
        }.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A gallery pick goes to the crop screen, with guidelines on, a 4:5 aspect ratio and PNG
        // output. The crop result returns under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        if (requestCode == 200 && resultCode == RESULT_OK) {
            Uri imageUri = data.getData();
            CropImage.activity(imageUri).setGuidelines(CropImageView.Guidelines.ON)
                    .setAspectRatio(4, 5)
                    .setScaleType(CropImageView.ScaleType.CENTER_INSIDE)
                    .setOutputCompressFormat(Bitmap.CompressFormat.PNG)
                    .start(this);
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                // The cropped image's file path is passed to the editor, the same way a captured
                // photo's path is.
                startEditorActivity(result.getUri().getPath());
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.getError();
            }
        }
    }

    /**
     * Opens the editor with the image path in the EXTRA_PHOTO_PATH extra. It is used by both the
     * capture path and the crop path.
     */
    public void startEditorActivity(String photoPath) {
        Intent intent = new Intent(this, EditorActivity.class);
        intent.putExtra(EditorActivity.EXTRA_PHOTO_PATH, photoPath);
        startActivity(intent);
    }
}
