/*
 * Dialog for editing a log filename, an email and a logging switch, which forwards the entered
 * values to its parent fragment, cast to IdttestDialogView. After binding its widgets in
 * onViewCreated it calls the parent's onViewCreated, so the parent can fill the fields through
 * setFilename, setEmail and setLogEnable. The OK image forwards the values and dismisses, or shows
 * a snackbar when logging is checked but no filename is given. The email button sends only when
 * the address matches the platform email pattern. The checkbox listener forwards its state only
 * while a filename is entered.
 */
package dk.dravavia.nfctool.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;

import dk.dravavia.nfctool.R;
import dk.dravavia.nfctool.idttest.IdttestDialogView;

public class LogSettingsDialogFragment extends DialogFragment implements LogSettingsDialogFragmentView {

    private View rootview;
    private TextView tvFilename;
    private TextView tvEmail;
    private CheckBox chkLogEnabled;
    private IdttestDialogView idttestFragment;
    private ImageView okImage;

    public LogSettingsDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootview = inflater.inflate(R.layout.fragment_idt_logging, container, false);
        return rootview;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Button sendButton = rootview.findViewById(R.id.btnEmail);
        sendButton.setOnClickListener(this::btnClicked);

        chkLogEnabled = rootview.findViewById(R.id.logcheckBox);
        chkLogEnabled.setOnCheckedChangeListener(this::chkLogChanged);

        tvFilename = rootview.findViewById(R.id.tvFilename);
        tvEmail = rootview.findViewById(R.id.tvEmail);

        okImage = rootview.findViewById(R.id.imgLogOk);
        okImage.setOnClickListener(this::okClicked);

        // Requires an IdttestDialogView parent. The parent is notified only after all fields are
        // bound.
        idttestFragment = (IdttestDialogView) getParentFragment();
        idttestFragment.onViewCreated();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void setFilename(String filename) {
        tvFilename.setText(filename);
    }

    @Override
    public void setEmail(String email) { tvEmail.setText(email); }

    /**
     * setChecked fires chkLogChanged when the state changes, so with a filename already shown the
     * value is also forwarded back to the parent.
     */
    @Override
    public void setLogEnable(boolean enable) { chkLogEnabled.setChecked(enable); }

    // listener for the logging checkbox
    private void chkLogChanged(CompoundButton buttonView, boolean isChecked ) {
        // The toggle is forwarded only when a filename is present; otherwise okClicked forwards it
        // with the filename.
        if (tvFilename.getText() == null || tvFilename.getText().toString().equals("")) {
        } else {
            idttestFragment.updateLogEnable(isChecked);
        }
    }

    private void okClicked(View view) {
        // Passes when a filename is entered or logging is off, since && binds tighter than ||.
        // Example: filename empty and box unchecked makes the right operand true, so the dialog
        // closes without forwarding a filename or flag.
        if (tvFilename != null && !tvFilename.getText().toString().equals("") || !chkLogEnabled.isChecked()) {
            // Filename and flag are forwarded together only when a filename exists, so unchecking
            // logging with no filename leaves the parent's flag unchanged.
            if (tvFilename.getText() == null || tvFilename.getText().toString().equals("")) {
            } else {
                idttestFragment.updateFilename(tvFilename.getText().toString());
                idttestFragment.updateLogEnable(chkLogEnabled.isChecked());
            }
            // An empty or malformed email is not forwarded, and the dialog still closes.
            if(isValidEmail(tvEmail.getText())) {
                idttestFragment.updateEmail(tvEmail.getText().toString());
            }
            this.dismiss();
        } else {
            // Reached only when logging is checked and the filename is empty; the dialog stays
            // open.
            Snackbar.make(getView().getRootView(), getString(R.string.filename_missing), Snackbar.LENGTH_SHORT).show();
        }
    }

    private void btnClicked(View view) {
        // Unlike okClicked, this path does not forward the filename or the logging flag.
        if(!isValidEmail(tvEmail.getText())) {
            Snackbar.make(getView().getRootView(), getString(R.string.email_missing), Snackbar.LENGTH_SHORT).show();
        } else {
            idttestFragment.updateEmail(tvEmail.getText().toString());
            idttestFragment.sendEmail();
            this.dismiss();
        }
    }

    /**
     * Returns false for null or empty text; otherwise it requires a full match against the
     * platform's EMAIL_ADDRESS pattern.
     */
    public static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

}
