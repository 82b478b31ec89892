/*
 * Holds one CRM company as a flat bean of strings and string lists. Every field starts as "" or an
 * empty list, so reading it never meets null unless a setter passes null. Files appear twice:
 * file_ids holds plain ids and files holds full file items, and this class sets the two
 * independently.
 */
package com.jalvenix.content;

import java.util.ArrayList;

/**
 * A CRM company with its card: logo, alias, industry (category), scale (level), address, site,
 * description, phones, emails and files. Sent as JSON by SaveCrmCompanyTask.
 */
public class CrmCompanyDetailContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	private String id = "";
	private String title = "";
	private String alias = "";
	/**
	 * logo and logo_file_id are stored apart; setting one leaves the other as it was.
	 */
	private String logo = "";
	private String logo_file_id = "";
	private String category = "";
	private String level = "";
	/**
	 * The location is split into country, province, city and an address line, each its own string
	 * with no link between them here.
	 */
	private String country = "";
	private String province = "";
	private String city = "";
	private String address = "";
	private String website = "";
	private String descr = "";
	/**
	 * Phones and emails are plain string lists with no check here of format or duplicates.
	 */
	private ArrayList<String> phones = new ArrayList<String>();
	private ArrayList<String> emails = new ArrayList<String>();
	private ArrayList<String> file_ids = new ArrayList<String>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getLogo_file_id() {
		return logo_file_id;
	}

	public void setLogo_file_id(String logo_file_id) {
		this.logo_file_id = logo_file_id;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

	public ArrayList<String> getPhones() {
		return phones;
	}

	public void setPhones(ArrayList<String> phones) {
		this.phones = phones;
	}

	public ArrayList<String> getEmails() {
		return emails;
	}

	public void setEmails(ArrayList<String> emails) {
		this.emails = emails;
	}

	public ArrayList<String> getFile_ids() {
		return file_ids;
	}

	public void setFile_ids(ArrayList<String> file_ids) {
		this.file_ids = file_ids;
	}

	/**
	 * Declared after the getters but still a normal bean property like the others; this class does
	 * not keep it in step with file_ids.
	 */
	private ArrayList<FileItemContent> files = new ArrayList<FileItemContent>();

	public ArrayList<FileItemContent> getFiles() {
		return files;
	}

	public void setFiles(ArrayList<FileItemContent> files) {
		this.files = files;
	}
}
