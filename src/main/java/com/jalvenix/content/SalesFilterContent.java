/*
 * Holds the filter's conditions as plain text, plus one list of owner ids, and does nothing with
 * them itself. Most conditions come as Start and End pairs, one pair each for estimate money, deal
 * money, estimate time, deal time and create time, and each half is set on its own. Place is held
 * in three separate fields and the company in an id and a name. Every field starts empty, so a new
 * instance holds no condition until its setters are called.
 */
package com.jalvenix.content;

import java.util.ArrayList;

/**
 * The conditions of SalesOpportunityFilterView; empty means no condition.
 */
public class SalesFilterContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	/**
	 * Starts as an empty list, which stands for no owner condition.
	 */
	private ArrayList<String> owners = new ArrayList<String>();
	/**
	 * Free text: nothing here limits it to known sort keys.
	 */
	private String sort = "";
	private String saleStep = "";
	private String source = "";
	/**
	 * Nothing here checks that a start is not after its end or that money and time texts are
	 * numbers.
	 */
	private String estimateMoneyStart = "";
	private String estimateMoneyEnd = "";
	private String dealMoneyStart = "";
	private String dealMoneyEnd = "";
	private String estimateTimeStart = "";
	private String estimateTimeEnd = "";
	private String dealTimeStart = "";
	private String dealTimeEnd = "";
	private String createTimeStart = "";
	private String createTimeEnd = "";
	/**
	 * Country, province and city are set separately; nothing keeps them consistent with each
	 * other.
	 */
	private String country = "";
	private String province = "";
	private String city = "";
	/**
	 * The id and the name are separate: setting one leaves the other as it was.
	 */
	private String companyId = "";
	private String companyName = "";

	public ArrayList<String> getOwners() {
		return owners;
	}

	public void setOwners(ArrayList<String> owners) {
		// Stores the passed list itself, so later changes the caller makes to that list show up
		// here too.
		this.owners = owners;
	}

	public String getSort() {
		return sort;
	}

	public void setSort(String sort) {
		this.sort = sort;
	}

	public String getSaleStep() {
		return saleStep;
	}

	public void setSaleStep(String saleStep) {
		this.saleStep = saleStep;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getEstimateMoneyStart() {
		return estimateMoneyStart;
	}

	public void setEstimateMoneyStart(String estimateMoneyStart) {
		this.estimateMoneyStart = estimateMoneyStart;
	}

	public String getEstimateMoneyEnd() {
		return estimateMoneyEnd;
	}

	public void setEstimateMoneyEnd(String estimateMoneyEnd) {
		this.estimateMoneyEnd = estimateMoneyEnd;
	}

	public String getDealMoneyStart() {
		return dealMoneyStart;
	}

	public void setDealMoneyStart(String dealMoneyStart) {
		this.dealMoneyStart = dealMoneyStart;
	}

	public String getDealMoneyEnd() {
		return dealMoneyEnd;
	}

	public void setDealMoneyEnd(String dealMoneyEnd) {
		this.dealMoneyEnd = dealMoneyEnd;
	}

	public String getEstimateTimeStart() {
		return estimateTimeStart;
	}

	public void setEstimateTimeStart(String estimateTimeStart) {
		this.estimateTimeStart = estimateTimeStart;
	}

	public String getEstimateTimeEnd() {
		return estimateTimeEnd;
	}

	public void setEstimateTimeEnd(String estimateTimeEnd) {
		this.estimateTimeEnd = estimateTimeEnd;
	}

	public String getDealTimeStart() {
		return dealTimeStart;
	}

	public void setDealTimeStart(String dealTimeStart) {
		this.dealTimeStart = dealTimeStart;
	}

	public String getDealTimeEnd() {
		return dealTimeEnd;
	}

	public void setDealTimeEnd(String dealTimeEnd) {
		this.dealTimeEnd = dealTimeEnd;
	}

	public String getCreateTimeStart() {
		return createTimeStart;
	}

	public void setCreateTimeStart(String createTimeStart) {
		this.createTimeStart = createTimeStart;
	}

	public String getCreateTimeEnd() {
		return createTimeEnd;
	}

	public void setCreateTimeEnd(String createTimeEnd) {
		this.createTimeEnd = createTimeEnd;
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

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

}
