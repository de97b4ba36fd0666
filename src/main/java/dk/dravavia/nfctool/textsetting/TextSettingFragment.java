/*
 * A single text setting row: it shows a setting's name and current value in an edit field, reports
 * user edits to a ValueChangeListener, and can mark the text as an IP address or host name. The
 * host passes the name, value, read-only flag and listener through the SettingSubView setters
 * before the view is built, because onCreateView reads them. The validation mode comes from the
 * arguments set by newInstance. reset later pushes a new value into the built field, and
 * blockTextWatcher keeps that change from being reported back as a user edit.
 */
package dk.dravavia.nfctool.textsetting;

import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;

import dk.dravavia.nfctool.R;
import dk.dravavia.nfctool.setting.SettingSubView;
import dk.dravavia.nfctool.util.callback.ValueChangeListener;

public class TextSettingFragment extends Fragment implements SettingSubView, TextWatcher {

  /**
   * Caps the cursor position on first load and triggers the max-length toast; it matches the
   * 49-character upper bound of the host name pattern.
   */
  private final int maxLen = 49;

  private String settingName;
  private String currentValue;
  private boolean isReadOnly;
  private ValueChangeListener valueChangeListener;

  /**
   * Null until onCreateView runs, so reset and validateInput need the view to exist.
   */
  private TextInputEditText textSettingTied;
  /**
   * The byte is stored under "validateMethod" and read only when the view is created; pass a
   * ValidateEnum value such as VAL_IP_FQDN.getValue().
   */
  public static TextSettingFragment newInstance(final byte validateMethod) {
    final Bundle args = new Bundle();
    args.putByte("validateMethod", validateMethod);
    final TextSettingFragment fragment = new TextSettingFragment();
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * With no arguments the field keeps its VAL_NONE default.
   */
  private void readBundle(Bundle bundle) {
    if (null != bundle) {
      this.validateMethod = bundle.getByte("validateMethod");
    }
  }

  /**
   * True only while reset runs its own setText, so afterTextChanged ignores that change.
   */
  private boolean blockTextWatcher = false;

  /**
   * Byte codes for the validation mode, compared by value against validateMethod.
   */
  public enum ValidateEnum {
    VAL_NONE((byte)0x00),
    VAL_IP_FQDN((byte)0x01);

    private final byte value;

    ValidateEnum(final byte value) {
      this.value = value;
    }

    public byte getValue() {
      return this.value;
    }
  }

  /* default --> lead to compare value/none if no validateMetod method is given */
  private byte validateMethod = ValidateEnum.VAL_NONE.getValue(); /*no further data validation*/

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.fragment_text_setting, container, false);

    final TextView settingNameTv = view.findViewById(R.id.settingNameTv);
    settingNameTv.setText(this.settingName);

    this.textSettingTied = view.findViewById(R.id.textSettingTied);
    this.textSettingTied.setEnabled(!this.isReadOnly);
    this.textSettingTied.setText(this.currentValue);

    int setselVal;
    // currentValue must be non-null here since its length is read; a 60-character value puts the
    // cursor at 49.
    if (this.currentValue.length() <= maxLen) {
      setselVal = this.currentValue.length();
    } else {
      setselVal = maxLen;
    }
    this.textSettingTied.setSelection(setselVal);  /*cursor at the end, limited to the first 49 chars*/
    this.textSettingTied.addTextChangedListener(this);

    this.readBundle(this.getArguments());  /*read the validation method from the arguments*/

    // Only the IP/host name mode gets a hint and an initial mark; in other modes the error state
    // changes only on the first edit.
    if (this.validateMethod == ValidateEnum.VAL_IP_FQDN.getValue()) {
      this.textSettingTied.setHint(R.string.enter_ip_or_fqdn);
      this.validateInput();  /*pre-checking --> auto-marking at initial load*/
    }

    return view;
  }

  @Override
  public void setName(final String name) {
    this.settingName = name;
  }

  @Override
  public void setValue(Object value) {
    this.currentValue = (String)value;
  }

  @Override
  public void reset(Object value) {
    // The stored value is updated too, so a later view rebuild shows the reset value.
    this.currentValue = (String)value;
    this.blockTextWatcher = true;
    this.textSettingTied.setText((String)value);
    this.blockTextWatcher = false;
    if (this.validateMethod == ValidateEnum.VAL_IP_FQDN.getValue()) {
      this.validateInput();
    }
    // Puts the cursor after the whole new text, with no 49-character cap here, unlike
    // onCreateView.
    this.textSettingTied.setSelection(this.textSettingTied.getText().length());
  }

  @Override
  public void isReadOnly(boolean isReadOnly) {
    this.isReadOnly = isReadOnly;
  }

  @Override
  public void setValueChangeListener(ValueChangeListener valueChangeListener) {
    this.valueChangeListener = valueChangeListener;
  }

  /**
   * In IP/host name mode every change, empty included, goes to the listener and then gets its
   * mark. In other modes non-empty text is reported and clears the error, while empty text, or no
   * listener set, shows the invalid-input error instead.
   */
  @Override
  public void afterTextChanged(Editable editable) {
    if (this.blockTextWatcher) {
      return;
    }

    if (this.validateMethod == ValidateEnum.VAL_IP_FQDN.getValue()) {
      this.valueChangeListener.onValueChanged(editable.toString());
      this.validateInput();
    } else {
      if (!TextUtils.isEmpty(editable.toString())) {
        if (this.valueChangeListener != null) {
          this.valueChangeListener.onValueChanged(editable.toString());
          this.textSettingTied.setError(null);  /*remove box*/
          return;
        }
      }
      this.textSettingTied.setError(this.getString(R.string.invalid_input_value));
    }
  }//public void afterTextChanged(Editable editable)

  /**
   * Uses the field's error slot as a status mark: a checkmark with the "entered IP" or "entered
   * FQDN" text for valid input, nothing for empty input, and an error circle asking for an IP or
   * host name otherwise.
   */
  private void validateInput(){
    final String val = this.textSettingTied.getText().toString();  /*fetch current input string*/
    final String restrictionIpAddr = "^((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$";
    // The whole text must be 4 to 49 characters. It needs labels of letters, digits and hyphens
    // that do not start or end with a hyphen, each followed by a dot, then a last part of letters
    // only. "nfc.example.org" passes and "a.b" is too short.
    final String restrictionFqdn = "(?=^.{4,49}$)(^((?!-)[a-zA-Z0-9-]{1,46}(?<!-)\\.)+[a-zA-Z]{2,46}$)";;

    // The IP test runs first; a dotted quad cannot also pass the host name test, since its last
    // part is digits.
    if (val.matches(restrictionIpAddr)) {  /*preset indicator-checkmark*/

      Drawable icon = this.getResources().getDrawable(android.R.drawable.presence_online);
      if (icon != null) {
        // setError with a drawable needs the drawable's bounds already set, so they are taken from
        // its intrinsic size.
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
      }
      this.textSettingTied.setError(this.getString(R.string.entered_ip), icon);  /*display of checkmark*/

    } else if (val.matches(restrictionFqdn)) {  /*preset indicator-checkmark*/

      Drawable icon = this.getResources().getDrawable(android.R.drawable.presence_online);
      if (icon != null) {
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
      }
      this.textSettingTied.setError(this.getString(R.string.entered_fqdn), icon);  /*display of checkmark*/

    } else if (android.text.TextUtils.isEmpty(val)) {
      this.textSettingTied.setError(null);  /*remove box*/

    } else {  /*preset error-circle*/

      Drawable icon = this.getResources().getDrawable(android.R.drawable.presence_busy);
      if (icon != null) {
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
      }
      this.textSettingTied.setError(this.getString(R.string.enter_ip_or_fqdn), icon);  /*error circle --> explizit enter field*/

    }
  }//private void validateInput(){


  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    // Fires only for edits that replace as many characters as they insert while the field already
    // holds exactly 49 characters.
    if (count == after) {
      if (this.textSettingTied.length() == maxLen) {
        Toast.makeText(this.getActivity(), "Max length reached.", Toast.LENGTH_LONG).show();
      }
    }
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    /* left empty by intention */
  }
}  /*public class TextSettingFragment extends Fragment implements SettingSubView, TextWatcher */
