/*
 * Lazily created singleton that holds shared data: an order list, order states keyed by integer
 * id, a search location and the DataLocate position tracker. It also declares plain holder classes
 * for orders, mileage, riders and locations. QAppMgr.initApp links to this same instance.
 */
package qtec.manager;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import qtec.object.DataLocate;

@SuppressLint("UseSparseArrays")
public class QObjMgr {

	private static QObjMgr mThis = null;
	/**
	 * Vector gives synchronized access; 10 is only the starting capacity, and the list grows as
	 * orders are added.
	 */
	public Vector<objOrder> ListOrder = new Vector<objOrder>(10);
	/**
	 * Integer keys in a HashMap are why the class suppresses the SparseArray lint hint.
	 */
	public Map<Integer, objOrderState> map = new HashMap<Integer, objOrderState>();

	public objLocation mSearch = new objLocation();
	public DataLocate Locate = new DataLocate();

	public static QObjMgr getInstance() {
		if(mThis == null) {
			mThis = new QObjMgr();
		}
		return mThis;
	}

	public static class objOrder {
		public String m_strSMemo= "";
		public String m_strDMemo = "";
		public String m_strCost = "";
		public String m_strState = "";
		public String m_strID = "";
		public String m_strTime = "";
	}

	public static class objOrderState {
		public int m_iOrderid = 0;
		public int m_iState = 0;
		public String m_strSmemo= "";
		public String m_strDmemo = "";
	}
	
	public static class objMilage {
		public String m_strID = "";
		public String m_strCash = "";
		public String m_strTime = "";
		public String m_strMemo = "";
	}
	public static class objRider {
		public String m_strId = "";
		public int m_iXpos = 0;
		public int m_iYpos = 0;
	}
	public static class LocationInfo {
		public int XPos = 0;
		public int YPos = 0;
		public String Name = "";
		public int Acc = 0;
		public int loctype = 0;
	}
	public static class objLocation {
		/**
		 * These fields start null, unlike the other holders, whose strings default to empty.
		 */
		public int m_nID;
		public String m_strName;
		public String m_strAddr;
		public String m_strXPOS;
		public String m_strYPOS;
		public objLocation(){}
	}

	
}
