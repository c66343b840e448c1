/*
 * Runs a fare lookup between two addresses. Tapping the start or destination label sets a flag on
 * the shared mApp object and opens QAddrFindView. When the user comes back, onResume copies
 * mApp.mObj.mSearch into mCostSAddr or mCostDAddr, whichever is flagged. The inquiry button sends
 * both addresses with reply code 3004, and mHandler passes that reply to RecvCost, which either
 * shows the formatted fare or offers to phone the call center. The call button sends a call-log
 * request with code 0, which mHandler has no case for. Only network error 2001 gets a response,
 * for either request.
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
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qtec.common.Utils;
import qtec.manager.QObjMgr;
import qtec.network.QHttpManager;

public class QCostView extends QBaseActivity implements OnClickListener
{
	TextView tv_addr, tv_daddr, tv_cost, tv_cost_item1;
	TextView tv_memo, tv_memo2;
	Button btn_inq;
	ImageButton ibtn_call,ibtn_back;
	
	/**
	 * Created once in init. Every request passes mHandler as the reply target and the last
	 * argument as the code that handleMessage switches on.
	 */
	QHttpManager m_http;

	/**
	 * Dialog id for showDialog, dismissDialog and removeDialog. onCreateDialog builds the progress
	 * dialog for this id.
	 */
	public final int DLG_PROGRESS = 1;
	 
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.screen_cost);
		
		init();
	}
	public void init()
	{
		// 통신 클래스 생성
		if(m_http == null)			m_http = new QHttpManager();
		
		// 컨트롤 등록
		ibtn_call = (ImageButton) findViewById(R.id.ibtn_cost_call);
		ibtn_back = (ImageButton) findViewById(R.id.ibtn_cost_back);
		btn_inq = (Button) findViewById(R.id.btn_cost_inq);
		tv_cost = (TextView) findViewById(R.id.tv_cost_cost);
		tv_addr = (TextView) findViewById(R.id.tv_cost_addr);
		tv_daddr = (TextView) findViewById(R.id.tv_cost_daddr);
		tv_cost_item1 = (TextView) findViewById(R.id.tv_cost_item1);
		
		// 출발지 버튼 이벤트
		 tv_addr.setOnClickListener(new OnClickListener()
		 {
			@Override
			public void onClick(View v) {
				// Tells onResume that the next search result belongs to the start address.
				mApp.m_bCostSAddrState = true;
					
				// 주소검색 화면이동
				Intent intent = new Intent(QCostView.this, QAddrFindView.class);
				startActivity(intent);
			}
		});
		 
		// 도착지버튼 이벤트
		 tv_daddr.setOnClickListener(new OnClickListener()
		 {
			@Override
			public void onClick(View v) {
				// Tells onResume that the next search result belongs to the destination.
				mApp.m_bCostDAddrState = true;
					
				// 주소검색 화면이동
				Intent intent = new Intent(QCostView.this, QAddrFindView.class);
				startActivity(intent);
			}
		});
			
		ibtn_call.setOnClickListener(this);
		btn_inq.setOnClickListener(this);
		ibtn_back.setOnClickListener(this);

		// 버튼 글자를 굵게 표시
		tv_cost_item1.setPaintFlags(tv_cost_item1.getPaintFlags() |  Paint.FAKE_BOLD_TEXT_FLAG);
		btn_inq.setPaintFlags(btn_inq.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		
		// 등록되어 있는 출발지 및 도착지 정보 제거
		// Both locations are replaced with fresh objects each time the screen is created, so
		// addresses chosen on an earlier visit do not reach SendCost.
		mApp.mCostSAddr = new QObjMgr.objLocation();
		mApp.mCostDAddr = new QObjMgr.objLocation();
		
		// 메모 글자를 굵게 표시
		tv_memo = (TextView) findViewById(R.id.tv_cost_memo1);
		tv_memo2 = (TextView) findViewById(R.id.tv_cost_memo2);
		tv_memo.setPaintFlags(tv_memo.getPaintFlags() |  Paint.FAKE_BOLD_TEXT_FLAG);
		tv_memo2.setPaintFlags(tv_memo2.getPaintFlags() |  Paint.FAKE_BOLD_TEXT_FLAG);
	}

	@Override
	protected void onResume()
	{
		setActivity(this.getClass());
		super.onResume();
		
		// 출발지 입력 화면에서 넘어왔을 경우 데이터 처리
		if(mApp.m_bCostSAddrState)
		{
			// The flag is cleared before copying, so a later resume without a new search does not
			// overwrite the address again.
			mApp.m_bCostSAddrState = false;

			// 요금조회 화면에서 출발지 부분을 검색할 경우 처리
			mApp.mCostSAddr.m_nID = mApp.mObj.mSearch.m_nID;
			mApp.mCostSAddr.m_strAddr = mApp.mObj.mSearch.m_strAddr;
			mApp.mCostSAddr.m_strXPOS = mApp.mObj.mSearch.m_strXPOS;
			mApp.mCostSAddr.m_strYPOS = mApp.mObj.mSearch.m_strYPOS;
			
			tv_addr.setText(mApp.mCostSAddr.m_strAddr);

			// mSearch is reset so this result cannot be copied into the other address on the next
			// return.
			mApp.mObj.mSearch = new QObjMgr.objLocation();
		}
		
		// 도착지 입력 화면에서 넘어왔을 경우 데이터 처리
		if(mApp.m_bCostDAddrState)
		{
			mApp.m_bCostDAddrState = false;
			
			// 요금조회 화면에서 도착지 부분을 검색할 경우 처리
			mApp.mCostDAddr.m_nID = mApp.mObj.mSearch.m_nID;			
			mApp.mCostDAddr.m_strAddr = mApp.mObj.mSearch.m_strAddr;
			mApp.mCostDAddr.m_strXPOS = mApp.mObj.mSearch.m_strXPOS;
			mApp.mCostDAddr.m_strYPOS = mApp.mObj.mSearch.m_strYPOS;
			
			tv_daddr.setText(mApp.mCostDAddr.m_strAddr);

			mApp.mObj.mSearch = new QObjMgr.objLocation();
		}
	}
	@Override public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.ibtn_cost_back:
			finish();
			break;
			
		case R.id.ibtn_cost_call:
			SendCall();
			break;
			
		case R.id.btn_cost_inq:
			// The shown fare is reset before sending, so an older fare is not on screen while the
			// new reply is awaited.
			tv_cost.setText("0원");
			SendCost();
			break;
		}
	}
	@Override protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch(id)
		{
		case DLG_PROGRESS:					
			// Cancelable, so the user can close it with back while the request is still running.
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
    		progress.setMessage(getString(R.string.call_loading));
    		progress.setIndeterminate(true);
    		progress.setCancelable(true);    		
			break;
			
		default:			dialog = super.onCreateDialog(id);			break;
		}
		return dialog;
	}	
	public void RecvCost(Message msg)
	{
		// Only SendCost sends code 3004, and it shows this dialog first, so the dialog is open
		// when this runs.
		dismissDialog(DLG_PROGRESS);
		
		String Msg = (String)msg.obj;
		String strCost = "";
		
		if(Msg != null)
		{
			try
			{
				JSONObject root = new JSONObject(Msg);
        		JSONArray jsonArr = root.getJSONArray("Table");
        		
        		JSONObject obj;
        		
        		// Each row overwrites strCost, so only the last row's Cost is used.
        		for(int i = 0; i < jsonArr.length(); i++)
        		{
        			obj = jsonArr.getJSONObject(i);
							
        			strCost = obj.getString("Cost");
        		}
        		if(!strCost.equals(""))			// 요금이 있을경우
        		{
        			// A comma goes before the last three digits only: "12500" becomes "12,500원"
        			// and "123456" becomes "123,456원", but "1234567" becomes "1234,567원". Four
        			// digits or fewer, such as "4800", are shown as is.
        			if(strCost.length() >= 5)
	        		{
	        			String lowerPriceHead = strCost.substring(0, strCost.length() - 3);
	        			String lowerPriceBody = strCost.substring(strCost.length() - 3, strCost.length());

	        			tv_cost.setText(lowerPriceHead + "," + lowerPriceBody + "원");
	        		}
	        		else
	        			tv_cost.setText(strCost+"원");
        		}
        		else	// 콜센터 연결
        		{
        			// An empty Table or an empty Cost comes here. The positive button dials
        			// mApp.m_strCallNum directly with ACTION_CALL.
        			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    				builder.setTitle(R.string.info);
    				builder.setMessage("현재 요금조회를 확인 할수 없습니다. 문의 하실려면 콜센터로 연결해주세요.");
    				builder.setCancelable(false);
    				builder.setPositiveButton("콜센터", new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int whichButton) {
    		        	   Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+mApp.m_strCallNum));
						   	   intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						   startActivity(intent);
    		           }
    		        });
    				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int which) {  }
    				});
    				builder.create().show();
        		}
			}
			catch(JSONException e)	{	e.printStackTrace();	}
		}
	}
	public void SendCost()
	{
		// Only null is checked, so an empty address string still sends a request.
		if(mApp.mCostSAddr.m_strAddr != null && mApp.mCostDAddr.m_strAddr != null)
		{
			showDialog(DLG_PROGRESS);
			
			// Both addresses are encoded with Utils.enCode before they go into the query string.
			String url = String.format("version_1/FindCostTable.aspx?saddr=%s&daddr=%s", Utils.enCode(mApp.mCostSAddr.m_strAddr), Utils.enCode(mApp.mCostDAddr.m_strAddr));
			m_http.send(mHandler, url, 3004);
		}
		else
			Toast.makeText(this, "출발지와 도착지를 채워주세요.", Toast.LENGTH_LONG).show();
	}
	public void SendCall()
	{
		String url = String.format("version_1/CallLog.aspx?phone=%s", mApp.m_strNum);
		// mHandler acts on this reply only if it comes back as error 2001.
		m_http.send(mHandler, url, 0);
	}	
	/**
	 * Created during activity construction, so messages are handled on the main thread and can
	 * touch views and dialogs directly.
	 */
	Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case 3004:
				RecvCost(msg);
				break;
				
			// 네트워크 에러 처리
			case 2001:
				// A network error ends the screen once the user confirms. removeDialog, unlike
				// dismissDialog, also takes a call log failure that comes before any fare lookup.
				removeDialog(DLG_PROGRESS);
				
		     		// 팝업창 불러오기
		     	AlertDialog.Builder alert = new AlertDialog.Builder(QCostView.this);
		     	alert.setTitle("안내");
		     	alert.setMessage("현재 데이터 네트워크 차단 상태입니다. 차단 해제 또는 WI-FI설정 후 사용해주세요.");
		     	alert.setPositiveButton("확인", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
		    	});
		    	alert.show();
		     	break;
			}
		}
	};
	@Override
	public void onBackPressed()
	{
		// Back closes the screen directly.
		finish();
	}
}
