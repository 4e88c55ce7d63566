/*
 * Holds one eagerly created instance whose mutable contact list is shared by the contact screens;
 * they change it directly and then call broadcastContact so receivers registered for the Contact
 * class's simple name can reload.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.contacts;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

public class ContactHolder {
    public static final ContactHolder ourInstance = new ContactHolder();

    public List<Contact>    contactSelected;

    public static ContactHolder getInstance() {
        return ourInstance;
    }

    public List<Contact>    contactList = new ArrayList<>();

    private ContactHolder() {

        // Starting entries; ContactFormView.buildContacts clears them before filling the list from
        // the profile.
        contactList.add(new Contact("Alice", "Martin", "06.00.00.00.01", 0));
        contactList.add(new Contact("Claire", "Durand", "06.00.00.00.02", 1));
        contactList.add(new Contact("Paul", "Moreau", "06.00.00.00.03", 0));
    }

    /**
     * Send Broadcast of type Contact.class.getSimpleName
     *
     * @param context   A Context to send the broadcast
     */
    public void broadcastContact(Context context) {
        // LocalBroadcastManager delivers only inside this app's process, to receivers registered
        // for that action string.
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent(Contact.class.getSimpleName()));
    }
}
