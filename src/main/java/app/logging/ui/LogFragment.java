package app.logging.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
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

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import app.log.LogManager;
import app.log.LogWriter;
import app.scan.PositionScanner;

import com.google.android.material.snackbar.Snackbar;

import dk.dravavia.fttool.R;
import dk.dravavia.nfctool.idttest.IdttestFragment;

import java.io.File;

/**
 * Edits the log file name, system-log flag and email address, storing them in the
 * PositionScanner's shared preferences.
 */
public class LogFragment extends DialogFragment {
    public View rootView;
    public CheckBox systemLogCheckBox;
    public TextView fileNameTv;
    public TextView emailTv;
    public ImageView logOkImage;
    public IdttestFragment idtTestFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_idt_logging, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Button emailButton = rootView.findViewById(R.id.btnEmail);
        emailButton.setOnClickListener(this::onEmailClick);
        systemLogCheckBox = rootView.findViewById(R.id.logcheckBox);
        systemLogCheckBox.setOnCheckedChangeListener(this::onSystemLogChanged);
        fileNameTv = rootView.findViewById(R.id.tvFilename);
        emailTv = rootView.findViewById(R.id.tvEmail);
        logOkImage = rootView.findViewById(R.id.imgLogOk);
        logOkImage.setOnClickListener(this::onOkClick);
        // Throws ClassCastException unless the parent is an IdttestFragment; every handler below
        // relies on idtTestFragment.
        idtTestFragment = (IdttestFragment) getParentFragment();
        PositionScanner presenter = idtTestFragment.presenter;
        // Stored settings are shown only while the presenter has a view. Missing keys give "" and
        // false.
        if (presenter.scanView != null) {
            // Load the stored log settings and show them.
            String fileName = presenter.prefs.getString(presenter.context.getResources()
                    .getString(R.string.pref_filename_log), "");
            LogSettings.Builder builder = new LogSettings.Builder();
            builder.fileName = fileName;
            builder.email = presenter.prefs.getString(presenter.context.getResources()
                    .getString(R.string.pref_email_log), "");
            builder.systemLog = presenter.prefs.getBoolean(presenter.context.getResources()
                    .getString(R.string.pref_system_log), false);
            LogSettings settings = new LogSettings(builder);
            // The log manager gets the stored name even when it is empty.
            presenter.logger.setFileName(fileName);
            presenter.scanView.showLogSettings(settings);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public final void onOkClick(View view) {
        // A missing name blocks saving only while system logging is checked. With it unchecked, an
        // empty name just skips the save below.
        if((this.fileNameTv == null || this.fileNameTv.getText().toString().equals("")) && this.systemLogCheckBox.isChecked()) {
            // Filename is missing while system logging is on. Show message.
            Snackbar.make(getView().getRootView(),
                    getString(R.string.filename_missing),
                    Snackbar.LENGTH_SHORT).show();
            return;
        }
        // Only a non-empty name is stored, so clearing the field never erases the saved name. The
        // system-log flag is stored with it, as it may have been ticked before the name was typed.
        if(this.fileNameTv.getText() != null && !this.fileNameTv.getText().toString().equals("")){
            String fileName = this.fileNameTv.getText().toString();
            PositionScanner presenter = idtTestFragment.presenter;
            SharedPreferences.Editor editor = presenter.prefs.edit();
            editor.putString(presenter.context.getResources().getString(R.string.pref_filename_log), fileName);
            editor.putBoolean(presenter.context.getResources().getString(R.string.pref_system_log), this.systemLogCheckBox.isChecked());
            editor.apply();
            presenter.logger.setFileName(fileName);
        }
        // An invalid address is skipped silently here, unlike in onEmailClick.
        if(isValidEmail(this.emailTv.getText())) {
            idtTestFragment.setEmailLog(this.emailTv.getText().toString());
        }
        dismiss();
    }

    public static boolean isValidEmail(CharSequence target) {
        // Null or empty fails before the regex; the rest must match Patterns.EMAIL_ADDRESS.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public final void onSystemLogChanged(CompoundButton compoundButton, boolean isChecked) {
        // The flag is stored only while a name is present. Otherwise only the checkbox changes, and
        // onOkClick stores it together with the name.
        if(this.fileNameTv.getText() == null || this.fileNameTv.getText().toString().equals("")) {
            // No filename, so the setting is not stored.
            return;
        } else {
            PositionScanner presenter = idtTestFragment.presenter;
            SharedPreferences.Editor editor = presenter.prefs.edit();
            editor.putBoolean(presenter.context.getResources().getString(R.string.pref_system_log), isChecked);
            editor.apply();
        }

    }

    public final void onEmailClick(View view) {
        if(!isValidEmail(this.emailTv.getText())) {
            // Email address is invalid. Show message.
            Snackbar.make(getView().getRootView(),
                    getString(R.string.email_missing),
                    Snackbar.LENGTH_SHORT).show();
            return;
        }
        // Saved before the file check, so the address is kept even when there is no log to send.
        idtTestFragment.setEmailLog(this.emailTv.getText().toString());
        PositionScanner presenter = idtTestFragment.presenter;
        File file = null;
        // A null writer leaves file null, which leads to the error message below.
        LogWriter logWriter = LogManager.logWriter;
        if (logWriter != null) {
            file = logWriter.logFile;
        }
        // A missing or empty log file gives an error instead of an empty attachment.
        if (file != null && file.exists() && file.length() != 0L) {
            // Attach the log file to an email through the file provider.
            Uri uri = FileProvider.getUriForFile(presenter.context, "dk.dravavia.fttool.provider", file);
            Intent intent = new Intent(Intent.ACTION_SEND);
            // This type limits the chooser to mail apps.
            intent.setType("message/rfc822");
            // The receiving app needs this to read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The recipient is read back from preferences under pref_email_log, not taken from the
            // field.
            intent.putExtra(Intent.EXTRA_EMAIL,
                    new String[]{presenter.prefs.getString(presenter.context.getResources()
                    .getString(R.string.pref_email_log), "")});
            intent.putExtra(Intent.EXTRA_SUBJECT, "Log from IDT Test");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            try {
                presenter.context.startActivity(Intent.createChooser(intent, "Send mail..."));
                // Shown once the chooser starts, not when the mail is actually sent. With no
                // matching app the exception is swallowed and nothing is shown.
                presenter.scanView.showErrorMessage(R.string.email_send);
            } catch (ActivityNotFoundException ignored) {
            }
        } else {
            presenter.scanView.showErrorMessage(R.string.email_error);
        }
        // Reached on both branches, but not after the invalid-address return.
        dismiss();
    }

}
