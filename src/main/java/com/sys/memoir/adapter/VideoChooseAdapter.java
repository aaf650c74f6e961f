/*
 * Drives a single-choice video picker grid: header views come first, and their take_photo_item
 * image calls onRecordFinished; one checkable thumbnail with a duration label per video follows.
 * onCheckedChanged keeps at most one entry in selectedPositions. When a listener is set, it
 * reports the choice as a one-item list or, after unticking, an empty list. Binding mirrors
 * selectedPositions into each checkbox with callbacks muted, then may re-tick a row whose path
 * came in through oldList.
 */
package com.sys.memoir.adapter;

import android.content.Context;
import android.support.v4.util.SparseArrayCompat;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.sys.memoir.R;
import com.sys.memoir.data.bean.MediaUpdateInfo;
import com.sys.memoir.data.bean.VideoInfo;

import java.util.ArrayList;
import java.util.List;

public class VideoChooseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements CheckBox.OnCheckedChangeListener {

    private List<VideoInfo> videos;

    /**
     * Keys are view types and stay sorted, so a header's position follows its key order.
     */
    private SparseArrayCompat<View> headerViews = new SparseArrayCompat<>();

    private OnVideoSelectListener listener;

    /**
     * Keyed by adapter position with headers included; it holds at most one entry.
     */
    private SparseBooleanArray selectedPositions = new SparseBooleanArray();

    /**
     * The same list object is cleared, refilled and handed to the listener on every change, so a
     * listener that keeps the reference sees later changes.
     */
    private List<MediaUpdateInfo> selectedInfos = new ArrayList<>();

    /**
     * Set while bind pushes stored state into a checkbox, so that change is not treated as a user
     * tick.
     */
    private boolean ignoreCheckChange;

    private Context context;

    private List<String> selectedPaths = new ArrayList<>();

    /**
     * While true, bind ticks a row whose path came in through oldList the first time the row is
     * bound; it turns false once the user switches to another video.
     */
    private boolean restoreOldSelection = true;

    public VideoChooseAdapter(Context context, List<VideoInfo> videos, List<MediaUpdateInfo> oldList) {
        this.context = context;
        this.videos = videos;
        if (oldList != null) {
            for (MediaUpdateInfo updateInfo:oldList) {
                selectedPaths.add(updateInfo.filePath);
            }
        }
    }

    private int getVideoCount() {
        return videos.size();
    }

    private boolean isHeaderPosition(int position) {
        return position < getHeaderCount();
    }

    @Override
    public int getItemCount() {
        return getHeaderCount() + getVideoCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Headers use their keys as view types, and every video row uses type 1.
        return isHeaderPosition(position) ? headerViews.keyAt(position) : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (headerViews.get(viewType) != null) {
            TakeVideoHolder takeVideoHolder = new TakeVideoHolder(headerViews.get(viewType));
            // The record click is attached only when the header holder is created, so
            // setOnVideoSelectListener must be called before that.
            if (listener != null) {
                takeVideoHolder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onRecordFinished();
                    }
                });
            }
            return takeVideoHolder;
        } else {
            VideoHolder videoHolder = new VideoHolder(LayoutInflater.from(context).inflate(R.layout.choose_photo_item, parent, false));
            videoHolder.checkBox.setOnCheckedChangeListener(this);
            return videoHolder;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!isHeaderPosition(position)) {
            ((VideoHolder) holder).checkBox.setTag(position);
            ignoreCheckChange = true;
            ((VideoHolder) holder).checkBox.setChecked(selectedPositions.get(position, false));
            ignoreCheckChange = false;
            // Glide loads the thumbnail straight from the video file path.
            Glide.with(context).load(videos.get(position - getHeaderCount()).videoPath)
                    .crossFade()
                    .into(((VideoHolder) holder).imageView);
            ((VideoHolder) holder).durationView.setText(videos.get(position - getHeaderCount()).videoDuration);
            // Restoring goes through a live setChecked, so it runs the normal selection path and
            // reports the restored video to the listener.
            if (restoreOldSelection&&selectedPaths!=null&&selectedPaths.size()>0) {
                // remove matches each stored path once, so a restored row is ticked only on its
                // first bind.
                if (selectedPaths.remove(videos.get(position - getHeaderCount()).videoPath)) {
                    ((VideoHolder) holder).checkBox.setChecked(true);
                }
            }
        }
    }

    public void setOnVideoSelectListener(OnVideoSelectListener listener) {
        this.listener = listener;
    }

    public int getHeaderCount() {
        return headerViews.size();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!ignoreCheckChange) {
            final int position = (int) buttonView.getTag();
            MediaUpdateInfo mediaUpdateInfo = new MediaUpdateInfo();
            mediaUpdateInfo.fileType = 1;
            if (isChecked) {
                // Ticking a second video drops the first, stops any further restoring, and rebinds
                // the old row, where bind unticks it silently.
                if (selectedPositions.size() == 1) {
                    int oldPosition = selectedPositions.keyAt(0);
                    selectedPositions.clear();
                    restoreOldSelection = false;
                    notifyItemChanged(oldPosition);
                }
                selectedPositions.put(position, true);
                if (listener != null) {
                    // The reported entry has fileType 1 and the chosen video's path; for example,
                    // with one header, position 3 takes videos.get(2).
                    mediaUpdateInfo.filePath = videos.get(position - getHeaderCount()).videoPath;
                    selectedInfos.clear();
                    selectedInfos.add(mediaUpdateInfo);
                    listener.onSelectionAdded(selectedInfos);
                }
            } else {
                selectedPositions.delete(position);
                if (listener != null) {
                    // The listener hears of the removal only once no position is left, and it
                    // receives the cleared shared list.
                    if (selectedPositions.size()==0) {
                        selectedInfos.clear();
                        listener.onSelectionRemoved(selectedInfos);
                    }
                }
            }
        }
    }

    public static class TakeVideoHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;

        public TakeVideoHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.take_photo_item);
        }
    }

    public static class VideoHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private CheckBox checkBox;
        private TextView durationView;

        public VideoHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.photo_item);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
            durationView = (TextView) itemView.findViewById(R.id.video_duration);
        }
    }

    public interface OnVideoSelectListener {
        void onSelectionAdded(List<MediaUpdateInfo> newList);
        void onSelectionRemoved(List<MediaUpdateInfo> newList);
        void onRecordFinished();
    }
}
