/*
 * Wraps one Contact as a single-item expandable group titled by the contact's toString, with a
 * flag that ContactExpandableAdapter reads to pre-select it.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.contacts;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.Collections;
import java.util.List;

public class ContactGroup extends ExpandableGroup<Contact> {

    private boolean   isDefaultContact;
    public String title;
    public List<Contact> contacts;


    public ContactGroup(Contact contact) {
        this(contact, false);
    }

    /**
     * Constructor with default
     */
    public ContactGroup(Contact contact, boolean isDefaultContact) {
        // Both lists are immutable one-element lists, so contacts.get(0) is always valid and the
        // group never gains or loses contacts.
        super(contact.toString(), Collections.singletonList(contact));
        this.title       = contact.toString();
        this.contacts    = Collections.singletonList(contact);
        this.isDefaultContact = isDefaultContact;
    }

    public boolean isDefaultContact() {
        return isDefaultContact;
    }

    public void setDefault(boolean checked) {
        isDefaultContact = checked;
    }

    public List<Contact> getContacts() {
        return contacts;
    }
}
