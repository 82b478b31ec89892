/*
 * Carries the signed-in user's identity, bound third-party accounts and company data as plain
 * fields, with a few helpers that work only on com_info. Every string field starts as "", while
 * com_info, company and tomato_task start as null, so callers must check those three. The manager
 * helpers call com_info.getManagers() each time and act on the list it returns:
 * addOrganizationManager adds an id once, deleteOrganizationManager removes it, and the
 * isOrganizationManager forms and canInviteOutMember test membership. Each helper does nothing, or
 * answers false, when com_info or its managers list is null, and none of them creates that list.
 */
package com.jalvenix.content;

import java.util.ArrayList;

/**
 * The signed-in user as the server sends it at login and registration: id and token for every call,
 * the profile, the per-provider bound accounts, the company the user works in now (com_info) and the
 * companies the user belongs to (company). UserSession keeps the current one.
 */
public class UserProfile extends BaseContent {
	private static final long serialVersionUID = 1L;

	/**
	 * The no-argument isOrganizationManager looks this id up in com_info's managers, so that check
	 * is only meaningful once the id is set.
	 */
	private String id = "";
	private String token = "";
	private String jwt = "";
	private String account = "";
	private String nickname = "";
	private String avatar = "";
	private String tuishiben_id = "";
	private String tuiguang_link = "";
	private String is_new_user = "";
	private String is_verify = "";
	private String check_hint = "";
	private String is_test_company = "";
	private String weixin_uid = "";
	private String weixin_nickname = "";
	private String qq_uid = "";
	private String qq_nickname = "";
	private String sina_uid = "";
	private String sina_nickname = "";
	private String tencent_uid = "";
	private String tencent_nickname = "";
	private String baidu_uid = "";
	private String baidu_nickname = "";
	private String google_uid = "";
	private String google_nickname = "";
	private String sina_weibo_valid = "";
	private String tencent_weibo_valid = "";
	private String qq_valid = "";
	private String weixin_valid = "";
	private String baidu_valid = "";
	private String google_valid = "";
	/**
	 * The company every manager helper acts on; setCom_info and setLoginCom_info both simply
	 * replace it.
	 */
	private OrganizationInfoContent com_info = null;
	/**
	 * Starts null rather than empty, so loops over it need a null check first.
	 */
	private ArrayList<OrganizationInfoContent> company = null;
	/**
	 * Also null by default and only stored and returned here.
	 */
	private TomatoTaskListContent.TomatoTaskContent tomato_task = null;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getJwt() {
		return jwt;
	}

	public void setJwt(String jwt) {
		this.jwt = jwt;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getTuishiben_id() {
		return tuishiben_id;
	}

	public void setTuishiben_id(String tuishiben_id) {
		this.tuishiben_id = tuishiben_id;
	}

	public String getTuiguang_link() {
		return tuiguang_link;
	}

	public void setTuiguang_link(String tuiguang_link) {
		this.tuiguang_link = tuiguang_link;
	}

	public String getIs_new_user() {
		return is_new_user;
	}

	public void setIs_new_user(String is_new_user) {
		this.is_new_user = is_new_user;
	}

	public String getIs_verify() {
		return is_verify;
	}

	public void setIs_verify(String is_verify) {
		this.is_verify = is_verify;
	}

	public String getCheck_hint() {
		return check_hint;
	}

	public void setCheck_hint(String check_hint) {
		this.check_hint = check_hint;
	}

	public String getIs_test_company() {
		return is_test_company;
	}

	public void setIs_test_company(String is_test_company) {
		this.is_test_company = is_test_company;
	}

	public String getWeixin_uid() {
		return weixin_uid;
	}

	public void setWeixin_uid(String weixin_uid) {
		this.weixin_uid = weixin_uid;
	}

	public String getWeixin_nickname() {
		return weixin_nickname;
	}

	public void setWeixin_nickname(String weixin_nickname) {
		this.weixin_nickname = weixin_nickname;
	}

	public String getQq_uid() {
		return qq_uid;
	}

	public void setQq_uid(String qq_uid) {
		this.qq_uid = qq_uid;
	}

	public String getQq_nickname() {
		return qq_nickname;
	}

	public void setQq_nickname(String qq_nickname) {
		this.qq_nickname = qq_nickname;
	}

	public String getSina_uid() {
		return sina_uid;
	}

	public void setSina_uid(String sina_uid) {
		this.sina_uid = sina_uid;
	}

	public String getSina_nickname() {
		return sina_nickname;
	}

	public void setSina_nickname(String sina_nickname) {
		this.sina_nickname = sina_nickname;
	}

	public String getTencent_uid() {
		return tencent_uid;
	}

	public void setTencent_uid(String tencent_uid) {
		this.tencent_uid = tencent_uid;
	}

	public String getTencent_nickname() {
		return tencent_nickname;
	}

	public void setTencent_nickname(String tencent_nickname) {
		this.tencent_nickname = tencent_nickname;
	}

	public String getBaidu_uid() {
		return baidu_uid;
	}

	public void setBaidu_uid(String baidu_uid) {
		this.baidu_uid = baidu_uid;
	}

	public String getBaidu_nickname() {
		return baidu_nickname;
	}

	public void setBaidu_nickname(String baidu_nickname) {
		this.baidu_nickname = baidu_nickname;
	}

	public String getGoogle_uid() {
		return google_uid;
	}

	public void setGoogle_uid(String google_uid) {
		this.google_uid = google_uid;
	}

	public String getGoogle_nickname() {
		return google_nickname;
	}

	public void setGoogle_nickname(String google_nickname) {
		this.google_nickname = google_nickname;
	}

	public OrganizationInfoContent getCom_info() {
		return com_info;
	}

	public void setCom_info(OrganizationInfoContent com_info) {
		this.com_info = com_info;
	}

	public ArrayList<OrganizationInfoContent> getCompany() {
		return company;
	}

	public void setCompany(ArrayList<OrganizationInfoContent> company) {
		this.company = company;
	}

	public TomatoTaskListContent.TomatoTaskContent getTomato_task() {
		return tomato_task;
	}

	public void setTomato_task(TomatoTaskListContent.TomatoTaskContent tomato_task) {
		this.tomato_task = tomato_task;
	}

	public String getSina_weibo_valid() {
		return sina_weibo_valid;
	}

	public void setSina_weibo_valid(String sina_weibo_valid) {
		this.sina_weibo_valid = sina_weibo_valid;
	}

	public String getTencent_weibo_valid() {
		return tencent_weibo_valid;
	}

	public void setTencent_weibo_valid(String tencent_weibo_valid) {
		this.tencent_weibo_valid = tencent_weibo_valid;
	}

	public String getQq_valid() {
		return qq_valid;
	}

	public void setQq_valid(String qq_valid) {
		this.qq_valid = qq_valid;
	}

	public String getWeixin_valid() {
		return weixin_valid;
	}

	public void setWeixin_valid(String weixin_valid) {
		this.weixin_valid = weixin_valid;
	}

	public String getBaidu_valid() {
		return baidu_valid;
	}

	public void setBaidu_valid(String baidu_valid) {
		this.baidu_valid = baidu_valid;
	}

	public String getGoogle_valid() {
		return google_valid;
	}

	public void setGoogle_valid(String google_valid) {
		this.google_valid = google_valid;
	}

	/** Adds userId to the managers of the company the user works in now. */
	public void addOrganizationManager(String userId) {
		// The contains check keeps one entry per id: adding "u7" twice leaves a single "u7". When
		// com_info or its managers list is null the call does nothing.
		if (com_info != null && com_info.getManagers() != null && !com_info.getManagers().contains(userId)) {
			com_info.getManagers().add(userId);
		}
	}

	/**
	 * Removes userId from com_info's managers, and does nothing when com_info or that list is
	 * null.
	 */
	public void deleteOrganizationManager(String userId) {
		if (com_info != null && com_info.getManagers() != null) {
			// Only the first equal entry goes, so an id the server listed twice would stay once; a
			// String argument never selects the remove-by-index overload.
			com_info.getManagers().remove(userId);
		}
	}

	/** Sets the company the user works in now (com_info). */
	public void setLoginCom_info(OrganizationInfoContent com_info) {
		// Same effect as setCom_info; neither touches company, so nothing here makes the current
		// company one of that list's entries.
		this.com_info = com_info;
	}

	/** True when the user is one of the managers of the company the user works in now. */
	public boolean isOrganizationManager() {
		// Tests this profile's own id; the one-argument form below runs the same test for any id.
		return com_info != null && com_info.getManagers() != null && com_info.getManagers().contains(id);
	}

	/** Only a manager of the company may invite people from outside it. */
	public boolean canInviteOutMember() {
		// Answers exactly as isOrganizationManager(), including false when com_info or its
		// managers list is null.
		return isOrganizationManager();
	}

	/** True when userId is one of the managers of the company the user works in now. */
	public boolean isOrganizationManager(String userId) {
		// Has the same null checks as the no-argument form, so a missing company answers false
		// instead of throwing.
		return com_info != null && com_info.getManagers() != null && com_info.getManagers().contains(userId);
	}
}
