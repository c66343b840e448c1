/*
 * Shows the pickup address, destination and call count for a pending order and, when the request
 * button is pressed, sends it to the server's OrderInsert endpoint through m_http. Replies come
 * back on SendHandler: code 3003 carries the JSON reply to RecvRequestInfo, and code 2001 shows a
 * connection-failure alert whose button closes the screen. If the location is not fixed yet, an
 * info dialog is shown and the same handler later receives a delayed DLG_MSG message that runs
 * sendRequest. A non-empty reply marks the call as placed in the shared application state, starts
 * OrderCheckService and closes the screen three seconds later.
 */
package qtec.Fivetwo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qtec.common.Utils;
import qtec.service.OrderCheckService;

public class QOrderDetail extends QBaseActivity implements View.OnClickListener
{
	/**
	 * Posted by RecvRequestInfo after a successful order; it has the same value as DLG_PROGRESS,
	 * so SendHandler handles it in that case.
	 */
	public static final short EVENT_STATE		= 1;
	ImageButton			ibtn_req;
	ImageButton			ibtn_cancel;
	
	TextView			tv_item1;
	TextView			tv_item2;
	TextView			tv_item3;
	TextView			tv_item4;

	TextView			tv_addr;
	TextView			tv_daddr;
	TextView			tv_callcount;
	/**
	 * Dialog ids for showDialog and onCreateDialog; DLG_MSG is also used as a SendHandler message
	 * code for the delayed send.
	 */
	public final int DLG_PROGRESS = 1;
	public final int DLG_MSG = 2;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_detail);
		init();
	}
	public void init()
	{
		tv_addr = (TextView)findViewById(R.id.tv_detail_addr);
		tv_daddr = (TextView)findViewById(R.id.tv_detail_daddr);
		tv_callcount = (TextView)findViewById(R.id.tv_detail_callcount);
		ibtn_req = (ImageButton)findViewById(R.id.ibtn_detail_request);
		ibtn_cancel= (ImageButton)findViewById(R.id.ibtn_detail_cancel);
		
		tv_item1 = (TextView)findViewById(R.id.tv_detail_item1);
		tv_item2 = (TextView)findViewById(R.id.tv_detail_item2);
		tv_item3 = (TextView)findViewById(R.id.tv_detail_item3);
		tv_item4 = (TextView)findViewById(R.id.tv_detail_item4);
		ibtn_req.setOnClickListener(this);
		ibtn_cancel.setOnClickListener(this);
		
		// The fields are filled once, from the shared location and mApp, so values changed after
		// onCreate are not shown here.
		tv_addr.setText(mData.Locate.getLocation().getText());
		tv_daddr.setText(mApp.mDAddr.m_strAddr);
		tv_callcount.setText(mApp.m_strCallCount+"콜");
		
		tv_item1.setPaintFlags(tv_item1.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);//굵게
		tv_item2.setPaintFlags(tv_item2.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);//굵게
		tv_item3.setPaintFlags(tv_item3.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);//굵게
		tv_item4.setPaintFlags(tv_item4.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);//굵게
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.ibtn_detail_request:SendReq();break;
		case R.id.ibtn_detail_cancel:finish();break;
		}
	}
	public void SendReq()
	{
		if(isNetWork())
		{
			// An empty call count means there is nothing to order, so the method returns without
			// sending and without opening a dialog.
			if(mApp.m_strCallCount.equals(""))
				return;
			
			// 위치를 아직 못 잡았으면 안내 후 3초 뒤에 요청
			if(!mData.Locate.getLocation().isLocate())
			{
				showDialog(DLG_MSG);
				SendHandler.sendEmptyMessageDelayed(DLG_MSG, 3000);
			}
			else
			{
				showDialog(DLG_PROGRESS);
				// Longitude goes to xpos and latitude to ypos; only the two address texts pass
				// through Utils.enCode, the other values are formatted as they are.
				String url = String.format("version_1/OrderInsert.aspx?customerid=%d&phone=%s&xpos=%d&ypos=%d&smemo=%s&dmemo=%s&gpstype=%d&gpsacc=%d&count=%s",
						mApp.m_iCustomerID,
						mApp.m_strNum,
						mData.Locate.getLocation().getServerLng(),
						mData.Locate.getLocation().getServerLat(),
						Utils.enCode(mData.Locate.getLocation().getText()),
						Utils.enCode(mApp.mDAddr.m_strAddr),
						mApp.m_ilocType,
						mApp.m_iAcc,
						mApp.m_strCallCount);
					m_http.send(SendHandler, url, 3003 );
			}
		}
		else
		{
			// Without a network the screen cannot place an order, so the dialog's only button
			// closes the activity.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("안내");
			builder.setMessage("현재 데이터 네트워크 차단 상태입니다. 차단 해제 또는 WI-FI설정 후 사용해주세요.");
			builder.setCancelable(false);
			builder.setPositiveButton("확인", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
					finish();
				}
			});
			builder.show();
		}
	}
	Handler	SendHandler	= new Handler()
						{
							public void handleMessage(Message msg)
							{
								switch (msg.what)
								{
								case 3003:
									RecvRequestInfo(msg);
									break;
								case DLG_MSG:
									sendRequest();
									break;
								// Reached through EVENT_STATE, which RecvRequestInfo posts 3 s
								// after a non-empty reply.
								case DLG_PROGRESS:
									dismissDialog(DLG_PROGRESS);
									finish();
									break;
								case 2001:
									dismissDialog(DLG_PROGRESS);
									AlertDialog.Builder alert = new AlertDialog.Builder(QOrderDetail.this);
									alert.setTitle("안내");
									alert.setMessage("현재 인터넷이 원활하지 않습니다.");
									alert.setPositiveButton("확인",new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int whichButton)
										{
											finish();
										}
									});
									alert.show();
									break;
								}
							}
						};
	/**
	 * Runs from SendHandler after the 3 s wait: it closes the info dialog opened in SendReq and
	 * builds the same URL from the location as it stands at that moment.
	 */
	public void sendRequest()
	{
		dismissDialog(DLG_MSG);
		showDialog(DLG_PROGRESS);
		String url = String.format("version_1/OrderInsert.aspx?customerid=%d&phone=%s&xpos=%d&ypos=%d&smemo=%s&dmemo=%s&gpstype=%d&gpsacc=%d&count=%s",
				mApp.m_iCustomerID,
				mApp.m_strNum,
				mData.Locate.getLocation().getServerLng(),
				mData.Locate.getLocation().getServerLat(),
				Utils.enCode(mData.Locate.getLocation().getText()),
				Utils.enCode(mApp.mDAddr.m_strAddr),
				mApp.m_ilocType,
				mApp.m_iAcc,
				mApp.m_strCallCount);
			m_http.send(SendHandler, url, 3003 );
	}
	public void RecvRequestInfo(Message msg)
	{
		String Msg = (String) msg.obj;

		try
		{
			JSONObject res = new JSONObject(Msg);
			JSONArray jsonArr = res.getJSONArray("Table");
			int max = jsonArr.length();

			// With an empty Table the progress dialog closes and the screen stays for another try.
			if (max != 0)
			{
				// Shared state changes together: the call is flagged as placed, m_strDAddr and the
				// call count are cleared and m_bMainState is reset before the order check service
				// starts.
				mApp.m_bCallState = true;
				Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(1000);
				mApp.m_strDAddr = "";
				mApp.m_strCallCount = "";
				mApp.m_bMainState = false;

				startService(new Intent(QOrderDetail.this,OrderCheckService.class));
				SendHandler.sendEmptyMessageDelayed(EVENT_STATE, 3000);
			}
			else
				dismissDialog(DLG_PROGRESS);
		}
		catch (JSONException e1)
		{
			// A reply that is not valid JSON or has no Table array is treated like an empty Table:
			// only the progress dialog closes.
			e1.printStackTrace();
			dismissDialog(DLG_PROGRESS);
		}
	}
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog;
		switch (id)
		{
		
			case DLG_PROGRESS:
			{
				final ProgressDialog dlg = new ProgressDialog(this);
				dialog = dlg;
				dlg.setMessage(getString(R.string.call_loading));
				dlg.setIndeterminate(true);
				// Cancelable, so the user can hide the wait; this does not cancel the request,
				// whose reply still reaches SendHandler.
				dlg.setCancelable(true);
				break;
			}
			case DLG_MSG:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("안내");
				builder.setMessage(R.string.order_msg);
				// Not cancelable and has no buttons; it stays open until sendRequest dismisses it.
				builder.setCancelable(false);
				dialog = builder.create();
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
}
