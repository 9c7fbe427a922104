/*
 * Holds the country code that DeviceManager works out.
 */
package net.zalvovan.m.billing.raven.helper;

public class DeviceInfo {
	private final String deviceCountry;

	DeviceInfo(String deviceCountry) {
		this.deviceCountry = deviceCountry;
	}

	public String getDeviceContry() {
		return deviceCountry;
	}
}
