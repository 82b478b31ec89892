package com.jalvenix.activity;

import com.gardatra.groups.GroupsBaseActivity;

/**
 * The screen that keeps the app locked. While it is the current screen, a notification that is
 * tapped opens nothing (NotifyJumpActivity).
 */
public class LockAppActivity extends GroupsBaseActivity {
}
