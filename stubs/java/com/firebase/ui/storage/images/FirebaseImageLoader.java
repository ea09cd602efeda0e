// Stand-in for FirebaseUI Storage's Glide 3 model loader: lets Glide load a StorageReference.
package com.firebase.ui.storage.images;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.google.firebase.storage.StorageReference;

import java.io.IOException;
import java.io.InputStream;

/**
 * Glide model loader for bucket objects, used as
 * Glide.with(context).using(new FirebaseImageLoader()).load(reference).into(imageView).
 */
public class FirebaseImageLoader implements StreamModelLoader<StorageReference> {

    @Override
    public DataFetcher<InputStream> getResourceFetcher(StorageReference model, int width, int height) {
        return new StorageFetcher(model);
    }

    /**
     * Reads one object's bytes on Glide's loading thread. The id, which keys Glide's caches, is
     * the object's path.
     */
    private static class StorageFetcher implements DataFetcher<InputStream> {
        private final StorageReference mReference;
        private InputStream mStream;

        StorageFetcher(StorageReference reference) {
            mReference = reference;
        }

        @Override
        public InputStream loadData(Priority priority) throws Exception {
            mStream = mReference.openStream();
            return mStream;
        }

        @Override
        public void cleanup() {
            if (mStream != null) {
                try {
                    mStream.close();
                } catch (IOException e) {
                    // Nothing is left to release.
                }
                mStream = null;
            }
        }

        @Override
        public String getId() {
            return mReference.getPath();
        }

        @Override
        public void cancel() {
            // A local read is short, so there is nothing to stop.
        }
    }
}
