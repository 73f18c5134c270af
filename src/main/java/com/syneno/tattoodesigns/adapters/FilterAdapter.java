/*
 * Shows filter previews in a RecyclerView, each row loading an image path or URI through the
 * supplied Universal Image Loader with a spinner during the load. The backing list changes only
 * through setItems and clear, each followed by a full refresh. onCreateViewHolder and
 * onBindViewHolder pass through to createItemViewHolder and bindItemView. Tapping a row hands its
 * current position and the tapped view to the FilterClickListener stored by
 * setOnItemClickListener, which callers are expected to set before rows are tapped.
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

public class FilterAdapter extends
        RecyclerView.Adapter {

    /**
     * Logger tag from the runtime class name.
     */
    private String logTag = getClass().getSimpleName();
    /**
     * Filter preview paths in display order, copied in by setItems.
     */
    private ArrayList<String> items = new ArrayList<>();
    /**
     * Caller's loader, shared by every row with its own caching and options.
     */
    private ImageLoader imageLoader;

    private FilterClickListener listener;

    public FilterAdapter(ImageLoader imageLoader) {

        this.imageLoader = imageLoader;
    }

    /**
     * Inflates item_filters without attaching it, leaving that to the RecyclerView, and wraps it
     * in a holder.
     */
    public FiltersViewHolder createItemViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_filters, parent, false);

        return new FiltersViewHolder(view);
    }

    /**
     * Removes every path and redraws, so the count drops to 0.
     */
    public void clear() {
        items.clear();
        this.notifyDataSetChanged();
    }

    /**
     * If items is null, addAll throws and the exception is logged; because clear has run, the
     * adapter is then empty, and it is still refreshed.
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
     * Position doubles as id, so ids change when items move.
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
     * Binds one row and starts its image load. A failure such as an index past the end is logged
     * and the row stays partly set.
     */
    public void bindItemView(final FiltersViewHolder holder, int position) {

        try {
            // The tag on the container is how a click handler can tell which filter path a tapped
            // row shows.
            holder.layout.setTag(items.get(position));
            // Both image sources are cleared so a reused row shows nothing rather than the
            // previous filter while loading.
            holder.image.setImageResource(0);
            holder.image.setImageBitmap(null);
            Logger.log(logTag, "filters_path:" + items.get(position));
            holder.progressBar.setVisibility(View.VISIBLE);

            // The captured holder's spinner is hidden by whichever of failed, complete or
            // cancelled ends the load.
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

    public void setOnItemClickListener(FilterClickListener listener) {
        this.listener = listener;
    }

    class FiltersViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout layout;
        private ImageView image;
        private ProgressBar progressBar;

        FiltersViewHolder(View v) {
            super(v);
            layout = (LinearLayout) v
                    .findViewById(R.id.lay_filters);
            image = (ImageView) v.findViewById(R.id.img_filters);
            progressBar = (ProgressBar) v
                    .findViewById(R.id.progress_bar_filters);
            // Java has already run the clickListener field initializer, right after super(v), so
            // it is set here.
            layout.setOnClickListener(clickListener);
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fetched at tap time so the index accounts for later changes; it may be
                // RecyclerView.NO_POSITION during a pending layout.
                int position = getAdapterPosition();
                listener.onItemClick(position, view);
            }
        };

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only FiltersViewHolder is created by onCreateViewHolder, which makes this cast match.
        bindItemView((FiltersViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    /**
     * Tap callback; v is the row layout, tagged with the filter path.
     */
    public interface FilterClickListener {
        void onItemClick(int position, View v);
    }
}
