/*
 * Lets the user pick a departure point on a Google map and hand it back to the calling activity as
 * a result. The camera center is tracked by a camera-change listener, converted into integer
 * coordinates and reverse-geocoded into a short address shown in a popup text view. Location fixes
 * from the map's my-location layer update the shared QObjMgr location data and move the camera on
 * the first fix, or when Wi-Fi comes on. A search button sends the stored position to a server
 * page, and the JSON reply arrives through SendHandler, is parsed into ListRider and is drawn as
 * markers.
 */
package qtec.Fivetwo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qtec.common.Utils;
import qtec.http.IHttpListener;
import qtec.http.Procedure;
import qtec.manager.QAppMgr;
import qtec.manager.QObjMgr;
import qtec.network.QHttpManager;
import qtec.object.DataLocate;
import qtec.object.ItemLocate;
import qtec.service.LocationFindGoogle;

public class MapSMemo extends FragmentActivity implements View.OnClickListener, IHttpListener {

	/**
	 * Id passed to showDialog and dismissDialog; onCreateDialog builds the progress dialog for it.
	 */
	public final static int DLG_PROGRESS = 1;
	public final static int SET_SMEMO = 2;

	static View v;

	ImageView mIvSetSmemo;
	TextView mTvPopupSmemo;

	GoogleMap mMap;
	LocationFindGoogle mLocationFindGoogle;
	Geocoder mGeo;
	WifiManager mWifiManager;

	/**
	 * Integer coordinates of the camera center, written by mCameraChangeListener; they stay 0
	 * until the first camera change and are returned as YPOS and XPOS.
	 */
	int mFindLat = 0;
	int mFindLon = 0;
	/**
	 * Riders parsed from the last search reply; cleared before each parse and read by MapSearch.
	 */
	Vector<QObjMgr.objRider> ListRider = new Vector<QObjMgr.objRider>(10);

	/**
	 * Address text for the device's own fix (mMySmemo) and for the camera center (mSetSmemo); only
	 * mSetSmemo is shown in the popup and confirmed in showDlgSetSMemo.
	 */
	String mMySmemo = "";
	String mSetSmemo = "";

	/**
	 * bCreate limits the first-fix camera move to one time; bWifiOn remembers the Wi-Fi state so
	 * that only an off-to-on change recenters the map.
	 */
	boolean bCreate = false;
	boolean bWifiOn = false;

	// [--- http variable ---]
	QHttpManager m_http;
	// [---]

	// [--- Application ---]
	QAppMgr mApp;
	QObjMgr mData;

	/**
	 * Receives replies from m_http; 3005 is the request code sent with the rider search in
	 * sendFindArroundRider, and any other code is ignored.
	 */
	Handler SendHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3005:
				RecvFindRider(msg);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_map_smemo);

		mLocationFindGoogle = new LocationFindGoogle();

		onInit();
	}

	/**
	 * initControl must run first because the later steps read mData and mWifiManager, which it
	 * assigns; a user-chosen location, if present, is then shown through moveMapMyPoint(true).
	 */
	private void onInit() {
		// 초기화
		initControl();
		// 맵 초기화
		initMap();

		// 사용자가 이동 좌표를 지정한 경우
		if (mData.Locate.itemLocateUser.isLocate())
			moveMapMyPoint(true);

		// WiFi 상태 확인
		bWifiOn = mWifiManager.isWifiEnabled();

		// 나의 위치 측위 시도
		mMap.setMyLocationEnabled(true);

	}

	private void initControl() {

		// [--- Application ---]
		mApp = QAppMgr.getInstance();
		mData = QObjMgr.getInstance();
		// [---]

		// [--- http ---]
		m_http = new QHttpManager();
		// [---]

		// WiFi Manager
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		// Geocoder 는 동기 모드이므로, 현재 화면과 객체 인스턴스를 넘긴다.
		mGeo = new Geocoder(this, Locale.KOREA);

		// 내 발신지 보기
		mTvPopupSmemo = (TextView) findViewById(R.id.tv_popup_smemo);

		// 선택된 지점 내소 지정
		mIvSetSmemo = (ImageView) findViewById(R.id.iv_set_smemo);
		mIvSetSmemo.setOnClickListener(this);
		findViewById(R.id.tv_map_init).setOnClickListener(this);
		findViewById(R.id.tv_map_sear).setOnClickListener(this);
	}

	/**
	 * The listeners registered here drive the screen: every camera move refreshes the chosen
	 * point, and each location fix refreshes the stored device location.
	 */
	private void initMap() {
		mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		mMap.setOnCameraChangeListener(mCameraChangeListener);
		mMap.getUiSettings().setMyLocationButtonEnabled(false); // Google Map
																// 기본 버튼 제거
		mMap.getUiSettings().setZoomControlsEnabled(false); // 맵 연결 시 Zoom
															// Control 제거

		// 최초 지역(Google Map 사용자 위치 사용)
		mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
			public void onMyLocationChange(Location location) {
				// Stores the fix as a network-type location with its accuracy truncated to whole
				// meters, then geocodes it into mMySmemo only, so the popup text is not touched.
				mData.Locate.setLocate(location, DataLocate.Type.Network, (int) location.getAccuracy());
				// 구글 API 를 이용하여 Location 얻기
				getAddressGeoCoding(true, location.getLatitude(), location.getLongitude());
				// 최초 진입 시 한번만 사용자의 위치로 이동하기 위한 변수
				if (bCreate == false && mData.Locate.itemLocateUser.isLocate() == false) {
					// 현재 위치 초기화를 한다.
					bCreate = true;
					// Runs only on the first fix and only when no user location was set; otherwise
					// the camera stays where onInit put it.
					moveMapMyPoint(false);
				}

				// WiFi 켜진 경우
				if (bWifiOn == false && mWifiManager.isWifiEnabled()) {
					// 최초 WiFi 가 켜졌을 때
					bWifiOn = true;
					// 현재 위치 초기화
					moveMapMyPoint(false);
				}
			}
		});

	}

	/**
	 * Registers this activity for callbacks from QAppMgr each time it returns to the foreground;
	 * onReceive returns without action for every procedure.
	 */
	@Override
	protected void onResume() {
		mApp.setHttpListener(this);
		super.onResume();
	}

	public void setSMemoPopupView(String smemo) {
		mTvPopupSmemo.setText(smemo);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.tv_map_init:
			showFindMyLocation();
			break;
		case R.id.tv_map_sear:
			sendFindArroundRider();

			break;
		case R.id.iv_set_smemo:
			// 이전 화면으로 발신지를 전송 함
			showDlgSetSMemo();
			break;
		}
	}

	/**
	 * Confirming returns the camera-center coordinates and address with RESULT_OK and closes the
	 * screen; cancelling leaves the screen open.
	 */
	public void showDlgSetSMemo() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("출발지 선택");

		alert.setMessage("출발지를 " + mSetSmemo + "로 확정하시겠습니까?");
		alert.setPositiveButton("확정", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent();
				// XPOS carries the longitude value and YPOS the latitude value, both in the
				// integer form produced in mCameraChangeListener.
				i.putExtra("XPOS", mFindLon);
				i.putExtra("YPOS", mFindLat);
				i.putExtra("SMEMO", mSetSmemo);
				setResult(RESULT_OK, i);
				finish();
			}
		});

		alert.setNegativeButton("취소", null);
		alert.show();
	}

	/**
	 * Without Wi-Fi, the user may ignore the hint and recenter anyway or open the Wi-Fi settings;
	 * in that case a recenter can follow later, when the location listener sees Wi-Fi switch on.
	 */
	public void showFindMyLocation() {
		if (mWifiManager.isWifiEnabled() == false) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("위치 정확도 안내");
			alert.setMessage("다음 기능을 켜서 위치의 정확도를 개선할 수 있습니다. \n - Wi-Fi");
			alert.setPositiveButton("무시", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					moveMapMyPoint(false);
				}
			});

			alert.setNegativeButton("설정", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
				}
			});

			alert.show();
		} else {
			moveMapMyPoint(false); // 현재 위치 초기화
		}

	}

	/**
	 * Needs location services and a stored device location; with services off it offers the
	 * location settings, and with no location it does nothing.
	 */
	public void sendFindArroundRider() {

		ItemLocate item = mData.Locate.itemLocate;

		if (Utils.isLocationEnable(this) == false) {
			// GPS 상태 설정이 활성화 되지 않았을 때 설정 창으로 연결
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("위치설정");
			builder.setMessage("위치 서비스가 꺼져있습니다. 위치 서비스를 켜세요");
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Utils.settingGps(MapSMemo.this);
				}
			});
			builder.setNegativeButton("닫기", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.show();
		} else if (item.getLocation() != null) {
			// 현재 좌표가 맵에 적용되어 있을 때 주변 기사 조회 실행
			showDialog(DLG_PROGRESS);

			// Sends integer coordinates, with the getServerLng value as xpos and the getServerLat
			// value as ypos.
			String url = String.format("version_1/FindArroundRider.aspx?customerid=%d&xpos=%d&ypos=%d", mApp.m_iCustomerID,
					mData.Locate.getLocation().getServerLng(), mData.Locate.getLocation().getServerLat());
			m_http.send(SendHandler, url, 3005);
		}

	}

	/**
	 * Dismisses the progress dialog first so it closes on every reply, including a null one; a
	 * null body leaves ListRider and the markers as they were.
	 */
	public void RecvFindRider(Message msg) {
		dismissDialog(DLG_PROGRESS);
		String Msg = (String) msg.obj;
		if (Msg != null) {
			try {
				// Cleared before parsing, so a JSONException partway through leaves only the
				// riders parsed so far, and no markers are redrawn.
				ListRider.clear();

				JSONArray jsonArr = new JSONObject(Msg).getJSONArray("Table");
				int index = jsonArr.length();

				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject obj = jsonArr.getJSONObject(i);

					QObjMgr.objRider item = new QObjMgr.objRider();
					item.m_strId = obj.getString("riderid");
					// The axes are swapped on storage: xpos goes to m_iYpos and ypos to m_iXpos,
					// so MapSearch reads m_iXpos as latitude, matching the request where the
					// latitude value went out as ypos.
					item.m_iYpos = obj.getInt("xpos"); // xpos 값이
														// Y 축
					item.m_iXpos = obj.getInt("ypos"); // ypos 값이
														// X 축

					ListRider.add(item);

				}
				// With an empty Table, the old markers stay on the map and only a toast is shown.
				if (index != 0)
					MapSearch();
				else
					Toast.makeText(this, "현재 주변에 기사가 없습니다.", Toast.LENGTH_LONG).show();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void MapSearch() {

		// Removes every marker, including those from the previous search, before drawing one azure
		// marker per rider.
		mMap.clear();
		MarkerOptions mark;

		for (QObjMgr.objRider item : ListRider) {

			LatLng latlng = new LatLng(Utils.getLatitude(item.m_iXpos), Utils.getLongitude(item.m_iYpos));
			mark = new MarkerOptions().position(latlng)
					.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
			mMap.addMarker(mark);
		}
	}

	/**
	 * bMyPoint chooses the target: true fills mMySmemo only, while false fills mSetSmemo and shows
	 * it in the popup. An empty result or an IOException leaves both strings unchanged, so the
	 * popup keeps the last address.
	 */
	public void getAddressGeoCoding(boolean bMyPoint, double lat, double lon) {
		try {
			// The Geocoder call is synchronous and blocks the calling thread; the maximum of 1
			// means only the best match is used.
			List<Address> locations = mGeo.getFromLocation(lat, lon, 1);
			if (locations.size() > 0) {
				String lev0, lev1, lev2, add;

				Address address = locations.get(0);
				lev0 = address.getLocality();
				lev1 = address.getThoroughfare();
				lev2 = address.getSubThoroughfare();

				// Missing address parts are left out.
				add = Utils.joinAddress(lev0, lev1, lev2);
				if (bMyPoint) {
					mMySmemo = add;
				} else {
					mSetSmemo = add;
					// 지정된 발신지 표시
					setSMemoPopupView(mSetSmemo);
				}
			}
		} catch (IOException e) {

		}
	}

	/**
	 * bUser true reads mData.Locate.getLocation(), and false reads itemLocate directly. The camera
	 * animates to that point at zoom 15, and the resulting camera change updates mFindLat,
	 * mFindLon and the popup address.
	 */
	public void moveMapMyPoint(boolean bUser) {

		ItemLocate item;
		item = (bUser == true) ? mData.Locate.getLocation() : mData.Locate.itemLocate;

		if (Utils.isLocationEnable(this) == false) {
			// GPS 상태 설정이 활성화 되지 않았을 때 설정 창으로 연결
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("위치설정");
			builder.setMessage("위치 서비스가 꺼져있습니다. 위치 서비스를 켜세요");
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Utils.settingGps(MapSMemo.this);
				}
			});
			builder.setNegativeButton("닫기", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.show();
		} else if (item.getLocation() != null) {

			double lat = item.getLocation().getLatitude();
			double lon = item.getLocation().getLongitude();

			LatLng latlng = new LatLng(lat, lon);

			CameraPosition cp = new CameraPosition.Builder().target(latlng) // Sets
																			// the
																			// center
																			// of
																			// the
																			// map
																			// to
																			// current
																			// location
					.zoom(15.0f) // Sets the zoom
					.build(); // Creates a CameraPosition from the builder

			mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cp)); // 현재
																			// 좌표로
																			// 이동

		}

	}

	// 카메라 이동 시 중심 좌표와 주소 갱신
	GoogleMap.OnCameraChangeListener mCameraChangeListener = new GoogleMap.OnCameraChangeListener() {
		// Runs after every camera movement, including the animation from moveMapMyPoint, so each
		// pan triggers a blocking geocoder lookup.
		public void onCameraChange(CameraPosition cameraPosition) {
			mFindLon = Utils.getLongitude(cameraPosition.target.longitude);
			mFindLat = Utils.getLatitude(cameraPosition.target.latitude);
			getAddressGeoCoding(false, cameraPosition.target.latitude, cameraPosition.target.longitude);
		}

	};

	/**
	 * Required by IHttpListener; every procedure falls into default and is ignored, while search
	 * replies come through SendHandler instead.
	 */
	@Override
	public void onReceive(Message msg, Procedure proc) {
		switch (proc) {
		default:
			return;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DLG_PROGRESS:
			// Indeterminate and cancelable, so the user can close it before the reply arrives;
			// RecvFindRider dismisses it when the reply comes in.
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.call_loading));
			progress.setIndeterminate(true);
			progress.setCancelable(true);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
}
