/*
 * Checks that the mute-hours screen and the vibration switch write their choices to AppConfigs,
 * and that the stored values survive opening the screen again.
 */
package com.jalvenix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gardatra.groups.R;
import com.jalvenix.base.AppConfigs;
import com.jalvenix.base.ContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Mute hours and the vibration switch, kept in AppConfigs. */
@RunWith(RobolectricTestRunner.class)
public class HomeSettingsTest {
	@Before
	public void init() {
		// AppConfigs needs the application context before it can read or write settings.
		ContextHolder.getInstance().init(RuntimeEnvironment.getApplication());
	}

	@Test
	public void muteForEightHoursThenCancel() {
		SoundSettingActivity screen = Robolectric.setupActivity(SoundSettingActivity.class);
		// Nothing is muted before a choice is made.
		assertEquals(0, AppConfigs.getSoundSetting());
		PhoneScreen.tap(screen.findViewById(R.id.sound_8_hour));
		// Choosing a duration closes the screen straight away.
		assertTrue(screen.isFinishing());
		assertEquals(1, AppConfigs.getSoundSetting());
		// Cancel is tapped on a freshly opened screen and sets the value back to 0.
		PhoneScreen.tap(Robolectric.setupActivity(SoundSettingActivity.class).findViewById(R.id.sound_cancel));
		assertEquals(0, AppConfigs.getSoundSetting());
	}

	@Test
	public void vibrationSwitchIsKept() {
		NotificationSoundSettingActivity screen = Robolectric.setupActivity(NotificationSoundSettingActivity.class);
		// Vibration is on before the switch is touched.
		assertTrue(AppConfigs.isVibrate());
		PhoneScreen.tap(screen.findViewById(R.id.sound_viberate_img));
		assertFalse(AppConfigs.isVibrate());
		// Opening the screen again does not reset the stored switch.
		Robolectric.setupActivity(NotificationSoundSettingActivity.class);
		assertFalse(AppConfigs.isVibrate());
	}
}
