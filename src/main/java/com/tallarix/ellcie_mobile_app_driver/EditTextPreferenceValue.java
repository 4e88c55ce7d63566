/*
 * Shows a text preference's current value inside its own row. Each constructor swaps in a layout
 * holding a preference_value TextView; onBindView caches that view and fills it, and setText
 * refreshes it when the value changes after binding.
 */
package com.tallarix.ellcie_mobile_app_driver;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class EditTextPreferenceValue extends EditTextPreference {
  private TextView textValue;

  public EditTextPreferenceValue(Context context) {
    super(context);
    setLayoutResource(R.layout.edit_preference_value);
  }

  public EditTextPreferenceValue(Context context, AttributeSet attrs) {
    super(context, attrs);
    setLayoutResource(R.layout.edit_preference_value);
  }

  public EditTextPreferenceValue(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setLayoutResource(R.layout.edit_preference_value);
  }

  @Override
  protected void onBindView(View view) {
    super.onBindView(view);
    textValue = (TextView) view.findViewById(R.id.preference_value);
    if (textValue != null) {
      textValue.setText(getText());
    }
  }

  @Override
  public void setText(String val) {
    super.setText(val);
    // textValue stays null until the row is bound once; a value set before that is shown later by
    // onBindView.
    if (textValue != null) {
      textValue.setText(getText());
    }
  }
}
