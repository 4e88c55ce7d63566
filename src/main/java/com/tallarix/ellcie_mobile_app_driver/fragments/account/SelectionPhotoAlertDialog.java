package com.tallarix.ellcie_mobile_app_driver.fragments.account;

import android.support.v4.app.DialogFragment;

/**
 * Choice of the profile photo. The profile stores no photo, and the account page keeps the photo
 * row hidden, so the dialog has no choices of its own.
 */
public class SelectionPhotoAlertDialog extends DialogFragment {
}
