package cn.lormerel.aotolink;

import android.view.View;

/**
 * Callback for a long press on the text view that holds the links.
 */
public interface AutoLinkOnLongClickListener {
  /**
   * Receive a callback when we long click a link
   *
   * @param textView     the text view clicked
   */
  void onAutoLinkTextLongClick(View textView);
}
