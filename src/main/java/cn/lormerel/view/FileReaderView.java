package cn.lormerel.view;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.tencent.smtt.sdk.TbsReaderView;

import java.io.File;

/**
 * Shows a local document (doc, xls, ppt, pdf, txt...) with the X5 reader inside this frame.
 */
public class FileReaderView extends FrameLayout implements TbsReaderView.ReaderCallback {

    private TbsReaderView mTbsReaderView;

    public FileReaderView(Context context) {
        super(context);
    }

    /**
     * @return false when the file is missing or the reader cannot open its type
     */
    public boolean show(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            return false;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
        // A reader opens one document: one that is open or stopped goes, and a new one takes its place.
        stop();
        try {
            mTbsReaderView = new TbsReaderView(getContext(), this);
        } catch (IllegalAccessError e) {
            // this X5 SDK has no document reader: the file cannot be shown here
            return false;
        }
        addView(mTbsReaderView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        if (!mTbsReaderView.preOpen(ext, false)) {
            return false;
        }
        Bundle bundle = new Bundle();
        bundle.putString(TbsReaderView.KEY_FILE_PATH, filePath);
        bundle.putString(TbsReaderView.KEY_TEMP_PATH, getContext().getCacheDir().getPath());
        mTbsReaderView.openFile(bundle);
        return true;
    }

    public void stop() {
        if (mTbsReaderView != null) {
            mTbsReaderView.onStop();
            removeView(mTbsReaderView);
            mTbsReaderView = null;
        }
    }

    @Override
    public void onCallBackAction(Integer actionType, Object args, Object result) {
    }
}
