/*
 * Lets the user drill down through three levels of location names fetched from a server, then
 * stores the chosen place in the shared search object. onResume requests the first list, or the
 * second list when the app's preset number is nonzero. Each send method posts a request whose
 * reply reaches mHandler as message 3010, and RecvLocationLev parses it into ListLoc, which
 * ListItemAdapter shows as buttons. The counter nbtnCnt rises once per parsed reply and decides
 * whether a tap loads the next level or, at the third, records the choice and closes. Exit and the
 * system back key clear three app flags and finish.
 */
package qtec.Fivetwo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qtec.manager.QObjMgr;
import qtec.network.QHttpManager;

public class QAddrFindView extends QBaseActivity implements
		View.OnClickListener {
	
	public ListItemAdapter m_ListAdapter = null;
	/**
	 * Shared by reference with the adapter, so the grid changes by clearing and refilling this
	 * Vector and then calling drawList; each reply replaces the whole list.
	 */
	public Vector<QObjMgr.objLocation> ListLoc = new Vector<QObjMgr.objLocation>(10);
	
	public GridView lv_list ;
	public QHttpManager m_http = null;
	
	ImageButton ibtn_exit;
	ImageButton ibtn_back;
	public String m_strCity = "";
	public String m_strGu = "";
	public String m_strDong = "";
	/**
	 * Id of the progress dialog built in onCreateDialog; every request is preceded by showDialog
	 * with it, and either the reply handling or the offline branch dismisses it.
	 */
	public final int DLG_PROGRESS = 1;
	public Boolean m_bCity = false;
	public Boolean m_bGu = false;
	public Boolean m_bDong = false;
	/**
	 * Ids of the chosen first- and second-level rows; nParentLev1 is reused by the back button to
	 * reload the second list.
	 */
	public int nParentLev1 = 0;
	public int nParentLev2 = 0;
	/**
	 * Levels loaded so far. RecvLocationLev adds one per parsed response, so 1, 2 and 3 mean the
	 * first, second or third list is showing. Row taps and the back button branch on it.
	 */
	public int nbtnCnt = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_addrfind);
		init();
	}

	public void init() {
		if (m_http == null) {
			m_http = new QHttpManager();
		}
		lv_list = (GridView) findViewById(R.id.gv_addrfind);

		ibtn_exit = (ImageButton) findViewById(R.id.ibtn_addrfind_exit);
		ibtn_back = (ImageButton) findViewById(R.id.ibtn_addrfind_back);
		ibtn_exit.setOnClickListener(this);
		ibtn_back.setOnClickListener(this);
		m_ListAdapter = new ListItemAdapter(QAddrFindView.this, ListLoc);

		lv_list.setAdapter(m_ListAdapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Clears the same three app flags as onBackPressed and closes without storing a selection.
		case R.id.ibtn_addrfind_exit:
			mApp.m_bCallAddrState = false;
			mApp.m_bCostDAddrState = false;
			mApp.m_bCostSAddrState = false;
			finish();
			break;
		case R.id.ibtn_addrfind_back:
			// From level 2 the top list is reloaded and the count reset to 0, so the reply makes
			// it 1. From level 3 the second list for nParentLev1 is reloaded and the count set to
			// 1, so the reply makes it 2. At level 1 nothing happens.
			if(nbtnCnt > 0){
				if(nbtnCnt == 2){
					m_strCity = "";
					m_strGu = "";
					m_strDong = "";
					showDialog(DLG_PROGRESS);
					sendLocationLev0();
					nbtnCnt = 0;
				}else if(nbtnCnt == 3){
					m_strGu = "";
					m_strDong = "";
					showDialog(DLG_PROGRESS);
					sendLocationLev1(nParentLev1);
					nbtnCnt = 1;
				}
			}
			break;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// A nonzero m_AddrNum skips the top level. The city is fixed and the count preset to 1, so
		// the response makes it 2. Otherwise the count starts from 0, so the top-level response
		// makes it 1 again after a return from another level.
		if(mApp.m_AddrNum != 0){
			m_strCity = "대구";
			nbtnCnt = 1;
			nParentLev1 = mApp.m_AddrNum;
			showDialog(DLG_PROGRESS);
			sendLocationLev1(mApp.m_AddrNum);
		}else{
			nbtnCnt = 0;
			showDialog(DLG_PROGRESS);
			sendLocationLev0();
		}
	}

	

	/**
	 * Expects a JSON object whose Table array holds rows with LOCATEID, NAME, XPOS and YPOS. A
	 * null body leaves the dialog showing and the list untouched. The list is cleared before
	 * parsing, and nbtnCnt is raised and the grid redrawn only after every row parses.
	 */
	public void RecvLocationLev(Message msg) {
		String Msg = (String) msg.obj;
		if (Msg != null) {
			dismissDialog(DLG_PROGRESS);
			ListLoc.clear();
			try {
				JSONArray jsonArr = new JSONObject(Msg).getJSONArray("Table");
				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject obj = jsonArr.getJSONObject(i);
					QObjMgr.objLocation item = new QObjMgr.objLocation();
					item.m_nID = obj.getInt("LOCATEID");
					item.m_strName = obj.getString("NAME");
					item.m_strXPOS = obj.getString("XPOS");
					item.m_strYPOS = obj.getString("YPOS");
					ListLoc.add(item);
				}
				nbtnCnt ++;
				
				drawList();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Receives replies posted by QHttpManager: 3010 carries a location list, and 2001 dismisses
	 * the progress dialog and shows an alert whose button finishes the screen.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 3010:
					RecvLocationLev(msg);
					break;
				case 2001:
				{
					dismissDialog(DLG_PROGRESS);
					AlertDialog.Builder alert = new AlertDialog.Builder(
							QAddrFindView.this);
					alert.setTitle("안내");
					alert.setMessage("현재 인터넷이 원활하지 않습니다.");
					alert.setPositiveButton("확인",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
									finish();
								}
							});
					alert.show();
				}
				break;
			}
		};
	};

	
	public void drawList() {
		m_ListAdapter.notifyDataSetChanged();
	}

	/**
	 * All three send methods take the same path. With a connection, the request goes out with
	 * reply code 3010. Without one, the progress dialog is dismissed and a non-cancelable alert
	 * finishes the screen on confirm. They differ only in the page and, for levels 1 and 2, the
	 * parentid value; for example, 12 gives parentid=12.
	 */
	public void sendLocationLev0() {
		if (isNetWork() == true) {
			String url = "version_1/GetLocateLev0.aspx?";
			m_http.send(mHandler, url, 3010);
		} else {
			dismissDialog(DLG_PROGRESS);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("안내");
			builder.setMessage("현재 데이터 네트워크 차단 상태입니다. 차단 해제 또는 WI-FI설정 후 사용해주세요.");
			builder.setCancelable(false);
			builder.setPositiveButton("확인",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							finish();
						}
					});
			builder.show();
		}
	}
	public void sendLocationLev1(int _parentid) {
		if (isNetWork() == true) {
			String url = String.format("version_1/GetLocateLev1.aspx?parentid=%d", _parentid);
			m_http.send(mHandler, url, 3010);
		} else {
			dismissDialog(DLG_PROGRESS);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("안내");
			builder.setMessage("현재 데이터 네트워크 차단 상태입니다. 차단 해제 또는 WI-FI설정 후 사용해주세요.");
			builder.setCancelable(false);
			builder.setPositiveButton("확인",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							finish();
						}
					});
			builder.show();
		}
	}
	public void sendLocationLev2(int _parentid) {
		if (isNetWork() == true) {
			String url = String.format("version_1/GetLocateLev2.aspx?parentid=%d", _parentid);
			m_http.send(mHandler, url, 3010);
		} else {
			dismissDialog(DLG_PROGRESS);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("안내");
			builder.setMessage("현재 데이터 네트워크 차단 상태입니다. 차단 해제 또는 WI-FI설정 후 사용해주세요.");
			builder.setCancelable(false);
			builder.setPositiveButton("확인",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							finish();
						}
					});
			builder.show();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DLG_PROGRESS:
			ProgressDialog info = new ProgressDialog(this);
			info.setMessage(getString(R.string.call_loading));
			info.setIndeterminate(true);
			// Cancelable, so the user can close the dialog while a request is still pending.
			info.setCancelable(true);
			dialog = info;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	@Override
	public void onBackPressed() {
		mApp.m_bCallAddrState = false;
		mApp.m_bCostDAddrState = false;
		mApp.m_bCostSAddrState = false;
		finish();
	}
	
	/**
	 * Renders each location as one button in the grid, reading the same Vector the activity fills.
	 * It holds the activity to reach its level state and send methods.
	 */
	static class ListItemAdapter extends BaseAdapter {
		final QAddrFindView mContext;
		private final LayoutInflater mLayoutInflater;
		// data Vector
		private final Vector<QObjMgr.objLocation> mList;

		public ListItemAdapter(QAddrFindView context,
				Vector<QObjMgr.objLocation> list) {
			mLayoutInflater = LayoutInflater.from(context);
			mContext = context;
			mList = list;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewItem vItem;
			QObjMgr.objLocation msg;
			// Rows are recycled: a new view gets a ViewItem tag once, and a reused view takes its
			// button from the tag. The click listener is set again on every call so it refers to
			// the current row's data.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.item_addr_footer,parent, false);
				vItem = new ViewItem();
				vItem.btItem1 = (Button) convertView.findViewById(R.id.btn_addr_value);
				convertView.setTag(vItem);
			} else {
				vItem = (ViewItem) convertView.getTag();
			}
			msg = getItem(position);
			final int index = msg.m_nID;
			final String name = msg.m_strName;
			vItem.btItem1.setText(msg.m_strName);
			vItem.btItem1.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							// A level 1 tap sets the city name, clears the deeper names and loads
							// the second list; a level 2 tap does the same one level down. A level
							// 3 tap stores the id and coordinates and joins the three names with
							// spaces, so A, B and C give "A B C", then closes.
							if(mContext.nbtnCnt == 1){
								mContext.m_strCity = name;
								mContext.m_strGu = "";
								mContext.m_strDong = "";
								mContext.nParentLev1 = index;
								mContext.showDialog(mContext.DLG_PROGRESS);
								mContext.sendLocationLev1(index);
								
							}else if(mContext.nbtnCnt == 2){
								mContext.m_strGu = name;
								mContext.m_strDong = "";
								mContext.nParentLev2 = index;
								mContext.showDialog(mContext.DLG_PROGRESS);
								mContext.sendLocationLev2(index);
								
							}else if(mContext.nbtnCnt == 3){
								mContext.m_strDong = name;
								mContext.mApp.mObj.mSearch.m_nID = msg.m_nID;
								mContext.mApp.mObj.mSearch.m_strXPOS = msg.m_strXPOS;
								mContext.mApp.mObj.mSearch.m_strYPOS = msg.m_strYPOS;
								mContext.mApp.mObj.mSearch.m_strAddr = mContext.m_strCity + " " + mContext.m_strGu + " " +mContext.m_strDong;
								mContext.finish();
							}
						}
					});

			return convertView;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public QObjMgr.objLocation getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

	}

	private static class ViewItem {
		Button btItem1;
	}	

}
