package com.jalvenix.activity.fragment;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The views of one row of the pull-down search's list (SearchFragment): "在 任务 中搜索：keyword",
 * or a history keyword.
 */
class SearchItemHolder {
	LinearLayout itemLayout;
	TextView headText;
	TextView contentText1;
	TextView contentText2;
	TextView contentText3;
	ImageView image;
}
