/*
 * Parses parameters embedded in a message text and maps them onto an Alarm. Each parameter is the
 * start marker, a tag, a comma, a value and the end marker, for example "§ti,Fire¤". The
 * constructor runs split at once, which fills params and leaves the text with every recognised
 * parameter removed; getAlarm then copies both into an alarm. The static containsParameters
 * applies the same pattern without building an object, so a caller can test a text first.
 */
package ch.dolphin.model;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageParameters {

    public static final String ALARM_ID = "aid";

    public static final String ID = "id";
    public static final String TITLE = "ti";
    public static final String TEXT = "te";
    public static final String CONFIRMATION_TEXT = "cot";
    public static final String CANCEL_TEXT = "cat";
    public static final String LINK_TEXT = "lte";
    public static final String LINK_TYPE = "lty";
    public static final String LINK_TYPE_VALUE = "ltv";
    public static final String CONFIRMATION_CODE = "cc";
    public static final String USER_NOTIFIED = "un";
    public static final String TIMESTAMP_CREATED = "tc";
    public static final String TRIGGER = "tr";
    public static final String CONFIRMATION_STATUS = "cs";
    public static final String DEVICE_TYPE = "dt";

    /**
     * split and containsParameters recognise only the tags listed here; a tag added to the
     * constants but not to this array stays in the text.
     */
    public static final String[] TAGS = {ALARM_ID, ID, TITLE, TEXT, CONFIRMATION_TEXT, CANCEL_TEXT, LINK_TEXT, LINK_TYPE, LINK_TYPE_VALUE, CONFIRMATION_CODE, USER_NOTIFIED, TIMESTAMP_CREATED, TRIGGER, CONFIRMATION_STATUS, DEVICE_TYPE};

    private static final String PARAMETER_START = "§";
    private static final String PARAMETER_SPLIT = ",";
    private static final String PARAMETER_END = "¤";

    private Context context;

    private String messageFull;
    private String messageRemaining;
    private Map<String, String> params = new HashMap<>();

    public MessageParameters(Context context, String messageFull) {

        this.context = context;
        this.messageFull = messageFull;

        split();
    }


    private void split() {

        messageRemaining = messageFull;

        String regex = "";

        for (String tag : TAGS) {
            // The value is everything up to the first end marker, so it may hold commas but never
            // the end marker; tags and markers contain no regex metacharacters, so plain
            // concatenation gives a valid pattern.
            regex = PARAMETER_START + tag + PARAMETER_SPLIT + "([^" + PARAMETER_END + "]*)" + PARAMETER_END;
            Pattern pattern = Pattern.compile(regex);

            Matcher matcher = pattern.matcher(messageRemaining);
            // Only the first occurrence is stored, but replaceAll below removes every occurrence,
            // so a duplicated tag keeps its first value and vanishes from the text. Example: "Hi
            // §ti,Fire¤ now" stores ti=Fire and leaves "Hi  now".
            if (matcher.find()) {
                String value = matcher.group(1);                // group(0) is the total regex
                                                                // group(1) are the values inside the regex brackets ()

                params.put(tag, value);

                // remove the tag from the remaining message
                messageRemaining = messageRemaining.replaceAll(pattern.pattern(), "");
            }
        }
    }


    public static boolean containsParameters(String text) {

        boolean result = false;

        for (String tag : TAGS) {
            String regex = PARAMETER_START + tag + PARAMETER_SPLIT + "[^" + PARAMETER_END + "]*" + PARAMETER_END;
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(text);
            if (matcher.find()) {
                result = true;
                break;
            }
        }

        return result;
    }


    public String getMessageFull() {
        return messageFull;
    }

    public String getMessageRemaining() {
        return messageRemaining;
    }


    public Map<String, String> getParams() {
        return params;
    }


    public Alarm getAlarm(Alarm alarm) {

        // With a null argument a new Alarm is built from the stored context; otherwise the given
        // alarm is changed in place and returned.
        if (alarm == null) {
            alarm = new Alarm(context);
        }

        // first set the remaining message
        alarm.setText(getMessageRemaining());

        // override with parameters if available
        for (Map.Entry<String, String> element : this.getParams().entrySet()) {
            // The remaining text is set first so an explicit te parameter overrides it; each key
            // occurs once, so the map's unordered iteration does not change the result. aid and un
            // are stored by split but reach the default case and change nothing.
            switch (element.getKey()) {
                case ID:
                    // Numeric values lose every non-digit before parsing, so "-1 2" becomes 12,
                    // and a value with no digits throws NumberFormatException.
                    alarm.setId(Long.valueOf(element.getValue().replaceAll("[\\D]", "")));
                    break;
                case TITLE:
                    alarm.setTitle(element.getValue());
                    break;
                case TEXT:
                    alarm.setText(element.getValue());
                    break;
                case CONFIRMATION_TEXT:
                    alarm.setConfirmationText(element.getValue());
                    break;
                case CANCEL_TEXT:
                    alarm.setCancelText(element.getValue());
                    break;
                case LINK_TEXT:
                    alarm.setLinkText(element.getValue());
                    break;
                case LINK_TYPE:
                    alarm.setLinkType(Integer.valueOf(element.getValue().replaceAll("[\\D]", "")));
                    break;
                case LINK_TYPE_VALUE:
                    alarm.setLinkTypeValue(element.getValue());
                    break;
                case CONFIRMATION_CODE:
                    alarm.setConfirmationCode(element.getValue());
                    break;
                case TIMESTAMP_CREATED:
                    alarm.setTimestampCreated(Long.valueOf(element.getValue().replaceAll("[\\D]", "")));
                    break;
                case TRIGGER:
                    alarm.setTrigger(element.getValue());
                    break;
                case CONFIRMATION_STATUS:
                    alarm.setConfirmationStatus(Integer.valueOf(element.getValue().replaceAll("[\\D]", "")));
                    break;
                case DEVICE_TYPE:
                    alarm.setDeviceType(Integer.valueOf(element.getValue().replaceAll("[\\D]", "")));
                    break;
                default:
                    break;
            }
        }

        return alarm;
    }
}
