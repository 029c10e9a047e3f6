/*
 * Holds a group's id, count and name in public fields, the same trio as ContactAsyncInfo.Data
 * without users.
 */
package cn.lormerel.ares.contact.models;

public class GroupInfo {
    public String id;
    public int count;
    public String name;
}
