/*
 * Carries the promotion summary reply. data is a DataWrapper of counts and a fee, all kept as
 * text, plus a list of TuiGuangTransItem payout records. Nothing here computes or checks the
 * figures: the class does not check that total_count equals pay_count plus notpay_count. Callers
 * must parse the strings before doing any arithmetic.
 */
package com.jalvenix.content;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Reply of getTuiGuangInfo: how many companies registered through the user's link, how many of
 * them pay, the fee waiting to be returned, and the payouts asked for so far.
 */
public class TuiGuangInfoContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	/**
	 * Has no initializer, so it is null until setData runs. Callers check it before reading any
	 * count.
	 */
	private DataWrapper data;

	public DataWrapper getData() {
		return data;
	}

	public void setData(DataWrapper data) {
		this.data = data;
	}

	public static class DataWrapper implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * The counts default to "0" rather than "", so a screen that shows them before they are
		 * set reads zero and parsing them does not fail.
		 */
		private String total_count = "0";
		private String notpay_count = "0";
		private String pay_count = "0";
		private String pay_fee = "0";
		/**
		 * Starts empty, so a summary with no payout requests yields an empty list rather than
		 * null.
		 */
		private ArrayList<TuiGuangTransItem> trans = new ArrayList<TuiGuangTransItem>();

		public String getTotal_count() {
			return total_count;
		}

		public void setTotal_count(String total_count) {
			this.total_count = total_count;
		}

		public String getNotpay_count() {
			return notpay_count;
		}

		public void setNotpay_count(String notpay_count) {
			this.notpay_count = notpay_count;
		}

		public String getPay_count() {
			return pay_count;
		}

		public void setPay_count(String pay_count) {
			this.pay_count = pay_count;
		}

		public String getPay_fee() {
			return pay_fee;
		}

		public void setPay_fee(String pay_fee) {
			this.pay_fee = pay_fee;
		}

		public ArrayList<TuiGuangTransItem> getTrans() {
			return trans;
		}

		public void setTrans(ArrayList<TuiGuangTransItem> trans) {
			this.trans = trans;
		}
	}

	/** One payout request: "coupon" or "alipay" (with the account), done "1" or pending. */
	public static class TuiGuangTransItem implements Serializable {
		private static final long serialVersionUID = 1L;

		private String created = "";
		/**
		 * A single payout's fee starts as "", unlike the summary's pay_fee, which starts at "0".
		 * Code that parses both must handle the empty case here.
		 */
		private String pay_fee = "";
		private String trans_type = "";
		private String alipay_passport = "";
		/**
		 * Defaults to "0", which means a request counts as pending until a "1" is set.
		 */
		private String is_done = "0";

		public String getCreated() {
			return created;
		}

		public void setCreated(String created) {
			this.created = created;
		}

		public String getPay_fee() {
			return pay_fee;
		}

		public void setPay_fee(String pay_fee) {
			this.pay_fee = pay_fee;
		}

		public String getTrans_type() {
			return trans_type;
		}

		public void setTrans_type(String trans_type) {
			this.trans_type = trans_type;
		}

		public String getAlipay_passport() {
			return alipay_passport;
		}

		public void setAlipay_passport(String alipay_passport) {
			this.alipay_passport = alipay_passport;
		}

		public String getIs_done() {
			return is_done;
		}

		public void setIs_done(String is_done) {
			this.is_done = is_done;
		}
	}
}
