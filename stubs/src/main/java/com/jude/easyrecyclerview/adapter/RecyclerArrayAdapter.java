// Replacement for EasyRecyclerView's adapter: a list of items with item clicks and a "load more" footer.
package com.jude.easyrecyclerview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Holds a list of items plus at most one "load more" footer row; unlike the EasyRecyclerView
 * library, it has no header views, and no "no more" or error footer: only the load more footer,
 * which is shown or hidden.
 */
public abstract class RecyclerArrayAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {

    private static final int TYPE_MORE = -1;

    /** The footer asks for more once it shows, then waits for the next addAll. */
    private static final int MORE_IDLE = 0;
    private static final int MORE_LOADING = 1;
    /** An empty addAll means the end was reached: the footer stays hidden until clear(). */
    private static final int MORE_NONE = 2;

    protected final Context mContext;
    private final List<T> mObjects = new ArrayList<>();
    private OnItemClickListener mItemClickListener;
    private int mMoreLayoutRes;
    private OnMoreListener mMoreListener;
    private int mMoreState = MORE_IDLE;

    public RecyclerArrayAdapter(Context context) {
        mContext = context;
    }

    public abstract BaseViewHolder OnCreateViewHolder(ViewGroup parent, int viewType);

    public void addAll(Collection<? extends T> collection) {
        if (mMoreListener != null) {
            mMoreState = collection == null || collection.isEmpty() ? MORE_NONE : MORE_IDLE;
        }
        if (collection != null) {
            mObjects.addAll(collection);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        mObjects.clear();
        mMoreState = MORE_IDLE;
        notifyDataSetChanged();
    }

    public void update(T object, int position) {
        mObjects.set(position, object);
        notifyItemChanged(position);
    }

    public int getCount() {
        return mObjects.size();
    }

    public T getItem(int position) {
        return mObjects.get(position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void setMore(int layoutRes, OnMoreListener listener) {
        mMoreLayoutRes = layoutRes;
        mMoreListener = listener;
        notifyDataSetChanged();
    }

    private boolean hasMoreFooter() {
        return mMoreListener != null && !mObjects.isEmpty() && mMoreState != MORE_NONE;
    }

    @Override
    public int getItemCount() {
        return mObjects.size() + (hasMoreFooter() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position == mObjects.size() ? TYPE_MORE : 0;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_MORE) {
            BaseViewHolder holder = new BaseViewHolder<Object>(parent, mMoreLayoutRes);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMoreListener.onMoreClick();
                }
            });
            return holder;
        }
        final BaseViewHolder holder = OnCreateViewHolder(parent, viewType);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (mItemClickListener != null && position != RecyclerView.NO_POSITION) {
                    mItemClickListener.onItemClick(position);
                }
            }
        });
        return holder;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_MORE) {
            if (mMoreState == MORE_IDLE) {
                mMoreState = MORE_LOADING;
                // Posted, since the listener may change the list while RecyclerView lays it out.
                holder.itemView.post(new Runnable() {
                    @Override
                    public void run() {
                        mMoreListener.onMoreShow();
                    }
                });
            }
            return;
        }
        holder.setData(getItem(position));
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnMoreListener {
        void onMoreShow();

        void onMoreClick();
    }
}
