/*
 * Feeds the event detail list. The first positions hold registered header views, which show the
 * event's title, date, video, audio and text; the remaining positions show the photos in dataList,
 * each sized from its stored dimensions and loaded with Glide. A header position uses its key in
 * headerViews as its view type, which lets onCreateViewHolder hand back that same header view
 * instead of inflating one. Data positions use type 0 and get an inflated photo item. dataList and
 * eventData come from the caller, which fills them and then calls setEventData and
 * notifyDataSetChanged to refresh.
 */
package com.sys.memoir.eventinfo;

import android.app.Activity;
import android.content.Context;
import android.support.v4.util.SparseArrayCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evnorix.mediacontroller.audioplayer.AudioControllerView;
import com.evnorix.mediacontroller.audioplayer.AudioPlayer;
import com.evnorix.mediacontroller.videoplayer.VideoController;
import com.evnorix.mediacontroller.videoplayer.VideoPlayer;
import com.sys.memoir.R;
import com.sys.memoir.data.bean.EventInfo;
import com.sys.memoir.util.CommonUtils;
import com.sys.memoir.util.FileModel;

import java.util.List;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class EventInfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<EventInfo.DataBean.ListBean> dataList;
    private EventInfo.DataBean eventData;
    private SparseArrayCompat<View> headerViews = new SparseArrayCompat<>();
    private SparseArrayCompat<View> footerViews = new SparseArrayCompat<>();
    /**
     * Widest a photo may be drawn, in pixels: the screen width minus 36dp.
     */
    private int maxImageWidth;
    /**
     * Screen density, used to turn a photo's stored width and height into pixels.
     */
    private float density;
    private final int cornerRadius;

    public EventInfoAdapter(Context context, EventInfo.DataBean eventData, List<EventInfo.DataBean.ListBean> dataList) {
        this.context = context;
        this.dataList = dataList;
        this.eventData = eventData;
        // The context is cast to Activity to read the display metrics, so a context that is not an
        // Activity throws ClassCastException here.
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        this.maxImageWidth = Math.round(dm.widthPixels - CommonUtils.dpToPx(36, context));
        this.density = dm.density;
        cornerRadius = context.getResources().getDimensionPixelOffset(R.dimen.cornerRadius);
    }

    private int getDataCount() {
        return dataList.size();
    }

    private boolean isHeaderPosition(int position) {
        return position < getHeaderCount();
    }

    @Override
    public int getItemCount() {
        // Header positions come first, then one position per photo in dataList.
        return getHeaderCount() + getDataCount() + getFooterCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            // A header's type is the key addHeaderView stored, so a first header whose id is 5
            // reports type 5.
            return headerViews.keyAt(position);
        }
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A type found among headerViews is a header key, so the stored view itself is wrapped.
        // Any other type, including the 0 used by data positions, gets a fresh photo item.
        if (headerViews.get(viewType) != null) {
            return new ContentViewHolder(headerViews.get(viewType));
        }
        return new ImageViewHolder(LayoutInflater.from(context).inflate(R.layout.event_info_photo_item,
                parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (isHeaderPosition(position)) {
            // The title is only ever made visible, never hidden, so an empty title keeps whatever
            // visibility the layout gave it.
            String eventTitle = eventData.eventTitle;
            if (!TextUtils.isEmpty(eventTitle)) {
                ((ContentViewHolder)holder).titleView.setVisibility(View.VISIBLE);
                ((ContentViewHolder)holder).titleView.setText(eventTitle);
            }
            int eventDateType = eventData.eventDateType;
            ((ContentViewHolder)holder).timeView.setVisibility(View.VISIBLE);
            // 1 shows a decade, 2 a year, 3 year and month, 4 a full date. Any other value leaves
            // timeView visible with its previous text.
            switch (eventDateType) {

                case 1:
                    ((ContentViewHolder)holder).timeView.setText("时间：" + eventData.eventDecade + "年代");
                    break;

                case 2:
                    ((ContentViewHolder)holder).timeView.setText("时间："
                            + CommonUtils.formatYear(eventData.eventDate, true));
                    break;

                case 3:
                    ((ContentViewHolder)holder).timeView.setText("时间："
                            + CommonUtils.formatYearMonth(eventData.eventDate, true));
                    break;

                case 4:
                    ((ContentViewHolder)holder).timeView.setText("时间："
                            + CommonUtils.formatYearMonthDay(eventData.eventDate, true));
                    break;

            }

            List<EventInfo.DataBean.ListBean> videoAudioList = eventData.list;
            EventInfo.DataBean.ListBean videoInfo = null;
            EventInfo.DataBean.ListBean audioInfo = null;
            // The loop keeps the last item of each kind: fileType 1 for video and fileType 3 for
            // audio. The fileType 2 items are the ones the fragment copies into dataList as photo
            // rows.
            if (videoAudioList != null && videoAudioList.size() > 0) {
                for (EventInfo.DataBean.ListBean item:eventData.list) {
                    if (item.fileType == 1) {
                        videoInfo = item;
                    }
                    if (item.fileType == 3) {
                        audioInfo = item;
                    }
                }

                if (videoInfo != null) {
                    ((ContentViewHolder) holder).videoPlayer.setVisibility(View.VISIBLE);
                    ((ContentViewHolder) holder).videoController.setImage(videoInfo.urlFrameCapture);
                    ((ContentViewHolder) holder).videoPlayer.setUp(videoInfo.urlToken, null);
                }

                if (audioInfo != null) {
                    AudioPlayer audioPlayer = ((ContentViewHolder) holder).audioPlayer;
                    AudioControllerView audioController = ((ContentViewHolder) holder).audioController;
                    audioPlayer.setVisibility(View.VISIBLE);
                    // duration is scaled by 1000 before formatDuration, so 2.5 becomes 2500.
                    audioController.timeText.setText(
                            CommonUtils.formatDuration((long) (audioInfo.duration * 1000.0)));
                    audioPlayer.setUp(audioInfo.urlToken);
                }

                // Event text is shown whenever eventContent is set; the branch below shows it too
                // for an event with an empty or null list.
                if (!TextUtils.isEmpty(eventData.eventContent)) {

                    ((ContentViewHolder) holder).contentView.setVisibility(View.VISIBLE);
                    ((ContentViewHolder) holder).contentView.setText(eventData.eventContent);
                }

            } else {
                ((ContentViewHolder) holder).videoPlayer.setVisibility(View.GONE);
                ((ContentViewHolder) holder).audioPlayer.setVisibility(View.GONE);
                ((ContentViewHolder) holder).contentView.setVisibility(
                        TextUtils.isEmpty(eventData.eventContent) ? View.GONE : View.VISIBLE);
                ((ContentViewHolder) holder).contentView.setText(eventData.eventContent);
            }

        } else if (dataList != null) {
            ImageView imageView = ((ImageViewHolder)holder).imageView;

            // Data rows start after the headers, so with one header, position 1 reads dataList
            // index 0.
            EventInfo.DataBean.ListBean imageInfo = dataList.get(position - getHeaderCount());

            // Stored dimensions are scaled by density, so 300 by 200 at density 3 gives 900 by 600
            // pixels.
            int imageWidth = Math.round(imageInfo.width * density);
            int imageHeight = Math.round(imageInfo.height * density);

            //对图片大小进行缩放
            if (imageWidth > maxImageWidth) {
                // A photo that is too wide is drawn at maxImageWidth with its height kept in
                // proportion. With a 972px limit, a 1200 by 600 photo gets scale 0.5 and becomes
                // 972 by 486.
                float scale;
                if (imageWidth >= imageHeight) {
                    scale = (float)imageHeight / imageWidth;
                } else {
                    scale = (float)imageHeight / imageWidth;
                }
                ViewGroup.LayoutParams imageParams = imageView.getLayoutParams();
                imageParams.width = maxImageWidth;
                imageParams.height = Math.round(imageParams.width * scale);
                imageView.setLayoutParams(imageParams);
            } else {
                // A photo within the limit is drawn at its density-scaled size and is never
                // enlarged.
                ViewGroup.LayoutParams imageParams = imageView.getLayoutParams();
                imageParams.width = imageWidth;
                imageParams.height = imageHeight;
                imageView.setLayoutParams(imageParams);
            }

            String url = imageInfo.urlToken;
            // fileName stays null for a URL without '?', so only URLs with a query can take the
            // GIF path. The extension is checked on the part before the last '?'.
            String fileName = null;
            if (url.contains("?")) {
                fileName = url.substring(0, url.lastIndexOf("?"));
            }

            if (fileName != null && fileName.endsWith(".gif")) {
                // GIFs are loaded as animations without rounded corners, and
                // DiskCacheStrategy.SOURCE caches the fetched source data.
                Glide.with(context)
                        .load(new FileModel(url))
                        .asGif()
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(imageView);
            } else {
                // Other images get all four corners rounded by cornerRadius, and dontAnimate skips
                // Glide's fade-in.
                Glide.with(context)
                        .load(new FileModel(url))
                        .bitmapTransform(new Transformation[]{new RoundedCornersTransformation(context, cornerRadius, 0,
                                RoundedCornersTransformation.CornerType.ALL)})
                        .dontAnimate()
                        .into(imageView);
            }
        }
    }

    public void addHeaderView(View view) {
        // The key is the current header count plus the view's id, and it doubles as the view type.
        // getItemViewType and onCreateViewHolder both depend on it, so a first header with id 5 is
        // stored under 5.
        headerViews.put(headerViews.size() + view.getId(), view);
    }

    public int getHeaderCount() {
        return headerViews.size();
    }

    public int getFooterCount() {
        return footerViews.size();
    }

    public void setEventData(EventInfo.DataBean eventData) {
        // This only swaps the reference; callers must notify the adapter for the header to redraw.
        this.eventData = eventData;
    }

    public static class ImageViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;

        public ImageViewHolder(View itemView) {
            super(itemView);

            imageView = (ImageView) itemView.findViewById(R.id.imageView);
        }
    }

    /**
     * An inner class rather than a static one, because its constructor needs the adapter's context
     * to build a VideoController and an AudioControllerView for each holder.
     */
    public class ContentViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;
        private TextView timeView;
        private TextView contentView;

        private VideoPlayer videoPlayer;
        private VideoController videoController;

        private AudioPlayer audioPlayer;
        private AudioControllerView audioController;

        public ContentViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.title);
            timeView = (TextView) itemView.findViewById(R.id.time);
            contentView = (TextView) itemView.findViewById(R.id.content);

            videoPlayer = (VideoPlayer) itemView.findViewById(R.id.video_player);
            videoController = new VideoController(context);
            videoPlayer.setController(videoController);

            audioPlayer = (AudioPlayer) itemView.findViewById(R.id.audio_player);
            audioController = new AudioControllerView(context);
            audioPlayer.setController(audioController);
        }
    }
}
