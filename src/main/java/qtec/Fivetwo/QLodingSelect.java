/*
 * Acts as a launch hub: it records the installed version name, asks the server for the current app
 * version once per activity instance, and offers an update dialog if the server reports a higher
 * number. Three image buttons open separate activities. A progress dialog brackets the network
 * round trip; the reply with request id 3011 comes back through mHandler to RecvVersion. Choosing
 * update stops the service, finishes this screen, starts a background process kill and opens the
 * store page.
 */
package qtec.Fivetwo;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qtec.network.QHttpManager;

public class QLodingSelect extends QBaseActivity implements View.OnClickListener{
	public final int DLG_PROGRESS = 1;
	/**
	 * onResume runs on every return to this screen, so this flag limits the version request to the
	 * first resume of this instance.
	 */
	boolean bCreate = false;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_loding_select);
		
		VersionName();  
		findViewById(R.id.iv_daeri).setOnClickListener(this);
		findViewById(R.id.iv_flower).setOnClickListener(this);
		findViewById(R.id.iv_qwick).setOnClickListener(this);
	}
	
	public void VersionName(){ 
		
		try { 
		
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0); 
			// RecvVersion compares against this value; if the lookup throws, VERSION keeps
			// whatever it held before.
			mApp.VERSION = pinfo.versionName; 
		
		} catch (PackageManager.NameNotFoundException e) { 
			e.printStackTrace(); 
		} 
	} 
	
	@Override
	protected void onResume() { 
		super.onResume();
		// The flag is only set to true here and is never cleared, so one successful start keeps it
		// true.
		if(mApp.doStartService(this)) mApp.m_bStartService = true;
		
		if(!bCreate) {
			SendGetVersion();
			bCreate = true;			
		}
	}
	
	public void SendGetVersion(){
		// The progress dialog shown here stays up until RecvVersion dismisses it.
		showDialog(DLG_PROGRESS);
		
		String url = "version_1/GetAppVersion.aspx?";
		QHttpManager http = new QHttpManager();
		// The id 3011 must match the case in mHandler, or the reply is dropped.
		http.send(mHandler, url, 3011);
		
	}
	
	public void RecvVersion(Message msg){
		
		dismissDialog(DLG_PROGRESS);

		
		String Msg = (String) msg.obj;
		try{
			String state="";
			if(Msg != null)
			{
				JSONObject reader = new JSONObject(Msg);
				JSONArray jsonArr = reader.getJSONArray("Table");
				
				// With several rows, the last row's VERSION and ACC win; with no rows, state stays
				// empty.
				for(int i=0; i<jsonArr.length();i++){
					JSONObject obj = jsonArr.getJSONObject(i);
					state = obj.getString("VERSION");
					mApp.m_dWPSAcc = obj.getDouble("ACC");
				}
		
						// An empty version becomes "0.0", so Float.valueOf gets a number and no
						// update is offered.
						if(state.equals("")){
							state = "0.0";
						} 
						// For example, server "1.2" against installed "1.1" gives 1.2 > 1.1, and
						// the dialog appears.
						if(Float.valueOf(state) > Float.valueOf(mApp.VERSION))
						{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					
					builder.setTitle("안내");  
					builder.setMessage("최신 업데이트가 있습니다. 업데이트 하세요.");
					// Back cannot dismiss the dialog, so the user has to pick one of its two
					// buttons.
					builder.setCancelable(false);
					builder.setPositiveButton("업데이트", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							onKillProcess();
							mApp.m_bAppExit = false;
							Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
							String url = String.format("market://details?id=%s", getPackageName());
							marketLaunch.setData(Uri.parse(url));
							startActivity(marketLaunch);
						}
					});
					builder.setNegativeButton("취소", null);
					builder.show();
				}
			}
			
		}catch(JSONException e){
			e.printStackTrace();
		}
	
	}
	
	/**
	 * Built on the UI thread with that thread's looper, so RecvVersion can safely touch dialogs.
	 */
	Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case 3011:
				RecvVersion(msg);
			break;
			}
			
		}
	};
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.iv_daeri:
			Intent Loding = new Intent(this,QLoading.class);
			startActivity(Loding);
			break;
		
		case R.id.iv_qwick:
			startActivity(new Intent(this,QMainQwick.class));
			break;
		case R.id.iv_flower:
			startActivity(new Intent(this,QMainFlower.class));
			break;
			
		} 
		
	}
	
	public void onShowDialog(String title, String body , final String tel){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(body);
		builder.setPositiveButton("전화연결", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+tel));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
		builder.setNeutralButton("취소", null);
		builder.show();
	}
	
	/**
	 * showDialog asks for this dialog by id; the framework builds it once and reuses it
	 * afterwards.
	 */
	protected Dialog onCreateDialog(int id) { 
		Dialog dialog;
		switch(id) {
		case DLG_PROGRESS:
			ProgressDialog dlg = new ProgressDialog(this);
			dlg.setMessage(getString(R.string.call_loading));
			dlg.setIndeterminate(true);
			dlg.setCancelable(true);
			dialog = dlg;
		break;
		default:
			dialog = super.onCreateDialog(id);
		break;
		} 
		
		return dialog;
		
	}
	
	private void onKillProcess() 
	{
		// Moving the task to the back first lets the process fall to background importance, which
		// ProcessKill waits for.
		moveTaskToBack(true);	
		mApp.doStopService(getBaseContext());
		finish();
		ProcessKill();
		
	}
	// Polls until this process is in the background, then restarts the package to kill it
	private void ProcessKill()
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO){
			ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
			am.restartPackage(getPackageName());
		}else{
			new Thread(new Runnable() {
				@Override
				public void run() {
					ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
					final String name = getApplicationInfo().processName;
	
					for(;;){
						for(ActivityManager.RunningAppProcessInfo i : am.getRunningAppProcesses()){
							if(i.processName.equals(name)){
								// A larger importance value means a lower priority; until it is
								// reached, the loop yields and scans again.
								if(i.importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND){
									am.restartPackage(getPackageName());
									return;
								}
	
								Thread.yield();
								break;
							}
						}
					}
				}
	
			}, "Process Killer").start();
		}
		
	}
	@Override
	public void onBackPressed() {
		// super is not called here, so the default finish on back does not happen; onEventAppExit
		// decides how the app exits.
		onEventAppExit();
	}
	
}
