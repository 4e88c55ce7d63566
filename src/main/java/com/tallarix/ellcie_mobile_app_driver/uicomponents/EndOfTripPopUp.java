/*
 * Shows an end-of-trip or notice dialog whose text, icon and buttons depend on a Type passed in
 * the fragment arguments. onCreate reads the arguments and setInfosType turns the type into title,
 * text, icon and button labels held in fields; onCreateDialog then builds the AlertDialog from
 * those fields, so the arguments must be set before the fragment is created. Button taps and
 * cancellation go to the close or why listener when one is set, otherwise to PopUpManager. A trip
 * stop reason code is shown under the text when the arguments ask for it.
 */
package com.tallarix.ellcie_mobile_app_driver.uicomponents;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallarix.ellcie_mobile_app_driver.PopUpManager;
import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.ble.common.Converters;
import com.tallarix.ellcie_mobile_app_driver.commonApp.TripStopReasonEnum;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.popup.EllciePopup;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.popup.EndOfTripListener;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

/**
 * A simple dialog to let user know situation
 */
public class EndOfTripPopUp extends EllciePopup {

    /**
     * Called on close taps and on cancel; when null, a close tap falls back to PopUpManager.
     */
    private EndOfTripListener mCloseListener;
    /**
     * Called on why taps through its onClose method; when null, a why tap also falls back to
     * PopUpManager.
     */
    private EndOfTripListener mWhyListener;

    private String mTitle;
    private String mText;
    /**
     * Drawable resource for the icon, or -1 to hide the icon view; only the CGU type sets -1.
     */
    private int mIcon;
    private String mCloseButtonText;
    private String mWhyButtonText;
    private Type mType;

    /**
     * Raw reason byte from the arguments, displayed only when mTripStopReasonNeeded is true.
     */
    private byte mTripStopReason = 0x00;
    private boolean mTripStopReasonNeeded = false;

    public EndOfTripPopUp() {
        super();
    }

    public void setCloseListener(EndOfTripListener listener) {
        mCloseListener = listener;
    }

    public void setWhyListener(EndOfTripListener listener) {
        mWhyListener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = this.getArguments();
        if (args != null) {
            int type = args.getInt("type");
            // The type travels as its ordinal, so the Type constants must keep their order; a
            // missing key reads as 0, which is GoodJob.
            this.mType = Type.values()[type];
            this.mTripStopReasonNeeded = args.getBoolean("tripStopReasonNeeded", false);
            // getByte returns 0 when the key is absent, matching the field's initial value.
            this.mTripStopReason = args.getByte("tripStopReason");
            // Without arguments this is skipped and every display field keeps its null or zero
            // default.
            setInfosType(mType);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The close listener also runs when the dialog is dismissed by back or an outside touch,
        // before the superclass handles the cancel.
        if (mCloseListener != null) {
            mCloseListener.onClose();
        }

        super.onCancel(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Pass null as the parent view because its going in the dialog layout
        View v = inflater.inflate(R.layout.dialog_end_of_trip, null);

        // The error types set the title to an empty string, so their dialog hides the title view.
        if (mTitle != null && !mTitle.equals("")) {
            ((TextView) v.findViewById(R.id.end_of_trip_title)).setText(mTitle);
        } else {
            ((TextView) v.findViewById(R.id.end_of_trip_title)).setVisibility(View.GONE);
        }
        ((TextView) v.findViewById(R.id.end_of_trip_title)).setText(mTitle);
        ((TextView) v.findViewById(R.id.end_of_trip_text)).setText(mText);

        final Button closeButton = (Button) v.findViewById(R.id.end_of_trip_close);
        final Button whyButton = (Button) v.findViewById(R.id.end_of_trip_why);
        final TextView tripStopReasonCode = (TextView) v.findViewById(R.id.end_of_trip_reason_code);

        closeButton.setText(mCloseButtonText);

        // NO_CACHE skips the memory cache lookup and NO_STORE keeps the decoded image out of it,
        // so each dialog decodes its drawable afresh.
        if (mIcon != -1) {
            Picasso.with(getActivity())
                    .load(mIcon)
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .into((ImageView) v.findViewById(R.id.end_of_trip_icon));
        } else {
            v.findViewById(R.id.end_of_trip_icon).setVisibility(View.GONE);
        }

        builder.setView(v);

        // Without a close listener the tap is handed to PopUpManager's forceShowNextDialog, using
        // the inherited mActivity.
        closeButton.setOnClickListener(view -> {
                    if (mCloseListener != null) {
                        mCloseListener.onClose();
                    } else {
                        PopUpManager.getInstance(mActivity).forceShowNextDialog();
                    }
                }
        );

        // The why button is made visible and wired only for the four error types; for any other
        // type this code leaves it as the layout defines it.
        if (mType != null && (mType.equals(Type.RecalibrationError) || mType.equals(Type.CalibrationError)
                || mType.equals(Type.SensorError) || mType.equals(Type.DefaultError))) {
            whyButton.setVisibility(View.VISIBLE);
            whyButton.setText(mWhyButtonText);
            whyButton.setOnClickListener(view -> {
                if (mWhyListener != null) {
                    mWhyListener.onClose();
                } else {
                    PopUpManager.getInstance(mActivity).forceShowNextDialog();
                }
            });
        }

        if (mTripStopReasonNeeded) {
            tripStopReasonCode.setVisibility(View.VISIBLE);
            // With the flag set, the line reads "Reason : " followed by the enum name found for
            // the byte and, in parentheses, the byte's hex form from Converters.
            tripStopReasonCode.setText("Reason : " +
                    TripStopReasonEnum.getTripStopReasonEnumByValue(mTripStopReason).toString() + " " +
                    "(" + Converters.getHexValue(mTripStopReason) + ")");
        }

        return builder.create();
    }

    /**
     * Maps each type to its title, body, icon and button labels. CalibrationError,
     * RecalibrationError and DefaultError share the generic error text, SensorError has its own
     * text and why label, and mWhyButtonText is set for Phew and the four error types.
     */
    private void setInfosType(Type type) {
        switch (type) {
            case WellDone:
                mTitle = getString(R.string.trip_well_done);
                mText = getResources().getString(R.string.trip_well_done_text);
                mIcon = R.drawable.visuel_bienjouer;
                mCloseButtonText = getString(R.string.end_of_trip_close_button);
                break;
            case GoodJob:
                mTitle = getString(R.string.trip_good_job);
                mText = getResources().getString(R.string.trip_good_job_text);
                mIcon = R.drawable.visuel_bravo;
                mCloseButtonText = getString(R.string.end_of_trip_close_button);
                break;
            case CGU:
                mTitle = getString(R.string.terms);
                mText = getResources().getString(R.string.terms_text);
                // -1 tells onCreateDialog to hide the icon view.
                mIcon = -1;
                mCloseButtonText = getString(R.string.button_ok);
                break;
            case Phew:
                mTitle = getString(R.string.trip_phew);
                mText = getResources().getString(R.string.trip_phew_text);
                mIcon = R.drawable.visuel_ouf;
                mCloseButtonText = getString(R.string.end_of_trip_close_button);
                mWhyButtonText = getString(R.string.end_of_trip_why_button);
                break;
            case CalibrationError:
                // An empty title makes onCreateDialog hide the title view.
                mTitle = "";
                mText = getString(R.string.end_of_trip_text_generic_error);
                mIcon = R.drawable.visuel_ouf;
                mCloseButtonText = getString(R.string.end_of_trip_close_button_error);
                mWhyButtonText = getString(R.string.end_of_trip_why_button);
                break;
            case RecalibrationError:
                mTitle = "";
                mText = getString(R.string.end_of_trip_text_generic_error);
                mIcon = R.drawable.visuel_ouf;
                mCloseButtonText = getString(R.string.end_of_trip_close_button_error);
                mWhyButtonText = getString(R.string.end_of_trip_why_button);
                break;
            case SensorError:
                mTitle = "";
                mText = getString(R.string.end_of_trip_text_sensor_error);
                mIcon = R.drawable.visuel_ouf;
                mCloseButtonText = getString(R.string.end_of_trip_close_button_error);
                mWhyButtonText = getString(R.string.end_of_trip_sensor_error_button);
                break;
            case LostConnection:
                mTitle = getString(R.string.end_of_trip_title_lost_connection);
                mText = getString(R.string.end_of_trip_text_lost_connection);
                mIcon = R.drawable.visuel_ouf;
                mCloseButtonText = getString(R.string.end_of_trip_close_button_connection_lost);
                break;
            case DefaultError:
                mTitle = "";
                mText = getString(R.string.end_of_trip_text_generic_error);
                mIcon = R.drawable.visuel_ouf;
                mCloseButtonText = getString(R.string.end_of_trip_close_button_error);
                mWhyButtonText = getString(R.string.end_of_trip_why_button);
                break;
            default:
                mTitle = getString(R.string.trip_good_job);
                mText = getResources().getString(R.string.trip_good_job_text);
                mIcon = R.drawable.ic_fake_blue;
                mCloseButtonText = getString(R.string.end_of_trip_close_button);
                break;

        }
    }

    /**
     * Constants are sent as ordinals in the "type" argument, so adding or reordering them changes
     * which dialog an existing index opens.
     */
    public enum Type {
        GoodJob,
        WellDone,
        CGU,
        Phew,
        RecalibrationError,
        CalibrationError,
        LostConnection,
        DefaultError,
        SensorError
    }

}
