/*
 * Feeds a GridView with the photos of one directory, picked by index, and draws each one with
 * Glide and a checkbox whose state comes from PhotoPickActivity. Tapping the image opens the pager
 * at that position. Tapping the checkbox or its wrapper toggles the selection through the
 * activity, which then notifies the fragments to refresh. The context must be a PhotoPickActivity
 * because the constructor casts it.
 */
package cn.lormerel.photopicker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lormerel.photopicker.PhotoPickActivity;
import cn.lormerel.photopicker.R;
import cn.lormerel.photopicker.entity.Photo;
import cn.lormerel.photopicker.entity.PhotoDirectory;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class GridImageItemAdapter extends BaseAdapter {
    LayoutInflater inflater;
    List<PhotoDirectory> photoDirectories;

    List<Photo> selectedPhotos;
    /**
     * Index into photoDirectories; 0 shows the first directory, and any out-of-range value gives
     * an empty grid.
     */
    int currentDirectoryIndex = 0;

    PhotoPickActivity photoPickActivity;


    /**
     * @param context          必须是PhotoPickActivity
     * @param photoDirectories 图片目录列表
     */
    public GridImageItemAdapter(Context context, List<PhotoDirectory> photoDirectories) {
        this.photoDirectories = photoDirectories;
        new LinkedList<>();
        this.inflater = LayoutInflater.from(context);
        // Throws ClassCastException if the context is not a PhotoPickActivity.
        this.photoPickActivity = (PhotoPickActivity) context;
    }

    @Override
    public int getCount() {
        // Gives 0 when there are no directories; getCurrentPhotos also covers an index past the
        // end by returning an empty list.
        return photoDirectories.size() == 0 ? 0 : getCurrentPhotos().size();
    }

    @Override
    public Object getItem(int position) {
        return getCurrentPhotos().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A view holder is built only when a view is inflated; recycled views carry theirs in the
        // tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.photopick_grid_item, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.contentImageView = (ImageView) convertView.findViewById(R.id.photo_iv);
            viewHolder.checkBoxImageView = (ImageView) convertView.findViewById(R.id.checkbox_iv);
            viewHolder.checkBoxWrapperRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.checkbox_wrapper_rl);
            viewHolder.gifHintTextView = (TextView) convertView.findViewById(R.id.img_type_tv);
            convertView.setTag(viewHolder);
        }
        final ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        // 这个photo是封装的图片对象
        final Photo photo = getCurrentPhotos().get(position);
        String photoPath = photo.getPath();
        // 这里用Glide加载本地图片
        Glide.with(photoPickActivity) // 这里用了photoPickActivity
                .load("file:///" + photoPath)
                .asBitmap()
                .centerCrop()
                .into(viewHolder.contentImageView);

        // 设置根据图片是否被选中，设置是否显示Selected图片
        if (photoPickActivity.isPhotoSelected(photo)) {
            viewHolder.checkBoxImageView.setSelected(true);
        } else {
            viewHolder.checkBoxImageView.setSelected(false);
        }
        // 设置Gif提示
        if (photo.isGif()) {
            viewHolder.gifHintTextView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.gifHintTextView.setVisibility(View.GONE);
        }
        // 点击图片后，切换到滑动浏览图片的页面
        viewHolder.contentImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position indexes the current directory's list and is passed on as the pager's
                // start index.
                photoPickActivity.addPhotoPagerFragment(position);
            }
        });
        viewHolder.checkBoxImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoPickActivity.toggleSelected(photo);// 切换选中状态
            }
        });
        // The wrapper and the checkbox both call the same toggle, so a tap on either changes the
        // selection once.
        viewHolder.checkBoxWrapperRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                photoPickActivity.toggleSelected(photo);// 切换选中状态
            }
        });
        return convertView;
    }

    static class ViewHolder {
        ImageView contentImageView;
        ImageView checkBoxImageView;
        RelativeLayout checkBoxWrapperRelativeLayout;
        TextView gifHintTextView;
    }

    /**
     * 获取当前GridView中的图片数据对象集合
     *
     * @return 当前GridView中的图片数据集合
     */
    List<Photo> getCurrentPhotos() {
        // Returns a fresh empty list for a negative or too-large index, so getItem then throws for
        // any position.
        return currentDirectoryIndex >= 0 && photoDirectories.size() > currentDirectoryIndex ?
                photoDirectories.get(currentDirectoryIndex).getPhotos() : new ArrayList<Photo>();
    }

    public List<Photo> getCurrentPhotoPaths() {
        return getCurrentPhotos();
    }

    /**
     * Only stores the index; the grid shows the new directory the next time the adapter is
     * queried.
     */
    public void setCurrentDirectoryIndex(int currentDirectoryIndex) {
        this.currentDirectoryIndex = currentDirectoryIndex;
    }
}
