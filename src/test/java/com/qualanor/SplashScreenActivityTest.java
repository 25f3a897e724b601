package com.qualanor;

import static org.junit.Assert.assertEquals;

import com.qualanor.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

	@Test
	public void withoutSavedCredentialsStartLeadsToLogin() {
		SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
		ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(LoginActivity.class.getName(),
				Shadows.shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}
}
