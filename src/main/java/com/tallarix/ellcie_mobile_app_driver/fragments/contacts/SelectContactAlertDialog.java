/*
 * A dialog for choosing which contacts go with a trip, built from a RecyclerView of ContactGroup
 * rows in selectable mode. setContacts must run before the dialog is created, because
 * onCreateDialog reads contactGroups; it converts model contacts into Contact objects, mirrors
 * them into the ContactHolder singleton and wraps each one in a ContactGroup whose default flag
 * starts true. The adapter's checked and unchecked callbacks flip that flag on the matching group.
 * The validate button copies the adapter's selection into ContactHolder and passes it to the
 * validation callback. The add button asks HomeActivity for its contact picker, and addContact
 * appends the result; a local broadcast rebuilds the adapter from the same list.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.contacts;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tallarix.ellcie_mobile_app_driver.HomeActivity;
import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetGeneric;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class SelectContactAlertDialog extends DialogFragment {

    private static final String TAG = "SelectContactAlrtDialog";

    /**
     * Replaced by a new instance on every refresh (broadcast, addContact, onCreateDialog) rather
     * than notified of changes.
     */
    private ContactExpandableAdapter contactExpandableAdapter;
    /**
     * Null until setContacts runs; the same list instance is shared with every adapter built here
     * and with both check callbacks.
     */
    private ArrayList<ContactGroup> contactGroups;
    /**
     * Called without a null check when the action button is pressed, so it must be set before the
     * user can validate.
     */
    private EllcieCallbackGetGeneric<List<Contact>> mCbValidation;
    /**
     * Optional: the cancel handler checks it for null before calling it.
     */
    private EllcieCallbackGetBoolean mCbAbort;
    private RecyclerView recyclerView;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Threshold for hiding the add-number button: with 4 groups the button stays visible, and
     * adding a fifth makes the size 5, so it is hidden.
     */
    private static final int MAX_CONTACTS_TRIP = 5;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Logger.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // Rebuilds the adapter from contactGroups whenever a local broadcast with the action
        // Contact.class.getSimpleName() arrives; it relies on recyclerView, which onCreateDialog
        // sets.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.d(TAG, "broadcastReceiver");
                contactExpandableAdapter = new ContactExpandableAdapter(contactGroups, getContext());
                contactExpandableAdapter.setSelectableMode(true);
                contactExpandableAdapter.setCallbackContactUnchecked(mCallbackUnchecked);
                contactExpandableAdapter.setCallbackContactChecked(mCallbackChecked);
                recyclerView.setAdapter(contactExpandableAdapter);
            }
        };
        // Registered in onCreate and unregistered in onDestroy, so the receiver lives for the
        // whole fragment lifetime, not just while the dialog is showing.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter(Contact.class.getSimpleName()));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView (LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState)
    {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Logger.d(TAG, "onCreateDialog()");
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View content = inflater.inflate(R.layout.dialog_alert_select_contact, null);
        content.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the abort before dismissing so the caller sees the cancel first.
                if (mCbAbort != null) {
                    mCbAbort.done(true);
                }
                dismiss();
            }
        });
        // The cast assumes the host activity is a HomeActivity; the picked contact is expected to
        // come back through addContact.
        content.findViewById(R.id.add_number_select_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity)getActivity()).showContactPicker();
            }
        });
        content.findViewById(R.id.action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is stored in the singleton before the callback runs, so code
                // reached from the callback can read ContactHolder.
                ContactHolder.getInstance().contactSelected = contactExpandableAdapter.contactSelected;
                mCbValidation.done(contactExpandableAdapter.contactSelected);
                dismiss();
            }
        });

        // Same threshold rule as addContact, applied to the list passed to setContacts.
        if (contactGroups.size() >= MAX_CONTACTS_TRIP)
            content.findViewById(R.id.add_number_select_dialog).setVisibility(View.GONE);
        else
            content.findViewById(R.id.add_number_select_dialog).setVisibility(View.VISIBLE);

        // Checked and unchecked callbacks are wired so that ticking a row updates the default flag
        // on the group in contactGroups.
        recyclerView = content.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        contactExpandableAdapter = new ContactExpandableAdapter(contactGroups, getActivity());
        contactExpandableAdapter.setSelectableMode(true);
        contactExpandableAdapter.setCallbackContactUnchecked(mCallbackUnchecked);
        contactExpandableAdapter.setCallbackContactChecked(mCallbackChecked);
        recyclerView.setAdapter(contactExpandableAdapter);

        builder.setView(content);

        return builder.create();
    }

    public void setCallbackValidation(EllcieCallbackGetGeneric<List<Contact>> callback)
    {
        mCbValidation = callback;
    }

    public void setCallbackDismiss(EllcieCallbackGetBoolean callback)
    {
        mCbAbort = callback;
    }

    /**
     * Returns the live list itself, holding every group; each group's default flag reflects
     * whether it is currently checked.
     */
    public List<ContactGroup> getContactsSelected()
    {
        return contactGroups;
    }

    /**
     * Starts a fresh group list and clears ContactHolder's contact list, so calling this again
     * replaces, rather than merges, the earlier contacts.
     */
    public void setContacts(List<com.tallarix.ellcie_mobile_app_driver.model.Contact> contacts)
    {
        Logger.d(TAG, "setContacts()");
        contactGroups = new ArrayList<>();
        ContactHolder.getInstance().contactList.clear();
        for (com.tallarix.ellcie_mobile_app_driver.model.Contact contact : contacts)
        {
            Logger.d(TAG, "setContacts: " + contact.getFirstName() + " , " + contact.getLastName());
            Contact ellcieContact = new Contact(contact.getFirstName(), contact.getLastName(), contact.getPhoneNumber(), 0);
            ContactHolder.getInstance().contactList.add(ellcieContact);
            // The true flag makes every incoming contact start as selected.
            contactGroups.add(new ContactGroup(ellcieContact, true));
        }
    }

    @Override
    public void onStart()
    {
        Logger.d(TAG, "onStartFeature()");
        super.onStart();

        // getDialog() is null when the fragment is not being shown as a dialog; there is then no
        // window to style.
        if (getDialog() == null)
            return;

        // set the background and the animations to use on showing and hiding the dialog
        if (getDialog().getWindow() != null)
        {
            // Color int 0 is fully transparent, so only the inflated layout's own background is
            // drawn.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
            getDialog().getWindow().setWindowAnimations(R.style.MyAnimation_Window);
        }
    }

    /**
     * Needs setContacts and onCreateDialog to have run, since it uses contactGroups and
     * recyclerView; the new contact joins as selected.
     */
    public void addContact(com.tallarix.ellcie_mobile_app_driver.model.Contact contact)
    {
        Logger.d(TAG, "addContact()");
        Contact ellcieContact = new Contact(contact.getFirstName(), contact.getLastName(), contact.getPhoneNumber(), 0);
        ContactGroup newContact = new ContactGroup(ellcieContact, true);
        contactGroups.add(newContact);
        Logger.d(TAG, "addContact: size of contacts: " + contactGroups.size());
        // Each branch checks the dialog for null, so visibility is changed only while the dialog
        // exists.
        if ( getDialog() != null && contactGroups.size() >= MAX_CONTACTS_TRIP)
            getDialog().findViewById(R.id.add_number_select_dialog).setVisibility(View.GONE);
        else if (getDialog() != null)
            getDialog().findViewById(R.id.add_number_select_dialog).setVisibility(View.VISIBLE);
        contactExpandableAdapter = new ContactExpandableAdapter(contactGroups, getActivity());
        contactExpandableAdapter.setSelectableMode(true);
        contactExpandableAdapter.setCallbackContactUnchecked(mCallbackUnchecked);
        contactExpandableAdapter.setCallbackContactChecked(mCallbackChecked);
        recyclerView.setAdapter(contactExpandableAdapter);
    }

    /**
     * Finds the group through contains and indexOf, which use equals; a group not in the list is
     * ignored, and a match gets its default flag cleared.
     */
    private EllcieCallbackGetGeneric<ContactGroup> mCallbackUnchecked = new EllcieCallbackGetGeneric<ContactGroup>() {
        @Override
        public void done(ContactGroup contactGroup) {
            Logger.d(TAG, "mCallbackUnchecked");
            if (contactGroups.contains(contactGroup))
                contactGroups.get(contactGroups.indexOf(contactGroup)).setDefault(false);
        }
    };

    /**
     * Mirror of the unchecked callback: a matching group gets its default flag set to true.
     */
    private EllcieCallbackGetGeneric<ContactGroup> mCallbackChecked = new EllcieCallbackGetGeneric<ContactGroup>() {
        @Override
        public void done(ContactGroup contactGroup) {
            if (contactGroups.contains(contactGroup))
                contactGroups.get(contactGroups.indexOf(contactGroup)).setDefault(true);
        }
    };
}
