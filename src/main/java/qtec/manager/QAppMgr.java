/*
 * Keeps app-wide state in one lazily created singleton: the current activity, the QService and
 * OrderCheckService references, phone, location and address fields, and flags that other code
 * reads and writes directly. getInstance builds the object once and links it to the QObjMgr
 * singleton. Events reach the screen through the current activity's m_hEvent handler, so
 * setActivity must run before setService or setEventMessage can deliver anything. HTTP replies
 * enter onReceive, which turns msg.what into a Procedure and forwards both to the registered
 * listener. getService only asks the platform to start QService; m_Service stays null until
 * setService stores one.
 */
package qtec.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import qtec.Fivetwo.QBaseActivity;
import qtec.http.IHttpListener;
import qtec.http.Procedure;
import qtec.service.OrderCheckService;
import qtec.service.QService;

public class QAppMgr {

	private static String TAG = QAppMgr.class.getSimpleName();
	private static QAppMgr g_AppMgr = null;

	public QObjMgr mObj = null;
	public QBaseActivity m_Activity = null;
	private QService m_Service = null;
	public OrderCheckService m_OrderService = null;
	public boolean m_bStartService = false;

	public String VERSION = "";
	public String m_strNum = ""; 			// phoneNum
	public String m_strModel = "";			// 핸드폰 모델명
	public String m_strLocation = "";   	// 주소
	public String m_strCallNum = ""; 		// 호출안내번호
	public String m_strDAddr = ""; 			// 목적지 주소
	public String m_strCallCount = "";

	public int m_iLat = 0;
	public int m_iLon = 0;
    public int m_ilocType = 0;
    public int m_iAcc = 0;
    
	public int m_iCustomerID = 0;           // 고객 ID
	public int m_AddrNum = 0;            // 주소 Request No
	public double m_dLat = 0;
	public double m_dLon = 0;
	public double m_dWPSAcc = 0;
	
	public boolean m_bAppExit = false;
	public boolean m_bGpsType = false;
	public boolean m_bLocationState = false;
	public boolean m_bAppExitState = false;
	public boolean m_bMainState = false;
	public boolean m_bCallState = false;

	public boolean m_bCallAddrState = false;

	public boolean m_bCostSAddrState = false;
	public boolean m_bCostDAddrState = false;
	public QObjMgr.objLocation mDAddr = new QObjMgr.objLocation();
	public QObjMgr.objLocation mCostSAddr = new QObjMgr.objLocation();
	public QObjMgr.objLocation mCostDAddr = new QObjMgr.objLocation();
	public boolean m_bWifiState = false;

	public void setExit(boolean bExit) {
		m_bAppExit = bExit;
	}

	public boolean isExit() {
		return m_bAppExit;
	}


	private IHttpListener mHttpListener;
	public void setHttpListener(IHttpListener listener) {
		mHttpListener = listener;
	}
	public void onReceive(Message msg) {
		if(mHttpListener != null) {
			// msg.what is read as a Procedure ordinal, so it must lie within the enum's range or
			// values()[] throws.
			Procedure proc = Procedure.values()[msg.what];
			mHttpListener.onReceive(msg, proc);
		}
	}
	
	public static QAppMgr getInstance() {
		if(g_AppMgr == null) {
			g_AppMgr = new QAppMgr();
			// initApp runs here, once, so mObj is already set when the instance is first handed
			// out.
			g_AppMgr.initApp();
		}
		return g_AppMgr;
	}

	public void initApp() {
		if( mObj == null ) {
			mObj = QObjMgr.getInstance();
		}
	}

	public Handler getBaseHandler() {
		// Returns null while no activity is registered, so callers must check before posting.
		return m_Activity != null ? m_Activity.m_hEvent : null;
	}
	
	public void setService(QService _service){
		m_Service = _service;
		if(m_Service != null) {
			// Tells the current activity that a service is attached by posting event 4000 to its
			// handler; if no activity is set, the event is only logged.
			setEventMessage(4000);
		}
	}

	public void setOrderService(OrderCheckService _service){
		m_OrderService = _service;
	}

	public void setEventMessage(int what) {
		if( m_Activity != null && m_Activity.m_hEvent != null ) {
			m_Activity.m_hEvent.sendEmptyMessage(what);
		}else {
			Log("setEventMessage : m_Activity is null");
		}
	}

	private Class<?> mCurClass = null;
	private Class<?> mPreClass = null;
	public void setActivity(QBaseActivity activity, Class<?> cls) {
		m_Activity = activity;
		// History shifts only when the class changes, so registering the same screen again keeps
		// mPreClass pointing at the screen before it.
		if(mCurClass != cls) {
			mPreClass = mCurClass;
			mCurClass = cls;
		}
	}
	
	/**
	 * Swaps the activity without touching the current/previous class history.
	 */
	public void setActivity(QBaseActivity _Activity){
		m_Activity = _Activity;
	}
	
	public void doStopService(Context context){
		context.stopService(new Intent(context, QService.class));
	}
	
	public QService getService() {
		if(m_Service == null) {
			// m_Activity serves as the Context here, so it must be non-null. The start request
			// returns before the service exists, so this call still returns null unless setService
			// already ran.
			doStartService(m_Activity);
		}
		return m_Service;
	}

	public boolean doStartService(Context context){
		boolean bResult = false;
		// Returns true only when a start was requested. A new request goes out on every call until
		// setService stores a service.
		if(m_Service == null){
			context.startService(new Intent(context, QService.class));
			bResult = true;
		}
		return bResult;
	}

	public void Log(String msg) {
		android.util.Log.e(TAG, msg);
	}
	public Class<?> getCurrentClass() {
		return mCurClass;
	}
	public Class<?> getPreviousClass() {
		return mPreClass;
	}
	
}
