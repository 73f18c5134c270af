/*
 * Lists other apps in a RecyclerView, one row per MoreAppData record, showing a bundled default
 * icon and a spinner while the record's app_icon_url loads through the supplied Universal Image
 * Loader. setItems and clear replace the records and redraw every row. onCreateViewHolder and
 * onBindViewHolder forward to createItemViewHolder and bindItemView. Tapping a row passes its
 * current position and the tapped view to the listener registered through setOnItemClickListener,
 * which is expected to be set before taps.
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

import com.android.objects.MoreAppData;
import com.syneno.tattoodesigns.core.Logger;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.top.nature.photo.editor.stylish.effect.ideas.naturephotoframe.R;

import java.util.ArrayList;

public class MoreAppsAdapter extends
        RecyclerView.Adapter {

    /**
     * Logger tag from the runtime class name.
     */
    private String logTag = getClass().getSimpleName();
    /**
     * App records in display order; setItems copies references into this list.
     */
    private ArrayList<MoreAppData> items = new ArrayList<>();
    /**
     * Loader passed in by the caller, used for every icon.
     */
    private ImageLoader imageLoader;

    private MoreAppsItemClickListener listener;

    public MoreAppsAdapter(ImageLoader imageLoader) {

        this.imageLoader = imageLoader;
    }

    /**
     * Inflates item_more_apps unattached, for the RecyclerView to attach, and wraps it in a
     * holder.
     */
    public MoreAppsViewHolder createItemViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_more_apps, parent, false);

        return new MoreAppsViewHolder(view);
    }

    /**
     * Removes every record and redraws.
     */
    public void clear() {
        items.clear();
        this.notifyDataSetChanged();
    }

    /**
     * No catch here: a null argument throws out of this method after clear has emptied the list,
     * so notifyDataSetChanged is not reached.
     */
    public void setItems(ArrayList<MoreAppData> items) {
        this.items.clear();
        this.items.addAll(items);
        this.notifyDataSetChanged();
    }

    /**
     * Id equals position, so it follows the index rather than the app.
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
     * Shows the placeholder and spinner, then loads the icon. A position beyond the list throws,
     * is logged, and the row keeps its earlier state.
     */
    public void bindItemView(final MoreAppsViewHolder holder, int position) {

        try {

            // The whole record, not just a URL, goes on the tag, so a click handler can read every
            // field from the tapped view.
            holder.layout.setTag(items.get(position));
            // The old bitmap goes first and the default icon second, so a recycled row shows the
            // placeholder, not the previous app's icon, until the new one is delivered.
            holder.image.setImageBitmap(null);
            holder.image.setImageResource(R.drawable.app_install_default);
            holder.progressBar.setVisibility(View.VISIBLE);

            Logger.log(logTag, "more_apps_path:" + items.get(position).app_icon_url);
            // The icon URL comes from the record; the failed, complete and cancelled callbacks
            // each hide the captured holder's spinner.
            imageLoader.displayImage(items.get(position).app_icon_url, holder.image,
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

    public void setOnItemClickListener(MoreAppsItemClickListener listener) {
        this.listener = listener;
    }

    class MoreAppsViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout layout;
        private ImageView image;
        private ProgressBar progressBar;

        MoreAppsViewHolder(View v) {
            super(v);
            layout = (LinearLayout) v
                    .findViewById(R.id.lay_more_apps);
            image = (ImageView) v.findViewById(R.id.img_more_apps);
            progressBar = (ProgressBar) v
                    .findViewById(R.id.progress_bar_more_apps);
            // The clickListener field has already been set by its initializer, which Java runs
            // right after super(v).
            layout.setOnClickListener(clickListener);
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Looked up at tap time so it reflects later list changes; may be
                // RecyclerView.NO_POSITION during a pending layout.
                int position = getAdapterPosition();
                listener.onItemClick(position, view);
            }
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast matches since onCreateViewHolder only creates MoreAppsViewHolder.
        bindItemView((MoreAppsViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    /**
     * Tap callback; v is the row layout, whose tag holds the MoreAppData record.
     */
    public interface MoreAppsItemClickListener {
        void onItemClick(int position, View v);
    }
}
