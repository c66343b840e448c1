/*
 * Shows a location-use consent screen: the user must tick the checkbox before the OK button sends
 * a sign request for the current customer, with a progress dialog covering the wait. mHandler
 * passes message 3002 to RecvTermSign, which reads STATE from the "Table" rows and closes the
 * screen when it is "1". Message 2001, or having no network, shows an alert whose button closes
 * the screen. Back presses are swallowed, so these paths are the only ways out.
 */
package qtec.Fivetwo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QSignView extends QBaseActivity implements View.OnClickListener{

	
	TextView tvTermsName, tvServiceTerms;
	Button btn_ok;
	public final int DLG_PROGRESS = 1;
	CheckBox cb_item;
	/**
	 * Mirrors the checkbox state; onClick reads it to decide whether the OK button may send the
	 * request.
	 */
	boolean m_bckitem = false;
	
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.screen_sign);
		
		init();
	}
	
	public void init()
	{
		btn_ok = (Button) findViewById(R.id.btn_sign_ok);
	
		tvTermsName = (TextView) findViewById(R.id.tvservice_terms_name);
		// Puts the app name in front of the fixed notice text.
		tvTermsName.setText(getString(R.string.app_name) + "에서 현재 위치 정보를 사용합니다.");
		
		tvServiceTerms = (TextView) findViewById(R.id.tvservice_terms);
		tvServiceTerms.setOnClickListener(this);
		
		cb_item = (CheckBox) findViewById(R.id.cb_clause_item1);
		cb_item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					m_bckitem = true;
				}else{
					m_bckitem = false;
				}
			}
		});
		btn_ok.setOnClickListener(this);
		
		// ORs fake-bold into the existing paint flags instead of replacing them.
		btn_ok.setPaintFlags(btn_ok.getPaintFlags()|Paint.FAKE_BOLD_TEXT_FLAG);

	}

	/**
	 * Builds the dialog for showDialog. DLG_PROGRESS gets an indeterminate spinner that the user
	 * can cancel; any other id goes to the base class.
	 */
	@Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case DLG_PROGRESS:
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

	public void onClick(View v) {
		
		switch(v.getId()){
			case R.id.tvservice_terms:
				Intent intent = new Intent(this, QSignBodyView.class);
				startActivity(intent);
				break;
				
			case R.id.btn_sign_ok:
				
				if(m_bckitem){
					// The dialog is shown before the request so that it exists when RecvTermSign
					// dismisses it.
					showDialog(DLG_PROGRESS);
					sendTermSign();
				}else{
					Toast.makeText(this, "동의서를 읽어보시고 체크해주세요.", Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}
	
	/**
	 * Handles the sign reply. A null payload leaves the progress dialog up and the screen open.
	 * Each row overwrites state, so the last row wins: [{"STATE":"0"},{"STATE":"1"}] finishes the
	 * screen. An empty array leaves state as "" and the screen open. A parse failure is only
	 * printed, after the dialog has already been dismissed.
	 */
	public void RecvTermSign(Message msg)
	{
		String Msg = (String)msg.obj;
		String state = "";
		
		
		if(Msg != null){
			
			dismissDialog(DLG_PROGRESS);
			try {
	
				JSONObject jo = new JSONObject(Msg);
				JSONArray jsonArr = jo.getJSONArray("Table");
	
				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject rec = jsonArr.getJSONObject(i);
					state = rec.getString("STATE");
				}
				
				if(state.equals("1")){
					finish();
				}
				

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Routes messages by code: 3002 carries the sign result, and 2001 shows a connection alert
	 * whose confirm button closes the screen. Any other code is ignored.
	 */
	Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
   		{
			switch(msg.what){
			case 3002:
				RecvTermSign(msg);
				break;
			case 2001:
				AlertDialog.Builder alert = new AlertDialog.Builder(QSignView.this);
    			alert.setTitle("안내");
    			alert.setMessage("현재 인터넷이 원활하지 않습니다.");
    			alert.setPositiveButton("확인",new DialogInterface.OnClickListener() {
    			
    				public void onClick(DialogInterface dialog, int whichButton) {
    					finish();
    				}
    			});
    			alert.show();
				break;
			}
   		}
   	};
   	
   	/**
   	 * Formats the customer id as a decimal query value and hands mHandler and code 3002 to m_http,
   	 * the code mHandler routes to RecvTermSign. Without a network, a non-cancelable alert offers
   	 * only a button that closes the screen.
   	 */
   	public void sendTermSign()
   	{
		if(isNetWork()){
			String Cmd =  String.format("version_1/TermSign.aspx?customerid=%d", mApp.m_iCustomerID);

			m_http.send(mHandler, Cmd, 3002);
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("안내");
			builder.setMessage("현재 데이터 네트워크 차단 상태입니다. 차단 해제 또는 WI-FI설정 후 사용해주세요.");
			builder.setCancelable(false);
			builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			builder.show();
		}
   	}
	
	/**
	 * Left empty so that the back key cannot leave the screen before signing.
	 */
	public void onBackPressed()
	{
		
	}
}
