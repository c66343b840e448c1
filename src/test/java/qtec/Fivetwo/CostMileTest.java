/*
 * Tests the fare screen and the mileage screen. The fare test opens QAddrFindView from the intent
 * that was started and clicks grid cells by their label as each address level loads. It calls
 * onResume by hand so that QCostView reads the chosen address again. The mileage test puts an
 * order in at the server, then pages through, reloads and deletes rows while it checks the footer
 * and the total.
 */
package qtec.Fivetwo;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Adapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class CostMileTest extends AppTest {

	/** Picks city, district and neighbourhood in the address grid, as a finger would. */
	static void choose(QAddrFindView f, String... names) {
		for (String name : names) {
			// Each level's cells appear only after the server answers, so every click waits for
			// its cell first.
			waitFor(() -> cell(f, name) != null);
			cell(f, name).performClick();
		}
	}

	static View cell(QAddrFindView f, String name) {
		Adapter grid = f.lv_list.getAdapter();
		for (int i = 0; i < grid.getCount(); i++) {
			// A null convertView makes the adapter build a new row, and the label is read from
			// that row's button.
			View cell = grid.getView(i, null, f.lv_list).findViewById(R.id.btn_addr_value);
			if (((android.widget.Button) cell).getText().toString().equals(name)) return cell;
		}
		return null;
	}

	/** Lays the list out again at another height without a new measure, as a resize would. */
	static boolean relayout(android.widget.ListView list) {
		// Switching the bottom between 800 and 801 changes the height on every call; returning
		// true lets the call sit inside a waitFor condition.
		list.layout(0, 0, 480, list.getBottom() == 800 ? 801 : 800);
		return true;
	}

	QAddrFindView openFinder(QCostView c, int field) {
		c.findViewById(field).performClick();
		// The finder is built from the intent the click started, so it gets whatever extras
		// QCostView put there.
		return Robolectric.buildActivity(QAddrFindView.class, nextStarted()).setup().get();
	}

	@Test
	public void fareLookupThroughTheAddressGrid() {
		QCostView c = Robolectric.buildActivity(QCostView.class).setup().get();
		c.findViewById(R.id.btn_cost_inq).performClick();
		assertEquals("출발지와 도착지를 채워주세요.", ShadowToast.getTextOfLatestToast());

		QAddrFindView f = openFinder(c, R.id.tv_cost_addr);
		choose(f, "대구", "중구", "삼덕동");
		assertTrue(f.isFinishing());
		// The screen reads the chosen address only on resume, so the test calls it by hand.
		c.onResume();
		assertEquals("대구 중구 삼덕동", text(c, R.id.tv_cost_addr));

		QAddrFindView d = openFinder(c, R.id.tv_cost_daddr);
		choose(d, "대구", "중구");
		waitFor(() -> cell(d, "동인동") != null);
		// After city and district the count reads 3; the back press then returns to the district
		// level, where another district is chosen.
		assertEquals(3, d.nbtnCnt);
		d.findViewById(R.id.ibtn_addrfind_back).performClick();
		choose(d, "수성구", "범어동");
		c.onResume();
		assertEquals("대구 수성구 범어동", text(c, R.id.tv_cost_daddr));

		c.findViewById(R.id.btn_cost_inq).performClick();
		waitFor(() -> !"0원".equals(text(c, R.id.tv_cost_cost)));
		assertEquals("12,000원", text(c, R.id.tv_cost_cost));

		QAddrFindView exit = openFinder(c, R.id.tv_cost_daddr);
		exit.findViewById(R.id.ibtn_addrfind_exit).performClick();
		assertTrue(exit.isFinishing());
		// Leaving through the exit button clears m_bCostDAddrState.
		assertFalse(exit.mApp.m_bCostDAddrState);
	}

	@Test
	public void unknownFareOffersTheCallCentre() {
		qtec.manager.QAppMgr.getInstance().m_strCallNum = "0531234567";
		QCostView c = Robolectric.buildActivity(QCostView.class).setup().get();
		c.mApp.mCostSAddr.m_strAddr = "대구 중구 삼덕동";
		c.mApp.mCostDAddr.m_strAddr = "부산 해운대구 우동";
		c.findViewById(R.id.btn_cost_inq).performClick();
		waitForDialog("현재 요금조회를 확인 할수 없습니다. 문의 하실려면 콜센터로 연결해주세요.");
		press(DialogInterface.BUTTON_POSITIVE);
		// The positive button dials the call-centre number that was set at the top of this test.
		assertEquals("tel:0531234567", nextStarted().getDataString());
	}

	@Test
	public void mileagePagesDeletesAndReturns() throws Exception {
		int id = login();
		// count=12 is expected to yield twelve mileage rows: ten on the first page and two more
		// after the footer is pressed.
		ask("/dgc/version_1/OrderInsert.aspx?customerid=" + id + "&phone=" + phone
				+ "&xpos=3601000&ypos=2866000&smemo=a&dmemo=%EB%8C%80%EA%B5%AC+%EC%88%98%EC%84%B1%EA%B5%AC+%EB%B2%94%EC%96%B4%EB%8F%99&count=12");
		Thread.sleep(3200);
		// Records QMainView as the screen to return to, which the back press at the end checks.
		qtec.manager.QAppMgr.getInstance().setActivity(null, QMainView.class);
		QMilageView m = Robolectric.buildActivity(QMilageView.class).setup().get();
		waitFor(() -> m.ListMilage.size() == 10);
		// The total is 7200원 for twelve rows; after one row is deleted it reads 6600원, which is
		// 600 less.
		assertEquals("7200원", text(m, R.id.tv_milage_cost));
		assertEquals(View.VISIBLE, m.findViewById(R.id.ly_milage_cost).getVisibility());
		assertEquals(1, m.lv_list.getFooterViewsCount());
		View row = m.lv_list.getAdapter().getView(0, null, m.lv_list);
		assertEquals("적립", text(row, R.id.tv_item_milage_memo));

		m.btn_Footer.performClick();
		waitFor(() -> m.ListMilage.size() == 12);
		assertEquals("2", sent("ie_FindMileListNID.aspx").get("page"));
		m.lv_list.getAdapter().getCount();
		// With all rows loaded the footer is gone; a resume reloads the first page and the footer
		// comes back.
		assertEquals(0, m.lv_list.getFooterViewsCount());
		m.onResume();
		relayout(m.lv_list);
		waitFor(() -> m.ListMilage.size() == 10);
		assertEquals(1, m.lv_list.getFooterViewsCount());

		String nid = m.ListMilage.get(0).m_strID;
		m.onItemClick(m.lv_list, row, 0, 0);
		press(DialogInterface.BUTTON_POSITIVE);
		// The list is laid out again on every poll, as a resize would do, while the test waits for
		// the delete toast.
		waitFor(() -> relayout(m.lv_list) && "삭제되었습니다.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(nid, sent("ie_FindMileListDel.aspx").get("nid"));
		waitFor(() -> m.ListMilage.size() == 10 && "6600원".equals(text(m, R.id.tv_milage_cost)));
		assertEquals(1, m.lv_list.getFooterViewsCount());

		m.onBackPressed();
		assertTrue(m.isFinishing());
		assertEquals(QMainView.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void noMileageShowsTheNotice() throws Exception {
		login();
		qtec.manager.QAppMgr.getInstance().setActivity(null, QCostView.class);
		QMilageView m = Robolectric.buildActivity(QMilageView.class).setup().get();
		waitForDialog("현재 이용내역이 없습니다.");
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(m.isFinishing());
		Intent back = nextStarted();
		assertEquals(QCostView.class.getName(), back.getComponent().getClassName());
	}
}
