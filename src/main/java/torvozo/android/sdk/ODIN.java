/*
 * Builds a device identifier by hashing ANDROID_ID with SHA-1, giving an empty string when the ID
 * is absent or hashing fails.
 */
package torvozo.android.sdk;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;

/* ODIN-1: the SHA-1 of the device's ANDROID_ID, as lower-case hex */
public class ODIN {
	public static String getODIN1(Context ctx) {
		String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (androidId == null) {
			return "";
		}
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(androidId.getBytes("UTF-8"))) {
				// %02x keeps leading zeros, so 20 digest bytes give 40 characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
