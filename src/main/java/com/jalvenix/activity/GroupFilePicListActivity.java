/*
 * Two-page file browser: the scope is handed unchanged to both pages through setupData when the
 * adapter creates them, and it is either the passed folder object or a group or chat id string.
 * The title comes from the folder name or from titleOf. Tab clicks drive the pager, and the pager
 * reports back through onTabSelected to mark a tab. Activity results are forwarded to whichever
 * pages exist, and finish turns a deletion flag into RESULT_OK.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;
import com.jalvenix.activity.fragment.GroupFileFragment;
import com.jalvenix.activity.fragment.GroupFileListFragment;
import com.jalvenix.activity.fragment.SmartCoverBaseFragment;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.VisitFileGroupListContent.VisitFileGroupContent;
import com.jalvenix.service.DataService;

import java.util.ArrayList;

/**
 * The files (GroupFileFragment) and pictures (GroupFileListFragment) of a group or of the chat
 * with a user (INTENT_GROUP_ID_KEY: a group id or "p2p_" + a user id), or of a folder
 * (INTENT_FOLDER_KEY). Answers RESULT_OK when a file was deleted here.
 */
public class GroupFilePicListActivity extends GroupsBaseActivity implements TabPagerAdapter.TabCallback {

	/** Set by the pages when a file was deleted. */
	public boolean filesChanged = false;
	/**
	 * Either this flag or filesChanged makes finish answer RESULT_OK.
	 */
	public boolean fileChanged = false;

	/**
	 * A VisitFileGroupContent when a folder was passed, otherwise a String id that is never null
	 * (a missing id becomes ""); the pages receive it as a plain Object.
	 */
	private Object scope;
	private TextView listTab;
	private TextView picTab;
	private TabPagerAdapter pagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_tabs);
		VisitFileGroupContent folder = getIntent().getParcelableExtra("INTENT_FOLDER_KEY");
		String title;
		if (folder != null) {
			scope = folder;
			title = folder.getFolder_name();
		} else {
			String id = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
			scope = id == null ? "" : id;
			title = titleOf((String) scope);
		}
		((TextView) findViewById(R.id.file_tabs_title)).setText(title);
		findViewById(R.id.file_tabs_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listTab = (TextView) findViewById(R.id.file_tab_list);
		picTab = (TextView) findViewById(R.id.file_tab_pic);
		ViewPager pager = (ViewPager) findViewById(R.id.file_tabs_pager);
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), pager);
		ArrayList<Class<?>> pages = new ArrayList<Class<?>>();
		pages.add(GroupFileFragment.class);
		pages.add(GroupFileListFragment.class);
		pagerAdapter.setItems(pages);
		pagerAdapter.setTabCallback(this);
		pager.setAdapter(pagerAdapter);
		listTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pagerAdapter.selectTab(0);
			}
		});
		picTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pagerAdapter.selectTab(1);
			}
		});
		// Marks the list tab as selected before any page has reported a selection.
		onTabSelected(0);
	}

	/** The group's name, or the other user's for a "p2p_" id. */
	private static String titleOf(String id) {
		// For "p2p_42", substring(4) drops the four prefix characters and looks up user "42"; an
		// id unknown to DataService falls back to the generic title.
		if (id.startsWith("p2p_")) {
			GroupInfoContent.GroupUser user = DataService.getInstance().getUser(id.substring(4));
			return user == null ? "文件" : user.getNickname();
		}
		GroupInfoContent.GroupInfo group = DataService.getInstance().getGroup(id);
		return group == null ? "文件" : group.getGroup_name();
	}

	@Override
	public void finish() {
		// The result is set before super.finish so it reaches the caller.
		if (filesChanged || fileChanged) {
			setResult(RESULT_OK);
		}
		super.finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A file was moved from a page's dialog: the pages hear it.
		for (int i = 0; i < 2; i++) {
			SmartCoverBaseFragment fragment = pagerAdapter.getFragment(i);
			if (fragment != null) {
				fragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onTabSelected(int position) {
		listTab.setSelected(position == 0);
		picTab.setSelected(position == 1);
	}

	@Override
	public void onFragmentCreated(SmartCoverBaseFragment fragment, int position) {
		if (fragment != null) {
			// Both pages share one scope; the position tells each page which one it is.
			fragment.setupData(this, scope, position, pagerAdapter);
		}
	}

	@Override
	public SmartCoverBaseFragment createTabFragment(int position) {
		// Position 0 is the file page and any other position the picture page, matching the order
		// of the pages list.
		return position == 0 ? new GroupFileFragment() : new GroupFileListFragment();
	}
}
