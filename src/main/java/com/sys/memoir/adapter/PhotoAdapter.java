/*
 * Drives a photo picker grid: optional header views come first, and their take_photo_item image
 * calls onTakePhotoClick; one checkable thumbnail per path follows. Ticks flow through
 * onCheckedChanged, which updates selectedPositions and, when a listener is set, selectedInfos,
 * then hands the listener a fresh list of the current picks. Binding sets each checkbox from
 * selectedPositions with callbacks muted, then re-ticks any row whose path came in through
 * oldList, and that goes back through onCheckedChanged. Single-select mode swaps out the previous
 * pick; otherwise maxSelect caps the count.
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
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.sys.memoir.R;
import com.sys.memoir.data.bean.MediaUpdateInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements CheckBox.OnCheckedChangeListener {

    private List<String> paths;
    private int maxSelect;
    private boolean singleSelect;

    /**
     * Header views keyed by view type; the keys stay sorted, so headers appear in key order, not
     * in the order they were added.
     */
    private SparseArrayCompat<View> headerViews = new SparseArrayCompat<>();

    private OnPhotoSelectListener listener;

    /**
     * Keyed by adapter position with header rows included; for example, with one header the first
     * photo is position 1.
     */
    private SparseBooleanArray selectedPositions = new SparseBooleanArray();

    /**
     * Filled only while a listener is set; picks made before setOnPhotoSelectListener are in
     * selectedPositions but not here.
     */
    private Map<Integer, MediaUpdateInfo> selectedInfos = new HashMap<>();

    /**
     * Set while bind pushes stored state into a checkbox, so that programmatic change is not taken
     * as a user tick.
     */
    private boolean ignoreCheckChange;

    private Context context;

    private List<String> selectedPaths = new ArrayList<>();

    public PhotoAdapter(Context context, List<String> paths, List<MediaUpdateInfo> oldList, boolean singleSelect, int maxSelect) {
        this.context = context;
        this.paths = paths;
        this.maxSelect = maxSelect;
        this.singleSelect = singleSelect;
        // Earlier selections are kept only as file paths; each ticks its row the first time the row
        // is bound, not the selection maps.
        if (oldList != null) {
            for (MediaUpdateInfo mediaUpdateInfo : oldList) {
                selectedPaths.add(mediaUpdateInfo.filePath);
            }
        }
    }

    private int getPathCount() {
        return paths.size();
    }

    private boolean isHeaderPosition(int position) {
        return position < getHeaderCount();
    }

    @Override
    public int getItemCount() {
        return getHeaderCount() + getPathCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Headers use their stored keys as view types, and all photos share type 1.
        return isHeaderPosition(position) ? headerViews.keyAt(position) : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (headerViews.get(viewType) != null) {
            TakePhotoHolder takePhotoHolder = new TakePhotoHolder(headerViews.get(viewType));
            // The click is wired only when the holder is created, so the listener has to be set
            // before the header holder is made.
            if (listener != null) {
                takePhotoHolder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onTakePhotoClick();
                    }
                });
            }
            return takePhotoHolder;
        } else {
            PhotoHolder photoHolder = new PhotoHolder(LayoutInflater.from(context).inflate(R.layout.choose_photo_item, parent, false));
            photoHolder.checkBox.setOnCheckedChangeListener(this);
            return photoHolder;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The checkbox tag carries the adapter position that onCheckedChanged reads back.
        if (!isHeaderPosition(position)) {
            ((PhotoHolder) holder).checkBox.setTag(position);
            ignoreCheckChange = true;
            ((PhotoHolder) holder).checkBox.setChecked(selectedPositions.get(position, false));
            ignoreCheckChange = false;
            Glide.with(context).load(paths.get(position - getHeaderCount()))
                    .crossFade()
                    .into(((PhotoHolder) holder).imageView);
            // remove succeeds once per stored path, so an earlier pick is restored only on the
            // row's first bind; this setChecked runs with callbacks live and so counts as a real
            // selection.
            if (selectedPaths != null && selectedPaths.remove(paths.get(position - getHeaderCount()))) {
                ((PhotoHolder) holder).checkBox.setChecked(true);
            }
        }
    }

    public void addHeaderView(View view) {
        // The key is the current header count plus the view's id; for example, a second header
        // whose id is 100 gets key 101.
        headerViews.put(headerViews.size() + view.getId(), view);
    }

    public void setOnPhotoSelectListener(OnPhotoSelectListener listener) {
        this.listener = listener;
    }

    public int getHeaderCount() {
        return headerViews.size();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!ignoreCheckChange) {
            final int position = (int) buttonView.getTag();
            MediaUpdateInfo newInfo = new MediaUpdateInfo();
            newInfo.fileType = 2;
            if (isChecked) {
                if (singleSelect) {
                    // In single-select mode the old pick is dropped and its row rebound, and bind
                    // then unticks it without a callback.
                    if (selectedPositions.size() == 1) {
                        int oldPosition = selectedPositions.keyAt(0);
                        selectedPositions.clear();
                        selectedInfos.clear();
                        notifyItemChanged(oldPosition);
                    }
                } else {
                    // At the cap the tick is undone; that setChecked(false) re-enters this method
                    // with isChecked false, removes nothing, and still reports the unchanged list
                    // through onSelectionRemoved when a listener is set.
                    if (selectedPositions.size() == maxSelect) {
                        Toast.makeText(context, "你最多只能选择" + maxSelect + "张相片", Toast.LENGTH_SHORT).show();
                        buttonView.setChecked(false);
                        return;
                    }
                }
                buttonView.setChecked(true);
                selectedPositions.put(position, true);
                if (listener != null) {
                    newInfo.filePath = paths.get(position - getHeaderCount());
                    selectedInfos.put(position, newInfo);
                    List<MediaUpdateInfo> selectedList = new ArrayList<>(selectedInfos.values());
                    listener.onSelectionAdded(selectedList);
                }
            } else {
                selectedPositions.delete(position);
                if (listener != null) {
                    selectedInfos.remove(position);
                    List<MediaUpdateInfo> selectedList = new ArrayList<>(selectedInfos.values());
                    listener.onSelectionRemoved(selectedList);
                }
            }
        }
    }

    public static class TakePhotoHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;

        public TakePhotoHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.take_photo_item);
        }
    }

    public static class PhotoHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private CheckBox checkBox;

        public PhotoHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.photo_item);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
        }
    }

    public interface OnPhotoSelectListener {
        void onSelectionAdded(List<MediaUpdateInfo> selected);
        void onSelectionRemoved(List<MediaUpdateInfo> selected);
        void onTakePhotoClick();
    }
}
