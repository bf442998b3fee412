/*
 * Holds one alarm record in memory and names the table, column and intent-extra keys used to store
 * it and pass it around. Every field starts at a defined default, so a new instance can be saved
 * as it is: id ID_TEMPORARY marks it as not yet stored, and the link, confirmation and message
 * fields start at their idle or none values. The constructor fills the confirmation and cancel
 * button texts from string resources when it is given a context. Both timestamp setters accept
 * seconds or milliseconds and store milliseconds, and the text getters format these values for
 * display. dump writes every field to the verbose log under the same keys as the columns.
 */
package ch.dolphin.model;

import android.content.Context;
import android.util.Log;

import ch.dolphin.atur.R;

import java.text.DateFormat;

public class Alarm {

	// Table
	public static final String TABLE = "alarms";

	// Columns
	public static final String ID = "rowid";
	public static final String TITLE = "title";
	public static final String TEXT = "text";
	public static final String CONFIRMATION_TEXT = "confirmation_text";
	public static final String CANCEL_TEXT = "cancel_text";
	public static final String LINK_TEXT = "link_text";
	public static final String LINK_TYPE = "link_type";
	public static final String LINK_TYPE_VALUE = "link_type_value";
	public static final String CONFIRMATION_CODE = "confirmation_code";
	public static final String TIMESTAMP_CREATED = "timestamp_created";
	public static final String TRIGGER = "trigger";
	public static final String CONFIRMATION_STATUS = "confirmation_status";
	public static final String CONFIRMATION_TYPE = "confirmation_type";
	public static final String CONFIRMATION_MESSAGE = "confirmation_message";
	public static final String CONFIRMATION_MESSAGE_DELIVERED_TIMESTAMP = "confirmation_message_delivered_timestamp";
	public static final String DEVICE_TYPE = "device_type";

	// Extras
	public static final String EXTRA_ID = "ExtraID";
	public static final String EXTRA_IDS = "ExtraIDs";

	// Constants
	public static final long ID_TEMPORARY = -1;
	public static final int CONFIRMATION_STATUS_NOT_CONFIRMED = 0;
	public static final int CONFIRMATION_STATUS_IS_CONFIRMED = 1;
	/**
	 * Confirmation type stays IDLE (-1) until the user answers with OK (1) or cancel (0).
	 */
	public static final int CONFIRMATION_TYPE_CANCEL = 0;
	public static final int CONFIRMATION_TYPE_OK = 1;
	public static final int CONFIRMATION_TYPE_IDLE = -1;
	/**
	 * Delivery state of the confirmation message: IDLE (-1) before any attempt, then ERROR (0),
	 * SENT (1) or DELIVERED (2).
	 */
	public static final int CONFIRMATION_MESSAGE_ERROR = 0;
	public static final int CONFIRMATION_MESSAGE_SENT = 1;
	public static final int CONFIRMATION_MESSAGE_DELIVERED = 2;
	public static final int CONFIRMATION_MESSAGE_IDLE = -1;
	public static final int LINK_TYPE_CALL = 0;
	public static final int LINK_TYPE_LINK = 1;
	/**
	 * LINK_TYPE_NONE (-1) is the initial link type, so an alarm carries no link until a type is
	 * set.
	 */
	public static final int LINK_TYPE_NONE = -1;

	// Member
	private long id = ID_TEMPORARY;
	private String title = "";
	private String text = "";
	private String confirmationText = "";
	private String cancelText = "";
	private String linkText = "";
	private int linkType = LINK_TYPE_NONE;
	private String linkTypeValue = "";
	private String confirmationCode = "";
	/**
	 * 0 stands for no creation time until setTimestampCreatedNow or setTimestampCreated is called.
	 */
	private long timestampCreated = 0;
	private String trigger = "";
	private int confirmationStatus = CONFIRMATION_STATUS_NOT_CONFIRMED;
	private int confirmationType = CONFIRMATION_TYPE_IDLE;
	private int confirmationMessage = CONFIRMATION_MESSAGE_IDLE;
	private long confirmationMessageDeliveredTimestamp = 0;
	/**
	 * Protected rather than private, and starts at -1.
	 */
	protected int deviceType = -1;

	// Context
	public Context context;

	public Alarm(Context context) {
		this.context = context;

		// Without a context the confirmation and cancel texts remain empty strings.
		if (context != null) {
			this.confirmationText = this.context
					.getString(R.string.alarm_confirmation_text);
			this.cancelText = this.context
					.getString(R.string.alarm_cancel_text);
		}
	}

	// Getter & Setter
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getConfirmationText() {
		return confirmationText;
	}

	public void setConfirmationText(String confirmationText) {
		this.confirmationText = confirmationText;
	}

	public String getCancelText() {
		return cancelText;
	}

	public void setCancelText(String cancelText) {
		this.cancelText = cancelText;
	}

	public String getLinkText() {
		return linkText;
	}

	public void setLinkText(String linkText) {
		this.linkText = linkText;
	}

	public int getLinkType() {
		return linkType;
	}

	public void setLinkType(int linkType) {
		this.linkType = linkType;
	}

	public String getLinkTypeValue() {
		return linkTypeValue;
	}

	public void setLinkTypeValue(String linkTypeValue) {
		this.linkTypeValue = linkTypeValue;
	}

	public String getConfirmationCode() {
		return confirmationCode;
	}

	public void setConfirmationCode(String confirmationCode) {
		this.confirmationCode = confirmationCode;
	}

	public long getTimestampCreated() {
		return timestampCreated;
	}

	/**
	 * Formats the stored milliseconds in the default locale, with a short date and a medium time.
	 */
	public String getTimestampCreatedText() {
		return DateFormat.getDateTimeInstance(DateFormat.SHORT,
				DateFormat.MEDIUM).format(timestampCreated);
	}

	/**
	 * Already in milliseconds, so it bypasses the seconds conversion in setTimestampCreated.
	 */
	public void setTimestampCreatedNow() {
		this.timestampCreated = System.currentTimeMillis();
	}

	public void setTimestampCreated(long timestampCreated) {
		// Convert: if not millisecond, convert to millisecond
		if (timestampCreated < 1000000000000L) {
			timestampCreated = timestampCreated * 1000;
		}

		this.timestampCreated = timestampCreated;
	}

	public String getTrigger() {
		return trigger;
	}

	public void setTrigger(String trigger) {
		this.trigger = trigger;
	}

	public int getConfirmationStatus() {
		return confirmationStatus;
	}

	public void setConfirmationStatus(int confirmationStatus) {
		this.confirmationStatus = confirmationStatus;
	}

	public int getConfirmationType() {
		return confirmationType;
	}

	public void setConfirmationType(int confirmationType) {
		this.confirmationType = confirmationType;
	}

	public int getConfirmationMessage() {
		return confirmationMessage;
	}

	public void setConfirmationMessage(int confirmationMessage) {
		this.confirmationMessage = confirmationMessage;
	}

	public long getConfirmationMessageDeliveredTimestamp() {
		return confirmationMessageDeliveredTimestamp;
	}

	/**
	 * Uses the same short date and medium time format as getTimestampCreatedText.
	 */
	public String getConfirmationMessageDeliveredTimestampText(Context context) {
		return DateFormat.getDateTimeInstance(DateFormat.SHORT,
				DateFormat.MEDIUM).format(confirmationMessageDeliveredTimestamp);
	}

	public void setConfirmationMessageDeliveredTimestampNow() {
		this.confirmationMessageDeliveredTimestamp = System
				.currentTimeMillis();
	}

	public void setConfirmationMessageDeliveredTimestamp(long confirmationMessageDeliveredTimestamp) {
		// Convert: if not millisecond, convert to millisecond
		if (confirmationMessageDeliveredTimestamp < 1000000000000L) {
			confirmationMessageDeliveredTimestamp = confirmationMessageDeliveredTimestamp * 1000;
		}

		this.confirmationMessageDeliveredTimestamp = confirmationMessageDeliveredTimestamp;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public void dump() {
		// Composite
		String rowid = Alarm.ID + "=" + this.id;
		String title = "\n" + Alarm.TITLE + "=" + this.title;
		String text = "\n" + Alarm.TEXT + "=" + this.text;
		String confirmationText = "\n" + Alarm.CONFIRMATION_TEXT + "="
				+ this.confirmationText;
		String cancelText = "\n" + Alarm.CANCEL_TEXT + "=" + this.cancelText;
		String linkText = "\n" + Alarm.LINK_TEXT + "=" + this.linkText;
		String linkType = "\n" + Alarm.LINK_TYPE + "=" + this.linkType;
		String linkTypeValue = "\n" + Alarm.LINK_TYPE_VALUE + "="
				+ this.linkTypeValue;
		String confirmationCode = "\n" + Alarm.CONFIRMATION_CODE + "="
				+ this.confirmationCode;
		String timestampCreated = "\n" + Alarm.TIMESTAMP_CREATED + "="
				+ this.timestampCreated;
		String trigger = "\n" + Alarm.TRIGGER + "=" + this.trigger;
		String confirmationStatus = "\n" + Alarm.CONFIRMATION_STATUS + "="
				+ this.confirmationStatus;
		String confirmationType = "\n" + Alarm.CONFIRMATION_TYPE + "="
				+ this.confirmationType;
		String confirmationMessage = "\n" + Alarm.CONFIRMATION_MESSAGE + "="
				+ this.confirmationMessage;
		String confirmationMessageDeliveredTimestamp = "\n"
				+ Alarm.CONFIRMATION_MESSAGE_DELIVERED_TIMESTAMP + "="
				+ this.confirmationMessageDeliveredTimestamp;
		String deviceType = "\n" + Alarm.DEVICE_TYPE + "=" + this.deviceType;

		// Log
		Log.v("dolphin", rowid + title + text + confirmationText
				+ cancelText + linkText + linkType + linkTypeValue
				+ confirmationCode + timestampCreated + trigger
				+ confirmationStatus + confirmationType + confirmationMessage + confirmationMessageDeliveredTimestamp + deviceType);
	}

}
