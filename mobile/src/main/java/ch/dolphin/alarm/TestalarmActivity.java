/*
 * Form for building and firing a test alarm. setLayout binds nine text fields, two radio groups
 * and the rows that are hidden at first. startTestalarm reads the fields by array index into a
 * Testalarm and starts it after the delay given in the last field. The start button disables
 * itself on tap and is enabled again in onResume, so one visit fires at most one alarm. Five taps
 * on a hidden view reveal the advanced sections.
 */
package ch.dolphin.alarm;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import ch.dolphin.atur.R;
import ch.dolphin.base.analytics.GoogleAnalyticsController;
import ch.dolphin.model.Alarm;
import ch.dolphin.model.Device;
import ch.dolphin.model.Testalarm;
import ch.dolphin.widget.Button;
import ch.dolphin.widget.EditText;

public class TestalarmActivity extends DolphinActivity
{
	private Button buttonTestalarm;

	/**
	 * Label and value rows for the link, shown only when the link type is call or link.
	 */
	private LinearLayout[] linearLayouts = new LinearLayout[2];
	/**
	 * Order follows the ids array in setLayout: 0 title, 1 text, 2 confirmation text, 3
	 * confirmation code, 4 cancel text, 5 link text, 6 link value, 7 trigger, 8 time delay.
	 * startTestalarm and the link radio listener depend on these indexes.
	 */
	private EditText[] editTexts;
	/**
	 * Index 0 is the link type group and index 1 is the device type group.
	 */
	private RadioGroup[] radioGroup = new RadioGroup[2];

	private LinearLayout[] linearLayoutsHidden = new LinearLayout[5];

	/**
	 * Taps on the hidden view. It is never reset, so every tap from the fifth on reveals the
	 * sections again.
	 */
	private int hiddenClick = 0;

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_testalarm);

		setLayout();

		setActionBar();

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Re-enables the button the click handler disabled, once the user comes back to this
		// screen.
		buttonTestalarm.setEnabled(true);
		GoogleAnalyticsController.getInstance().trackScreen(getClass().getName());
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean result = false;

		switch (item.getItemId())
		{
			case android.R.id.home:
			{				
				finish();
				result = true;
			} break;

			default:
			{
				result = super.onOptionsItemSelected(item);
			} break;
		}

		return result;
	}

	private void setActionBar()
	{
		Toolbar toolbar = (Toolbar)findViewById(R.id.ToolbarDefault);
		toolbar.setTitle(R.string.testalarm_actionbar_title);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	private void setLayout()
	{
		buttonTestalarm = (Button)findViewById(R.id.ButtonTestalarm);
		buttonTestalarm.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				v.setEnabled(false);
				startTestalarm();
			}
		});

		linearLayouts[0] = (LinearLayout)findViewById(R.id.LinearLayoutTestalarmLinkText);
		linearLayouts[1] = (LinearLayout)findViewById(R.id.LinearLayoutTestalarmLinkValue);

		int[] ids = new int[] {
			R.id.EditTextTestalarmTitle,
			R.id.EditTextTestalarmText,
			R.id.EditTextTestalarmConfirmationText,
			R.id.EditTextTestalarmConfirmationCode,
			R.id.EditTextTestalarmCancelText,
			R.id.EditTextTestalarmLinkText,
			R.id.EditTextTestalarmLinkValue,
			R.id.EditTextTestalarmTrigger,
			R.id.EditTextTestalarmTimedelay };

		editTexts = new EditText[ids.length];
		for (int i = 0; i < editTexts.length; i++)
		{
			editTexts[i] = (EditText)findViewById(ids[i]);
			
			// Only the last field, the time delay, gets a watcher, which keeps the button label in
			// step with it. For example, typing "10" sets the label to use 10 and the plural form
			// for 10 seconds.
			if (i == editTexts.length-1)
			{
				editTexts[i].addTextChangedListener(new TextWatcher()
				{
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{
						// An emptied field falls back to the default delay from resources instead
						// of parsing an empty string.
						if (s.length() == 0)
						{
							s = getString(R.string.testalarm_timedelay_value);
						}
						setButtonText(Integer.valueOf(s.toString()));
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

					@Override
					public void afterTextChanged(Editable s) { }
				});

				// Sets the initial label from whatever text the field starts with.
				setButtonText(Integer.valueOf(editTexts[i].getText().toString()));
			}

			if (editTexts[i].getId() == R.id.EditTextTestalarmText)
			{
				// The alarm text is prefilled with a formatted default and also set as the hint,
				// so clearing the field still shows it.
				String text = String.format(getString(R.string.testalarm_text_value), getString(R.string.alarm_confirmation_text));

				editTexts[i].setHint(text);
				editTexts[i].setText(text);
			}
		}
		
		radioGroup[0] = (RadioGroup)findViewById(R.id.RadioGroupTestalarmLinkType);
		radioGroup[0].setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId)
			{
				switch (checkedId)
				{
					case R.id.RadioButtonTestalarmLinkTypeNone:
					{
						linearLayouts[0].setVisibility(View.GONE);
						linearLayouts[1].setVisibility(View.GONE);
					}
					break;
					case R.id.RadioButtonTestalarmLinkTypeCall:
					{
						linearLayouts[0].setVisibility(View.VISIBLE);
						linearLayouts[1].setVisibility(View.VISIBLE);
						// Prefills the link value with a sample matching the chosen type;
						// editTexts[6] is the link value field.
						editTexts[6].setText(R.string.testalarm_link_value_type_call);
					}
					break;
					case R.id.RadioButtonTestalarmLinkTypeLink:
					{
						linearLayouts[0].setVisibility(View.VISIBLE);
						linearLayouts[1].setVisibility(View.VISIBLE);
						editTexts[6].setText(R.string.testalarm_link_value_type_link);
					}
					break;
				}
			}
		});

		radioGroup[1] = (RadioGroup)findViewById(R.id.RadioGroupTestalarmDeviceType);

		linearLayoutsHidden[0] = (LinearLayout)findViewById(R.id.LinearLayoutTestalarmConfirmationCode);
		linearLayoutsHidden[1] = (LinearLayout)findViewById(R.id.LinearLayoutTestalarmLink);
		linearLayoutsHidden[2] = (LinearLayout)findViewById(R.id.LinearLayoutTestalarmTrigger);
		linearLayoutsHidden[3] = (LinearLayout)findViewById(R.id.LinearLayoutTestalarmDeviceType);
		linearLayoutsHidden[4] = (LinearLayout)findViewById(R.id.LinearLayoutTestalarmTimedelay);

		// tapping the hidden view five times reveals the advanced fields
		View view = findViewById(R.id.ViewTestalarmHidden);
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				hiddenClick++;

				if (hiddenClick >= 5)
				{
					for (LinearLayout linearLayout : linearLayoutsHidden)
					{
						// Reveals the confirmation code, link, trigger, device type and time delay
						// sections.
						if (linearLayout.getVisibility() != View.VISIBLE)
						{
							linearLayout.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		});		
	}
	
	private void setButtonText(int timedelay)
	{
		// getQuantityString picks the plural form for the number itself, e.g. the singular form
		// for 1 and the plural for 5 in English.
		buttonTestalarm.setText(String.format(getString(R.string.testalarm_button), timedelay, getResources().getQuantityString(R.plurals.testalarm_timedelay_seconds, timedelay)));
	}

	private void startTestalarm()
	{
		int deviceType;
		// Only the SMS button selects SMS; any other state, including nothing checked, falls back
		// to call.
		switch (radioGroup[1].getCheckedRadioButtonId())
		{
			case R.id.RadioButtonTestalarmDeviceTypeSms:
				deviceType = Device.TYPE_SMS;
				break;
			default:
				deviceType = Device.TYPE_CALL;
		}

		Testalarm testalarm = new Testalarm(this, deviceType);
		testalarm.setTitle(editTexts[0].getEditableText().toString());
		testalarm.setText(editTexts[1].getEditableText().toString());
		testalarm.setConfirmationText(editTexts[2].getEditableText().toString());
		testalarm.setConfirmationCode(editTexts[3].getEditableText().toString());
				
		testalarm.setCancelText(editTexts[4].getEditableText().toString());
				
		testalarm.setLinkText(editTexts[5].getEditableText().toString());
		// Stays NONE unless the call or link button is checked.
		int linkType = Alarm.LINK_TYPE_NONE;
		switch (radioGroup[0].getCheckedRadioButtonId())
		{
			case R.id.RadioButtonTestalarmLinkTypeCall:
				linkType = Alarm.LINK_TYPE_CALL;
				break;
			case R.id.RadioButtonTestalarmLinkTypeLink:
				linkType = Alarm.LINK_TYPE_LINK;
				break;
		}
		testalarm.setLinkType(linkType);
		testalarm.setLinkTypeValue(editTexts[6].getEditableText().toString());
				
		testalarm.setTrigger(editTexts[7].getEditableText().toString());
				
		// Stamped at creation time and marked unconfirmed, before the delay starts.
		testalarm.setTimestampCreatedNow();
		testalarm.setConfirmationStatus(Alarm.CONFIRMATION_STATUS_NOT_CONFIRMED);
				
		int timedelay = 0;
		// Uses the same default as the watcher when the delay field is empty.
		if (editTexts[editTexts.length-1].getEditableText().toString().equals(""))
		{
			timedelay = Integer.valueOf(getString(R.string.testalarm_timedelay_value));
		}
		else
		{
			timedelay = Integer.valueOf(editTexts[editTexts.length-1].getEditableText().toString());
		}

		testalarm.start(timedelay);
	}
}
