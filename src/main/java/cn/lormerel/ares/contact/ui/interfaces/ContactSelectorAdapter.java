package cn.lormerel.ares.contact.ui.interfaces;

/**
 * A picker list adapter that takes the picker's selection state.
 */
public interface ContactSelectorAdapter {

    void setmContactSelector(ContactSelector contactSelector);
}
