/*
 * Shows the items from ContentProvider's merged content list as RecyclerView rows. Each row has a
 * thumbnail loaded from Firebase Storage through Glide, the item name, a "new" badge and a
 * download indicator. The adapter keeps the index of the selected row. onBindViewHolder reads that
 * index to choose each row's text color, and a holder's click writes it directly, because the
 * holder is an inner class. A click first goes through the base ViewHolder to the shared
 * EventListener and only then records the selection.
 */
package com.cyvotor.portra.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.linecorp.kuru.service.KuruContentView;
import com.cyvotor.portra.R;
import com.cyvotor.portra.model.ContentBase;
import com.cyvotor.portra.provider.ContentProvider;
import com.cyvotor.portra.provider.FirebaseManager;

import java.util.ArrayList;
import java.util.List;

public class ContentAdapter extends RecyclerEventViewAdapter<ContentAdapter.ItemViewHolder> {
    private Context mContext;
    private KuruContentView mContentView;

    private List<ContentBase> mFilterList;
    /**
     * -1 means no row is selected: no bound position equals it, so every row is drawn with the
     * normal text color.
     */
    private int mSelectedPosition = -1;

    public ContentAdapter(Context context, KuruContentView contentView) {
        mContext = context;
        mContentView = contentView;
        // The list is fetched once, here; getItemCount and every lookup by position read this same
        // reference.
        mFilterList = ContentProvider.getInstance(context).getContentMergeList();
    }

    private int loadContents(AssetManager assetManager) {
        List<String> filterList = new ArrayList<>();
        try {
            String[] filters = assetManager.list("Filters");
            for (String filter : filters) {
                String dirPath = String.format("file:///android_asset/Filters/%s", filter);
                filterList.add(dirPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mContentView.addContents(filterList.toArray(new String[filterList.size()]));
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_content_item, parent, false);
        return new ItemViewHolder(mContext, view);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        final ContentBase content = mFilterList.get(position);
        holder.setViewData(content);

        // Both branches set a color because RecyclerView reuses holders. Without the else, a
        // recycled row that was once highlighted would keep the dark text at a new position.
        if(position == mSelectedPosition) holder.getFilterTextView().setTextColor(Color.parseColor(ItemViewHolder.TEXT_HIGHLIGHT_COLOR));
        else holder.getFilterTextView().setTextColor(Color.parseColor(ItemViewHolder.TEXT_NORMAL_COLOR));
    }

    /**
     * This returns the display name with its numeric prefix removed, for example "03_Vivid"
     * becomes "Vivid". The row text set in setViewData uses the raw name instead.
     */
    public String getFilterName(int position) {
        String filterName = mFilterList.get(position).getName();
        return prefixCutName(filterName);
    }

    public ContentBase getFilterContent(int position) {
        return mFilterList.get(position);
    }

    public int getSelectionPosition() {
        return mSelectedPosition;
    }

    /**
     * This only stores the index and redraws nothing. Rows change color only when they are
     * rebound, so the caller must notify the adapter for the change to show.
     */
    public void setSelectionPosition(int position) {
        mSelectedPosition = position;
    }

    private String prefixCutName(String filterName) {
        // The pattern removes a single leading run of digits plus one underscore. "12_34_Mono"
        // becomes "34_Mono", and "Mono" is returned unchanged.
        return filterName.replaceAll("^\\d+_", "");
    }

    @Override
    public int getItemCount() {
        return mFilterList.size();
    }

    /**
     * This is a non-static inner class, so a click can write the enclosing adapter's
     * mSelectedPosition without a reference being passed in.
     */
    public class ItemViewHolder extends ViewHolder {
        private Context mContext;

        private ImageView mThumbnailImageView;
        private TextView mFilterTextView;
        private ImageView mNewIconImageView;
        private ImageView mDownloadImageView;
        private ProgressBar mDownloadProgressBar;

        public static final String TEXT_HIGHLIGHT_COLOR = "#404248";
        public static final String TEXT_NORMAL_COLOR = "#c9c9c9";

        public ItemViewHolder(Context context, View itemView) {
            super(itemView);

            mContext = context;
            mThumbnailImageView = itemView.findViewById(R.id.thumbnail);
            mFilterTextView = itemView.findViewById(R.id.filterTextView);
            mDownloadImageView = itemView.findViewById(R.id.downloadImageView);
            mDownloadProgressBar = itemView.findViewById(R.id.downloadProgressBar);
            mNewIconImageView = itemView.findViewById(R.id.newIconView);
        }

        public void setViewData(ContentBase content) {
        // The stored thumbnail path is turned into a Firebase Storage reference, which
        // FirebaseImageLoader lets Glide fetch.
        Glide.with(mContext).using(new FirebaseImageLoader()).load(FirebaseManager.getStorageReference(content.getThumbnailPath())).into(mThumbnailImageView);
            mFilterTextView.setText(content.getName());
            // The badge uses GONE, so it takes no layout space when hidden. The download views
            // below use INVISIBLE and keep their space.
            if (content.isNew(mContext)) mNewIconImageView.setVisibility(View.VISIBLE);
            else mNewIconImageView.setVisibility(View.GONE);

            // A downloaded item hides both download views. Otherwise only the download icon shows.
            // The progress bar appears only when downloadViewShow is called from outside this
            // class.
            final boolean isDownloaded = content.isDownloaded(mContext);
            if (isDownloaded) {
                downloadViewHide();
            } else {
                downloadViewCancel();
            }
        }

        public TextView getFilterTextView() {
            return mFilterTextView;
        }

        public ImageView getDownloadImageView() {
            return mDownloadImageView;
        }

        public ProgressBar getDownloadProgressBar() {
            return mDownloadProgressBar;
        }

        public ImageView getNewIconImageView() {
            return mNewIconImageView;
        }

        public void downloadViewShow() {
            mDownloadProgressBar.setVisibility(View.VISIBLE);
            mDownloadImageView.setVisibility(View.INVISIBLE);
        }

        public void downloadViewHide() {
            mDownloadProgressBar.setVisibility(View.INVISIBLE);
            mDownloadImageView.setVisibility(View.INVISIBLE);
        }

        public void downloadViewCancel() {
            mDownloadProgressBar.setVisibility(View.INVISIBLE);
            mDownloadImageView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onClick(View view) {
            // super runs first, so the listener receives the click before this row's selection is
            // recorded.
            super.onClick(view);
            selectionPosition(getAdapterPosition());
        }

        /**
         * This updates the adapter's index and highlights only this row. A previously highlighted
         * row keeps its color until it is rebound or its deSelection is called.
         */
        public void selectionPosition(int position) {
            mSelectedPosition = position;
            mFilterTextView.setTextColor(Color.parseColor(TEXT_HIGHLIGHT_COLOR));
            itemView.setSelected(true);
        }

        /**
         * This does not reset mSelectedPosition, so a later rebind of this position highlights the
         * row again.
         */
        public void deSelection() {
            mFilterTextView.setTextColor(Color.parseColor(TEXT_NORMAL_COLOR));
            itemView.setSelected(false);
        }
    }
}
