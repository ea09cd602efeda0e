/*
 * Lists the files in the "Frames" asset folder and shows the chosen one in an ImageSwitcher that
 * fades between images. For each file it keeps the asset URI and the raw file name in two lists in
 * the same order. The adapter is the switcher's view factory, so the switcher's children are the
 * full-size ImageViews created by makeView. setFrameImage records the index, loads the asset with
 * Glide, and hands the result to the switcher so the fade runs.
 */
package com.cyvotor.portra.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.cyvotor.portra.R;

import java.util.ArrayList;
import java.util.List;

public class FrameAdapter implements ViewSwitcher.ViewFactory {
    private Context mContext;
    private ImageSwitcher mSwitcherView;
    /**
     * The index starts at 0 even if no frames were found.
     */
    private int mSelectedFrameIndex = 0;

    private List<String> mFramePathList;
    private List<String> mFrameNameList;

    public FrameAdapter(Context context, ImageSwitcher switcherView) {
        mContext = context;
        mFrameNameList = new ArrayList<>();
        // mFrameNameList must exist before this call, because loadFrames fills it alongside the
        // path list. If listing throws, both lists stay empty or hold the same partial entries.
        mFramePathList = loadFrames(context.getAssets());

        mSwitcherView = switcherView;
        // The factory must be set before getCurrentView is used, since the switcher builds its two
        // child views through makeView.
        mSwitcherView.setFactory(this);

        Animation animationOut = AnimationUtils.loadAnimation(mContext, R.anim.fade_out);
        Animation animationIn = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);

        mSwitcherView.setOutAnimation(animationOut);
        mSwitcherView.setInAnimation(animationIn);

    }

    private List<String> loadFrames(AssetManager assetManager) {
        List<String> framePathList = new ArrayList<>();
        try {
            String[] frames = assetManager.list("Frames");
            for (String frame : frames) {
                String framePath = String.format("file:///android_asset/Frames/%s", frame);
                framePathList.add(framePath);
                mFrameNameList.add(frame);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return framePathList;
    }

    public String getFrameName(int position) {
        String frameName = mFrameNameList.get(position);
        return prefixCutFrameName(frameName);
    }

    private String prefixCutFrameName(String frameName) {
        frameName = frameName.replaceAll("^\\d+_", "");
        // The first step strips the order prefix and the second strips the extension, for example
        // "02_Gold.png" becomes "Gold".
        return frameName.replaceAll(".png$", "");
    }

    public void setFrameImage(int position) {
        mSelectedFrameIndex = position;
        // onException returns false, so Glide handles a failure as usual. onResourceReady returns
        // true, so Glide does not draw into the target itself. Instead the drawable goes through
        // setImageDrawable, which swaps the switcher's views and plays the fade animations.
        Glide.with(mContext).load(Uri.parse(mFramePathList.get(position))).listener(new RequestListener<Uri, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, Uri model, Target<GlideDrawable> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, Uri model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                mSwitcherView.setImageDrawable(resource);
                return true;
            }
        }).into((ImageView) mSwitcherView.getCurrentView());
    }

    public int getSelectedFrameIndex() {
        return mSelectedFrameIndex;
    }

    public int getFrameCount() {
        return mFramePathList.size();
    }

    @Override
    public View makeView() {
        ImageView imageView = new ImageView(mContext);
        // MATCH_PARENT makes each frame view fill the whole switcher.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(params);
        return imageView;
    }
}
