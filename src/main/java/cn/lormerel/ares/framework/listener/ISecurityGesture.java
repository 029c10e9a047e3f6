/*
 * Marker interface that declares no methods, only a type.
 */
package cn.lormerel.ares.framework.listener;

public interface ISecurityGesture {
}
