/*
 * Works out the country from the SIM and falls back to the default locale.
 */
package net.zalvovan.m.billing.raven.helper;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class DeviceManager {
	/** The device's country: the SIM's, else the locale's. */
	public static DeviceInfo getDeviceInfo(Context context) {
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String country = telephony == null ? null : telephony.getSimCountryIso();
		if (country == null || country.isEmpty()) {
			country = Locale.getDefault().getCountry();
		}
		// Uses Locale.US so that "kr" always becomes "KR", whatever the device's language. An
		// empty locale country stays empty.
		return new DeviceInfo(country.toUpperCase(Locale.US));
	}
}
