/*
 * Lets the driver send a support request: a subject, an optional sub-topic and a required message,
 * packed with device details, glasses serial number, time and session id. Choosing a subject in
 * the first spinner rebuilds or hides the sub-topic spinner through onItemSelected. Tapping send
 * builds the request in sendIssue, rejects it with a toast if the message is empty, and on a zero
 * status swaps the form for a fading confirmation. The back action and the diagnose button depend
 * on whether the pairing or calibration controller is attached. After the fade, a page opened
 * during pairing returns to the pairing flow.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.settings;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatSpinner;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;
import com.tallarix.ellcie_mobile_app_driver.ble.model.Glasses;
import com.tallarix.ellcie_mobile_app_driver.controllers.ScanController;
import com.tallarix.ellcie_mobile_app_driver.controllers.TripController;
import com.tallarix.ellcie_mobile_app_driver.features.ContactSupportFeature;
import com.tallarix.ellcie_mobile_app_driver.fragments.BaseFragment;
import com.tallarix.ellcie_mobile_app_driver.model.EllcieAnalyticsHelper;
import com.tallarix.ellcie_mobile_app_driver.model.Profile;
import com.tallarix.ellcie_mobile_app_driver.model.ProfileManager;
import com.tallarix.ellcie_mobile_app_driver.model.SupportIssue;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;
import com.tallarix.ellcie_mobile_app_driver.utils.SessionId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Support page
 */
public class ContactSupportPage extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemSelectedListener {

    ///////////////////////////////////////// Constants ////////////////////////////////////////////
    private static final String TAG = "ContactSupportPage";

    ////////////////////////////////////////// Members /////////////////////////////////////////////
    // Spinner subjects.
    private List<String> spinnerSubjectItems;

    /**
     * The free-text message field; its text becomes the issue message and must not be empty for
     * the issue to be sent.
     */
    private EditText     edit;

    // View components.
    private FrameLayout       frameMessageOk;
    private TextView          mFaqLinkTextView;
    /**
     * Lists the subjects in the order of spinnerSubjectItems, so a position here maps to that
     * list.
     */
    private AppCompatSpinner  mSpinnerSubjects;
    /**
     * Shown only when the selected subject has sub-topics; its visibility later decides whether
     * sendIssue adds a subject precision.
     */
    private AppCompatSpinner  mSpinnerSubMenu;
    private Button            mButtonSend;
    private TextView          mContactSupportInfoTextView;

    ///////////////////////////////////////// System Methods ///////////////////////////////////////
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the soft keyboard, which the message field may have opened, when the page's views
        // are torn down.
        hideKeyboard();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState) {
        return inflater.inflate(R.layout.page_support, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getMainActivity().setTextBack(null, false);
        getMainActivity().animateToolbarSetting(true);

        // The order of these strings fixes spinner positions; getSubMenuBySubject matches against
        // the same resource strings.
        spinnerSubjectItems = Arrays.asList(getString(R.string.support_subject_glasses),
                getString(R.string.support_subject_phone),
                getString(R.string.support_subject_charge),
                getString(R.string.support_subject_commercial),
                getString(R.string.support_subject_other));

        // Set contact faq.
        mFaqLinkTextView = view.findViewById(R.id.faq_contact_textview);
        mFaqLinkTextView.setText(getString(R.string.contact_support_faq));
        mFaqLinkTextView.setPaintFlags(mFaqLinkTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mFaqLinkTextView.setOnClickListener(this);

        // Diagnose and send buttons.
        view.findViewById(R.id.diagnose_button).setOnClickListener(this);
        view.findViewById(R.id.support_send).setOnClickListener(this);
        // Hide diagnose button while the scan controller is attached.
        if (ScanController.getInstance(getHomeActivity()).isAttached()) {
            // While pairing is in progress, the driver has no diagnose option on this page.
            view.findViewById(R.id.diagnose_button).setVisibility(View.GONE);
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout
                .simple_list_item_1, spinnerSubjectItems);

        // Set subject list spinner.
        mSpinnerSubjects = (AppCompatSpinner) view.findViewById(R.id.support_spinner);
        mSpinnerSubjects.setAdapter(dataAdapter);
        // Registered before the selection below so the sub menu can be built for whichever subject
        // ends up selected.
        mSpinnerSubjects.setOnItemSelectedListener(this);

        // Set sub hardware menu list spinner.
        mSpinnerSubMenu = (AppCompatSpinner) view.findViewById(R.id.sub_menu_support);
        // Starts hidden; only onItemSelected makes it visible, for a subject that has sub-topics.
        mSpinnerSubMenu.setVisibility(View.GONE);

        // Set to default first element.
        mSpinnerSubjects.setSelection(0);

        // Confirmation frame.
        frameMessageOk = view.findViewById(R.id.frame_message_ok);

        // Edit text.
        edit = (EditText) view.findViewById(R.id.support_edit);

        // Text view.
        mContactSupportInfoTextView = (TextView) view.findViewById(R.id.contact_support_ticket_textview);

        mButtonSend = (Button) view.findViewById(R.id.support_send);

        // Set text back button according to current driving process
        if (ScanController.getInstance(getHomeActivity()).isAttached()) {
            // Pairing is checked first, so if both controllers report attached, the back action
            // returns to pairing; if neither is attached, the default back set above stays.
            getMainActivity().setTextBackForContactSupportAtPairingProcess(getString(R.string.basicBack),
                    new EllcieCallbackGetBoolean() {
                        @Override
                        public void done(boolean b) {
                            hideKeyboard();
                            ScanController.getInstance(getHomeActivity()).backFromSupportPage();
                        }
                    });
        } else if (TripController.getInstance(getHomeActivity()).isAttached()) {
            // During calibration the menu is hidden and back hands control to the trip controller
            // instead.
            getHomeActivity().hideMenu();
            getMainActivity().setTextBackForContactSupportAtCalibrationProcess(getString(R.string.basicBack),
                    new EllcieCallbackGetBoolean() {
                        @Override
                        public void done(boolean b) {
                            hideKeyboard();
                            TripController.getInstance(getHomeActivity()).backFromSupportPage();
                        }
                    });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tracking.
        EllcieAnalyticsHelper.trackPage(getHomeActivity(), EllcieAnalyticsHelper.Page.CONTACT_SUPPORT_PAGE);
    }

    ///////////////////////////////////  Instance Methods  ////////////////////////////////////////
    @Override
    public void onClick(View v) {
        int view_id = v.getId();
        Logger.d(TAG, "onClick:" + v);
        switch(view_id) {
            case R.id.diagnose_button:
                break;

            case R.id.faq_contact_textview:
                Logger.d(TAG, "onClick: contact faq");
                // Opens the FAQ link in an external app through an ACTION_VIEW intent.
                contactFaq();
                break;

            case R.id.support_send:
                // The keyboard is hidden before sending because a successful send hides the form
                // and fades in the confirmation.
                hideKeyboard();
                sendIssue();
                break;

        }
    }

    /**
     * Matches the displayed subject text against the same string resources, so it works in any
     * language. It returns 4 items for glasses, 4 for phone, 2 for charge, and an empty list
     * (never null) for commercial, other or any unknown text.
     */
    @NonNull
    private List<String> getSubMenuBySubject(String subject) {
        Logger.d(TAG, "getSubMenuBySubject()");
        List<String> subMenuItems = new ArrayList<>();
        if (subject.equals(getString(R.string.support_subject_glasses))) {
            subMenuItems.add(getString(R.string.support_sub_menu_glasses_glasses_01));
            subMenuItems.add(getString(R.string.support_sub_menu_glasses_glasses_02));
            subMenuItems.add(getString(R.string.support_sub_menu_glasses_glasses_03));
            subMenuItems.add(getString(R.string.support_sub_menu_glasses_glasses_04));
        } else if (subject.equals(getString(R.string.support_subject_phone))) {
            subMenuItems.add(getString(R.string.support_sub_menu_phone_01));
            subMenuItems.add(getString(R.string.support_sub_menu_phone_02));
            subMenuItems.add(getString(R.string.support_sub_menu_phone_03));
            subMenuItems.add(getString(R.string.support_sub_menu_phone_04));
        } else if (subject.equals(getString(R.string.support_subject_charge))) {
            subMenuItems.add(getString(R.string.support_sub_menu_charger_01));
            subMenuItems.add(getString(R.string.support_sub_menu_charger_02));
        }
        return subMenuItems;
    }

    private void sendIssue() {
        // Gathers the issue from the form, the device build fields, the glasses singleton and the
        // session id, then sends it only if the message is non-empty.
        Profile profile = ProfileManager.getInstance(getHomeActivity()).getProfile();

        SupportIssue supportParameter = new SupportIssue();
        supportParameter.setSubject(mSpinnerSubjects.getSelectedItem().toString());
        supportParameter.setMessage(edit.getText().toString());
        supportParameter.setUid(profile.getIdUser());
        // Set additional parameters.
        supportParameter.setOsVersion(Build.VERSION.RELEASE);
        supportParameter.setProductPhone(Build.PRODUCT);
        supportParameter.setHardwareVersion(Build.HARDWARE);
        supportParameter.setManufacturer(Build.MANUFACTURER);
        supportParameter.setPhoneModel(Build.MODEL);

        // Sub menu.
        if (mSpinnerSubMenu.getVisibility() == View.VISIBLE) {
            // Read only when the sub menu is visible; for example the "other" subject gets an
            // empty sub-topic list, so the spinner is GONE and no precision is sent.
            supportParameter.setSubjectPrecision(mSpinnerSubMenu.getSelectedItem().toString());
        }

        // Get Glasses serial number.
        supportParameter.setGlassesSerialNumber(Glasses.getInstance().getSerialNumber());
        // Set current time.
        supportParameter.setTimestamp(System.currentTimeMillis());

        // Set ellcie session id.
        supportParameter.setSessionId(SessionId.getInstance().getSessionId());

        if (isValideIssue(supportParameter)) {
            int status = ContactSupportFeature.getInstance(getHomeActivity()).
                    sendIssue(supportParameter);
            // Status 0 means the issue was sent.
            if (status == 0) {
                showOK();
            }
        } else {
            // An empty message never reaches the support feature; the driver only sees this toast.
            Toast.makeText(getHomeActivity(), getString(R.string.contact_support_comment_required), Toast.LENGTH_SHORT).show();
        }
    }

    private boolean isValideIssue(SupportIssue supportIssue) {
        // Accepts any message of at least one character, so a message of only spaces passes.
        return supportIssue.getMessage() != null && supportIssue.getMessage().length() > 0;
    }

    private void contactFaq() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.faq_link)));
        startActivity(intent);
    }

    private void showOK() {
        // INVISIBLE rather than GONE keeps the form's space in the layout while the confirmation
        // frame fades in over it.
        mContactSupportInfoTextView.setVisibility(View.INVISIBLE);
        mSpinnerSubjects.setVisibility(View.INVISIBLE);
        mSpinnerSubMenu.setVisibility(View.INVISIBLE);
        edit.setVisibility(View.INVISIBLE);
        mButtonSend.setVisibility(View.INVISIBLE);

        // The frame's alpha is set to 0 and rises to 1 over 350 ms.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(frameMessageOk, "alpha", 0f, 1f);
        objectAnimator.setDuration(350);
        objectAnimator.start();
        // Once the fade has ended, and only if this page is still shown, backFromSupportPage is
        // called while pairing stays attached.
        objectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // During the pairing process, get back to previous screen.
                if (isAdded() && ScanController.getInstance(getHomeActivity()).isAttached()) {
                    ScanController.getInstance(getHomeActivity()).backFromSupportPage();
                }
            }
        });
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Logger.d(TAG, "onItemSelected()");
        // Only the subject spinner drives the sub menu; a new adapter replaces the old one each
        // time a subject with sub-topics is picked, which resets the sub-topic choice to its first
        // item.
        if(parent == mSpinnerSubjects) {
            List<String> subMenuList = getSubMenuBySubject(mSpinnerSubjects.getSelectedItem().toString());
            if (subMenuList.size() > 0) {
                Logger.d(TAG, "onItemSelected: show sub menu");
                mSpinnerSubMenu.setVisibility(View.VISIBLE);
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout
                        .simple_list_item_1, subMenuList);
                mSpinnerSubMenu.setAdapter(dataAdapter);
            } else {
                Logger.d(TAG, "onItemSelected: hide sub menu");
                mSpinnerSubMenu.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
