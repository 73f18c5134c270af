/*
 * Displays border images in a RecyclerView, each row loading one path or URI through the caller's
 * Universal Image Loader and showing a spinner until the load ends. Callers fill or empty the list
 * through setItems and clear, and each call refreshes the whole list. RecyclerView creates and
 * binds rows through onCreateViewHolder and onBindViewHolder, which forward to
 * createItemViewHolder and bindItemView. Each row tap is forwarded with the row's current position
 * to the listener set by setOnItemClickListener, which is expected to be set before taps arrive.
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

public class BorderAdapter extends
        RecyclerView.Adapter {

    /**
     * Tag for log lines, from the runtime class's simple name.
     */
    private String logTag = getClass().getSimpleName();
    /**
     * Border paths in display order; setItems copies into this list instead of adopting the
     * caller's.
     */
    private ArrayList<String> items = new ArrayList<>();
    /**
     * Shared loader from the caller; every row uses its caches and options.
     */
    private ImageLoader imageLoader;

    private BorderItemClickListener listener;

    public BorderAdapter(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    /**
     * Inflates item_border with attachToRoot false, because the RecyclerView adds the row itself,
     * and wraps it in a holder.
     */
    public BorderViewHolder createItemViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_border, parent, false);

        return new BorderViewHolder(view);
    }

    /**
     * Removes all paths and redraws every row; getItemCount then returns 0.
     */
    public void clear() {
        items.clear();
        this.notifyDataSetChanged();
    }

    /**
     * With a null argument addAll throws, the exception is logged and the adapter ends up empty
     * since clear ran first; notifyDataSetChanged is reached in both cases.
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
     * Returns the index itself, so an item's id changes whenever it moves.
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
     * Prepares one row and starts its load. An exception, such as a position beyond the list, is
     * logged and the row stays partly bound.
     */
    public void bindItemView(final BorderViewHolder holder, int position) {

        try {
            // The path stored on the layout lets the tapped view tell a click handler which border
            // it shows.
            holder.layout.setTag(items.get(position));
            // Clearing the resource and the bitmap stops a reused row from showing the last border
            // while the new one loads.
            holder.image.setImageResource(0);
            holder.image.setImageBitmap(null);

            holder.progressBar.setVisibility(View.VISIBLE);

            Logger.log(logTag, "border_path:" + items.get(position));
            // The anonymous listener drives the captured holder's spinner: shown on start, hidden
            // on failure, completion or cancellation.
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

    public void setOnItemClickListener(BorderItemClickListener listener) {
        this.listener = listener;
    }

    class BorderViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout layout;
        private ImageView image;
        private ProgressBar progressBar;

        BorderViewHolder(View v) {
            super(v);
            layout = (LinearLayout) v
                    .findViewById(R.id.lay_border);
            image = (ImageView) v.findViewById(R.id.img_border);
            progressBar = (ProgressBar) v
                    .findViewById(R.id.progress_bar_border);
            // The clickListener field is initialized right after super(v), before this body runs,
            // so it is non-null at this point.
            layout.setOnClickListener(clickListener);
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taken when the tap happens so it reflects inserts and removals since binding;
                // may be RecyclerView.NO_POSITION during a pending layout.
                int position = getAdapterPosition();
                listener.onItemClick(position, view);
            }
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only returns BorderViewHolder, which is why this cast matches.
        bindItemView((BorderViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    /**
     * Tap callback; v is the row layout, tagged with the border path.
     */
    public interface BorderItemClickListener {
        void onItemClick(int position, View v);
    }
}
