/*
 * Three outcomes a permission lookup can report, visible only within this package.
 */
package cn.lormerel.ares.framework.permissions;

enum Permissions {
    GRANTED,
    DENIED,
    NOT_FOUND
}
