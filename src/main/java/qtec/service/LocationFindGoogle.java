/*
 * Runs two lookups against the geocoding web service and reports both to the caller's Handler.
 * find turns a latitude/longitude into an address: it stores the coordinates as Utils integers,
 * fetches JSON through GoogleTaskManager, and mResultHandler sends what 0 with the stored
 * coordinates and the first result's address. findPos works the other way: mPosHandler sends what
 * 1 with the first result's converted coordinates and address. A malformed URL produces -1; empty
 * results or unparsable JSON produce nothing. A later call replaces mSendHandler, so it also
 * redirects replies to an earlier call still running.
 */
package qtec.service;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qtec.common.Utils;
import qtec.http.Procedure;

@SuppressLint("HandlerLeak")
public class LocationFindGoogle {

	private static final String TAG = LocationFindGoogle.class.getSimpleName();
	private static final String MAPS_URL = System.getProperty("qtec.maps", "http://maps.googleapis.com");

	Handler mSendHandler;
	String mAddr;
	int mlat;
	int mlon;

	Handler mResultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				// msg.obj is the String body from GoogleTaskManager. An empty string throws
				// JSONException here, which is only printed, so the caller gets no reply.
				JSONArray arrjson = new JSONObject((String)msg.obj).getJSONArray("results");
				if(arrjson.length() > 0) {
						
					JSONObject obj = arrjson.getJSONObject(0);
					mAddr = obj.getString("formatted_address");

					// Removes the leading "대한민국 " text from the address before it is sent on.
					mAddr = mAddr.replace("대한민국 ", "");
						
					// arg1/arg2 repeat the coordinates stored by find, not values from the
					// response.
					Message m = mSendHandler.obtainMessage();
					m.what = 0;
					m.arg1 = mlat;
					m.arg2 = mlon;
					m.obj = mAddr;
					mSendHandler.sendMessage(m);
						
					log("Address : " + mAddr + "  lat :" + mlat + "  lon :" + mlon);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	Handler mPosHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try {
				JSONArray arrjson = new JSONObject((String)msg.obj).getJSONArray("results");
				if(arrjson.length() > 0) {
					JSONObject obj = arrjson.getJSONObject(0);
					String Addr = obj.getString("formatted_address");
					Addr = Addr.replace("대한민국 ", "");

					JSONObject obj2 = obj.getJSONObject("geometry");
					JSONObject obj3 = obj2.getJSONObject("location");
					int lat = Utils.getLatitude(obj3.getDouble("lat"));
					int lon = Utils.getLongitude(obj3.getDouble("lng"));					
					
					Message m = mSendHandler.obtainMessage();
					m.what = 1;
					m.arg1 = lat;
					m.arg2 = lon;
					m.obj = Addr;
					mSendHandler.sendMessage(m);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	public void find(Handler h, double la, double lo) {
		mlat = Utils.getLatitude(la);
		mlon = Utils.getLongitude(lo);

		mSendHandler = h;

		getLocation(String.valueOf(la), String.valueOf(lo));
	}

	private void getLocation(String lat, String lng) {
		try {
			String strUrl = MAPS_URL + "/maps/api/geocode/json?latlng=" + lat + "," + lng +"&sensor=false&language=ko";
			// urlEncode encodes only when there is exactly one '='. This URL has three, so it
			// comes back unchanged.
			strUrl = urlEncode(strUrl);
			URL url = new URL(strUrl);
			GoogleTaskManager tm = new GoogleTaskManager(Procedure.PROC_LOCATION_ADDRESS, mResultHandler);
			tm.execute(url);
		} catch (MalformedURLException e) {
			mSendHandler.sendEmptyMessage(-1);
			e.printStackTrace();
		}
	}
	
	private String urlEncode(String param){
		String[] datas = param.split("=");
		if(datas != null && datas.length == 2){
			try {
				// Everything after the single '=' is encoded, so "address=Main St" becomes
				// "address=Main+St". An address that itself contains '=' splits into more parts
				// and is sent unencoded.
				param = datas[0] + "=" + URLEncoder.encode(new String(datas[1].getBytes("UTF-8")));
			} catch (UnsupportedEncodingException e) {
				log("UrlEncode => " + param, e.getCause());
			}
		}
		return param;
	}

	public void findPos(Handler h, String addr)
	{		
		mSendHandler = h;

		getPos(addr);
	}
	
	private void getPos(String addr)
	{
		try {
			String strUrl = MAPS_URL + "/maps/api/geocode/json?sensor=true&language=ko&";
			// The prefix already ends with '&', so only the address parameter passes through
			// urlEncode.
			strUrl += urlEncode("address=" + addr);
			URL url = new URL(strUrl);
			GoogleTaskManager tm = new GoogleTaskManager(Procedure.PROC_GEOCODE_ADDRESS, mPosHandler);
			tm.execute(url);
		} catch (MalformedURLException e) {
			mSendHandler.sendEmptyMessage(-1);
			e.printStackTrace();
		}
	}

	public void log(String msg) {
		Log.i(TAG, msg);
	}
	
	public void log(String msg, Throwable t) {
		Log.e(TAG, msg, t);
	}
}
