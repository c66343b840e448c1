/*
 * Tests rules inside single classes: LocationService's choice between fixes, DataLocate's update
 * distance and user fix, and SendManager's URL building. It also covers JsonManager and
 * ReceiveManager parsing, TaskManager retries, fare formatting, OrderCheckService notifications,
 * call-count bounds and the address grid's back button. The last test checks that every screen
 * closes after the failed-request notice.
 */
package qtec.Fivetwo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import qtec.http.JsonManager;
import qtec.http.Procedure;
import qtec.http.ReceiveManager;
import qtec.http.SendManager;
import qtec.http.TaskManager;
import qtec.manager.QAppMgr;
import qtec.manager.QObjMgr;
import qtec.object.DataLocate;
import qtec.service.LocationService;
import qtec.service.OrderCheckService;

public class RulesTest extends AppTest {

	@Test
	public void betterLocationRules() {
		LocationService rules = new LocationService(context());
		Location best = fix("gps", 35.8660, 128.6010, 50);
		Location later = fix("gps", 35.8660, 128.6010, 50);
		later.setTime(best.getTime() + 1000);
		Location other = fix("network", 35.8660, 128.6010, 60);
		other.setTime(best.getTime() + 1000);
		Location muchWorse = fix("gps", 35.8660, 128.6010, 260);
		muchWorse.setTime(best.getTime() + 1000);
		Location stale = fix("gps", 35.8660, 128.6010, 5);
		stale.setTime(best.getTime() - 3 * 60 * 1000);
		Location fresh = fix("gps", 35.8660, 128.6010, 900);
		fresh.setTime(best.getTime() + 3 * 60 * 1000);
		Location sharper = fix("network", 35.8660, 128.6010, 10);

		// Any fix beats no fix.
		assertTrue(rules.isBetterLocation(best, null));
		// A fix three minutes newer wins even at 900 m accuracy, and one three minutes older loses
		// even at 5 m.
		assertTrue(rules.isBetterLocation(fresh, best));
		assertFalse(rules.isBetterLocation(stale, best));
		// A fix 40 m sharper wins even from another provider, and one second newer at the same
		// accuracy from the same provider also wins.
		assertTrue(rules.isBetterLocation(sharper, best));
		assertTrue(rules.isBetterLocation(later, best));
		// A fix 10 m worse from a different provider loses, and one 210 m worse from the same
		// provider loses; one 100 m worse from the same provider still wins.
		assertFalse(rules.isBetterLocation(other, best));
		assertFalse(rules.isBetterLocation(muchWorse, best));
		Location someWorse = fix("gps", 35.8660, 128.6010, 150);
		someWorse.setTime(best.getTime() + 1000);
		assertTrue(rules.isBetterLocation(someWorse, best));
	}

	@Test
	public void updateDistanceIsMoreThanTenWholeMetres() {
		DataLocate locate = new DataLocate();
		Location here = fix("gps", 35.8660, 128.6010, 5);
		// Without a previous fix, a distance never counts as an update.
		assertFalse(locate.IsUpdateDistance(here));
		locate.setLocate(here, DataLocate.Type.Gps, 5);
		// 0.00009° of latitude is about 10.0 m and does not count, while 0.00011° is about 12.2 m
		// and does.
		assertFalse(locate.IsUpdateDistance(fix("gps", 35.86609, 128.6010, 5)));
		assertTrue(locate.IsUpdateDistance(fix("gps", 35.86611, 128.6010, 5)));
		// A user fix replaces the current location and carries its own text.
		locate.setLocateUser(fix("user", 37.5, 127.0, 0), "역삼동");
		assertEquals("역삼동", locate.getLocation().getText());
		// These are the server coordinates expected for latitude 37.5 and longitude 127.0.
		assertEquals(4500000, locate.getLocation().getServerLat());
		assertEquals(2000000, locate.getLocation().getServerLng());
	}

	@Test
	public void sendManagerEncodesOnlySingleValues() {
		// The Korean text and the space are percent-encoded and plus-encoded, "k=" keeps its empty
		// value, and "x=1=2", with two equals signs, goes out unencoded.
		URL url = SendManager.getInstance().get(Procedure.ie_OrderInsert2, "dmemo=대구 중구", "k=", "x=1=2");
		assertEquals(server.url() + "/app/version_2?proc=ie_OrderInsert2&dmemo=%EB%8C%80%EA%B5%AC+%EC%A4%91%EA%B5%AC&k=&x=1=2", url.toString());
	}

	@Test
	public void jsonAndReceiveRules() throws Exception {
		// An empty object has no rows, while an object with other keys makes get throw
		// JSONException.
		assertEquals(0, JsonManager.get("{}").length());
		try {
			JsonManager.get("{\"a\":1}");
			fail();
		} catch (JSONException expected) {
		}
		QObjMgr.LocationInfo info = new QObjMgr.LocationInfo();
		// Matching keys are copied into fields of the same name; a non-numeric Acc leaves 0, and
		// an unknown key is ignored.
		JsonManager.copy(new JSONObject("{\"XPos\":7,\"Name\":\"삼덕동\",\"Acc\":\"x\",\"other\":1}"), info);
		assertEquals(7, info.XPos);
		assertEquals("삼덕동", info.Name);
		assertEquals(0, info.Acc);

		List<Message> got = new ArrayList<Message>();
		// Keeps a copy of each message made with Message.obtain rather than the delivered
		// instance.
		QAppMgr.getInstance().setHttpListener((msg, proc) -> got.add(Message.obtain(msg)));
		// From a two-element array, the last element's Order value arrives as obj.
		ReceiveManager.getInstance().recv(Procedure.ie_OrderInsert2, "[{\"Order\":\"5001\"},{\"Order\":\"5002\"}]");
		// An empty reply arrives as EXCEPTION, while an empty array arrives under the procedure
		// itself with a null obj.
		ReceiveManager.getInstance().recv(Procedure.ie_OrderInsert2, "");
		ReceiveManager.getInstance().recv(Procedure.ie_OrderInsert2, "[]");
		assertEquals("5002", got.get(0).obj);
		assertEquals(Procedure.EXCEPTION.ordinal(), got.get(1).what);
		assertEquals(Procedure.ie_OrderInsert2.ordinal(), got.get(2).what);
		assertNull(got.get(2).obj);
	}

	/** A server whose first answer fails: repeat off tries again, repeat on gives up. */
	@Test
	public void taskManagerRetriesOnlyWithRepeatOff() throws Exception {
		// With repeat off, the first 500 is retried and the second call returns "ok". With repeat
		// on, the 500 ends the task with an empty result after one call.
		for (boolean repeat : new boolean[] { false, true }) {
			AtomicInteger calls = new AtomicInteger();
			HttpServer flaky = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			flaky.createContext("/", ex -> {
				byte[] body = "ok".getBytes();
				ex.sendResponseHeaders(calls.getAndIncrement() == 0 ? 500 : 200, body.length);
				ex.getResponseBody().write(body);
				ex.close();
			});
			flaky.start();
			List<Object> result = new ArrayList<Object>();
			// The handler collects the posted obj on the main looper, which waitFor keeps running.
			Handler post = new Handler(Looper.getMainLooper(), m -> result.add(m.obj));
			TaskManager task = new TaskManager(Procedure.ie_OrderInsert2, repeat, post);
			task.execute(new URL("http://127.0.0.1:" + flaky.getAddress().getPort() + "/x"));
			// Blocks up to ten seconds for the background work before the test waits for the
			// posted result.
			task.get(10, TimeUnit.SECONDS);
			waitFor(() -> result.size() == 1);
			// stop(0) closes the server at once, so the next pass starts a new one.
			flaky.stop(0);
			assertEquals(repeat ? "" : "ok", result.get(0));
			assertEquals(repeat ? 1 : 2, calls.get());
		}
	}

	@Test
	public void fareFormatting() {
		QCostView c = Robolectric.buildActivity(QCostView.class).setup().get();
		// The progress dialog is shown first, as during a real inquiry, before the reply with what
		// 3004 is handed in.
		c.showDialog(c.DLG_PROGRESS);
		c.RecvCost(c.mHandler.obtainMessage(3004, "{\"Table\":[{\"Cost\":\"9000\"}]}"));
		assertEquals("9000원", text(c, R.id.tv_cost_cost));
		c.showDialog(c.DLG_PROGRESS);
		c.RecvCost(c.mHandler.obtainMessage(3004, "{\"Table\":[{\"Cost\":\"1234567\"}]}"));
		// Only the last three digits are split off, so 1234567 becomes 1234,567.
		assertEquals("1234,567원", text(c, R.id.tv_cost_cost));
	}

	@Test
	public void orderWatchNoticesCancelAndExitsWhenAllDone() {
		// Only create() is run, and the Recv methods are driven directly with hand-built replies.
		OrderCheckService s = Robolectric.buildService(OrderCheckService.class).create().get();
		// The state reply lists order 1 in state 6 and order 2 in state 2.
		s.RecvOrderState(Message.obtain(null, 0, "{\"Table\":[{\"orderid\":1,\"state\":6,\"smemo\":\"a\",\"dmemo\":\"b\"},"
				+ "{\"orderid\":2,\"state\":2,\"smemo\":\"a\",\"dmemo\":\"b\"}]}"));
		// State 5 for order 2 posts no notification.
		s.RecvOrderCheck(Message.obtain(null, 0, "{\"Table\":[{\"orderid\":2,\"state\":5}]}"));
		NotificationManager nm = context().getSystemService(NotificationManager.class);
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		s.RecvOrderCheck(Message.obtain(null, 0, "{\"Table\":[{\"orderid\":2,\"state\":4}]}"));
		// State 4 posts one whose intent carries exit false.
		assertFalse(shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent().getBooleanExtra("exit", true));
		s.RecvOrderCheck(Message.obtain(null, 0, "{\"Table\":[{\"orderid\":2,\"state\":7}]}"));
		// State 7 replaces it with the cancel text, and its intent carries exit true.
		assertEquals("요청이 취소 되었습니다.", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText().toString());
		Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertTrue(open.getBooleanExtra("exit", false));

		// With the exit flag set, the popup opened from that intent stops OrderCheckService,
		// finishes, and starts no screen.
		QAppMgr.getInstance().m_bAppExitState = true;
		QAppMgr.getInstance().setActivity(null, QRecView.class);
		Activity p = Robolectric.buildActivity(QPupUpOrderMsg.class, open).create().get();
		assertEquals(OrderCheckService.class.getName(), shadowOf(context()).getNextStoppedService().getComponent().getClassName());
		assertTrue(p.isFinishing());
		assertNull(nextStarted());
	}

	@Test
	public void callCountBoundsAndDestinationWithoutDistrict() throws Exception {
		login();
		OrderTest.atSamdeok("대구 중구 삼덕동");
		OrderRequest o = Robolectric.buildActivity(OrderRequest.class).setup().get();
		// The count stays within 1 to 10: -1 from 1 stays at 1, and twelve increments stop at 10.
		o.callCount(-1);
		assertEquals("1콜", text(o, R.id.tv_callcount));
		for (int i = 0; i < 12; i++) o.callCount(1);
		assertEquals("10콜", text(o, R.id.tv_callcount));

		waitFor(() -> o.mSpDMemo1.getCount() == 3);
		settle();
		// Hands the third spinner a reply with one neighbourhood, with no district chosen.
		o.RecvLocationLev(o.mHandler.obtainMessage(3014, "{\"Table\":[{\"LOCATEID\":9,\"NAME\":\"동인동\",\"XPOS\":1,\"YPOS\":1}]}"), o.mListLoc2, o.mArrLoc2, o.mSpDMemo2);
		o.mSpDMemo2.setSelection(1);
		o.sendRequest();
		waitFor(() -> o.orderCheck);
		// The destination then reads city and neighbourhood only.
		assertEquals("대구 동인동", sent("/app/version_2").get("dmemo"));
		assertEquals("10", sent("/app/version_2").get("callcount"));
	}

	@Test
	public void addressGridBackAndPresetCity() {
		QAddrFindView f = Robolectric.buildActivity(QAddrFindView.class).setup().get();
		CostMileTest.choose(f, "대구");
		waitFor(() -> CostMileTest.cell(f, "수성구") != null);
		// Back from the district grid returns to the city grid and leaves nbtnCnt at 1, and a
		// second back at the top keeps it at 1.
		f.findViewById(R.id.ibtn_addrfind_back).performClick();
		waitFor(() -> CostMileTest.cell(f, "서울") != null);
		assertEquals(1, f.nbtnCnt);
		f.findViewById(R.id.ibtn_addrfind_back).performClick();
		assertEquals(1, f.nbtnCnt);

		ActivityController<QAddrFindView> left = Robolectric.buildActivity(QAddrFindView.class).setup();
		CostMileTest.choose(left.get(), "대구");
		waitFor(() -> CostMileTest.cell(left.get(), "수성구") != null);
		// Pausing and resuming also resets the grid to the city level.
		left.pause().resume();
		waitFor(() -> CostMileTest.cell(left.get(), "서울") != null);
		assertEquals(1, left.get().nbtnCnt);

		// An m_AddrNum of 1 starts the grid at the district level with 대구 already chosen, so two
		// picks complete the address.
		QAppMgr.getInstance().m_AddrNum = 1;
		QAddrFindView preset = Robolectric.buildActivity(QAddrFindView.class).setup().get();
		CostMileTest.choose(preset, "중구", "삼덕동");
		assertEquals("대구 중구 삼덕동", preset.mApp.mObj.mSearch.m_strAddr);
	}

	@Test
	public void failedRequestNoticeClosesEachScreen() {
		Class<?>[] screens = { QMainView.class, QCostView.class, QAddrFindView.class, QMilageView.class, QRecView.class, QSignView.class };
		for (Class<?> screen : screens) {
			Activity a = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
			try {
				// Dialog id 1 is shown before message 2001 is sent to the screen's own handler.
				a.showDialog(1);
				// getDeclaredField requires each listed screen to declare its own mHandler.
				java.lang.reflect.Field f = screen.getDeclaredField("mHandler");
				f.setAccessible(true);
				((Handler) f.get(a)).sendEmptyMessage(2001);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
			// Every screen answers 2001 with a notice that starts with "현재 ", and its positive
			// button finishes the screen.
			assertTrue(screen.getSimpleName(), dialogMessage().startsWith("현재 "));
			press(DialogInterface.BUTTON_POSITIVE);
			assertTrue(screen.getSimpleName(), a.isFinishing());
		}
		QCostView c = Robolectric.buildActivity(QCostView.class).setup().get();
		// Here the call button is pressed instead of showing dialog 1, and the notice still
		// appears.
		c.findViewById(R.id.ibtn_cost_call).performClick();
		c.mHandler.sendEmptyMessage(2001);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialogMessage().startsWith("현재 "));
	}
}
