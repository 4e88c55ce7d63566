/*
 * Registration screen. It collects an email, a password and its confirmation, a terms-of-service
 * checkbox and a newsletter checkbox, and hands valid input to InscriptionController. Validation
 * runs in two places: onFocusChange checks the one field that just lost focus, while a click on
 * the sign-up button checks every rule in order and stops at the first failure. Errors appear in
 * one shared text view plus a red background on the offending view, and resetErrors clears them
 * all before each new check. The inscriptionClicked flag is set by the sign-up and Google buttons
 * and cleared when a field gains focus; while it is set, focus-loss validation is skipped.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.host;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.controllers.InscriptionController;
import com.tallarix.ellcie_mobile_app_driver.firebaseAuth.FirebaseAuthHelper;
import com.tallarix.ellcie_mobile_app_driver.fragments.BaseFragment;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

/**
 * Inscription fragment
 * <p>
 * Tasks:
 * - Sign up or google
 * - Redirect to Terms of service
 * - Check or uncheck Newsletter
 * - Check or uncheck Terms of service
 */
public class InscriptionPage extends BaseFragment implements View.OnClickListener,
		View.OnFocusChangeListener {

	private static final String TAG = "InscriptionPage";
	private Button mConnectButton;
	private Button mGoogleButton;

	private TextView tv_title_email;
	private TextView tv_password_title;
	private TextView tv_password_confirm_title;
	private TextView tv_cgu;
	private CheckBox cb_cgu;
	private CheckBox cb_news;
	private EditText et_email;
	private EditText et_password;
	private EditText et_password_verif;
	private TextView tv_error;
	private FrameLayout fl_email;
	private FrameLayout fl_password;
	private FrameLayout fl_password_verif;
	/**
	 * True from a sign-up or Google button click until any of the three inputs gains focus again.
	 * While true, a field losing focus is not validated.
	 */
	private boolean inscriptionClicked = false;

	public InscriptionPage() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable @Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
	        @Nullable Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.page_inscription, container, false);
		return view;
	}

	@Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);


		//On récupère le bouton et prévoir un écouteur de clic pour définir ses actions
		view.findViewById(R.id.inscription_google).setOnClickListener(this);

		//On récupère tous les composants de la vue et du modèle
		mConnectButton = (Button) view.findViewById(R.id.inscription);
		mConnectButton.setOnClickListener(this);

		mGoogleButton = (Button) view.findViewById(R.id.inscription_google);
		mGoogleButton.setOnClickListener(this);

		tv_title_email = (TextView) view.findViewById(R.id.email_title_inscription_page);
		tv_password_title = (TextView) view.findViewById(R.id.password_title_inscription_page);
		tv_password_confirm_title = (TextView) view
				.findViewById(R.id.password_confirm_title_inscription_page);

		tv_cgu = (TextView) view.findViewById(R.id.tv_cgu);

		cb_cgu = (CheckBox) view.findViewById(R.id.cb_cgu);
		cb_news = (CheckBox) view.findViewById(R.id.cb_newsletter);

		et_email = (EditText) view.findViewById(R.id.email_input);
		et_password = (EditText) view.findViewById(R.id.password_input);
		et_password_verif = (EditText) view.findViewById(R.id.password_input_verif);

		tv_error = (TextView) view.findViewById(R.id.inscription_error);

		fl_email = (FrameLayout) view.findViewById(R.id.frame_input_email);
		fl_password = (FrameLayout) view.findViewById(R.id.frame_input_password);
		fl_password_verif = (FrameLayout) view.findViewById(R.id.frame_input_password_verif);

		cb_news.setOnClickListener(this);
		cb_cgu.setOnClickListener(this);

		et_email.setOnFocusChangeListener(this);
		et_password.setOnFocusChangeListener(this);
		et_password_verif.setOnFocusChangeListener(this);

		// LinkMovementMethod makes the ClickableSpan respond to taps; without it the terms text
		// would show but clicking would do nothing.
		tv_cgu.setMovementMethod(LinkMovementMethod.getInstance());

		SpannableStringBuilder spanTxt = new SpannableStringBuilder(getString(R.string.inscription_terms));

		// The clickable range runs from character 14 (2*7) to one character before the end of the
		// inscription_terms text and opens cgu_link in a browser. These offsets depend on the
		// wording of that string resource.
		spanTxt.setSpan(new ClickableSpan() {
			@Override public void onClick(View widget) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.cgu_link)));
				startActivity(browserIntent);
			}
		}, 2*7,spanTxt.length()-1,0);
		tv_cgu.setText(spanTxt);
	}

	/**
	 * Handles all three inputs. The title label of a field is hidden while that field has focus
	 * and shown again when focus leaves.
	 */
	@Override public void onFocusChange(View v, boolean hasFocus) {

		Logger.v(TAG,"On focus change called");

		if(v == et_email){
			hideView(tv_title_email, hasFocus);
		}
		else if(v == et_password){
			hideView(tv_password_title, hasFocus);
		}
		else if(v == et_password_verif) {
			hideView(tv_password_confirm_title, hasFocus);
		}

		if(hasFocus){
			Logger.v(TAG, "FOCUS ON");
			inscriptionClicked = false;
		}

		// Only a focus loss while the flag is false is validated. For example, leaving the
		// password field clears earlier errors and, if FirebaseAuthHelper rejects the text, shows
		// the password message and highlights its frame.
		if(hasFocus || inscriptionClicked){
		}else{
			resetErrors();
			switch (v.getId()){
				case R.id.email_input:
					if(!isEmailValid()){
						setError(getString(R.string.inscription_email_invalid), ErrorType.EMAIL);
					}
					break;
				case R.id.password_input:
					if(!isPasswordValid()){
						setError(getString(R.string.inscription_password_invalid), ErrorType.PASSWORD);
					}
					break;
				case R.id.password_input_verif:
					if(!arePasswordsMatching()){
						setError(getString(R.string.inscription_password_match), ErrorType.PASSWORD_VERIF);
					}
					break;
			}
		}
	}

	private void hideView(View view, boolean toHide){
		if(toHide){
			view.setVisibility(View.GONE);
		}else{
			view.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Empty text is rejected before the platform's Patterns.EMAIL_ADDRESS pattern is applied.
	 */
	private boolean isEmailValid(){
		String email = et_email.getText().toString();

		if(!(email.length() > 0)){
			return false;
		}


		return (Patterns.EMAIL_ADDRESS.matcher(email).matches());
	}

	/**
	 * Empty text is rejected here; the actual password rule is decided by
	 * FirebaseAuthHelper.isPasswordValid.
	 */
	private boolean isPasswordValid(){
		String password = et_password.getText().toString();

		if(!(password.length() > 0)){
			return false;
		}


		return FirebaseAuthHelper.getInstance(getHomeActivity()).isPasswordValid(et_password.getText().toString());
	}

	/**
	 * Fails when the confirmation is empty, even if the password is empty too. Otherwise it is an
	 * exact, case-sensitive string comparison.
	 */
	private boolean arePasswordsMatching() {
		String password2 = et_password_verif.getText().toString();

		if(!(password2.length() > 0)){
			return false;
		}

		return (et_password_verif.getText().toString().equals(et_password.getText().toString()));
	}

	/**
	 * Rules are checked in a fixed order: email, password, confirmation, then the terms box. Only
	 * the first failing rule sets its message and highlight; for example, a bad email hides any
	 * password mismatch until the email is fixed.
	 */
	private boolean verifyInscription(){

		if(!isEmailValid()){
			setError(getString(R.string.inscription_email_invalid), ErrorType.EMAIL);
			return false;
		}else if(!isPasswordValid()){
			setError(getString(R.string.inscription_password_invalid), ErrorType.PASSWORD);
			return false;
		}else if(!arePasswordsMatching()){
			setError(getString(R.string.inscription_password_match), ErrorType.PASSWORD_VERIF);
			return false;
		}else if(!cb_cgu.isChecked()){
			setError(getString(R.string.cgu_not_checked), ErrorType.CGU);
			return false;
		}

		Logger.d(TAG,"All fields are correct, enable inscription button");
		return true;
	}

	/**
	 * The Google path requires only the terms box to be checked; the email and password fields are
	 * not consulted.
	 */
	private boolean verifyInscriptionGoogle() {

		if(cb_cgu.isChecked()){
			Logger.d(TAG,"CGU enabled, enable google button");
			return true;
		}else{
			setError(getString(R.string.cgu_not_checked), ErrorType.CGU);
			return false;
		}

	}

	/**
	 * Clears focus from all three inputs before the clicked view asks for focus. The clearing can
	 * fire onFocusChange(false) on whichever field had focus.
	 */
	private void setFocus(View v){
		et_email.clearFocus();
		et_password.clearFocus();
		et_password_verif.clearFocus();
		v.requestFocus();
	}

	@Override public void onClick(View v) {
		setFocus(v);

		switch (v.getId()){
			case R.id.inscription:
				resetErrors();
				inscriptionClicked = true;
				Logger.d(TAG,"Click on inscription button");
				// Returning on a failed check skips both account creation and the terms-state
				// report that follows.
				if(!verifyInscription())return;
				String email = et_email.getText().toString();
				String password = et_password.getText().toString();
				InscriptionController.getInstance(getHomeActivity()).createUserAccount(email, password);
				// no break: the CGU state is reported as well

			case R.id.cb_cgu:
				// Reached both by a direct tap on the checkbox and by fall-through after a
				// successful sign-up, each time passing the current checked state.
				InscriptionController.getInstance(getHomeActivity()).onActionCguByUser(cb_cgu.isChecked());
				break;

			case R.id.cb_newsletter:
				InscriptionController.getInstance(getHomeActivity()).onActionNewLetterByUser(cb_news.isChecked());
				break;

			case R.id.inscription_google:
				resetErrors();
				inscriptionClicked = true;
				// In graphics mode the Google button only clears errors and sets the flag; nothing
				// is sent to the controller.
				if(!graphicMode()){
					if(!verifyInscriptionGoogle())return;
					Logger.d(TAG,"CGU checked, log in with google");
					InscriptionController.getInstance(getHomeActivity()).logInWithGoogle();
				}
				break;
			default:
				inscriptionClicked = false;
		}
	}

	private boolean check() {
		return true;
	}

	/**
	 * Writes the message and highlights the single view matching type. It does not remove other
	 * highlights, which is why the callers here run resetErrors first.
	 */
	private void setError(String s,ErrorType type) {

		tv_error.setText(s);
		switch (type){
			case EMAIL:
				fl_email.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.input_error));
				break;
			case PASSWORD:
				fl_password.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.input_error));
				break;
			case CGU:
				cb_cgu.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.input_error));
				break;
			case PASSWORD_VERIF:
				fl_password_verif.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.input_error));
				break;
			default:
		}

	}

	/**
	 * Sets the message and toggles the highlight on the email and password frames independently,
	 * leaving the confirmation frame and checkbox as they are.
	 */
	private void setErrors(String s, boolean email, boolean password) {

		tv_error.setText(s);
		fl_email.setBackground(email?ContextCompat.getDrawable(getContext(), R.drawable.input_error):null);
		fl_password.setBackground(password?ContextCompat.getDrawable(getContext(), R.drawable.input_error):null);

	}

	/**
	 * Removes the message and every highlight, including the checkbox background that a terms
	 * error sets.
	 */
	private void resetErrors() {
		tv_error.setText(null);
		fl_email.setBackground(null);
		fl_password.setBackground(null);
		fl_password_verif.setBackground(null);
		cb_cgu.setBackground(null);
	}

	/**
	 * One value per view that setError can highlight.
	 */
	public enum ErrorType{
		PASSWORD,
		EMAIL,
		CGU,
		PASSWORD_VERIF
	}

}
