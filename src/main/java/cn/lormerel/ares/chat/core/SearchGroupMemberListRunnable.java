/*
 * Wraps ChatController.lambdaSearchGroupMemberList in a Runnable. Unlike the other runnables here
 * it holds no controller, because the static method it calls takes only the member list, keyword
 * and SearchGroupMemberCallback.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.callback.SearchGroupMemberCallback;

import java.util.ArrayList;

final class SearchGroupMemberListRunnable implements Runnable {

    /**
     * Raw ArrayList held by reference, so changes made to it before run are seen.
     */
    private final ArrayList members;
    private final String keyword;
    private final SearchGroupMemberCallback callback;

    private SearchGroupMemberListRunnable(ArrayList members, String keyword, SearchGroupMemberCallback callback) {
        this.members = members;
        this.keyword = keyword;
        this.callback = callback;
    }

    public static Runnable create(ArrayList members, String keyword, SearchGroupMemberCallback callback) {
        return new SearchGroupMemberListRunnable(members, keyword, callback);
    }

    @Override
    public void run() {
        ChatController.lambdaSearchGroupMemberList(members, keyword, callback);
    }
}
