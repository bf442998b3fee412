/*
 * Normalizes phone numbers to E.164 with libphonenumber, parsing them against the given default
 * country.
 */
package ch.dolphin.base.util;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.regex.Pattern;

public class PhoneNumber {
    public static String normalizedNumber(String phoneNumber, String defaultCountry) {
        // Inputs under five characters come back untouched. Longer ones keep only digits, '+' and
        // parentheses, so "(12) 345-67" becomes "(12)34567". If parsing fails, that stripped
        // string is returned.
        if (phoneNumber.length() >= 5) {
            Pattern regex = Pattern.compile("[^\\d\\+\\(\\)]");
            phoneNumber = phoneNumber.replaceAll(regex.pattern(), "");
            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
            try {
                Phonenumber.PhoneNumber numberProto = phoneNumberUtil.parse(phoneNumber, defaultCountry);
                phoneNumber = phoneNumberUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
            } catch (NumberParseException ignore) {
            }
        }
        return phoneNumber;
    }
}
