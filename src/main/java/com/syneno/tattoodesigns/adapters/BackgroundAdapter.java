/*
 * Shows background pictures in a RecyclerView, one row per image path or URI, each loaded
 * asynchronously through the shared Universal Image Loader with a spinner while it loads. setItems
 * and clear replace the backing list and redraw every row. onCreateViewHolder and onBindViewHolder
 * hand off to createItemViewHolder and bindItemView, which inflate a row and start its load. A tap
 * on a row reports its current adapter position and the tapped view to the listener given to
 * setOnItemClickListener, so that listener is expected to be registered before rows can be tapped.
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

public class BackgroundAdapter extends
        RecyclerView.Adapter {

    /**
     * Tag for Logger output, taken from the runtime class name.
     */
    private String logTag = getClass().getSimpleName();
    /**
     * Image paths in display order; setItems copies callers' entries into this list rather than
     * keeping their list.
     */
    private ArrayList<String> items = new ArrayList<>();
    /**
     * Loader supplied by the caller and used for every row, so caching and display options are
     * whatever the caller configured.
     */
    private ImageLoader imageLoader;

    private BackgroundItemClickListener listener;

    public BackgroundAdapter(ImageLoader imageLoader) {

        this.imageLoader = imageLoader;
    }

    /**
     * Inflates item_background without attaching it, since the RecyclerView attaches rows itself,
     * and wraps it in a holder that looks its views up once.
     */
    public BackgroundViewHolder createItemViewHolder(ViewGroup parent, int viewType) {


        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_background, parent, false);


        return new BackgroundViewHolder(view);
    }

    /**
     * Empties the list and redraws, leaving getItemCount at 0.
     */
    public void clear() {
        items.clear();
        this.notifyDataSetChanged();
    }

    /**
     * Replaces the contents, not the field. If items is null, addAll throws, the exception is
     * logged and the adapter stays empty because clear already ran; notifyDataSetChanged runs
     * either way.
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
     * Ids are positions, so an item moved to another index gets a different id.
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
     * Binds one row: tags the container with the path, blanks the image, shows the spinner, then
     * starts the load. Any exception, such as a position past the end, is logged and the row stays
     * as far as it got.
     */
    public void bindItemView(final BackgroundViewHolder holder, int position) {

        try {

            // Keeping the path on the tappable layout lets a click handler read it back from the
            // view it receives.
            holder.layout.setTag(items.get(position));
            // Both image sources are cleared so a recycled row does not keep showing the previous
            // background while the new one loads.
            holder.image.setImageResource(0);
            holder.image.setImageBitmap(null);

            Logger.log(logTag, "background_path:" + items.get(position));
            holder.progressBar.setVisibility(View.VISIBLE);

            // The callbacks act on the captured holder; failure, completion and cancellation each
            // hide the spinner, so it shows only while a load is pending.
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

    public void setOnItemClickListener(BackgroundItemClickListener listener) {
        this.listener = listener;
    }

    class BackgroundViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout layout;
        private ImageView image;
        private ProgressBar progressBar;

        BackgroundViewHolder(View v) {
            super(v);
            layout = (LinearLayout) v
                    .findViewById(R.id.lay_background);
            image = (ImageView) v.findViewById(R.id.img_background);
            progressBar = (ProgressBar) v
                    .findViewById(R.id.progress_bar_background);
            // clickListener is a field initializer, which Java runs right after super(v) and
            // before this body, so it is already set here.
            layout.setOnClickListener(clickListener);
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Position is read at tap time, not bind time, so it follows later inserts and
                // removals; during a pending layout update it can be RecyclerView.NO_POSITION.
                int position = getAdapterPosition();
                listener.onItemClick(position, view);
            }
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates BackgroundViewHolder
        // instances.
        bindItemView((BackgroundViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    /**
     * Tap callback; v is the row's container layout, whose tag holds the image path.
     */
    public interface BackgroundItemClickListener {
        void onItemClick(int position, View v);
    }
}
