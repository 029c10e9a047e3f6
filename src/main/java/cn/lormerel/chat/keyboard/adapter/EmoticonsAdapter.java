/*
 * Binds a list of emoticons to a grid, with one extra position after the data serving as the
 * delete cell. getView inflates a cell or reuses a recycled one through its holder, hands it to
 * the display listener to set the image, and then attaches a click handler that reports the item,
 * or null with the delete flag, to the click listener. The adapter sets no image itself; drawing
 * is left entirely to the display listener.
 */
package cn.lormerel.chat.keyboard.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.lormerel.chat.keyboard.R;
import cn.lormerel.chat.keyboard.interfaces.EmoticonClickListener;
import cn.lormerel.chat.keyboard.interfaces.EmoticonDisplayListener;

import java.util.List;

/**
 * Grid adapter of one emoticon page: the page's emoticons, then a delete button in the last cell.
 */
public class EmoticonsAdapter<T> extends BaseAdapter {

    protected Context mContext;
    /**
     * The list is held as given, not copied.
     */
    protected List<T> mData;
    protected EmoticonDisplayListener<T> mOnDisPlayListener;
    protected EmoticonClickListener<T> mOnEmoticonClickListener;

    public EmoticonsAdapter(Context context, List<T> data, EmoticonClickListener<T> onEmoticonClickListener) {
        mContext = context;
        mData = data;
        mOnEmoticonClickListener = onEmoticonClickListener;
    }

    public void setOnDisPlayListener(EmoticonDisplayListener<T> onDisPlayListener) {
        mOnDisPlayListener = onDisPlayListener;
    }

    @Override
    public int getCount() {
        // e.g. 20 emoticons give 21 positions with position 20 as the delete cell; an empty list
        // still shows the delete cell.
        return mData.size() + 1;
    }

    @Override
    public T getItem(int position) {
        // The delete position yields null.
        return position < mData.size() ? mData.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // The holder is stored as the view's tag on first inflate and read back from recycled
        // views.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.keyboard_item_emoticon, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.rootView = convertView;
            viewHolder.ivEmoticon = (ImageView) convertView.findViewById(R.id.iv_emoticon);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The delete cell is the position equal to the data size.
        final boolean isDelBtn = position == mData.size();
        final T item = getItem(position);
        if (mOnDisPlayListener != null) {
            mOnDisPlayListener.onBindView(position, parent, viewHolder, item, isDelBtn);
        }
        // The click handler is set again on every bind, so a recycled view reports the item it
        // shows now, not an earlier one.
        viewHolder.rootView.setOnClickListener(v -> {
            if (mOnEmoticonClickListener != null) {
                // The second argument is always 0 here.
                mOnEmoticonClickListener.onEmoticonClick(item, 0, isDelBtn);
            }
        });
        return convertView;
    }

    /**
     * Its fields are public so display listeners can set the cell's image.
     */
    public static class ViewHolder {
        public View rootView;
        public ImageView ivEmoticon;
    }
}
