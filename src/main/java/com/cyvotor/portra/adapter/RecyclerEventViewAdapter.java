/*
 * Lets one EventListener receive clicks and long-clicks on any row, together with the row's
 * adapter position. Each holder registers itself on its item view. At click time it finds the
 * listener through the parent RecyclerView's adapter, so the listener can be set or replaced after
 * the holders exist.
 */
package com.cyvotor.portra.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class RecyclerEventViewAdapter<T extends RecyclerEventViewAdapter.ViewHolder> extends RecyclerView.Adapter<T> {
    protected EventListener mEventListener;

    public void setEventListener(EventListener l) { mEventListener = l; }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            EventListener l = getEventListener();
            // With no listener set, the click is ignored.
            if(l != null) l.onClick(view, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            EventListener l = getEventListener();
            // Returning false without a listener leaves the long-click unconsumed, so the view's
            // default handling continues.
            return l != null ? l.onLongClick(view, getAdapterPosition()) : false;
        }

        private EventListener getEventListener() {
            // This requires the item view's direct parent to be a RecyclerView whose adapter
            // extends this class, which holds while the row is attached.
            RecyclerEventViewAdapter adapter = (RecyclerEventViewAdapter)((RecyclerView)itemView.getParent()).getAdapter();
            return adapter.mEventListener;
        }
    }

    public interface EventListener {
        boolean onClick(View v, int position);
        boolean onLongClick(View v, int position);
    }
}
