/*
 * Shows a map screen for placing a call request. It centers the map on the device's located
 * address and marks it, can search for nearby riders and plot them, and offers a phone call, a
 * call-count choice, an address change and an order request. onCreate runs onInit, which loads the
 * shared singletons, wires the clicks, configures the map and adds the marker overlay. onResume
 * then takes in an address picked on another screen, finishes, or re-centers through
 * onSetLocateData. Network replies arrive on SendHandler keyed by msg.what, and while no address
 * is known yet, AddressThread polls and re-enters onSetLocateData on the UI thread.
 */
package qtec.Fivetwo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qtec.common.Utils;
import qtec.manager.QAppMgr;
import qtec.manager.QObjMgr;
import qtec.mapviewball.MyItemizedOverlay;
import qtec.network.QHttpManager;

public class QCallView extends MapActivity implements View.OnClickListener {
	/**
	 * Dialog ids for onCreateDialog: DLG_PROGRESS covers the rider search, DLG_PROGRESS2 covers
	 * waiting for the address.
	 */
	public static final int DLG_PROGRESS = 1;
	public static final int DLG_PROGRESS2 = 2;
	/**
	 * Applied only once, in onInitMapView; later centering keeps the current zoom.
	 */
	public static int DEFAULT_ZOOM_LEVEL = 17;
	QAppMgr mApp;
	QObjMgr mData;
	
	TextView mTvDMemo;	// 요청 장소 메모
	TextView mTvCallCount;
	QHttpManager m_http;
    MapView 	mMapView;
    MapController mMC;  
    OverlayItem mMyPointOverlay;
    GeoPoint mGeoPoint;
    String mAddress;
	/**
	 * True only while mAddress is non-empty; MoveOverlay.draw reads it to decide whether to paint
	 * the marker.
	 */
	public Boolean mAddressFind = false;
	List<Overlay> mapOverlays;
    MyItemizedOverlay itemizedOverlay;
    /**
     * Cleared and refilled by each rider search reply, then read by MapSearch; the initial
     * capacity of 10 grows as needed.
     */
    Vector<QObjMgr.objRider> ListRider = new Vector<QObjMgr.objRider>(10);

    
	public void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_mapview);

		onInit();
	}
	
	/**
	 * Order matters: onInitView reads mApp set by onInitData, and initOverlay needs mMapView set
	 * by onInitMapView.
	 */
	public void onInit() {
		onInitData();
		onInitView();
		onInitMapView();
	    
		initOverlay();
	}
	
	public void onInitData() {
		mApp = QAppMgr.getInstance();
		mData = QObjMgr.getInstance();
		m_http = new QHttpManager(); 
	}

	public void onInitView() {
		findViewById(R.id.ibtn_mapview_back).setOnClickListener(this);
		findViewById(R.id.ibtn_mapview_call).setOnClickListener(this);
		findViewById(R.id.tv_map_init).setOnClickListener(this);
		findViewById(R.id.tv_map_sear).setOnClickListener(this);
		findViewById(R.id.linearLayout3).setOnClickListener(this);
		findViewById(R.id.lly_mapview_callcount).setOnClickListener(this);
		findViewById(R.id.btn_map_request).setOnClickListener(this);

		mTvDMemo = (TextView) findViewById(R.id.tv_mapview_addr);
		mTvCallCount = (TextView) findViewById(R.id.tv_mapview_callcount);
		
		// Resets the count to one on every creation, matching CallCountDlg where list index 0
		// means "1".
		mApp.m_strCallCount = "1";
		mTvCallCount.setText(mApp.m_strCallCount );
	} 
	
	public void onInitMapView() {
		mMapView = (MapView) findViewById(R.id.map_view);
		mMapView.setSatellite(false);
		mMapView.setStreetView(false);
		mMapView.displayZoomControls(true);
		mMC = mMapView.getController();
		mMC.setZoom(DEFAULT_ZOOM_LEVEL);
	}
	
	private void initOverlay() {
    	List<Overlay> listOfOverlays = mMapView.getOverlays();
		listOfOverlays.add(new MoveOverlay());
	}
	/**
	 * Draws the located-address marker centered on mGeoPoint, with mAddress written below it.
	 */
	class MoveOverlay extends Overlay {

	    int m_nPrevAction = 0;
		Bitmap bitmap;
		Paint textPaint;
		Point center;
		int width;
		int height;
		@Override
		public boolean draw(Canvas canvas, MapView mapView,
				boolean shadow, long when) {
	        super.draw(canvas, mapView, false);
	        
			// The bitmap doubles as the first-draw flag, so the paint, point and bitmap are built
			// once and reused.
			if(bitmap == null) {
				center = new Point();

				textPaint = new Paint();
				textPaint.setAntiAlias(true);
				textPaint.setColor(Color.BLACK);
				textPaint.setStyle(Paint.Style.STROKE);
				textPaint.setTextAlign(Paint.Align.CENTER);
				textPaint.setTextSize(20);
				// This later setColor wins, so the text is drawn red.
				textPaint.setColor(Color.RED);
				textPaint.setTypeface(Typeface.DEFAULT_BOLD);

				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.index_point);
				width = bitmap.getWidth();
				height = bitmap.getHeight();
			}

			if(mAddressFind) {
	            Projection projection = mMapView.getProjection();
				
				// toPixels writes the screen position into the reused center point; a 40x60 bitmap
				// at (240,400) is drawn from (220,370), and the text baseline sits 80 px lower.
				projection.toPixels(mGeoPoint, center);
				canvas.drawBitmap(bitmap, center.x-width/2, center.y-height/2, null);
				canvas.drawText(mAddress, center.x, center.y+80, textPaint);
				
			}
		
	        // Returning true asks the map to draw again right away, so changes to mGeoPoint and
	        // mAddressFind show up without an explicit invalidate.
	        return true;
		}
	}
	
	@Override
	protected void onResume() {
		// SetDMemo sets this flag before opening QAddrFindView; on return, the search result is
		// copied into mDAddr and shown, then mSearch is replaced so the same result is not applied
		// twice.
		if(mApp.m_bCallAddrState){			
			mApp.m_bCallAddrState = false; 
			
			mApp.mDAddr.m_nID = mApp.mObj.mSearch.m_nID;
			mApp.mDAddr.m_strXPOS = mApp.mObj.mSearch.m_strXPOS;
			mApp.mDAddr.m_strYPOS = mApp.mObj.mSearch.m_strYPOS;
			mApp.mDAddr.m_strAddr = mApp.mObj.mSearch.m_strAddr;
			mTvDMemo.setText(mApp.mDAddr.m_strAddr);

			mApp.mObj.mSearch = new QObjMgr.objLocation();	
		}
		// When another screen has set m_bCallState, the screen closes instead of relocating.
		if(mApp.m_bCallState){
			mApp.m_bCallState = false;
			this.finish();
		} else
			onSetLocateData();
		
		super.onResume();
	}

	/**
	 * If the shared location has text, its coordinates are used and the marker is enabled;
	 * otherwise the fixed default coordinates stay, and either the GPS prompt opens or
	 * AddressThread starts and calls back here once text appears. Either way the map is centered
	 * on the result.
	 */
	public void onSetLocateData() {
		
		mAddressFind = true;
		double lat, lon;
		lat = 35.866146;
		lon = 128.594319;
		
		mAddress = mData.Locate.getLocation().getText();
		if(mAddress.equals(""))
			mAddressFind = false;
		if(mAddressFind) {
			lat = mData.Locate.getLocation().getLocation().getLatitude();
			lon = mData.Locate.getLocation().getLocation().getLongitude();
		} else {

			if(!Utils.isGps(this)) {
				Toast.makeText(QCallView.this, "위치를 불러 올 수 없습니다.", Toast.LENGTH_LONG).show();
				showGpsDlg();
			} else {
				showDialog(DLG_PROGRESS2);
				new AddressThread().start();				
			}
		}
		
		// GeoPoint takes microdegrees, so 35.866146 becomes 35866146 after the cast truncates.
		mGeoPoint = new GeoPoint((int)(lat*1E6), (int)(lon*1E6));

		onMoveMap(mGeoPoint, mAddress);
	}
	
	/**
	 * Only moves the center; the zoom level is left as it is.
	 */
	public void onMoveMap(GeoPoint geoPoint, String sMemo) {
        mMC.setCenter(geoPoint);
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_map_init:
				onSetLocateData();
				break;
			case R.id.tv_map_sear:
				sendFindArroundRider();
				break;
			case R.id.linearLayout3:
				SetDMemo();
				break;
			case R.id.ibtn_mapview_back:
				this.finish();
				break;
			case R.id.ibtn_mapview_call:
				ActionCall();
				break;
			case R.id.lly_mapview_callcount:
				CallCountDlg();
				break;
			case R.id.btn_map_request:
				SendReq();
				break;
		}
	}

	/**
	 * Asks for confirmation first; the positive button logs the call through SendCall, then dials
	 * m_strCallNum with ACTION_CALL, which needs the CALL_PHONE permission.
	 */
	public void ActionCall() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.info);
		builder.setMessage("콜센터로 연결하시겠습니까?");
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.link, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				SendCall();
				//콜정보 전송하고 
				Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+mApp.m_strCallNum));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		
		builder.create().show();
	}

	public void SetDMemo() {
		// onResume reads this flag when the address screen returns here.
		mApp.m_bCallAddrState = true;		
		Intent intent = new Intent(this, QAddrFindView.class);
		startActivity(intent);
	}

	public void SendReq() {
		Intent intent = new Intent(this, QOrderDetail.class);
		startActivity(intent);
	}
	public void CallCountDlg() {
	     
	    AlertDialog.Builder alert = new AlertDialog.Builder(this);
	 
	    alert.setTitle("원하시는 콜수를 선택하시면 됩니다.");
	 
	   //리스트 항목 출력
	    alert.setItems(R.array.callcount, new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
	    	// which is the zero-based index into R.array.callcount, so the first item gives "1".
	    	mApp.m_strCallCount = String.valueOf(which+1);
	    	mTvCallCount.setText(mApp.m_strCallCount);
	  // 'which' argument contains index position of selected item
		    }
		});
		alert.show();
	}	
	
	public void SendCall() {
		String url = String.format("version_1/CallLog.aspx?phone=%s", mApp.m_strNum);
		m_http.send(SendHandler  , url, 0);
	}	

	public void sendFindArroundRider() {
		// The progress dialog opens before the check; it is closed either in the else branch below
		// or in RecvFindRider.
		showDialog(DLG_PROGRESS);
		if(mData.Locate.getLocation().isLocate()){
			// Server coordinates are sent as integers through %d, with the longitude as xpos and
			// the latitude as ypos.
			String url = String.format("version_1/FindArroundRider.aspx?customerid=%d&xpos=%d&ypos=%d"
						, mApp.m_iCustomerID , mData.Locate.getLocation().getServerLng(), mData.Locate.getLocation().getServerLat() );
			// 3005 comes back as msg.what, and SendHandler routes it to RecvFindRider.
			m_http.send(SendHandler, url, 3005);
		} else {
			dismissDialog(DLG_PROGRESS);
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			
			alert.setTitle("안내");
			alert.setMessage("현재 위치가 잘못되었습니다. 재탐색을 눌러주세요.");

			alert.setPositiveButton("재탐색", new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int whichButton) {
			     onSetLocateData();
			   }
			});
			alert.setNegativeButton(R.string.cancel, null);
			
			alert.show();
		}
    }

	/**
	 * Runs on the main thread through SendHandler. A null reply leaves ListRider untouched, and a
	 * JSONException after clear leaves only the items parsed so far, with no map update.
	 */
	public void RecvFindRider(Message msg) {
		dismissDialog(DLG_PROGRESS);
		String Msg = (String)msg.obj;
		if (Msg != null) { 
			try { 	
				ListRider.clear();
				JSONObject jsonMain = new JSONObject(Msg);
				// Expects an object whose "Table" array holds entries with riderid, xpos and ypos.
				JSONArray jsonArr = jsonMain.getJSONArray("Table");
				int index = jsonArr.length();
				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject obj = jsonArr.getJSONObject(i);	
					QObjMgr.objRider item = new QObjMgr.objRider();

					item.m_strId = obj.getString("riderid");		         
					item.m_iYpos = obj.getInt("xpos");
					item.m_iXpos = obj.getInt("ypos");
					ListRider.add(item);
				}
				
				// index is the array length; zero riders only shows a toast.
				if (index != 0) 
				{
					MapSearch();
				} 
				else 
				{
					Toast.makeText(QCallView.this, "현재 주변에 기사가 없습니다.", Toast.LENGTH_LONG).show();
				}
			} 
			catch (JSONException e) { 
				e.printStackTrace();             
			}
		}
	}	
	/**
	 * Builds a MyItemizedOverlay with the rider_point icon and one item per rider, converting
	 * server integers to degrees through Utils and then to microdegrees. It adds the overlay,
	 * redraws, and re-centers on the customer through onSetLocateData.
	 */
	public void MapSearch() {
   
    	mMapView.setBuiltInZoomControls(true);
     	mapOverlays = mMapView.getOverlays();    	
    	Drawable drawable = this.getResources().getDrawable(R.drawable.rider_point); 
    	itemizedOverlay = new MyItemizedOverlay(drawable,mMapView);
    	GeoPoint geoPoint;
    	OverlayItem overlayItem;
    	for (QObjMgr.objRider item : ListRider) {	
    		geoPoint = new GeoPoint( 
    				(int)(Utils.getLatitude(item.m_iXpos)*1E6), (int)(Utils.getLongitude(item.m_iYpos)*1E6));
	    		
    		overlayItem = new OverlayItem(geoPoint, "", ""); 
    		itemizedOverlay.addOverlay(overlayItem); 
       	}  
  
    	mapOverlays.add(itemizedOverlay);                      
    	mMapView.invalidate(); 
    	onSetLocateData();
    }
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
    
	@Override
	protected Dialog onCreateDialog(int id) {
		// The activity calls this once per id and caches the dialog until removeDialog; both
		// dialogs can be cancelled with the back key.
		switch (id) {
			case DLG_PROGRESS:
				ProgressDialog ProgressDlg = new ProgressDialog(this);
				ProgressDlg.setMessage(getString(R.string.call_loading));
				ProgressDlg.setIndeterminate(true);
				ProgressDlg.setCancelable(true);
				return ProgressDlg;
			case DLG_PROGRESS2 : 
				ProgressDialog ProgressDlg2 = new ProgressDialog(this);
				ProgressDlg2.setMessage(getString(R.string.address_loading));
				ProgressDlg2.setIndeterminate(true);
				ProgressDlg2.setCancelable(true);
				return ProgressDlg2;
		}
		return super.onCreateDialog(id);
	}
	
	/**
	 * Created in a field initializer on the main thread, so handleMessage runs on the UI thread
	 * and may touch views directly.
	 */
	Handler SendHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 3005:
					RecvFindRider(msg);
					break;				
			}
		}
	};
	

	/**
	 * Looks for the address once a second. Once it is there, onSetLocateData runs again on the main
	 * thread. The thread ends then, on an interrupt, or when the screen finishes; removeDialog
	 * stays safe on a screen already gone.
	 */
	class AddressThread extends Thread {
		public void run() {
			// Polling stops when the activity is finishing, so an abandoned wait does not keep
			// calling back.
			while(!isFinishing()) {
				try {
					Thread.sleep(1000);
					if(!mData.Locate.getLocation().getText().equals("")) {
						runOnUiThread(new Runnable() {
							public void run() {
								onSetLocateData();
								// removeDialog drops the cached dialog, so the next
								// showDialog(DLG_PROGRESS2) builds a fresh one.
								removeDialog(DLG_PROGRESS2);
							}
						});
						return;
					}
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
	
	/**
	 * Non-cancelable prompt: OK opens the location settings through Utils.settingGps, and the
	 * close button only dismisses the dialog.
	 */
	public void showGpsDlg() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("위치설정");
		builder.setMessage("Google 지도에서 내 위치에 액세스해야 합니다. 위치 서비스를 켜세요");
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Utils.settingGps(QCallView.this);
			}
		});
		builder.setNegativeButton("닫기", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}
	
}
