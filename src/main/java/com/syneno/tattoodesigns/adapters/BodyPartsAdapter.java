/*
 * Lists body-part images in a RecyclerView, one row per path or URI, each fetched asynchronously
 * by the supplied Universal Image Loader with a progress spinner until it arrives. The list is
 * changed only through setItems or clear, and each change redraws all rows. RecyclerView's create
 * and bind callbacks forward to createItemViewHolder and bindItemView. Row taps go to the listener
 * stored by setOnItemClickListener, together with the position the row holds at tap time, so a
 * listener is expected to be in place before the first tap.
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

public class BodyPartsAdapter extends
        RecyclerView.Adapter {

    /**
     * Logger tag built from the runtime class name.
     */
    private String logTag = getClass().getSimpleName();
    /**
     * Backing list of image paths; owned here and refilled by copying in setItems.
     */
    private ArrayList<String> items = new ArrayList<>();
    /**
     * Caller's loader, used for every row with whatever caching and options it was built with.
     */
    private ImageLoader imageLoader;

    private BodyPartsItemClickListener listener;

    public BodyPartsAdapter(ImageLoader imageLoader) {

        this.imageLoader = imageLoader;
    }

    /**
     * Inflates item_body_parts unattached, leaving attachment to the RecyclerView, and builds a
     * holder that looks up its views once.
     */
    public BodyPartsViewHolder createItemViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_body_parts, parent, false);

        return new BodyPartsViewHolder(view);
    }

    /**
     * Drops every path and redraws, so getItemCount becomes 0.
     */
    public void clear() {
        items.clear();
        this.notifyDataSetChanged();
    }

    /**
     * A null argument makes addAll throw; the exception is logged, the list is left empty because
     * clear came first, and the refresh is still sent.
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
     * The id is the index, so ids follow positions rather than items.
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
     * Tags, blanks and shows the spinner before the load so a recycled row never shows an old
     * picture without a spinner. Exceptions, for example an index beyond the list, are logged and
     * the row keeps what was already set.
     */
    public void bindItemView(final BodyPartsViewHolder holder, int position) {

        try {

            // The path on the layout's tag is what a click handler can recover from the clicked
            // view.
            holder.layout.setTag(items.get(position));

            holder.image.setImageResource(0);
            holder.image.setImageBitmap(null);

            // Raised before displayImage so the spinner is up even before onLoadingStarted is
            // called.
            holder.progressBar.setVisibility(View.VISIBLE);

            Logger.log(logTag, "body_parts_path:" + items.get(position));
            // Each way a load ends (failed, complete, cancelled) hides the spinner of the captured
            // holder; only onLoadingStarted shows it.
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

    public void setOnItemClickListener(BodyPartsItemClickListener listener) {
        this.listener = listener;
    }

    class BodyPartsViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout layout;
        private ImageView image;
        private ProgressBar progressBar;

        BodyPartsViewHolder(View v) {
            super(v);
            layout = (LinearLayout) v
                    .findViewById(R.id.lay_body_parts);
            image = (ImageView) v.findViewById(R.id.img_body_parts);
            progressBar = (ProgressBar) v
                    .findViewById(R.id.progress_bar_body_parts);
            // Java runs the clickListener field initializer right after super(v), ahead of this
            // constructor body, so the field is not null here.
            layout.setOnClickListener(clickListener);
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The adapter position is looked up at click time so it reflects later list
                // changes; it can be RecyclerView.NO_POSITION while a layout update is pending.
                int position = getAdapterPosition();
                listener.onItemClick(position, view);
            }
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only BodyPartsViewHolder instances come from onCreateViewHolder, so the cast matches.
        bindItemView((BodyPartsViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    /**
     * Receives taps with v being the row container, whose tag carries the path.
     */
    public interface BodyPartsItemClickListener {
        void onItemClick(int position, View v);
    }
}
