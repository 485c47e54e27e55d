/*
 * Drives the Registrated activity's box registration against Host's shared server. showCode starts
 * the activity and waits for its check button to appear, and code reads the registration code it
 * shows. check clicks the button and returns the message of the alert dialog that follows. The
 * server's enterCode stands for the user entering that code on an account. A later check either
 * links the box and opens MenuG, saving the id and infoSend in preferences, or shows the account's
 * refusal.
 */
package com.fendato.minatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.SubscriptionServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends Host {

	/** Starts the box registration and gives it once its code is shown and can be checked. */
	private static Registrated showCode() throws InterruptedException {
		Registrated box = Robolectric.buildActivity(Registrated.class).setup().get();
		Button check = box.findViewById(R.id.btnValSTB);
		// The visible check button is the awaited signal; runUntil fails after 20 seconds without
		// it.
		runUntil(() -> check.getVisibility() == View.VISIBLE);
		return box;
	}

	private static String code(Registrated box) {
		return ((TextView) box.findViewById(R.id.regCode)).getText().toString();
	}

	private static String check(Registrated box) throws InterruptedException {
		// Clearing the latest dialog makes the wait below see only the one opened by this click.
		ShadowAlertDialog.reset();
		box.findViewById(R.id.btnValSTB).performClick();
		runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void enteringTheShownCodeOnAPaidAccountLinksTheBoxAndOpensTheMenu() throws Exception {
		String id = account("fay", "success");
		Registrated box = showCode();
		// With no code entered on any account, a check gives the instructions.
		assertEquals("Please, Follow the instructions before  activating your device.", check(box));

		server.enterCode(id, code(box));
		// This click is made directly rather than through check, because success opens a screen
		// and not a dialog.
		box.findViewById(R.id.btnValSTB).performClick();
		assertEquals(MenuG.class.getName(), nextScreen(box));
		assertTrue(box.isFinishing());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		assertEquals(id, prefs.getString("SaveId", null));
		assertEquals(box.infoSend, prefs.getString("SaveDevice", null));
		assertEquals(box.infoSend, server.device(id));
	}

	@Test
	public void refusedAccountsShowTheirMessage() throws Exception {
		String linked = account("gus", "success");
		Registrated first = showCode();
		server.enterCode(linked, code(first));
		first.findViewById(R.id.btnValSTB).performClick();
		// Waiting until the first box is linked makes "linked" an account held by another device
		// for the last case.
		runUntil(() -> !"no".equals(server.device(linked)));

		// The same code serves every case: enterCode moves it to each new account and clears it
		// from the previous one, so each check reads only the latest account.
		Registrated box = showCode();
		String[][] cases = {
				{account("hal", "expired"), "Your subscription has expired, please renew it now on examplemedia.example"},
				{account("ida", "pending"), "You have to subscribe on examplemedia.example to start enjoying our services."},
				{linked, "You account has been linked with another device. Go to examplemedia.example and unlink it."}};
		for (String[] refused : cases) {
			server.enterCode(refused[0], code(box));
			assertEquals(refused[1], check(box));
		}
		// The refused check leaves the first box's link as it was.
		assertEquals(first.infoSend, server.device(linked));

		// a first check that gets no answer leaves the screen up to check again
		Registrated unanswered = showCode();
		// The click's request fails while the server is down; finishTasks drains it. The new
		// server starts with no accounts, and the field is reassigned so @AfterClass stops the new
		// one.
		server.stop();
		unanswered.findViewById(R.id.btnValSTB).performClick();
		finishTasks();
		server = new SubscriptionServer();
		assertEquals("Please, Follow the instructions before  activating your device.", check(unanswered));
	}
}
