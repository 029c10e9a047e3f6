/*
 * Receives the result of image processing and, on the UI thread, either sends the processed image
 * or tells the user why it was not sent.
 */
package cn.lormerel.ares.chat.ui.fragment;

import android.net.Uri;

import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.callback.HandleImageCallback;
import cn.lormerel.ares.chat.util.ToastUtil;

import java.io.File;

import org.apache.commons.io.FileUtils;

class ChattingListFragment$8 implements HandleImageCallback {
   final ChattingListFragment fragment;

   ChattingListFragment$8(ChattingListFragment fragment) {
      this.fragment = fragment;
   }

   public void success(final String handleImagePath) {
      this.fragment.mActivity.runOnUiThread(() -> {
         File file = new File(handleImagePath);
         // images of 20 MB or more are not sent
         if (FileUtils.sizeOf(file) >= 20971520L) {
            ToastUtil.showToast(this.fragment.getActivity(), R.string.img_too_big_to_send);
         } else {
            this.fragment.sendPictureByUri(Uri.parse(handleImagePath));
         }

      });
   }

   public void fail(String errMsg) {
      this.fragment.mActivity.runOnUiThread(() -> {
         // errMsg is not shown; the user only sees the generic image error text.
         ToastUtil.showToast(this.fragment.mActivity, this.fragment.getString(R.string.image_error));
      });
   }
}
