/*
 * Shows an item's comments in a panel that is laid over a root view, posts new comments to the
 * server and adds comments pushed while it is open. The panel keeps its own list of rows, copied
 * from the item by setItem; each new comment goes into that list and also into the item's own
 * list, so a later setItem with the same item still shows it. The item is read only by reflection
 * (getId, getComments, setComments), and any failure there counts as no id or no comments. The
 * shown flag makes repeated show or hide calls do nothing. Most public methods beyond these only
 * forward to one of them under another name.
 */
package com.jalvenix.base;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gardatra.groups.R;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CustomerCommentsItemContent;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.request.RequestListener;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * The comment drawer over a detail screen (customer, work record, opportunity, sale target, log,
 * project, approval, plan): the item's comments, and a box to add one. It is laid over root and
 * taken away when it closes.
 *
 * The item is any object with getId() and getComments() (a list of CustomerCommentsItemContent);
 * its comments are "customer_<id>", "workrecord_<id>", "salechance_<id>", "salestarget_<id>", or
 * the lower-case class name and id for the other kinds.
 *
 * The listener hears, under the names its callers use, that the panel starts to open (true), that
 * it starts to close (true), and that it is gone (false).
 */
public class CommentPanel {

	/**
	 * Every method has an empty default, so a caller overrides only the names it uses. Opening
	 * tells six of them true before the panel is added, then onCommentPanelReady(true) once it is
	 * in root. Closing tells the other six true before removal and false after it.
	 */
	public interface CommentPanelListener {
		default void onShow(boolean shown) {
		}

		default void onHide(boolean shown) {
		}

		default void onOpen(boolean shown) {
		}

		default void onClose(boolean shown) {
		}

		default void onPanelShow(boolean shown) {
		}

		default void onPanelHide(boolean shown) {
		}

		default void onPanelStateStart(boolean shown) {
		}

		default void onPanelStateEnd(boolean shown) {
		}

		default void onCommentPanelScaled(boolean shown) {
		}

		default void onCommentPanelToggled(boolean shown) {
		}

		default void onCommentPanelShow(boolean shown) {
		}

		default void onCommentPanelHide(boolean shown) {
		}

		default void onCommentPanelReady(boolean shown) {
		}
	}

	private final Activity activity;
	private final ViewGroup root;
	private final CommentPanelListener listener;
	private final View panel;
	private final ListView list;
	private final EditText edit;
	/**
	 * The adapter's rows: a copy of the item's list, so clearing it on setItem leaves the item's
	 * own list as it was.
	 */
	private final ArrayList<CustomerCommentsItemContent> comments = new ArrayList<CustomerCommentsItemContent>();
	private final CommentAdapter adapter = new CommentAdapter();
	private Object item;
	/**
	 * Guards show and hide, so each opening and each closing is told to the listener once, however
	 * often they are called.
	 */
	private boolean shown = false;

	public CommentPanel(Activity activity, ViewGroup root, Object item, CommentPanelListener listener) {
		this.activity = activity;
		this.root = root;
		this.listener = listener;
		// attachToRoot is false, so the panel is not in root until show adds it.
		panel = activity.getLayoutInflater().inflate(R.layout.view_comment_panel, root, false);
		// A clickable panel takes the touches itself, so taps on it do not reach the detail screen
		// underneath.
		panel.setClickable(true);
		list = (ListView) panel.findViewById(R.id.comment_list);
		list.setAdapter(adapter);
		edit = (EditText) panel.findViewById(R.id.comment_edit);
		panel.findViewById(R.id.comment_send_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		panel.findViewById(R.id.comment_close_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide(true);
			}
		});
		// Loads the rows now, so the list is already filled when the panel first opens.
		setItem(item);
	}

	// ---- showing ----

	public void show(boolean animated) {
		if (shown) {
			return;
		}
		shown = true;
		if (listener != null) {
			listener.onShow(true);
			listener.onOpen(true);
			listener.onPanelShow(true);
			listener.onPanelStateStart(true);
			listener.onCommentPanelScaled(true);
			listener.onCommentPanelShow(true);
		}
		// Added last in root and filling it, so the panel lies over root's other children.
		root.addView(panel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		if (listener != null) {
			listener.onCommentPanelReady(true);
		}
	}

	public void open(boolean animated) {
		show(animated);
	}

	/** Closes the panel: the listener hears the start (true), then that it is gone (false). */
	public void hide(boolean animated) {
		if (!shown) {
			return;
		}
		shown = false;
		// The keyboard opened for the comment box is closed before the box leaves the screen.
		UiUtils.hideKeyboard(activity, edit);
		ending(true);
		root.removeView(panel);
		ending(false);
	}

	private void ending(boolean value) {
		if (listener != null) {
			listener.onHide(value);
			listener.onClose(value);
			listener.onPanelHide(value);
			listener.onPanelStateEnd(value);
			listener.onCommentPanelToggled(value);
			listener.onCommentPanelHide(value);
		}
	}

	public void dismiss(boolean animated) {
		hide(animated);
	}

	public void close(boolean animated) {
		hide(animated);
	}

	public void onBackPressed(boolean animated) {
		hide(animated);
	}

	// ---- the item ----

	/** The item was loaded again: its comments are shown. */
	public void setItem(Object item) {
		this.item = item;
		// Cleared before copying, so loading the same item again does not show its comments twice;
		// when getComments is missing or returns null, the list stays empty.
		comments.clear();
		ArrayList<CustomerCommentsItemContent> loaded = itemComments();
		if (loaded != null) {
			comments.addAll(loaded);
		}
		adapter.notifyDataSetChanged();
	}

	public void updateCustomer(Object customer) {
		setItem(customer);
	}

	public void setWorkRecord(Object record) {
		setItem(record);
	}

	public void setApplication(Object application) {
		setItem(application);
	}

	public void setLogDetail(Object log) {
		setItem(log);
	}

	public void setProject(Object project) {
		setItem(project);
	}

	@SuppressWarnings("unchecked")
	private ArrayList<CustomerCommentsItemContent> itemComments() {
		if (item == null) {
			return null;
		}
		// The cast is inside the try, so a getComments that returns something other than an
		// ArrayList also gives null instead of an exception.
		try {
			return (ArrayList<CustomerCommentsItemContent>) item.getClass().getMethod("getComments").invoke(item);
		} catch (Exception e) {
			return null;
		}
	}

	/** The item's comments list, made when it has none. */
	private ArrayList<CustomerCommentsItemContent> itemCommentsForAdding() {
		ArrayList<CustomerCommentsItemContent> list = itemComments();
		// An item whose list is null gets a new one through setComments(ArrayList); without that
		// setter this returns null, and add then updates only the panel's rows.
		if (list == null && item != null) {
			list = new ArrayList<CustomerCommentsItemContent>();
			try {
				Method setter = item.getClass().getMethod("setComments", ArrayList.class);
				setter.invoke(item, list);
			} catch (Exception e) {
				return null;
			}
		}
		return list;
	}

	/** What the server files the item's comments under. */
	public String getIdentifyId() {
		// Falls back to "" when there is no item or getId cannot be called.
		if (item == null) {
			return "";
		}
		String id;
		try {
			id = String.valueOf(item.getClass().getMethod("getId").invoke(item));
		} catch (Exception e) {
			return "";
		}
		String name = item.getClass().getSimpleName();
		if (name.equals("CustomerItemContent")) {
			return "customer_" + id;
		} else if (name.equals("WorkRecordItemContent")) {
			return "workrecord_" + id;
		} else if (name.equals("SalesOpportunityContent")) {
			return "salechance_" + id;
		} else if (name.equals("SaleTargetContent")) {
			return "salestarget_" + id;
		} else if (name.equals("ApplicationWrapper")) {
			return "flow_" + id;
		} else if (name.equals("UserLogDetailWrapper")) {
			// Log details are filed under their bare id, with no prefix.
			return id;
		} else if (name.equals("WorkPlanContent")) {
			return "workplan_" + id;
		} else if (name.equals("ProjectItemContent")) {
			return "project_" + id;
		}
		// Any other class gets its lower-cased simple name, so a class Foo with id 7 gives
		// "foo_7".
		return name.toLowerCase() + "_" + id;
	}

	// ---- comments ----

	private void send() {
		// Trimmed first, so a comment of spaces only counts as empty and is not sent.
		final String content = edit.getText().toString().trim();
		if (content.equals("")) {
			UiUtils.showToast("请输入评论内容", 10);
			return;
		}
		// Worked out here on the calling thread, before the request starts, so the request uses
		// the item shown when the user pressed send.
		final String identifyId = getIdentifyId();
		BaseRequestTask task = new BaseRequestTask() {
			@Override
			protected BaseContent request() {
				return ApiClient.addComment(profile.getId(), profile.getToken(), identifyId, content);
			}
		};
		task.setListener(new RequestListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onResult(BaseContent result) {
				// Only a successful reply adds the comment: it is built on the phone from the
				// current user and the typed text, and the box is cleared. On failure the text
				// stays in the box, so the user can send it again.
				if (UiUtils.checkResult(result, activity, true)) {
					UserProfile user = UserSession.getUserProfile();
					CustomerCommentsItemContent comment = new CustomerCommentsItemContent();
					comment.setUser_id(user.getId());
					comment.setNickname(user.getNickname());
					comment.setContent(content);
					comment.setCreated(UiUtils.getCurrentTime());
					comment.setMsg_type("text");
					add(comment);
					edit.setText("");
				}
			}
		});
		task.execute();
	}

	private void add(CustomerCommentsItemContent comment) {
		comments.add(comment);
		ArrayList<CustomerCommentsItemContent> itemList = itemCommentsForAdding();
		// Skips the item's list when it is the very same list object as the panel's rows, so the
		// comment is not added twice.
		if (itemList != null && itemList != comments) {
			itemList.add(comment);
		}
		adapter.notifyDataSetChanged();
		// Scrolls to the new comment; after an add the list holds at least one row, so the index
		// is never below 0.
		list.setSelection(comments.size() - 1);
	}

	/** A comment pushed by the server while the panel is open: true when it was about this item. */
	public boolean handleChatMessage(GroupChatContent message) {
		// A message for another item, or one without params, returns false and is left for the
		// caller to handle.
		if (message == null || message.getParams() == null || !getIdentifyId().equals(message.getParams().getIdentify_id())) {
			return false;
		}
		// A non-empty msg_data takes the place of the message's content, so the row shows
		// msg_data.
		if (!message.getParams().getMsg_data().equals("")) {
			message.setContent(message.getParams().getMsg_data());
		}
		add(convertToComment(message));
		return true;
	}

	public boolean addMessage(GroupChatContent message) {
		return handleChatMessage(message);
	}

	public boolean addCommentMessage(GroupChatContent message) {
		return handleChatMessage(message);
	}

	public boolean onNewComment(GroupChatContent message) {
		return handleChatMessage(message);
	}

	public boolean onChatMessage(GroupChatContent message) {
		return handleChatMessage(message);
	}

	public boolean addChatComment(GroupChatContent message) {
		return handleChatMessage(message);
	}

	public boolean onMessage(GroupChatContent message) {
		return handleChatMessage(message);
	}

	public boolean receiveComment(GroupChatContent message) {
		return handleChatMessage(message);
	}

	/** A pushed comment message as a comment row. */
	public static CustomerCommentsItemContent convertToComment(GroupChatContent message) {
		CustomerCommentsItemContent comment = new CustomerCommentsItemContent();
		comment.setId(message.getId());
		comment.setUser_id(message.getFrom());
		comment.setNickname(message.getNickname());
		comment.setAvatar(message.getAvatar());
		comment.setContent(message.getContent());
		comment.setCreated(message.getTime());
		// Without params, msg_type and msg_data keep the values a new CustomerCommentsItemContent
		// starts with.
		if (message.getParams() != null) {
			comment.setMsg_type(message.getParams().getMsg_type());
			comment.setMsg_data(message.getParams().getMsg_data());
		}
		return comment;
	}

	public static CustomerCommentsItemContent toCommentItem(GroupChatContent message) {
		return convertToComment(message);
	}

	/** The panel has no pickers of its own: nothing here is its result. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The rows are the panel's own comments list, so each add or setItem must call
	 * notifyDataSetChanged for the list to show the change.
	 */
	private class CommentAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return comments.size();
		}

		@Override
		public Object getItem(int position) {
			return comments.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row's id is its position, so ids change when rows move.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Rows use the platform's two-line item: the first line holds the nickname and
				// formatted time, the second the comment text.
				convertView = activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
			}
			CustomerCommentsItemContent comment = comments.get(position);
			((TextView) convertView.findViewById(android.R.id.text1)).setText(comment.getNickname() + "  " + UiUtils.formatTime(comment.getCreated()));
			((TextView) convertView.findViewById(android.R.id.text2)).setText(comment.getContent());
			return convertView;
		}
	}
}
