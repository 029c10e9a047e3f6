/*
 * Shows one document, either from a local path or by first downloading it from a URL, inside a
 * FileReaderView, or in an ImageBrowseFragment when the file is an image. initView reads the
 * extras and picks the local path first, then the URL, and finishes the activity when neither is
 * given. The download callback stores the downloaded path in mFileAbsolutePath and then calls the
 * same openFile used for local files. openFile and the forward button both read that field, so
 * forwarding works only once a path is known.
 */
package cn.lormerel.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import cn.lormerel.R;
import cn.lormerel.ares.chat.ui.fragment.ImageBrowseFragment;
import cn.lormerel.ares.framework.base.BaseActivity;
import cn.lormerel.ares.framework.constant.KeyConstants;
import cn.lormerel.ares.framework.file.FileApi;
import cn.lormerel.ares.framework.http.download.DownloadResult;
import cn.lormerel.ares.framework.http.download.RxDownloadUtils;
import cn.lormerel.ares.framework.model.PicUrls;
import cn.lormerel.ares.framework.util.FileUtil;
import cn.lormerel.ui.fragment.ForwardFragment;
import cn.lormerel.view.FileReaderView;

import io.reactivex.observers.ResourceObserver;

import java.util.ArrayList;
import java.util.Arrays;

public class TbsPreviewActivity extends BaseActivity {

    /**
     * Holds either the path from the intent or, after a download, the path of the downloaded file.
     * openFile and onClick both depend on it.
     */
    private String mFileAbsolutePath;
    private String mFileDownloadUrl;
    private String mFileName; //需要下载的文件的含后缀的文件名, 如果传mFileAbsolutePath 则不需要
    private ProgressBar mProgressBar;
    private FileReaderView mFileReaderView;
    private FrameLayout mContainer;

    /**
     * The bundle must carry the KeyConstants extras that initView reads. Without a path or a
     * download URL, the activity finishes as soon as it is created.
     */
    public static void startActivity(Context context, Bundle bundle) {
        Intent intent = new Intent(context, TbsPreviewActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    protected int getContentViewLayoutId(Bundle savedInstanceState) {
        return R.layout.activity_tbs_preview;
    }

    @Override
    public void initView() {

        mFileAbsolutePath = getIntent().getStringExtra(KeyConstants.EXTRA_FILE_ABSOLUTE_PATH);
        mFileDownloadUrl = getIntent().getStringExtra(KeyConstants.EXTRA_FILE_DOWNLOAD_URL);
        mFileName = getIntent().getStringExtra(KeyConstants.EXTRA_FILE_NAME);
        String cookie = getIntent().getStringExtra(KeyConstants.EXTRA_URL_COOKIE);
        boolean isShowForward = getIntent().getBooleanExtra(KeyConstants.EXTRA_CAN_FORWARD, false);

        // Only a local path gives a title here. For the download branch, downloadFileAndOpen sets
        // a loading title and later replaces it with the file name.
        if (mFileAbsolutePath != null){
            setToolBarTitle(FileUtil.getFileName(mFileAbsolutePath));
        }
        if (isShowForward) {
            setToolBarRightDrawable(R.mipmap.icon_share_document, true);
        }

        mProgressBar = findViewById(R.id.progress_bar);
        mContainer = findViewById(R.id.frame_layout);

        // The reader view is built in code and fills the container. frame_layout is also where
        // openFile places the image fragment.
        mFileReaderView = new FileReaderView(this);
        mContainer.addView(mFileReaderView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        // A local path takes priority over a download URL, and the cookie is used only for the
        // download.
        if (mFileAbsolutePath != null){
            openFile(mFileAbsolutePath);
        }else if (mFileDownloadUrl != null){
            downloadFileAndOpen(cookie);
        }else {
            finish();
        }
    }

    @Override
    public void initData() {

    }

    @Override
    public void setListener() {

    }

    private void openFile(String filePath){

        // This is also reached from the asynchronous download callback, so it checks isFinishing
        // to avoid touching views of an activity that is closing.
        if (isFinishing()) return;

        // The image test reads the field, not the parameter. The download callback assigns the
        // field before calling this method, so both hold the same path.
        if (mFileAbsolutePath != null && FileApi.isImageFormat(mFileAbsolutePath)){
            PicUrls picUrls = new PicUrls();
            picUrls.setLocalPath(mFileAbsolutePath);
            Bundle bundle = new Bundle();
            bundle.putParcelable("bundle_key_images_url", picUrls);
            ImageBrowseFragment imgPreviewFragment = new ImageBrowseFragment();
            imgPreviewFragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_layout, imgPreviewFragment).commitAllowingStateLoss();
            return;
        }

        // If the reader cannot show the file, it stays blank and the empty-state layout is shown
        // instead.
        final boolean isOpen = mFileReaderView.show(filePath);
        if(!isOpen) {
            findViewById(R.id.empty_ll).setVisibility(View.VISIBLE);
        }
    }

    private void downloadFileAndOpen(String cookie){

        setToolBarTitle(getString(R.string.hms_downloading_loading));
        mProgressBar.setVisibility(View.VISIBLE);
        RxDownloadUtils downloadUtil = RxDownloadUtils.getInstance(cookie);

        // Raw ResourceObserver, so onNext receives Object and casts it to DownloadResult.
        downloadUtil.downloadFile(mFileDownloadUrl, mFileName, new ResourceObserver() {
            @Override
            public void onNext(Object o) {
                DownloadResult result = (DownloadResult) o;
                if (result != null && !TextUtils.isEmpty(result.file.getAbsolutePath())){
                    // Checked before assigning the field, so a closing activity keeps its old
                    // state.
                    if (isFinishing()) return;
                    mFileAbsolutePath = result.file.getAbsolutePath();

                    // FileUtil.getFileName can return null, so an empty title is used in that
                    // case.
                    setToolBarTitle(FileUtil.getFileName(mFileAbsolutePath) == null ? "" :
                            FileUtil.getFileName(mFileAbsolutePath));
                    showSnackBar(mContainer);

                    openFile(result.file.getAbsolutePath());
                }
            }

            @Override
            public void onError(Throwable e) {
                // The progress bar is hidden on both error and completion. On error the title
                // shows the file name and the empty-state layout is shown.
                mProgressBar.setVisibility(View.GONE);
                setToolBarTitle(mFileName == null ? "" : mFileName);
                findViewById(R.id.empty_ll).setVisibility(View.VISIBLE);
            }

            @Override
            public void onComplete() {
                mProgressBar.setVisibility(View.GONE);
            }
        });

        // The listener is registered after downloadFile is called. setProgress runs only when the
        // value changes, and the bar also hides on done, separately from onComplete.
        downloadUtil.setProgressListener((progress, done) -> {

            if (mProgressBar.getProgress() != progress){
                mProgressBar.setProgress(progress);
            }

            if (done) {
                mProgressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Stops the reader view when the activity is destroyed.
        mFileReaderView.stop();
    }

    @Override
    protected boolean hasBackButton() {
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_toolbar_right_summit:
                // Ignored until a path exists, for example while a download is still running.
                if(!TextUtils.isEmpty(mFileAbsolutePath)){

                    String fileName = FileUtil.getFileName(mFileAbsolutePath);
                    // Only the file name is forwarded, not the full path, as a one-element list
                    // under forward_local_documents.
                    ArrayList<String> localDocuments = new ArrayList<>(Arrays.asList(fileName));
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("forward_local_documents", localDocuments);
                    bundle.putSerializable("forward_type", ForwardFragment.ForwardType.Local_Document);
                    DispalyFragmentActivity.showSimpleBack(this, DisplayFragmentEnum.FORWARD, bundle);
                }
                break;
        }
    }

    /**
     * Long snackbar telling the user the download was stored. Its confirm action only dismisses
     * it.
     */
    public void showSnackBar(View view) {
        final Snackbar snackbar = Snackbar.make(view, getString(R.string.tip_download_file_store_document), Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.confirm, v -> snackbar.dismiss());
        snackbar.show();
    }

}
