/*
 * Lists font files from the app's Fonts asset folder in a RecyclerView, each row showing sample
 * text drawn in that font. setItems and clear change the list of file names and refresh all rows.
 * bindItemView builds a Typeface from the assets of the Activity passed to the constructor. A tap
 * sends the row's current position and the tapped view to the listener from
 * setOnItemClickListener, expected to be set before any tap.
 */
package com.syneno.tattoodesigns.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syneno.tattoodesigns.core.Logger;
import com.top.nature.photo.editor.stylish.effect.ideas.naturephotoframe.R;

import java.util.ArrayList;

public final class FontAdapter extends
        RecyclerView.Adapter {

    /**
     * Log tag from the runtime class name.
     */
    private String logTag = getClass().getSimpleName();
    /**
     * Font file names relative to the Fonts asset folder, e.g. a name "x.ttf" is loaded from
     * "Fonts/x.ttf".
     */
    private ArrayList<String> items = new ArrayList<>();
    /**
     * Kept only for its AssetManager, used to build each row's Typeface.
     */
    private Activity activity;

    private FontItemClickListener listener;

    public FontAdapter(Activity activity) {

        this.activity = activity;
    }

    /**
     * Inflates item_text unattached and wraps it in a holder holding the container and the label.
     */
    public FontViewHolder createItemViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_text, parent, false);

        return new FontViewHolder(view);
    }

    /**
     * Drops all font names and redraws.
     */
    public void clear() {
        items.clear();
        this.notifyDataSetChanged();
    }

    /**
     * A null argument makes addAll throw; that is logged, the list stays empty after clear, and
     * the refresh still runs.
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
     * Ids are positions, so they follow index, not font.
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
     * Tags the row with its font name, then sets the sample text and typeface; a position past the
     * end is caught by the outer catch.
     */
    @SuppressLint("SetTextI18n")
    public void bindItemView(final FontViewHolder holder, int position) {

        try {

            holder.layout.setTag(items.get(position));

            // Inner catch: createFromAsset throws on a missing or unreadable file, and this keeps
            // that from skipping the tag already set, so the label keeps whatever typeface it had,
            // possibly from a recycled row.
            try {
                Logger.log(logTag, "font_path:" + "Fonts/" + items.get(position));
                // Sample text rendered in the font loaded from the assets folder
                holder.label.setText("Abc");
                holder.label.setTypeface(Typeface.createFromAsset(
                        activity.getAssets(), "Fonts/" + items.get(position)));
            } catch (Exception e) {
                Logger.logException(e);
            }

        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public void setOnItemClickListener(FontItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Tap callback; v is the row layout, whose tag holds the font file name.
     */
    public interface FontItemClickListener {
        void onItemClick(int position, View v);
    }

    class FontViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout layout;
        private TextView label;

        FontViewHolder(View v) {
            super(v);
            layout = (LinearLayout) v.findViewById(R.id.lay_font_face);
            label = (TextView) v.findViewById(R.id.txt_font_face);
            // The clickListener field initializer runs right after super(v), so it is already set
            // here.
            layout.setOnClickListener(clickListener);
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read at tap time, so it reflects later list changes; it may be
                // RecyclerView.NO_POSITION during a pending layout.
                int position = getAdapterPosition();
                listener.onItemClick(position, view);
            }
        };
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only creates FontViewHolder, so the cast matches.
        bindItemView((FontViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

}
