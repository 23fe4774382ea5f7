/*
 * Runs the example activity as a Robolectric JUnit test that polls the activity's static finished
 * flag and, between polls, advances the main looper by the wall-clock time that passed; main runs
 * that test and maps its result to the process exit code.
 */
package com.galbevel.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galbevel.stubs.GDevice;

import java.time.Duration;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The Android host's part only: Robolectric stands in for the phone. Installs the device
 * stand-in, starts the Activity and lets the main looper run, at about real time, until the
 * chain ends or a minute passes. Exits 0 only when the chain reached the words.
 */
@RunWith(RobolectricTestRunner.class)
public class GExampleLauncher {

	@Test
	public void host() throws Exception {
		GDevice.install();
		long last = System.currentTimeMillis();
		ActivityController<GExampleActivity> controller = Robolectric.buildActivity(GExampleActivity.class).setup();
		long end = last + 60000;
		while (GExampleActivity.finished == null && last < end) {
			Thread.sleep(10);
			long now = System.currentTimeMillis();
			// Advances the looper's clock by the real time measured since the last turn, so
			// delayed main-looper tasks fire close to real time; for example, a 10 ms sleep that
			// took 12 ms idles 12 ms.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
		}
		// Driving the activity through destroy runs its onDestroy, which releases the SDK before
		// the assertion.
		controller.pause().stop().destroy();
		// A flag still null after the minute fails here, as does false.
		Assert.assertEquals("the example did not finish", Boolean.TRUE, GExampleActivity.finished);
	}

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(GExampleLauncher.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getMessage());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
