package qtec.Fivetwo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.widget.Spinner;

import com.google.android.maps.Overlay;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import qtec.http.Procedure;
import qtec.manager.QObjMgr;
import qtec.mapviewball.MyItemizedOverlay;
import qtec.object.DataLocate;
import qtec.service.OrderCheckService;

public class OrderTest extends AppTest {

	/** The device's current fix at 삼덕동 in 대구 with its address text, as LocationService keeps it. */
	static void atSamdeok(String text) {
		// An accuracy of 12 m goes both into the fix and into setLocate's own accuracy argument.
		QObjMgr.getInstance().Locate.setLocate(fix("gps", 35.8660, 128.6010, 12), DataLocate.Type.Gps, 12);
		QObjMgr.getInstance().Locate.itemLocate.setText(text);
	}

	static void pick(Spinner spinner, int position) {
		spinner.setSelection(position);
		// Running the looper lets the spinner's selection listener fire.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void driverRequestGoesOutWithStartDestinationAndCount() throws Exception {
		int id = login();
		atSamdeok("");
		OrderRequest o = Robolectric.buildActivity(OrderRequest.class).setup().get();
		waitFor(() -> o.mSpDMemo0.getCount() == 2);
		waitFor(() -> o.mSpDMemo1.getCount() == 3);
		// settle waits until the loading requests stop, so the pick comes after the spinner has
		// finished filling.
		settle();
		pick(o.mSpDMemo1, 2);
		waitFor(() -> o.mSpDMemo2.getCount() == 3);
		settle();
		pick(o.mSpDMemo2, 1);

		o.findViewById(R.id.ib_detail_request).performClick();
		// The start memo is still empty, so the request is refused with this dialog.
		assertEquals("출발지가 없습니다\n지도에서 출발지를 선택하신 후 다시 시도해주세요.", dialogMessage());
		press(DialogInterface.BUTTON_NEGATIVE);

		shadowOf(o.mGeo).setFromLocation(address(null, "중구", "삼덕동"));
		// Feeds a location-address message through onReceive, as a finished geocode would. With no
		// city, the text starts at the district.
		o.mApp.onReceive(Message.obtain(null, Procedure.PROC_LOCATION_ADDRESS.ordinal()));
		assertEquals("중구 삼덕동 부근", text(o, R.id.tv_smemo));
		shadowOf(o.mGeo).setFromLocation(address("대구", "중구", "삼덕동"));
		o.mApp.onReceive(Message.obtain(null, Procedure.PROC_LOCATION_ADDRESS.ordinal()));
		assertEquals("대구 중구 삼덕동 부근", text(o, R.id.tv_smemo));

		o.findViewById(R.id.btn_callcount_plus).performClick();
		assertEquals("2콜", text(o, R.id.tv_callcount));
		o.findViewById(R.id.lly_callcount).performClick();
		// Item 2 of the count dialog gives 3콜, one more than its index.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("3콜", text(o, R.id.tv_callcount));

		// These values reach the request as gpstype 1 and gpsacc 12.
		o.mApp.m_ilocType = 1;
		o.mApp.m_iAcc = 12;
		o.findViewById(R.id.ib_detail_request).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> o.orderCheck);
		// The match is by path suffix, because this request goes to /app/version_2 with the
		// procedure in its query.
		Map<String, String> q = sent("/app/version_2");
		assertEquals("대구 수성구 범어동", q.get("dmemo"));
		assertEquals("대구 중구 삼덕동", q.get("smemo"));
		assertEquals("3", q.get("callcount"));
		assertEquals("1", q.get("gpstype"));
		assertEquals("12", q.get("gpsacc"));
		assertEquals(String.valueOf(id), q.get("customerid"));
		// A callcount of 3 leaves three orders on the server for this customer.
		assertEquals(3, new org.json.JSONObject(ask("/dgc/version_1/OrderList.aspx?customerid=" + id)).getJSONArray("Table").length());

		assertTrue(shadowOf(context().getSystemService(Vibrator.class)).isVibrating());
		// A successful request also vibrates and starts OrderCheckService.
		assertEquals(OrderCheckService.class.getName(), shadowOf(context()).getNextStartedService().getComponent().getClassName());
		assertFalse(o.isFinishing());
		// The screen closes only after three seconds of looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(o.isFinishing());
	}

	@Test
	public void mapPickGivesTheStartPoint() throws Exception {
		login();
		// No fix is put into QObjMgr; the map later shows this last known GPS location there.
		shadowOf(context().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix("gps", 35.8660, 128.6010, 8));
		OrderRequest o = Robolectric.buildActivity(OrderRequest.class).setup().get();
		o.findViewById(R.id.lly_smemo).performClick();
		// The start point is picked for a result, so the map's answer comes back through
		// receiveResult below.
		Intent toMap = shadowOf(o).getNextStartedActivityForResult().intent;

		MapSMemo m = Robolectric.buildActivity(MapSMemo.class, toMap).setup().get();
		assertEquals(35.8660, QObjMgr.getInstance().Locate.itemLocate.getLocation().getLatitude(), 1e-9);
		// The geocoder stub decides the popup text, and a null neighbourhood leaves only city and
		// district.
		shadowOf(m.mGeo).setFromLocation(address("대구", "중구", null));
		m.findViewById(R.id.tv_map_init).performClick();
		assertEquals("대구 중구", text(m, R.id.tv_popup_smemo));
		shadowOf(m.mGeo).setFromLocation(address("대구", "중구", "동인동"));
		m.findViewById(R.id.tv_map_init).performClick();
		assertEquals("대구 중구 동인동", text(m, R.id.tv_popup_smemo));

		m.findViewById(R.id.tv_map_sear).performClick();
		waitFor(() -> m.ListRider.size() > 0);
		// Searching shows two driver markers, the first at latitude 35.8675.
		assertEquals(2, m.mMap.markers.size());
		assertEquals(35.8675, m.mMap.markers.get(0).getPosition().latitude, 1e-6);

		m.findViewById(R.id.iv_set_smemo).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(m.isFinishing());
		Intent result = shadowOf(m).getResultIntent();
		// Each coordinate may differ by 1.
		assertEquals(3601000, result.getIntExtra("XPOS", 0), 1);
		assertEquals(2866000, result.getIntExtra("YPOS", 0), 1);

		shadowOf(o).receiveResult(toMap, Activity.RESULT_OK, result);
		assertEquals("대구 중구 동인동 부근", text(o, R.id.tv_smemo));
		// The returned position also replaces the current location in QObjMgr.
		assertEquals(128.601, QObjMgr.getInstance().Locate.getLocation().getLocation().getLongitude(), 1e-5);
	}

	@Test
	public void mapNoticesWithoutDriversWifiOrLocation() throws Exception {
		login();
		// At this fix the search is expected to find no driver.
		QObjMgr.getInstance().Locate.setLocate(fix("gps", 36.5, 127.5, 8), DataLocate.Type.Gps, 8);
		MapSMemo m = Robolectric.buildActivity(MapSMemo.class).setup().get();
		m.findViewById(R.id.tv_map_sear).performClick();
		waitFor(() -> "현재 주변에 기사가 없습니다.".equals(ShadowToast.getTextOfLatestToast()));

		// With Wi-Fi off, refreshing the location asks the user to turn it on.
		context().getSystemService(WifiManager.class).setWifiEnabled(false);
		m.findViewById(R.id.tv_map_init).performClick();
		assertEquals("다음 기능을 켜서 위치의 정확도를 개선할 수 있습니다. \n - Wi-Fi", dialogMessage());

		LocationManager lm = context().getSystemService(LocationManager.class);
		// With both providers off, the search stops at the location-services notice.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		m.findViewById(R.id.tv_map_sear).performClick();
		assertEquals("위치 서비스가 꺼져있습니다. 위치 서비스를 켜세요", dialogMessage());
	}

	@Test
	public void callMapShowsDriversAndSendsTheOrder() throws Exception {
		int id = login();
		atSamdeok("대구 중구 삼덕동");
		QCallView c = Robolectric.buildActivity(QCallView.class).setup().get();
		// The map centre is the fix in microdegrees: 35.8660 becomes 35866000.
		assertEquals(35866000, c.mMapView.getMapCenter().getLatitudeE6());
		assertEquals(128601000, c.mMapView.getMapCenter().getLongitudeE6());
		// True because the location already has address text.
		assertTrue(c.mAddressFind);

		c.findViewById(R.id.tv_map_sear).performClick();
		// Overlay 0 is the move overlay, and overlay 1 holds the driver items added after the
		// search.
		waitFor(() -> c.mMapView.getOverlays().size() == 2);
		Overlay drivers = c.mMapView.getOverlays().get(1);
		assertEquals(2, ((MyItemizedOverlay) drivers).size());
		// Drawing once on a bitmap lets the move overlay measure its width.
		c.mMapView.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(320, 480, android.graphics.Bitmap.Config.ARGB_8888)));
		assertTrue(((QCallView.MoveOverlay) c.mMapView.getOverlays().get(0)).width > 0);

		c.findViewById(R.id.linearLayout3).performClick();
		assertEquals(QAddrFindView.class.getName(), nextStarted().getComponent().getClassName());
		// Writes the finder's result directly, as a pick in the finder would.
		QObjMgr.objLocation found = c.mApp.mObj.mSearch;
		found.m_strAddr = "대구 수성구 범어동";
		c.onResume();
		assertEquals("대구 수성구 범어동", text(c, R.id.tv_mapview_addr));

		c.findViewById(R.id.lly_mapview_callcount).performClick();
		// Item 1 gives a count of 2.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("2", text(c, R.id.tv_mapview_callcount));

		c.findViewById(R.id.btn_map_request).performClick();
		QOrderDetail d = Robolectric.buildActivity(QOrderDetail.class, nextStarted()).setup().get();
		assertEquals("대구 수성구 범어동", text(d, R.id.tv_detail_daddr));
		d.findViewById(R.id.ibtn_detail_request).performClick();
		waitFor(() -> d.mApp.m_bCallState);
		// The count reaches OrderInsert as count=2 and creates two orders.
		assertEquals("2", sent("OrderInsert.aspx").get("count"));
		assertEquals(2, new org.json.JSONObject(ask("/dgc/version_1/OrderList.aspx?customerid=" + id)).getJSONArray("Table").length());
		assertTrue(shadowOf(context().getSystemService(Vibrator.class)).isVibrating());
		assertEquals(OrderCheckService.class.getName(), shadowOf(context()).getNextStartedService().getComponent().getClassName());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(d.isFinishing());
	}

	static long addressPollers() {
		// Counts the live threads of QCallView's address-poller type.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof QCallView.AddressThread).count();
	}

	@Test
	public void callMapWaitsForTheAddressWithOnePoller() throws Exception {
		QCallView c = Robolectric.buildActivity(QCallView.class).setup().get();
		// With no address text yet, one poller must be running after the screen opens.
		Thread.sleep(2500);
		assertEquals(1, addressPollers());
		atSamdeok("대구 중구 삼덕동");
		// Once the fix has text, the poller ends and the map centres on the fix.
		waitFor(() -> addressPollers() == 0 && c.mAddressFind);
		assertEquals(35866000, c.mMapView.getMapCenter().getLatitudeE6());

		// Empty text keeps a new poller running, and finishing and destroying the screen must end
		// it.
		QObjMgr.getInstance().Locate.itemLocate.setText("");
		ActivityController<QCallView> left = Robolectric.buildActivity(QCallView.class).setup();
		left.get().finish();
		left.pause().stop().destroy();
		waitFor(() -> addressPollers() == 0);
	}

	@Test
	public void orderWithoutAFixWaitsThreeSeconds() throws Exception {
		login();
		// A call count of 1, so a single OrderInsert follows.
		qtec.manager.QAppMgr.getInstance().m_strCallCount = "1";
		QOrderDetail d = Robolectric.buildActivity(QOrderDetail.class).setup().get();
		d.findViewById(R.id.ibtn_detail_request).performClick();
		// Without a fix, the order waits behind the order_msg dialog.
		assertEquals(context().getString(R.string.order_msg), dialogMessage());
		atSamdeok("");
		// A fix that arrives during the three-second wait lets the order go out with this test's
		// phone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		waitFor(() -> sent("OrderInsert.aspx") != null && phone.equals(sent("OrderInsert.aspx").get("phone")));
	}
}
