/*
 * Reacts to a successful group-notice fetch by updating the open chat screen, but only when the
 * result is for this fragment's account and for the group this chat is showing. Two tasks are
 * posted to the UI thread in order. The notice dialog comes first, and only when there are unread
 * notices, the fragment is attached and the notice has content. The ban-flag refresh comes second
 * and runs whenever the account and group match and an activity exists.
 */
package cn.lormerel.ares.chat.ui.fragment;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;
import cn.lormerel.ares.chat.model.Group;

class ChattingListFragment$3 extends ChatControllerCallBack {
   final ChattingListFragment fragment;

   ChattingListFragment$3(ChattingListFragment fragment) {
      this.fragment = fragment;
   }

   public void getGroupNoticeSuccess(ChatAccount account, final Group group) {
      // Results for another account are dropped before the group id is compared.
      if (fragment.getActivity() != null && this.fragment.mAccount.getUuid().equals(account.getUuid())) {
         if (this.fragment.mReceiverId.equals(group.getGid())) {
            if (this.fragment.getActivity() != null) {
               if (this.fragment.mUnreadNoticeCount != 0 && this.fragment.isAdded() && group != null && group.getNoticeContent() != null) {
                  this.fragment.getActivity().runOnUiThread(ChattingListFragment$3$$Lambda$1.lambdaFactory$(this, group));
               }

               this.fragment.getActivity().runOnUiThread(ChattingListFragment$3$$Lambda$2.lambdaFactory$(this, group));
            }

         }
      }
   }

   static void _lambda$getGroupNoticeSuccess$0(ChattingListFragment$3 owner, Group group) {
      owner.fragment.showGroupNoticeDialog(group.getNoticeContent());
   }

   static void _lambda$getGroupNoticeSuccess$1(ChattingListFragment$3 owner, Group group) {
      // The flag is stored on the fragment before the views are redrawn from it.
      owner.fragment.updateBanFlag(group);
      owner.fragment.updateViewOnBanFlagChanged();
   }
}
