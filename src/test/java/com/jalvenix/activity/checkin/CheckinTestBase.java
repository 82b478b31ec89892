/*
 * Starts a GroupsServer on a free port and registers a user. It creates company "A", enters it and
 * stores it on the session. Tests set the device position with at(), which writes a "lat,lng"
 * string to LocationManagerProxy.POSITION_PROPERTY. The after-hook clears that property. saveRule
 * saves a one-duty rule for the office and copies the server's answer onto me's company. waitFor
 * runs the main looper between checks.
 */
package com.jalvenix.activity.checkin;

import static org.junit.Assert.fail;

import com.amap.api.location.LocationManagerProxy;
import com.jalvenix.base.ContextHolder;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.CheckinSettingContent;
import com.jalvenix.content.OrganizationInfoContent;
import com.jalvenix.content.SelectCheckRuleListContent.SelectCheckRuleContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import server.GroupsServer;

/** The stand-in, a manager "me" in company "A", and the office at OFFICE. */
public abstract class CheckinTestBase {
	protected static final String OFFICE = "39.9000,116.4000";
	/** About 1.1 km north of the office. */
	protected static final String AWAY = "39.9100,116.4000";
	protected GroupsServer server;
	protected UserProfile me;

	@Before
	public void startServer() throws Exception {
		ContextHolder.getInstance().init(RuntimeEnvironment.getApplication());
		server = new GroupsServer();
		server.start(0);
		System.setProperty(ApiClient.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.getPort());
		UserSession.init(RuntimeEnvironment.getApplication());
		me = ApiClient.register("13900000131", "Me", "secret1", "", null).getData();
		OrganizationInfoContent company = ApiClient.createCompany(me.getId(), me.getToken(), "A").getData();
		// The company is stored on me before setCurrentUser, so the session holds it from the
		// start.
		ApiClient.enterCompany(me.getId(), me.getToken(), company.getId());
		me.setLoginCom_info(company);
		UserSession.setCurrentUser(me, false);
	}

	@After
	public void stopServer() {
		UserSession.setCurrentUser(null, false);
		// The position property is cleared so one test's location does not carry into the next.
		System.clearProperty(LocationManagerProxy.POSITION_PROPERTY);
		server.stop();
	}

	/** Saves a rule for every day: one duty from on to off ("hh:mm:ss"), the office, range 300 m. */
	protected CheckinSettingContent saveRule(String on, String off) {
		CheckinSettingContent rule = new CheckinSettingContent();
		rule.setAtd_name("默认考勤规则");
		// "1" through "7" covers every day of the week.
		rule.setWorkdays(new ArrayList<String>(Arrays.asList("1", "2", "3", "4", "5", "6", "7")));
		CheckinSettingContent.DutyContent duty = new CheckinSettingContent.DutyContent();
		duty.setOnduty_time(on);
		duty.setOffduty_time(off);
		// The on and off times are set both on the single duty and on the rule itself.
		rule.getDuty_list().add(duty);
		CheckinSettingContent.AddressContent office = new CheckinSettingContent.AddressContent();
		office.setName("总部");
		office.setLatitude(OFFICE.split(",")[0]);
		office.setLongitude(OFFICE.split(",")[1]);
		rule.getCompany_address_list().add(office);
		// The range is "300", which the javadoc gives in metres.
		rule.setLocation_distance("300");
		rule.setOnduty_time(on);
		rule.setOffduty_time(off);
		SelectCheckRuleContent set = new SelectCheckRuleContent();
		set.getAtd_configs().add(rule);
		CheckinSettingContent applied = ApiClient.saveCheckRules(set).getData();
		// The rule returned by the server is copied onto me's company, so screens read it without
		// reloading.
		me.getCom_info().setAtd_config(applied);
		return applied;
	}

	protected static void at(String position) {
		System.setProperty(LocationManagerProxy.POSITION_PROPERTY, position);
	}

	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		// There are up to 2000 rounds, each running main-looper tasks and then sleeping 10 ms.
		// That is about 20 s before the test fails.
		for (int i = 0; i < 2000; i++) {
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out");
	}
}
