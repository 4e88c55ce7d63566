package com.tallarix.ellcie_mobile_app_driver.fragments.host;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.tallarix.ellcie_mobile_app_driver.ApplicationEllcie;
import com.tallarix.ellcie_mobile_app_driver.HomeActivity;
import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.controllers.LoginController;

/**
 * Dialog asking for an email address. On confirm it either asks LoginController to send a password
 * reset or, in graphics mode, only shows a Snackbar.
 */
public class ForgottenPasswordAlertDialog extends DialogFragment {

	//On abstrait la vue côté modèle
	private EditText et_email;

	//On définit la présentation du composant
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

		// Get the layout inflater
		LayoutInflater inflater = LayoutInflater.from(getActivity());

		View view = inflater.inflate(R.layout.dialog_alert_forgotten_pass, null);

		//On récupère les composants de type EditText pour y avoir accès plus simplement
		et_email = (EditText) view.findViewById(R.id.dialog_email_input);

		//On récupère le bouton et prévoir un écouteur de clic pour définir ses actions
		TextView button_connect = (TextView) view.findViewById(R.id.dialog_button);
		button_connect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty input does nothing and leaves the dialog open. Any non-empty text is sent
				// as is, with no format check, and the dialog then closes.
				if(et_email.getText().toString().length() > 0){
					sendPassword(et_email.getText().toString());
					dismiss();
				}
			}
		});


		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		builder.setView(view);

		return builder.create();
	}

	private void sendPassword(String text) {
		// In graphics mode no request is made, and the Snackbar still says the password was sent.
		if(!graphicMode()){
			LoginController.getInstance((HomeActivity) getActivity()).forgotPassword(text);
		}else{
			Snackbar.make(getActivity().getWindow().getDecorView(), "Mot de passe envoyé", Snackbar.LENGTH_SHORT).show();
		}
	}

	public boolean graphicMode(){
		return ((ApplicationEllcie)getActivity().getApplicationContext()).graphicsMode();
	}

	@Override public void onStart() {
		super.onStart();

		// getDialog() is null when the fragment is not shown as a dialog, and then no window setup
		// is done.
		if(this.getDialog() == null) {
			return;
		}

		if (this.getDialog().getWindow() != null) {
			// A transparent window background lets the inflated layout show without the default
			// dialog frame.
			this.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			this.getDialog().getWindow().setWindowAnimations(R.style.MyAnimation_Window);
		}
	}
}
