/*
 * Models one node of a department and member tree, where a group node holds child nodes and a
 * member node holds an email. Display values fall back from the attached remark info to the node's
 * own fields, and avatar keys prefer contactAvatarHash over avatarHash. The parent link and child
 * list are filled by EISTreeHelper.setRelation; getLevel, isVisible and isRoot then read the
 * parent chain, while isSelected and getAllChildrenEmail recurse down the children. Visibility
 * needs every ancestor to be expanded, and expansion can only be set on group nodes.
 */
package cn.lormerel.ares.contact.models.eis;

import cn.lormerel.ares.contact.models.ContactRemarkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class EISNode {
    private String parentId;
    private String departmentId;
    private String name;
    private String sort;
    private String lormeRelName;
    private String avatarHash;
    private String contactAvatarHash;
    private boolean isLeader;
    private boolean usedLormeRel;
    private String departmentName;
    private String phones;
    /**
     * Marks a group node; it decides whether setExpand takes effect, how isSelected and
     * fillChildrenMail recurse, and where the comparator places the node.
     */
    private boolean isParent;
    private boolean isExpand;
    /**
     * Null means the node is a root; getLevel and isVisible stop their recursion there.
     */
    private EISNode parent;
    /**
     * Starts as an empty list so the traversal methods can iterate without a null check, unless
     * setChildNodes is given null.
     */
    private List<EISNode> childNodes = new ArrayList<>();
    private int totalMemberCount;
    private String email;
    private int childDepCount;//拥有下级部门的数目
    private ContactRemarkInfo remarkInfo;

    /**
     * sortid and topid only order member nodes in EisNodeComparator: sortid first, then topid on
     * ties.
     */
    private int sortid;
    private int topid;

    private String groupId;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setContactAvatarHash(String cAvatarHash) {
        contactAvatarHash = cAvatarHash;
    }

    public String getContactAvatarHash() {
        return contactAvatarHash;
    }

    /**
     * Only the remark position is used; with no remark or a blank position the result is null,
     * with no fallback to another field.
     */
    public String getShowPosition() {
        if (remarkInfo != null && !StringUtils.isBlank(remarkInfo.getPosition())) {
            return remarkInfo.getPosition();
        }
        return null;
    }


    /**
     * Same precedence as getAvatarUrl with "_small" appended, so a contactAvatarHash of "abc"
     * gives "abc_small"; if both hashes are blank the result is null, not "_small".
     */
    public String getAvatarUrl_S() {
        String url = null;
        if(!StringUtils.isBlank(contactAvatarHash)){
            url = contactAvatarHash + "_small";
        } else if (!StringUtils.isBlank(avatarHash)) {
            url = avatarHash + "_small";
        }
        return url;

    }

    public String getAvatarUrl() {
        String url = null;
        if(!StringUtils.isBlank(contactAvatarHash)){
            url = contactAvatarHash;
        } else if (!StringUtils.isBlank(avatarHash)) {
            url = avatarHash;
        }
        return url;
    }

    /**
     * Checks direct children only, so a grandchild group is not seen; an empty child list gives
     * true.
     */
    public boolean allChildLeafNode() {
        boolean isAllLeafNode = true;
        for (EISNode node : childNodes) {
            if (node.isParent) {
                isAllLeafNode = false;
                break;
            }
        }
        return isAllLeafNode;
    }

    /**
     * 从根目录到本节点的路径是否可见
     */
    public boolean isVisible() {
        // A root is always visible, and any other node is visible only while its parent is visible
        // and expanded, so a grandchild needs both the root and its own parent expanded.
        return isRoot() || (parent.isVisible() && parent.isExpand());
    }

    /**
     * Falls back from remark name to name to lormeRelName; the last one is returned even if blank
     * or null.
     */
    public String getShowName() {
        if (remarkInfo != null && !StringUtils.isBlank(remarkInfo.getName())) {
            return remarkInfo.getName();
        } else {
            if (!StringUtils.isBlank(name)) {
                return name;
            } else {
                return lormeRelName;
            }
        }
    }

    /**
     * Counts parent links recursively: a root is 0, its child 1, its grandchild 2.
     */
    public int getLevel() {
        return parent == null ? 0 : parent.getLevel() + 1;
    }

    public boolean isRoot() {
        return parent == null;
    }

    public void setParent(EISNode parent) {
        this.parent = parent;
    }

    public EISNode getParent() {
        return parent;
    }

    public String getDepartmentId() {
        return departmentId;
    }

    public void setDepartmentId(String departmentId) {
        this.departmentId = departmentId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public String getLormeRelName() {
        return lormeRelName;
    }

    public void setLormeRelName(String lormeRelName) {
        this.lormeRelName = lormeRelName;
    }

    public String getAvatarHash() {
        return avatarHash;
    }

    public void setAvatarHash(String avatarHash) {
        this.avatarHash = avatarHash;
    }

    public boolean isLeader() {
        return isLeader;
    }

    public void setLeader(boolean leader) {
        isLeader = leader;
    }

    public boolean isParent() {
        return isParent;
    }

    public void setIsParent(boolean parent) {
        this.isParent = parent;
    }

    public boolean isUsedLormeRel() {
        return usedLormeRel;
    }

    public void setUsedLormeRel(boolean usedLormeRel) {
        this.usedLormeRel = usedLormeRel;
    }

    public int getTotalMemberCount() {
        return totalMemberCount;
    }

    public void setTotalMemberCount(int totalMemberCount) {
        this.totalMemberCount = totalMemberCount;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public String getPhones() {
        return phones;
    }

    public void setPhones(String phones) {
        this.phones = phones;
    }

    public int getChildDepCount() {
        return childDepCount;
    }

    public void setChildDepCount(int childDepCount) {
        this.childDepCount = childDepCount;
    }

    public ContactRemarkInfo getRemarkInfo() {
        return remarkInfo;
    }

    public void setRemarkInfo(ContactRemarkInfo remarkInfo) {
        this.remarkInfo = remarkInfo;
    }

    /**
     * False when there is no remark, so isImportant never creates a remark; only setImportant
     * does.
     */
    public boolean isImportant() {
        return remarkInfo != null && remarkInfo.isImportant();
    }

    public void setImportant(boolean important) {
        // Creates the remark on demand and copies this node's email into it before setting the
        // flag.
        makeSureRemarkExist();
        remarkInfo.setImportant(important);
    }

    private void makeSureRemarkExist() {
        if (remarkInfo == null) {
            remarkInfo = new ContactRemarkInfo();
            remarkInfo.setEmail(getEmail());
        }
    }

    public boolean isExpand() {
        return isExpand;
    }

    public void setExpand(boolean expand) {
        // Calls on non-group nodes are ignored, so setIsParent(true) must come before setExpand or
        // the expansion is lost.
        if (isParent()) {
            isExpand = expand;
        }
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public List<EISNode> getChildNodes() {
        return childNodes;
    }

    public void setChildNodes(List<EISNode> childNodes) {
        this.childNodes = childNodes;
    }

    /**
     * A group counts as selected only when every descendant member's email is in the set; a group
     * with no children counts as selected because the loop is skipped.
     */
    public boolean isSelected(Set<String> selectedNode){
        boolean result = false;
        if(isParent()){
            // a group counts as selected when all of its children are selected
            if(getChildNodes().size()>0){
                for(EISNode node:getChildNodes()){
                    if(!node.isSelected(selectedNode)){
                        return result;
                    }
                }
            }
            result = true;
        }else{
            if(selectedNode.contains(email)){result = true;}
        }
        return result;
    }

    /**
     * Collects member emails depth-first in child-list order; called on a member it returns a
     * one-element list with its own email, and on an empty group an empty list.
     */
    public List<String> getAllChildrenEmail(){
        List<String> resultContainer = new ArrayList<String>();
        fillChildrenMail(resultContainer);
        return resultContainer;
    }

    private void fillChildrenMail(List<String> container){
        if(!isParent()){
            // The email is added as-is, so a member with a null email contributes a null entry.
            container.add(getEmail());
        }else{
            if(getChildNodes().size()>0){
                for(EISNode node : getChildNodes()){
                    node.fillChildrenMail(container);
                }
            }
        }
    }

    public int getSortid() {
        return sortid;
    }

    public void setSortid(int sortid) {
        this.sortid = sortid;
    }

    public int getTopid() {
        return topid;
    }

    public void setTopid(int topid) {
        this.topid = topid;
    }
}
