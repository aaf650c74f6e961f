/*
 * Feeds a RecyclerView with header views, then one card per memoir, then footer views. When the
 * memoir list is empty, a single placeholder card takes the memoir slot, so the layout always has
 * at least one card, and tapping it starts the add flow instead of opening an item. The list
 * object is held by reference: its owner changes it and then calls removeMemoir or a notify
 * method. Every count and position lookup reads the list's current size. Card clicks and long
 * clicks are reported through MemoirsListener, which must be set before holders are created.
 */
package com.sys.memoir.main;

import android.content.Context;
import android.support.v4.util.SparseArrayCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.sys.memoir.R;
import com.sys.memoir.data.bean.MemoirsList;
import com.sys.memoir.util.FileModel;

import java.util.List;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class MemoirsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<MemoirsList> memoirs;
    private MemoirsListener listener;
    /**
     * Header and footer views, keyed by the view type returned for them. SparseArrayCompat keeps
     * keys sorted, so keyAt orders these views by key, not by the order they were added.
     */
    private SparseArrayCompat<View> headerViews = new SparseArrayCompat<>();
    private SparseArrayCompat<View> footerViews = new SparseArrayCompat<>();
    private int cornerRadius;

    public static class ItemHolder extends RecyclerView.ViewHolder{
        private CardView cardView;
        private ImageView coverView;
        private TextView titleView;
        private TextView storyCountView;
        private ImageView avatarView;

        public ItemHolder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.memoirs_item_cardView);
            coverView = (ImageView) itemView.findViewById(R.id.cover);
            titleView = (TextView) itemView.findViewById(R.id.title);
            storyCountView = (TextView) itemView.findViewById(R.id.story_count);
            avatarView = (ImageView) itemView.findViewById(R.id.avatar);
        }
    }

    public static class FooterHolder extends RecyclerView.ViewHolder{
        private CardView cardView;

        public FooterHolder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.memoirs_footer_item_cardView);
        }
    }

    public static class EmptyHolder extends RecyclerView.ViewHolder{

        public EmptyHolder(View itemView) {
            super(itemView);
        }
    }

    public interface MemoirsListener{
        void onAddClick();
        void onItemClick(int position);
        void onRequestDelete(int position, String personId);
    }

    public MemoirsAdapter(Context context, List<MemoirsList> memoirs) {
        this.context = context;
        this.memoirs = memoirs;
        cornerRadius = context.getResources().getDimensionPixelOffset(R.dimen.cornerRadius);
    }

    /**
     * Number of slots for memoir cards: the list size, or 1 when the list is empty so the
     * placeholder card has a slot. For example, 0 memoirs give 1 slot and 3 memoirs give 3.
     */
    private int getMemoirCount() {
        return memoirs.size()==0?1:memoirs.size();
    }

    private boolean isHeaderPosition(int position) {
        return position < getHeaderCount();
    }

    /**
     * Everything after the headers and the memoir slots is footer. With 1 header and 3 memoirs,
     * position 0 is the header, positions 1 to 3 are cards and position 4 is the footer.
     */
    private boolean isFooterPosition(int position) {
        return position >= (getHeaderCount() + getMemoirCount());
    }

    /**
     * The total always includes the memoir slot count, so an empty list with one header and one
     * footer still reports 3 items.
     */
    @Override
    public int getItemCount() {
        return getHeaderCount()+getFooterCount()+getMemoirCount();
    }

    /**
     * Header and footer positions return the key their view was stored under, and every card
     * position returns 1. The footer index is the position minus the headers and memoir slots, so
     * with 1 header and 3 memoirs, position 4 maps to footer index 0.
     */
    @Override
    public int getItemViewType(int position) {
        return isHeaderPosition(position)?
                headerViews.keyAt(position):(isFooterPosition(position)?footerViews.keyAt(position-getHeaderCount()-getMemoirCount()):1);
    }

    /**
     * The view type is looked up in the header map first, then in the footer map. Any type found
     * in neither builds a card holder. Header views are reused as they are, wrapped in a plain
     * holder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder itemHolder;

        if (headerViews.get(viewType) != null) {
            itemHolder = new EmptyHolder(headerViews.get(viewType));
        } else if (footerViews.get(viewType) != null){
            itemHolder = new FooterHolder(footerViews.get(viewType));
            // The footer's add action is wired only if a listener was set before this holder was
            // created. A later setListener call does not reach holders that already exist.
            if (listener!=null){
                ((FooterHolder)itemHolder).cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onAddClick();
                    }
                });
            }
        } else {
            itemHolder = new ItemHolder(LayoutInflater.from(context).inflate(R.layout.memoirs_item, parent, false));
            // Card click handlers capture the holder, not a position, and read getAdapterPosition
            // when clicked, so they stay correct after removals shift the items.
            if (listener!=null){
                // Default images are loaded here only if the list is empty when the holder is
                // created. The placeholder branch in onBindViewHolder loads them again.
                if (memoirs.size() == 0){
                    Glide.with(context).load(R.drawable.default_cover).bitmapTransform(new Transformation[]{new CenterCrop(context),
                            new RoundedCornersTransformation(context, cornerRadius, 0, RoundedCornersTransformation.CornerType.ALL)}).crossFade().into(((ItemHolder)itemHolder).coverView);
                    Glide.with(context).load(R.drawable.default_avatar).crossFade().into(((ItemHolder) itemHolder).avatarView);
                }

                final RecyclerView.ViewHolder currentHolder = itemHolder;
                ((ItemHolder)itemHolder).cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The list size is read at click time. An empty list means the placeholder
                        // card was tapped, which starts the add flow.
                        if (memoirs.size()>0) {
                            listener.onItemClick(currentHolder.getAdapterPosition() - getHeaderCount());
                        }else{
                            listener.onAddClick();
                        }
                    }
                });

                ((ItemHolder)itemHolder).cardView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The long press is consumed only for a real memoir. On the placeholder it
                        // returns false, so the default handling continues.
                        boolean result = false;
                        if (memoirs.size()>0){
                            // Subtracting the header count gives an index into memoirs, which is
                            // what the listener and removeMemoir expect.
                            int position = currentHolder.getAdapterPosition()-getHeaderCount();
                            MemoirsList memoir = memoirs.get(position);
                            listener.onRequestDelete(position, memoir.personId);
                            result = true;
                        }
                        return result;
                    }
                });

            }
        }
        return itemHolder;
    }

    /**
     * Headers and footers are skipped because their views come already filled in; only card
     * positions are bound here.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!isHeaderPosition(position) && !isFooterPosition(position)){
            String surname;
            String name;
            String coverToken;
            String avatarToken;
            // A non-empty list means the position maps to the memoir at position minus the header
            // count. With 1 header, position 1 binds memoirs.get(0).
            if (memoirs.size()>0){
                int realPosition = position-getHeaderCount();
                MemoirsList memoir = memoirs.get(realPosition);
                // A memoir without fmResource or resource gets the default cover or avatar.
                coverToken = memoir.fmResource == null ? null : memoir.fmResource.urlToken;
                avatarToken = memoir.resource == null ? null : memoir.resource.urlFrameCapture;
                // Remote images are wrapped in FileModel and loaded through Glide. While loading,
                // the cover shows a colour placeholder, and it gets the same center-crop and
                // rounded-corner transforms as the default cover.
                if (!TextUtils.isEmpty(coverToken)) {
                    Glide.with(context).load(new FileModel(coverToken)).placeholder(R.color.textColor5)
                            .bitmapTransform(new Transformation[]{new CenterCrop(context),
                                    new RoundedCornersTransformation(context, cornerRadius, 0, RoundedCornersTransformation.CornerType.ALL)}).crossFade().into(((ItemHolder) holder).coverView);
                } else {
                    Glide.with(context).load(R.drawable.default_cover).bitmapTransform(new Transformation[]{new CenterCrop(context),
                            new RoundedCornersTransformation(context, cornerRadius, 0, RoundedCornersTransformation.CornerType.ALL)}).crossFade().into(((ItemHolder) holder).coverView);
                }

                // The avatar uses the default image as its placeholder and skips the fade, while
                // the path that loads only the default image fades in.
                if (!TextUtils.isEmpty(avatarToken)) {
                    Glide.with(context).load(new FileModel(avatarToken))
                            .placeholder(R.drawable.default_avatar).dontAnimate().into(((ItemHolder) holder).avatarView);
                } else {
                    Glide.with(context).load(R.drawable.default_avatar).crossFade().into(((ItemHolder) holder).avatarView);
                }
                
                surname = memoir.surname;
                name = memoir.name;
                // The title is the surname plus the name, leaving out whichever is empty, followed
                // by the fixed suffix. Only when both are empty does appellation stand in for
                // them.
                if (TextUtils.isEmpty(surname) && TextUtils.isEmpty(name)){
                    ((ItemHolder) holder).titleView.setText(memoir.appellation + "的回想录");
                }else {
                    ((ItemHolder) holder).titleView.setText((TextUtils.isEmpty(surname)?"":surname) + 
                            (TextUtils.isEmpty(name)?"":name) + "的回想录");
                }
                ((ItemHolder) holder).storyCountView.setText("" + memoir.eventNum);
            }else{//没有回想录时显示默认卡片
                ((ItemHolder) holder).titleView.setText("我的回想录");
                ((ItemHolder) holder).storyCountView.setText("0");
                Glide.with(context).load(R.drawable.default_cover).bitmapTransform(new Transformation[]{new CenterCrop(context),
                        new RoundedCornersTransformation(context, cornerRadius, 0, RoundedCornersTransformation.CornerType.ALL)}).crossFade().into(((ItemHolder) holder).coverView);
                Glide.with(context).load(R.drawable.default_avatar).crossFade().into(((ItemHolder) holder).avatarView);
            }
        }
    }

    /**
     * The key is the current header count plus the view id, so two headers with the same id still
     * get different keys; that key becomes the view type. Add headers before the adapter is
     * attached, since no notify is sent here.
     */
    public void addHeaderView(View view){
        headerViews.put(headerViews.size() + view.getId(), view);
    }

    /**
     * Set this before the RecyclerView creates holders, because click handlers are attached only
     * at creation time.
     */
    public void setListener(MemoirsListener listener) {
        this.listener = listener;
    }

    /**
     * Uses the same keying as addHeaderView, based on the footer count.
     */
    public void addFooterView(View view){
        footerViews.put(footerViews.size() + view.getId(), view);
    }

    public int getHeaderCount() {
        return headerViews.size();
    }

    public int getFooterCount() {
        return footerViews.size();
    }

    /**
     * Expects the memoir at this position to have already been removed from the shared list, since
     * the empty check reads the list's current size. The position is a memoir index, and the
     * adapter position adds the header count: index 2 with 1 header is position 3.
     */
    public void removeMemoir(int position){
        // The last memoir gives way to the placeholder card, so the count stays and the slot changes.
        if (memoirs.size() == 0) {
            notifyItemChanged(getHeaderCount());
            return;
        }
        notifyItemRemoved(getHeaderCount() + position);
    }
}
