/*
 * Checks which phone numbers the app treats as its own system numbers, and how an incoming message
 * is parsed. Blocks of the form §tag,value¤ with a known tag set fields of an Alarm or entries of
 * a parameter map and are cut from the text. Unknown blocks and free text stay in the remaining
 * message, which becomes the alarm text unless a te block gives one.
 */
package ch.dolphin.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ch.dolphin.AppReset;

/** Message parameters of an incoming alarm message, and the app's own phone numbers. */
@RunWith(RobolectricTestRunner.class)
public class MessageParametersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        AppReset.reset();
    }

    @Test
    public void phoneNumbers() {
        // The test alarm number is the only system number.
        assertArrayEquals(new String[]{PhoneNumber.TESTALARM}, PhoneNumber.getSystemNumbers());
        assertTrue(PhoneNumber.isSystemNumber("+41790000000") && PhoneNumber.isTestalarm("+41790000000"));
        assertFalse(PhoneNumber.isSystemNumber(PhoneNumber.SIKADO_EXPRESS) || PhoneNumber.isTestalarm(PhoneNumber.SIKADO_EXPRESS));
        // A number with spaces does not match, and a null number is simply not a test alarm.
        assertFalse(PhoneNumber.isSystemNumber("+41 79 000 00 00") || PhoneNumber.isTestalarm(null));
    }

    @Test
    public void messageToAlarm() {
        // The title value "Fire, floor 2" has a comma of its own: only the first comma after the
        // tag separates the tag from the value, and the value runs to ¤.
        MessageParameters parameters = new MessageParameters(app,
                "§ti,Fire, floor 2¤Leave now§aid,7¤ §xx,kept¤§id,#12a3¤§lty,L1¤§cs,1¤§dt,1¤§tc,1400000000¤"
                        + "§cot,Go¤§cat,Stay¤§lte,Call us¤§ltv,+41446681800¤§cc,42¤§tr,+41790000000¤§un,1¤");
        // The known blocks are removed, while the unknown §xx block and the space before it stay.
        assertEquals("Leave now §xx,kept¤", parameters.getMessageRemaining());
        Alarm alarm = parameters.getAlarm(null);
        assertEquals("Fire, floor 2|Leave now §xx,kept¤|Go|Stay|Call us|+41446681800|42|+41790000000",
                alarm.getTitle() + "|" + alarm.getText() + "|" + alarm.getConfirmationText() + "|" + alarm.getCancelText()
                        + "|" + alarm.getLinkText() + "|" + alarm.getLinkTypeValue() + "|" + alarm.getConfirmationCode()
                        + "|" + alarm.getTrigger());
        // The id value "#12a3" gives 123: only its digits are kept.
        assertEquals(123, alarm.getId());
        assertEquals(Alarm.LINK_TYPE_LINK, alarm.getLinkType());
        assertEquals(Alarm.CONFIRMATION_STATUS_IS_CONFIRMED, alarm.getConfirmationStatus());
        assertEquals(Device.TYPE_CALL, alarm.getDeviceType());
        // The tc value is in seconds and is stored in milliseconds: 1400000000 × 1000.
        assertEquals(1400000000000L, alarm.getTimestampCreated());
        // aid and un are not alarm fields; they are kept as strings in the parameter map.
        assertEquals("7", parameters.getParams().get(MessageParameters.ALARM_ID));
        assertEquals("1", parameters.getParams().get(MessageParameters.USER_NOTIFIED));
    }

    @Test
    public void messageRules() {
        // te overrides the remaining text; a repeated tag keeps its first value and leaves no block
        Alarm given = new Alarm(app);
        MessageParameters parameters = new MessageParameters(app, "rest§te,Text¤§ti,A¤§ti,B¤");
        // A given alarm is filled in and returned, not replaced.
        assertSame(given, parameters.getAlarm(given));
        assertEquals("Text|A|rest", given.getText() + "|" + given.getTitle() + "|" + parameters.getMessageRemaining());
        // A message with no blocks becomes the alarm text unchanged.
        assertEquals("plain", new MessageParameters(app, "plain").getAlarm(null).getText());
        // An empty value still counts as a parameter.
        assertTrue(MessageParameters.containsParameters("x§dt,¤"));
        // Each example lacks one part: a known tag, the comma, the leading §, or the closing ¤.
        assertFalse(MessageParameters.containsParameters("§xx,1¤ §ti open¤ ti,1¤ §ti,"));
        try {
            // An id with no digits at all throws NumberFormatException when the alarm is built.
            new MessageParameters(app, "§id,none¤").getAlarm(null);
            throw new AssertionError("an id without digits is no number");
        } catch (NumberFormatException expected) {
        }
    }
}
