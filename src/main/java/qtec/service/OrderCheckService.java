/*
 * Watches the customer's orders in the background and posts a status notice when one changes.
 * onCreate settles the customer id from QAppMgr or stored preferences, registers with QAppMgr and
 * loads every order's state once into QObjMgr.map. While the server returns rows, the same list is
 * requested again every 10 seconds and each state is compared with the map. A change to state 4 or
 * 7 sets m_strMemo and replaces the single notification with id 1004, whose tap opens
 * QPupUpOrderMsg with an exit flag. Replies and timers all arrive as mHandler messages.
 */
package qtec.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qtec.Fivetwo.QPupUpOrderMsg;
import qtec.Fivetwo.R;
import qtec.manager.QAppMgr;
import qtec.manager.QObjMgr;
import qtec.network.QHttpManager;

public class OrderCheckService extends Service {

	private static String	  TAG = OrderCheckService.class.getSimpleName();
	
	/**
	 * The two small codes are timer messages; the 2000x codes tag HTTP replies so handleMessage
	 * can route them to the right parser.
	 */
	private final static int EVENT_ORDER_CHECK 			= 0;
	private final static int EVENT_ORDER_SERVICE 			= 1;
	
	private final static int EVENT_ORDERSTATE_ALL 			= 20000;	 
	private final static int EVENT_ORDERSTATE_CHECK 		= 20001;  
	/**
	 * 10000 ms, used both between polls and as the delay in startOrderService.
	 */
	private final static int TIME_SERVICE_START             = 1000 * 10;  

	public static String AppId				    = "";
	public static final String PREFS_NAME      = "OrderIdPrefs";
	
    public QObjMgr    mObj             		= null;
	public QAppMgr    mApp              	= null;
	private NotificationManager nm;	
	
	private QHttpManager mHttp				= null;
	public String m_strMemo         		= "";
	
	/**
	 * Timer messages start a poll or show the notice, reply messages go to the two parsers, and
	 * any other code is ignored.
	 */
	Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
       	   switch (msg.what) {
				case EVENT_ORDER_SERVICE:
					onOrderService();
				break;	
				case EVENT_ORDER_CHECK:
					sendState();
				break;	
				case EVENT_ORDERSTATE_ALL:
					RecvOrderState(msg);
				break;	
				case EVENT_ORDERSTATE_CHECK:
					RecvOrderCheck(msg);
				break;				
       	   }
         }
    };
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		mApp = QAppMgr.getInstance();
		mObj = QObjMgr.getInstance();
		
		Log.i(TAG, " ==========> APPID onCreate :" + mApp.m_iCustomerID);
		
		// A non-zero id in QAppMgr is saved for later starts; a zero id is restored from
		// preferences, and if nothing was saved (default 0) the line number is read instead.
		if(mApp.m_iCustomerID != 0){
			saveCustomerid(mApp.m_iCustomerID);
		}else{
			mApp.m_iCustomerID = getCustomerid();
			
			if(mApp.m_iCustomerID == 0)
				mApp.m_strNum = getPhoneNumber();
		}
		
		mApp.setOrderService(this);
		initService();
		super.onCreate();
	}
	
	/**
	 * getLine1Number may return null when the number is not available, which becomes an empty
	 * string. Every "+82" is replaced by "0", turning a +8210… number into 010….
	 */
	private String getPhoneNumber(){
		String PhoneNum = "";
		TelephonyManager mTelephonyMgr;
	    mTelephonyMgr = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
	    PhoneNum = mTelephonyMgr.getLine1Number();
	    if( PhoneNum == null)
	    	return "";
	    
	    PhoneNum = PhoneNum.replace("+82", "0");
	    return PhoneNum;
	}
	
	/**
	 * 0 is returned when no id has been saved under the R.string.key_id key.
	 */
	public int getCustomerid(){
		SharedPreferences pref = getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
		String KeyId = getString(R.string.key_id);
		return pref.getInt(KeyId, 0);
	}
	
	public void saveCustomerid( int _Customerid )
	{
		SharedPreferences pref = getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		String KeyId           = getString(R.string.key_id);
		
		edit.putInt(KeyId, _Customerid);
		// commit writes synchronously, so the id is stored before this method returns.
		edit.commit();
	}
	
	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * nm and mHttp stay null until this runs, so notices and requests depend on it. The first
	 * request is the full-state fetch that starts the polling loop.
	 */
	public void initService(){
		nm   = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mHttp	= new QHttpManager();
		
        sendOrderState();
	}
	
	public void sendOrderState()
	{
			String url  = String.format("version_1/GetOrderStateAll.aspx?customerid=%d",mApp.m_iCustomerID);
			mHttp.send(mHandler, url, EVENT_ORDERSTATE_ALL);
	}
	
	/**
	 * Same query as sendOrderState; only the reply code differs, so the answer is compared with
	 * the map instead of replacing it.
	 */
	public void sendState()
	{
		String url = String.format("version_1/GetOrderStateAll.aspx?customerid=%d",mApp.m_iCustomerID);
		Log.i(TAG, " ==========> URL "+url);
		mHttp.send(mHandler, url, EVENT_ORDERSTATE_CHECK);
	}
    
    public void startOrderService()
    {
		// Shows the notice with whatever m_strMemo holds after 10 seconds, through
		// EVENT_ORDER_SERVICE.
		mHandler.sendEmptyMessageDelayed(EVENT_ORDER_SERVICE,TIME_SERVICE_START);
    }
    
    /**
     * An order id not yet in the map is added with the state just read, so it cannot raise a
     * notice on this pass. Other state changes are stored without a notice. When several orders
     * change to 4 or 7 in one reply, m_strMemo keeps the last one's text and only one notice is
     * shown.
     */
    public void RecvOrderCheck(Message msg)
    {
    	try {
			String Msg = (String)msg.obj;
			JSONObject jsonObj = new JSONObject(Msg);
			JSONArray  jsonArr = jsonObj.getJSONArray("Table");
			int index          = jsonArr.length();
			boolean bPut       = false;
			
			for( int i = 0; i < jsonArr.length();i++){
				JSONObject obj = jsonArr.getJSONObject(i);
				
				int nOrderId = obj.getInt("orderid");
				int nState   = obj.getInt("state");
			
				QObjMgr.objOrderState item =  mObj.map.get(nOrderId);
				if( item == null ){
					item = new QObjMgr.objOrderState();
					item.m_iOrderid = nOrderId;
					item.m_iState   = nState;
					mObj.map.put(nOrderId,item);
				}
				
				if( nState != item.m_iState ){
					item.m_iState = nState;
					
					if( nState == 7 ){
						m_strMemo = "요청이 취소 되었습니다.";
						bPut = true;
					}
					else if( nState == 4 ){
						m_strMemo = "기사가 배정되었습니다.";
						bPut = true;
					}				
				}
			}
			
			if( bPut )
				onOrderService();
			
			// Polls again after TIME_SERVICE_START (10000 ms) while the reply has rows, and after a
			// reply that fails to parse. An empty Table ends polling.
			if( index > 0 )
				mHandler.sendEmptyMessageDelayed( EVENT_ORDER_CHECK, TIME_SERVICE_START);
			
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage() );
			mHandler.sendEmptyMessageDelayed( EVENT_ORDER_CHECK, TIME_SERVICE_START);
		}
    }
    
    /**
     * True when every tracked order has state 6 or higher, and also for an empty map; any order
     * below 6 makes it false.
     */
    private boolean IsExitService(){
    	for( QObjMgr.objOrderState item : mObj.map.values() ){
    		if( item.m_iState < 6 ){
    			return false;
    		}
    	}
    	
    	return true;
    }
    
    /**
     * The map is cleared before parsing, so a reply that fails to parse leaves it empty and
     * schedules no poll. A row missing a field stops the loop and keeps the rows before it. smemo
     * and dmemo are read only here; the check pass keeps the values from this fetch.
     */
    public void RecvOrderState(Message msg)
    {	
			String Msg 			  = (String)msg.obj;
			mObj.map.clear();
			
			try {
				JSONObject jsonObj = new JSONObject(Msg);
				JSONArray  jsonArr = jsonObj.getJSONArray("Table");
				int index          = jsonArr.length();

				for( int i = 0; i < jsonArr.length();i++){
					JSONObject obj = jsonArr.getJSONObject(i);
					QObjMgr.objOrderState item = new QObjMgr.objOrderState();
					
					item.m_iOrderid  = obj.getInt("orderid");
					item.m_iState    = obj.getInt("state");
					item.m_strSmemo  = obj.getString("smemo");
					item.m_strDmemo  = obj.getString("dmemo");
					
					mObj.map.put(item.m_iOrderid,item);
				}
				
				if( index != 0 ){
				    mHandler.sendEmptyMessageDelayed( EVENT_ORDER_CHECK, TIME_SERVICE_START);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}
    
	/**
	 * Cancels any alarm that holds the PendingIntent built by getServiceAlarm: this service as
	 * component, request code 0.
	 */
	public void stopServiceAlarm() {
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		am.cancel(getServiceAlarm());
	}
    
	@Override
	public void onDestroy() {
		// Polling ends with the service.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	private PendingIntent getServiceAlarm() {
    	Intent i = new Intent(this, OrderCheckService.class);
    	return PendingIntent.getService(this, 0, i, 0);
    }
    
	
	/**
	 * The notice always carries an empty state extra; the exit flag reflects the map at the moment
	 * of the call.
	 */
	private void onOrderService(){
		showNotification(getString(R.string.app_name), m_strMemo, "" ,IsExitService());
		Log.i(TAG, " ==========> AppId :" + AppId);
	}
	
	/**
	 * Cancelling and reposting id 1004 keeps one order notice visible, carrying the newest text.
	 * Request code 0 makes every notice share one PendingIntent.
	 */
	public void showNotification( String title, String msg,String state, boolean bExit ){
		nm.cancel(1004);
				
		Intent i  = new Intent(this, QPupUpOrderMsg.class);		
		i.putExtra("msg", state);
		i.putExtra("exit", bExit);
		// FLAG_UPDATE_CURRENT puts this notice's extras into the pending intent the system keeps.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new Notification(R.drawable.icon, title,System.currentTimeMillis());
		notification.setLatestEventInfo(this, title, msg, contentIntent);
		nm.notify(1004, notification);	
	}
	
	public void cancelNotification(){
		nm.cancel(1004);
	}
}
