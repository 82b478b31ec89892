package com.jalvenix.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * The app's router: each method opens the screen that its name, arguments and extras imply.
 */
public class ActivityNavigator {

	// ---- core (issue 2) ----

	// ---- start, sign-in, home host (issue 3) ----

	// ---- today, apps, search, feeds, settings (issue 4) ----

	// ---- tasks (issue 5) ----

	// ---- projects, plans (issue 6) ----

	// ---- crm (issue 7) ----

	// ---- approvals (issue 8) ----

	// ---- table apps (issue 9) ----

	// ---- chat (issue 10) ----

	// ---- files (issue 11) ----

	// ---- colleagues (issue 12) ----

	// ---- check-in (issue 13) ----

	// ---- logs, appraisals (issue 14) ----

	// ---- mail (issue 15) ----
}
