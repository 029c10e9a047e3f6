/*
 * Empty class whose Class object is the shared lock for BaseContactManager's static state.
 */
package cn.lormerel.ares.framework.contact;

public class ContactManagerLock {}
