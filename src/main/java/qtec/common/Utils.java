/*
 * Static helpers that convert coordinates to and from offset micro-degree integers, URL-encode
 * text, and check or open the device location settings.
 */
package qtec.common;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Utils {
	
	/**
	 * Subtracts a base of 33 degrees, scales by one million and truncates toward zero, so 35.5
	 * gives about 2500000. Latitudes below 33 give negative values.
	 */
	public static int getLatitude(double lat){//위도변환
		return (int)((lat-33) * 1000000);
	}
	
	public static int getLongitude(double lon){//경도변환
		return (int)((lon-125) * 1000000);
	}
	
	/**
	 * Inverse of the double version: 2500000 gives 2.5 + 33 = 35.5. Precision is limited to the
	 * truncated micro-degree.
	 */
	public static double getLatitude(int nY){
		return ((double)nY / (1000 * 1000)) + 33;
	}
	
	public static double getLongitude(int nX){
		return ((double)nX / (1000 * 1000)) + 125;
	}
	
	/**
	 * Joins the address parts that are not null with single spaces, e.g. ("대구", null, "삼덕동")
	 * gives "대구 삼덕동".
	 */
	public static String joinAddress(String... parts){
		String add = "";
		for (String part : parts)
			if (part != null) add += (add.length() == 0 ? "" : " ") + part;
		return add;
	}
	
	/**
	 * A null input returns the empty string. The text is turned into UTF-8 bytes, rebuilt with the
	 * platform default charset, and then passed to the one-argument encode.
	 */
	public static String enCode(String str)
	{
		String rResult = "";
		try {
			if(str != null){
				rResult = URLEncoder.encode(new String(str.getBytes("UTF-8")));
			}
		} catch (UnsupportedEncodingException e) {
		}
		return rResult;
	}
	
	public static boolean isGps(Context context){	//gps사용 유무
		LocationManager locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		
		return locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	
	public static void settingGps(Context context)
	{
		
        Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);  

        // The new-task flag lets a context that is not an activity start the settings screen.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(i);	//gps세팅창 오픈

	}
	
	/**
	 * Starts from two providers and subtracts one for each disabled provider, so the result is
	 * true when GPS or network location is on.
	 */
	public static boolean isLocationEnable(Context context) //GPS, NetWork 사용유무
	{
		int cntEnable = 2;

		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		boolean isNetworkEnable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		boolean isGpsEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		
		if(!isNetworkEnable)
			cntEnable--;
		if(!isGpsEnable)
			cntEnable--;

		return cntEnable!=0;
	}
}
