/*
 * Shows a guide screen with a home panel and a hidden four-page gallery, which the show button
 * reveals in the panel's place. All four pages are inflated once in initViews and handed out by
 * GuidePagerAdapter by position. The gallery's selection listener moves the highlighted dot to the
 * page in view. The activity reports RESULT_OK and marks the guide as seen as soon as it is
 * created, so the caller gets the same result whichever close button, or back, ends it.
 */
package com.jalvenix.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.UiUtils;
import com.jalvenix.base.PomodoroState;
import com.jalvenix.custom.SteadyGallery;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

public class TomatoGuideActivity extends GroupsBaseActivity {
	/**
	 * POINT_IDS and GUIDE_LAYOUTS are indexed by the same loop counter, so each must hold
	 * POINT_COUNT entries.
	 */
	private static final int POINT_COUNT = 4;
	private static final int[] POINT_IDS = new int[] { R.id.user_guide_point_1,
			R.id.user_guide_point_2, R.id.user_guide_point_3,
			R.id.user_guide_point_4 };
	private static final int[] GUIDE_LAYOUTS = new int[] {
			R.layout.tomato_guide_1, R.layout.tomato_guide_2,
			R.layout.tomato_guide_3, R.layout.tomato_guide_4 };

	private ImageView closeButton;
	private RelativeLayout homeRoot;
	private TextView showGuideButton;
	private TextView closeGuideButton;
	private RelativeLayout guideGalleryRoot;
	private SteadyGallery guideGallery;
	
    private ImageView[] pointViews = new ImageView[POINT_COUNT];
	private View[] guidePages = new View[POINT_COUNT];

	@Override
	public void onNetworkChanged(boolean connected) {
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tomato_guide);
		
		initViews();
		
		// Set before any close path can run, so every exit returns RESULT_OK.
		setResult(RESULT_OK);
		PomodoroState.markGuideSeen();
	}

	public void initViews() {
		closeButton = (ImageView) findViewById(R.id.btn_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		homeRoot = (RelativeLayout) findViewById(R.id.guide_home_root);
		showGuideButton = (TextView) findViewById(R.id.show_guide);
		showGuideButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The home panel becomes invisible rather than gone, so it keeps its place in the
				// layout.
				guideGalleryRoot.setVisibility(View.VISIBLE);
				homeRoot.setVisibility(View.INVISIBLE);
			}
		});
		closeGuideButton = (TextView) findViewById(R.id.close_guide);
		closeGuideButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		guideGalleryRoot = (RelativeLayout) findViewById(R.id.guide_gallery_root);
		guideGalleryRoot.setVisibility(View.INVISIBLE);
		guideGallery = (SteadyGallery) findViewById(R.id.guide_gallery);
		
		// Each pass binds dot i and inflates page i. The pages are kept in guidePages so the
		// adapter returns the same view for a position every time.
		for (int i = 0; i < POINT_COUNT; i++) {
			pointViews[i] = (ImageView) findViewById(POINT_IDS[i]);
			
			guidePages[i] = getLayoutInflater().inflate(GUIDE_LAYOUTS[i], null);
			
			RelativeLayout root = (RelativeLayout) guidePages[i].findViewById(R.id.user_guide_root);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) root.getLayoutParams();
			params.width = UiUtils.dp2px(this, 0);
			params.height = UiUtils.dpToPixelHeight(this, 50);
			root.setLayoutParams(params);
			
			// Only the last page gets a close handler, on its own close_guide view, which is
			// separate from the one on the home panel.
			if (i == POINT_COUNT - 1) {
				TextView textView = (TextView) guidePages[i].findViewById(R.id.close_guide);
				textView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
			}
		}
		GuidePagerAdapter pagerAdapter = new GuidePagerAdapter();
		guideGallery.setSpacing(0);
		guideGallery.setAdapter(pagerAdapter);
		guideGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				selectPoint(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Highlights the first dot before the gallery reports any selection.
		selectPoint(0);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onDataUpdate(Object data) {

	}

	/**
	 * Exactly one dot is focused when index is 0 to 3; any other index leaves all four unfocused.
	 */
	public void selectPoint(int index) {
		for (int i = 0; i < POINT_COUNT; i++) {
			if (i == index)
				pointViews[i].setImageResource(R.drawable.icon_point_focus);
			else
				pointViews[i].setImageResource(R.drawable.icon_point_not_focus);
		}
	}

	public class GuidePagerAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return POINT_COUNT;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored because every page is a prebuilt view, and the count of 4
			// keeps position within guidePages.
			return guidePages[position];
		}
	}
}
