/*
 * Binds a list of MediaUpdateInfo entries to RecyclerView rows: file types 3 and 33 become audio
 * rows (view type 2), every other type a photo or video row (view type 1). Photos and videos load
 * through Glide, wrapping the path in FileModel for types 11 and 22 and passing it as given for 1
 * and 2. Each audio bind starts a thread that reads the file's duration with a MediaPlayer and
 * posts the formatted time back to the UI thread. Clicks go to a MediaItemListener by adapter
 * position, and in a grid the audio rows span the full row.
 */
package com.sys.memoir.createvent;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.support.v4.util.SparseArrayCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evnorix.mediacontroller.audioplayer.AudioControllerView;
import com.evnorix.mediacontroller.audioplayer.AudioPlayer;
import com.sys.memoir.R;
import com.sys.memoir.data.bean.MediaUpdateInfo;
import com.sys.memoir.util.CommonUtils;
import com.sys.memoir.util.FileModel;

import java.io.IOException;
import java.util.List;

/**
 * @description：创建记忆中的媒体信息（照片、视频、录音）布局
 */
public class MediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The duration thread casts it to Activity, so the context passed in must be an Activity.
     */
    private Context context;
    /**
     * Held by reference, not copied, and indexed directly by adapter position.
     */
    private List<MediaUpdateInfo> mediaList;
    private MediaItemListener listener;

    public MediaAdapter(Context context, List<MediaUpdateInfo> mediaList) {
        this.context = context;
        this.mediaList = mediaList;
    }

    private int getMediaCount() {
        return mediaList.size();
    }

    @Override
    public int getItemCount() {
        return getHeaderCount() + getFooterCount() + getMediaCount();
    }

    @Override
    public int getItemViewType(int position) {
        int fileType = mediaList.get(position).fileType;
        // For example fileType 33 gives 2 (audio row) and fileType 11 gives 1 (photo row); the
        // same test picks the span size in a grid.
        return fileType == 3 || fileType == 33 ? 2 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == 2) {
            holder = new AudioViewHolder(LayoutInflater.from(context).inflate(R.layout.event_info_audio_item, parent, false));
            // The delete button reports the position read at click time, so it reflects any moves
            // since the row was bound.
            final RecyclerView.ViewHolder audioHolder = holder;
            ((AudioViewHolder) holder).audioController.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAudioClick(audioHolder.getAdapterPosition());
                }
            });
        } else {
            holder = new PhotoViewHolder(LayoutInflater.from(context).inflate(R.layout.leaving_memoir_item, parent, false));
            // Photo clicks are wired only if a listener is already set when the holder is created;
            // a listener set later reaches only holders created after it.
            if (listener != null) {
                final RecyclerView.ViewHolder photoHolder = holder;
                ((PhotoViewHolder) holder).photoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onPhotoClick(photoHolder.getAdapterPosition());
                    }
                });
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (mediaList.size() > 0) {
            MediaUpdateInfo mediaUpdateInfo = mediaList.get(position);
            int fileType = mediaUpdateInfo.fileType;
            final String filePath = mediaUpdateInfo.filePath;
            // Types 1 and 11 show placeholderView over the loaded image, while types 2 and 22 hide
            // it.
            if (fileType == 1 || fileType == 11) {
                ((PhotoViewHolder) holder).placeholderView.setVisibility(View.VISIBLE);
                Glide.with(context)
                        .load(fileType == 11 ? new FileModel(filePath) : filePath)
                        .crossFade()
                        .into(((PhotoViewHolder) holder).photoView);
            } else if (fileType == 2 || fileType == 22) {
                ((PhotoViewHolder) holder).placeholderView.setVisibility(View.GONE);
                // The GIF check needs a query part: the text before the last '?' must end in .gif.
                // For 'x/a.gif?t=1' fUrl is 'x/a.gif' and the GIF branch runs; a path with no '?'
                // leaves fUrl null and takes the plain load.
                String fUrl = null;
                if (filePath.contains("?")) {
                    int index = filePath.lastIndexOf("?");
                    fUrl = filePath.substring(0, index);
                }
                if (fUrl != null && fUrl.endsWith(".gif")) {
                    // GIFs are decoded as animations and their source data is cached on disk.
                    Glide.with(context)
                            .load(fileType == 22 ? new FileModel(filePath) : filePath)
                            .asGif()
                            .crossFade()
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .into(((PhotoViewHolder) holder).photoView);
                } else {//其它
                    Glide.with(context)
                            .load(fileType == 22 ? new FileModel(filePath) : filePath)
                            .crossFade()
                            .into(((PhotoViewHolder) holder).photoView);
                }
            } else if (fileType == 3 || fileType == 33) {
                AudioPlayer audioPlayer = ((AudioViewHolder) holder).audioPlayer;
                final AudioControllerView controller = ((AudioViewHolder) holder).audioController;
                controller.deleteButton.setImageResource(R.drawable.audio_delete);
                audioPlayer.setUp(filePath);
                // The tag marks which file this row currently shows; it is compared when the
                // duration arrives.
                controller.timeText.setTag(filePath);
                // prepare() blocks while it reads the file, so the duration is fetched on a new
                // thread, one per audio bind, and the player is released before the UI update is
                // posted.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        MediaPlayer player = new MediaPlayer();
                        try {
                            player.setDataSource(filePath);
                            player.prepare();
                            final long duration = player.getDuration();
                            if (player != null) {
                                player.stop();
                                player.release();
                            }
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A row bound to another file since then keeps that file's time.
                                    if (filePath.equals(controller.timeText.getTag())) {
                                        controller.timeText.setText(CommonUtils.formatTime(duration));
                                    }
                                }
                            });
                        } catch (IOException e) {
                            // On a read failure the time text keeps whatever it showed before and
                            // the player is released.
                            e.printStackTrace();
                            player.release();
                        }

                    }
                }).start();
            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        // The span lookup is installed only when the RecyclerView already has a GridLayoutManager
        // at attach time; other layout managers keep their own sizing.
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Audio rows get gridLayoutManager.getSpanCount() spans; every other item takes a single
                    // span.
                    return MediaAdapter.this.getItemViewType(position) == 2 ? gridLayoutManager.getSpanCount() : 1;
                }
            });
        }
        super.onAttachedToRecyclerView(recyclerView);
    }

    public void setItemListener(MediaItemListener listener) {
        this.listener = listener;
    }

    public interface MediaItemListener {
        void onPhotoClick(int position);

        void onAudioClick(int position);
    }

    private SparseArrayCompat<View> headerViews = new SparseArrayCompat<>();

    /**
     * Header and footer counts are the sizes of their sparse arrays and are added to the media
     * count in getItemCount.
     */
    public int getHeaderCount() {
        return headerViews.size();
    }

    private SparseArrayCompat<View> footerViews = new SparseArrayCompat<>();

    public int getFooterCount() {
        return footerViews.size();
    }

    public static class PhotoViewHolder extends RecyclerView.ViewHolder {

        public ImageView photoView;
        private ImageView placeholderView;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            // Photo and video rows share one layout holding the photo_video and video_placeholder
            // views.
            photoView = (ImageView) itemView.findViewById(R.id.photo_video);
            placeholderView = (ImageView) itemView.findViewById(R.id.video_placeholder);
        }
    }

    public static class AudioViewHolder extends RecyclerView.ViewHolder {
        private AudioPlayer audioPlayer;
        private AudioControllerView audioController;

        public AudioViewHolder(View itemView) {
            super(itemView);
            audioPlayer = (AudioPlayer) itemView.findViewById(R.id.audio_player);
            // The controller is built from the context of the row's view, which the adapter
            // inflated from its own context.
            audioController = new AudioControllerView(itemView.getContext());
            // The player is bound to its controller here, so each bind can reach the controller's
            // deleteButton and timeText.
            audioPlayer.setController(audioController);
        }
    }
}
