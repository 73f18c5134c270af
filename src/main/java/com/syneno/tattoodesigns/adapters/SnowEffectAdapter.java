/*
 * Binds a list of overlay path strings to rows, each showing an image loaded by the ImageLoader
 * passed to the constructor and a progress bar that stays visible until that load finishes, fails
 * or is cancelled. RecyclerView calls onCreateViewHolder and onBindViewHolder, which hand off to
 * createItemViewHolder and bindItemView. Each bind stores the row's path as the tag of its layout,
 * and a tap on that layout reports the adapter position and the layout view to the listener set
 * through setOnItemClickListener. setItems and clear replace the list and ask for a full redraw.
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

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.syneno.tattoodesigns.core.Logger;
import com.top.nature.photo.editor.stylish.effect.ideas.naturephotoframe.R;

import java.util.ArrayList;

/**
 * Lists snow effect overlay paths, bundled or remote, and loads each preview through the given
 * ImageLoader. The adapter type is raw, so holders are cast to SnowEffectViewHolder in the
 * overrides.
 */
public class SnowEffectAdapter extends RecyclerView.Adapter {

    /**
     * Taken from the runtime class, so a subclass logs under its own name.
     */
    private String logTag = getClass().getSimpleName();
    /**
     * The adapter's own list; setItems copies into it, so the caller's list object is never kept.
     */
    private ArrayList<String> items = new ArrayList<>();
    /**
     * bindItemView calls it for every row; if it were null the call would throw, and bindItemView
     * logs it.
     */
    private ImageLoader imageLoader;

    /**
     * Null until setOnItemClickListener is called; taps before then do nothing.
     */
    private SnowEffectListener listener;

    public SnowEffectAdapter(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public SnowEffectViewHolder createItemViewHolder(ViewGroup parent, int viewType) {

        // Not attached to the parent here; RecyclerView adds the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_snow_effect, parent, false);

        return new SnowEffectViewHolder(view);
    }

    public void clear() {
        items.clear();
        this.notifyDataSetChanged();
    }

    /**
     * Copies the paths into the adapter's own list. A null argument is logged and leaves the list
     * empty.
     */
    public void setItems(ArrayList<String> items) {
        try {
            this.items.clear();
            this.items.addAll(items);
        } catch (Exception e) {
            Logger.logException(e);
        }
        // Runs even after a failed copy, so the list redraws in its emptied state.
        this.notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes when items shift.
        return (long) position;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void bindItemView(final SnowEffectViewHolder holder, int position) {

        try {
            // The click listener reads the overlay path back from this tag.
            holder.layout.setTag(items.get(position));

            // A recycled holder still shows the previous row's picture; clearing it prevents an
            // old preview appearing while the new one loads.
            holder.image.setImageResource(0);
            holder.image.setImageBitmap(null);

            // Shown at once, not only when the loader reports onLoadingStarted, so a recycled row
            // never hides its spinner.
            holder.progressBar.setVisibility(View.VISIBLE);

            Logger.log(logTag, "snow_effect_path:" + items.get(position));
            // Each of the failed, complete and cancelled callbacks hides the spinner, so it
            // remains only while loading is under way.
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
            // For example a position past the end of the list or a null loader; the row keeps
            // whatever was set before the failure.
            Logger.logException(e);
        }
    }

    public void setOnItemClickListener(SnowEffectListener listener) {
        this.listener = listener;
    }

    public interface SnowEffectListener {
        void onItemClick(int position, View v);
    }

    /**
     * Not static, so its click listener can read the adapter's listener field at tap time.
     */
    class SnowEffectViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout layout;
        private ImageView image;
        private ProgressBar progressBar;

        SnowEffectViewHolder(View v) {
            super(v);
            layout = (LinearLayout) v
                    .findViewById(R.id.lay_snow_effect);
            image = (ImageView) v.findViewById(R.id.img_snow_effect);
            progressBar = (ProgressBar) v
                    .findViewById(R.id.progress_bar_snow_effect);
            // Attached once when the holder is made; rebinding changes only the tag, not the
            // listener.
            layout.setOnClickListener(clickListener);
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // May be RecyclerView.NO_POSITION (-1) while the list changes.
                int position = getAdapterPosition();
                if (listener != null) {
                    // The view passed on is the layout whose tag holds the path.
                    listener.onItemClick(position, view);
                }
            }
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Safe to cast because onCreateViewHolder only ever creates SnowEffectViewHolder.
        bindItemView((SnowEffectViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }
}
