/*
 * Launches the app the way the home screen does and prints what the first real screen shows. The
 * launch intent comes from the package manager and names the launcher activity, which Robolectric
 * builds. Host.runUntil then waits for that activity to ask for another screen, and that screen is
 * built too. A recursive walk prints every visible text view in the topmost window.
 */
package com.fendato.minatv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, not a test: launches the app as the home screen does, under Robolectric with the
 * stand-in server running, and prints what it shows. Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch extends Host {

	@Test
	public void launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// screen turns the intent's component into an activity class; setup() takes it through
		// create, start and resume.
		Activity launcher = Robolectric.buildActivity(screen(start), start).setup().get();
		runUntil(() -> shadowOf(launcher).peekNextStartedActivity() != null);
		Intent next = shadowOf(launcher).getNextStartedActivity();
		// getShortClassName gives ".MenuG" for a class in the app's own package; substring(1)
		// drops the leading dot.
		System.out.println(launcher.getLocalClassName() + " checked the saved account with the server and opened "
				+ next.getComponent().getShortClassName().substring(1) + ", which shows:");
		Activity opened = Robolectric.buildActivity(screen(next), next).setup().get();
		// If the opened screen has put up a dialog, that dialog's window is printed instead of the
		// activity's own.
		View shown = ShadowDialog.getLatestDialog() != null
				? ShadowDialog.getLatestDialog().getWindow().getDecorView()
				: opened.getWindow().getDecorView();
		print(shown);
	}

	private static Class<? extends Activity> screen(Intent intent) throws ClassNotFoundException {
		return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
	}

	private static void print(View view) {
		// EditText and Button are TextViews as well, so fields and buttons print too; an empty
		// field prints its hint instead.
		if (view instanceof TextView && view.isShown()) {
			TextView text = (TextView) view;
			System.out.println("  " + view.getClass().getSimpleName() + " \""
					+ (text.getText().length() > 0 ? text.getText() : text.getHint()) + "\"");
		} else if (view instanceof ViewGroup) {
			// Children are visited in order, so the output follows the layout from top to bottom.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
