/*
 * Feeds a list of ContactGroup entries to an expandable RecyclerView, with one header row per
 * group and one child row per contact. Headers show a two-digit position and the contact title;
 * children show the contact's details and a link that opens AddModifyDeleteContactDialog for that
 * contact. In selectable mode, which must be chosen before view holders are created, each header
 * also has a checkbox that keeps contactSelected in step and reports changes through the checked
 * and unchecked callbacks. Groups flagged as default are added to contactSelected as soon as their
 * header is bound.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.contacts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallarix.ellcie_mobile_app_driver.MainActivity;
import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetGeneric;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;
import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ContactExpandableAdapter extends ExpandableRecyclerViewAdapter<ContactExpandableAdapter.TitleViewHolder, ContactExpandableAdapter.InfosViewHolder> {

    private Context                  context;
    /**
     * The same list the base adapter receives; here it is used only to find a group's position for
     * its numbered title.
     */
    private List<ContactGroup>       datas;
    private EllcieCallbackGetBoolean    mCbItemRemoved;

    private static final String     TAG = "ContactExpandAdapter";
    /**
     * Selected contacts, one per group (its first contact); public, so callers read or edit it
     * directly. It can hold default contacts even when no checkbox is shown.
     */
    public List<Contact>            contactSelected;

    /**
     * Read when view holders are created, so it must be set before the adapter builds rows; rows
     * built earlier keep the plain layouts, and their TitleViewHolder has no checkbox.
     */
    private boolean                 selectableMode = false;
    private EllcieCallbackGetGeneric<ContactGroup>     mCbItemUnchecked;
    private EllcieCallbackGetGeneric<ContactGroup>     mCbItemChecked;

    public ContactExpandableAdapter(List<ContactGroup> groups, Context context) {
        super(groups);
        Logger.d(TAG, "ContactExpandableAdapter()");
        // Logging reads contacts.get(0), which ContactGroup's single-item list always provides.
        for (ContactGroup group : groups) {
            Logger.d(TAG, "ContactExpandableAdapter: first name: " + group.contacts.get(0).fname);
            Logger.d(TAG, "ContactExpandableAdapter: default contact: " + group.isDefaultContact());
        }
        this.datas      = groups;
        this.context    = context;
        contactSelected = new ArrayList<>();
    }

    @Override
    public TitleViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        return new TitleViewHolder(LayoutInflater.from(context).inflate(selectableMode ?
                R.layout.item_contact_title_select : R.layout.item_contact_title, parent, false));
    }

    @Override
    public InfosViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        return new InfosViewHolder(LayoutInflater.from(context).inflate(selectableMode ?
                R.layout.item_contact_infos_select : R.layout.item_contact_infos, parent, false));
    }

    /**
     * Both callbacks must be registered before any checkbox can be toggled in selectable mode,
     * since itemSelectionAction calls them without a null check.
     */
    public void setCallbackContactUnchecked(EllcieCallbackGetGeneric<ContactGroup> callback) {
        mCbItemUnchecked = callback;
    }

    public void setCallbackContactChecked(EllcieCallbackGetGeneric<ContactGroup> callback) {
        mCbItemChecked = callback;
    }

    @Override
    public void onBindChildViewHolder(InfosViewHolder child, int flatPosition, ExpandableGroup group, int childIndex) {
        // Groups built by ContactGroup hold exactly one item, so childIndex is 0.
        child.setData(((ContactGroup) group).getItems().get(childIndex));
    }

    @Override
    public void onBindGroupViewHolder(TitleViewHolder title, int flatPosition, ExpandableGroup group) {
        title.setData((ContactGroup) group);
    }

    /**
     * Change display mode, selectable or not
     *
     * @param selectable    True to put view selectble
     */
    public void setSelectableMode(boolean selectable) {
        this.selectableMode = selectable;
    }

    public List<Contact> getSelectedContact() {
        return contactSelected;
    }

    /**
     * Dialog to modify or delete a contact
     * @param contact   A Contact
     */
    private void modify(Contact contact) {
        // Puts the contact under the "contact" key that the dialog reads in onCreate, which sets
        // it to modify and delete mode.
        AddModifyDeleteContactDialog dialog = new AddModifyDeleteContactDialog();
        Bundle bundle = new Bundle();
        bundle.putParcelable("contact", contact);
        dialog.setArguments(bundle);
        // The cast requires the adapter's context to be a MainActivity; any other Context throws
        // ClassCastException here.
        dialog.show(((MainActivity) context).getSupportFragmentManager(), null);
    }

    public class InfosViewHolder extends ChildViewHolder {
        private TextView tv_fname;
        private TextView tv_lname;
        private TextView tv_phone;
        private TextView tv_alert_type;
        private TextView tv_modify_delete;

        public InfosViewHolder(View itemView) {
            super(itemView);
            tv_fname            = itemView.findViewById(R.id.fname);
            tv_lname            = itemView.findViewById(R.id.lname);
            tv_phone            = itemView.findViewById(R.id.phone);
            tv_alert_type       = itemView.findViewById(R.id.alert_type);
            tv_modify_delete    = itemView.findViewById(R.id.modify_delete);
        }

        /**
         * Each bind replaces the click listener, so a recycled row always opens the dialog for the
         * contact it now shows.
         */
        public void setData(final Contact contact) {
            tv_fname.setText(contact.fname);
            tv_lname.setText(contact.lname);
            tv_alert_type.setText(contact.getAlertType());
            tv_phone.setText(contact.phone);

            tv_modify_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog modifies or deletes the contact.
                    modify(contact);
                }
            });
        }
    }

    public class TitleViewHolder extends GroupViewHolder {
        private TextView            tv_title;
        private ImageView           iv_chevron;
        private DecimalFormat       decimalFormat;
        private AppCompatCheckBox   compatCheckBox;

        public TitleViewHolder(View itemView) {
            super(itemView);
            // "00" pads to two digits: position 0 prints as "01" and position 11 as "12".
            decimalFormat   = new DecimalFormat("00");
            tv_title        = itemView.findViewById(R.id.title);
            iv_chevron      = itemView.findViewById(R.id.chevron);
            // The checkbox is looked up only when the holder is built in selectable mode;
            // otherwise compatCheckBox stays null, and each later use checks the same flag.
            if (selectableMode) {
                compatCheckBox = itemView.findViewById(R.id.select_user_dialog_checkbox);
                compatCheckBox.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            }
        }

        public void setData(final ContactGroup contactGroup) {
            Logger.d(TAG, "setData()");
            Logger.d(TAG, "setData: isDefault: " + contactGroup.isDefaultContact());
            Logger.d(TAG, "setData: first name: " + contactGroup.contacts.get(0).fname);
            // The position comes from datas; for example, index 2 gives "03. " plus the title, and
            // a group missing from datas gives -1, shown as "00.".
            int index = datas.indexOf(contactGroup);
            tv_title.setText(String.format("%s. %s", decimalFormat.format(index + 1), contactGroup.title));

            if (selectableMode) {
                // Detaching the listener before setChecked stops a recycled holder's old listener
                // from firing callbacks for the previous group during the rebind.
                compatCheckBox.setOnCheckedChangeListener(null);
                // Restores the box from contactSelected, matched by Contact.equals on the group's
                // only contact.
                compatCheckBox.setChecked(contactSelected.contains(contactGroup.contacts.get(0)));
            }

            // If checked
            if (contactGroup.isDefaultContact()) {
                // This runs while no listener is attached, so the pre-check does not trigger
                // the checked callback.
                if (selectableMode) {
                    compatCheckBox.setChecked(true);
                }
                // The contains test keeps a default contact from being added again each time its
                // header is rebound.
                if (!contactSelected.contains(contactGroup.contacts.get(0))) {
                    contactSelected.add(contactGroup.contacts.get(0));
                }
            }


            if (selectableMode) {
                // Attached last, so only user toggles and the resync in itemSelectionAction reach
                // the callbacks.
                compatCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Logger.d(TAG, "onCheckedChanged: " + isChecked);
                        itemSelectionAction(contactGroup, isChecked);
                    }
                });
            }
        }

        /**
         * View selection Action
         *
         * @param contactGroup  A ContactGroup
         * @param isChecked     The checkbox value
         */
        private void itemSelectionAction(ContactGroup contactGroup, boolean isChecked) {
            Logger.d(TAG, "itemSelectionAction()");
            Logger.d(TAG, "itemSelectionAction: first name: " + contactGroup.contacts.get(0).fname);
            Logger.d(TAG, "itemSelectionAction: isDefaultContact: " + contactGroup.isDefaultContact());

            // Checked
            if (isChecked) {
                Logger.d(TAG, "itemSelectionAction: isChecked: first name: " + contactGroup.contacts.get(0).fname);
                Logger.d(TAG, "itemSelectionAction: isChecked: phone: " + contactGroup.contacts.get(0).phone);
                // Duplicates are skipped, so each contact appears at most once in contactSelected.
                if (!contactSelected.contains(contactGroup.contacts.get(0))) {
                    Logger.d(TAG, "itemSelectionAction: add: first name: " + contactGroup.contacts.get(0).fname);
                    contactSelected.add(contactGroup.contacts.get(0));
                }
                // Called even when the contact was already selected.
                mCbItemChecked.done(contactGroup);
            }
            // Unchecked
            else {
                Logger.d(TAG, "onCheckedChanged: not checked: first name: " + contactGroup.contacts.get(0).fname);
                Logger.d(TAG, "onCheckedChanged: not checked: phone: " + contactGroup.contacts.get(0).phone);
                if (contactSelected.contains(contactGroup.contacts.get(0))) {
                    Logger.d(TAG, "onCheckedChanged: remove: first name: " + contactGroup.contacts.get(0).fname);
                    contactSelected.remove(contactGroup.contacts.get(0));
                }
                // Called even when the contact was not in the selection.
                mCbItemUnchecked.done(contactGroup);
            }

            // Uncheck the box if the contact is not in the selection
            if (!contactSelected.contains(contactGroup.contacts.get(0))) {
                // After the callbacks run, the box is cleared if the contact is no longer
                // selected, for instance if a callback removed it through the public list;
                // clearing a checked box re-enters the listener with false and fires the unchecked
                // callback once.
                Logger.d(TAG, "itemSelectionAction: already in dialog");
                compatCheckBox.setChecked(false);
            }
        }

        /**
         * Animation Expand
         */
        @Override
        public void expand() {
            super.expand();
            // Turns the chevron from 0 to 180 degrees over 350 ms on an accelerating curve.
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.0f, 180.0f);
            valueAnimator.setDuration(350);
            valueAnimator.setInterpolator(new AccelerateInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    iv_chevron.setRotation((float) animation.getAnimatedValue());
                }
            });
            valueAnimator.start();
        }

        /**
         * Animation Collapse
         */
        @Override
        public void collapse() {
            super.collapse();
            // Continues from 180 to 360 so the chevron keeps turning the same way; 360 looks like
            // 0, where the next expand starts.
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(180, 360);
            valueAnimator.setDuration(350);
            valueAnimator.setInterpolator(new AccelerateInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    iv_chevron.setRotation((float) animation.getAnimatedValue());
                }
            });
            valueAnimator.start();
        }
    }
}
