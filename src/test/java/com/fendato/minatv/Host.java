package com.fendato.minatv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import standin.SubscriptionServer;

/** The device's side of a run: the main looper, and the stand-in server for the classes that extend it. */
public abstract class Host {

	/**
	 * Static, so every test class that extends Host shares one server per run; a test that stops
	 * it must start a new one here.
	 */
	static SubscriptionServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new SubscriptionServer();
	}

	@AfterClass
	public static void stopServer() {
		// Stops whichever server is current, including one a test started in place of the first.
		server.stop();
	}

	static String account(String user, String status) {
		// Every account made here has the password "secret", which the sign-in tests rely on.
		String id = server.addAccount(user, "secret");
		server.setStatus(id, status);
		return id;
	}

	/** Waits for the screen that an activity starts next and gives its class name. */
	static String nextScreen(Activity activity) throws InterruptedException {
		runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	/** Runs the main looper, as the device would, until the app's background tasks have brought about a condition. */
	static void runUntil(BooleanSupplier condition) throws InterruptedException {
		// 20 seconds in all; past that the loop fails the test instead of hanging.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			// Runs what background tasks posted to the main thread, such as their results, so the
			// condition can change.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits until the app's background tasks are done, then runs what they handed to the main looper. */
	static void finishTasks() throws InterruptedException {
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Both checks are needed: a running task counts as active, and one not yet started only
		// sits in the queue.
		runUntil(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
		// One more idle runs what the last task posted after the loop saw it finish.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
