/*
 * Abstract list adapter that also has to implement the contact-selector interface; it adds no
 * members.
 */
package cn.lormerel.ares.contact.ui.adapter;

import android.widget.BaseAdapter;

import cn.lormerel.ares.contact.ui.interfaces.ContactSelectorAdapter;

public abstract class BaseContactSelectorAdapter extends BaseAdapter implements ContactSelectorAdapter {
}
