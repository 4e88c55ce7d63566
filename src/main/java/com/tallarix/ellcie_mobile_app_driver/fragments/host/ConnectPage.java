/*
 * Shows a login form with email and password fields, a Google sign-in button and a
 * forgotten-password link, and sends each action either to a local check or to LoginController. In
 * graphic mode the connect button and the keyboard Done action run check() and go to
 * BeforeStartPage on success without contacting the controller. Otherwise they call
 * logInWithPassword once both fields are filled and report a failed callback as an error. Error
 * state lives in the input frames' backgrounds and the error TextView, written by setErrors and
 * cleared by resetErrors.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.host;

import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tallarix.ellcie_mobile_app_driver.PopUpManager;
import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;
import com.tallarix.ellcie_mobile_app_driver.controllers.LoginController;
import com.tallarix.ellcie_mobile_app_driver.fragments.BaseFragment;
import com.tallarix.ellcie_mobile_app_driver.fragments.linking.BeforeStartPage;
import com.tallarix.ellcie_mobile_app_driver.model.NetworkManager;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.popup.NetworkRequiredAlertDialog;

public class ConnectPage extends BaseFragment implements View.OnClickListener
{
    private EditText    et_email;
    private EditText    et_password;
    private FrameLayout fl_email;
    private FrameLayout fl_password;
    private TextView    tv_error;

    /**
     * Assigned only in onViewCreated when graphicMode() is false and stays null in graphic mode,
     * which is why every use of it sits in a non-graphic branch.
     */
    private LoginController mController;

    // =============================================================================================
    // Life cycle methods
    // =============================================================================================

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.page_connect, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The fragment itself handles clicks on the connect button, the Google button and the
        // forgotten-password link, and onClick tells them apart by view id.
        view.findViewById(R.id.connect_connect).setOnClickListener(this);
        view.findViewById(R.id.connect_google).setOnClickListener(this);
        TextView forgotten = view.findViewById(R.id.forgotten_password);
        forgotten.setOnClickListener(this);
        // setPaintFlags replaces the existing flags, leaving underline as the only flag set, so
        // the link text is drawn underlined.
        forgotten.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

        et_email = view.findViewById(R.id.email_input);
        et_password = view.findViewById(R.id.password_input);
        fl_email = view.findViewById(R.id.frame_input_email);
        fl_password = view.findViewById(R.id.frame_input_password);
        tv_error = view.findViewById(R.id.connect_error);

        // Pressing Done on the password keyboard repeats the connect button's logic, so the two
        // paths must be changed together to stay consistent.
        et_password.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    if (graphicMode())
                    {
                        if (check())
                        {
                            navigateTo(new BeforeStartPage());
                        }
                    }
                    else
                    {
                        if (notEmpty())
                        {
                            mController.logInWithPassword(et_email.getText().toString(), et_password.getText().toString(), new EllcieCallbackGetBoolean()
                            {
                                @Override
                                public void done(boolean success)
                                {
                                    // A successful login needs no handling here. Only a failure is
                                    // reported, by highlighting both input frames and showing the
                                    // wrong-connection message.
                                    if (!success)
                                    {
                                        setErrors(getString(R.string.wrong_connection), true, true);
                                    }
                                }
                            });
                        }
                    }
                }
                // Returning false leaves the event unconsumed, so the system's default Done
                // handling still runs.
                return false;
            }
        });

        if (!graphicMode())
        {
            mController = LoginController.getInstance(getHomeActivity());
        }
    }

    @Override
    public void onDestroyView()
    {
        // Hides the soft keyboard while the fragment still has its view, before the base class
        // tears the view down.
        hideKeyboard();
        super.onDestroyView();
    }

    // =============================================================================================
    // Rest
    // =============================================================================================

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.connect_connect:
                if (graphicMode())
                {
                    if (check())
                    {
                        navigateTo(new BeforeStartPage());
                    }
                }
                else if (notEmpty())
                {
                    mController.logInWithPassword(et_email.getText().toString(), et_password.getText().toString(), new EllcieCallbackGetBoolean()
                    {
                        @Override
                        public void done(boolean success)
                        {
                            if (!success)
                            {
                                setErrors(getString(R.string.wrong_connection), true, true);
                            }
                        }
                    });
                }
                break;
            case R.id.connect_google:
                if (!graphicMode())
                {
                    mController.logInWithGoogle();
                }
                break;
            case R.id.forgotten_password:
                // The forgotten-password flow needs the network. Without it, a cancelable
                // network-required popup is shown through PopUpManager under the tag
                // popup_network_required; with it, the reset dialog opens.
                boolean isConnected = NetworkManager.networkIsAvailable(getHomeActivity());
                if (!isConnected)
                {
                    NetworkRequiredAlertDialog networkPopup = new NetworkRequiredAlertDialog();
                    networkPopup.setCancelable(true);
                    networkPopup.setActivity(getHomeActivity());
                    PopUpManager.getInstance(getHomeActivity()).show(networkPopup, "popup_network_required");
                }
                else
                {
                    ForgottenPasswordAlertDialog popup = new ForgottenPasswordAlertDialog();
                    // The dialog is shown with no tag, so it cannot be looked up later by tag.
                    popup.show(getFragmentManager(), null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Writes the message to tv_error and gives each flagged frame the input_error drawable, while
     * a false flag sets that frame's background to null and clears any earlier highlight. For
     * example, (msg, true, false) highlights the email frame and clears the password frame.
     */
    private void setErrors(String error, boolean mailError, boolean passwordError)
    {
        tv_error.setText(error);
        fl_email.setBackground(
                mailError ?
                        ContextCompat.getDrawable(getContext(), R.drawable.input_error)
                        : null
        );

        fl_password.setBackground(
                passwordError ?
                        ContextCompat.getDrawable(getContext(), R.drawable.input_error)
                        : null
        );
    }

    /**
     * Removes both highlights and empties the error text. check() calls it on success so that a
     * stale error from an earlier attempt does not remain.
     */
    private void resetErrors()
    {
        fl_password.setBackground(null);
        fl_email.setBackground(null);
        tv_error.setText(null);
    }

    /**
     * True only when both fields exist and hold non-empty text. A null field short-circuits to
     * false before getText is reached.
     */
    private boolean notEmpty()
    {
        return (et_email != null
                && !et_email.getText().toString().equals("")
                && et_password != null
                && !et_password.getText().toString().equals(""));
    }

    /**
     * Local validation used only in graphic mode: an email or a password equal to "a" is refused
     * with the wrong-connection error, and anything else clears the errors and passes. The email
     * is tested first, so when both equal "a" only the first branch runs.
     */
    private boolean check()
    {
        if (et_email.getText().toString().equals("a"))
        {
            setErrors(getString(R.string.wrong_connection), true, false);
            return false;
        }
        else if (et_password.getText().toString().equals("a"))
        {
            setErrors(getString(R.string.wrong_connection), true, false);
            return false;
        }
        else
        {
            resetErrors();
            return true;
        }
    }
}
