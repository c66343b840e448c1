/*
 * Base class for the Robolectric tests. It starts one StandInServer on first use, clears the app's
 * static singletons before each test and gives every test a new phone number. Its helpers run the
 * main looper until a condition holds or until the server stops getting requests, and they read
 * the newest dialog, views and sent requests. login() signs a phone in by asking the server
 * directly and writing the result into QAppMgr, so tests call it before they open a screen that
 * needs a customer ID.
 */
package qtec.Fivetwo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import qtec.stub.StandInServer;

/**
 * Runs the app under Robolectric against one stand-in server for the whole run. The app's
 * singletons start afresh for every test, and each test uses its own phone number.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Static, so one server serves every test in the JVM and keeps its recorded requests from test
	 * to test.
	 */
	static StandInServer server;
	static int phones = 0;
	protected String phone;

	@Before
	public void startHost() throws Exception {
		// Port 0 lets the system pick a free port, and both properties then carry that server's
		// URL.
		if (server == null) {
			server = new StandInServer().start(0);
			System.setProperty("qtec.server", server.url());
			System.setProperty("qtec.maps", server.url());
		}
		// Each pair names a class and its static instance field; nulling the field drops what the
		// previous test left in that singleton.
		for (String[] f : new String[][] { { "qtec.manager.QAppMgr", "g_AppMgr" }, { "qtec.manager.QObjMgr", "mThis" },
				{ "qtec.http.HttpManager", "instance" }, { "qtec.http.ReceiveManager", "instance" },
				{ "qtec.http.SendManager", "instance" } }) {
			java.lang.reflect.Field field = Class.forName(f[0]).getDeclaredField(f[1]);
			field.setAccessible(true);
			field.set(null, null);
		}
		// The counter goes up before it is used, so the first test gets 01090000001 and no two
		// tests in one run share a number.
		phone = String.format("0109%07d", ++phones);
		shadowOf(context().getSystemService(TelephonyManager.class)).setLine1Number(phone);
	}

	/** The app's update and exit paths leave a thread that waits for the process to die. */
	@After
	@SuppressWarnings("removal")
	public void stopProcessKiller() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Threads are matched by name, and Thread.stop is deprecated for removal, which the
			// annotation silences.
			if (t.getName().equals("Process Killer")) t.stop();
		}
	}

	static Application context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds, as replies come in from the server. */
	static void waitFor(BooleanSupplier condition) {
		// Thirty seconds, in nanoseconds.
		long deadline = System.nanoTime() + 30_000_000_000L;
		while (true) {
			// Queued main-thread work runs first, so replies posted from background threads reach
			// their handlers before the check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			// The condition is tested before the deadline, so one that turns true on the last pass
			// still succeeds.
			assertTrue("timed out", System.nanoTime() < deadline);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Runs the main looper until the app has sent no new request for a while. */
	static void settle() throws InterruptedException {
		int before;
		do {
			// Repeats until a 300 ms pause plus a looper run adds no request. For example, counts
			// of 4, then 6, then 6 take two rounds.
			before = server.requests.size();
			Thread.sleep(300);
			shadowOf(Looper.getMainLooper()).idle();
		} while (before != server.requests.size());
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static String dialogMessage() {
		AlertDialog d = dialog();
		// Returns null both when no dialog was ever shown and when the latest one has been
		// dismissed.
		return d == null || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
	}

	static void waitForDialog(String message) {
		waitFor(() -> message.equals(dialogMessage()));
	}

	static boolean shown(String message) {
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			// String.valueOf turns a dialog without a message into "null", which fails to match
			// instead of throwing.
			if (d instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) return true;
		}
		return false;
	}

	/** Presses a button of the latest dialog; the dialog hands the press on through the looper. */
	static void press(int button) {
		// Throws if no dialog has been shown yet, because dialog() is then null.
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Intent nextStarted() {
		return shadowOf(context()).getNextStartedActivity();
	}

	static String text(android.app.Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static String text(android.view.View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The last request the app sent to a path ending with the name, or null. */
	static java.util.Map<String, String> sent(String name) {
		// Scans from newest to oldest while holding the server's lock, so a path sent several
		// times yields its latest query.
		synchronized (server) {
			for (int i = server.requests.size() - 1; i >= 0; i--) {
				if (server.requests.get(i).get("path").endsWith(name)) return server.requests.get(i);
			}
		}
		return null;
	}

	/** Asks the stand-in server directly, as the app would. */
	static String ask(String pathAndQuery) throws Exception {
		try (InputStream in = new URL(server.url() + pathAndQuery).openStream()) {
			// The "\\A" delimiter makes the whole reply one token, and an empty reply makes next()
			// throw.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}

	static android.location.Location fix(String provider, double lat, double lng, float accuracy) {
		android.location.Location l = new android.location.Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(accuracy);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	static java.util.List<android.location.Address> address(String city, String gu, String dong) {
		// The district goes into thoroughfare and the neighbourhood into subThoroughfare.
		android.location.Address a = new android.location.Address(java.util.Locale.KOREA);
		a.setLocality(city);
		a.setThoroughfare(gu);
		a.setSubThoroughfare(dong);
		return java.util.Collections.singletonList(a);
	}

	/** Signs this test's phone in as QLoading would have, with its customer ID and numbers. */
	int login() throws Exception {
		qtec.manager.QAppMgr app = qtec.manager.QAppMgr.getInstance();
		// These fields are written directly, with no screen involved.
		app.m_iCustomerID = signedCustomer();
		app.m_strNum = phone;
		app.m_strCallNum = "0531234567";
		return app.m_iCustomerID;
	}

	/** Registers this test's phone with the server, signs the terms and returns the customer ID. */
	int signedCustomer() throws Exception {
		String reply = ask("/dgc/version_1/GetCustomerIDByHP.aspx?phone=" + phone);
		// Reads EXCUSTOMERID from the first row of the reply's Table array.
		int id = new org.json.JSONObject(reply).getJSONArray("Table").getJSONObject(0).getInt("EXCUSTOMERID");
		// The signing reply is not checked.
		ask("/dgc/version_1/TermSign.aspx?customerid=" + id);
		return id;
	}
}
