/*
 * Delivers a fetched list of NoticeMsg entries, or a failure with no detail.
 */
package cn.lormerel.ares.chat.callback;

import cn.lormerel.ares.chat.model.NoticeMsg;

import java.util.List;

public interface NoticeMsgCallback {

    void onGetNoticeListSuccess(List<NoticeMsg> noticeMsgList);

    void onGetNoticeListFail();

}
