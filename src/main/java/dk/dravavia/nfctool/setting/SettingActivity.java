/*
 * Edits one Setting passed in under the "editSetting" extra and returns it to the caller. onCreate
 * stores the setting in settingHolder and registers this activity as its listener. onResume reads
 * the field type from the flags and calls one display method, which builds a matching SettingView
 * fragment and installs it through showFragment. Edits come back through onResult, which marks a
 * pending value and switches the toolbar to save mode. The confirm item commits the value and
 * returns RESULT_OK; any other menu item first discards a pending edit and, if there is none,
 * cancels.
 */
package dk.dravavia.nfctool.setting;

import androidx.appcompat.app.AppCompatActivity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import app.ipinput.IpSettingFragment;
import app.settings.number.NumberSettingFragment;
import app.ui.numeric.NumericSliderFragment;
import app.ui.numeric.NumericTextFragment;
import app.setting.FieldType;
import app.setting.Setting;
import app.setting.SettingEventListener;
import app.setting.SettingState;
import app.setting.SettingView;
import app.ui.setting.TextSettingFragment;
import app.settings.toggle.SwitchSettingFragment;
import app.ui.callback.ObjectCallback;
import app.ui.callback.VoidCallback;

import dk.dravavia.fttool.R;

public class SettingActivity extends AppCompatActivity implements SettingEventListener, ObjectCallback, VoidCallback
{
	/**
	 * Toolbar and text updates are posted to the main looper's queue rather than run inline.
	 */
	public final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Shared edit state: the setting, the pending editValue, the changed flag and the listener
	 * that display and mode calls go through.
	 */
	public final SettingState settingHolder = new SettingState();

	/**
	 * Replaced by each display method; it stays null until onResume has picked a field type.
	 */
	public SettingView contentFragment;
	/**
	 * Captured in onCreateOptionsMenu; the posted lambdas of the mode switches dereference it.
	 */
	public MenuItem actionMenuItem;

	public TextView groupTextView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_setting);

		groupTextView = findViewById(R.id.settingGroupTv);

		// The title and onResume read this setting without a null check, so the caller must always
		// supply it.
		final Setting setting = getIntent().getParcelableExtra("editSetting");
		settingHolder.setting = setting;

		if(getSupportActionBar() != null)
		{
			getSupportActionBar().setTitle(setting.label);
		}

		// Routes settingHolder callbacks back into this activity. The reference is cleared in
		// onDestroy.
		settingHolder.listener = this;
	}

	@Override
	public void onDestroy()
	{
		settingHolder.listener = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.menu_action_item:
				// editValue holds the pending value from onResult. It is committed only when it
				// differs from value1, and value1 must be non-null for equals.
				if(settingHolder.editValue != null && !settingHolder.setting.value1.equals(settingHolder.editValue))
				{
					settingHolder.setting.value1 = settingHolder.editValue;
					if(settingHolder.listener != null)
					{
						settingHolder.listener.switchToNormalMode();
					}
				}

				// The setting is returned on confirm even when nothing was committed.
				final Intent intent = new Intent();
				intent.putExtra("editSetting", settingHolder.setting);

				setResult(RESULT_OK, intent);
				finish();

				return true;
			// Two-step back: with a pending edit the first press drops editValue, restores the
			// back arrow and resets the fragment to value1 while staying open. The next press,
			// with changed now false, finishes with RESULT_CANCELED.
			default:
				if(settingHolder.changed)
				{
					settingHolder.changed = false;
					settingHolder.editValue = null;
					if(settingHolder.listener != null)
					{
						settingHolder.listener.switchToNormalMode();
					}

					contentFragment.setDefault(settingHolder.setting.value1);
				}
				else
				{
					setResult(RESULT_CANCELED, new Intent());
					finish();
				}
				return true;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if(settingHolder.listener != null)
		{
			settingHolder.listener.setGroupNumber(settingHolder.setting.group);
		}

		// The field type is stored in bits 4-7 of the flags
		FieldType fieldType = FieldType.values()[(byte) ((settingHolder.setting.flags & 0xf0) >>> 4)];
		// Example: flags 0x35 gives (0x35 & 0xf0) >>> 4 = 3, the fourth FieldType constant. A
		// nibble beyond the last constant throws ArrayIndexOutOfBoundsException.
		switch(fieldType)
		{
			case SWITCH:
				settingHolder.listener.displaySwitch();
				break;
			case TEXT_FIELD:
				settingHolder.listener.displayTextInput();
				break;
			case IP_FIELD:
				settingHolder.listener.displayIp();
				break;
			case SLIDER:
				settingHolder.listener.displaySlider();
				break;
			case FLOAT_INPUT:
				settingHolder.listener.displayFloatInput();
				break;
			case NUMERIC_TEXT_INPUT:
				settingHolder.listener.displayNumericTextInput();
				break;
			case IP_FQDN_FIELD:
				settingHolder.listener.displayIpFqdn();
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.setting_menu, menu);
		// Kept so switchToSaveMode and switchToNormalMode can show or hide the confirm item.
		actionMenuItem = menu.findItem(R.id.menu_action_item);
		return true;
	}

	public final void showFragment()
	{
		// The setters below act on the same fragment instance that the transaction installs.
		getFragmentManager().beginTransaction()
							.replace(R.id.settingContentFrame, (Fragment) contentFragment)
							.commit();

		// Read-only only when every bit of 0xFFFF8000 is set. flags 0xFFFF8000 is read-only, while
		// 0x00008000 alone is not.
		contentFragment.setReadOnly((settingHolder.setting.flags & 0xFFFF8000) == 0xFFFF8000);
		contentFragment.setName(settingHolder.setting.label);
		contentFragment.setValue(settingHolder.setting.value1);
		// Edits made in the fragment arrive in onResult.
		contentFragment.setValueChangeListener(this);
	}

	@Override
	public void onResult(Object value)
	{
		// Each result overwrites the previous pending value, so only the last edit is committed.
		settingHolder.changed = true;
		settingHolder.editValue = value;
		if(settingHolder.listener != null)
		{
			settingHolder.listener.switchToSaveMode();
		}
	}

	@Override
	public void displayFloatInput()
	{
		// value2, value3 and value4 serve as minimum, maximum and step. The error listener is this
		// activity, whose invoke hides the confirm item.
		contentFragment = new NumberSettingFragment();
		((NumberSettingFragment) contentFragment).setMinValue(settingHolder.setting.value2);
		((NumberSettingFragment) contentFragment).setMaxValue(settingHolder.setting.value3);
		((NumberSettingFragment) contentFragment).setStepSize(settingHolder.setting.value4);
		((NumberSettingFragment) contentFragment).setUnit(settingHolder.setting.unit);
		((NumberSettingFragment) contentFragment).setErrorListener(this);

		showFragment();
	}

	@Override
	public void invoke()
	{
		// Hides the confirm item and restores the back arrow.
		handler.post(() -> {
			actionMenuItem.setVisible(false);
			if(getSupportActionBar() != null)
			{
				getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_nav_arrow_left);
			}
		});
	}

	@Override
	public void setGroupNumber(int index)
	{
		// Shows the group index as plain decimal text.
		handler.post(() -> groupTextView.setText(String.valueOf(index)));
	}

	@Override
	public void displaySwitch()
	{
		contentFragment = new SwitchSettingFragment();

		showFragment();
	}

	@Override
	public void displayIpFqdn()
	{
		// A text editor that validates its input with the IP/FQDN method.
		contentFragment = TextSettingFragment.newInstance(TextSettingFragment.ValidateMethod.VAL_IP_FQDN.value);

		showFragment();
	}

	@Override
	public void displayIp()
	{
		contentFragment = new IpSettingFragment();

		showFragment();
	}

	@Override
	public void switchToNormalMode()
	{
		handler.post(() -> {
			actionMenuItem.setVisible(false);
			if(getSupportActionBar() != null)
			{
				getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_nav_arrow_left);
			}
		});
	}

	@Override
	public void displayTextInput()
	{
		contentFragment = new TextSettingFragment();

		showFragment();
	}

	@Override
	public void displayNumericTextInput()
	{
		// Same range mapping as the float input: value2 is the minimum, value3 the maximum, value4
		// the step. The value type comes from the setting.
		contentFragment = new NumericTextFragment();
		((NumericTextFragment) contentFragment).setValueType(settingHolder.setting.getType());
		((NumericTextFragment) contentFragment).setMaxValue(settingHolder.setting.value3);
		((NumericTextFragment) contentFragment).setMinValue(settingHolder.setting.value2);
		((NumericTextFragment) contentFragment).setStepSize(settingHolder.setting.value4);
		((NumericTextFragment) contentFragment).setUnits(settingHolder.setting.unit);
		((NumericTextFragment) contentFragment).setErrorListener(this);

		showFragment();
	}

	@Override
	public void switchToSaveMode()
	{
		handler.post(() -> {
			// A pending change shows the confirm item and a close icon. switchToNormalMode and invoke
			// restore the back arrow.
			actionMenuItem.setVisible(true);
			if(getSupportActionBar() != null)
			{
				getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
			}
		});
	}

	@Override
	public void displaySlider()
	{
		// A slider bounded by value2 to value3 with step value4.
		contentFragment = new NumericSliderFragment();
		((NumericSliderFragment) contentFragment).setValueType(settingHolder.setting.getType());
		((NumericSliderFragment) contentFragment).setMaxValue(settingHolder.setting.value3);
		((NumericSliderFragment) contentFragment).setMinValue(settingHolder.setting.value2);
		((NumericSliderFragment) contentFragment).setStepSize(settingHolder.setting.value4);
		((NumericSliderFragment) contentFragment).setUnits(settingHolder.setting.unit);

		showFragment();
	}
}
