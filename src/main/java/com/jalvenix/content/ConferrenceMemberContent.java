/*
 * Holds one conference member's id, name, phone and type as plain strings. Each starts as "", so
 * the getters return non-null values until a setter passes null.
 */
package com.jalvenix.content;

/**
 * A conference member picked in CrmAddCustomerOwnerOrWatcherActivity (mode 6).
 */
public class ConferrenceMemberContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	private String member_id = "";
	private String member_name = "";
	private String member_phone = "";
	private String member_type = "";

	public String getMember_id() {
		return member_id;
	}

	public void setMember_id(String member_id) {
		this.member_id = member_id;
	}

	public String getMember_name() {
		return member_name;
	}

	public void setMember_name(String member_name) {
		this.member_name = member_name;
	}

	public String getMember_phone() {
		return member_phone;
	}

	public void setMember_phone(String member_phone) {
		this.member_phone = member_phone;
	}

	public String getMember_type() {
		return member_type;
	}

	public void setMember_type(String member_type) {
		this.member_type = member_type;
	}

}
