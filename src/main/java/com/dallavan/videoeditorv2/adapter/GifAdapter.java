/*
 * Lists GIF files in a recycler view, one item_gift_studio row per GifModel, with a date header
 * over the first row of each calendar day. Selection lives in two places: each GifModel's selected
 * flag and the isInActionMode and allSelected fields of the GifFragment passed in, which binding
 * reads and the row handlers write before calling its toggleCheck. Outside action mode, taps, long
 * presses and the more icon are forwarded to GifItemListener as adapter positions. setGifList
 * swaps the whole list and redraws every row.
 */
package com.dallavan.videoeditorv2.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallavan.videoeditorv2.fragment.GifFragment;
import com.dallavan.videoeditorv2.model.GifModel;
import com.dallavan.videoeditorv2.utils.FileUtils;
import com.dallavan.videoeditorv2.utils.Logger;
import com.editor.video.vishimi.std.R;

import java.io.IOException;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class GifAdapter extends RecyclerView.Adapter<GifAdapter.GifViewHolder> {

    /**
     * View types: 0 for a row that opens a new day and shows the header, 1 for the rest; both use
     * one layout.
     */
    private static final int ITEM_TYPE_VIEW = 0;
    private static final int ITEM_TYPE_VIEW_TIME = 1;

    private List<GifModel> gifList;
    private final GifItemListener listener;
    /**
     * The fragment serves as shared selection state; its public isInActionMode and allSelected
     * fields are read and written directly from this adapter.
     */
    private final GifFragment selectionState;
    private final boolean multiSelect;

    public void setGifList(List<GifModel> gifList) {
        this.gifList = gifList;
        notifyDataSetChanged();
    }

    public GifAdapter(List<GifModel> gifList, GifItemListener listener, GifFragment selectionState, boolean multiSelect) {
        super();
        this.gifList = gifList;
        this.listener = listener;
        this.selectionState = selectionState;
        this.multiSelect = multiSelect;

    }

    @NonNull
    @Override
    public GifViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gift_studio, parent, false);
        return new GifViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final GifViewHolder holder, int position) {
        Logger.log("cccccccccccccccc  " + gifList.get(position).getDate());

        final GifModel gifModel = gifList.get(position);
        // setChecked fires the listener set in the holder constructor whenever the state changes,
        // so in action mode a bind can run onCheckChanged for this row.
        holder.checkBox.setChecked(gifList.get(position).isSelected());
        holder.nameText.setText(gifModel.getName());
        holder.dateText.setText(FileUtils.formatSize(gifModel.getSize())
                + "  " + FileUtils.getFileInfo(gifModel.getPath()));
        // An unreadable path throws IOException; the row then shows no thumbnail rather than the
        // one its recycled view last showed.
        try {
            holder.thumbView.setImageDrawable(new GifDrawable(gifModel.getPath()));
        } catch (IOException e) {
            e.printStackTrace();
            holder.thumbView.setImageDrawable(null);
        }
        try {
            // Any exception from formatting is only printed, and the time text then keeps whatever
            // the recycled view showed before.
            holder.timeText.setText(FileUtils.formatDate(gifModel.getDate(), "yyyy/MM/dd HH:mm:ss"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // In action mode the checkbox takes the more icon's place.
        if (selectionState.isInActionMode) {
            if (selectionState.allSelected) {
                holder.checkBox.setChecked(gifList.get(position).isSelected());
            }
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.moreView.setVisibility(View.GONE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
            holder.moreView.setVisibility(View.VISIBLE);
        }

        // The type is recomputed from the list rather than taken from the holder, because one
        // layout serves both types and only the header visibility differs.
        switch (getItemViewType(position)) {
            case ITEM_TYPE_VIEW:
                holder.firstItemText.setVisibility(View.VISIBLE);
                holder.firstItemText.setText(FileUtils.formatDate(gifModel.getDate(), "yyyy/MM/dd"));
                break;
            case ITEM_TYPE_VIEW_TIME:
                holder.firstItemText.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    // The first item of each day carries the date header
    @Override
    public int getItemViewType(int position) {
        long date_before;
        // Dividing epoch milliseconds by 86,400,000 (which fits in an int) truncates to whole UTC
        // days, e.g. 90,000,000 ms is day 1; a null or non-numeric date throws
        // NumberFormatException.
        final long date = Long.parseLong(gifList.get(position).getDate()) / (1000 * 60 * 60 * 24);

        if (position != 0) {
            date_before = Long.parseLong(gifList.get(position - 1).getDate()) / (1000 * 60 * 60 * 24);
        } else {
            // Position 0 returns the header type below before this value is ever compared.
            date_before = 0;
        }
        // A header goes where the day count changes, in either sort order. Example:
        // previous row on day 19,000, this one on day 18,999, difference 1, header shown.
        long difference = date_before - date;

        if (position == 0) {
            return ITEM_TYPE_VIEW;
        } else if (difference != 0) {
            return ITEM_TYPE_VIEW;
        } else {
            return ITEM_TYPE_VIEW_TIME;
        }
    }

    /**
     * Each holder wires its listeners once; they look the item up by getAdapterPosition when the
     * event arrives, so they follow the row through recycling.
     */
    public class GifViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private TextView timeText;
        private TextView dateText;
        private GifImageView thumbView;
        private ImageView moreView;
        private CheckBox checkBox;
        private TextView firstItemText;

        public GifViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_name);
            timeText = itemView.findViewById(R.id.tv_time);
            dateText = itemView.findViewById(R.id.tv_date_time);
            thumbView = itemView.findViewById(R.id.iv_thumb);
            moreView = itemView.findViewById(R.id.iv_more);
            checkBox = itemView.findViewById(R.id.checkbox);
            firstItemText = itemView.findViewById(R.id.tv_first_item);

            checkBox.setOnCheckedChangeListener((cb, isChecked) -> this.onCheckChanged(cb, isChecked));
            itemView.setOnClickListener(v -> this.onRowClick(v));
            itemView.setOnLongClickListener(v -> this.onRowLongClick(v));
            moreView.setOnClickListener((v -> this.onMoreClick(v)));
        }

        /**
         * Acts only in action mode. Checking marks the model and sets allSelected once every item
         * is marked, e.g. checking the third of three rows when the other two are marked;
         * unchecking clears allSelected and the mark. toggleCheck is called after the flags
         * change.
         */
        private void onCheckChanged(CompoundButton cb, boolean isChecked) {
            if (selectionState.isInActionMode) {
                if (isChecked) {
                    gifList.get(getAdapterPosition()).setSelected(true);
                    boolean allTrue = true;
                    for (GifModel item : gifList) {
                        if (!item.isSelected()) {
                            allTrue = false;
                        }
                    }
                    if (allTrue) {
                        selectionState.allSelected = true;
                    }


                } else {
                    selectionState.allSelected = false;
                    gifList.get(getAdapterPosition()).setSelected(false);
                }

                selectionState.toggleCheck(checkBox, getAdapterPosition());
            }

        }

        /**
         * In action mode a tap flips the model's flag and mirrors it on the checkbox; when that
         * changes the checkbox state, onCheckChanged also runs and calls toggleCheck, besides the
         * call below. Outside action mode the tap goes to the listener.
         */
        private void onRowClick(View v) {
            if (selectionState.isInActionMode) {
                GifModel gifModel = gifList.get(getAdapterPosition());
                selectionState.allSelected = false;
                if (gifModel.isSelected()) {
                    gifModel.setSelected(false);
                    checkBox.setChecked(gifModel.isSelected());
                } else {
                    gifModel.setSelected(true);
                    checkBox.setChecked(gifModel.isSelected());
                }
                selectionState.toggleCheck(checkBox, getAdapterPosition());
            } else {
                listener.onItemClick(getAdapterPosition());
            }
            selectionState.allSelected = false;
        }

        private boolean onRowLongClick(View v) {
            // The listener's return value tells the view whether the long press was consumed.
            return listener.onItemLongClick(getAdapterPosition());
        }

        private void onMoreClick(View v) {
            listener.onMoreClick(getAdapterPosition());
        }
    }

    /**
     * Every callback gets the adapter position at event time, which is RecyclerView.NO_POSITION
     * (-1) for a row being removed.
     */
    public interface GifItemListener {
        void onItemClick(int position);

        void onMoreClick(int position);

        boolean onItemLongClick(int position);
    }

    @Override
    public int getItemCount() {
        Logger.log("sizeeeee      " + gifList.size());
        return gifList.size();
    }


}
