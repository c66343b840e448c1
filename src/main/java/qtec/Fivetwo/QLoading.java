/*
 * Startup activity for the app. onCreate starts the service and stores the phone number, model and
 * app version on mApp. Each onResume then either kills the process, when mApp.m_bAppExit is set,
 * or calls startApp. Replies come to mHandler by code: 3011 for the version, 3000 for the customer
 * ID and 3001 for the terms check. Each Recv method reads the rows of the "Table" array and then
 * calls startApp again or shows a dialog. Error 2001 shows an alert that ends the screen.
 */
package qtec.Fivetwo;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qtec.common.Utils;

/**
 * Startup screen. startApp runs the version check, the customer lookup, the terms check and the
 * location check one at a time, and then opens QMainView. Each reply calls startApp again to advance
 * to the next step.
 */
public class QLoading extends QBaseActivity
{
	public final int DLG_PROGRESS = 1;
	
	/**
	 * Tracks whether the progress dialog must be dismissed. The version step shows the dialog
	 * without setting this flag. RecvVersion sets it just before advancing, so the customer ID
	 * reply is what closes the dialog.
	 */
	public boolean m_bProgState = false;
	
	/**
	 * These four flags are set when a step starts, not when it succeeds, so startApp never repeats
	 * a step on a later resume.
	 */
	public boolean bCheckVersion = false;
	public boolean bCheckCustomerID = false;
	public boolean bCheckSignCheck = false;
	public boolean bCheckGpsCheck = false;
	/**
	 * True while a step's request waits for its reply. A resume then leaves the next step to that
	 * reply.
	 */
	public boolean bWaitReply = false;
	
	/**
	 * True while the location dialog is open. Either button clears it.
	 */
	public boolean bShowGpsDlg = false;
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// 화면뷰 등록
		setContentView(R.layout.screen_loading);
		
		// 서비스 실행
		mApp.doStartService(this);
		
		// 초기화
		initGetData();
	}
	public void initGetData()
	{
		// 앱 강제 종료 변수 초기화
		mApp.m_bAppExitState = true;
		
		// 전화번호와 폰모델명 얻기
		mApp.m_strNum = getPhoneNumber();
		mApp.m_strModel = getPhoneModel();
		
		// 버전 정보 얻기
		VersionName();
		
		// 전화번호를 정상적으로 얻었는지에 대한 처리
		if(mApp.m_strNum.equals(""))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("현재 정보");
			builder.setMessage("현재 전화번호를 받아 올 수 없습니다. 핸드폰을 재시작 해주십시오.");
			builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int whichButton) {
	        	    mApp.m_bAppExit = true;
	           }
	        });
			
			builder.show();
		}
	}
	
	// 폰에 등록된 전화번호 얻기
	private String getPhoneNumber()
	{
		TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
        String PhoneNum = mTelephonyMgr.getLine1Number();
        
        // A null number becomes "". initGetData and SendCustomID both treat "" as missing.
        if(PhoneNum == null) return "";
        
        // A number reported with the +82 prefix, such as "+8210…", is rewritten to "010…".
        PhoneNum = PhoneNum.replace("+82", "0"); 
        
        return PhoneNum;
	}
	
	// 폰모델명 얻기
	private String getPhoneModel()
	{
		return Build.MODEL;
	}
	
	// 버전명 얻기
	public void VersionName()
	{
		try
		{
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0); 
			// RecvVersion compares this value with the server version as a float.
			mApp.VERSION = pinfo.versionName;
			Log.i("QBaseActivity", " ==========> VERSION==>"+mApp.VERSION);
		}
		catch(PackageManager.NameNotFoundException e1)	{	e1.printStackTrace();		}
	}
	
	@Override protected void onResume()
	{
		super.onResume();

		// 앱종료 일때 강제종료
		if(mApp.m_bAppExit)
		{
			// The flag is reset after the kill sequence has started.
			onKillProcess();
			mApp.m_bAppExit = false;
		}
		else if(!bWaitReply)
			startApp();
	}
	/**
	 * The step order is fixed: version, customer ID, terms, location, then main view. Returning from
	 * QSignView or the settings screen resumes here and moves to the next unflagged step.
	 */
	public void startApp()
	{
		if(bCheckVersion == false)
		{ 
			bCheckVersion = true; 	
			SendGetVersion();
		}
		else if(bCheckCustomerID == false)
		{
			bCheckCustomerID = true;	
			SendCustomID();
		}
		else if(bCheckSignCheck == false)
		{
			bCheckSignCheck = true;	
			SendSignCheck();
		}
		else if(bCheckGpsCheck == false)
		{
			bCheckGpsCheck = true;
			// When location is already on, the recursive call finds every flag set and opens the
			// main view.
			if(Utils.isGps(this))
				startApp();
			else
			{
				bShowGpsDlg = true;
				// Either button still leads to the main view. OK opens the location settings, and
				// the return resumes here and reaches NextView. Close calls startApp at once.
				showGpsDlg();
			}
		}
		else
			NextView();
	}
	public void showGpsDlg()
	{
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("위치설정");
        builder.setMessage("Google 지도에서 내 위치에 액세스해야 합니다. 위치 서비스를 켜세요");
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which){
            	bShowGpsDlg = false;
            	Utils.settingGps(QLoading.this);
            }
        });
        builder.setNegativeButton("닫기", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				bShowGpsDlg = false;
				startApp();
			}
		});

        builder.show();
	}
	public void NextView()
	{
		// This activity is not finished, so returning from QMainView resumes it, and startApp
		// opens QMainView again because every flag is set.
		Intent intent = new Intent(QLoading.this, QMainView.class);
		startActivity(intent);
	}
	public void SendGetVersion()
	{
		// m_bProgState is not set here. See that field for how this dialog gets closed.
		showDialog(DLG_PROGRESS);
		
		String url = "version_1/GetAppVersion.aspx?";
		bWaitReply = true;
		m_http.send(mHandler, url, 3011);
	}
	public void SendCustomID()
	{
		// With no number no request is sent and bWaitReply stays false. The alert ends the screen.
		if(mApp.m_strNum.equals(""))
		{
			// 팝업창 불러오기
	     	AlertDialog.Builder alert = new AlertDialog.Builder(this);
	    	alert.setTitle("안내");
	    	alert.setMessage("현재 핸드폰 번호를 받아 올수 없습니다. 핸드폰을 재시작 해주세요.");
	    	alert.setCancelable(false);
	    	alert.setPositiveButton("확인", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			});
	    	alert.show();
		}
		else
		{
			// 고객번호 얻기
			String url = String.format("version_1/GetCustomerIDByHP.aspx?phone=%s", mApp.m_strNum);
			bWaitReply = true;
			m_http.send(mHandler, url, 3000);
		}
	}
	public void SendSignCheck()
	{
		showDialog(DLG_PROGRESS);
		m_bProgState = true;
		
		// The customer ID set by RecvCustomID is sent as a decimal integer.
		String url = String.format("version_1/TermSignCheck.aspx?customerid=%d", mApp.m_iCustomerID);
		bWaitReply = true;
		m_http.send(mHandler, url, 3001);
	}
	public void RecvVersion(Message msg)
	{
		if(m_bProgState)
		{
			m_bProgState = false;
			dismissDialog(DLG_PROGRESS);
		}
		
		String Msg = (String)msg.obj;
		String state = "";
		
		if(Msg != null)
		{
			try
			{
				JSONObject root = new JSONObject(Msg);
        		JSONArray jsonArr = root.getJSONArray("Table");
        		JSONObject obj;
        		
        		for(int i = 0; i < jsonArr.length(); i++)
        		{
        			obj = jsonArr.getJSONObject(i);
							
        			// Only the last row's VERSION and ACC are kept. ACC is stored on mApp.
        			state = obj.getString("VERSION");
        			mApp.m_dWPSAcc = obj.getDouble("ACC");
        		}
        		
        		// An empty version becomes "0.0", which never triggers the update prompt for a
        		// positive app version. For example, server "1.5" against app "1.4" compares 1.5 >
        		// 1.4 and prompts.
        		if(state.equals("")) state = "0.0";
        		
				if(Float.valueOf(state) > Float.valueOf(mApp.VERSION))
        		{
					// 팝업창 불러오기
	        		AlertDialog.Builder builder = new AlertDialog.Builder(QLoading.this);
	        		builder.setTitle("안내");
	        		builder.setMessage("최신 업데이트가 있습니다. 업데이트 하세요.");
	        		builder.setCancelable(false);
	        		builder.setPositiveButton("업데이트", new DialogInterface.OnClickListener() {
	        		   public void onClick(DialogInterface dialog, int whichButton) {
	        			   // The kill sequence starts first, and then the store page for this
	        			   // package opens.
	        			   onKillProcess();
		        		   mApp.m_bAppExit = false;
		        		   
	        			   Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
	        			   String url = String.format("market://details?id=%s", getPackageName());
	        		       marketLaunch.setData(Uri.parse(url));
	        		       startActivity(marketLaunch);
	        		   }
	        		});
	        		builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {  
							// Declining the update goes on to the customer ID step with the flag
							// set, so the next reply closes the dialog.
							m_bProgState = true;
							startApp();
						}
					});
	        		
	        		builder.show();
        		}
				else
				{
					m_bProgState = true;
					startApp();
				}
			}
			catch(JSONException e)	{	e.printStackTrace();	}
		}
	}
	public void RecvSign(Message msg)
	{
		if(m_bProgState)
		{
			m_bProgState = false;
			dismissDialog(DLG_PROGRESS);
		}
		
		String Msg = (String)msg.obj;
		String state = "";
		
		if(Msg != null)
		{
			try
			{
				JSONObject root = new JSONObject(Msg);
        		JSONArray jsonArr = root.getJSONArray("Table");
        		JSONObject obj;
        		
        		for(int i = 0; i < jsonArr.length(); i++)
        		{
        			obj = jsonArr.getJSONObject(i);
							
        			state = obj.getString("STATE");
        		}
        		
        		// "0" opens QSignView, and returning from it resumes here at the location step.
        		// "1" advances at once. Any other value leaves the screen waiting with no request
        		// pending.
        		if(state.equals("0"))
        		{
        			// 제휴 동의서 화면 이동
        			Intent intent = new Intent(QLoading.this, QSignView.class);
    				startActivity(intent);
        		}
        		else if(state.equals("1"))
        		{
        			// 다음 화면 이동
        			startApp();
        		}
			}
			catch(JSONException e)	{	e.printStackTrace();	}
		}
	}
	public void RecvCustomID(Message msg)
	{
		if(m_bProgState)
		{
			m_bProgState = false;
			dismissDialog(DLG_PROGRESS);
		}
		
		String Msg = (String)msg.obj;
		
		if(Msg != null)
		{
			try
			{
				JSONObject root = new JSONObject(Msg);
        		JSONArray jsonArr = root.getJSONArray("Table");
        		JSONObject obj;
        		
        		for(int i = 0; i < jsonArr.length(); i++)
        		{
        			obj = jsonArr.getJSONObject(i);
							
        			// The last row wins. CHP becomes m_strCallNum, the number that QCostView dials
        			// from its call-center dialog.
        			mApp.m_iCustomerID = obj.getInt("EXCUSTOMERID");
        			mApp.m_strCallNum = obj.getString("CHP");
        		}
        		
        		// A customer ID of 0 ends the screen through the alert, and no further steps run.
        		if(mApp.m_iCustomerID != 0) 	startApp();
				else
				{
					// 팝업창 불러오기
		        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        	builder.setTitle("안내");
		        	builder.setMessage("정보가 잘못되었습니다. 다시 시작해주세요.");
		    		builder.setCancelable(false);
		    		builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
		    		   public void onClick(DialogInterface dialog, int whichButton) {
		    			   finish();
		    		   }
		    		});
		    		builder.show();
				}
			}
			catch(JSONException e)	{	e.printStackTrace();	}
		}
	}
	private void onKillProcess()
	{
		// 태스크를 백그라운드로 이동
		this.moveTaskToBack(true);
		
		// 서비스 종료
		mApp.doStopService(getBaseContext());
		
		// 현재 Activity 종료		
		this.finish();
		
		// 프로그램 프로세스 종료
		ProcessKill();
	}
	private void ProcessKill()
	{
		// Before FROYO, restartPackage is called directly.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) 
		{
			ActivityManager am = (ActivityManager) getSystemService (Context.ACTIVITY_SERVICE);
			am.restartPackage(getPackageName());
		}
		else
		{
			// Polls until this process reports an importance of IMPORTANCE_BACKGROUND or more,
			// yielding meanwhile, and then calls restartPackage once and ends.
			new Thread(new Runnable(){
				public void run(){
					ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
					String name = getApplicationInfo().processName;
					for(;;)
					{
						List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
						for(ActivityManager.RunningAppProcessInfo i : processes)
						{
							if(i.processName.equals(name))
							{
								if(i.importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND)	{ am.restartPackage(getPackageName()); return; }
								else								Thread.yield();
								// After this process is found, the outer loop fetches the process
								// list again and repeats the check.
								break;
							}
						}			/* for */
					}				/* for */
				}					/* run */
			},"Process Killer").start();
		}
	}
	
	@Override protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch(id)
		{
		case DLG_PROGRESS:					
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
	public Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// Any reply clears the wait, including error 2001, so a later resume may call
			// startApp.
			bWaitReply = false;
			switch(msg.what)
			{
			case 3000:
				RecvCustomID(msg);
				break;
				
			case 3001:
				RecvSign(msg);
				break;
				
			case 3011:
				RecvVersion(msg);
				break;
				
			// 통신 에러 처리
			case 2001:
				
				// The dialog is dismissed only while m_bProgState is set. The alert then ends the
				// screen when confirmed.
				if(m_bProgState)
				{
					m_bProgState = false;
					dismissDialog(DLG_PROGRESS);
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(QLoading.this);
				builder.setTitle("안내");
				builder.setMessage("현재 인터넷이 원활하지 않습니다.");
				builder.setCancelable(false);
				builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int whichButton) {
					   finish();
				   }
				});
				builder.show();
		     	break;
			}
		}
	};
}
