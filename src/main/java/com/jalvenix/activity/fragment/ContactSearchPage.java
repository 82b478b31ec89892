/*
 * Searches group users, groups and phone contacts for a keyword and shows every match in one list
 * on a tab of a search activity. When the query changes, any running ContactSearchTask is
 * cancelled and a new one starts on BaseRequestTask.EXECUTOR. In the background it loads the three
 * sources once and filters them by case-insensitive substring. Back on the UI thread it stores the
 * matches in results, which ContactSearchAdapter reads to draw rows and handle taps. onCreateView
 * must run before onQueryChanged or refresh, since it binds the views and creates the adapter
 * those methods use.
 */
package com.jalvenix.activity.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.activity.SearchActivity;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.ContactBook;
import com.jalvenix.base.ImageOptions;
import com.jalvenix.base.InviteRequest;
import com.jalvenix.base.PhoneContactHelper;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.custom.KeyValueAdapter;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.service.DataService;
import com.jalvenix.request.BaseRequestTask;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;
import com.gardatra.image.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ContactSearchPage extends SearchActivity.SearchPage {

	/**
	 * The search text this page last ran or adopted; refresh compares it with the activity's
	 * keyword to decide whether to search again.
	 */
	private String keyword;

	private LayoutInflater inflater = null;
	private LoadingView loading;
	private RelativeLayout initRoot;
	private ContactSearchAdapter adapter;
	private ListView resultList;
	private TextView resultHint;

	/**
	 * Matches shown by the adapter, ordered users, then groups, then contacts. null means there is
	 * no finished search for the current keyword, and the empty hint stays hidden; an empty list
	 * means the search found nothing, and the hint shows.
	 */
	private ArrayList<Object> results = null;
	/**
	 * Non-null while a search runs and cleared in onPostExecute; onQueryChanged uses it to cancel
	 * an older search.
	 */
	private ContactSearchTask searchTask = null;

	/**
	 * Search sources cached by loadSources; a new query reuses them and only filters again.
	 */
	private ArrayList<GroupUser> users = null;
	private ArrayList<ContactBook.Contact> contacts = null;
	private ArrayList<GroupInfo> groups = null;

	@Override
	public void init(GroupsBaseActivity activity, Object keyword,
			int pageIndex, TabPagerAdapter pager) {
		super.bindActivity(activity, pageIndex, pager);
		// The cast assumes the activity passes a String keyword.
		this.keyword = (String) keyword;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (this.activity.getRefreshPage() == this.pageIndex) {// 显示出来的页面才进行刷新
			// Clearing the marker first means a later resume of this page does not refresh again
			// until the activity sets it anew.
			this.activity.clearRefreshPage();
			this.refresh(false);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onQueryChanged(String query) {
		this.keyword = query;
		// Results are dropped before notifyDataSetChanged so the list empties at once instead of
		// showing matches for the old keyword.
		this.results = null;
		if (this.searchTask != null) {
			// A cancelled AsyncTask does not get onPostExecute, so it can no longer overwrite
			// results; for the same reason the spinner and initial view are restored here rather
			// than there.
			this.searchTask.cancel(true);
			this.searchTask = null;
			this.loading.setVisibility(View.INVISIBLE);
			this.initRoot.setVisibility(View.VISIBLE);
		}
		this.adapter.notifyDataSetChanged();
		// An empty keyword leaves the list empty and starts no search.
		if (!this.keyword.equals("")) {
			this.searchTask = new ContactSearchTask();
			this.searchTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View contentView = this.inflater.inflate(R.layout.page_search,
				container, false);
		this.bindViews(contentView);
		// The adapter outlives the view, so results kept by this page show again when the view is
		// rebuilt.
		if (this.adapter == null) {
			this.adapter = new ContactSearchAdapter();
		}
		this.resultList.setAdapter(adapter);
		// The adapter also receives row taps.
		this.resultList.setOnItemClickListener(this.adapter);
		return contentView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void refresh(boolean reset) {

		// Example: results came from "ab" and the activity now holds "abc"; refresh(false) adopts
		// "abc", drops the results and then runs onQueryChanged("abc"). With reset true no search
		// starts, and the empty hint is updated only when results exist.
		if (!reset
				&& !((SearchActivity) this.activity).getKeyword().equals(
						this.keyword)) {
			this.results = null;
			this.keyword = ((SearchActivity) this.activity).getKeyword();
		}
		if (!reset && this.results == null) {
			this.onQueryChanged(this.keyword);
		} else if (this.results != null) {
			this.updateEmptyHint();
		}
	}

	private void bindViews(View view) {
		this.loading = (LoadingView) view.findViewById(R.id.wait_loading);
		// Hidden until a search starts.
		this.loading.setVisibility(View.INVISIBLE);
		this.initRoot = (RelativeLayout) view
				.findViewById(R.id.page_search_init_root);
		this.resultList = (ListView) view.findViewById(R.id.page_search_list);
		this.resultHint = (TextView) view
				.findViewById(R.id.page_search_result_hint);
	}

	/**
	 * This runs on the background thread. Sources load once per page and are reused by every later
	 * search. Groups are copied into this page's own list. Users keep the list the service
	 * returned. Contacts are read from the phone's contacts, none when they can't be read.
	 */
	private void loadSources() {
		if (users == null) {
			this.users = DataService.getInstance().getGroupUsers();
		}
		if (groups == null) {
			this.groups = new ArrayList<GroupInfo>();
			groups.addAll(DataService.getInstance().getGroups());
		}
		if (contacts == null) {
			this.contacts = new ArrayList<ContactBook.Contact>();
			List<PhoneContactHelper.PhoneContact> found = new PhoneContactHelper(activity).getPhoneContacts();
			if (found != null) {
				for (PhoneContactHelper.PhoneContact phoneContact : found) {
					ContactBook.Contact contact = new ContactBook.Contact();
					contact.setName(phoneContact.name);
					contact.setPhones(phoneContact.phones);
					contact.setEmails(phoneContact.emails);
					contacts.add(contact);
				}
			}
		}
	}

	private void updateEmptyHint() {
		if (this.results != null && this.results.size() == 0) {
			this.resultHint.setVisibility(View.VISIBLE);
		} else {
			this.resultHint.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Runs one search: onPreExecute swaps the initial view for the spinner, doInBackground loads
	 * sources and filters them, and onPostExecute publishes the matches.
	 */
	public class ContactSearchTask extends AsyncTask<Void, Void, Void> {

		private ArrayList<Object> result;

		@Override
		protected void onPreExecute() {
			loading.setVisibility(View.VISIBLE);
			initRoot.setVisibility(View.INVISIBLE);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			loadSources();
			// Reads the page's keyword field when the background work runs, not the value it had
			// when the task was created.
			result = filterItems(keyword);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Clearing this lets the next onQueryChanged start without cancelling anything.
			searchTask = null;
			loading.setVisibility(View.INVISIBLE);
			initRoot.setVisibility(View.VISIBLE);
			if (this.result != null) {
				results = this.result;
			}
			updateEmptyHint();
			adapter.notifyDataSetChanged();
		}

	}

	/**
	 * Matching is a case-insensitive substring test: users match on nickname or name hint, groups
	 * on group name, contacts on name or else on one contact detail. An empty keyword gives an
	 * empty list, never null.
	 */
	public ArrayList<Object> filterItems(String keyword) {
		ArrayList<Object> result = new ArrayList<Object>();
		if (!keyword.equals("")) {
			if (this.users != null) {
				for (GroupUser user : this.users) {
					if (user.getNickname().toLowerCase()
							.contains(keyword.toLowerCase())
							|| user.getName_hint().toLowerCase()
									.contains(keyword.toLowerCase())) {
						result.add(user);
					}
				}
			}
			if (this.groups != null) {
				for (GroupInfo group : this.groups) {
					if (group.getGroup_name().toLowerCase()
							.contains(keyword.toLowerCase())) {
						result.add(group);
					}
				}
			}
			if (this.contacts != null) {
				for (ContactBook.Contact contact : this.contacts) {
					if (contact.getName().toLowerCase()
							.contains(keyword.toLowerCase())) {
						result.add(contact);
					} else {
						// Only the first phone is tested, or the first email when there is no
						// phone. Example: for keyword "an", contact "Bob" with phones ["555"] and
						// email "anne@mail" gets val "555" and is not added; with no phones, val
						// is "anne@mail" and he is.
						String val = "";
						if (contact.getPhones() != null
								&& !contact.getPhones().isEmpty()) {
							val = contact.getPhones().get(0);
						} else if (contact.getEmails() != null
								&& !contact.getEmails().isEmpty()) {
							val = contact.getEmails().get(0);
						}
						if (val.toLowerCase().contains(
								keyword.toLowerCase())) {
							result.add(contact);
						}
					}
				}
			}
		}
		return result;
	}

	public class ContactSearchAdapter extends KeyValueAdapter implements
			AdapterView.OnItemClickListener {

		@Override
		public int getCount() {
			// Zero rows until a search completes.
			return results == null ? 0 : results.size();
		}

		@Override
		public Object getItem(int position) {
			return results.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ContactViewHolder holder = null;
			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(
						R.layout.contact_listarry, null);
				holder = new ContactViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.contact_name);
				holder.info = (TextView) convertView.findViewById(R.id.contact_info);
				holder.avatar = (ImageView) convertView.findViewById(R.id.contact_avatar);
				holder.selectIcon = (ImageView) convertView.findViewById(R.id.contact_select_icon);
				holder.inviteBtn = (TextView) convertView.findViewById(R.id.contact_invite_btn);
				holder.deleteBtn = (RelativeLayout) convertView.findViewById(R.id.contact_del_btn);
				holder.settingBtn = (RelativeLayout) convertView.findViewById(R.id.contact_setting_btn);
				convertView.setTag(holder);
			} else {
				holder = (ContactViewHolder) convertView.getTag();
			}
			// Rows are recycled across item types, so the optional controls are hidden first and
			// each branch shows only what it needs.
			holder.selectIcon.setVisibility(View.GONE);
			holder.inviteBtn.setVisibility(View.GONE);
			holder.settingBtn.setVisibility(View.GONE);

			final Object object = getItem(position);
			put(holder, object);
			if (object instanceof GroupInfo) {
				final GroupInfo group = (GroupInfo) object;
				// 更新群信息
				holder.name.setText(group.getGroup_name());
				String creatorName = group.getCreator_nickname();
				// The info line joins the creator's nickname and the member count with fixed text.
				String belongs = creatorName + "创建,共" + group.getPerson_num()
						+ "人";
				holder.info.setVisibility(View.VISIBLE);
				holder.info.setText(belongs);
				ImageLoader.getInstance().displayImage(
						group.getGroup_pic(), holder.avatar,
						ImageOptions.getDefaultGroupAvatar(), activity.displayListener);
				holder.deleteBtn.setOnClickListener(null);
				holder.settingBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
					}
				});
			} else if (object instanceof GroupUser) {
				// 更新成员信息
				final GroupUser user = (GroupUser) object;
				String name = user.getNickname();
				// Example: nickname "Li" with hint "Boss" shows as "Li(Boss)"; an empty hint
				// leaves just "Li".
				if (!user.getName_hint().equals("")) {
					name = name + "(" + user.getName_hint() + ")";
				}
				holder.name.setText(name);
				// The info line is hidden for users, though its text is still set.
				holder.info.setVisibility(View.GONE);
				holder.info.setText(user.getGroup_hint());
				ImageLoader.getInstance().displayImage(
						user.getAvatar(), holder.avatar,
						ImageOptions.getDefaultAvatar(), activity.displayListener);
			} else if (object instanceof ContactBook.Contact) {
				holder.deleteBtn.setOnClickListener(null);
				final ContactBook.Contact contact = (ContactBook.Contact) getItem(position);
				holder.name.setText(contact.getName());
				// val ends up as the same first phone or first email shown in the info line, or
				// empty; it is the address sent with the invite.
				String val = "";
				if (contact.getPhones() != null
						&& !contact.getPhones().isEmpty()) {
					holder.info.setText(contact.getPhones().get(0));
					val = contact.getPhones().get(0);
				} else if (contact.getEmails() != null
						&& !contact.getEmails().isEmpty()) {
					holder.info.setText(contact.getEmails().get(0));
					val = contact.getEmails().get(0);
				} else {
					holder.info.setText("");
				}
				holder.info.setVisibility(View.VISIBLE);
				holder.avatar
						.setImageBitmap(ImageOptions.getDefaultAvatar());
				holder.inviteBtn.setVisibility(View.VISIBLE);

				// An invited contact gets a button that does nothing on click; the flag is set by
				// the invite's success callback.
				if (contact.isInvited()) {
					holder.inviteBtn.setText("已邀请");
					holder.inviteBtn
							.setOnClickListener(new UiUtils.NoOpClickListener());
					holder.inviteBtn.setBackgroundResource(R.drawable.gray_dark_btn_nor);
				} else {
					holder.inviteBtn.setText("邀请");
					final String value = val;
					holder.inviteBtn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							InviteRequest inviteRequest = new InviteRequest(
									activity,
									UserSession.getCurrentUserId(), null,
									new InviteRequest.Callback() {

										@Override
										public void onSuccess(Object requestTag) {
											// Marking the contact and redrawing switches this row
											// to the invited state; failure leaves it unchanged,
											// so the button stays active.
											contact.setInvited(true);
											adapter.notifyDataSetChanged();
										}

										@Override
										public void onFailure(Object requestTag) {
										}
									});
							// Sends the chosen phone or email, with the contact's name, as the
							// invitee.
							inviteRequest.setInvitee(value, contact.getName(), "");
							inviteRequest.send();
						}
					});
					
					holder.inviteBtn.setBackgroundResource(R.drawable.groups_green_bt);
				}
			}
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Object object = this.getItem(position);
			// Taps on contact rows do nothing; their action is the invite button.
			if (!(object instanceof ContactBook.Contact)) {
				if (object instanceof GroupInfo) {
					ActivityNavigator.openGroupInfo(activity,
							((GroupInfo) object).getGroup_id());
				} else if (object instanceof GroupUser) {
					GroupUser item = (GroupUser) object;
					ActivityNavigator.openUserInfo(activity, item);
				}
			}
		}

		/**
		 * Child views are looked up once per inflated row and kept in the row's tag.
		 */
		public class ContactViewHolder {
			ImageView avatar;
			TextView name;
			TextView info;
			ImageView selectIcon;
			TextView inviteBtn;
			RelativeLayout deleteBtn;
			RelativeLayout settingBtn;
		}
	}
}
