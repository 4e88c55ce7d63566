/*
 * Shows an alert dialog for one contact: with no "contact" argument it adds a new contact,
 * otherwise it edits or deletes the contact it was given. onCreate must read the argument before
 * onCreateDialog runs, because mContact decides the title, both button labels and the branch each
 * click takes. Add, modify and delete each change the shared ContactHolder.contactList, call
 * broadcastContact so receivers of the Contact action can reload, show a toast and dismiss. Once
 * the dialog exists, onStart styles its window.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.contacts;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.MyButton;
import com.tallarix.ellcie_mobile_app_driver.utils.PhoneUtils;

/**
 * Dialog to add or modify or delete a contact
 * If mContact Object is null, add mode else modify mode. If mContact is not null button delete.
 */
public class AddModifyDeleteContactDialog extends DialogFragment {

    /**
     * Form fields bound in onCreateDialog; they stay null until then, so onStart relies on the
     * dialog having been created first.
     */
    private AppCompatEditText   mFirstNameEditText;
    private AppCompatEditText   mNameEditText;
    private AppCompatEditText   mPhoneEditText;

    /**
     * Contact being edited, read from the "contact" argument; null means add mode. Add mode
     * assigns the newly created contact here just before dismissing.
     */
    @Nullable private Contact   mContact;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // The key must match the one ContactExpandableAdapter.modify puts in the Bundle;
            // without arguments the dialog stays in add mode.
            mContact = getArguments().getParcelable("contact");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder     builder = new AlertDialog.Builder(getActivity());
        // Inflated with a null parent because AlertDialog.Builder.setView attaches the view later.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_alert_add_modify_delete, null);

        mFirstNameEditText  = view.findViewById(R.id.add_modify_first_name);
        // The keyboard action moves focus from first name to last name to phone with Next, and the
        // phone field ends the chain with Done.
        mFirstNameEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mNameEditText       = view.findViewById(R.id.add_modify_name);
        mNameEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mPhoneEditText      = view.findViewById(R.id.add_modify_phone);
        mPhoneEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // If mContact is not null we are in modify mode
        if (mContact != null) {
            mFirstNameEditText.setText(mContact.fname);
            mNameEditText.setText(mContact.lname);
            mPhoneEditText.setText(mContact.phone);
        }

        MyButton deleteButton   = view.findViewById(R.id.add_modify_delete_contact);
        // The same button cancels in add mode and deletes in modify mode; its label is picked here
        // and the click handler repeats the mContact test.
        deleteButton.setText(getString(mContact == null ? R.string.cancel_contact : R.string.delete_contact));
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mContact == null) {
                    dismiss();
                } else {
                    // List.remove matches with Contact.equals, so this removes the stored entry
                    // equal to mContact; if none matches the list is unchanged, but the broadcast,
                    // toast and dismiss still happen.
                    ContactHolder.getInstance().contactList.remove(mContact);
                    ContactHolder.getInstance().broadcastContact(getActivity());
                    Toast.makeText(getActivity(), R.string.contact_deleted, Toast.LENGTH_SHORT).show();
                    dismiss();
                }
            }
        });

        MyButton modifyAddButton    = view.findViewById(R.id.add_modify_modify_contact);
        modifyAddButton.setText(getString(mContact == null ? R.string.button_add_contact : R.string.button_modyfy_contact));
        modifyAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A failed check keeps the dialog open: the error shows on the phone field and
                // nothing is saved, in both add and modify mode.
                if (!PhoneUtils.validateFrenchNumber(mPhoneEditText.getText().toString())) {
                    mPhoneEditText.setError(getActivity().getString(R.string.only_french_phone_number));
                    return;
                }
                // The field is rewritten in international form before either branch reads it, so
                // the stored phone is the converted value rather than what was typed.
                mPhoneEditText.setText(PhoneUtils.convertPhoneNumberToInternationalPhoneNumber(mPhoneEditText.getText().toString()));

                // Add mode
                if (mContact == null) {
                    // Built from the three fields as they now read, including the converted phone.
                    mContact = new Contact(mFirstNameEditText.getText().toString(),
                            mNameEditText.getText().toString(),
                            mPhoneEditText.getText().toString(),
                            0);
                    ContactHolder.getInstance().contactList.add(mContact);
                    ContactHolder.getInstance().broadcastContact(getActivity());
                    Toast.makeText(getActivity(), R.string.contact_added, Toast.LENGTH_SHORT).show();
                    dismiss();
                }
                // Modify mode
                else {
                    // indexOf finds the stored entry through Contact.equals; its fields are then
                    // overwritten in place, so anything holding that same object, such as its
                    // ContactGroup, shows the new values.
                    int index = ContactHolder.getInstance().contactList.indexOf(mContact);

                    // Replace old mContact values by the new ones at the found index
                    ContactHolder.getInstance().contactList.get(index).fname        = mFirstNameEditText.getText().toString();
                    ContactHolder.getInstance().contactList.get(index).lname        = mNameEditText.getText().toString();
                    ContactHolder.getInstance().contactList.get(index).phone        = mPhoneEditText.getText().toString();
                    ContactHolder.getInstance().broadcastContact(getActivity());
                    Toast.makeText(getActivity(), R.string.contact_modified, Toast.LENGTH_SHORT).show();

                    // Dismiss because mode modify
                    dismiss();
                }
            }
        });

        TextView    title   = view.findViewById(R.id.add_modify_title);
        // The title is chosen from the mode at creation time, before any click can assign
        // mContact.
        title.setText(getString(mContact == null ? R.string.add_contact : R.string.add_modify_contact));

        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog returns null when the fragment is not being shown as a dialog, and then there
        // is no window to style.
        if (getDialog() == null) {
            return;
        }
        if (getDialog().getWindow() != null) {
            // Clearing the default window background leaves only the inflated layout drawing.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Animation with custom style
            getDialog().getWindow().setWindowAnimations(R.style.MyAnimation_Window);
        }

        mNameEditText.requestFocus();
    }
}
