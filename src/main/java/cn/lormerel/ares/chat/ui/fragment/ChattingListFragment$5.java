/*
 * Handles the three actions of the input bar's multiple-choice mode for messages selected in the
 * chat list: forward each one separately, merge them into one history message, or cancel. Both
 * forward actions read the current selection from the message adapter. Both show a select-first
 * toast when the selection is null or empty.
 */
package cn.lormerel.ares.chat.ui.fragment;

import cn.lormerel.ares.chat.ChatManager;
import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.model.chatenum.ChatMessageTypeEnum;
import cn.lormerel.ares.chat.util.ToastUtil;
import cn.lormerel.chat.keyboard.view.ChatInputMenuBar;

import java.util.ArrayList;
import java.util.Iterator;

class ChattingListFragment$5 implements ChatInputMenuBar.MultipleChoiceCallback {
   final ChattingListFragment fragment;

   ChattingListFragment$5(ChattingListFragment fragment) {
      this.fragment = fragment;
   }

   public void onForwardOneByOne() {
      ArrayList<ChatMessage> messageList = this.fragment.mChattingView.getMessageAdapter().getSelectedMessageList();
      if (messageList != null && !messageList.isEmpty()) {
         Iterator iterator = messageList.iterator();

         ChatMessage chatMessage;
         // Scans for the first voice message. If the list ends without one, every selected message
         // is forwarded and the hosting activity is closed. For example, with text, image and
         // sound selected, the loop stops at the third item and the voice dialog is shown instead,
         // with nothing forwarded here.
         do {
            if (!iterator.hasNext()) {
               ChatManager.getInstance().forwardMessage(messageList);
               this.fragment.mActivity.finish();
               return;
            }

            chatMessage = (ChatMessage)iterator.next();
         } while(chatMessage.getMessageType() != ChatMessageTypeEnum.SOUND);

         this.fragment.showForwardVoiceDialog(messageList);
      } else {
         ToastUtil.showToast(this.fragment.getContext(), this.fragment.getString(R.string.select_first));
      }
   }

   public void onForwardMerge() {
      ArrayList<ChatMessage> messageList = this.fragment.mChattingView.getMessageAdapter().getSelectedMessageList();
      if (messageList != null && !messageList.isEmpty()) {
         this.fragment.createMessageHistory(messageList);
      } else {
         ToastUtil.showToast(this.fragment.getContext(), this.fragment.getString(R.string.select_first));
      }

   }

   public void onForwardCancel() {
      // The selection is cleared before multi-select is turned off in the list and the bar's
      // multiple-choice controls are hidden.
      this.fragment.mChattingView.getMessageAdapter().clearSelectedMessageList();
      this.fragment.mChattingView.setIsMultipleChoice(false);
      this.fragment.mChatInputMenuBar.showMultipleChoice(false);
   }
}
