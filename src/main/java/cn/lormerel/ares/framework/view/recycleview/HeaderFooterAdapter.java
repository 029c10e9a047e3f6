/*
 * Puts header rows in front of an inner adapter's rows and maps every list position and view type
 * between the two. Headers fill positions 0 to getHeadersCount()-1 in key order and get view type
 * 100000 plus their key. Any other position goes to the inner adapter with the header count
 * subtracted. The observer set in the constructor forwards the inner adapter's change notices with
 * the same shift, so the list needs to observe only this adapter.
 */
package cn.lormerel.ares.framework.view.recycleview;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wraps an adapter and shows header rows before its rows. Each header is an IHeaderHelper set
 * under a key; headers are shown in the order of their keys, and setting a key again replaces it.
 */
public class HeaderFooterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int BASE_ITEM_TYPE_HEADER = 100000;

    private final RecyclerView.Adapter mInnerAdapter;
    /**
     * SparseArray keeps its keys sorted, so index i holds the header with the i-th smallest key.
     * That is why getItemViewType and onBindViewHolder can use a header's list position directly
     * as an index.
     */
    private final SparseArray<IHeaderHelper> mHeaders = new SparseArray<>();

    public HeaderFooterAdapter(RecyclerView.Adapter innerAdapter) {
        mInnerAdapter = innerAdapter;
        // The list observes this adapter only: a change to the inner adapter's rows redraws it.
        mInnerAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                // Inner positions sit after the headers: with two headers, inner position 0 is
                // list position 2.
                notifyItemRangeRemoved(positionStart + getHeadersCount(), itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart + getHeadersCount(), itemCount);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                notifyItemRangeChanged(positionStart + getHeadersCount(), itemCount, payload);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                // Both ends of the move get the same shift, so a move inside the inner adapter
                // stays below the headers.
                notifyItemMoved(fromPosition + getHeadersCount(), toPosition + getHeadersCount());
            }
        });
    }

    public void setHeaderView(int key, IHeaderHelper headerHelper) {
        mHeaders.put(key, headerHelper);
    }

    public void removeHeaderView(int key) {
        mHeaders.remove(key);
    }

    public int getHeadersCount() {
        return mHeaders.size();
    }

    private boolean isHeaderPosition(int position) {
        return position < getHeadersCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            // With keys 3 and 7, position 1 gives type 100007, and onCreateViewHolder subtracts
            // the base to find that helper again.
            return BASE_ITEM_TYPE_HEADER + mHeaders.keyAt(position);
        }
        // With two headers, list position 5 asks the inner adapter for its position 3.
        return mInnerAdapter.getItemViewType(position - getHeadersCount());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A type below the base, or one whose key has no header, is created by the inner adapter.
        IHeaderHelper header = viewType >= BASE_ITEM_TYPE_HEADER ? mHeaders.get(viewType - BASE_ITEM_TYPE_HEADER) : null;
        if (header != null) {
            View view = LayoutInflater.from(parent.getContext()).inflate(header.getItemLayoutId(), parent, false);
            return new ViewHolder(view);
        }
        return mInnerAdapter.onCreateViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isHeaderPosition(position)) {
            // The cast holds because onCreateViewHolder gives header types this package's
            // ViewHolder.
            mHeaders.valueAt(position).onBind((ViewHolder) holder);
            return;
        }
        mInnerAdapter.onBindViewHolder(holder, position - getHeadersCount());
    }

    @Override
    public int getItemCount() {
        return getHeadersCount() + mInnerAdapter.getItemCount();
    }
}
