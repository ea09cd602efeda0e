/*
 * Runs the photo editor screen. It renders the photo whose path arrives in the intent through a
 * selectable filter content, lays a selectable frame image over it, and saves or shares the
 * composite. Taps and horizontal swipes pick filters through setSelectedFilter, which downloads a
 * content first if needed and then hands it to the ContentView through setFilterContent; vertical
 * swipes pick frames through setSelectedFrame. mSaveFile holds the last saved composite so that
 * repeated save and share actions reuse it. Changing the filter, the frame, the scale or the
 * opacity clears it and enables the save button again.
 */
package com.cyvotor.portra;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.github.sahasbhop.apngview.ApngDrawable;
import com.github.sahasbhop.apngview.ApngImageLoader;
import com.github.sahasbhop.apngview.assist.ApngListener;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.linecorp.kuru.service.provider.ImageFrameProvider;
import com.cyvotor.portra.adapter.ContentAdapter;
import com.cyvotor.portra.adapter.FrameAdapter;
import com.cyvotor.portra.adapter.RecyclerEventViewAdapter;
import com.cyvotor.portra.core.PreferenceManager;
import com.cyvotor.portra.listener.SimpleFileSaveListener;
import com.cyvotor.portra.listener.SimpleSwipeTouchListener;
import com.cyvotor.portra.listener.StroageDownloadListener;
import com.cyvotor.portra.model.ContentBase;
import com.cyvotor.portra.provider.AnalyticsTracker;
import com.cyvotor.portra.provider.ContentProvider;
import com.cyvotor.portra.render.NodeRenderer;
import com.cyvotor.portra.sys.PackageHelper;
import com.cyvotor.portra.view.ContentView;
import com.cyvotor.portra.view.OpacitySeekBar;
import com.cyvotor.portra.view.ScaleSeekBar;

import java.io.File;

public class EditorActivity extends AppCompatActivity
{
    /**
     * Intent extra key for the photo path; initialize closes the activity when this extra is
     * absent.
     */
    public final static String EXTRA_PHOTO_PATH = "EXTRA_PHOTO_PATH";
    public final static String EXTRA_SHOW_COACH_APNG = "EXTRA_SHOW_COACH_APNG";

    /**
     * Bound to mContentView; it receives the scale and opacity values from the two seek bars
     * before each content render and when a drag ends.
     */
    private NodeRenderer mNodeRenderer;

    private ContentView mContentView;
    /**
     * Built from the photo path and handed to mContentView as its frame provider; it is
     * invalidated each time a content finishes loading.
     */
    private ImageFrameProvider mProvider;
    /**
     * Covers the render view until the first content load completes, then it is set to GONE and
     * stays hidden.
     */
    private ImageView mLoadWrapperView;
    private ImageButton mBtnSave;
    /**
     * Its current view is an ImageView whose drawable is the frame that saveCapture draws over the
     * captured render; the coach animation also plays in that view.
     */
    private ImageSwitcher mFrameImageSwitcher;

    private RecyclerView mRecyclerView;
    private ContentAdapter mContentAdapter;
    private FrameAdapter mFrameAdapter;

    private ScaleSeekBar mScaleSeekBar;
    private TextView mNotificationLabelView;
    private OpacitySeekBar mOpacitySeekBar;
    private LinearLayout mScaleSeekBarLayout;

    /**
     * Used for the notification label and analytics labels; it stays null until setFilterContent
     * runs, and mSelectedFrameName stays null until the first frame swipe.
     */
    private String mSelectedFilterName;
    private String mSelectedFrameName;

    /**
     * Last saved composite. When it is non-null, saveCapture hands this file to its listener
     * instead of capturing again; every edit sets it back to null.
     */
    private File mSaveFile;
    private ShareDialog mFacebookShareDialog;

    private boolean mIsDefaultFilterLoad;
    private boolean mIsDefaultFrameLoad;

    /**
     * Assigned later in initialize than the ContentView listener that uses it; that listener only
     * runs after a content loads, by which time the field is set.
     */
    private KProgressHUD mIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);
        initialize();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        AnalyticsTracker.getInstance().sendScreen("Editor");
    }

    protected void initialize()
    {
        // Get Image File Path
        final String photoFilePath = getIntent().getStringExtra(EXTRA_PHOTO_PATH);
        // With no path there is nothing to edit, so the user sees an error and the activity
        // closes; the return keeps the rest of setup from running on a finishing activity.
        if (photoFilePath == null)
        {
            Toast.makeText(this, "Image Error.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Loads the cached content list for the stored country code before ContentAdapter is
        // created further down.
        final String countryCode = PreferenceManager.getDefaultLoadCountryCode(this);
        ContentProvider.getInstance(this).cacheLoad(countryCode);

        // Renderer
        mContentView = findViewById(R.id.surfaceView);
        mLoadWrapperView = findViewById(R.id.loadWrapperView);

        mProvider = new ImageFrameProvider(photoFilePath);

        mNodeRenderer = new NodeRenderer(mContentView);

        mNotificationLabelView = findViewById(R.id.notificationLabelView);
        mScaleSeekBar = findViewById(R.id.scale_seek_bar);
        // Both bars start at progress 35, and onPreRenderLoaded reads them, so the first render
        // uses the values derived from 35.
        mScaleSeekBar.setProgress(35);
        mOpacitySeekBar = findViewById(R.id.opacity_seek_bar);
        mOpacitySeekBar.setProgress(35);
        mScaleSeekBarLayout = findViewById(R.id.seek_bar_layout);

        mContentView.setFrameProvider(mProvider);
        mContentView.setContentLoadListener(new ContentView.ContentLoadedListener()
        {
            @Override
            public void onLoaded(ContentBase content)
            {
                mProvider.invalidate();

                // Dismisses the indicator that setSelectedFilter showed while this content was
                // loading or downloading.
                if (mIndicator.isShowing()) mIndicator.dismiss();

                if (mLoadWrapperView.getVisibility() == View.VISIBLE)
                {
                    mLoadWrapperView.setVisibility(View.GONE);
                }

                notificationLabelShow(mSelectedFilterName);

                // Show Frame APNG
                boolean showCoachAPNG = PreferenceManager.getVisibleOfEditorCoachAPNG(EditorActivity.this.getBaseContext());
                // The preference flag is cleared before the animation is loaded, so the coach
                // animation is attempted only once even when loading it throws.
                if (showCoachAPNG)
                {

                    try
                    {
                        // Load tooltip
                        PreferenceManager.setVisibleOfEditorCoachAPNG(EditorActivity.this.getBaseContext(), false);
                        // The loader is initialised with the application context before
                        // displayApng is called.
                        ApngImageLoader.getInstance().init(getApplicationContext());
                        // The tooltip animation replaces the image in the frame switcher's current
                        // view; when it ends, frame 0 is put back into that view.
                        ApngImageLoader.getInstance().displayApng("assets://APNG/tooltip.png", (ImageView) mFrameImageSwitcher.getCurrentView(), new ApngImageLoader.ApngConfig(1, true, false), new ApngListener()
                        {
                            @Override
                            public void onAnimationEnd(ApngDrawable apngDrawable)
                            {
                                mFrameAdapter.setFrameImage(0);
                            }
                        });
                    } catch (Exception ex)
                    {

                    }
                }
            }

            // Applies the current seek bar values before a newly loaded content renders, so
            // switching filters keeps the scale and opacity the user chose.
            @Override
            public void onPreRenderLoaded(long rendererHandle)
            {
                // Set Scale
                mNodeRenderer.setTagNodeScale(mScaleSeekBar.getSeekScaleValue());
                mNodeRenderer.setTagNodeOpacity(mOpacitySeekBar.getSeekScaleValue());
            }
        });

        // Vertical swipes cycle through frames, horizontal swipes cycle through filters, and a
        // single tap toggles the seek bar panel.
        mContentView.setOnTouchListener(new SimpleSwipeTouchListener(this)
        {
            @Override
            public void onSwipeTop()
            {
                int frameCount = mFrameAdapter.getFrameCount();
                // Steps back one frame and wraps around: with 5 frames and frame 0 selected, the
                // index becomes -1 and then 4.
                int frameIndex = mFrameAdapter.getSelectedFrameIndex() - 1;
                if (frameIndex < 0) frameIndex = frameCount - 1;
                setSelectedFrame(frameIndex);
            }

            @Override
            public void onSwipeBottom()
            {
                int frameCount = mFrameAdapter.getFrameCount();
                // Steps forward one frame and wraps around: with 5 frames and frame 4 selected,
                // the index becomes 5 and then 0.
                int frameIndex = mFrameAdapter.getSelectedFrameIndex() + 1;
                if (frameIndex >= frameCount) frameIndex = 0;
                setSelectedFrame(frameIndex);
            }

            @Override
            public void onSwipeLeft()
            {
                // Moves to the next filter and wraps around: with 10 items and position 9
                // selected, the index becomes 10 and then 0.
                int filterIndex = mContentAdapter.getSelectionPosition();
                filterIndex++;

                if (filterIndex >= mContentAdapter.getItemCount())
                {
                    filterIndex = 0;
                }
                setSelectedFilter(filterIndex);
            }

            @Override
            public void onSwipeRight()
            {
                // Moves to the previous filter and wraps around: from position 0 the index becomes
                // -1 and then itemCount - 1.
                int filterIndex = mContentAdapter.getSelectionPosition();
                filterIndex--;

                if (filterIndex < 0)
                {
                    filterIndex = mContentAdapter.getItemCount() - 1;
                }
                setSelectedFilter(filterIndex);
            }

            @Override
            public void onSingleTapUpEvent()
            {
                if (mScaleSeekBarLayout.getVisibility() == View.VISIBLE)
                {
                    scaleSeekBarLayoutHide();
                }
                else
                {
                    scaleSeekBarLayoutShow();
                }
            }
        });

        // Filter List Adapter
        mContentAdapter = new ContentAdapter(this, mContentView);
        mContentAdapter.setEventListener(new RecyclerEventViewAdapter.EventListener()
        {
            @Override
            public boolean onClick(View v, int position)
            {
                // Tapping the filter that is already selected only toggles the seek bar panel,
                // because setSelectedFilter returns early for the same position. Tapping another
                // filter selects it and leaves the panel as it was.
                if (mContentAdapter.getSelectionPosition() == position && mScaleSeekBarLayout.getVisibility() == View.GONE)
                {
                    scaleSeekBarLayoutShow();
                }
                else if (mContentAdapter.getSelectionPosition() == position && mScaleSeekBarLayout.getVisibility() == View.VISIBLE)
                {
                    scaleSeekBarLayoutHide();
                }

                setSelectedFilter(position);
                return false;
            }

            @Override
            public boolean onLongClick(View v, int position)
            {
                return false;
            }
        });

        // Frame
        mFrameImageSwitcher = findViewById(R.id.frameImageSwitcher);
        mFrameAdapter = new FrameAdapter(this, mFrameImageSwitcher);
        // Shows frame 0 without going through setSelectedFrame, so mSelectedFrameName remains null
        // until the user swipes to change the frame.
        mFrameAdapter.setFrameImage(0);

        // Content RecyclerView
        mRecyclerView = findViewById(R.id.recyclerViewContent);
        mRecyclerView.setAdapter(mContentAdapter);

        // Inner Divider
        RecyclerViewItemDecorator decorator = new RecyclerViewItemDecorator(4, 0, 4, 0);
        mRecyclerView.addItemDecoration(decorator);

        // Animation Disabled
        ((DefaultItemAnimator) mRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // Each bar has its own listener, but every listener pushes both values, so ending a drag
        // on either bar applies scale and opacity again.
        mScaleSeekBar.setOnSeekBarChangeListener(new SeekBarChangeListener());
        mOpacitySeekBar.setOnSeekBarChangeListener(new SeekBarChangeListener());

        // Created hidden. saveCapture and setSelectedFilter show it. onLoaded, download failures
        // and save completion dismiss it.
        mIndicator = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setAnimationSpeed(2).setDimAmount(0.5f);

        // Back
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        // Facebook
        findViewById(R.id.btnFacebook).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AnalyticsTracker.getInstance().sendEvent("Editor", "Action", "SharePhoto", "Facebook",1L);

                // Each share button saves first, or reuses mSaveFile, and shares only when the
                // listener reports a successful save.
                saveCapture(new SimpleFileSaveListener()
                {
                    @Override
                    public void onFileSaved(boolean isSaved, File saveFile)
                    {
                        if (isSaved)
                        {
                            shareToFacebook(saveFile.getAbsolutePath());
                        }
                    }
                });
            }
        });
        // Share
        findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AnalyticsTracker.getInstance().sendEvent("Editor", "Action", "SharePhoto", "Others",1L);

                saveCapture(new SimpleFileSaveListener()
                {
                    @Override
                    public void onFileSaved(boolean isSaved, File saveFile)
                    {
                        if (isSaved)
                        {
                            shareToApps(saveFile.getAbsolutePath());
                        }
                    }
                });
            }
        });
        // Instagram
        findViewById(R.id.btnInstagram).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AnalyticsTracker.getInstance().sendEvent("Editor", "Action", "SharePhoto", "Instagram",1L);

                saveCapture(new SimpleFileSaveListener()
                {
                    @Override
                    public void onFileSaved(boolean isSaved, File saveFile)
                    {
                        if (isSaved)
                        {
                            shareToInstagram(saveFile.getAbsolutePath());
                        }
                    }
                });
            }
        });
        // Save
        mBtnSave = findViewById(R.id.btnSave);
        mBtnSave.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The Save button's listener does nothing; saveCapture itself shows the saved
                // toast and disables the button.
                saveCapture(new SimpleFileSaveListener()
                {
                    @Override
                    public void onFileSaved(boolean isSaved, File saveFile)
                    {

                    }
                });
            }
        });

        // Created once here and reused by every call to shareToFacebook.
        mFacebookShareDialog = new ShareDialog(EditorActivity.this);

        Handler handler = new Handler(Looper.getMainLooper());
        // Selects the first filter 30 ms later through the main looper, so it runs after
        // initialize and onCreate have returned.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                setSelectedFilter(0);
            }

        }, 30L);

    }

    /**
     * Returns at once when the position is already selected, so tapping or swiping to the current
     * filter starts no reload.
     */
    private synchronized void setSelectedFilter(int position)
    {
        if (mContentAdapter.getSelectionPosition() == position)
        {
            // Already Selected
            return;
        }

        // findViewHolderForAdapterPosition returns null for items that are not attached, so every
        // holder update below is guarded, and the adapter position is stored whether or not a
        // holder exists.
        mRecyclerView.scrollToPosition(position);

        // Prev Selection
        int prevSelectionPosition = mContentAdapter.getSelectionPosition();
        ContentAdapter.ItemViewHolder prevViewHolder = (ContentAdapter.ItemViewHolder) mRecyclerView.findViewHolderForAdapterPosition(prevSelectionPosition);
        if (prevViewHolder != null)
        {
            prevViewHolder.deSelection();
        }

        final ContentAdapter.ItemViewHolder viewHolder = (ContentAdapter.ItemViewHolder) mRecyclerView.findViewHolderForAdapterPosition(position);
        if (viewHolder != null)
        {
            viewHolder.selectionPosition(position);
        }

        // The adapter's selection is updated before the content loads, so swipes made during a
        // download count from this new position.
        mContentAdapter.setSelectionPosition(position);

        // Indicator Show
        mIndicator.show();

        // The indicator shown just above is dismissed by onLoaded after the content loads, or by
        // either download failure path below.
        final ContentBase content = mContentAdapter.getFilterContent(position);

        // For a content marked as new, it is recorded as active in preferences and its new badge
        // is hidden on the visible holder.
        if (content.isNew(EditorActivity.this))
        {
            // Check Clear New Label
            PreferenceManager.setActiveContent(EditorActivity.this, content.getUid(), true);
            if (viewHolder != null)
            {
                viewHolder.getNewIconImageView().setVisibility(View.GONE);
            }
        }

        // Content not yet on the device is downloaded first and loaded only after a successful
        // download. On failure the download view is cancelled and the indicator dismissed, while
        // the adapter keeps this position as selected.
        if (!content.isDownloaded(EditorActivity.this))
        {
            // Download Content
            content.downloadContent(EditorActivity.this, new StroageDownloadListener()
            {
                @Override
                public void onDownloadStart()
                {
                    if (viewHolder != null)
                    {
                        viewHolder.downloadViewShow();
                    }
                }

                @Override
                public void onSuccess(boolean isSuccess, ContentBase content)
                {
                    if (isSuccess)
                    {
                        // Load Content
                        if (viewHolder != null)
                        {
                            viewHolder.downloadViewHide();
                        }
                        setFilterContent(content);
                    }
                    else
                    {
                        if (viewHolder != null)
                        {
                            viewHolder.downloadViewCancel();
                        }
                        mIndicator.dismiss();
                    }

                }

                @Override
                public void onFailure(Exception exception)
                {
                    if (viewHolder != null)
                    {
                        viewHolder.downloadViewCancel();
                    }
                    mIndicator.dismiss();
                }
            });
        }
        else
        {
            // Load Content
            setFilterContent(content);
        }
    }

    /**
     * Records the filter name for labels and analytics, loads the content into the view and
     * requests a render. onLoaded then dismisses the indicator and shows the name. Clearing
     * mSaveFile makes the next save capture the new look.
     */
    private synchronized void setFilterContent(ContentBase content)
    {
        mSelectedFilterName = content.getName();

        AnalyticsTracker.getInstance().sendEvent("Editor", "Action", "SelectFilter", mSelectedFilterName,1L);

        // Load effect content
        mContentView.loadContent(content);
        mContentView.requestRender();

        // Enabled Save Button
        saveButtonEnabled(true);

        // Reset
        mSaveFile = null;
    }

    /**
     * Unlike setSelectedFilter, there is no same-position check, so every swipe reapplies the
     * frame, shows its name and clears mSaveFile.
     */
    private void setSelectedFrame(final int position)
    {
        mSelectedFrameName = mFrameAdapter.getFrameName(position);

        AnalyticsTracker.getInstance().sendEvent("Editor", "Action", "SelectFrame", mSelectedFrameName,1L);

        mFrameAdapter.setFrameImage(position);
        notificationLabelShow(mSelectedFrameName);

        // Enabled Save Button
        saveButtonEnabled(true);

        // Reset
        mSaveFile = null;
    }

    /**
     * Cancelling first fires the previous animation's end callback, which sets alpha to 0; the
     * setAlpha(1.0f) that follows must come after it, or the new label would start invisible. The
     * text then stays for 1000 ms and fades out over 300 ms.
     */
    private void notificationLabelShow(String label)
    {
        mNotificationLabelView.animate().cancel();
        mNotificationLabelView.setAlpha(1.0f);
        mNotificationLabelView.setText(label);
        mNotificationLabelView.animate().setListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);
                mNotificationLabelView.setAlpha(0f);
            }
        }).alpha(0.0f).setDuration(300).setStartDelay(1000).start();
    }

    /**
     * Cancelling a running hide animation runs its end callback, which sets the layout to GONE;
     * this animation's start callback then makes the layout visible at alpha 0 and fades it in
     * over 300 ms.
     */
    private void scaleSeekBarLayoutShow()
    {
        mScaleSeekBarLayout.animate().cancel();
        mScaleSeekBarLayout.animate().setListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationStart(Animator animator)
            {
                mScaleSeekBarLayout.setAlpha(0.0f);
                mScaleSeekBarLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator)
            {
                mScaleSeekBarLayout.setAlpha(1.0f);
            }
        }).alpha(1.0f).setDuration(300).start();
    }

    /**
     * The layout becomes GONE only when the 300 ms fade ends, and the tap and click handlers test
     * exactly that visibility to decide between show and hide.
     */
    private void scaleSeekBarLayoutHide()
    {
        mScaleSeekBarLayout.animate().cancel();
        mScaleSeekBarLayout.animate().setListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationStart(Animator animator)
            {
                mScaleSeekBarLayout.setAlpha(1.0f);
                mScaleSeekBarLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator)
            {
                mScaleSeekBarLayout.setAlpha(0.0f);
                mScaleSeekBarLayout.setVisibility(View.GONE);
            }
        }).alpha(0.0f).setDuration(300).start();
    }

    /**
     * Save Bitmap
     */
    private synchronized void saveCapture(final SimpleFileSaveListener listener)
    {
        // Returns the cached file only when a listener is given; this path shows no indicator or
        // toast. A null listener always captures again.
        if (mSaveFile != null && listener != null)
        {
            listener.onFileSaved(true, mSaveFile);
            return;
        }

        // Analytics for the save are sent only when a new capture is made, not when the cached
        // file is reused.
        lastSaveTracking();

        if (!mIndicator.isShowing()) mIndicator.show();

        mContentView.capture(new ContentView.ContentCaptureListener()
        {
            @Override
            public void onCapture(Bitmap bitmap)
            {
                // The cast requires the frame image to be a GlideBitmapDrawable; the frame bitmap
                // is stretched over the whole capture.
                ImageView frameView = (ImageView) mFrameImageSwitcher.getCurrentView();
                GlideBitmapDrawable frameBitmapDrawable = (GlideBitmapDrawable) frameView.getDrawable();
                // The composite is built before the captured bitmap is recycled below, because
                // createOverlayBitmap reads its pixels.
                final Bitmap overlayBitmap = createOverlayBitmap(bitmap, frameBitmapDrawable.getBitmap());
                if (bitmap != null)
                {
                    // Safe to free after compositing because createOverlayBitmap drew its pixels
                    // into a separate bitmap.
                    bitmap.recycle();
                }

                // Each capture writes a new file rather than overwriting the previous one.
                final File photoDestFile = ContentProvider.createPhotoImageFile();
                ContentProvider.saveBitmap(photoDestFile.getAbsolutePath(), overlayBitmap, new SimpleFileSaveListener()
                {
                    @Override
                    public void onFileSaved(boolean isSaved, File saveFile)
                    {
                        // The composite bitmap is recycled once saveBitmap has reported back,
                        // because nothing else holds it.
                        if (overlayBitmap != null)
                        {
                            overlayBitmap.recycle();
                        }

                        // Kept for later save and share actions until an edit clears it; the media
                        // scan broadcast below adds the file to the device's media index.
                        mSaveFile = photoDestFile;

                        // Media Scan
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                                .fromFile(mSaveFile)));

                        // UI updates go through runOnUiThread, which runs them at once when
                        // already on the main thread and otherwise posts them there.
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // A disabled, faded save button signals that the current edit is
                                // already saved; each edit enables it again.
                                saveButtonEnabled(false);
                                mIndicator.dismiss();

                                if (listener != null)
                                {
                                    listener.onFileSaved(true, mSaveFile);
                                }
                                Toast.makeText(EditorActivity.this, getString(R.string.PORTRA_SHARE_IMAGE_SAVED), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onFileSaveError()
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // On a save error the indicator is dismissed and a listener, when
                                // present, receives false with a null file.
                                mIndicator.dismiss();

                                if (listener != null)
                                {
                                    listener.onFileSaved(false, null);
                                    mSaveFile = null;
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Decodes the saved file into a bitmap, wraps it as photo content with a fixed hashtag and
     * opens the share dialog in automatic mode; the decoded bitmap is recycled after show returns.
     */
    private void shareToFacebook(String filePath)
    {
        File file = new File(Uri.parse(filePath).getPath());
        if (!file.exists())
        {
            Toast.makeText(EditorActivity.this, getString(R.string.PORTRA_SHARE_NOT_FOUND_IMAGE_FILE), Toast.LENGTH_SHORT).show();
            return;
        }

        Bitmap image = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (image != null)
        {
            SharePhoto photo = new SharePhoto.Builder().setBitmap(image).build();
            SharePhotoContent sharePhotoContent = new SharePhotoContent.Builder().setShareHashtag(new ShareHashtag.Builder().setHashtag("#PORTRAfilter").build()).addPhoto(photo).build();
            if (ShareDialog.canShow(ShareVideoContent.class))
            {
                mFacebookShareDialog.show(sharePhotoContent, ShareDialog.Mode.AUTOMATIC);
            }
            else
            {
                Toast.makeText(EditorActivity.this, getString(R.string.ALERT_ERROR_LINK_FACEBOOK), Toast.LENGTH_SHORT).show();
            }
            image.recycle();
        }
        else
        {
            Toast.makeText(EditorActivity.this, getString(R.string.PORTRA_SHARE_NOT_FOUND_IMAGE_FILE), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the image only to the package checked here; when it is not installed, or starting the
     * intent fails, the user sees a link error toast.
     */
    private void shareToInstagram(String filePath)
    {
        if (!PackageHelper.isPackageInstalled("com.instagram.android", EditorActivity.this))
        {
            Toast.makeText(EditorActivity.this, getString(R.string.ALERT_ERROR_LINK_INSTAGRAM), Toast.LENGTH_SHORT).show();
            return;
        }

        File file = new File(Uri.parse(filePath).getPath());
        if (!file.exists())
        {
            Toast.makeText(EditorActivity.this, getString(R.string.PORTRA_SHARE_NOT_FOUND_IMAGE_FILE), Toast.LENGTH_SHORT).show();
            return;
        }

        try
        {
            // FileProvider throws IllegalArgumentException for files outside the paths configured
            // for this authority; the catch below turns that into the error toast.
            Uri uri = FileProvider.getUriForFile(EditorActivity.this, "com.cyvotor.portra.provider", file);
            Intent instagram = new Intent(Intent.ACTION_SEND);
            instagram.setType("image/*");
            instagram.putExtra(Intent.EXTRA_STREAM, uri);
            instagram.setPackage("com.instagram.android");
            startActivity(instagram);
        } catch (Exception ex)
        {
            Toast.makeText(EditorActivity.this, getString(R.string.ALERT_ERROR_LINK_INSTAGRAM), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the system chooser for any app that accepts an image/png stream, passing the file as a
     * file URI.
     */
    private void shareToApps(String filePath)
    {
        File imageFile = new File(filePath);
        Uri uriToImage = Uri.fromFile(imageFile);
        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_STREAM, uriToImage);
        i.setType("image/png");
        startActivity(Intent.createChooser(i, "Share To"));
    }

    /**
     * The result has the bottom bitmap's size and config, and the top bitmap is scaled to fill it
     * completely. For example, a 1080x1440 capture with a 600x800 frame draws the frame stretched
     * to 1080x1440.
     */
    private Bitmap createOverlayBitmap(Bitmap bottomBitmap, Bitmap topBitmap)
    {
        Bitmap resultBitmap = Bitmap.createBitmap(bottomBitmap.getWidth(), bottomBitmap.getHeight(), bottomBitmap.getConfig());
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(bottomBitmap, 0, 0, null);
        canvas.drawBitmap(topBitmap, null,new RectF(0, 0, canvas.getWidth(), canvas.getHeight()),null);
        return resultBitmap;
    }

    /**
     * Builds the label from the filter and frame names, with a SCALEON suffix when scale progress
     * is above 0. With filter A, no frame swipe yet and progress 35, the label is A_null_SCALEON,
     * because %s prints null as the text null.
     */
    private void lastSaveTracking()
    {
        String labelName;
        if (mScaleSeekBar.getProgress() > 0)
        {
            labelName = String.format("%s_%s_SCALEON", mSelectedFilterName, mSelectedFrameName);
        }
        else
        {
            labelName = String.format("%s_%s", mSelectedFilterName, mSelectedFrameName);
        }
        AnalyticsTracker.getInstance().sendEvent("Editor", "Action", "SavePhoto", labelName, 1L);
    }

    /**
     * A disabled button is also faded to alpha 0.2, so its state can be seen.
     */
    private void saveButtonEnabled(boolean enabled)
    {
        if(enabled) mBtnSave.setAlpha(1.0f);
        else mBtnSave.setAlpha(0.2f);
        mBtnSave.setEnabled(enabled);
    }

    /**
     * Values are applied only when a drag ends; moving the thumb alone changes nothing in the
     * render.
     */
    class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b)
        {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            // After both values are applied, the view renders again and the cached save is
            // cleared, so the next save or share captures the adjusted image.
            mNodeRenderer.setTagNodeScale(mScaleSeekBar.getSeekScaleValue());
            mNodeRenderer.setTagNodeOpacity(mOpacitySeekBar.getSeekScaleValue());
            mContentView.requestRender();
            mSaveFile = null;
            saveButtonEnabled(true);
        }
    }
}
