/*
 * Turns a flat list of EISNode objects into an ordered tree and back into a display list.
 * setRelation links each node to the node whose departmentId equals its parentId, removes groups
 * that contain no members at any depth, and sorts every child list with EisNodeComparator.
 * sortEISNodes then walks the sorted roots in pre-order, so each group is followed by all its
 * descendants, and filterVisibleNodes keeps only nodes whose ancestors are all expanded.
 * setRelation changes both the input list and the nodes' child lists, so the same nodes should be
 * linked only once or children are appended twice.
 */
package cn.lormerel.ares.contact.models.eis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class EISTreeHelper {

    /**
     * Removes empty groups from srcNodes as a side effect; the result puts each group right before
     * its sorted descendants.
     */
    public static List<EISNode> sortEISNodes(List<EISNode> srcNodes) {
        List<EISNode> result = new ArrayList<>();
        setRelation(srcNodes);
        List<EISNode> rootNodes = getRootNodes(srcNodes);
        for (EISNode rootNode : rootNodes) {
            addNode(result, rootNode);
        }
        return result;
    }


    /**
     * Keeps input order, so passing the output of sortEISNodes yields the visible rows in display
     * order.
     */
    public static List<EISNode> filterVisibleNodes(List<EISNode> allNodes) {
        List<EISNode> result = new LinkedList<>();
        for (EISNode node : allNodes) {
            if (node.isVisible()) {
                result.add(node);
            }
        }

        return result;
    }


    /**
     * Only group nodes are descended into; a member node is added without its child list.
     */
    private static void addNode(List<EISNode> destList, EISNode addNode) {
        destList.add(addNode);
        if (addNode.isParent()) {
            for (int i = 0; i < addNode.getChildNodes().size(); i++) {
                EISNode childNode = addNode.getChildNodes().get(i);
                addNode(destList, childNode);
            }
        }
    }


    /**
     * A node whose parentId is blank or matches no departmentId keeps a null parent and is
     * therefore treated as a root.
     */
    private static List<EISNode> getRootNodes(List<EISNode> nodes) {
        List<EISNode> rootNodes = new ArrayList<>();
        for (EISNode node : nodes) {
            if (node.isRoot()) {
                rootNodes.add(node);
            }
        }
        Collections.sort(rootNodes, new EisNodeComparator());
        return rootNodes;
    }

    private static void setRelation(List<EISNode> nodes) {
        // A later node with the same departmentId replaces an earlier one, and nodes with a blank
        // departmentId can never become parents.
        Map<String, EISNode> idNodeMap = new HashMap<>();
        for (EISNode node : nodes) {
            if (!StringUtils.isBlank(node.getDepartmentId())) {
                idNodeMap.put(node.getDepartmentId(), node);
            }
        }

        for (EISNode node : nodes) {
            if (!StringUtils.isBlank(node.getParentId())) {
                EISNode parentNode = idNodeMap.get(node.getParentId());
                if (parentNode != null) {
                    parentNode.getChildNodes().add(node);
                    node.setParent(parentNode);
                }
            }
        }

        //移除空组
        for (int i = 0; i < nodes.size(); i++) {
            EISNode node = nodes.get(i);
            if (node.isParent() && isEmptyGroup(node)) {
                nodes.remove(i);
                EISNode pNode=node.getParent();
                if(pNode!=null){
                    pNode.getChildNodes().remove(node);
                }
                // Steps back after remove so the element shifted into index i is not skipped.
                i--;
            }
        }
        // Sorts child lists only of nodes registered in the map, that is, nodes with a non-blank
        // departmentId.
        Collection<EISNode> valueNodes = idNodeMap.values();
        for (EISNode node : valueNodes) {
            if (node.getChildNodes() != null) {
                Collections.sort(node.getChildNodes(), new EisNodeComparator());
            }
        }
    }

    /**
     * True when the node has no children, or when every child is itself an empty group; a single
     * member child makes it false.
     */
    private static boolean isEmptyGroup(EISNode node) {
        List<EISNode> childNodes = node.getChildNodes();
        boolean result = false;
        if (childNodes == null || childNodes.size() == 0) {
            result = true;
        } else {
            for (EISNode childNode : childNodes) {
                if (!(childNode.isParent() && isEmptyGroup(childNode))) {
                    return result;
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * Orders groups before members, groups by their numeric sort ascending, and members by sortid
     * and then topid ascending; the raw Comparator throws for any non-EISNode argument.
     */
    public static class EisNodeComparator implements Comparator{

        @Override
        public int compare(Object o1, Object o2) {
            if(!(o1 instanceof EISNode) || !(o2 instanceof EISNode)){
                throw new RuntimeException("objects for compare must be EISNode");
            }
            EISNode e1 = (EISNode) o1;
            EISNode e2 = (EISNode) o2;
            // The -1 default applies when e1 is a group and e2 a member, because the outer
            // condition is then false, which puts groups first.
            int i = -1;
            if(!e1.isParent() || e2.isParent()){
                if(!e1.isParent() && e2.isParent()){
                    i = 1;
                }else if(e1.isParent() && e2.isParent()){
                    int e1Sort = 0;
                    int e2Sort = 0;

                    // A null or non-numeric sort string is treated as 0.
                    try{e1Sort = Integer.valueOf(e1.getSort());}catch(Exception e){}
                    try{e2Sort = Integer.valueOf(e2.getSort());}catch (Exception e){}

                    // Sort strings "3" and "10" give -7, so the group with sort 3 comes first.
                    i = e1Sort - e2Sort;

                }else if(!e1.isParent() && !e2.isParent()){
                    // With sortid 5 against 7 neither branch matches and i stays -1; the >= branch
                    // is reached only when the sortids are equal.
                    if(e1.getSortid() > e2.getSortid()){
                        i = 1;
                    }else if(e1.getSortid() >= e2.getSortid()){  //sortid 相同
                        i = e1.getTopid() - e2.getTopid();
                    }
                }else{
                    i = 0;
                }
            }

            return i;
        }
    }
}
