package qtec.Fivetwo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.view.View;
import android.widget.ListView;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import qtec.sound.QSoundMgr;

public class MainTest extends AppTest {

	/** Places an order straight at the server, as another phone session would have. */
	void order(int customer, String dmemo) throws Exception {
		// The start coordinates and the encoded start memo are fixed; only the destination varies,
		// and count is always 1.
		ask("/dgc/version_1/OrderInsert.aspx?customerid=" + customer + "&phone=" + phone
				+ "&xpos=3601000&ypos=2866000&smemo=%EC%82%BC%EB%8D%95%EB%8F%99&dmemo=" + java.net.URLEncoder.encode(dmemo, "UTF-8") + "&gpstype=0&gpsacc=0&count=1");
	}

	static void assertDial(Intent call) {
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0531234567", call.getDataString());
	}

	@Test
	public void mainMenuLoadsOrdersAndOpensEachScreen() throws Exception {
		int id = login();
		ActivityController<QMainView> main = Robolectric.buildActivity(QMainView.class).setup();
		QMainView m = main.get();
		// The main screen opens with a dialog showing, and the test waits until the first load has
		// closed it.
		waitFor(() -> !dialog().isShowing());
		assertEquals(View.GONE, m.findViewById(R.id.ibtn_main_rec).getVisibility());
		// With no order on record, the main screen starts no other activity.
		assertNull(nextStarted());

		order(id, "대구 수성구 범어동");
		// Calling onResume again makes the screen load again and see the new order, which shows
		// the receipt button and opens QRecView.
		m.onResume();
		waitFor(() -> m.mApp.m_bMainState);
		assertEquals(View.VISIBLE, m.findViewById(R.id.ibtn_main_rec).getVisibility());
		assertEquals(QRecView.class.getName(), nextStarted().getComponent().getClassName());

		// Index i of buttons pairs with index i of screens.
		int[] buttons = { R.id.ibtn_callview, R.id.ibtn_main_cost, R.id.ibtn_main_list, R.id.ibtn_main_rec };
		Class<?>[] screens = { OrderRequest.class, QCostView.class, QMilageView.class, QRecView.class };
		for (int i = 0; i < screens.length; i++) {
			m.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
		}
		m.findViewById(R.id.ibtn_main_call).performClick();
		assertDial(nextStarted());
		// Dialling also sends a CallLog request that carries this test's phone number.
		waitFor(() -> sent("CallLog.aspx") != null && phone.equals(sent("CallLog.aspx").get("phone")));

		m.onBackPressed();
		Intent back = nextStarted();
		assertEquals(QLodingSelect.class.getName(), back.getComponent().getClassName());
		// The flags are compared as a whole, so any extra flag fails the test.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
		main.pause().stop().destroy();
		// Destroying the screen leaves no pending LOGOSTART message on its handler.
		assertFalse(m.logoChangeHandler.hasMessages(QMainView.LOGOSTART));
	}

	@Test
	public void receiptsShowEachOrderWithItsState() throws Exception {
		int id = login();
		order(id, "대구 중구 동인동");
		// The pauses space the three orders apart in time; the rows are expected in insertion
		// order with the three state labels listed below.
		Thread.sleep(3200);
		order(id, "대구 수성구 범어동");
		Thread.sleep(1200);
		order(id, "대구 수성구 만촌동");

		QRecView r = Robolectric.buildActivity(QRecView.class).setup().get();
		waitFor(() -> r.lv_list.getAdapter().getCount() == 3);
		ListView lv = r.lv_list;
		String[] labels = { "운행완료", "기사배정", "요청대기" };
		String[] dests = { "대구 중구 동인동", "대구 수성구 범어동", "대구 수성구 만촌동" };
		for (int i = 0; i < 3; i++) {
			View row = r.lv_list.getAdapter().getView(i, null, lv);
			assertEquals(labels[i], ((android.widget.TextView) row.findViewById(R.id.tv_toorder_state)).getText().toString());
			assertEquals(dests[i], ((android.widget.TextView) row.findViewById(R.id.tv_toorder_daddr)).getText().toString());
			// The time text starts with a space, followed by year-month-day and hours:minutes.
			assertTrue(((android.widget.TextView) row.findViewById(R.id.tv_toorder_time)).getText().toString().matches(" \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		}

		r.findViewById(R.id.ibtn_rec_call).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		assertDial(nextStarted());
		waitFor(() -> sent("CallLog.aspx") != null && phone.equals(sent("CallLog.aspx").get("phone")));
	}

	@Test
	public void receiptsWithoutOrdersShowTheNoticeAndClose() throws Exception {
		login();
		QRecView r = Robolectric.buildActivity(QRecView.class).setup().get();
		waitForDialog("현재 접수된 현황이 없습니다.");
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(r.isFinishing());
	}

	@Test
	public void flowerCatalogueListsEveryItemUnderItsCategory() {
		QMainFlower f = Robolectric.buildActivity(QMainFlower.class).setup().get();
		// There are forty-four items, and seven of their rows show a category header; the last row
		// is checked by name.
		assertEquals(44, f.mListView.getAdapter().getCount());
		int headers = 0;
		for (int i = 0; i < 44; i++) {
			View row = f.mListView.getAdapter().getView(i, null, f.mListView);
			if (row.findViewById(R.id.lly_category).getVisibility() == View.VISIBLE) headers++;
		}
		assertEquals(7, headers);
		assertEquals("풍란(도자기)", text(f.mListView.getAdapter().getView(43, null, f.mListView), R.id.tv_name));
		f.findViewById(R.id.btn_flower).performClick();
		// The order button dials the same number as the quick-service screen.
		assertEquals("tel:0212345678", nextStarted().getDataString());
	}

	@Test
	public void quickServiceDials() {
		QMainQwick q = Robolectric.buildActivity(QMainQwick.class).setup().get();
		q.findViewById(R.id.btn_qwick).performClick();
		Intent call = nextStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0212345678", call.getDataString());
	}

	@Test
	public void orderSoundLoadsAndPlays() throws Exception {
		QSoundMgr sound = new QSoundMgr();
		sound.init(context());
		// The pool is private, so reflection reaches it for the shadow's played-resource check.
		java.lang.reflect.Field pool = QSoundMgr.class.getDeclaredField("m_SoundPool");
		pool.setAccessible(true);
		sound.play(QSoundMgr.SOUND_ORDER_OK);
		assertTrue(shadowOf((SoundPool) pool.get(sound)).wasResourcePlayed(R.raw.sound_order_ok));
	}
}
