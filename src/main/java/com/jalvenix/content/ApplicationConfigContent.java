package com.jalvenix.content;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * The company's application set as the server sends it: every app the user can open
 * (app_list), the shortcuts under "+" (shortcut_list) and the user's common apps
 * (common_app_list, saved with saveAppConfig "commonApp_config").
 */
public class ApplicationConfigContent extends BaseContent {
	private static final long serialVersionUID = 1L;

	private ApplicationConfigList data;

	public ApplicationConfigList getData() {
		return data;
	}

	public void setData(ApplicationConfigList data) {
		this.data = data;
	}

	public static class ApplicationConfigList implements Serializable {
		private static final long serialVersionUID = 1L;

		private ArrayList<ApplicationConfigItem> app_list = new ArrayList<ApplicationConfigItem>();
		private ArrayList<ApplicationConfigItem> shortcut_list = new ArrayList<ApplicationConfigItem>();
		private ArrayList<ApplicationConfigItem> common_app_list;
		/** The company's approval templates (app_id: the template's id, excel_app: its fields in one block). */
		private ArrayList<ApplicationConfigItem> flow_templates = new ArrayList<ApplicationConfigItem>();

		public ArrayList<ApplicationConfigItem> getApp_list() {
			return app_list;
		}

		public void setApp_list(ArrayList<ApplicationConfigItem> app_list) {
			this.app_list = app_list;
		}

		public ArrayList<ApplicationConfigItem> getShortcut_list() {
			return shortcut_list;
		}

		public void setShortcut_list(ArrayList<ApplicationConfigItem> shortcut_list) {
			this.shortcut_list = shortcut_list;
		}

		public ArrayList<ApplicationConfigItem> getCommon_app_list() {
			return common_app_list;
		}

		public void setCommon_app_list(ArrayList<ApplicationConfigItem> common_app_list) {
			this.common_app_list = common_app_list;
		}

		public ArrayList<ApplicationConfigItem> getFlow_templates() {
			return flow_templates;
		}

		public void setFlow_templates(ArrayList<ApplicationConfigItem> flow_templates) {
			this.flow_templates = flow_templates;
		}
	}

	/**
	 * One app, shortcut or folder. type: "1" web (hybrid module or jump URL), "3" custom app,
	 * "6" app template, "7" web app; other types are built-in modules opened by name.
	 * A folder (older grid) has a folder_id and folder_apps.
	 */
	public static class ApplicationConfigItem implements Serializable {
		private static final long serialVersionUID = 1L;

		private String name = "";
		private String type = "";
		private String app_id = "";
		private String module = "";
		private String app_url = "";
		private String icon_url = "";
		private String addNewIconUrl = "";
		private String appJumpUrl = "";
		private String group_name = "";
		private String iFlowType = "";
		private int appUnReadCount = 0;
		private String folder_id = "";
		private ArrayList<ApplicationConfigItem> folder_apps;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getApp_id() {
			return app_id;
		}

		public void setApp_id(String app_id) {
			this.app_id = app_id;
		}

		public String getModule() {
			return module;
		}

		public void setModule(String module) {
			this.module = module;
		}

		public String getApp_url() {
			return app_url;
		}

		public void setApp_url(String app_url) {
			this.app_url = app_url;
		}

		public String getIcon_url() {
			return icon_url;
		}

		public void setIcon_url(String icon_url) {
			this.icon_url = icon_url;
		}

		public String getAddNewIconUrl() {
			return addNewIconUrl;
		}

		public void setAddNewIconUrl(String addNewIconUrl) {
			this.addNewIconUrl = addNewIconUrl;
		}

		public String getAppJumpUrl() {
			return appJumpUrl;
		}

		public void setAppJumpUrl(String appJumpUrl) {
			this.appJumpUrl = appJumpUrl;
		}

		public String getGroup_name() {
			return group_name;
		}

		public void setGroup_name(String group_name) {
			this.group_name = group_name;
		}

		public String getiFlowType() {
			return iFlowType;
		}

		public void setiFlowType(String iFlowType) {
			this.iFlowType = iFlowType;
		}

		public int getAppUnReadCount() {
			return appUnReadCount;
		}

		public void setAppUnReadCount(int appUnReadCount) {
			this.appUnReadCount = appUnReadCount;
		}

		public String getFolder_id() {
			return folder_id;
		}

		public void setFolder_id(String folder_id) {
			this.folder_id = folder_id;
		}

		public ArrayList<ApplicationConfigItem> getFolder_apps() {
			return folder_apps;
		}

		public void setFolder_apps(ArrayList<ApplicationConfigItem> folder_apps) {
			this.folder_apps = folder_apps;
		}

		public boolean isFolder() {
			return folder_apps != null;
		}

		/**
		 * Table apps: the app's template (excel_app), its first-use setup (config_init), the id its
		 * records are counted under (show_id), who manages all records (data_manager_uids), who may be
		 * picked as an approver (data_operator_uids, empty: everyone) and how the table shows.
		 */
		private ExcelAppModuleContent excel_app;
		private ConfigInitContent config_init;
		private String show_id = "";
		private ArrayList<String> data_manager_uids = new ArrayList<String>();
		private ArrayList<String> data_operator_uids = new ArrayList<String>();
		private String hide_creator = "";
		private String show_add_btn = "1";

		public ExcelAppModuleContent getExcel_app() {
			return excel_app;
		}

		public void setExcel_app(ExcelAppModuleContent excel_app) {
			this.excel_app = excel_app;
		}

		public ConfigInitContent getConfig_init() {
			return config_init;
		}

		public void setConfig_init(ConfigInitContent config_init) {
			this.config_init = config_init;
		}

		public String getShow_id() {
			return show_id;
		}

		public void setShow_id(String show_id) {
			this.show_id = show_id;
		}

		public ArrayList<String> getData_manager_uids() {
			return data_manager_uids;
		}

		public void setData_manager_uids(ArrayList<String> data_manager_uids) {
			this.data_manager_uids = data_manager_uids;
		}

		public ArrayList<String> getData_operator_uids() {
			return data_operator_uids;
		}

		public void setData_operator_uids(ArrayList<String> data_operator_uids) {
			this.data_operator_uids = data_operator_uids;
		}

		public String getHide_creator() {
			return hide_creator;
		}

		public void setHide_creator(String hide_creator) {
			this.hide_creator = hide_creator;
		}

		public String getShow_add_btn() {
			return show_add_btn;
		}

		public void setShow_add_btn(String show_add_btn) {
			this.show_add_btn = show_add_btn;
		}

		public boolean isDataManager(String uid) {
			return data_manager_uids != null && data_manager_uids.contains(uid);
		}

		public boolean isAllMemberDataOperator() {
			return data_operator_uids == null || data_operator_uids.isEmpty();
		}

		/** The users who may be picked as an approver of a record. */
		public ArrayList<String> buildAllApproverList() {
			return new ArrayList<String>(data_operator_uids);
		}

		public boolean isHideCreator() {
			return "1".equals(hide_creator);
		}

		public boolean isShowAddBtn() {
			return "1".equals(show_add_btn);
		}

		/** A full copy (through serialization), so edits to the copy leave the stored set alone. */
		public Object deepCopy() {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream(bytes);
				out.writeObject(this);
				out.close();
				return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** An app's first-use setup: its name and whether it was changed from the default ("0": not yet). */
	public static class ConfigInitContent implements Serializable {
		private static final long serialVersionUID = 1L;

		private String name = "";
		private String be_changed = "";

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getBe_changed() {
			return be_changed;
		}

		public void setBe_changed(String be_changed) {
			this.be_changed = be_changed;
		}

	}
}
