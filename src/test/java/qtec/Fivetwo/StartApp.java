/*
 * Runs the whole app once as a manual smoke check with no assertions. It points the app at a
 * freshly started StandInServer through system properties and launches whatever activity the
 * manifest names. It then pumps the main looper until the first reply has taken effect and prints
 * the visible text of the screen.
 */
package qtec.Fivetwo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import qtec.stub.StandInServer;

/**
 * Starts the app as its host does: the stand-in server, then the launcher activity on a phone that
 * has a number. Prints what the screen shows once the version reply is in.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		StandInServer server = new StandInServer().start(Integer.getInteger("qtec.stub.port", 0));
		// Both properties are set before the launcher is built, so they are in place for every
		// request the app sends.
		System.setProperty("qtec.server", server.url());
		System.setProperty("qtec.maps", server.url());
		Application phone = RuntimeEnvironment.getApplication();
		shadowOf(phone.getSystemService(TelephonyManager.class)).setLine1Number(System.getProperty("phone", "01012345678"));

		Intent launch = phone.getPackageManager().getLaunchIntentForPackage(phone.getPackageName());
		// The class comes from the manifest's launcher entry, so changing the start screen needs
		// no edit here.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
		// The main looper is idled on each pass so that replies posted from worker threads are
		// handled. The loop ends once a request has been recorded and m_dWPSAcc is nonzero.
		while (server.requests.isEmpty() || qtec.manager.QAppMgr.getInstance().m_dWPSAcc == 0) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		StringBuilder shown = new StringBuilder();
		print(screen.getWindow().getDecorView(), shown);
		System.out.println("Server " + server.url() + " answered " + server.requests.get(0).get("path"));
		System.out.println(launcher.getSimpleName() + " shows:" + shown);
		server.stop();
	}

	static void print(View v, StringBuilder out) {
		// GONE and INVISIBLE views are skipped together with their whole subtree.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append("\n  ").append(((TextView) v).getText());
		// The instanceof test in the loop condition gives plain views zero iterations, and
		// children are visited depth-first in their order.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), out);
	}
}
