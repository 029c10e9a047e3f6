/*
 * Adapts a list to a RecyclerView: subclasses make holders in onCreateRecycleItemView and fill
 * them in convert, while this class binds by position and wires the click and long-click handlers.
 * A click works out the item's index at the moment of the click, corrected for rows that the
 * RecyclerView's own adapter shows ahead of this one's, and passes the item to the listener.
 */
package cn.lormerel.ares.framework.view.recycleview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over a list of items: subclasses create the holder and bind one item in
 * convert; taps on a row go to the OnItemClickListener with the row's item.
 */
public abstract class CommonAdapter<VH extends ViewHolder, T> extends RecyclerView.Adapter<VH> {
    protected Context mContext;
    protected int mLayoutId;
    protected List<T> mDatas;
    protected LayoutInflater mInflater;
    private OnItemClickListener<T> mOnItemClickListener;

    public CommonAdapter(Context context, List<T> datas, int layoutId) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mLayoutId = layoutId;
        // A null list becomes an empty ArrayList, so mDatas is never null; a list that is given is
        // kept as is, not copied.
        mDatas = datas == null ? new ArrayList<T>() : datas;
    }

    protected abstract VH onCreateRecycleItemView(LayoutInflater inflater, ViewGroup parent, int viewType);

    public abstract void convert(VH holder, T t);

    @Override
    public VH onCreateViewHolder(final ViewGroup parent, int viewType) {
        final VH holder = onCreateRecycleItemView(mInflater, parent, viewType);
        // Listeners are set once per holder, and the position is read at click time, because a
        // recycled holder gets bound to other rows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = itemPosition(parent, holder);
                // NO_POSITION means the holder is no longer tied to a row, as during a removal,
                // and then the click is dropped.
                if (mOnItemClickListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION && position < mDatas.size()) {
                    mOnItemClickListener.onItemClick(parent, v, mDatas.get(position), position);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = itemPosition(parent, holder);
                if (mOnItemClickListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION && position < mDatas.size()) {
                    return mOnItemClickListener.onItemLongClick(parent, v, mDatas.get(position), position);
                }
                // False leaves the long press unconsumed.
                return false;
            }
        });
        return holder;
    }

    /** The row's position among this adapter's items, when the list shows header rows before them. */
    private int itemPosition(ViewGroup parent, VH holder) {
        RecyclerView.Adapter shown = ((RecyclerView) parent).getAdapter();
        // Subtracts the rows the shown adapter has beyond this one: with 2 such rows and 10 items,
        // adapter position 5 gives item 3, and with no wrapper the difference is 0. parent must be
        // a RecyclerView for the cast to work.
        return holder.getAdapterPosition() - (shown == null ? 0 : shown.getItemCount() - getItemCount());
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        convert(holder, mDatas.get(position));
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    /**
     * Returns the live list; changes made to it only show after a notify call.
     */
    public List<T> getDatas() {
        return mDatas;
    }

    /**
     * Replaces the list; call notifyDataSetChanged afterwards.
     */
    public void setDatas(List<T> datas) {
        mDatas = datas == null ? new ArrayList<T>() : datas;
    }

    public void setOnItemClickListener(OnItemClickListener<T> onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }
}
