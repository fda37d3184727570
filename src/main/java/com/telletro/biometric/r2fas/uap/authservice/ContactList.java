/*
 * Holds one contact entry as a type string plus its value, transferable both by Java serialization
 * and as an Android Parcelable.
 */
package com.telletro.biometric.r2fas.uap.authservice;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ContactList implements Serializable, Parcelable{

	private static final long serialVersionUID = -5402103976084152523L;
	private String contactType;
	private String contact;

	/**
	 * Reads the fields in the order writeToParcel writes them, contactType then contact; changing
	 * one order without the other swaps the two values.
	 */
	protected ContactList(Parcel in) {
		contactType = in.readString();
		contact = in.readString();
	}

	/**
	 * Android uses this to rebuild single instances and arrays from a parcel.
	 */
	public static final Creator<ContactList> CREATOR = new Creator<ContactList>() {
		@Override
		public ContactList createFromParcel(Parcel in) {
			return new ContactList(in);
		}

		@Override
		public ContactList[] newArray(int size) {
			return new ContactList[size];
		}
	};

	public String getContact() {
		return contact;
	}

	public String getContactType() {
		return contactType;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public void setContactType(String contactType) {
		this.contactType = contactType;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(contactType);
		dest.writeString(contact);
	}
}
