/*
 * Holds the reply for one sales opportunity: this BaseContent subclass points through data at a
 * SalesOpportunityContent, which holds string fields plus lists of file ids, file items and
 * comments. Nested fields start as empty strings or empty lists, so their getters return "" or an
 * empty list until a setter stores something else. The comments list is the exception and starts
 * null. clone makes a shallow copy, and SalesOpportunityListContent reuses the same nested bean
 * for each row of a page.
 */
package com.jalvenix.content;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One sales opportunity (getSalesOpportunityDetail).
 */
public class SalesOpportunityDetailContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	/**
	 * Null until setData is called, unlike the nested bean's fields, so readers check it before
	 * calling any getter on it.
	 */
	private SalesOpportunityContent data = null;

	public SalesOpportunityContent getData() {
		return data;
	}

	public void setData(SalesOpportunityContent data) {
		this.data = data;
	}

	/**
	 * A sales opportunity: its customer, estimated and real deal sum and date, source, phase (key is
	 * the name, value the percent), is_miss ("1" lost), files, creator and comments.
	 */
	public static class SalesOpportunityContent implements Serializable, Cloneable {
		private static final long serialVersionUID = 1L;

		private String id = "";
		private String name = "";
		private String customer_id = "";
		private String customer_com_id = "";
		private String customer_name = "";
		private String estimated_deal_date = "";
		/**
		 * Sums and dates stay the text that was set, so any arithmetic or date handling means
		 * parsing here at the caller. An empty string is what a caller sees when nothing was set.
		 */
		private String estimated_deal_sum = "";
		private String real_deal_sum = "";
		private String real_deal_date = "";
		private String desc = "";
		/**
		 * Kept apart from the files list further down. Nothing in this class keeps the ids and the
		 * file items in step, so code that changes one must update the other itself.
		 */
		private ArrayList<String> file_ids = new ArrayList<String>();
		private String sale_source = "";
		private String sale_phase_key = "";
		private String sale_phase_value = "";
		private String is_miss = "";
		private String creator_uid = "";
		private String creator_nickname = "";
		private String created = "";

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getCustomer_id() {
			return customer_id;
		}

		public void setCustomer_id(String customer_id) {
			this.customer_id = customer_id;
		}

		public String getCustomer_com_id() {
			return customer_com_id;
		}

		public void setCustomer_com_id(String customer_com_id) {
			this.customer_com_id = customer_com_id;
		}

		public String getCustomer_name() {
			return customer_name;
		}

		public void setCustomer_name(String customer_name) {
			this.customer_name = customer_name;
		}

		public String getEstimated_deal_date() {
			return estimated_deal_date;
		}

		public void setEstimated_deal_date(String estimated_deal_date) {
			this.estimated_deal_date = estimated_deal_date;
		}

		public String getEstimated_deal_sum() {
			return estimated_deal_sum;
		}

		public void setEstimated_deal_sum(String estimated_deal_sum) {
			this.estimated_deal_sum = estimated_deal_sum;
		}

		public String getReal_deal_sum() {
			return real_deal_sum;
		}

		public void setReal_deal_sum(String real_deal_sum) {
			this.real_deal_sum = real_deal_sum;
		}

		public String getReal_deal_date() {
			return real_deal_date;
		}

		public void setReal_deal_date(String real_deal_date) {
			this.real_deal_date = real_deal_date;
		}

		public String getDesc() {
			return desc;
		}

		public void setDesc(String desc) {
			this.desc = desc;
		}

		/**
		 * Returns the live list rather than a copy, so adding to it changes this bean and any
		 * shallow clone that shares the list.
		 */
		public ArrayList<String> getFile_ids() {
			return file_ids;
		}

		public void setFile_ids(ArrayList<String> file_ids) {
			this.file_ids = file_ids;
		}

		public String getSale_source() {
			return sale_source;
		}

		public void setSale_source(String sale_source) {
			this.sale_source = sale_source;
		}

		public String getSale_phase_key() {
			return sale_phase_key;
		}

		public void setSale_phase_key(String sale_phase_key) {
			this.sale_phase_key = sale_phase_key;
		}

		public String getSale_phase_value() {
			return sale_phase_value;
		}

		public void setSale_phase_value(String sale_phase_value) {
			this.sale_phase_value = sale_phase_value;
		}

		public String getIs_miss() {
			return is_miss;
		}

		public void setIs_miss(String is_miss) {
			this.is_miss = is_miss;
		}

		public String getCreator_uid() {
			return creator_uid;
		}

		public void setCreator_uid(String creator_uid) {
			this.creator_uid = creator_uid;
		}

		public String getCreator_nickname() {
			return creator_nickname;
		}

		public void setCreator_nickname(String creator_nickname) {
			this.creator_nickname = creator_nickname;
		}

		public String getCreated() {
			return created;
		}

		public void setCreated(String created) {
			this.created = created;
		}

		private ArrayList<FileItemContent> files = new ArrayList<FileItemContent>();

		public ArrayList<FileItemContent> getFiles() {
			return files;
		}

		public void setFiles(ArrayList<FileItemContent> files) {
			this.files = files;
		}

		/**
		 * Starts null, unlike files, so getComments can return null and callers check for it
		 * before iterating.
		 */
		private ArrayList<CustomerCommentsItemContent> comments = null;

		public ArrayList<CustomerCommentsItemContent> getComments() {
			return comments;
		}

		public void setComments(ArrayList<CustomerCommentsItemContent> comments) {
			this.comments = comments;
		}

		/** A shallow copy: lists are shared with this one. */
		@Override
		public Object clone() {
			// Object.clone succeeds here because the class implements Cloneable. The catch only
			// turns the checked exception into an unchecked one, so this override can declare no
			// throws clause.
			try {
				return super.clone();
			} catch (CloneNotSupportedException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
