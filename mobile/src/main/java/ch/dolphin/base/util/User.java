/*
 * Collects app, device and build details into string maps and turns them into a URL query string,
 * which can also be Base64-encoded. getAllParamaters starts from getFewParamaters and adds the
 * WebView user agent, telephony identifiers and Build fields. The conversion methods accept any
 * such map. Device supplies the telephony check and device type, and App the version code.
 */
package ch.dolphin.base.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class User {
	public static HashMap<String, String> getAllParamaters(Activity activity) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.putAll(User.getFewParamaters(activity));

		// user agent
		params.put("user_agent", new WebView(activity).getSettings().getUserAgentString());

		// telephony
		if (Device.hasTelephony(activity)) {
			// The telephony keys are added only when the telephony feature exists. A null
			// identifier is stored as an empty string, so each added key has a value.
			TelephonyManager tm = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
			params.put("device_id",   (tm.getDeviceId()   == null ? "" : tm.getDeviceId()));
			params.put("phone_imsi",   (tm.getSubscriberId() == null ? "" : tm.getSubscriberId())); // includes mcc and mnc
			params.put("phone_number", (tm.getLine1Number() == null ? "" : tm.getLine1Number()));
		}

		// build
		params.put("build_board",        Build.BOARD);
		params.put("build_bootloader",   Build.BOOTLOADER);
		params.put("build_brand",        Build.BRAND);
		params.put("build_device",       Build.DEVICE);
		params.put("build_display",      Build.DISPLAY);
		params.put("build_fingerprint",  Build.FINGERPRINT);
		params.put("build_hardware",     Build.HARDWARE);
		params.put("build_host",         Build.HOST);
		params.put("build_id",           Build.ID);
		params.put("build_manufacturer", Build.MANUFACTURER);
		params.put("build_model",        Build.MODEL);
		params.put("build_product",      Build.PRODUCT);
		params.put("build_serial",       Build.SERIAL);
		params.put("build_tags",         Build.TAGS);
		// Build.TIME is a long, so it is turned into text like the other values.
		params.put("build_time",         String.valueOf(Build.TIME));
		params.put("build_type",         Build.TYPE);
		params.put("build_user",         Build.USER);

		return params;
	}

	public static HashMap<String, String> getFewParamaters(Activity activity) {
		HashMap<String, String> params = new HashMap<String, String>();

		// app
		params.put("app_id",      activity.getPackageName());
		params.put("app_version", String.valueOf(App.getVersionCode(activity)));

		// api level
		params.put("api_level",    String.valueOf(Build.VERSION.SDK_INT));

		// language
		params.put("language",    Locale.getDefault().getLanguage());

		// device type
		params.put("device_type", Device.getType(activity).name());

		// The keys are app_id, app_version, api_level, language and device_type; the last holds a
		// Device.Type name such as "TABLET_7INCH".
		return params;
	}

	public static String convertParametersToUrlBase64(HashMap<String, String> parameters) {
		String base64 = "";
		String url = convertParametersToUrl(parameters);
		try {
			// Android's Base64 DEFAULT flag is used, so the result can contain line breaks. An
			// UnsupportedEncodingException leaves the result empty.
			base64 = Base64.encodeToString(url.getBytes(Charset.defaultCharset().displayName()), Base64.DEFAULT);
		}
		catch (UnsupportedEncodingException ignore) {
		}
		return base64;
	}

	public static String convertParametersToUrl(HashMap<String, String> parameters) {
		StringBuilder paramString = new StringBuilder();
		// Values are URL-encoded in the platform default charset, but keys are appended unchanged.
		// The order follows HashMap iteration, and an entry whose encoding throws is left out.
		for (Map.Entry<String, String> element : parameters.entrySet()) {
			try {
				paramString.append(element.getKey()
						+ "="
						+ URLEncoder.encode(element.getValue(), Charset.defaultCharset().name())
						+ "&");
			}
			catch (UnsupportedEncodingException ignore) {
			}
		}
		// Drops the trailing '&', so {a="x y", b="1"} gives "a=x+y&b=1" in either key order; an
		// empty map gives "".
		if (paramString.length() > 0) {
			return paramString.substring(0, paramString.length()-1);
		}
		else {
			return paramString.toString();
		}
	}
}
