// Stand-in for the 35 cloud mail SDK: no server of it can be had, so its calls keep their data in memory.
package com.c35.mtd.pushmail.command.request;

/**
 * A request's parameters are its public getters: C35Store.executeRequest reads each one it needs
 * by name (getFolderIds for "getMailsCount").
 */
public class BaseRequest {
}
