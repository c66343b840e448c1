/*
 * Android screen that collects a pickup point, a three-level destination and a call count, then
 * sends one order insert request. Pickup text comes from geocoding the current fix when Wi-Fi is
 * on, otherwise from a location the user picked, or from the map screen's result. Destination
 * choices load in a cascade: level 0 is fetched at start, and picking an item fetches the next
 * level, with replies routed through mHandler by message code into paired list and adapter fields.
 * Location lists go through QHttpManager and mHandler, while the order goes through HttpManager
 * and comes back in onReceive, which onResume registers. A non-empty order reply starts
 * OrderCheckService and closes the screen three seconds later.
 */
package qtec.Fivetwo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qtec.common.Utils;
import qtec.http.HttpManager;
import qtec.http.IHttpListener;
import qtec.http.Procedure;
import qtec.manager.QAppMgr;
import qtec.manager.QObjMgr;
import qtec.network.QHttpManager;
import qtec.service.OrderCheckService;

public class OrderRequest extends QBaseActivity implements View.OnClickListener, IHttpListener{
	QAppMgr mApp;
	QObjMgr mData;
	HttpManager mHttp;
	Geocoder mGeo;
	QHttpManager m_http;
	LinearLayout mLlyCallCount,mLlySMemo;
	TextView mTvCallCount, mTvSMemo;
	Spinner mSpDMemo0, mSpDMemo1, mSpDMemo2;
	ImageView mIvSMemo;

	/**
	 * Id for the single progress dialog, shown by every request in this screen and dismissed by
	 * the location replies or a failed order reply.
	 */
	public final int DLG_PROGRESS = 1;
	public final int ORDER_REQUEST_FINISH = 10;
	
	/**
	 * Gate against double orders: sendRequest clears it, and only the ie_OrderInsert2 reply in
	 * onReceive sets it again.
	 */
	public Boolean orderCheck = true;
	
	/**
	 * Each Vector runs parallel to the ArrayList of the same level below: index i of both is the
	 * item shown at spinner position i, which lets the spinner listeners turn a position into a
	 * location ID. Levels 1 and 2 have a "<선택>" placeholder at index 0.
	 */
	Vector<QObjMgr.objLocation> mListLoc0 = new Vector<QObjMgr.objLocation>(10);
	Vector<QObjMgr.objLocation> mListLoc1 = new Vector<QObjMgr.objLocation>(10);
	Vector<QObjMgr.objLocation> mListLoc2 = new Vector<QObjMgr.objLocation>(10);
	
	ArrayList<String> mArrLoc0 = new ArrayList<String>();
	ArrayList<String> mArrLoc1 = new ArrayList<String>();
	ArrayList<String> mArrLoc2 = new ArrayList<String>();
	/**
	 * Kept in 1..10 by callCount; CallCountDlg sets it from the chosen row instead.
	 */
	int mCallCount = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_order_request);
        init();
    }

	public void init() {
		mApp = QAppMgr.getInstance();
		mData = QObjMgr.getInstance();
		m_http = new QHttpManager();
		mHttp = HttpManager.getInstance();

		// The Korean locale makes the geocoder return address parts in Korean, which getAddress
		// joins into the pickup text.
		mGeo = new Geocoder(this, Locale.KOREA);

		mLlySMemo = (LinearLayout) findViewById(R.id.lly_smemo);
		mTvSMemo = (TextView) findViewById(R.id.tv_smemo);
		mIvSMemo = (ImageView) findViewById(R.id.iv_smemo);

		mLlyCallCount = (LinearLayout) findViewById(R.id.lly_callcount);
		mTvCallCount = (TextView) findViewById(R.id.tv_callcount);

		mSpDMemo0 = (Spinner) findViewById(R.id.sp_dmemo1);
		mSpDMemo1 = (Spinner) findViewById(R.id.sp_dmemo2);
		mSpDMemo2 = (Spinner) findViewById(R.id.sp_dmemo3);


		findViewById(R.id.ib_detail_request).setOnClickListener(this);
		findViewById(R.id.ib_detail_cancel).setOnClickListener(this);
		findViewById(R.id.ibtn_mapview_back).setOnClickListener(this);
		findViewById(R.id.ibtn_mapview_call).setOnClickListener(this);
		findViewById(R.id.btn_callcount_minus).setOnClickListener(this);
		findViewById(R.id.btn_callcount_plus).setOnClickListener(this);

		mIvSMemo.setOnClickListener(this);
		mLlySMemo.setOnClickListener(this);
		mLlyCallCount.setOnClickListener(this);

		// Listeners are attached before any list loads, so the first adapter set by a reply
		// already cascades to the next level.
		initSpinner();
		initSmemo();
		// Runs last because it shows the progress dialog, which the level 0 reply in
		// RecvLocationLev dismisses.
		sendLocationLev0();
	}

	public void initSpinner() {

		// Setting a new adapter makes the spinner select position 0 and fire this, so loading
		// level 0 automatically requests level 1 for its first item. The position indexes
		// mListLoc0 directly, because level 0 has no placeholder.
		mSpDMemo0.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				QObjMgr.objLocation item = mListLoc0.get(position);
				sendLocationLev1(item.m_nID);
			}
			@Override public void onNothingSelected(AdapterView<?> parent) {}
		});

		// Position 0 here is the placeholder with ID -1, and choosing it still requests level 2
		// with that ID. Level 2 has no listener, being the last level.
		mSpDMemo1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				QObjMgr.objLocation item = mListLoc1.get(position);
				sendLocationLev2(item.m_nID);
			}
			@Override public void onNothingSelected(AdapterView<?> parent) {}
		});
	}

	/**
	 * Decides the pickup label in three cases: no location fix shows a dialog leading to GPS
	 * settings, Wi-Fi on uses the geocoded address, and Wi-Fi off uses the user-picked location or
	 * a prompt to pick one on the map. It runs again from onReceive for PROC_LOCATION_ADDRESS.
	 */
	public void initSmemo() {
		if(mData.Locate.getLocation().getLocation() == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("위치설정");
			builder.setMessage("위치 서비스가 꺼져있습니다. 위치 서비스를 켜세요");
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Utils.settingGps(OrderRequest.this);
				}
			});
			builder.setNegativeButton("닫기", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {}});
			builder.show();
		}
		else {
			WifiManager mWifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
			if(mWifiManager.isWifiEnabled()) {
				String add = getAddress(mData.Locate.getLocation().getLocation().getLatitude(), mData.Locate.getLocation().getLocation().getLongitude());
				// An empty geocode result clears the label and leaves itemLocate unchanged, so
				// checkSMemo sees whatever text it already held.
				if(add.length() > 0) {
					mTvSMemo.setText(add + " 부근");
					mData.Locate.itemLocate.setText(add);
				}
				else {
					mTvSMemo.setText(add);
				}
			}
			else {
				if(!mData.Locate.itemLocateUser.isLocate()) {
					mTvSMemo.setText("지도에서 위치 선택");
				}
				else {
					mTvSMemo.setText(mData.Locate.itemLocateUser.getText());
				}
			}			
		}
	}
	
	/**
	 * Returns "" when the geocoder throws IOException or finds no address. Missing address parts
	 * are left out.
	 */
	public String getAddress(double lat, double lon) {
		String geoAdd = "";
		try {
			List<Address> locations = mGeo.getFromLocation(lat, lon, 1);
			if(locations.size() > 0) {
				Address address = locations.get(0);
				String lev0 = address.getLocality();
				String lev1 = address.getThoroughfare();
				String lev2 = address.getSubThoroughfare();
				geoAdd = Utils.joinAddress(lev0, lev1, lev2);
			}
		} catch (IOException e) {
		}
		return geoAdd;
	}
	
	@Override
	protected void onResume() {
		// Registers this screen each time it resumes, so HttpManager replies such as the order
		// result reach onReceive.
		mApp.m_Activity.setActivity(this.getClass());
		mApp.setHttpListener(this);
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibtn_mapview_back:
		case R.id.ib_detail_cancel:
			finish();
			break;
		case R.id.ibtn_mapview_call:
			ActionCall();
			break;
		case R.id.lly_smemo:
		case R.id.tv_smemo:
		case R.id.iv_smemo:
			startMapSMemo();
			break;
		case R.id.lly_callcount:
		case R.id.tv_callcount:
			CallCountDlg();
			break;
		case R.id.btn_callcount_minus:
			callCount(-1);
			break;
		case R.id.btn_callcount_plus:
			callCount(1);
			break;
		case R.id.ib_detail_request:
			onDlgRequest();
			break;
		}
	}
	
	/**
	 * Adds the step, then clamps the result to 1..10. For example, 10 + 1 = 11 becomes 10, and 1 -
	 * 1 = 0 becomes 1.
	 */
	public void callCount(int cnt) {
		mCallCount = mCallCount + cnt;
		if(mCallCount < 1) {
			mCallCount = 1;
		}
		else if(mCallCount > 10) {
			mCallCount = 10;
		}
		mTvCallCount.setText(mCallCount + "콜");
	}
	
	public void startMapSMemo() {
		Intent mapView = new Intent(this, MapSMemo.class);
		// Request code 2 is the only code onActivityResult handles.
		startActivityForResult(mapView, 2);
	}
	
	public void ActionCall() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.info);
		builder.setMessage("콜센터로 연결하시겠습니까?");
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.link, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The call log goes out with message code 0, which mHandler has no case for, so
				// its reply is ignored. The dial proceeds without waiting for it.
				SendCall();
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mApp.m_strCallNum));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				OrderRequest.this.startActivity(intent);
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.create().show();
	}
	
	public void onDlgRequest() {
		// Without pickup text, the user is sent toward the map instead of seeing the confirm
		// dialog.
		if(!checkSMemo()) {
			onDlgSMemo();
		}
		else {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("대리운전요청");
		builder.setMessage("대리운전을 요청하시겠습니까?");
		builder.setCancelable(false);
		builder.setPositiveButton("요청", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				sendRequest();
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.create().show();
		}
	}
	
	public void onDlgSMemo() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("출발지 선택");
		builder.setMessage("출발지가 없습니다\n지도에서 출발지를 선택하신 후 다시 시도해주세요.");
		builder.setCancelable(false);
		builder.setPositiveButton("지도이동", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int whichButton) {startMapSMemo();}});
		builder.setNegativeButton("닫기", null);
		builder.create().show();
	}

	/**
	 * An empty pickup text means no start point is set yet.
	 */
	public boolean checkSMemo() {
		String sMemo = mData.Locate.getLocation().getText();
		if(sMemo.length() == 0) {
			return false;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled, so cancelling the map leaves the current pickup unchanged.
		if(resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case 2: onRequestSetSMemo(data); super.onActivityResult(requestCode, resultCode, data); break;
			}
		}
	}

	/**
	 * Reads the map result's integer YPOS and XPOS (0 when missing), turns them into degrees with
	 * Utils, and stores them with the SMEMO text as the user location. That user location is what
	 * later order requests send.
	 */
	private void onRequestSetSMemo(Intent data) {
		Location location = new Location("setSMemo");
		int nlat = data.getIntExtra("YPOS", 0);
		int nlon = data.getIntExtra("XPOS", 0);
		
		double lat = Utils.getLatitude(nlat);
		double lon = Utils.getLongitude(nlon);
		
		String smemo = data.getStringExtra("SMEMO");
		location.setLatitude(lat);
		location.setLongitude(lon);
		mData.Locate.setLocateUser(location, smemo);
		
		mTvSMemo.setText(smemo + " 부근");
	}

	public void CallCountDlg() {
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("원하시는 콜수를 선택하시면 됩니다.");
		alert.setItems(R.array.callcount, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Row index 0 maps to 1 call, index 1 to 2 calls, and so on.
				mCallCount = which + 1;
				mTvCallCount.setText(mCallCount + "콜");
			}
		});
		alert.show();
	}
	
	public void SendCall() {
		String url = String.format("version_1/CallLog.aspx?phone=%s", mApp.m_strNum);
		m_http.send(mHandler, url, 0);
	}
	
	public void sendRequest() {
		// A second tap while an order is in flight does nothing until onReceive reopens the gate.
		if(orderCheck == true){
			orderCheck = false;
			showDialog(DLG_PROGRESS);

			String[] arrDMemo = { "", "", "" };
			arrDMemo[0] = (String) mSpDMemo0.getSelectedItem();
			arrDMemo[1] = (String) mSpDMemo1.getSelectedItem();
			arrDMemo[2] = (String) mSpDMemo2.getSelectedItem();
			int[] arrDPosition = { mSpDMemo0.getSelectedItemPosition(), mSpDMemo1.getSelectedItemPosition(), mSpDMemo2.getSelectedItemPosition() };
			String dMemo = "";
			// Lower levels are only appended when something other than "<선택>" is picked
			for (int i = 0; i < arrDPosition.length; i++) {
				int position = arrDPosition[i];
				String memo = arrDMemo[i];
				if (i != 0 && position == 0)
					continue;
				dMemo = dMemo + (i != 0 ? " " : "") + memo;
			}

			// Every parameter is a "key=value" string. Coordinates and pickup text come from the
			// same location object that checkSMemo tested.
			mHttp.send(Procedure.ie_OrderInsert2,
					true,
					"appcode="+QHttpManager.APP_CODE,
					"customerid="+mApp.m_iCustomerID,
					"phone="+mApp.m_strNum,
					"xpos="+mData.Locate.getLocation().getServerLng(),
					"ypos="+mData.Locate.getLocation().getServerLat(),
					"smemo="+mData.Locate.getLocation().getText(),
					"dmemo="+dMemo,
					"gpstype="+mApp.m_ilocType,
					"gpsacc="+mApp.m_iAcc,
					"callcount="+mCallCount);
		}	
	}

	/**
	 * Message codes 3010, 3013 and 3014 tell mHandler which level's lists and spinner a reply
	 * fills.
	 */
	public void sendLocationLev0() {
		showDialog(DLG_PROGRESS);
		String url = "version_1/GetLocateLev0.aspx?";
		m_http.send(mHandler, url, 3010);
	}

	public void sendLocationLev1(int _parentid) {
		showDialog(DLG_PROGRESS);
		String url = String.format("version_1/GetLocateLev1.aspx?parentid=%d", _parentid);
		m_http.send(mHandler, url, 3013);
	}

	public void sendLocationLev2(int _parentid) {
		showDialog(DLG_PROGRESS);
		String url = String.format("version_1/GetLocateLev2.aspx?parentid=%d", _parentid);
		m_http.send(mHandler, url, 3014);
	}

	/**
	 * On success, the progress dialog stays up until the 3015 message finishes the screen. A null
	 * result also throws on length() and is caught the same way.
	 */
	public void RecvRequestInfo(Message msg) {
		final String result = (String) msg.obj;
		try {
			mApp.m_bCallState = true;

			// Any non-empty response counts as a placed order. The call state is set before this
			// check, even for an empty response, which throws here and closes the progress dialog.
			int index = result.length();
			if (index != 0) {
				// One second of vibration confirms the order. The reset mApp fields and the
				// started OrderCheckService then carry on after this screen closes.
				Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
				vibrator.vibrate(1000);
				mApp.m_strDAddr = "";
				mApp.m_strCallCount = "";
				mApp.m_bMainState = false;
				
				Intent intent = new Intent(this, OrderCheckService.class);				
				startService(intent);
				mHandler.sendEmptyMessageDelayed(3015, 3000);
			}
		} catch (Exception e) { dismissDialog(DLG_PROGRESS); }
	}

	/**
	 * Dismisses the progress dialog first, so every reply closes it. A null result keeps the old
	 * lists but still rebuilds the adapter.
	 */
	public void RecvLocationLev(Message msg, Vector<QObjMgr.objLocation> listLoc, ArrayList<String> arr, Spinner spinner) {
		dismissDialog(DLG_PROGRESS);
		String result = (String) msg.obj;
		if(result != null) {
			listLoc.clear();
			arr.clear();
			
			// Only levels 1 and 2 get the placeholder. For example, two rows in a level 1 reply
			// give three entries: "<선택>" (ID -1), row 1 and row 2.
			if(msg.what != 3010) {
				QObjMgr.objLocation item = new QObjMgr.objLocation();
				item.m_nID = -1;
				item.m_strName = "<선택>";
				item.m_strXPOS = "0";
				item.m_strYPOS = "0";
				listLoc.add(item);
				arr.add(item.m_strName);
			}
			
			try {
				JSONObject objJson = new JSONObject(result);
				JSONArray jsonArr = objJson.getJSONArray("Table");
				for(int i = 0; i < jsonArr.length(); i++) {
					QObjMgr.objLocation item = new QObjMgr.objLocation();
					JSONObject obj = jsonArr.getJSONObject(i);
					item.m_nID = obj.getInt("LOCATEID");
					item.m_strName = obj.getString("NAME");
					item.m_strXPOS = obj.getString("XPOS");
					item.m_strYPOS = obj.getString("YPOS");
					listLoc.add(item);
					arr.add(item.m_strName);
				}
			} catch (JSONException e) {}
		}
		// Setting the adapter resets the selection to position 0, which through the listeners
		// reloads the levels below.
		setSpinner(spinner, arr);
	}

	public void setSpinner(Spinner spinner, ArrayList<String> arr) {
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, arr);
		spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinner.setAdapter(spinnerArrayAdapter);
	}
	
	/**
	 * Created as a field on the main thread, so its messages run on the UI thread and may touch
	 * views.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3003:
				RecvRequestInfo(msg);
				break;
			case 3010:
				RecvLocationLev(msg, mListLoc0, mArrLoc0, mSpDMemo0);
				break;
			case 3013:
				RecvLocationLev(msg, mListLoc1, mArrLoc1, mSpDMemo1);
				break;
			case 3014:
				RecvLocationLev(msg, mListLoc2, mArrLoc2, mSpDMemo2);
				break;
			case 3015:
				// Close the screen after the order was placed
				OrderRequest.this.finish();
				break;
			}
		};
	};

	/**
	 * The Activity creates this dialog once per id and reuses it on later showDialog calls. Being
	 * cancelable lets the user back out of a slow request.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DLG_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.call_loading));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public void onReceive(Message msg, Procedure proc) {
		switch(proc) {
		case PROC_LOCATION_ADDRESS:
			initSmemo();
			break;
		case ie_OrderInsert2:
			// The gate reopens before the reply is examined, so a failed or empty reply also
			// allows a new attempt.
			orderCheck = true;
			RecvRequestInfo(msg);
			break;
		}
	}
}
