/*
 * Runs the main screen: five image buttons open other screens or place a phone call, a timer swaps
 * the logo background, and each resume fetches the customer's order list until a non-empty list
 * has been seen. onResume shows a progress dialog and calls sendOrderRec. The HTTP reply comes
 * back to mHandler with code 3008 and is parsed by RecvOrderInfo, while code 2001 reports a
 * network failure. A non-empty "Table" array sets mApp.m_bMainState, which makes later resumes
 * skip the request.
 */
package qtec.Fivetwo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qtec.network.QHttpManager;

public class QMainView  extends 	QBaseActivity implements View.OnClickListener {
	
	/**
	 * Message codes for logoChangeHandler: LOGOSTART shows the alternate logo drawable and
	 * LOGOSTOP restores the default one.
	 */
	public static final short LOGOSTART = 1;
	public static final short LOGOSTOP = 2;

	ImageButton  ibtn_callview, ibtn_List, ibtn_cost, ibtn_call;
	ImageButton  ibtn_rec;     // 접수  버튼
	TextView  tv_logo, tv_main_item1;
	
	public final int DLG_PROGRESS = 1;
	public QHttpManager m_Http = null;
	public Handler mHandlerMap = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_main); // 컨텐츠 뷰 설정
		
		init();
    }
	
	/**
	 * Gets replies from m_Http, keyed by the code passed to send. For 3008, msg.obj holds the JSON
	 * text. Code 0 from SendCall has no case, so its reply is dropped.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
		        case 3008:	// 주문 목록 수신
		        	RecvOrderInfo(msg);
		        	break;
		        	
		        case 2001:	// 통신 오류
		        	// Closes the progress dialog that onResume opened before showing the alert.
		        	dismissDialog(DLG_PROGRESS);
					
					AlertDialog.Builder alert_internet = new AlertDialog.Builder(QMainView.this);
					alert_internet.setTitle("안내");
					alert_internet.setMessage("현재 인터넷이 원활하지 않습니다. 인터넷을 확인해주세요.");
					alert_internet.setCancelable(false);
					alert_internet.setPositiveButton("확인", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The alert cannot be cancelled, so this button is its only exit: it
							// sets mApp.m_bAppExit and finishes this screen.
							mApp.m_bAppExit = true;
							finish();
						}
					});
					alert_internet.show();
		        	
		        	break;
		    }
		}
	};
	 
	
	/**
	 * Must run after setContentView, because the findViewById lookups read the screen_main layout.
	 * m_Http is created only on the first call.
	 */
	public void init() {
		if( m_Http == null )
			m_Http = new QHttpManager();
		
		ibtn_callview = (ImageButton) findViewById(R.id.ibtn_callview);
		ibtn_cost = (ImageButton) findViewById(R.id.ibtn_main_cost);
		ibtn_List = (ImageButton) findViewById(R.id.ibtn_main_list);
		ibtn_call = (ImageButton) findViewById(R.id.ibtn_main_call);
		ibtn_rec = (ImageButton) findViewById(R.id.ibtn_main_rec);
		tv_logo = (TextView) findViewById(R.id.tv_main_logo);
		tv_main_item1 = (TextView) findViewById(R.id.tv_main_item1);
		
		ibtn_callview.setOnClickListener( this );
		ibtn_cost.setOnClickListener( this );
		ibtn_List.setOnClickListener( this );
		ibtn_call.setOnClickListener( this );
		ibtn_rec.setOnClickListener( this );
		
		// The first logo swap comes after 5000 ms. Each message then schedules the other, giving a
		// 10 s cycle that onDestroy ends.
		logoChangeHandler.sendEmptyMessageDelayed(LOGOSTART, 5000);
		
		// ORs fake-bold into the existing paint flags, so flags already set are kept.
		tv_main_item1.setPaintFlags(tv_main_item1.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);

		
	}
	
	// 로고변경 핸들러
	Handler logoChangeHandler = new Handler() {
		// Each case swaps the drawable and queues the opposite code 5000 ms later, so the logo
		// alternates every 5 s.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOGOSTART:
				tv_logo.setBackgroundResource(R.drawable.main_logo_s);
				logoChangeHandler.sendEmptyMessageDelayed(LOGOSTOP, 5000);
				break;
			case LOGOSTOP:
				tv_logo.setBackgroundResource(R.drawable.main_logo);
				logoChangeHandler.sendEmptyMessageDelayed(LOGOSTART, 5000);
				break;
			}
		}
	};
	
	
	protected void onResume() {
		mApp.m_Activity.setActivity(getClass());
		
		super.onResume();
		
		// m_bMainState stays false until a non-empty order list arrives, so every resume requests
		// again until then. The dialog is closed in RecvOrderInfo or in the 2001 case.
		if(!mApp.m_bMainState) {
			showDialog(DLG_PROGRESS);
			sendOrderRec();
		}
		
	}
	

	/**
	 * showDialog builds each id here once. The progress dialog is indeterminate and can be
	 * cancelled with back.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
		case DLG_PROGRESS:
			ProgressDialog dialog_internet = new ProgressDialog(this);
			dialog = dialog_internet;
			dialog_internet.setMessage(getString(R.string.call_loading));
			dialog_internet.setIndeterminate(true);
			dialog_internet.setCancelable(true);
			break;
	    default:
	    	dialog = super.onCreateDialog(id);
	    	break;
	    }
		return dialog;
	}	
	
	public void sendOrderRec() {
		
		if(isNetWork()) {
			// For example, customer id 42 gives "version_1/OrderList.aspx?customerid=42". %d needs
			// an integral m_iCustomerID.
			String url = String.format("version_1/OrderList.aspx?customerid=%d", mApp.m_iCustomerID);
			
			m_Http.send(mHandler, url, 3008);
		} else {
			AlertDialog.Builder alert_internet = new AlertDialog.Builder(QMainView.this);
    		alert_internet.setTitle("안내");
    	    alert_internet.setMessage("현재 데이터 네트워크 차단 상태입니다. 차단 해제 또는 WI-FI설정 후 사용해주세요.");
    	    alert_internet.setCancelable(false);
    	    alert_internet.setPositiveButton("확인", new DialogInterface.OnClickListener() {
    	    	public void onClick(DialogInterface dialog, int whichButton) {
    	    		mApp.m_bAppExit = true;
    	    		finish();
    	    	}
    	    });
    	    alert_internet.show();
		}
		
	}
	
	public void RecvOrderInfo(Message msg) {
		String Msg = (String) msg.obj;
		dismissDialog(DLG_PROGRESS);
		JSONObject jObject;
		JSONArray jArray;
		
		 try {
			 // The shared list is cleared before parsing, so a JSONException leaves it empty. No
			 // rows are added to it here.
			 mApp.mObj.ListOrder.clear();
			 
			 jObject = new JSONObject(Msg);
			 jArray = jObject.getJSONArray("Table");
			 int iRowSize = jArray.length();
			 
			 // An empty table leaves m_bMainState false, so the next onResume asks again.
			 if(iRowSize != 0) {
				 mApp.m_bMainState = true;
				 
				 ibtn_rec.setVisibility(View.VISIBLE);
				 
				 Intent RecView = new Intent(QMainView.this, QRecView.class);
				 startActivity(RecView);
			 }
			 
		 } catch (JSONException e) {
			 e.printStackTrace();
		 }
	}
	 
	@Override
	protected void onDestroy() {
		// Drops pending LOGOSTART/LOGOSTOP messages so the cycle stops touching tv_logo after this
		// screen is gone.
		logoChangeHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	// 백키 클릭시 로딩 셀럭트 바로 이동
	@Override
	public void onBackPressed() {
		// CLEAR_TOP closes the activities above an existing QLodingSelect, and SINGLE_TOP reuses
		// that instance instead of creating a new one. super is not called.
		Intent Loding = new Intent(QMainView.this, QLodingSelect.class);
		Loding.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(Loding);
	}


	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.ibtn_callview:   // 콜뷰  버튼
			Intent RequestView = new Intent(QMainView.this, OrderRequest.class);
			startActivity(RequestView);
			
			break;
			
		case R.id.ibtn_main_cost:   // 요금표  버튼
			Intent CostView = new Intent(QMainView.this, QCostView.class);
			startActivity(CostView);
			
			break;
			
		case R.id.ibtn_main_list:   // 거리 목록  버튼
			Intent MilageView = new Intent(QMainView.this, QMilageView.class);
			startActivity(MilageView);			
			
			break;
			
		case R.id.ibtn_main_call:	// 전화 콜  버튼
			ActionCall();
			
			break;
			
		case R.id.ibtn_main_rec:	// 접수 클릭
			Intent RecView = new Intent(QMainView.this, QRecView.class);
			startActivity(RecView);
			
			break;
		}

	}
	
	public void SendCall() {
		// Sends m_strNum as the phone parameter. Its reply code 0 has no case in mHandler.
		String  url = String.format("version_1/CallLog.aspx?phone=%s", mApp.m_strNum);
							
		m_Http.send(mHandler, url, 0);
	}
	
	public void ActionCall() {
		
		// The log request goes out before the call starts. ACTION_CALL dials m_strCallNum
		// directly, which needs the CALL_PHONE permission.
		SendCall();
		
		Intent Action = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mApp.m_strCallNum));
		Action.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(Action);
	}
}
