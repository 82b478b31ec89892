package com.jalvenix.service;

/**
 * The app's data hub: the signed-in company's organization, lists and caches, kept in memory
 * and refreshed from the server.
 */
public class DataService {

	private static DataService instance;

	public static synchronized DataService getInstance() {
		if (instance == null) {
			instance = new DataService();
		}
		return instance;
	}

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
