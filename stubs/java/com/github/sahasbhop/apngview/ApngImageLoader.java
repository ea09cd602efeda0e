// Stand-in for apng-view's ApngImageLoader. It does not animate APNG frames: it decodes the
// image's first frame (a plain PNG image), sets it on the view as an ApngDrawable, and reports
// onAnimationEnd on the main thread after numPlays plays of a fixed one-second play. That frame
// stays on the view afterwards whatever showLastFrameOnStop says, and the plays run whatever
// autoPlay says. "assets://" URIs read the app's assets; other URIs go through the
// ContentResolver.
package com.github.sahasbhop.apngview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.github.sahasbhop.apngview.assist.ApngListener;

import java.io.IOException;
import java.io.InputStream;

public class ApngImageLoader {

    private static final String ASSETS_PREFIX = "assets://";
    private static final long PLAY_LENGTH_MS = 1000;

    private static ApngImageLoader sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private Context mContext;

    private ApngImageLoader() {
    }

    public static synchronized ApngImageLoader getInstance() {
        if (sInstance == null) {
            sInstance = new ApngImageLoader();
        }
        return sInstance;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
    }

    public void displayApng(String uri, ImageView imageView, ApngConfig config,
            final ApngListener listener) {
        Bitmap firstFrame;
        try {
            InputStream in = open(uri);
            try {
                firstFrame = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot load " + uri, e);
        }
        if (firstFrame == null) {
            throw new IllegalArgumentException("Cannot decode " + uri);
        }

        final ApngDrawable drawable = new ApngDrawable(mContext.getResources(), firstFrame);
        imageView.setImageDrawable(drawable);
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onAnimationEnd(drawable);
            }
        }, config.numPlays * PLAY_LENGTH_MS);
    }

    private InputStream open(String uri) throws IOException {
        if (uri.startsWith(ASSETS_PREFIX)) {
            return mContext.getAssets().open(uri.substring(ASSETS_PREFIX.length()));
        }
        return mContext.getContentResolver().openInputStream(Uri.parse(uri));
    }

    public static class ApngConfig {

        final int numPlays;

        public ApngConfig(int numPlays, boolean showLastFrameOnStop, boolean autoPlay) {
            this.numPlays = numPlays;
        }
    }
}
