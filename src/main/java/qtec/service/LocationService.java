/*
 * Finds the device position for the app and turns it into an address. onInit seeds a shared list
 * in QObjMgr.Locate with each provider's last known fix, picks the best one, and asks the GPS,
 * network and passive providers for a fresh fix each. Every fix that arrives is added to the same
 * list and the best is chosen again. A chosen fix is stored with its accuracy, announced to
 * QAppMgr, and handed to LocationFindGoogle, whose address comes back through mHandler. onInit
 * must run before onStop, which uses the LocationManager that onInit sets.
 */
package qtec.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import qtec.http.Procedure;
import qtec.manager.QAppMgr;
import qtec.manager.QObjMgr;
import qtec.object.DataLocate.Type;

@SuppressLint("HandlerLeak")
public class LocationService{
	
	private final static String TAG = LocationService.class.getSimpleName();
	
	// 밀리초 * 초 * 분(2분)
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	/**
	 * Zero time and distance ask for every update. Each listener still removes itself after its
	 * first fix, and onStop removes those still waiting.
	 */
	private static final long MIN_TIME = 0;
	private static final float MIN_DISTANCE = 0;
	
	Context mContext;
	QAppMgr  mApp;
	QObjMgr  mData;
	
	/**
	 * Set only in onInit, so onStop called before onInit has no manager to work with.
	 */
	LocationManager mLocationManager;
	LocationFindGoogle mLocationFindGoogle;
	
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
			
			if( msg == null ){
				log("handleMessage ==> Message is Null");
				return;
			}
			
			String Address = (String)msg.obj;
			if( Address.length() == 0 )
				return;
			
			mData.Locate.setAddress(Address);
			sendEventMessage(Procedure.PROC_LOCATION_ADDRESS);
		 }
	};
	
	public LocationService( Context context ){
		mContext = context;
		mApp     = QAppMgr.getInstance();
		mData    = QObjMgr.getInstance();
		mLocationFindGoogle = new LocationFindGoogle();
	}
	
	public void onInit(){
		
		mLocationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);

		// A disabled network or GPS provider sets Locate.bNotEnableNetworkProvider to false; an
		// enabled one leaves the flag as it was.
		if( !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) )
			mData.Locate.bNotEnableNetworkProvider = false;
		
	     if(!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) )
	    	 mData.Locate.bNotEnableNetworkProvider = false;
	     
		// getLastKnownLocation may return null for a provider with no cached fix; such entries
		// stay in the list and setBetterLocation skips them.
		mData.Locate.ListLocation.add(getLastLocation(LocationManager.NETWORK_PROVIDER));
		mData.Locate.ListLocation.add(getLastLocation(LocationManager.GPS_PROVIDER));
		mData.Locate.ListLocation.add(getLastLocation(LocationManager.PASSIVE_PROVIDER));
		
		// The seed winner is tagged Network whichever provider it came from.
		setBetterLocation(Type.Network );
		
		// Requests start only after the seed pass, so each fresh fix competes against the cached
		// fixes already in the list.
		setFirstLocation(LocationManager.GPS_PROVIDER,mGPSListener);
		setFirstLocation(LocationManager.NETWORK_PROVIDER,mNetworkListener);
		setFirstLocation(LocationManager.PASSIVE_PROVIDER,mPassiveListener); 
	}
	
	public void onStop(){
		mLocationManager.removeUpdates(mGPSListener);
		mLocationManager.removeUpdates(mNetworkListener);
		mLocationManager.removeUpdates(mPassiveListener);
	}
	
	private Location getLastLocation( String locationProvider ){
		return mLocationManager.getLastKnownLocation(locationProvider);
	}
	
	private void setFirstLocation( String locationProvider, LocationListener listener ){
		mLocationManager.requestLocationUpdates(locationProvider, MIN_TIME, MIN_DISTANCE, listener);
	}
	
	/**
	 * Scans the whole list on each call, so the winner may be an older entry rather than the fix
	 * that triggered the call, and type comes from the caller, not from the winner's provider. The
	 * first non-null entry always replaces the null starting value, because isBetterLocation
	 * returns true when either side is null. A stored location blocks the update unless
	 * Locate.IsUpdateDistance accepts the winner; with no stored location the winner is taken at
	 * once.
	 */
	private void setBetterLocation( Type type ){
		
		Location BetterLocation = null;
		
		for(Location loc : mData.Locate.ListLocation ){
			
			if( loc == null )
				continue;
			
			if (isBetterLocation(loc,BetterLocation)) {
				BetterLocation = loc;
		    }
		}
		
		if( BetterLocation == null ){
			log("setBetterLocation => BetterLocation is Null" );
			return;
		}
		
		if( mData.Locate.getLocation().getLocation() != null 
				&& !mData.Locate.IsUpdateDistance(BetterLocation) ){
			log("setBetterLocation => Diff Better Location");
			return;
		}
		
		// The int cast cuts accuracy to whole metres, e.g. 23.8 becomes 23.
		mData.Locate.setLocate(BetterLocation, type,(int)BetterLocation.getAccuracy() );
		// The accuracy and the source reach every order as gpsacc and gpstype.
		mApp.m_iAcc = (int)BetterLocation.getAccuracy();
		// Gps raises event 1001 and Network 1000; a Passive winner raises no event but is still
		// stored and looked up.
		if( type == Type.Gps )
			mApp.setEventMessage(1001);
		else if( type == Type.Network )
			mApp.setEventMessage(1000);
		// The address result is delivered through mHandler, see handleMessage.
		mLocationFindGoogle.find(mHandler, BetterLocation.getLatitude(), BetterLocation.getLongitude() );
		log("setBetterLocation => Find Address");
	}
	
	/**
	 * Passes the procedure's ordinal as msg.what straight to QAppMgr.onReceive on the calling
	 * thread instead of queuing it.
	 */
	private void sendEventMessage( Procedure msgCode ){
		Message msg = Message.obtain();
		msg.what = msgCode.ordinal();
		mApp.onReceive(msg);
	}
	
	/**
	 * The fix is appended before the best-fix pass, so the list grows by one entry per fix
	 * received and nothing here removes entries. An exception is logged with its cause and does
	 * not stop later fixes from being handled.
	 */
	private void setLocationChanged( Location location, Type locatetype ){
		
		if( location == null ){
			log("LocationChanged => location is Null!");
			return;
		}
		
		try{
			String locateprovider = location.getProvider();
			mData.Locate.ListLocation.add(location);
			
			log("LocationChanged => Location Provider : "+locateprovider );
			setBetterLocation( locatetype );
		}catch( Exception e ){
			log("LocationChanged => Exception!", e.getCause() );
		}
	}
	
	/**
	 * Each listener handles one fix: it passes it on tagged with its own Type, then unregisters
	 * itself, so normally one fix per provider arrives after onInit.
	 */
	private LocationListener mGPSListener	= new LocationListener() {
		public void onStatusChanged(String provider, int status, Bundle extras) { }
		public void onProviderEnabled(String provider) {}
		public void onProviderDisabled(String provider) {}
		public void onLocationChanged(Location location) {
			// 위치 정보가 변경 되었을때 호출 된다.
			setLocationChanged(location,Type.Gps);
			mLocationManager.removeUpdates(mGPSListener);
		}
	};
	
	private LocationListener mNetworkListener	= new LocationListener() {
		public void onStatusChanged(String provider, int status, Bundle extras) { }
		public void onProviderEnabled(String provider) {}
		public void onProviderDisabled(String provider) {}
		public void onLocationChanged(Location location) {
			// 위치 정보가 변경 되었을때 호출 된다.
			setLocationChanged(location,Type.Network);
			mLocationManager.removeUpdates(mNetworkListener);
		}
	};
	
	private LocationListener mPassiveListener	= new LocationListener() {
		public void onStatusChanged(String provider, int status, Bundle extras) { }
		public void onProviderEnabled(String provider) {}
		public void onProviderDisabled(String provider) {}
		public void onLocationChanged(Location location) {
			// 위치 정보가 변경 되었을때 호출 된다.
			setLocationChanged(location,Type.Passive);
			mLocationManager.removeUpdates(mPassiveListener);
		}
	};


	/**
	 * Decides whether location should replace currentBestLocation, first by age and then by
	 * accuracy, where a smaller getAccuracy radius is better. Example with the new fix 30 s newer:
	 * at 40 m against 50 m, accuracyDelta is -10, so it wins; at 300 m against 50 m from the same
	 * provider, accuracyDelta is 250, above 200, so it loses.
	 */
	public boolean isBetterLocation(Location location, Location currentBestLocation) {
	    if (location == null || currentBestLocation == null) {
	        // 비교할 위치가 없으면 신규 위치가 더 나은 것으로 본다.
	        return true;
	    }
	
	    // 두 개 위치 간의 시간 차이를 체크한다.
	    long timeDelta = location.getTime() - currentBestLocation.getTime();
	    boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
	    boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
	    boolean isNewer = timeDelta > 0;
	
	    // 만일 새로운 기록이 2분 이상 최근이면 보다 나은 것으로 본다.
	    if (isSignificantlyNewer) {
	        return true;
	    // 만일 새로운 기록이 2분 이상 과거면 이전 것보다 나쁘다고 본다.
	    } else if (isSignificantlyOlder) {
	        return false;
	    }
	
	    // Check whether the new location fix is more or less accurate
	    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
	    boolean isLessAccurate = accuracyDelta > 0;
	    boolean isMoreAccurate = accuracyDelta < 0;
	    boolean isSignificantlyLessAccurate = accuracyDelta > 200;
	
	    // 둘 간의 프로바이더가 동일한지 체크한다.
	    
	    boolean isFromSameProvider = isSameProvider(location.getProvider(),
	            currentBestLocation.getProvider());
	
	    // Order matters: a more accurate fix wins at any age inside the two-minute window; a newer
	    // fix wins if not less accurate; a newer fix that is less accurate by at most 200 wins
	    // only from the same provider. Anything else loses, including equal time with equal
	    // accuracy.
	    if (isMoreAccurate) {
	        return true;
	    } else if (isNewer && !isLessAccurate) {
	        return true;
	    } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
	        return true;
	    }
	    return false;
	}
	
	/** 프로바이더가 동일한지 체크한다. */
	private boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}


	private void log(String msg) {
		Log.i(TAG, msg);
	}
	
	private void log(String msg, Throwable tr) {
		Log.e(TAG, msg, tr);
	}
}
