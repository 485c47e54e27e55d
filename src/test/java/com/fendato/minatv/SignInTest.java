/*
 * Covers sign-in and the launch check. LoginLink checks a user and password with the server; for a
 * paid account it opens MenuG and links this phone. The launcher Duplicate reads SaveId and
 * SaveDevice from the default preferences and opens either MenuG or LoginLink. signedIn makes a
 * paid account with password "secret", signs in and waits for the server to record a device.
 * launch returns the class name of the screen the launcher starts. Preferences persist between
 * launches inside a test, so each case edits them first.
 */
package com.fendato.minatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.SubscriptionServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends Host {

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Starts the launcher and gives the screen that its check opens. */
	private static String launch() throws InterruptedException {
		Activity launcher = Robolectric.buildActivity(Duplicate.class).setup().get();
		String opened = nextScreen(launcher);
		// The launcher closes itself whichever screen it opens.
		assertTrue(launcher.isFinishing());
		return opened;
	}

	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void signIn(LoginLink login, String user, String pass) {
		login.etUser.setText(user);
		login.etPass.setText(pass);
		login.btLogin.performClick();
	}

	/** Signs in through the login dialog with a new paid account and gives its id once this phone is linked. */
	private static String signedIn(String user) throws InterruptedException {
		String id = account(user, "success");
		LoginLink login = Robolectric.buildActivity(LoginLink.class).setup().get();
		signIn(login, user, "secret");
		assertEquals(MenuG.class.getName(), nextScreen(login));
		// The link is awaited on its own, apart from the screen change: the server's device stays
		// "no" until the phone's link request arrives.
		runUntil(() -> !"no".equals(server.device(id)));
		assertTrue(login.isFinishing());
		return id;
	}

	@Test
	public void signInWithAPaidAccountLinksThisPhoneAndTheLaunchCheckThenOpensTheMenu() throws Exception {
		String id = signedIn("ana");
		assertEquals(id, prefs().getString("SaveId", null));
		// The phone id saved locally is the one the server recorded for the account.
		assertEquals(server.device(id), prefs().getString("SaveDevice", null));
		assertEquals(MenuG.class.getName(), launch());
	}

	@Test
	public void launchCheckOpensSignInUnlessThisDeviceIsLinkedToAPaidAccount() throws Exception {
		// With nothing saved, the launch goes to sign-in.
		assertEquals(LoginLink.class.getName(), launch());

		String unlinked = account("bob", "success");
		// A saved id whose account has no device yet still goes to sign-in.
		prefs().edit().putString("SaveId", unlinked).putString("SaveDevice", "no").commit();
		assertEquals(LoginLink.class.getName(), launch());

		String id = signedIn("cid");
		String phone = prefs().getString("SaveDevice", null);
		// A saved device that differs from the server's goes to sign-in.
		prefs().edit().putString("SaveDevice", "ANOTHERPHONE").commit();
		assertEquals(LoginLink.class.getName(), launch());

		prefs().edit().putString("SaveDevice", phone).commit();
		// With the matching device restored, an expired status alone sends the launch to sign-in.
		// So MenuG needs the saved id, the matching device and a "success" status together.
		server.setStatus(id, "expired");
		assertEquals(LoginLink.class.getName(), launch());
	}

	@Test
	public void refusedSignInsShowTheirMessageAndEnableLoginAgain() throws Exception {
		LoginLink login = Robolectric.buildActivity(LoginLink.class).setup().get();
		// With the server down, the request fails and gives the generic message. Waiting on
		// isEnabled relies on the button staying disabled while a sign-in is in flight.
		server.stop();
		signIn(login, "ana", "secret");
		runUntil(login.btLogin::isEnabled);
		assertEquals("Sign-in failed, please try again.", message());
		// The new server is empty and numbers its accounts from 1 again.
		server = new SubscriptionServer();

		account("carl", "expired");
		account("dora", "pending");
		String linked = signedIn("eve");
		String phone = server.device(linked);

		// the tasks run one after another, so the account linked elsewhere goes first and its
		// device is checked once the later sign-ins are answered
		String[][] cases = {
				{"eve", "secret", "You account has been linked with another device. Go to streambox.example and unlink it."},
				{"carl", "wrong", "The username or password is incorrect."},
				{"carl", "secret", "Your subscription has expired, please renew it now on streambox.example"},
				{"dora", "secret", "You have to subscribe on streambox.example to start enjoying our services."}};
		for (String[] refused : cases) {
			// Each sign-in waits for the button to be enabled again, then reads the latest
			// dialog's message.
			signIn(login, refused[0], refused[1]);
			runUntil(login.btLogin::isEnabled);
			assertEquals(refused[2], message());
		}
		// The refused sign-in on eve's account left its existing phone link untouched.
		assertEquals(phone, server.device(linked));

		login.btnCancel.performClick();
		assertTrue(login.isFinishing());
	}
}
