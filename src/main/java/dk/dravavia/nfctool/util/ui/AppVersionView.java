/*
 * Fills a text view with the installed package's version name and version code from the package
 * manager, formatted as the name followed by the code in parentheses. Every constructor sets the
 * text right away. In the layout editor it shows fixed sample values instead.
 */
package dk.dravavia.nfctool.util.ui;

import androidx.appcompat.widget.AppCompatTextView;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AttributeSet;

import java.util.Locale;

/**
 * Text view that shows the app's version name followed by its version code.
 */
public class AppVersionView extends AppCompatTextView {

    public static final String TAG = AppVersionView.class.getSimpleName();

    public AppVersionView(Context context) {
        super(context);
        setVersionText();
    }

    public AppVersionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVersionText();
    }

    public AppVersionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setVersionText();
    }

    private int getVersionCode() {
        try {
            // Looks up this app's own package with no flags; -1 marks a failed lookup.
            return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    private String getVersionName() {
        try {
            return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "N/A";
        }
    }

    /**
     * Final so subclasses cannot override a method the constructors call.
     */
    public final void setVersionText() {
        String versionText;
        if (isInEditMode()) {
            // The layout preview has no real package info, so this renders "1.2.3 (45)".
            versionText = String.format(Locale.ENGLISH, "%1$s (%2$d)", "1.2.3", 45);
        } else {
            // Version name "2.0" and code 17 give "2.0 (17)"; a failed lookup gives "N/A (-1)".
            versionText = String.format(Locale.ENGLISH, "%1$s (%2$d)", getVersionName(), getVersionCode());
        }
        setText(versionText);
    }
}
