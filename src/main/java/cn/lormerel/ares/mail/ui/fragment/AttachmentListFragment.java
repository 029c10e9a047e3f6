/*
 * Declares an empty public class in the fragment package.
 */
package cn.lormerel.ares.mail.ui.fragment;

public class AttachmentListFragment {
}
