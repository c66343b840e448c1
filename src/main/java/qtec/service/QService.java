/*
 * Keeps a LocationService running and restarts itself with a wake-up alarm. Creation registers it
 * with QAppMgr and starts location lookups. Each start command schedules a restart ten minutes
 * ahead. Destruction stops location updates and cancels the alarm only when QAppMgr reports the
 * app is exiting.
 */
package qtec.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Calendar;

import qtec.manager.QAppMgr;

public class QService extends Service {
	
	private static final int ALIVE_TIME = 1000 * 60 * 10; // 밀리초 * 초 * 분(10분)
	
	QAppMgr mApp;
	LocationService mLocationService;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		onInit();
	}

	private void onInit(){
		mApp = QAppMgr.getInstance();
		mApp.setService(this);
		mLocationService = new LocationService(this);
		mLocationService.onInit();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    setServiceAlarm();
		return START_STICKY;
	}
	
	private PendingIntent getServiceAlarm() {
    	Intent i = new Intent(this, QService.class);
    	return PendingIntent.getService(this, 0, i, 0);
    }
    
	private void setServiceAlarm(){
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
	    am.set(AlarmManager.RTC_WAKEUP,Calendar.getInstance().getTimeInMillis()+ALIVE_TIME,getServiceAlarm());
	}
	
	private void stopServiceAlarm() {
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		am.cancel(getServiceAlarm());
	}
    
	@Override
	public void onDestroy() {
		// Without QAppMgr the alarm is always cancelled; otherwise it stays set unless isExit is
		// true, and the alarm then starts the service again.
		boolean bKillProcess = true;
		
		if( mApp != null ) // 에플러케이션이 종료 되었나
			bKillProcess = mApp.isExit();
		
		if( bKillProcess ) // 타이머 종료
			stopServiceAlarm();
		
		if( mApp != null )
			mApp.setService(null);
		mLocationService.onStop();
		super.onDestroy();
	}
}
