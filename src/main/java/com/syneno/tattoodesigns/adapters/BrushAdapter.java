/*
 * Presents brush images in a RecyclerView, where each row loads one path or URI via the injected
 * Universal Image Loader and shows a spinner until the load finishes. Data goes in through
 * setItems and out through clear, and each call triggers a full redraw. RecyclerView's
 * onCreateViewHolder and onBindViewHolder call createItemViewHolder and bindItemView to inflate
 * rows and start their loads. A tap sends the row's position at that moment and the tapped view to
 * the BrushClickListener from setOnItemClickListener, which is expected to be registered before
 * taps happen.
 */
package com.syneno.tattoodesigns.adapters;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.syneno.tattoodesigns.core.Logger;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.top.nature.photo.editor.stylish.effect.ideas.naturephotoframe.R;

import java.util.ArrayList;

public class BrushAdapter extends RecyclerView.Adapter {

    /**
     * Log tag derived from the runtime class name.
     */
    private String logTag = getClass().getSimpleName();
    /**
     * Brush image paths in row order; the adapter owns this list and copies into it.
     */
    private ArrayList<String> items = new ArrayList<>();
    /**
     * Loader injected by the caller and reused for all rows.
     */
    private ImageLoader imageLoader;

    private BrushClickListener listener;

    public BrushAdapter(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    /**
     * Inflates item_brush unattached, as the RecyclerView attaches rows, and makes a holder that
     * finds its views once.
     */
    public BrushViewHolder createItemViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_brush, parent, false);

        return new BrushViewHolder(view);
    }

    /**
     * Empties the list and refreshes, so no rows remain.
     */
    public void clear() {

        items.clear();

        this.notifyDataSetChanged();
    }

    /**
     * Clearing first means a null argument, whose addAll throws and is only logged, leaves the
     * adapter empty; the refresh call runs regardless.
     */
    public void setItems(ArrayList<String> items) {
        try {
            this.items.clear();
            this.items.addAll(items);
        } catch (Exception e) {
            Logger.logException(e);
        }
        this.notifyDataSetChanged();
    }

    /**
     * Ids equal positions, so they track index, not item.
     */
    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Resets the row, shows the spinner, then hands the path and ImageView to the loader. Any
     * exception, such as an out-of-range position, is logged and the row stays as it was left.
     */
    public void bindItemView(final BrushViewHolder holder, int position) {

        try {

            // A click handler can read this path back from the tag of the view it is given.
            holder.layout.setTag(items.get(position));

            // Without clearing both sources, a recycled row would show the previous brush until
            // the new one arrived.
            holder.image.setImageResource(0);
            holder.image.setImageBitmap(null);

            // Made visible before the load so the spinner shows even before onLoadingStarted is
            // called.
            holder.progressBar.setVisibility(View.VISIBLE);

            Logger.log(logTag, "brush_path:" + items.get(position));
            // All three ending callbacks hide the captured holder's spinner, so it stays up only
            // while the load is in flight.
            imageLoader.displayImage(items.get(position), holder.image,
                    new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            holder.progressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view,
                                              FailReason failReason) {
                            holder.progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view,
                                               Bitmap loadedImage) {
                            holder.progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            holder.progressBar.setVisibility(View.GONE);
                        }

                    });

        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public void setOnItemClickListener(BrushClickListener listener) {
        this.listener = listener;
    }

    /**
     * Tap callback; v is the row container, tagged with the brush path.
     */
    public interface BrushClickListener {
        void onItemClick(int position, View v);
    }

    class BrushViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout layout;
        private ImageView image;
        private ProgressBar progressBar;

        BrushViewHolder(View v) {
            super(v);
            layout = (LinearLayout) v
                    .findViewById(R.id.lay_brush);
            image = (ImageView) v.findViewById(R.id.img_brush);
            progressBar = (ProgressBar) v
                    .findViewById(R.id.progress_bar_brush);
            // The clickListener field initializer has already run, just after super(v), so the
            // listener passed here is set.
            layout.setOnClickListener(clickListener);
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read at tap time so later list changes are reflected; RecyclerView.NO_POSITION
                // is possible while a layout update is pending.
                int position = getAdapterPosition();
                listener.onItemClick(position, view);
            }
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast matches because onCreateViewHolder only creates BrushViewHolder.
        bindItemView((BrushViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

}
