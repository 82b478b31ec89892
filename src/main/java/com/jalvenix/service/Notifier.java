/*
 * Builds and posts Android notifications for chat messages and for unread feed notices, each
 * opening its target screen through NotifyJumpActivity. postMessage and postNotices work out a
 * title, a text and a target Intent, with noticeTarget mapping a notice's module and identify id
 * to a screen. post wraps the target, takes sound and vibration from AppConfigs, and hands the
 * notification to NotificationManager under a tag and id pair, so cancel with the same pair
 * removes it. postNotices stores the feed ids it has handled per user in AppConfigs, so each
 * notice is posted once.
 */
package com.jalvenix.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.gardatra.groups.NotifyJumpActivity;
import com.gardatra.groups.R;
import com.jalvenix.base.AppConfigs;
import com.jalvenix.base.ContextHolder;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.content.HistoryFeedListContent.HistoryFeedItem;

import java.util.List;

/**
 * The notifications of new messages (DataService's live connection) and new notices (ChatService's
 * refresh). A tap goes through NotifyJumpActivity (INTENT_NOTIFY_JUMP_KEY) to the message's chat or
 * the notice's screen; each plays the message sound and vibrates as the settings say, and is silent
 * while the sounds are muted (AppConfigs), as the task reminder plays its own.
 */
public class Notifier {
	/** The notification ids: a chat's notification is tagged with its chat id, a notice's with its identify id. */
	static final int ID_CHAT = 1;
	static final int ID_NOTICE = 2;
	/** The task reminder's pattern (JobExpireDialog). */
	private static final long[] VIBRATE = { 500, 500, 500, 500 };
	/**
	 * Prefix of the AppConfigs key, followed by the user id, under which postNotices stores a JSON
	 * array of the unread feed ids it has handled.
	 */
	private static final String KEY_POSTED = "notified_notices_";

	private static NotificationManager manager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** A message from someone else came for chatId: posted unless that chat is on screen. */
	static void postMessage(GroupChatContent message, String chatId) {
		Context context = ContextHolder.getInstance().getContext();
		// currentActivity may be null; the instanceof test below then fails, so the message is
		// posted.
		com.gardatra.groups.GroupsBaseActivity screen = com.gardatra.groups.GroupsBaseActivity.currentActivity;
		// Nothing is posted without a context, or for chat ids starting with "ssl_". A chat shown
		// in a live ChatActivity is skipped only while the app is in the foreground; the same chat
		// open in the background still gets a notification.
		if (context == null || chatId.startsWith("ssl_") || (screen instanceof com.jalvenix.activity.ChatActivity
				&& !screen.isFinishing() && ((com.jalvenix.activity.ChatActivity) screen).getChatId().equals(chatId)
				&& UiUtils.isAppInForeground(context))) {
			return;
		}
		String title = message.getNickname();
		String text = message.getContent();
		// For chats other than "p2p_" ones, the title becomes the group's name when DataService
		// knows the group, else stays the nickname, and the text is prefixed with the sender, e.g.
		// "Ann: hello".
		if (!chatId.startsWith("p2p_")) {
			com.jalvenix.content.GroupInfoContent.GroupInfo group = DataService.getInstance().getGroupInfo(chatId);
			title = group == null ? title : group.getGroup_name();
			text = message.getNickname() + ": " + text;
		}
		Intent target = new Intent(context, com.jalvenix.activity.ChatActivity.class)
				.setAction(com.jalvenix.activity.ChatActivity.ACTION_NOTIFY_CHAT).putExtra("INTENT_GROUP_ID_KEY", chatId);
		// The chat id is the tag with ID_CHAT, so a new message in the same chat replaces that
		// chat's earlier notification while other chats keep their own.
		post(context, chatId, ID_CHAT, title, text, target);
	}

	/**
	 * Posts the unread notices of feeds (one module, or every module when all) that were not posted
	 * yet; the notices posted are kept, those no longer unread forgotten on a refresh of all modules.
	 */
	static synchronized void postNotices(String userId, List<HistoryFeedItem> feeds, boolean all) {
		// Calls are serialized on the class, so two calls cannot interleave the read, update and
		// write of the stored set below.
		Context context = ContextHolder.getInstance().getContext();
		if (context == null) {
			return;
		}
		String saved = AppConfigs.getString(KEY_POSTED + userId);
		java.util.LinkedHashSet<String> posted = new java.util.LinkedHashSet<String>();
		// Only a non-empty stored value is parsed as a JSON array of feed ids.
		if (!saved.equals("")) {
			posted.addAll(com.alibaba.fastjson.JSON.parseArray(saved, String.class));
		}
		// With all, the stored set is rebuilt from this refresh's unread feeds only, so ids now
		// read or gone drop out; for one module the old set is extended in place, keeping other
		// modules' ids. E.g. stored [a,b] and unread b,c: all posts c and stores [b,c]; one module
		// posts c and stores [a,b,c].
		java.util.LinkedHashSet<String> kept = all ? new java.util.LinkedHashSet<String>() : posted;
		for (HistoryFeedItem feed : feeds) {
			// Only feeds whose is_read is "0" are handled; the others are neither posted nor kept.
			if (!"0".equals(feed.getIs_read())) {
				continue;
			}
			if (!posted.contains(feed.getFeed_id())) {
				// The identify id comes from params when present, else the feed id is used.
				String identifyId = feed.getParams() == null ? feed.getFeed_id() : feed.getParams().getIdentify_id();
				Intent target = noticeTarget(context, feed.getModule(), identifyId);
				// A module noticeTarget does not route gets no notification, yet its id is still
				// kept below, so it is not tried again.
				if (target != null) {
					target.putExtra("INTENT_INDETIFY_ID", identifyId).putExtra("INTENT_FEED_MODULE_KEY", feed.getModule());
					post(context, identifyId, ID_NOTICE, feed.getTitle(), feed.getContent(), target);
				}
			}
			kept.add(feed.getFeed_id());
		}
		AppConfigs.putString(KEY_POSTED + userId, com.alibaba.fastjson.JSON.toJSONString(kept));
	}

	/** The screen of a notice of the kinds NotifyJumpActivity routes, or null. */
	static Intent noticeTarget(Context context, String module, String identifyId) {
		// Drops a leading "module_" prefix: module "flow" with "flow_123" gives "123", while "123"
		// stays as it is.
		String id = identifyId.startsWith(module + "_") ? identifyId.substring(module.length() + 1) : identifyId;
		// Each row holds the module, the activity class name, the action and the extra key for the
		// id; a null key, as for "an", adds no id.
		String[][] kinds = {
				{ "flow", "com.jalvenix.activity.ApplicationDetailActivity", com.jalvenix.activity.ApplicationDetailActivity.ACTION_NOTIFY_APPLICATION, "INTENT_APPLICATION_ID_KEY" },
				{ "customer", "com.jalvenix.activity.crm.CrmCustomerDetailActivity", com.jalvenix.activity.crm.CrmCustomerDetailActivity.ACTION_CUSTOMER_DETAIL_NOTIFY, "INTENT_CUSTOMER_ID_KEY" },
				{ "workrecord", "com.jalvenix.activity.crm.CrmWorkRecordDetailActivity", com.jalvenix.activity.crm.CrmWorkRecordDetailActivity.ACTION_NOTIFY_WORKRECORD, "INTENT_RECORD_ID_KEY" },
				{ "salechance", "com.jalvenix.activity.crm.CrmSalesOpportunityDetailActivity", com.jalvenix.activity.crm.CrmSalesOpportunityDetailActivity.NOTIFY_ACTION, "INTENT_SALES_OPPORTUNITY_ID_KEY" },
				{ "salestarget", "com.jalvenix.activity.crm.CrmSaleTargetDetailActivity", com.jalvenix.activity.crm.CrmSaleTargetDetailActivity.ACTION_NOTIFY_SALE_TARGET, "INTENT_CRM_SALE_TARGET_ID_KEY" },
				{ "project", "com.jalvenix.activity.ProjectDetailActivity", com.jalvenix.activity.ProjectDetailActivity.projectDetailAction, "INTENT_PROJECT_ID_KEY" },
				{ "an", "com.jalvenix.activity.AnnouncementListActivity", "action.notify.announcementlist", null } };
		// The first row whose module matches exactly wins; the activity is set by class name.
		for (String[] kind : kinds) {
			if (kind[0].equals(module)) {
				Intent intent = new Intent().setClassName(context, kind[1]).setAction(kind[2]);
				return kind[3] == null ? intent : intent.putExtra(kind[3], id);
			}
		}
		// A task opens the job detail with a one-element job id list and an empty group name.
		if (module.equals("task")) {
			java.util.ArrayList<String> jobIds = new java.util.ArrayList<String>();
			jobIds.add(id);
			return new Intent().setClassName(context, "com.jalvenix.activity.JobDetaiActivity").setAction("action.notify.jobdetail")
					.putStringArrayListExtra("INTENT_JOB_LIST_KEY", jobIds).putExtra("INTENT_GROUP_NAME_KEY", "");
		}
		// The rest of the module after "tableapp" is the app id, e.g. "tableapp42" gives "42".
		if (module.startsWith("tableapp")) {
			return new Intent().setClassName(context, "com.jalvenix.activity.ExcelTableActivity")
					.setAction(com.jalvenix.activity.ExcelTableActivity.ACTION_NOTIFY_EXCEL_TABLE)
					.putExtra("INTENT_EXCEL_APP_ID", module.substring("tableapp".length()));
		}
		// "dailylog_user_<id>_<date>", "dailylog_group_<id>_<date>"
		String[] log = identifyId.split("_");
		// The whole identify id is split, not id. Exactly four parts with a date4j-parseable
		// fourth are needed, so an id part containing "_" gives more parts and falls through to
		// null. A second part of "user" opens the user log, any other opens the group log, and the
		// third part is the user or group id.
		if (module.equals("dailylog") && log.length == 4 && hirondelle.date4j.DateTime.isParseable(log[3])) {
			boolean user = log[1].equals("user");
			return new Intent().setClassName(context, user ? "com.jalvenix.activity.UserLogDetailActivity" : "com.jalvenix.activity.GroupLogDetailActivity")
					.setAction(user ? com.jalvenix.activity.UserLogDetailActivity.ACTION_NOTIFY_USERLOG : com.jalvenix.activity.GroupLogDetailActivity.ACTION_NOTIFY_GROUP_LOG)
					.putExtra(user ? "INTENT_ANOTHER_USER_ID_KEY" : "INTENT_GROUP_ID_KEY", log[2])
					.putExtra("INTENT_DATETIME_KEY", new hirondelle.date4j.DateTime(log[3]));
		}
		// postNotices skips a notice when this is null.
		return null;
	}

	/** Posts the notification tag/id whose tap opens target through NotifyJumpActivity. */
	private static void post(Context context, String tag, int id, String title, String text, Intent target) {
		// NEW_TASK lets the jump screen start from a context that is not an Activity.
		Intent jump = new Intent(context, NotifyJumpActivity.class).putExtra("INTENT_NOTIFY_JUMP_KEY", target)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Each tag and id pair gets its own request code, e.g. tag "abc" with id 1 hashes "abc1".
		// This keeps FLAG_UPDATE_CURRENT from overwriting another notification's jump extras.
		PendingIntent tap = PendingIntent.getActivity(context, (tag + id).hashCode(), jump,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Uri sound = null;
		// Sound is used only when the sound setting is 0; the stored ringtone falls back to the
		// default notification sound when it is empty or no longer exists.
		if (AppConfigs.getSoundSetting() == 0) {
			String[] common = AppConfigs.getCommonSound();
			sound = common[1].equals("") || !UiUtils.isRingtoneExist(common[1])
					? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : Uri.parse(common[1]);
		}
		boolean vibrate = AppConfigs.isVibrateEnabled();
		// The channel is resolved from the same sound and vibration first; builder sound and
		// vibration take effect below Android 8, while from 8 on the channel decides.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel(context, sound, vibrate))
				.setSmallIcon(R.drawable.icon).setContentTitle(title).setContentText(text).setTicker(text)
				.setContentIntent(tap).setAutoCancel(true).setWhen(System.currentTimeMillis())
				.setPriority(NotificationCompat.PRIORITY_HIGH);
		if (sound != null) {
			builder.setSound(sound);
		}
		if (vibrate) {
			builder.setVibrate(VIBRATE);
		}
		// Posting with an existing tag and id pair replaces that notification.
		manager(context).notify(tag, id, builder.build());
	}

	/**
	 * From Android 8 a channel's sound and vibration are its own: one channel for each sound and
	 * vibration the settings give ("" before Android 8).
	 */
	private static String channel(Context context, Uri sound, boolean vibrate) {
		if (Build.VERSION.SDK_INT < 26) {
			return "";
		}
		// A channel's sound and vibration cannot be changed by the app after creation, so each
		// combination gets its own id. E.g. no sound without vibration gives "messages_silent",
		// and with vibration "messages_silent_vibrate".
		String id = "messages_" + (sound == null ? "silent" : Integer.toHexString(sound.toString().hashCode())) + (vibrate ? "_vibrate" : "");
		NotificationManager manager = manager(context);
		if (manager.getNotificationChannel(id) == null) {
			NotificationChannel channel = new NotificationChannel(id, "新消息", NotificationManager.IMPORTANCE_HIGH);
			// A null sound with null attributes makes the channel silent.
			channel.setSound(sound, sound == null ? null
					: new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
			channel.enableVibration(vibrate);
			channel.setVibrationPattern(vibrate ? VIBRATE : null);
			manager.createNotificationChannel(channel);
		}
		return id;
	}

	/** Takes the notification tag/id away. */
	static void cancel(String tag, int id) {
		// Without a context nothing is cancelled.
		Context context = ContextHolder.getInstance().getContext();
		if (context != null) {
			manager(context).cancel(tag, id);
		}
	}
}
