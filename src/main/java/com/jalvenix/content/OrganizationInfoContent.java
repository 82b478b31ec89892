/*
 * Holds one company's fields and lets them travel between Android components either by Java
 * serialization or as a Parcel. writeToParcel writes the four strings first, then the managers
 * list, the extra settings and the attendance rule as serialized objects. The Parcel constructor
 * reads them back in exactly that order, so adding or moving a field means changing both methods
 * together. CompanyConfig is only Serializable and travels inside the Parcel through
 * writeSerializable. Android rebuilds instances from a Parcel through CREATOR.
 */
package com.jalvenix.content;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A company the user belongs to: an entry of the profile's company list, and the profile's
 * com_info (the company the user works in now) with its managers and its extra settings.
 */
public class OrganizationInfoContent implements Parcelable, Serializable {
	/**
	 * Checked when a serialized copy is read, including the objects serialized inside a Parcel; an
	 * incompatible change to the fields needs a new value.
	 */
	private static final long serialVersionUID = 1L;

	private String id = "";
	private String show_id = "";
	private String company_name = "";
	private String company_logo = "";
	private ArrayList<String> managers = new ArrayList<String>();
	/**
	 * Null until set, unlike the strings and the list, so callers must check it before reading any
	 * setting.
	 */
	private CompanyConfig ext_config = null;
	/** The attendance rule that applies to the user in this company. */
	private CheckinSettingContent atd_config = null;

	public OrganizationInfoContent() {
	}

	/**
	 * readSerializable is typed as Serializable, so the managers list needs an unchecked cast back
	 * to ArrayList.
	 */
	@SuppressWarnings("unchecked")
	protected OrganizationInfoContent(Parcel in) {
		id = in.readString();
		show_id = in.readString();
		company_name = in.readString();
		company_logo = in.readString();
		// Deserializing builds new objects, so the rebuilt company shares no list or settings
		// object with the one that was written.
		managers = (ArrayList<String>) in.readSerializable();
		ext_config = (CompanyConfig) in.readSerializable();
		atd_config = (CheckinSettingContent) in.readSerializable();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getShow_id() {
		return show_id;
	}

	public void setShow_id(String show_id) {
		this.show_id = show_id;
	}

	public String getCompany_name() {
		return company_name;
	}

	public void setCompany_name(String company_name) {
		this.company_name = company_name;
	}

	public String getCompany_logo() {
		return company_logo;
	}

	public void setCompany_logo(String company_logo) {
		this.company_logo = company_logo;
	}

	public ArrayList<String> getManagers() {
		return managers;
	}

	public void setManagers(ArrayList<String> managers) {
		this.managers = managers;
	}

	public CompanyConfig getExt_config() {
		return ext_config;
	}

	public void setExt_config(CompanyConfig ext_config) {
		this.ext_config = ext_config;
	}

	public CheckinSettingContent getAtd_config() {
		return atd_config;
	}

	public void setAtd_config(CheckinSettingContent atd_config) {
		this.atd_config = atd_config;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no special contents are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(show_id);
		dest.writeString(company_name);
		dest.writeString(company_logo);
		// A null list, settings object or rule is written as null and comes back as null.
		dest.writeSerializable(managers);
		dest.writeSerializable(ext_config);
		dest.writeSerializable(atd_config);
	}

	public static final Creator<OrganizationInfoContent> CREATOR = new Creator<OrganizationInfoContent>() {
		@Override
		public OrganizationInfoContent createFromParcel(Parcel in) {
			return new OrganizationInfoContent(in);
		}

		@Override
		public OrganizationInfoContent[] newArray(int size) {
			// Used when a Parcel holds an array of companies; the new array's slots start null.
			return new OrganizationInfoContent[size];
		}
	};

	/**
	 * A company's extra settings ("1" = on): the device splash image, whether private tasks and
	 * message forwarding are disabled, whether task progress needs a comment.
	 */
	public static class CompanyConfig implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * All four start empty, which a check for "1" reads as off.
		 */
		private String deviceSplash = "";
		private String disable_create_private_job = "";
		private String disable_trans = "";
		private String tprogress_comment = "";

		public String getDeviceSplash() {
			return deviceSplash;
		}

		public void setDeviceSplash(String deviceSplash) {
			this.deviceSplash = deviceSplash;
		}

		public String getDisable_create_private_job() {
			return disable_create_private_job;
		}

		public void setDisable_create_private_job(String disable_create_private_job) {
			this.disable_create_private_job = disable_create_private_job;
		}

		public String getDisable_trans() {
			return disable_trans;
		}

		public void setDisable_trans(String disable_trans) {
			this.disable_trans = disable_trans;
		}

		public String getTprogress_comment() {
			return tprogress_comment;
		}

		public void setTprogress_comment(String tprogress_comment) {
			this.tprogress_comment = tprogress_comment;
		}
	}
}
