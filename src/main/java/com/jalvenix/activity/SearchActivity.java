/*
 * Builds three tab labels and three pager pages in the order of KINDS, hands each page the current
 * keyword when it is created, and keeps the tab highlight in step with the pager. The keyboard's
 * search action runs search, which stores the trimmed keyword and tells only the page on screen.
 * Pages created later read the stored keyword at creation. The offscreen limit keeps all three
 * pages alive, so switching tabs does not recreate them.
 */
package com.jalvenix.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.activity.fragment.ContactSearchPage;
import com.jalvenix.activity.fragment.FileSearchPage;
import com.jalvenix.activity.fragment.SmartCoverBaseFragment;
import com.jalvenix.activity.fragment.TaskSearchPage;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UiUtils;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Searches tasks, files and colleagues for a keyword (ActivityNavigator.openSearch): one page per
 * kind, the kind asked for shown first. A new keyword is searched on the page shown.
 */
public class SearchActivity extends GroupsBaseActivity {

	public static final String INTENT_SEARCH_KEY = "INTENT_SEARCH_KEY";
	public static final String INTENT_SEARCH_KIND = "INTENT_SEARCH_TYPE_KEY";
	/** The kinds in page order. */
	public static final String[] KINDS = { "任务", "文件", "同事" };

	/**
	 * Never null: a missing extra becomes "", and search only ever stores non-empty text.
	 */
	private String keyword = "";
	private EditText searchEdit;
	private ViewPager pager;
	private TabPagerAdapter pagerAdapter;
	private final ArrayList<TextView> tabs = new ArrayList<TextView>();

	/**
	 * A page of the search: init binds it with the keyword, refresh shows it (searching again when
	 * the keyword changed), onQueryChanged searches a new keyword.
	 */
	public static abstract class SearchPage extends SmartCoverBaseFragment {
		public abstract void init(GroupsBaseActivity activity, Object keyword, int pageIndex, TabPagerAdapter pager);

		public abstract void refresh(boolean reset);

		public abstract void onQueryChanged(String query);

		@Override
		public void setupData(GroupsBaseActivity activity, Object data, int pageIndex, TabPagerAdapter pageState) {
			init(activity, data, pageIndex, pageState);
		}

		@Override
		public void refreshData(boolean isFromCreate) {
			refresh(false);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		String key = getIntent().getStringExtra(INTENT_SEARCH_KEY);
		keyword = key == null ? "" : key.trim();
		// indexOf gives -1 when the kind extra is missing or is not one of KINDS, which later
		// falls back to page 0; "文件" gives page 1.
		int first = Arrays.asList(KINDS).indexOf(getIntent().getStringExtra(INTENT_SEARCH_KIND));

		LinearLayout backButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		searchEdit = (EditText) findViewById(R.id.search_title_bar_search_edit);
		searchEdit.setText(keyword);
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the search key is handled; other actions return false so the editor's
				// default handling runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search(searchEdit.getText().toString());
					return true;
				}
				return false;
			}
		});

		tabs.add((TextView) findViewById(R.id.search_tab_task));
		tabs.add((TextView) findViewById(R.id.search_tab_file));
		tabs.add((TextView) findViewById(R.id.search_tab_contact));
		for (int i = 0; i < tabs.size(); i++) {
			// The listener needs a final copy of i; the pager field it uses is assigned after this
			// loop, before any click can arrive.
			final int index = i;
			tabs.get(i).setText(KINDS[i]);
			tabs.get(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(index, false);
				}
			});
		}

		pager = (ViewPager) findViewById(R.id.search_pager);
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), pager);
		pagerAdapter.setTabCallback(new TabPagerAdapter.TabCallback() {
			@Override
			public void onTabSelected(int position) {
				markTab(position);
			}

			@Override
			public void onFragmentCreated(SmartCoverBaseFragment fragment, int position) {
				// Reads keyword at creation time, so a page made after a search starts with the
				// new keyword.
				fragment.setupData(SearchActivity.this, keyword, position, pagerAdapter);
			}

			@Override
			public SmartCoverBaseFragment createTabFragment(int position) {
				return null;
			}
		});
		ArrayList<Class<?>> pages = new ArrayList<Class<?>>();
		pages.add(TaskSearchPage.class);
		pages.add(FileSearchPage.class);
		pages.add(ContactSearchPage.class);
		pagerAdapter.setItems(pages);
		pager.setAdapter(pagerAdapter);
		// A limit equal to the page count keeps every page in memory, so each one keeps its
		// results across tab switches.
		pager.setOffscreenPageLimit(pages.size());
		pagerAdapter.selectTab(first < 0 ? 0 : first);
		// markTab is called directly so the highlight is right from the start.
		markTab(first < 0 ? 0 : first);
	}

	/** Searches text on the page shown; an empty keyword is refused. */
	public void search(String text) {
		String query = text.trim();
		if (query.equals("")) {
			UiUtils.showToast("请输入搜索关键词", 10);
			return;
		}
		keyword = query;
		// Only the page on screen is told of the new keyword here; pages already created off
		// screen are not told by this method.
		UiUtils.hideSoftInput(this, searchEdit);
		SmartCoverBaseFragment page = pagerAdapter.getFragment(pager.getCurrentItem());
		// The instanceof test also passes over a page that does not exist yet (null).
		if (page instanceof SearchPage) {
			((SearchPage) page).onQueryChanged(keyword);
		}
	}

	public String getKeyword() {
		return keyword;
	}

	private void markTab(int position) {
		for (int i = 0; i < tabs.size(); i++) {
			tabs.get(i).setSelected(i == position);
		}
	}
}
