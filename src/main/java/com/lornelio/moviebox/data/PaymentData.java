/*
 * Holds five string values and passes them between Android components as a Parcelable.
 * writeToParcel writes the strings in constructor order, and CREATOR reads them back in that order
 * and rebuilds the object through the constructor. The class has only the five-argument
 * constructor and no empty one.
 */
package com.lornelio.moviebox.data;

import android.os.Parcel;
import android.os.Parcelable;

public class PaymentData implements Parcelable{
	private String inappDate;
	private String inappIdentifier;
	private String inappReceipt;
	private String hid;
	private String checkSum;

	/**
	 * Stores each argument exactly as given; null is allowed for any of them, because Parcel's
	 * writeString and readString carry null through.
	 */
	public PaymentData(String inappDate, String inappIdentifier, String inappReceipt, String hid, String checkSum) {
		this.inappDate = inappDate;
		this.inappIdentifier = inappIdentifier;
		this.inappReceipt = inappReceipt;
		this.hid = hid;
		this.checkSum = checkSum;
	}

	public String getInappDate() { return inappDate; }

	public void setInappDate(String inappDate) { this.inappDate = inappDate; }

	public String getInappIdentifier() { return inappIdentifier; }

	public void setInappIdentifier(String inappIdentifier) { this.inappIdentifier = inappIdentifier; }

	public String getInappReceipt() { return inappReceipt; }

	public void setInappReceipt(String inappReceipt) { this.inappReceipt = inappReceipt; }

	public String getHid() { return hid; }

	public void setHid(String hid) { this.hid = hid; }

	public String getCheckSum() { return checkSum; }

	public void setCheckSum(String checkSum) { this.checkSum = checkSum; }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int arg1) {
		out.writeString(inappDate);
		out.writeString(inappIdentifier);
		out.writeString(inappReceipt);
		out.writeString(hid);
		out.writeString(checkSum);
	}

	public static final Parcelable.Creator<PaymentData> CREATOR = new Parcelable.Creator<PaymentData>() {

		@Override
		public PaymentData createFromParcel(Parcel in) {

			// Reads must stay in the exact order of writeToParcel, because the parcel has no field
			// names and all five values are strings that the parcel cannot tell apart.
			String inappDate = in.readString();
			String inappIdentifier = in.readString();
			String inappReceipt = in.readString();
			String hid = in.readString();
			String checkSum = in.readString();

			return new PaymentData(inappDate, inappIdentifier, inappReceipt, hid, checkSum);
		}

		@Override
		public PaymentData[] newArray(int size) {
			return new PaymentData[size];
		}
	};

}
