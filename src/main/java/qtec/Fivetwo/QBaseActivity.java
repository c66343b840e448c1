/*
 * Base activity for the app's screens. onCreate fetches the shared QAppMgr and QObjMgr singletons,
 * creates an HTTP manager, hides the title bar and registers the activity with the app manager. It
 * also offers connectivity checks and an exit prompt that sets the app-exit flag and returns to
 * QLoading. m_hEvent routes location messages 1000 to 1002 to onEventLocationInfo and message 4000
 * to the onEventSetService hook.
 */
package qtec.Fivetwo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;

import qtec.manager.QAppMgr;
import qtec.manager.QObjMgr;
import qtec.network.QHttpManager;

@SuppressLint("HandlerLeak")
public class QBaseActivity extends Activity{
	static final String TAG = QBaseActivity.class.getSimpleName();
	public static final String PREFS_NAME = "DaeGuPrefs";
	protected QAppMgr mApp = null;
	protected QObjMgr mData = null;
	public QHttpManager m_http;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mApp = QAppMgr.getInstance();
		mData = QObjMgr.getInstance();
		m_http = new QHttpManager();
		// A window feature must be requested before any content is set, so this runs ahead of
		// super.onCreate and any subclass call to setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		mApp.setActivity(this);
	}

	public boolean isNetWork(){
		ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		// a device may lack one of the network types, in which case its info is null
		return (mobile != null && mobile.isConnected()) || (wifi != null && wifi.isConnected());
	}
	public boolean isWifiNetWork(){
		ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	
		NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		return wifi != null && wifi.isConnected();
	}
	public void onEventSetService()
	{
		
	}

	/**
	 * Records in mApp.m_ilocType which source supplies location. 1000 sets 0 only while neither
	 * GPS nor the 1002 source has reported; 1001 marks GPS and sets 1; 1002 marks its source and
	 * sets 2 unless GPS has reported. After a GPS report, later 1000 or 1002 messages leave the
	 * type unchanged. bUpdate only drives a log line.
	 */
	public void onEventLocationInfo(Message msg) {

		
		boolean bUpdate = false;
	
		switch(msg.what)
		{
			case 1000:
			{
				Log.i(TAG, " ==========> EVENT_NETWORK_INFO");
				if(mApp.m_bGpsType == false && mApp.m_bLocationState == false)
				{
					// GPS가 아닌경우 네트워크 기반의 응답위치를 출력함.
					bUpdate = true;
					mApp.m_ilocType = 0;
				}
			}
			break;			
			case 1001:
			{
				Log.i(TAG, " ==========> EVENT_GPS_INFO");
				mApp.m_bGpsType = true;
				bUpdate = true;
				mApp.m_ilocType = 1;
			}
			break;
			case 1002:
			{
				mApp.m_bLocationState = true;
				Log.i(TAG, " ==========> EVENT_WPS_INFO");
				if(mApp.m_bGpsType == false){
					bUpdate = true;				
					mApp.m_ilocType = 2;
				}	
			}
			break;
		}
		
		if(bUpdate)
		{
			Log.i(TAG, " ==========> EVENT_UPDATE");
		}
		

	}

	public void onEventAppExit() {
		// When this activity is embedded in a parent, the dialog is built on the parent; otherwise
		// it is built on this activity.
		Context context = getParent();
		if( context == null ) context = this;
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle("종료"); 
		alert.setIcon(R.drawable.icon);
		alert.setMessage("종료 하시겠습니까?");
		
		alert.setPositiveButton(R.string.ok, 
				new DialogInterface.OnClickListener(){
			
				public void onClick(DialogInterface dialog, int whichButton){
					mApp.m_bAppExit = true;
					Intent intent = new Intent(QBaseActivity.this, QLoading.class);
					// CLEAR_TOP brings an existing QLoading forward and closes the activities
					// above it, and m_bAppExit is set before the start so QLoading can read it.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					QBaseActivity.this.startActivity(intent);
			}
		});

		alert.setNegativeButton(R.string.cancel, null);
		alert.show();	
	}
	public void setActivity(Class<?> cls) {
		mApp.setActivity(this, cls);
	}
	public Handler m_hEvent = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000:
			case 1001:
			case 1002:
				onEventLocationInfo(msg);
				break;
			case 4000:
				onEventSetService();
				break;
			}
		};
	};
}
