/*
 * Walks the startup screens under Robolectric against the shared test server. Along the way it
 * checks the service choice screen and the update prompt, the terms agreement that leads to the
 * main menu, the GPS-off dialog, and the error notices that end the loading screen. It also checks
 * that the exit path stops QService. Several steps call activity handlers such as RecvVersion or
 * RecvCustomID with hand-built JSON replies instead of waiting for the network. Results are read
 * from the started-intent queue, the latest dialog and toast, and the flags on the shared QAppMgr.
 */
package qtec.Fivetwo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import qtec.service.QService;

public class StartupTest extends AppTest {

	@Test
	public void serviceChoiceChecksVersionAndOpensEachService() {
		QLodingSelect a = Robolectric.buildActivity(QLodingSelect.class).setup().get();
		// Setting up the service choice screen is enough to start QService.
		assertEquals(QService.class.getName(), shadowOf(context()).getNextStartedService().getComponent().getClassName());
		// Once m_dWPSAcc reads 50, no dialog may be showing, which means the current version
		// raises no update prompt.
		waitFor(() -> a.mApp.m_dWPSAcc == 50);
		assertNull(dialogMessage());
		// Each image opens its own screen: iv_daeri opens QLoading, iv_flower opens QMainFlower
		// and iv_qwick opens QMainQwick.
		a.findViewById(R.id.iv_daeri).performClick();
		assertEquals(QLoading.class.getName(), nextStarted().getComponent().getClassName());
		a.findViewById(R.id.iv_flower).performClick();
		assertEquals(QMainFlower.class.getName(), nextStarted().getComponent().getClassName());
		a.findViewById(R.id.iv_qwick).performClick();
		assertEquals(QMainQwick.class.getName(), nextStarted().getComponent().getClassName());
		// Back asks for confirmation instead of finishing.
		a.onBackPressed();
		assertEquals("종료 하시겠습니까?", dialogMessage());
	}

	@Test
	public void newerServerVersionOffersTheUpdate() {
		// Lowering the installed versionName to 0.9 makes the server's version the newer one,
		// which brings up the update dialog.
		shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName()).versionName = "0.9";
		QLodingSelect a = Robolectric.buildActivity(QLodingSelect.class).setup().get();
		waitForDialog("최신 업데이트가 있습니다. 업데이트 하세요.");
		// Declining keeps the screen open. A second reply with VERSION 2.0, passed straight to
		// RecvVersion, brings the dialog back, and accepting it finishes the screen and opens the
		// market page for the package.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(a.isFinishing());
		a.RecvVersion(a.mHandler.obtainMessage(3011, "{\"Table\":[{\"VERSION\":\"2.0\",\"ACC\":30}]}"));
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
		Intent market = nextStarted();
		assertEquals("market://details?id=qtec.Fivetwo", market.getDataString());
	}

	@Test
	public void startupGoesThroughTermsToTheMainMenu() throws Exception {
		// The extra pause and resume after setup run the resume path a second time before the
		// checks.
		QLoading a = Robolectric.buildActivity(QLoading.class).setup().pause().resume().get();
		// Waits until the terms check has run and the progress state has ended.
		waitFor(() -> a.bCheckSignCheck && !a.m_bProgState);
		assertEquals(String.valueOf(a.mApp.m_iCustomerID), sent("TermSignCheck.aspx").get("customerid"));
		Intent sign = nextStarted();
		assertEquals(QSignView.class.getName(), sign.getComponent().getClassName());
		assertEquals(phone, a.mApp.m_strNum);
		assertEquals("0531234567", a.mApp.m_strCallNum);

		QSignView s = Robolectric.buildActivity(QSignView.class, sign).setup().get();
		// Pressing OK before the clause box is checked only shows a toast.
		s.findViewById(R.id.btn_sign_ok).performClick();
		assertEquals("동의서를 읽어보시고 체크해주세요.", ShadowToast.getTextOfLatestToast());
		s.findViewById(R.id.tvservice_terms).performClick();
		Intent body = nextStarted();
		Activity b = Robolectric.buildActivity(QSignBodyView.class, body).setup().get();
		assertTrue(text(b, R.id.tv_sign_body).contains("위치 정보"));
		// Back on the terms screen is swallowed, so the screen must stay open.
		s.onBackPressed();
		assertFalse(s.isFinishing());
		((CheckBox) s.findViewById(R.id.cb_clause_item1)).setChecked(true);
		// With cb_clause_item1 checked, OK goes through and the screen finishes, after which the
		// server reports the agreement for this customer as "1".
		s.findViewById(R.id.btn_sign_ok).performClick();
		waitFor(s::isFinishing);
		assertTrue(ask("/dgc/version_1/TermSignCheck.aspx?customerid=" + a.mApp.m_iCustomerID).contains("\"1\""));

		// Resuming again after signing skips the terms and opens QMainView.
		a.onResume();
		assertEquals(QMainView.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void startupWithGpsOffStopsAtTheLocationDialog() throws Exception {
		// The customer has already agreed to the terms, so the GPS dialog is the only stop, and no
		// screen starts until it is dismissed.
		signedCustomer();
		shadowOf(context().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		QLoading a = Robolectric.buildActivity(QLoading.class).setup().get();
		waitForDialog("Google 지도에서 내 위치에 액세스해야 합니다. 위치 서비스를 켜세요");
		assertNull(nextStarted());
		// Declining still continues to QMainView.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(QMainView.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void startupNoticesEndTheScreen() {
		// A null line number makes startup show both a toast and a dialog, and accepting the
		// dialog finishes the screen.
		shadowOf(context().getSystemService(android.telephony.TelephonyManager.class)).setLine1Number(null);
		QLoading a = Robolectric.buildActivity(QLoading.class).setup().get();
		assertTrue(shown("현재 전화번호를 받아 올 수 없습니다. 핸드폰을 재시작 해주십시오."));
		waitForDialog("현재 핸드폰 번호를 받아 올수 없습니다. 핸드폰을 재시작 해주세요.");
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());

		// This activity is built but never created, so mApp is set by hand before its handlers are
		// called directly.
		QLoading zero = Robolectric.buildActivity(QLoading.class).get();
		zero.mApp = qtec.manager.QAppMgr.getInstance();
		// A reply whose EXCUSTOMERID is 0 counts as bad data and shows the restart dialog.
		zero.RecvCustomID(zero.mHandler.obtainMessage(3000, "{\"Table\":[{\"EXCUSTOMERID\":0,\"CHP\":\"1\"}]}"));
		assertEquals("정보가 잘못되었습니다. 다시 시작해주세요.", dialogMessage());

		zero.mHandler.sendEmptyMessage(2001);
		waitForDialog("현재 인터넷이 원활하지 않습니다.");
	}

	@Test
	public void exitStopsTheServiceAndFinishes() {
		QMainQwick q = Robolectric.buildActivity(QMainQwick.class).setup().get();
		// Confirming exit starts QLoading and sets the app's exit flag. QLoading opened with that
		// intent finishes at once, clears the flag and stops QService.
		q.onEventAppExit();
		press(DialogInterface.BUTTON_POSITIVE);
		Intent loading = nextStarted();
		assertEquals(QLoading.class.getName(), loading.getComponent().getClassName());
		assertTrue(q.mApp.isExit());
		QLoading a = Robolectric.buildActivity(QLoading.class, loading).setup().get();
		assertTrue(a.isFinishing());
		assertFalse(a.mApp.isExit());
		assertEquals(QService.class.getName(), shadowOf(context()).getNextStoppedService().getComponent().getClassName());
	}
}
