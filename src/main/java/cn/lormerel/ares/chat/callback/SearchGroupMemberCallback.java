/*
 * Returns the group members that match a search as one ArrayList in a single callback.
 */
package cn.lormerel.ares.chat.callback;

import cn.lormerel.ares.chat.model.GroupMember;

import java.util.ArrayList;

public interface SearchGroupMemberCallback {

    void onSearchResult(ArrayList<GroupMember> groupMemberList);

}
