/*
 * Shows a grid of photo thumbnails for one photo directory, with a popup list for switching
 * directories and buttons for preview, send and back. Directories arrive asynchronously from
 * MediaStoreHelper into one list that both adapters share, so the callback only refills that list
 * and notifies the adapters. Preview, send, cancel and the selected count all go to the hosting
 * PhotoPickActivity through getContext. The host calls notifySelectedPhotoChanged to refresh the
 * labels. The inflated view is cached and reused on later onCreateView calls.
 */
package cn.lormerel.photopicker;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lormerel.photopicker.adapter.DirectoryAdapter;
import cn.lormerel.photopicker.adapter.GridImageItemAdapter;
import cn.lormerel.photopicker.entity.Photo;
import cn.lormerel.photopicker.entity.PhotoDirectory;
import cn.lormerel.photopicker.utils.MediaStoreHelper;

import java.util.LinkedList;
import java.util.List;

/**
 * This Fragment main content view is a gridview ,it shows thumbnail photo images of the given photo directory
 * cursor
 *
 */
public class GridPickFragment extends Fragment {

    private int maxSelectedLimit;

    /**
     * The same list instance is given to both adapters. It must be refilled in place, never
     * reassigned, for them to see new data.
     */
    List<PhotoDirectory> directories;
    RelativeLayout popupLayout;
    RelativeLayout bottomBar;
    TextView directoriButton;
    ListView directoryListView;
    View coverView;
    GridImageItemAdapter imageItemAdapter;
    DirectoryAdapter directoryAdapter;
    TextView previewButton;
    GridView imageGridView;
    Toolbar toolbar;
    ImageView backButton;
    TextView sendButton;
    View contentView;
    /**
     * Index of the directory being shown. It stays 0 until the user picks another entry in the
     * popup list.
     */
    int currentDirectoryIndex;

    public GridPickFragment() {
    }

    /**
     * Returns whatever the grid adapter reports as its current photos.
     */
    public List<Photo> getCurPhotoPaths() {

        return imageItemAdapter.getCurrentPhotoPaths();

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        directories = new LinkedList<>();
        Bundle bundle = new Bundle();
        // The callback replaces the list contents, refreshes both adapters and labels the
        // directory button with the first directory's name. It therefore expects at least one
        // directory in the result.
        MediaStoreHelper.getPhotoDirs(getActivity(), bundle, new MediaStoreHelper.PhotosResultCallback() {
            @Override
            public void onResultCallback(List<PhotoDirectory> resultDirectoris) {

                directories.clear();
                directories.addAll(resultDirectoris);
                imageItemAdapter.notifyDataSetChanged();
                directoryAdapter.notifyDataSetChanged();
                directoriButton.setText(directories.get(0).getName());

            }
        });
        // Both adapters wrap the shared list, which may still be empty here and is filled when the
        // callback runs.
        imageItemAdapter = new GridImageItemAdapter(getActivity(), directories);
        directoryAdapter = new DirectoryAdapter(getActivity(), directories);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated only once. On later calls the cached view is detached from its
        // previous parent, because an Android view can belong to only one parent at a time.
        if (contentView == null) {
            View view = inflater.inflate(R.layout.photopick_grid_fragment, container, false);

            //Gridview initialize
            imageGridView = (GridView) view.findViewById(R.id.img_gv);

            imageGridView.setAdapter(imageItemAdapter);

            //bottom bar
            bottomBar = (RelativeLayout) view.findViewById(R.id.bottom_bar);
            // Registering a listener, even an empty one, makes the bar clickable so it consumes
            // taps.
            bottomBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            //select directory popup list
            directoriButton = (TextView) view.findViewById(R.id.directories_btn);
            directoriButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDirectoryPopupWindow();
                }
            });

            directoryListView = (ListView) view.findViewById(R.id.directories_lv);
            directoryListView.setAdapter(directoryAdapter);
            directoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The chosen position is stored both here and in the grid adapter. The grid is
                    // then redrawn, the button relabeled and the popup closed.
                    setCurrentDirectoryIndex(position);
                    imageItemAdapter.setCurrentDirectoryIndex(position);
                    imageItemAdapter.notifyDataSetChanged();
                    directoriButton.setText(directories.get(position).getName());
                    toggleDirectoryPopupWindow();
                }
            });

            popupLayout = (RelativeLayout) view.findViewById(R.id.popup_layout);
            coverView = view.findViewById(R.id.cover_view);
            coverView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the cover view closes the popup, just as the directory button does.
                    toggleDirectoryPopupWindow();
                }
            });


            // preview button
            previewButton = (TextView) view.findViewById(R.id.preview_tv);
            previewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // getContext is overridden to return PhotoPickActivity, so the button actions
                    // are handled by the host activity.
                    getContext().previewSelectedPhotos();

                }
            });

            //back button
            toolbar = (Toolbar) view.findViewById(R.id.toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getContext().cancel();
                }
            });


            //send button
            sendButton = (TextView) view.findViewById(R.id.send_tv);
            // Starts disabled; updateView enables it once something is selected.
            sendButton.setEnabled(false);
            sendButton.setText(R.string.complete);
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    getContext().sendSelectedPhotos();
                }
            });


            contentView = view;
        }else {
            if (contentView.getParent() != null) {
                ((ViewGroup) contentView.getParent()).removeView(contentView);
            }
        }
        // Runs for both fresh and reused views, so the labels match the current selection.
        updateView();
        return contentView;
    }

    private void updateView() {
        if (contentView != null) {
            int selectCount = getContext().selectedPhotoCount();
            //update send button
            if (selectCount == 0) {
                sendButton.setText(R.string.complete);
                sendButton.setEnabled(false);
            } else {
                // With 3 photos selected and a limit of 9, the label is the complete text followed
                // by (3/9). The preview label below gets (3).
                String sendButtonText = getContext().getString(R.string.complete) + "(" + selectCount + "/" + PhotoPickActivity.maxSelectedLimit + ")";
                sendButton.setText(sendButtonText);
                sendButton.setEnabled(true);
            }

            if (selectCount == 0) {
                previewButton.setText(getContext().getString(R.string.preview));
                previewButton.setEnabled(false);
            } else {
                previewButton.setText(getContext().getString(R.string.preview) + "(" + selectCount + ")");
                previewButton.setEnabled(true);
            }


            imageItemAdapter.notifyDataSetChanged();

        }
    }


    /**
     * Opens the popup when it is hidden and hides it otherwise. The bottom bar gets an opaque
     * background while the popup is open and a translucent one while it is closed.
     */
    public void toggleDirectoryPopupWindow() {
        if (popupLayout.getVisibility() != View.VISIBLE) {
            popupLayout.setVisibility(View.VISIBLE);
            bottomBar.setBackgroundColor(getContext().getResources().getColor(R.color.bg_title_bar));
        } else {
            popupLayout.setVisibility(View.GONE);
            bottomBar.setBackgroundColor(getContext().getResources().getColor(R.color.bg_title_bar_translucent));

        }
    }


    /**
     * True only while the directory popup is visible.
     */
    public boolean directoryPopWinShowing() {
        return popupLayout.getVisibility() == View.VISIBLE ? true : false;
    }


    public int getCurrentDirectoryIndex() {
        return currentDirectoryIndex;
    }

    public void setCurrentDirectoryIndex(int currentDirectoryIndex) {
        this.currentDirectoryIndex = currentDirectoryIndex;
    }

    /**
     * Hook for the host to refresh the button labels and the grid after the selection changes.
     */
    public void notifySelectedPhotoChanged(){
        updateView();
    }

    /**
     * Casts getActivity, so this fragment must be hosted by PhotoPickActivity or the cast throws
     * ClassCastException.
     */
    @Override
    public PhotoPickActivity getContext() {
        return (PhotoPickActivity) super.getActivity();
    }


}
