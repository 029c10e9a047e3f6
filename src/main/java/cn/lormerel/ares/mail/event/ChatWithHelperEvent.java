/*
 * Declares an empty class with no state; an instance carries meaning only through its type.
 */
package cn.lormerel.ares.mail.event;

public class ChatWithHelperEvent {
}
