/*
 * Shows the profile's cell-phone contacts as an expandable list with an add link. Each refresh
 * rebuilds the shared ContactHolder.contactList and a fresh list of ContactGroup entries from the
 * current profile, then attaches a new ContactExpandableAdapter in its default, non-selectable
 * mode. Tapping the add link only reports to the parent through the callback set by
 * setCallbackAddContact.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.contacts;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;
import com.tallarix.ellcie_mobile_app_driver.model.Profile;
import com.tallarix.ellcie_mobile_app_driver.model.ProfileManager;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class ContactFormView extends FrameLayout {

    private static final String     TAG = "ContactFormView";

    // Views
    private RecyclerView                    recyclerView;
    private TextView                        mAddContact;


    // Contact adapter
    private ContactExpandableAdapter                                contactExpandableAdapter;
    private ArrayList<ContactGroup>                                 contactGroups;
    /**
     * Null until setCallbackAddContact is called; init runs inside the constructor, so the click
     * handler checks it at click time.
     */
    @Nullable
    private EllcieCallbackGetBoolean                                mCbAddContact;

    public ContactFormView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public ContactFormView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ContactFormView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setCallbackAddContact(EllcieCallbackGetBoolean cb) {
        mCbAddContact = cb;
    }

    private void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_contact_form, this, true);
        recyclerView = view.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        mAddContact = view.findViewById(R.id.add_phone);

        // The views must be found before this call because refresh uses mAddContact and
        // recyclerView; it runs from every constructor, so the list is filled as soon as the view
        // is built.
        refresh();

        mAddContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Callback to parent
                if (mCbAddContact != null) {
                    mCbAddContact.done(true);
                }
            }
        });
    }

    public void buildContacts() {
        Logger.d(TAG, "buildContacts()");

        contactGroups = new ArrayList<>();

        Profile profile = ProfileManager.getInstance(getContext()).getProfile();
        // Clearing first makes the shared list match the profile exactly, dropping anything the
        // dialog or ContactHolder's constructor put there.
        ContactHolder.getInstance().contactList.clear();

        // Each profile contact, a different Contact class, becomes this package's Contact; the
        // same object goes into the holder list and into its own group, so edits made through the
        // holder list show in the group.
        for (com.tallarix.ellcie_mobile_app_driver.model.Contact contact : profile.getContactsCellPhone()) {
            Contact newContact =  new Contact(contact.getFirstName(),
                    contact.getLastName(),
                    contact.getPhoneNumber(),
                    0);
            ContactHolder.getInstance().contactList.add(newContact);
            contactGroups.add(new ContactGroup(newContact));
        }
    }

    /**
     * Null until buildContacts runs; init calls it, so after construction the list is set.
     */
    public List<ContactGroup> getContactGroup() {
        return contactGroups;
    }

    /**
     * Refresh views
     */
    public void refresh() {
        Logger.d(TAG, "refresh()");
        buildContacts();

        // The add link is hidden once there are more than two contacts: 2 keeps it visible, 3
        // hides it.
        if (contactGroups.size() > 2) {
            mAddContact.setVisibility(GONE);
        } else {
            mAddContact.setVisibility(VISIBLE);
        }

        // A new adapter on every refresh drops the old adapter's selection and selectable mode.
        contactExpandableAdapter = new ContactExpandableAdapter(contactGroups, getContext());
        recyclerView.setAdapter(contactExpandableAdapter);
    }
}
