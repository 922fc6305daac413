/*
 * Lists audio files in a recycler view, one item_studio_audio row per MusicModel showing name,
 * full timestamp, and size with bitrate and duration, with a date header over the first row of
 * each day. Selection is shared between each model's selected flag and the actionModeActive and
 * allSelected fields of the AudioListFragment, which binding reads and the row handlers update
 * before calling toggleSelection. Outside action mode, taps, long presses and the more icon reach
 * StudioItemListener as adapter positions. setMusicList swaps the list and redraws every row.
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

import com.dallavan.videoeditorv2.fragment.AudioListFragment;
import com.dallavan.videoeditorv2.model.MusicModel;
import com.dallavan.videoeditorv2.utils.FileUtils;
import com.editor.video.vishimi.std.R;

import java.util.List;

public class StudioAudioAdapter extends RecyclerView.Adapter<StudioAudioAdapter.StudioAudioViewHolder> {

    /**
     * View types: 0 when the row starts a new day and shows the header, 1 otherwise.
     */
    private static final int ITEM_TYPE_VIEW = 0;
    private static final int ITEM_TYPE_VIEW_TIME = 1;

    private List<MusicModel> musicList;
    private final StudioItemListener listener;
    /**
     * The fragment holds the shared selection state; its actionModeActive and allSelected fields
     * are read and written directly from here.
     */
    private final AudioListFragment selectionState;
    private final boolean multiSelect;

    public void setMusicList(List<MusicModel> musicList) {
        this.musicList = musicList;
        notifyDataSetChanged();
    }

    public StudioAudioAdapter(List<MusicModel> musics, StudioItemListener listener, AudioListFragment selectionState, boolean multiSelect) {
        super();
        this.musicList = musics;
        this.listener = listener;
        this.selectionState = selectionState;
        this.multiSelect = multiSelect;

    }

    @NonNull
    @Override
    public StudioAudioViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // Both types inflate the same layout; the type only decides header visibility during
        // binding.
        switch (viewType) {
            case ITEM_TYPE_VIEW:
                return new StudioAudioViewHolder(layoutInflater.inflate(R.layout.item_studio_audio, null));

            case ITEM_TYPE_VIEW_TIME:
                return new StudioAudioViewHolder(layoutInflater.inflate(R.layout.item_studio_audio, null));

            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final StudioAudioViewHolder holder, int position) {

        final MusicModel music = musicList.get(position);
        // setChecked fires the listener set in the holder constructor whenever the state changes,
        // so in action mode a bind can run onCheckChanged for this row.
        holder.checkBox.setChecked(musicList.get(position).isSelected());
        holder.nameText.setText(music.getName());
        holder.timeText.setText(FileUtils.formatDate(music.getDate(), "yyyy/MM/dd HH:mm:ss"));
        // Size, bitrate with a kbps suffix and duration are joined with two spaces between each.
        holder.dateText.setText(FileUtils.formatSize(music.getSize())
                + "  " + music.getBitrate() + "kbps  "
                + FileUtils.formatDuration(music.getDuration()));


        // In action mode the checkbox takes the more icon's place.
        if (selectionState.actionModeActive) {
            if (selectionState.allSelected) {
                holder.checkBox.setChecked(musicList.get(position).isSelected());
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
                holder.firstItemText.setText(FileUtils.formatDate(music.getDate(), "yyyy/MM/dd"));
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
        // days; a null or non-numeric date throws NumberFormatException.
        final long date_present = Long.parseLong(musicList.get(position).getDate()) / (1000 * 60 * 60 * 24);

        if (position != 0) {
            date_before = Long.parseLong(musicList.get(position - 1).getDate()) / (1000 * 60 * 60 * 24);
        } else {
            // Position 0 returns the header type below before this value is ever compared.
            date_before = 0;
        }
        // A header goes where the day count changes, in either sort order. Example:
        // 172,800,000 ms before is day 2, 90,000,000 ms here is day 1, difference 1, header shown;
        // two rows on the same day give 0 and no header.
        long difference = date_before - date_present;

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
    public class StudioAudioViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private TextView timeText;
        private TextView dateText;
        private ImageView thumbView;
        private ImageView moreView;
        private CheckBox checkBox;
        private TextView firstItemText;

        public StudioAudioViewHolder(View itemView) {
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
         * unchecking clears allSelected and the mark. toggleSelection is called after the flags
         * change.
         */
        private void onCheckChanged(CompoundButton cb, boolean isChecked) {
            if (selectionState.actionModeActive) {
                if (isChecked) {
                    musicList.get(getAdapterPosition()).setSelected(true);
                    boolean allTrue = true;
                    for (MusicModel item : musicList) {
                        if (!item.isSelected()) {
                            allTrue = false;
                        }
                    }
                    if (allTrue) {
                        selectionState.allSelected = true;
                    }


                } else {
                    selectionState.allSelected = false;
                    musicList.get(getAdapterPosition()).setSelected(false);
                }

                selectionState.toggleSelection(checkBox, getAdapterPosition());
            }

        }

        /**
         * In action mode a tap flips the model's flag and mirrors it on the checkbox; when that
         * changes the checkbox state, onCheckChanged also runs and calls toggleSelection, besides
         * the call below. Outside action mode the tap goes to the listener.
         */
        private void onRowClick(View v) {
            if (selectionState.actionModeActive) {
                MusicModel musicModel = musicList.get(getAdapterPosition());
                selectionState.allSelected = false;
                if (musicModel.isSelected()) {
                    musicModel.setSelected(false);
                    checkBox.setChecked(musicModel.isSelected());
                } else {
                    musicModel.setSelected(true);
                    checkBox.setChecked(musicModel.isSelected());
                }
                selectionState.toggleSelection(checkBox, getAdapterPosition());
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
    public interface StudioItemListener {
        void onItemClick(int position);
        void onMoreClick(int position);
        boolean onItemLongClick(int position);
    }

    @Override
    public int getItemCount() {
        return musicList.size();
    }
}
