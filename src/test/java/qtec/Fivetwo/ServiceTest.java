/*
 * Drives the order-watch service and the location service under Robolectric, talking to the
 * request-recording server inherited from AppTest, and checks what each one writes into the shared
 * QAppMgr and QObjMgr singletons. The order test places an order over HTTP and lets
 * OrderCheckService poll it into a notification. It then opens that notification and checks that
 * destroying the service stops the polling. The location test feeds a network fix and then a GPS
 * fix, and follows the accuracy fields and the address text as they change. It also checks the
 * scheduled alarm and that the location listeners are removed when the service is destroyed.
 */
package qtec.Fivetwo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import qtec.http.Procedure;
import qtec.manager.QAppMgr;
import qtec.manager.QObjMgr;
import qtec.service.LocationFindGoogle;
import qtec.service.OrderCheckService;
import qtec.service.QService;

public class ServiceTest extends AppTest {

	static List<Notification> notifications() {
		return shadowOf(context().getSystemService(NotificationManager.class)).getAllNotifications();
	}

	@Test
	public void orderWatchNotifiesTheDriverAndOpensTheReceipts() throws Exception {
		int id = login();
		ask("/dgc/version_1/OrderInsert.aspx?customerid=" + id + "&phone=" + phone + "&xpos=3601000&ypos=2866000&smemo=a&dmemo=b&count=1");
		ServiceController<OrderCheckService> watch = Robolectric.buildService(OrderCheckService.class).create();
		OrderCheckService s = watch.get();
		// Creating the service registers it as QAppMgr's m_OrderService and stores the customer id
		// in preferences under "customerid", the key the restore test seeds.
		assertSame(s, QAppMgr.getInstance().m_OrderService);
		assertEquals(id, context().getSharedPreferences(OrderCheckService.PREFS_NAME, 0).getInt("customerid", 0));
		waitFor(() -> QObjMgr.getInstance().map.size() == 1);
		assertEquals(2, QObjMgr.getInstance().map.values().iterator().next().m_iState);
		assertTrue(notifications().isEmpty());

		// Lets real time pass first, then ten seconds of main-looper time, so both wall-clock
		// waits and delayed posts inside the service have elapsed before the notification is
		// expected.
		Thread.sleep(1200);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		waitFor(() -> notifications().size() == 1);
		assertEquals("기사가 배정되었습니다.", shadowOf(notifications().get(0)).getContentText().toString());

		// The popup below is opened while the app counts as exited and no QMainView is set.
		QAppMgr.getInstance().m_bAppExitState = true;
		QAppMgr.getInstance().setActivity(null, QMainView.class);
		Intent open = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
		// getBooleanExtra defaults to true here, so the check fails both when the extra is true
		// and when it is missing.
		assertFalse(open.getBooleanExtra("exit", true));
		// Creating the popup must clear the notification, start QRecView and finish itself.
		QPupUpOrderMsg p = Robolectric.buildActivity(QPupUpOrderMsg.class, open).create().get();
		assertTrue(notifications().isEmpty());
		assertEquals(QRecView.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(p.isFinishing());

		// Polls are counted before destroy and again after eleven more looper seconds and settle;
		// an unchanged count shows the repeating poll has stopped.
		long polls = polls(id);
		watch.destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		settle();
		assertEquals(polls, polls(id));
	}

	/**
	 * Counts recorded GetOrderStateAll.aspx requests whose customerid parameter equals the given
	 * id as text, holding the server's monitor while the list is read.
	 */
	static long polls(int customer) {
		synchronized (server) {
			return server.requests.stream().filter(r -> r.get("path").endsWith("GetOrderStateAll.aspx") && r.get("customerid").equals("" + customer)).count();
		}
	}

	@Test
	public void orderWatchRestoresTheCustomerFromPreferences() {
		// commit writes synchronously, so the id is stored before the service's onCreate runs.
		context().getSharedPreferences(OrderCheckService.PREFS_NAME, 0).edit().putInt("customerid", 4321).commit();
		Robolectric.buildService(OrderCheckService.class).create();
		assertEquals(4321, QAppMgr.getInstance().m_iCustomerID);
		// A GetOrderStateAll request carrying 4321 shows that the restored id is used for polling.
		waitFor(() -> sent("GetOrderStateAll.aspx") != null && "4321".equals(sent("GetOrderStateAll.aspx").get("customerid")));
	}

	@Test
	public void backgroundLocationKeepsTheBetterFixAndItsAddress() throws Exception {
		LocationManager lm = context().getSystemService(LocationManager.class);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix("network", 35.8720, 128.6050, 300));
		QMainQwick screen = Robolectric.buildActivity(QMainQwick.class).setup().get();
		List<Procedure> events = new ArrayList<Procedure>();
		QAppMgr app = QAppMgr.getInstance();
		app.setHttpListener((msg, proc) -> events.add(proc));

		QService service = Robolectric.buildService(QService.class).create().startCommand(0, 1).get();
		assertSame(service, app.getService());
		// doStartService returns false while the service runs, and true once onDestroy has been
		// called below.
		assertFalse(app.doStartService(screen));
		AlarmManager am = context().getSystemService(AlarmManager.class);
		// Worked example: an alarm set for now plus 600000 ms and read a little later gives due at
		// or under 600000, and the lower bound of 540000 allows up to a minute of delay.
		long due = shadowOf(am).getNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
		assertTrue(due > 9 * 60 * 1000 && due <= 10 * 60 * 1000);

		waitFor(() -> events.contains(Procedure.PROC_LOCATION_ADDRESS));
		assertEquals("대구 중구 동인동", QObjMgr.getInstance().Locate.itemLocate.getText());
		// The network fix yields location type 0 with accuracy 300. The GPS fix below, with
		// accuracy 5, replaces it with type 1 and accuracy 5.
		assertEquals(0, app.m_ilocType);
		assertEquals(300, app.m_iAcc);

		shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 35.8660, 128.6010, 5));
		// idle delivers the simulated fix to the listeners on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, app.m_ilocType);
		assertEquals(5, app.m_iAcc);
		waitFor(() -> "대구 중구 삼덕동".equals(QObjMgr.getInstance().Locate.itemLocate.getText()));

		List<Message> found = new ArrayList<Message>();
		// Message.obtain(m) copies each message, because the looper recycles the original after
		// the callback returns.
		new LocationFindGoogle().findPos(new Handler(Looper.getMainLooper(), m -> found.add(Message.obtain(m))), "대구 수성구 범어동");
		waitFor(() -> found.size() == 1);
		assertEquals(1, found.get(0).what);
		// Both coordinates are compared with a tolerance of 1.
		assertEquals(2859000, found.get(0).arg1, 1);
		assertEquals(3627000, found.get(0).arg2, 1);

		// onDestroy is called directly rather than through a controller, and the location
		// listeners must be gone afterwards.
		service.onDestroy();
		assertTrue(app.doStartService(screen));
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}
}
