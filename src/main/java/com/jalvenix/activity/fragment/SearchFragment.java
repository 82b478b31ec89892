/*
 * Builds a drop-down search panel: a list whose headers hold a title and a grid of app icons, four
 * per row, with a voice button row as its footer. An empty search box shows recent apps and, via
 * searchAdapter, the reversed search history; typing filters every configured app by name,
 * rebuilds the grid and shows three "search in" rows. The fields searching, keyword, matchedItems
 * and rowCount are shared by the text watcher, the grid builder, the height helpers and the inner
 * adapter. Submitting a keyword moves it to the end of the stored history, capped at 20 entries,
 * opens the search screen and removes the fragment through closeSearch.
 */
package com.jalvenix.activity.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.activity.SmartAppNewActivity;
import com.jalvenix.activity.SmartCoverActivity;
import com.jalvenix.activity.SmartCoverTabActivity;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.AppConfigs;
import com.jalvenix.base.AppConstants;
import com.jalvenix.base.BitmapLoader;
import com.jalvenix.base.ImageOptions;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem;
import com.jalvenix.custom.AppCustomTitleView;
import com.jalvenix.custom.KeyboardLayout;
import com.jalvenix.custom.NotInterceptClickView;
import com.jalvenix.service.DataService;
import com.gardatra.groups.R;
import com.gardatra.image.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * 下拉列表搜索.
 */
@SuppressLint("ValidFragment")
public class SearchFragment extends Fragment implements KeyboardLayout.OnKeyboardStateListener{
	
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";
	/**
	 * Icons per grid row; rowsFor and the index i * COLUMN_COUNT + j in fillGrid both depend on
	 * it.
	 */
	private static final int COLUMN_COUNT = 4;
	private String mParam1;
	private String mParam2;
	
	public KeyboardLayout keyboardLayout;
	
	ArrayList<ApplicationConfigItem> recentItems;
	SearchResultAdapter searchAdapter ;
	SearchResultAdapter emptyAdapter;
	TextView titleText;
	View recentAppLayout;
	View voiceLayout;
	RelativeLayout recentAppRoot;
	NotInterceptClickView fullView ;
	RelativeLayout voiceRelLayout;
	RelativeLayout textRelLayout;
	
	ArrayList<String> searchHistory ;
	/**
	 * Copy of searchHistory in newest-first order, backing searchAdapter, so searchHistory itself
	 * keeps oldest-first order for saving.
	 */
	ArrayList<String> historyShown ;
	private ListView listView ;
	private EditText searchEdit;
	private LinearLayout clearButton;
	private LinearLayout cancelButton;
	private  RelativeLayout titleSearchLayout;
	private LayoutInflater inflater = null;
	private SearchFragment self = this ;
	/**
	 * Every configured app, read once when the fragment is constructed; filterItems searches only
	 * this snapshot.
	 */
	ArrayList<ApplicationConfigItem> allItems = AppConfigs.getApplicationItems();
	ArrayList<ApplicationConfigItem> matchedItems = new ArrayList<ApplicationConfigItem>();
	
	/**
	 * Height given to the title row by expandRecent, in pixels converted from 40dp.
	 */
	int headerHeight = UiUtils.dip2px(40);
	/**
	 * Grid rows currently shown; it is set from the recent-app count before the first layout and
	 * from the match count on every non-blank text change.
	 */
	int rowCount = 2;
	
	public SearchFragment() {
	}
	
	/**
	 * activity is set here and again in onAttach, so it also holds the host when the
	 * no-argument constructor is used.
	 */
	public SearchFragment(Activity activityP) {
		activity = activityP;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	/**
	 * Host activity, set by the constructor and by onAttach; the instanceof checks on it choose
	 * which host class to cast to and which static flag to reset.
	 */
	private Activity activity;
	
	/**
	 * Asks the host to show its quick-create dialog, then removes this panel.
	 */
	View.OnClickListener voiceClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			((SmartCoverActivity) getActivity()).showQuickCreateDialog();
			closeSearch();
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater ;
		// Header and footer views come from separate layouts and are attached to the list below,
		// so they scroll with the list rows.
		View view = inflater.inflate(R.layout.mainpage_dropdownsearch, null);
		fullView = (NotInterceptClickView)view.findViewById(R.id.fullview);
		fullView.setVisibility(View.VISIBLE);
		fullView.setClickable(true);
		fullView.setFragment(self);
		titleSearchLayout = (RelativeLayout)view.findViewById(R.id.title_search_layout);
		recentAppLayout = inflater.inflate(R.layout.recent_app_rootlayout,null);
		
		voiceLayout = inflater.inflate(R.layout.voice_buttonlayout, null);
		voiceRelLayout = (RelativeLayout) voiceLayout.findViewById(R.id.voice_layout);
		// The voice footer is hidden when hosted by SmartAppNewActivity and shown for every other
		// host.
		if(activity instanceof SmartAppNewActivity){
			voiceLayout.setVisibility(View.GONE);
		}else{
			voiceLayout.setVisibility(View.VISIBLE);
		}
		ImageButton voiceBtn = (ImageButton) voiceLayout.findViewById(R.id.voice_bt);
		voiceBtn.setOnClickListener(voiceClickListener);
		keyboardLayout = (KeyboardLayout)view.findViewById(R.id.search_titlebar_root);
		keyboardLayout.setOnkbdStateListener(this);
		listView = (ListView) view.findViewById(R.id.application_list);
		recentAppRoot = (RelativeLayout)recentAppLayout.findViewById(R.id.recent_app_root);
		
		View titleView = inflater.inflate(R.layout.textview_layout, null);
		textRelLayout = (RelativeLayout) titleView.findViewById(R.id.text_rellayout);
		titleText = (TextView) titleView.findViewById(R.id.text);
		
		recentItems = DataService.getInstance().getRecentApplications();
		// Reverses the returned list in place, so the grid shows recent apps in the opposite of
		// their stored order.
		Collections.reverse(recentItems);
		listView.addHeaderView(titleView);
		// Rows needed for the recent apps, e.g. 6 apps give ceil(6 / 4) = 2 rows; this must run
		// before fillGrid and sizeVoiceLayout, which both read rowCount.
		rowCount = rowsFor(recentItems.size());
		fillGrid(recentAppRoot, rowCount, true);
		listView.addHeaderView(recentAppLayout);
		listView.addFooterView(voiceLayout);
		sizeVoiceLayout();
		
		searchHistory = DataService.getInstance().getSearchHistory();
		// Collections.copy needs a destination at least as long as the source, so the list is
		// first filled with as many nulls as there are history entries, then overwritten and
		// reversed.
		historyShown = new ArrayList<String>(Arrays.asList(new String[searchHistory.size()]));
		Collections.copy(historyShown, searchHistory);
		Collections.reverse(historyShown);
		searchAdapter = new SearchResultAdapter(historyShown) ;
		emptyAdapter = new SearchResultAdapter(new ArrayList<String>());
		// The panel starts with no text rows; searchAdapter is only installed once text changes or
		// the keyboard listener calls showHistory.
		listView.setAdapter(emptyAdapter);
		searchEdit = (EditText)view.findViewById(R.id.search_title_bar_search_edit);
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean result = false;
				// 3 is EditorInfo.IME_ACTION_SEARCH; only that action is consumed, so other
				// actions return false and keep their default handling.
				if(actionId == 3){
					if (searching) {
						// Drops the oldest entry at a size of 20 or more, then removes every copy
						// of the keyword and appends it, so the keyword becomes the newest entry
						// and appears once.
						if(searchHistory.size()>=20){
							searchHistory.remove(0);
						}
						for(Iterator<String> it = searchHistory.iterator();it.hasNext();){
							if(it.next().equals(keyword)){
								it.remove();
							}
						}
						searchHistory.add(keyword);
						// The stored history is cleared before the whole list is saved again, so
						// the store ends up with exactly the in-memory list.
						DataService.getInstance().clearSearchHistory();
						DataService.getInstance().saveSearchHistory(searchHistory);
						ActivityNavigator.openSearch(getActivity(),keyword,"任务");
						closeSearch();
					}else{
						UiUtils.showToast("请输入搜索关键词", 10);
					}
					result = true;
				}
				return result;
			}
		});
		searchEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Text that is only whitespace counts as empty and turns search mode off.
				if (s != null && !s.toString().trim().equals("")) {
					searching = true;
					keyword = s.toString().trim();
					// The grid is rebuilt from the matches, e.g. 5 matches give 2 rows, with the
					// fourth slot of the second row left empty.
					matchedItems = filterItems(keyword);
					rowCount = rowsFor(matchedItems.size());
					fillGrid(recentAppRoot, rowCount, false);
					titleText.setText("应用") ;
					// The height changes are posted, so they run after this callback returns and
					// after the adapter swap at the end of it.
					listView.post(new Runnable() {
						
						@Override
						public void run() {
							expandRecent();
						}
					});
					
				} else {
					searching = false;
					// Empty text collapses the title and grid headers to zero height and hides the
					// voice footer, which leaves only the history rows.
					listView.post(new Runnable() {
						
						@Override
						public void run() {
							collapseRecent();
							hideVoice();
						}
					});
				}
				// In both cases searchAdapter is installed, and its getCount reads searching to
				// choose between three search rows and the history rows.
				listView.setAdapter(searchAdapter);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
				// Runs after onTextChanged has updated searching, so the clear button is shown
				// only while the box holds non-blank text.
				if (searching) {
					clearButton.setVisibility(View.VISIBLE);
				} else {
					clearButton.setVisibility(View.GONE);
				}
			}
		});
		clearButton = (LinearLayout)view.findViewById(R.id.search_title_bar_clear_btn);
		clearButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Emptying the text goes through the text watcher, which leaves search mode and
				// restores the history view.
				searchEdit.setText("");
			}
		});
		cancelButton = (LinearLayout) view.findViewById(R.id.search_titlebar_cancel_btn);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				closeSearch();
			}
		});
		// The title bar background starts fully transparent; setTitleAlpha changes it later.
		keyboardLayout.getBackground().setAlpha(0);
		return view;
	}
	/**
	 * Sets the title row and the grid header to zero height, hiding them without removing them
	 * from the list.
	 */
	private void collapseRecent(){
		RelativeLayout.LayoutParams textParams = (android.widget.RelativeLayout.LayoutParams) textRelLayout.getLayoutParams();
		textParams.height = 0;
		textRelLayout.setLayoutParams(textParams);
		RelativeLayout.LayoutParams rootParams = (android.widget.RelativeLayout.LayoutParams) recentAppRoot.getLayoutParams();
		rootParams.height = 0;
		recentAppRoot.setLayoutParams(rootParams);
	}
	
	private void expandRecent(){
		RelativeLayout.LayoutParams textParams = (android.widget.RelativeLayout.LayoutParams) textRelLayout.getLayoutParams();
		textParams.height = headerHeight;
		textRelLayout.setLayoutParams(textParams);
		// With no matches in search mode, the grid holds only the 30dp "not found" hint, so it
		// gets 30dp; otherwise 80dp per row, e.g. 2 rows give 160dp.
		int recentHeight = searching && rowsFor(matchedItems.size())==0 ? UiUtils.dip2px(30) : UiUtils.dip2px(rowCount * 80);
		RelativeLayout.LayoutParams rootParams = (android.widget.RelativeLayout.LayoutParams) recentAppRoot.getLayoutParams();
		rootParams.height =  recentHeight;
		recentAppRoot.setLayoutParams(rootParams);
	}
	
	private void hideVoice(){
		RelativeLayout.LayoutParams rootParams = (android.widget.RelativeLayout.LayoutParams) voiceRelLayout.getLayoutParams();
		rootParams.height = 0;
		voiceRelLayout.setLayoutParams(rootParams);
	}
	
	private void sizeVoiceLayout(){
		// The dp value passed is the grid height plus 90, e.g. 2 rows give 250; the status bar
		// height is subtracted from what getFillHeight returns.
		int voiceHeight = UiUtils.getFillHeight(getActivity(), rowCount * 80 + 90) - UiUtils.getStatusBarHeight(activity) ;
		RelativeLayout.LayoutParams rootParams = (android.widget.RelativeLayout.LayoutParams) voiceRelLayout.getLayoutParams();
		rootParams.height = voiceHeight;
		voiceRelLayout.setLayoutParams(rootParams);
	}
	
	public void setTitleTranslation(int translation) {
		if(titleSearchLayout != null){
			UiUtils.translateView(titleSearchLayout,translation);
		}
	}
	public void setTitleAlpha(int alpha) {
		if (keyboardLayout != null) {
			keyboardLayout.getBackground().setAlpha(alpha);
		}
	}
	public void showList() {
		if (listView != null) {
			listView.setVisibility(View.VISIBLE);
		}
	}
	public boolean isListShown(){
		return listView != null && listView.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * Rounds up, so 0 items give 0 rows, 4 give 1 and 5 give 2.
	 */
	private int rowsFor(int count){
		return (int) Math.ceil(count / (double)COLUMN_COUNT);
	}
	
	
	
	/**
	 * Returns a new list of the apps from allItems whose name contains keyword as a case-sensitive
	 * substring, in allItems order.
	 */
	private ArrayList<ApplicationConfigItem> filterItems(String keyword){
		ArrayList<ApplicationConfigItem> result = new ArrayList<ApplicationConfigItem>();
		for(ApplicationConfigItem item : allItems){
			if(item.getName().contains(keyword)){
				result.add(item);
			}
		}
		return result;
	}
	/**
	 * These arrays are indexed by the search-mode row position 0 to 2, since getCount returns 3
	 * while searching; headNames supplies the category passed to the search screen.
	 */
	private String[] headTexts = { "任务", "文件", "同事" };
	private int[] iconIds = { R.drawable.ic_task, R.drawable.ic_folder,
			R.drawable.ic_colleague, R.drawable.icon_message_feed }; 
	private int[] colorIds = { R.color.task, R.color.file, R.color.colleague };
	private String[] headNames = { "任务", "文件", "同事" };
	/**
	 * Overwritten with the trimmed text on each non-blank change, which also sets searching, so
	 * this initial value is not used by the search paths.
	 */
	private String keyword = "搜索内容";
	private boolean searching = false;
	/**
	 * Shows the host's tab root, removes this fragment in a transaction, hides the keyboard for
	 * searchEdit and clears the isCoverVisible flag of whichever host class this is.
	 */
	public void closeSearch(){
		SmartCoverTabActivity.showTabRoot();
		FragmentManager fm = getActivity().getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.remove(self);
		ft.commit();
		UiUtils.hideSoftInput(getActivity(), searchEdit);
		if (activity instanceof SmartCoverActivity) {
			SmartCoverActivity.isCoverVisible = false;
		}else if (activity instanceof SmartAppNewActivity) {
			SmartAppNewActivity.isCoverVisible = false;
		}
		
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
	/**
	 * 填充应用图标网格.
	 * @param root
	 * @param rowCount 行数
	 * @param isRecent 是否是最近访问历史
	 */
	public void fillGrid(RelativeLayout root,int rowCount,boolean isRecent){
		// Previous icons or hint are removed first, so each call rebuilds the grid from scratch.
		root.removeAllViews();
		if(rowCount != 0){
			for(int i = 0 ; i < rowCount ; i++) {
				for (int j = 0; j < COLUMN_COUNT; j++) {
					// Stops the row once the index i * COLUMN_COUNT + j passes the end of the
					// chosen list, leaving the last row partly filled.
					if((isRecent && recentItems.size()-1 < i * COLUMN_COUNT + j) || (!isRecent && matchedItems.size() - 1 < i * COLUMN_COUNT + j)){
						break;
					}
					RelativeLayout itemLayout = (RelativeLayout) inflater.inflate(R.layout.recenr_app_item, null, false);
					ImageView icon = (ImageView) itemLayout.findViewById(R.id.item_img_search);
					final AppCustomTitleView text = (AppCustomTitleView) itemLayout.findViewById(R.id.item_title_search);
					text.setAppTitleViewackground(0xfff3f7fa);
			        itemLayout.setOnClickListener(null);
			        
					// Each cell opens its app through the host-specific DataService call and then
					// closes the panel.
					if(isRecent && recentItems.size() > i * COLUMN_COUNT + j){
						final ApplicationConfigItem item = recentItems.get(i * COLUMN_COUNT + j);
						itemLayout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(SearchFragment.this.activity instanceof SmartCoverActivity){
									  DataService.getInstance().openApplication((SmartCoverActivity)getActivity(), item);
								  }else if(SearchFragment.this.activity instanceof SmartAppNewActivity){
									  DataService.getInstance().openApplication((SmartAppNewActivity)getActivity(), item);
								  }
								closeSearch();
							}
						});
						// An empty icon URL falls back to a built-in icon chosen by app name;
						// otherwise the image is loaded with the host activity's bitmapLoader when
						// the host is one of the two known classes, else with a null loader.
						if (!recentItems.get(i * COLUMN_COUNT + j).getIcon_url().equals("")) {
							BitmapLoader loader = null ;
							if (activity != null && activity instanceof SmartCoverActivity) {
								loader = ((SmartCoverActivity) activity).bitmapLoader ;
							} else if (activity != null && activity instanceof SmartAppNewActivity) {
								loader = ((SmartAppNewActivity) activity).bitmapLoader ;
							} 
							ImageLoader.getInstance().displayImage(
									recentItems.get(i * COLUMN_COUNT + j).getIcon_url(), icon, ImageOptions.defaultOptions(), loader);
						} else {
							icon.setImageResource(AppConstants.getDefaultIconRes(recentItems.get(i * COLUMN_COUNT + j).getName()));
						}
						text.setText(recentItems.get(i * COLUMN_COUNT + j).getName());
                    }else if(!isRecent && matchedItems.size() > i * COLUMN_COUNT + j){
                    	final ApplicationConfigItem item = matchedItems.get(i * COLUMN_COUNT + j);
                      itemLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(SearchFragment.this.activity instanceof SmartCoverActivity){
								  DataService.getInstance().openApplication((SmartCoverActivity)getActivity(), item);
							  }else if(SearchFragment.this.activity instanceof SmartAppNewActivity){
								  DataService.getInstance().openApplication((SmartAppNewActivity)getActivity(), item);
							  }
							closeSearch();
						}
                      });
                      if (!matchedItems.get(i * COLUMN_COUNT + j).getIcon_url().equals("")) {
                      BitmapLoader loader = null ;
  					if (activity != null && activity instanceof SmartCoverActivity) {
  						loader = ((SmartCoverActivity) activity).bitmapLoader ;
  					} else if (activity != null && activity instanceof SmartAppNewActivity) {
  						loader = ((SmartAppNewActivity) activity).bitmapLoader ;
  					} 
  					ImageLoader.getInstance().displayImage(matchedItems.get(i * COLUMN_COUNT + j).getIcon_url(), icon, ImageOptions.defaultOptions(), loader);
  					} else {
  							icon.setImageResource(AppConstants.getDefaultIconRes(matchedItems.get(i * COLUMN_COUNT + j).getName()));
  					}
                      text.setText(matchedItems.get(i * COLUMN_COUNT + j).getName());
                    }
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
					// Cells are placed by margins alone: the index-5 item sits at i = 1, j = 1, so
					// 90dp from the left and 80dp from the top.
					params.leftMargin = UiUtils.dip2px(90) * j ;
					params.topMargin = UiUtils.dip2px(80) * i ;
					itemLayout.setLayoutParams(params);
					root.addView(itemLayout);
				}
			}
		}else{
			// With zero rows, the hint is added only in search mode, so an empty recent list
			// leaves the grid empty.
			TextView hint = new TextView(getActivity()) ;
			if(searching){
				hint.setText("没有找到应用") ;
				hint.setTextSize(TypedValue.COMPLEX_UNIT_DIP,11);
				hint.setTextColor(getActivity().getResources().getColor(R.color.dim_foreground_dark));
				hint.setHeight(UiUtils.dip2px(30));
				root.addView(hint);
			}
		}
	}
	
	/**
	 * Read by SearchResultAdapter.getCount, which then shows a single header row when there is no
	 * history.
	 */
	private boolean emptyHint = false;
	@Override
	public void onStateChanged(int state) {
		// On state -3 from KeyboardLayout, the history view is shown; any other state clears
		// emptyHint.
		if (state == -3) {
			emptyHint = true;
			showHistory(true);
		} else {
			emptyHint = false;
		}
	}
	
	/**
	 * Acts only outside search mode: fullView stops taking clicks, and a posted task installs
	 * searchAdapter and collapses the grid and voice footer.
	 */
	private void showHistory(boolean emptyHint) {
		if (emptyHint && !searching) {
			fullView.setClickable(false);
			listView.post(new Runnable() {
				
				@Override
				public void run() {
					listView.setAdapter(searchAdapter);
					collapseRecent();
					hideVoice();
				}
			});
		}
	}
	
	/**
	 * Serves two layouts from one row type: three "search keyword in category" rows while
	 * searching, and otherwise a header, the given history strings and a final clear row.
	 */
	class SearchResultAdapter extends BaseAdapter{
		private ArrayList<String> history ;
		
		public SearchResultAdapter(List<String> history) {
			// The list is cast rather than copied, so the fragment's later clear of historyShown
			// is seen by this adapter.
			this.history = (ArrayList<String>) history;
		}
		
		@Override
		public int getCount() {
			int count = 0;
			// No text rows are shown at all when hosted by SmartAppNewActivity.
			if (activity instanceof SmartAppNewActivity) {
				return 0;
			}
			
			if (searching) {
				count = 3;
			} else if (history.size()!=0) {
				count = 2 + history.size();
			} else if (emptyHint) {
				count = 1;
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Recycled rows keep their views in the tag holder, so every branch below resets
			// visibility, text, color and size, since a row may be reused across modes.
			SearchItemHolder holder = null ;
			if(convertView == null){
				holder = new SearchItemHolder() ;
				convertView = inflater.inflate(R.layout.dropdown_search_text_item, null);
				holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.item_layout);
				holder.headText = (TextView)convertView.findViewById(R.id.text_head);
				holder.contentText1 = (TextView)convertView.findViewById(R.id.text_content_1);
				holder.contentText2 = (TextView)convertView.findViewById(R.id.text_content_2);
				holder.contentText3 = (TextView)convertView.findViewById(R.id.text_content_3);
				holder.image = (ImageView) convertView.findViewById(R.id.img);
				convertView.setTag(holder);
			}else{
				holder = (SearchItemHolder)convertView.getTag() ;
			}
			
			if (searching) {
				holder.headText.setVisibility(View.VISIBLE);
				holder.contentText1.setVisibility(View.VISIBLE);
				holder.contentText2.setVisibility(View.VISIBLE);
				holder.contentText3.setVisibility(View.VISIBLE);
				holder.image.setVisibility(View.VISIBLE);
				holder.headText.setText("在");
				holder.headText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
				holder.image.setImageResource(iconIds[position]);
				holder.contentText1.setText(headTexts[position]);
				holder.contentText1.setTextColor(getActivity().getResources().getColor(colorIds[position]));
				holder.contentText1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
				holder.contentText2.setText("中搜索：");
				holder.contentText3.setText(keyword);
			} else {
				holder.headText.setVisibility(View.GONE);
				holder.contentText2.setVisibility(View.GONE);
				holder.contentText3.setVisibility(View.GONE);
				if (position == 0) {
					holder.contentText1.setText("最近搜索历史");
					holder.contentText1.setTextColor(getActivity().getResources().getColor(R.color.gray_66));
					holder.contentText1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
					holder.image.setVisibility(View.GONE);
				} else if (position == history.size() + 1) {
					holder.contentText1.setTextColor(getActivity().getResources().getColor(R.color.dim_foreground_dark));
					holder.contentText1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
					holder.contentText1.setText("清除搜索记录");
					holder.image.setVisibility(View.VISIBLE);
					holder.image.setImageResource(R.drawable.android_search_input_clear_bg);
				}else {
					holder.image.setVisibility(View.GONE);
					holder.contentText1.setTextColor(getActivity().getResources().getColor(R.color.gray_33));
					holder.contentText1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
					holder.contentText1.setText(history.get(position-1));
				}
			}
			
			// Positions come from the adapter, not the list, so the list's two headers do not
			// shift these indexes.
			holder.itemLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Same history update as the keyboard search action, but the category comes
					// from headNames at this row's position.
					if (searching) {
						if(searchHistory.size()>=20){
							searchHistory.remove(0);
						}
						for(Iterator<String> it = searchHistory.iterator();it.hasNext();){
							if(it.next().equals(keyword)){
								it.remove();
							}
						}
						searchHistory.add(keyword);
						DataService.getInstance().clearSearchHistory();
						DataService.getInstance().saveSearchHistory(searchHistory);
						ActivityNavigator.openSearch(getActivity(),keyword,headNames[position]);
						closeSearch();
					} else {
						// The header row does nothing when clicked.
						if (position == 0) {
						} else if (position == history.size()+1) {
							// Clears the stored history, the in-memory history and the shown copy,
							// then switches to the empty adapter.
							DataService.getInstance().clearSearchHistory();
							searchHistory.clear();
							historyShown.clear();
							searchAdapter.notifyDataSetChanged();
							listView.setAdapter(emptyAdapter);
						} else {
							// Setting the text triggers the text watcher, which turns on search
							// mode with this entry as the keyword.
							searchEdit.setText(history.get(position-1));
						}
					}
				}
			});
			return convertView;
		}
		
	}
}
