package cn.lormerel.ares.contact;

/**
 * 常量类
 */

public class Constants {
}
