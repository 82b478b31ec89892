package com.jalvenix.content;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * One record of a table app or custom document flow (or, inside an app's config, the app's
 * template): a list of blocks (user_list), each filled by one user (the creator, an approver or a
 * handler) and holding its fields (excel_content_list). curr_pos is the key of the block whose step
 * is current; iFlowType names the kind of document flow (FLOW_APP_TYPE_FAWEN ...); status is the
 * last step action taken (its code: "1" instructed, "2" rejected, "4" confirmed, "7" published,
 * "10" archived ...); need2sign ("true") and read_confirm tell an incoming document's receipt.
 */
public class ExcelAppModuleContent implements Serializable, Comparable<ExcelAppModuleContent> {
	private static final long serialVersionUID = 1L;

	private String id = "";
	private String app_id = "";
	private String user_id = "";
	private String nickname = "";
	private String created = "";
	private String curr_pos = "";
	private String iFlowType = "";
	private String status = "";
	private String title = "";
	private ArrayList<ArrayList<String>> mutex_items = new ArrayList<ArrayList<String>>();
	private String need2sign = "false";
	private boolean read_confirm = false;
	private ArrayList<String> follower_uids = new ArrayList<String>();
	private ArrayList<ExcelAppApproverItem> user_list = new ArrayList<ExcelAppApproverItem>();

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getApp_id() { return app_id; }
	public void setApp_id(String app_id) { this.app_id = app_id; }
	public String getUser_id() { return user_id; }
	public void setUser_id(String user_id) { this.user_id = user_id; }
	public String getNickname() { return nickname; }
	public void setNickname(String nickname) { this.nickname = nickname; }
	public String getCreated() { return created; }
	public void setCreated(String created) { this.created = created; }
	public String getCurr_pos() { return curr_pos; }
	public void setCurr_pos(String curr_pos) { this.curr_pos = curr_pos; }
	public String getiFlowType() { return iFlowType; }
	public void setiFlowType(String iFlowType) { this.iFlowType = iFlowType; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public ArrayList<ArrayList<String>> getMutex_items() { return mutex_items; }
	public void setMutex_items(ArrayList<ArrayList<String>> mutex_items) { this.mutex_items = mutex_items; }
	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
	public String getNeed2sign() { return need2sign; }
	public void setNeed2sign(String need2sign) { this.need2sign = need2sign; }
	public boolean isReadConfirm() { return read_confirm; }
	public boolean getRead_confirm() { return read_confirm; }
	public void setRead_confirm(boolean read_confirm) { this.read_confirm = read_confirm; }
	public ArrayList<String> getFollower_uids() { return follower_uids; }
	public void setFollower_uids(ArrayList<String> follower_uids) { this.follower_uids = follower_uids; }
	public ArrayList<ExcelAppApproverItem> getUser_list() { return user_list; }
	public void setUser_list(ArrayList<ExcelAppApproverItem> user_list) { this.user_list = user_list; }

	/** The block with this key, or null. */
	public ExcelAppApproverItem findBlockById(String key) {
		if (user_list == null || key == null) return null;
		for (ExcelAppApproverItem block : user_list) {
			if (block != null && key.equals(block.getExcel_key())) return block;
		}
		return null;
	}

	/** The keys of the fields of which at least one must be filled, together with this one; or null. */
	public ArrayList<String> findMuxtexBySubItemId(String itemKey) {
		if (mutex_items == null) return null;
		for (ArrayList<String> group : mutex_items) {
			if (group != null && group.contains(itemKey)) return group;
		}
		return null;
	}

	/** The block of the current step. */
	public ExcelAppApproverItem findCurBlock() {
		return findBlockById(curr_pos);
	}

	/** The block that holds the field with this key, or null. */
	public ExcelAppApproverItem findBlockBySubItemId(String itemKey) {
		if (user_list == null) return null;
		for (ExcelAppApproverItem block : user_list) {
			if (block != null && block.findItem(itemKey) != null) return block;
		}
		return null;
	}

	/** The field with this key in any block, or null. */
	public ShenpiCustomItemContent findSubBlockBySubItemId(String itemKey) {
		ExcelAppApproverItem block = findBlockBySubItemId(itemKey);
		return block == null ? null : block.findItem(itemKey);
	}

	/**
	 * The field with this key in the record's data; flag[0] (when given) tells whether its block is
	 * the current step, where the field is still to be filled.
	 */
	public ShenpiCustomItemContent getValueInExcelData(String itemKey, boolean[] flag) {
		ExcelAppApproverItem block = findBlockBySubItemId(itemKey);
		if (block == null) return null;
		if (flag != null && flag.length > 0) flag[0] = block.getExcel_key().equals(curr_pos);
		return block.findItem(itemKey);
	}

	/** The server field a column is sorted by: the field's key in its block ("block.item"). */
	public String getSortFiled(String itemKey) {
		ExcelAppApproverItem block = findBlockById(itemKey);
		if (block != null) return block.getExcel_key();
		block = findBlockBySubItemId(itemKey);
		return block == null ? itemKey : block.getExcel_key() + "." + itemKey;
	}

	/**
	 * Whether the approver of this block may still be picked while the record is created or edited:
	 * a block picked by the creator ("2") whose step has not been reached yet.
	 */
	public boolean CheckApproverEditable(ExcelAppApproverItem block) {
		if (block == null || !"2".equals(block.getExcel_user_type())) return false;
		return !block.isPassed(curr_pos, user_list);
	}

	/**
	 * Whether the handler of this block may be picked at the current step of a custom flow:
	 * the block comes after the current one and its picker is the current step.
	 */
	public boolean checkCustomeFlowUpdateApproverEditable(ExcelAppApproverItem block) {
		if (block == null || block.getExcel_key().equals(curr_pos)) return false;
		if (!block.getPick_pos().equals("") && !block.getPick_pos().equals(curr_pos)) return false;
		return !block.isPassed(curr_pos, user_list);
	}

	/** Records sort newest first (by created). */
	@Override
	public int compareTo(ExcelAppModuleContent other) {
		return other.getCreated().compareTo(created);
	}

	/** A full copy (through serialization). */
	public Object deepCopy() {
		return copyOf(this);
	}

	static Object copyOf(Serializable value) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(value);
			out.close();
			return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * One block: its key, the user who fills it (excel_user_id) and how that user is set
	 * (excel_user_type "1" the creator, "2" picked by the creator, "3" picked at an earlier step),
	 * its fields, and the rules of its actions (action_logic, by action code).
	 */
	public static class ExcelAppApproverItem implements Serializable {
		private static final long serialVersionUID = 1L;

		private String excel_key = "";
		private String excel_name = "";
		private String excel_user_id = "";
		private String excel_user_type = "";
		private String title = "";
		private String status = "";
		private ArrayList<String> excel_user_ids = new ArrayList<String>();
		private ArrayList<String> actions = new ArrayList<String>();
		private String pick_pos = "";
		private String show_in_table = "";
		private ArrayList<String> approver_uids = new ArrayList<String>();
		private ArrayList<ShenpiCustomItemContent> excel_content_list = new ArrayList<ShenpiCustomItemContent>();
		private ArrayList<ApproverReferenceContent> action_logic = new ArrayList<ApproverReferenceContent>();

		public String getExcel_key() { return excel_key; }
		public void setExcel_key(String excel_key) { this.excel_key = excel_key; }
		public String getExcel_name() { return excel_name; }
		public void setExcel_name(String excel_name) { this.excel_name = excel_name; }
		public String getExcel_user_id() { return excel_user_id; }
		public void setExcel_user_id(String excel_user_id) { this.excel_user_id = excel_user_id; }
		public String getExcel_user_type() { return excel_user_type; }
		public void setExcel_user_type(String excel_user_type) { this.excel_user_type = excel_user_type; }
		public String getTitle() { return title; }
		public void setTitle(String title) { this.title = title; }
		public String getStatus() { return status; }
		public void setStatus(String status) { this.status = status; }
		public ArrayList<String> getExcel_user_ids() { return excel_user_ids; }
		public void setExcel_user_ids(ArrayList<String> excel_user_ids) { this.excel_user_ids = excel_user_ids; }
		public ArrayList<String> getActions() { return actions; }
		public void setActions(ArrayList<String> actions) { this.actions = actions; }

		/** Whether this step offers the action (code). */
		public boolean containAction(String action) {
			return actions != null && actions.contains(action);
		}

		/** The action buttons the step's edit screen shows for the chosen action: that action, if offered. */
		public ArrayList<String> getShowShenpiActionWithOperation(String action) {
			ArrayList<String> shown = new ArrayList<String>();
			if (containAction(action)) shown.add(action);
			return shown;
		}

		public String getPick_pos() { return pick_pos; }
		public void setPick_pos(String pick_pos) { this.pick_pos = pick_pos; }
		public String getShow_in_table() { return show_in_table; }
		public void setShow_in_table(String show_in_table) { this.show_in_table = show_in_table; }
		public ArrayList<String> getApprover_uids() { return approver_uids; }
		public void setApprover_uids(ArrayList<String> approver_uids) { this.approver_uids = approver_uids; }
		public ArrayList<ShenpiCustomItemContent> getExcel_content_list() { return excel_content_list; }
		public void setExcel_content_list(ArrayList<ShenpiCustomItemContent> excel_content_list) { this.excel_content_list = excel_content_list; }
		public ArrayList<ApproverReferenceContent> getAction_logic() { return action_logic; }
		public void setAction_logic(ArrayList<ApproverReferenceContent> action_logic) { this.action_logic = action_logic; }

		/** The field with this key, or null. */
		public ShenpiCustomItemContent findItem(String key) {
			if (excel_content_list == null || key == null) return null;
			for (ShenpiCustomItemContent item : excel_content_list) {
				if (item != null && key.equals(item.getKey())) return item;
			}
			return null;
		}

		/** Whether the user fills this block: its user, or one of its approvers. */
		public boolean isCurApprover(String uid) {
			return uid != null && (uid.equals(excel_user_id) || (approver_uids != null && approver_uids.contains(uid))
					|| (excel_user_ids != null && excel_user_ids.contains(uid)));
		}

		/** The rule for the user picker of an action (e.g. "8" handler, "9" leader), or null. */
		public ApproverReferenceContent getActionLogic(String action) {
			if (action_logic == null) return null;
			for (ApproverReferenceContent logic : action_logic) {
				if (logic != null && action.equals(logic.getAction())) return logic;
			}
			return null;
		}

		/** Whether the block's user shows as a column of the records table. */
		public boolean checkIsShowUserTable() {
			return "1".equals(show_in_table);
		}

		/** Whether this block's step lies before the current one. */
		boolean isPassed(String currPos, ArrayList<ExcelAppApproverItem> blocks) {
			if (currPos == null || currPos.equals("")) return false;
			for (ExcelAppApproverItem block : blocks) {
				if (block != null && currPos.equals(block.getExcel_key())) return false;
				if (block == this) return true;
			}
			return false;
		}

		/**
		 * The block's user as a form field: a user pick (type "24") keyed by the block, marked by
		 * check_hint (the user type), editable or not.
		 */
		public ShenpiCustomItemContent buildApproverItem(boolean canEdit) {
			ShenpiCustomItemContent item = new ShenpiCustomItemContent();
			item.setKey(excel_key);
			item.setName(excel_name);
			item.setHint(excel_name);
			item.setCheck_hint(excel_user_type);
			item.setIs_option("0");
			item.setCan_edit(canEdit);
			ShenpiCustomValueContent value = new ShenpiCustomValueContent();
			value.setType("24");
			value.setValue(excel_user_id);
			if (!excel_user_id.equals("")) value.getValues().add(excel_user_id);
			item.setValue(value);
			return item;
		}

		/** A sub-table row's title: its first field's shown value. */
		public String getArraySubItemTitle() {
			return shownValue(0);
		}

		/** A sub-table row's summary: the shown values of its other fields. */
		public String getArraySubItemValue() {
			StringBuilder text = new StringBuilder();
			for (int i = 1; excel_content_list != null && i < excel_content_list.size(); i++) {
				String shown = shownValue(i);
				if (shown.equals("")) continue;
				if (text.length() > 0) text.append(" ");
				text.append(excel_content_list.get(i).getName()).append(":").append(shown);
			}
			return text.toString();
		}

		private String shownValue(int index) {
			if (excel_content_list == null || index >= excel_content_list.size()) return "";
			return excel_content_list.get(index).getShowValue();
		}

		public Object deepCopy() {
			return copyOf(this);
		}
	}

	/**
	 * A rule tying a field or a user picker to other data: logic names the rule
	 * ("group.member.uids" members of the group in block_key/item_key, "creator.groups.ids",
	 * "uids.from.uids_opts", "sum.table.items" ...), select_num how many may be picked, action the
	 * step action it belongs to.
	 */
	public static class ApproverReferenceContent implements Serializable {
		private static final long serialVersionUID = 1L;

		private String logic = "";
		private String block_key = "";
		private String item_key = "";
		private String select_num = "";
		private String action = "";
		private ArrayList<String> uids_opts = new ArrayList<String>();

		public String getLogic() { return logic; }
		public void setLogic(String logic) { this.logic = logic; }
		public String getBlock_key() { return block_key; }
		public void setBlock_key(String block_key) { this.block_key = block_key; }
		public String getItem_key() { return item_key; }
		public void setItem_key(String item_key) { this.item_key = item_key; }
		public String getSelect_num() { return select_num; }
		public void setSelect_num(String select_num) { this.select_num = select_num; }
		public String getAction() { return action; }
		public void setAction(String action) { this.action = action; }
		public ArrayList<String> getUids_opts() { return uids_opts; }
		public void setUids_opts(ArrayList<String> uids_opts) { this.uids_opts = uids_opts; }
	}
}
