/*
 * A Parcelable record of one discovered host, holding its device type, response time, SSID, IP
 * address, MAC address, host name and vendor. writeToParcel and the private Parcel constructor
 * must handle the fields in the same order, two ints followed by five strings, because a Parcel is
 * read back by position. CREATOR is the hook the Android Parcelable mechanism calls to rebuild
 * instances.
 */
package com.mellaren.wificls.discovery;

import android.os.Parcel;
import android.os.Parcelable;

public final class HostInfo implements Parcelable {
	/**
	 * Required static factory. createFromParcel goes through the private constructor, and newArray
	 * allocates an array of the requested size filled with nulls.
	 */
	public static final Parcelable.Creator<HostInfo> CREATOR =
			new Parcelable.Creator<HostInfo>() {
				@Override
				public HostInfo createFromParcel(Parcel parcel) {
					return new HostInfo(parcel);
				}

				@Override
				public HostInfo[] newArray(int i) {
					return new HostInfo[i];
				}
			};

	private int deviceType;
	public String ssid;
	private int responseTime;
	public String ipAddress;
	public String macAddress;
	public String hostName;
	public String vendor;
	/**
	 * Leaves both ints at 0 and every string null until the setters are called.
	 */
	public HostInfo() {
	}

	public final int getDeviceType() {
		return this.deviceType;
	}

	public final void setDeviceType(int i) {
		this.deviceType = i;
	}

	public final void setSsid(String str) {
		this.ssid = str;
	}

	public final int getResponseTime() {
		return this.responseTime;
	}

	public final void setResponseTime(int i) {
		this.responseTime = i;
	}

	public final void setIpAddress(String str) {
		this.ipAddress = str;
	}

	public final String getSsid() {
		return this.ssid;
	}

	public final void setMacAddress(String str) {
		this.macAddress = str;
	}

	public final String getIpAddress() {
		return this.ipAddress;
	}

	public final void setHostName(String str) {
		this.hostName = str;
	}

	@Override
	public int describeContents() {
		// Returns 0 because only ints and strings are written, with no file descriptors.
		return 0;
	}


	public final String getMacAddress() {
		return this.macAddress;
	}

	public final void setVendor(String str) {
		this.vendor = str;
	}

	public final String getHostName() {
		return this.hostName;
	}

	public final String getVendor() {
		return this.vendor;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must match the reads in the private constructor; swapping any two writes
		// would put values into the wrong fields when the object is read back.
		dest.writeInt(this.deviceType);
		dest.writeInt(this.responseTime);
		dest.writeString(this.ssid);
		dest.writeString(this.ipAddress);
		dest.writeString(this.macAddress);
		dest.writeString(this.hostName);
		dest.writeString(this.vendor);
	}

	private HostInfo(Parcel parcel) {
		this();
		this.deviceType = parcel.readInt();
		this.responseTime = parcel.readInt();
		String readString = parcel.readString();
		this.ssid = readString;
		String readString2 = parcel.readString();
		this.ipAddress = readString2;
		String readString3 = parcel.readString();
		this.macAddress = readString3;
		String readString4 = parcel.readString();
		this.hostName = readString4;
		String readString5 = parcel.readString();
		this.vendor = readString5;
	}
}
