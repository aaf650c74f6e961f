/*
 * Feeds a RecyclerView with the timeline of one person. Header rows come first, then one row per
 * entry of the events list given to the constructor; every position at or after getHeaderCount
 * maps to the event at position minus the header count. getItemViewType picks a layout from the
 * event type: 1 for a personal event with optional media, 2 for a historical event, 3 for a
 * question, and an empty row for anything else. onCreateViewHolder builds the matching holder and
 * attaches click handlers only if a listener is already set, so setListener must come first.
 * onBindViewHolder fills each row, deriving age labels from the birth year held in personInfo.
 */
package com.sys.memoir.eventlists;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.SparseArrayCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.sys.memoir.R;
import com.sys.memoir.data.bean.PersonEventList;
import com.sys.memoir.data.bean.PersonInfo;
import com.sys.memoir.util.CommonUtils;
import com.sys.memoir.util.FileModel;

import java.util.List;

import jp.wasabeef.glide.transformations.BlurTransformation;
import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class EventListsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Keys are the header view types built in addHeaderView; values are the header views
     * themselves.
     */
    private SparseArrayCompat<View> headerViews = new SparseArrayCompat<>();
    private SparseArrayCompat<View> footerViews = new SparseArrayCompat<>();
    /**
     * Feeds the header and the birth year used for ages. It stays null until setPersonInfo, and
     * until then headers bind nothing and every age is computed as if the birth year were unknown.
     */
    private PersonInfo.DataBean personInfo;
    /**
     * Held as the reference the caller passed in, so the caller's later changes to the list show
     * up after a notify call.
     */
    private List<PersonEventList> events;
    private Context context;
    private EventActionListener listener;
    /**
     * Pixel radius read once in the constructor and reused for the rounded corners of every loaded
     * image.
     */
    private final int cornerRadius;

    public EventListsAdapter(Context context, List<PersonEventList> events) {
        this.context = context;
        this.events = events;
        cornerRadius = context.getResources().getDimensionPixelOffset(R.dimen.cornerRadius);
    }

    /**
     * Wraps a header view from addHeaderView rather than an inflated layout, so that view must
     * contain the cover, avatar and nickName ids.
     */
    public static class PersonViewHolder extends RecyclerView.ViewHolder {
        private ImageView cover;
        private ImageView avatar;
        private TextView nickName;

        public PersonViewHolder(View itemView) {
            super(itemView);

            this.cover = (ImageView) itemView.findViewById(R.id.cover);
            this.avatar = (ImageView) itemView.findViewById(R.id.avatar);
            this.nickName = (TextView) itemView.findViewById(R.id.nickName);
        }
    }

    /**
     * Holder for a type 1 row. Its year and ageLayout views are passed to the time label helpers.
     */
    public static class CharacterViewHolder extends RecyclerView.ViewHolder {
        private FrameLayout container;
        private TextView age;
        private TextView ageName;
        private TextView title;
        private TextView time;
        private TextView content;
        private ImageView image;
        private LinearLayout audioLayout;
        private TextView audioTime;
        private ImageView videoPlaceholder;
        private TextView year;
        private RelativeLayout ageLayout;

        public CharacterViewHolder(View itemView) {
            super(itemView);

            this.container = (FrameLayout) itemView.findViewById(R.id.character_memoirs_item);
            this.age = (TextView) itemView.findViewById(R.id.age);
            this.ageName = (TextView) itemView.findViewById(R.id.ageName);
            this.title = (TextView) itemView.findViewById(R.id.title);
            this.time = (TextView) itemView.findViewById(R.id.time);
            this.content = (TextView) itemView.findViewById(R.id.content);
            this.image = (ImageView) itemView.findViewById(R.id.imageView);
            this.audioLayout = (LinearLayout) itemView.findViewById(R.id.audio_ll);
            this.audioTime = (TextView) itemView.findViewById(R.id.audio_time);
            this.videoPlaceholder = (ImageView) itemView.findViewById(R.id.video_placeholder);
            this.year = (TextView) itemView.findViewById(R.id.year);
            this.ageLayout = (RelativeLayout) itemView.findViewById(R.id.ageRl);
        }
    }

    /**
     * Holder for a type 2 row. It has no year or ageLayout view, so the helpers get null for those
     * and change only age and ageName.
     */
    public static class HistoricalViewHolder extends RecyclerView.ViewHolder {
        private TextView age;
        private TextView ageName;
        private TextView time;
        private TextView content;
        private ImageView image;

        public HistoricalViewHolder(View itemView) {
            super(itemView);
            this.age = (TextView) itemView.findViewById(R.id.age);
            this.ageName = (TextView) itemView.findViewById(R.id.ageName);
            this.time = (TextView) itemView.findViewById(R.id.time);
            this.content = (TextView) itemView.findViewById(R.id.content);
            this.image = (ImageView) itemView.findViewById(R.id.imageView);
        }
    }

    /**
     * Holder for a type 3 row; this adapter sets no handler on addEventButton.
     */
    public static class QuestionViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout questionItem;
        private ImageButton addEventButton;
        private TextView title;

        public QuestionViewHolder(View itemView) {
            super(itemView);
            this.questionItem = (LinearLayout) itemView.findViewById(R.id.question_memoirs_item);
            this.addEventButton = (ImageButton) itemView.findViewById(R.id.addEvent);
            this.title = (TextView) itemView.findViewById(R.id.title);
        }
    }

    /**
     * A header position returns the key stored at that index of headerViews. For example, with one
     * header of id 7 the key is 0 + 7, so position 0 returns 7 and position 1 returns the type of
     * events.get(0).
     */
    @Override
    public int getItemViewType(int position) {
        int itemViewType;
        if (isHeaderPosition(position)) {
            itemViewType = headerViews.keyAt(position);
        } else {
            switch (events.get(position - getHeaderCount()).eventType) {
                case 1:
                    itemViewType = 1;
                    break;
                case 2:
                    itemViewType = 2;
                    break;
                case 3:
                    itemViewType = 3;
                    break;
                default:
                    itemViewType = 0;
            }
        }
        return itemViewType;
    }

    private boolean isHeaderPosition(int position) {
        return position < getHeaderCount();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // Header types are checked before event types, so a header key must differ from 0 to 3 or
        // event rows of that type would get the header holder.
        if (headerViews.get(viewType) != null) {
            holder = new PersonViewHolder(headerViews.get(viewType));
            // Handlers are attached only when a holder is created; holders that already exist keep
            // working without a listener if it is set later.
            if (listener != null) {
                ((PersonViewHolder) holder).avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onPersonClick(personInfo);
                    }
                });
            }
        } else {
            // Type 0, or any type not listed, gets an empty view that onBindViewHolder leaves
            // unbound, so the row takes no space.
            switch (viewType) {
                case 1: {
                    holder = new CharacterViewHolder(LayoutInflater.from(context).inflate(R.layout.character_memoirs_item, parent, false));
                    final RecyclerView.ViewHolder viewHolder = holder;
                    if (listener != null) {
                        ((CharacterViewHolder) holder).container.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The position is read at click time, not when the holder is
                                // created, because a holder is reused for other rows. Subtracting
                                // the header count turns it into an index into events.
                                listener.onEventClick(viewHolder.getAdapterPosition() - getHeaderCount());
                            }
                        });
                        ((CharacterViewHolder) holder).container.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                int position = viewHolder.getAdapterPosition() - getHeaderCount();
                                listener.onEventLongClick(events.get(position).eventId,
                                        viewHolder.getAdapterPosition() - getHeaderCount());
                                return true;
                            }
                        });
                    }
                    break;
                }

                case 2: {
                    // Historical rows get no click handlers.
                    holder = new HistoricalViewHolder(LayoutInflater.from(context).inflate(R.layout.event_list_historical, parent, false));
                    break;
                }

                case 3: {
                    holder = new QuestionViewHolder(LayoutInflater.from(context).inflate(R.layout.event_list_question, parent, false));
                    final RecyclerView.ViewHolder viewHolder = holder;
                    if (listener != null) {
                        ((QuestionViewHolder) holder).questionItem.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The question's id and title are read from the current event at
                                // click time, for the same reuse reason as in type 1 rows.
                                int position = viewHolder.getAdapterPosition() - getHeaderCount();
                                PersonEventList event = events.get(position);
                                listener.onQuestionClick(event.eventId, event.eventTitle);
                            }
                        });
                    }
                    break;
                }

                default:
                    holder = new RecyclerView.ViewHolder(new View(context)) {
                    };
            }
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isHeaderPosition(position)) {
            String headUrl = null;
            String backDropUrl = null;

            // Without personInfo the header is left as it was last bound.
            if (personInfo != null) {
                if (personInfo.resource != null) {
                    headUrl = personInfo.resource.urlToken;
                }
                if (personInfo.fmResource != null) {
                    backDropUrl = personInfo.fmResource.urlToken;
                }

                // The avatar is loaded only for a non-empty URL, showing default_avatar while it
                // loads; otherwise the view keeps its current image.
                if (!TextUtils.isEmpty(headUrl)) {
                    Glide.with(context).load(new FileModel(headUrl))
                            .placeholder(R.drawable.default_avatar)
                            .dontAnimate()
                            .into(((PersonViewHolder) holder).avatar);
                }

                // The backdrop is blurred with the same settings as the default cover, so the
                // header looks alike with or without a backdrop.
                if (!TextUtils.isEmpty(backDropUrl)) {
                    Glide.with(context).load(new FileModel(backDropUrl))
                            .crossFade()
                            .bitmapTransform(new Transformation[]{new BlurTransformation(context, 12, 16)})
                            .into(((PersonViewHolder) holder).cover);
                } else {
                    Glide.with(context).load(Integer.valueOf(R.drawable.default_cover))
                            .crossFade()
                            .bitmapTransform(new Transformation[]{new BlurTransformation(context, 12, 16)})
                            .into(((PersonViewHolder) holder).cover);
                }

                String surname = personInfo.surname;
                String givenname = personInfo.name;

                // The appellation is used only when both name parts are empty; otherwise the parts
                // are joined with no space, e.g. surname X and name Y show XY.
                if (TextUtils.isEmpty(surname) && TextUtils.isEmpty(givenname)) {
                    ((PersonViewHolder) holder).nickName.setText(personInfo.appellation);
                } else {
                    ((PersonViewHolder) holder).nickName.setText(surname + givenname);
                }
            }
        } else {
            // The holder's own type is used, which is the value getItemViewType returned for this
            // position.
            int viewType = holder.getItemViewType();
            
            PersonEventList event = events.get(position - getHeaderCount());
            int dateType = event.eventDateType;
            // -1 means the event has no resource. Type 1 rows then hide the image, audio and video
            // views.
            int resourceType = -1;
            PersonEventList.ResourceBean resourceInfo = event.resource;
            if (resourceInfo != null){
                resourceType = resourceInfo.fileType;
            }

            // Stays 0 unless personInfo exists and its birthDateType is 2, 3 or 4. formatYear must
            // then return a plain number, or parseInt throws. 0 means the birth year is unknown,
            // so bindAgeLabel shows the event's year without an age.
            int birthday = 0;
            if (personInfo != null) {
                switch (personInfo.birthDateType) {
                    case 2:
                    case 3:
                    case 4:
                        birthday = Integer.parseInt(CommonUtils.formatYear(personInfo.birthday, false));
                        break;
                }
            }

            // Type 0 matches no case, so its empty view stays unbound.
            switch (viewType) {

                case 1: {

                    TextView age = ((CharacterViewHolder) holder).age;
                    TextView ageName = ((CharacterViewHolder) holder).ageName;
                    TextView time = ((CharacterViewHolder) holder).time;
                    TextView title = ((CharacterViewHolder) holder).title;
                    TextView content = ((CharacterViewHolder) holder).content;
                    TextView audioTime = ((CharacterViewHolder) holder).audioTime;
                    TextView year = ((CharacterViewHolder) holder).year;
                    
                    // Set before bindTimeLabel, which may hide this view again.
                    year.setText(CommonUtils.formatYear(event.eventDate, false));

                    ImageView image = ((CharacterViewHolder) holder).image;
                    ImageView videoPlaceholder = ((CharacterViewHolder) holder).videoPlaceholder;
                    LinearLayout audioLayout = ((CharacterViewHolder) holder).audioLayout;

                    // Date type 1 puts the decade in the age box; date types 2 to 4 compute an age
                    // from the event year.
                    bindTimeLabel(event, dateType, birthday, age, ageName, ((CharacterViewHolder) holder).ageLayout, year);

                    //根据类型加载图片音频或不显示
                    if (resourceType != -1) {
                        // File type 1 shows the image with the video placeholder, 2 the image
                        // alone, 3 the audio bar with its duration. Any other file type changes no
                        // visibility, so the row keeps whatever the recycled holder showed before.
                        switch (resourceType) {
                            case 1:
                                audioLayout.setVisibility(View.GONE);
                                image.setVisibility(View.VISIBLE);

                                videoPlaceholder.setVisibility(View.VISIBLE);
                                loadResourceImage(resourceInfo, image);
                                break;
                            case 2:
                                audioLayout.setVisibility(View.GONE);
                                image.setVisibility(View.VISIBLE);

                                videoPlaceholder.setVisibility(View.GONE);
                                loadResourceImage(resourceInfo, image);
                                break;
                            case 3:
                                image.setVisibility(View.GONE);
                                audioLayout.setVisibility(View.VISIBLE);

                                videoPlaceholder.setVisibility(View.GONE);
                                // The duration is scaled from seconds to milliseconds, e.g. 95
                                // becomes 95000. The cast to long comes before the multiply, so
                                // the product cannot overflow an int.
                                audioTime.setText(CommonUtils.formatDuration((long)event.resource.duration * 1000));
                                break;
                        }
                    } else {
                        audioLayout.setVisibility(View.GONE);
                        image.setVisibility(View.GONE);
                        videoPlaceholder.setVisibility(View.GONE);
                    }

                    // The time text follows the event's date type: decade, year, year and month or
                    // short date.
                    bindTextByType(dateType, time, event.eventDecade + "年代", event.eventYear + "年", CommonUtils.formatYearMonth(event.eventDate, true), CommonUtils.formatShortDate(event.eventDate, true));

                    title.setText(event.eventTitle);
                    // Content is hidden when empty and shown again otherwise, so a recycled holder
                    // never shows an earlier event's text.
                    if (TextUtils.isEmpty(event.eventContent)) {
                        content.setVisibility(View.GONE);
                    } else {
                        content.setVisibility(View.VISIBLE);
                        content.setText(event.eventContent);
                    }

                    break;
                }

                case 2: {
                    TextView age = ((HistoricalViewHolder) holder).age;
                    TextView ageName = ((HistoricalViewHolder) holder).ageName;
                    TextView time = ((HistoricalViewHolder) holder).time;
                    TextView content = ((HistoricalViewHolder) holder).content;

                    // Historical rows always pass date type 4, so the age comes from the event
                    // year whatever eventDateType holds. The null ageLayout and year mean only age
                    // and ageName change.
                    time.setText(CommonUtils.formatYear(event.eventDate, true));
                    content.setText(event.eventTitle);

                    bindTimeLabel(event, 4, birthday, age, ageName, null,null);

                    ImageView image = ((HistoricalViewHolder) holder).image;
                    // With no resource the image view is not touched. With one, the frame capture
                    // is masked with a color filter, center cropped and rounded on its left
                    // corners only, with a plain color shown while loading.
                    if (resourceInfo != null) {
                        image.setColorFilter(ContextCompat.getColor(context,R.color.maskColor2));
                        Glide.with(context).load(new FileModel(resourceInfo.urlFrameCapture))
                                .placeholder(R.color.textColor5)
                                .bitmapTransform(new Transformation[]{new CenterCrop(context),
                                        new RoundedCornersTransformation(context, cornerRadius, 0, RoundedCornersTransformation.CornerType.LEFT)})
                                .dontAnimate().into(image);
                    }
                    break;
                }

                case 3: {
                    TextView title = ((QuestionViewHolder) holder).title;
                    // Question rows show only the title.
                    title.setText(event.eventTitle);

                    break;
                }
            }
        }
    }

    /**
     * Shows the person's age in the event year. Both years are plain numbers, e.g. birthday 1950
     * and event 1978 give "28" followed by the age suffix. A birthday of 0 (unknown) shows the
     * event year alone, as for an event before the birth.
     */
    private void bindAgeLabel(int birthday, TextView age, TextView ageName, int eventDate, RelativeLayout ageLayout, TextView year){
        // Visibility and backgrounds are reset first because holders are recycled, and an earlier
        // bind may have hidden the year or changed the age box background.
        if (ageLayout != null) {
            ageLayout.setVisibility(View.VISIBLE);
            ageLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.time_line_age_tv_bg_tl));
        }
        if (year != null) {
            year.setVisibility(View.VISIBLE);
            year.setBackground(ContextCompat.getDrawable(context, R.drawable.time_line_year_tv_bg_bl));
        }
        if (birthday != 0 && eventDate > birthday) {
            age.setText((eventDate - birthday) + "");
            ageName.setVisibility(View.VISIBLE);
            ageName.setText("岁");
            age.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        } else if (birthday == 0 || eventDate < birthday) {
            if (year != null) {
                year.setVisibility(View.GONE);
                ageLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.time_line_age_tv_bg));
                age.setText(eventDate + "");
                ageName.setVisibility(View.VISIBLE);
                ageName.setText("");
                age.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            } else {
                age.setText(eventDate + "");
                ageName.setVisibility(View.VISIBLE);
                ageName.setText("");
                age.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            }

        } else {
            age.setText("出生");
            age.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            ageName.setVisibility(View.GONE);
        }

        // Runs on every path and sets the suffix back to 12sp, undoing the 10sp that the decade
        // case of bindTimeLabel can set.
        ageName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    }

    private void bindTimeLabel(PersonEventList event, int dateType, int birthday, TextView age, TextView ageName, RelativeLayout ageLayout, TextView year) {
        // Any date type other than 1 to 4 leaves the age labels as the recycled holder had them.
        switch (dateType) {
            case 1:
                // With a year view the decade goes into the age box with the plain background.
                // This branch also needs ageLayout, which type 1 rows pass together with year.
                if (year != null){
                    year.setVisibility(View.GONE);
                    age.setVisibility(View.VISIBLE);
                    ageLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.time_line_age_tv_bg));
                    age.setText(event.eventDecade + "");
                    ageName.setVisibility(View.VISIBLE);
                    ageName.setText("");
                    age.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                } else {
                    age.setText(event.eventDecade + "");
                    ageName.setVisibility(View.VISIBLE);
                    ageName.setText("年代");
                    age.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    ageName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                }

                break;
            case 2:
            case 3:
            case 4:
                // formatYear with false must return a plain number, or parseInt throws
                // NumberFormatException.
                int eventDate = Integer.parseInt(CommonUtils.formatYear(event.eventDate, false));
                bindAgeLabel(birthday, age, ageName, eventDate, ageLayout, year);
                break;
        }
    }

    /**
     * Type 1 shows the decade, type 2 the year, type 3 the year and month and type 4 the short
     * date. Any other value sets no text.
     */
    private void bindTextByType(int dateType, TextView time, String decade, String year, String yearMonth, String shortDate) {
        switch (dateType) {
            case 1:
                time.setText(decade);
                break;
            case 2:
                time.setText(year);
                break;
            case 3:
                time.setText(yearMonth);
                break;
            case 4:
                time.setText(shortDate);
                break;
        }
    }

    /**
     * Sizes the image so its longer side is 200dp and the shorter side keeps the aspect ratio. For
     * example, if 200dp is 400px, a 1600 by 900 image gets 400 wide and 400 * 900 / 1600 = 225
     * high. Multiplying before dividing keeps precision, though integer division still truncates.
     * Equal sides, including 0 by 0, take the square branch, so no division by zero happens.
     */
    private void loadResourceImage(PersonEventList.ResourceBean resourceInfo, ImageView image){
        if (resourceInfo.width > resourceInfo.height) {
            ViewGroup.LayoutParams layoutParams = image.getLayoutParams();

            //设置图片宽度
            layoutParams.width = Math.round(CommonUtils.dpToPx(200, context));
            //高度按比例计算
            layoutParams.height = layoutParams.width * resourceInfo.height / resourceInfo.width;

            image.setLayoutParams(layoutParams);
        } else if (resourceInfo.width < resourceInfo.height) {
            ViewGroup.LayoutParams layoutParams = image.getLayoutParams();

            //设置图片高度
            layoutParams.height = Math.round(CommonUtils.dpToPx(200, context));
            layoutParams.width = layoutParams.height * resourceInfo.width / resourceInfo.height;

            image.setLayoutParams(layoutParams);
        } else {
            ViewGroup.LayoutParams layoutParams = image.getLayoutParams();

            layoutParams.width = Math.round(CommonUtils.dpToPx(200, context));
            layoutParams.height = Math.round(CommonUtils.dpToPx(200, context));

            image.setLayoutParams(layoutParams);
        }

        // Must be non-null, since contains is called on it.
        String resourceUrl = resourceInfo.urlFrameCapture;

        String gifUrl = null;
        // The query string is cut at the last "?" before the extension is checked, e.g. a.gif?x=1
        // becomes a.gif. A URL with no "?" is never treated as a GIF.
        if (resourceUrl.contains("?")){
            gifUrl = resourceUrl.substring(0, resourceUrl.lastIndexOf("?"));
        }

        // GIFs load as GIFs from the source cache with no corner rounding; all other images get
        // rounded corners on every side.
        if (gifUrl != null && gifUrl.endsWith(".gif")){
            Glide.with(context).load(new FileModel(resourceUrl))
                    .asGif().dontAnimate().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(image);
        } else {
            Glide.with(context).load(new FileModel(resourceUrl))
                    .bitmapTransform(new Transformation[]{new RoundedCornersTransformation(context, cornerRadius, 0, RoundedCornersTransformation.CornerType.ALL)})
                    .dontAnimate().into(image);
        }
    }

    @Override
    public int getItemCount() {
        // Headers plus events.
        return getHeaderCount() + getEventCount();
    }

    private int getEventCount() {
        return events.size();
    }

    public void addHeaderView(View header) {
        // The key is the current header count plus the view id; for example, ids 300 and then 100
        // give keys 300 and 101. keyAt walks keys in ascending order, so headers appear in key
        // order, and 101 comes first here.
        headerViews.put(headerViews.size() + header.getId(), header);
    }

    /**
     * Every row is rebound, not just the header, because event rows also derive ages from the
     * birth year.
     */
    public void setPersonInfo(PersonInfo.DataBean personInfo) {
        this.personInfo = personInfo;
        notifyDataSetChanged();
    }

    /**
     * Must be called before the rows are created, since handlers are attached only in
     * onCreateViewHolder.
     */
    public void setListener(EventActionListener listener) {
        this.listener = listener;
    }

    /**
     * The positions passed in are indexes into events, with the header count already subtracted.
     */
    public interface EventActionListener {
        void onEventClick(int position);

        void onEventLongClick(String id, int position);

        void onQuestionClick(String id, String title);

        void onPersonClick(PersonInfo.DataBean personInfo);
    }

    public int getHeaderCount() {
        return headerViews.size();
    }
}
