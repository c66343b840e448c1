/*
 * Shows a customer's mileage balance and a paged list of mileage entries, and lets the user delete
 * an entry by tapping it. Every visit starts in onResume, which empties the list and calls
 * sendMilage. The summary response (what 3006) reaches RecvMilage, which stores the total count
 * and calls sendMilageList. Each page response (3007) goes to RecvMilageList, which appends rows
 * to ListMilage, and drawList adds a footer button for the next page while more rows remain. A
 * confirmed delete (3012) goes to RecvMilageDel, which on success reloads from the summary.
 * m_bProgState records whether the progress dialog is up, and each response or failure path
 * dismisses it only when that flag is set.
 */
package qtec.Fivetwo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qtec.manager.QObjMgr;
import qtec.manager.QObjMgr.objMilage;
import qtec.network.QHttpManager;

public class QMilageView extends QBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{
	ImageButton			ibtn_back;
	ImageButton			ibtn_call;
	TextView			tv_milage_item1;
	TextView			tv_cost;
	ListView			lv_list;
	Button				btn_Footer;
	LinearLayout		ly_cost;
	
	/**
	 * Total number of entries from the summary response; while it is 0, drawList adds no footer
	 * and getCount never removes one.
	 */
	int					m_iTotalCount = 0;
	int					m_iPage = 1;
	
	QHttpManager		m_http;
	
	public final int	DLG_PROGRESS = 1;
	/**
	 * True only while DLG_PROGRESS is showing; every dismiss path checks and clears it first, so
	 * dismissDialog runs only after showDialog.
	 */
	public boolean		m_bProgState = false;
	
	/**
	 * Entries per server page, as assumed by getPageCount when it picks the next page number.
	 */
	public final int	PAGE_SIZE = 10;

	public ListItemAdapter		m_ListAdapter = null;
    public LinearLayout			m_footer = null;
    
    /**
     * 데이터 추가 확인
     */
    public boolean				m_bState = false;
    
    /**
     * Shared by reference with m_ListAdapter; RecvMilageList appends to it, and onResume and a
     * successful delete empty it.
     */
    public Vector<objMilage>	ListMilage = new Vector<QObjMgr.objMilage>(10);
    
    /**
     * Routes m_http responses by the what code given to send: 3006 summary, 3007 list page, 3012
     * delete result. SendCall sends with code 0, which falls to default, so that response is
     * ignored.
     */
    Handler mHandler = new Handler()
    {
    	@Override
    	public void handleMessage(Message msg)
    	{
    		switch (msg.what)
    		{
    		case 2001:
    		{
    			// Code 2001 dismisses the progress dialog and shows a notice whose button closes
    			// this screen.
    			dismissDialog(DLG_PROGRESS);
    			AlertDialog.Builder alert = new AlertDialog.Builder(QMilageView.this);
    			alert.setTitle("안내");
    			alert.setMessage("현재 인터넷이 원활하지 않습니다.");
    			alert.setPositiveButton("확인", new DialogInterface.OnClickListener()
    			{
    				public void onClick(DialogInterface dialog, int whichButton)
    				{
    					finish();
    				}
    			});
    			alert.show();
    			break;
    		}
    		case 3006:
    			RecvMilage(msg);
    			break;
    		case 3007:
    			RecvMilageList(msg);
    			break;
    		case 3012:
    			RecvMilageDel(msg);
    			break;
    		default:
    			break;
    		}
    	}
    };
    
    @Override
	public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.screen_milage);

        init();
    }
    public void init()
    {
    	// Keeps any existing manager if init runs again.
    	if (m_http == null)
    		m_http = new QHttpManager();
    	
    	ibtn_back = (ImageButton)findViewById(R.id.ibtn_milage_back);
    	ibtn_call = (ImageButton) findViewById(R.id.ibtn_milage_call);
    	tv_milage_item1 = (TextView)findViewById(R.id.tv_milageview_item1);
    	tv_cost = (TextView)findViewById(R.id.tv_milage_cost);
    	lv_list = (ListView)findViewById(R.id.lv_milage);
    	ly_cost = (LinearLayout)findViewById(R.id.ly_milage_cost);
    	
    	//푸터 할당
    	LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The footer is inflated only here; drawList, resetList and getCount attach and detach
		// this one view.
		m_footer = (LinearLayout)inflater.inflate(R.layout.item_see_footer, null);
    	m_ListAdapter = new ListItemAdapter(this,ListMilage);
    	lv_list.setAdapter(m_ListAdapter);
    	btn_Footer = (Button)m_footer.findViewById(R.id.btnFooter);
		
    	ibtn_call.setOnClickListener(this);
    	btn_Footer.setOnClickListener(this);
    	ibtn_back.setOnClickListener(this);
    	lv_list.setOnItemClickListener(this);
    	lv_list.setDividerHeight(2);
    	tv_milage_item1.setPaintFlags(tv_milage_item1.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
    }
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.btnFooter:
			// Footer button: asks for the page after those already loaded.
			showDialog(DLG_PROGRESS);
			m_bProgState = true;
			sendMilageList(getPageCount());
			
			break;
		case R.id.ibtn_milage_back:
		{
			if (m_bProgState)
			{
				m_bProgState = false;
				dismissDialog(DLG_PROGRESS);
			}
			
			// Returns to the screen named by the previous class's simple name; any other name just
			// finishes.
			String name = mApp.getPreviousClass().getSimpleName();
			
			if (name.equals("QCallView"))
			{
				Intent intent = new Intent(QMilageView.this, QCallView.class);
				startActivity(intent);
			}
			else if (name.equals("QCostView"))
			{
				Intent intent = new Intent(QMilageView.this, QCostView.class);
				startActivity(intent);
			}
			else if (name.equals("QMainView"))
			{
				Intent intent = new Intent(QMilageView.this, QMainView.class);
				startActivity(intent);
			}
			finish();
			break;
		}
		case R.id.ibtn_milage_call:
			//	ACTION CALL
			ActionCall(); 
			break;
		}
	}
	
	/**
	 * Derives the next page from the loaded row count, e.g. 0 rows gives page 1, 10 gives 2, 20
	 * gives 3.
	 */
	private int	getPageCount()
	{
		int nSize = m_ListAdapter.getCount();
		
		return nSize / PAGE_SIZE + 1;
	}
	
	public void RecvMilageDel(Message msg)
    {
		if (m_bProgState)
		{
			m_bProgState = false;
			dismissDialog(DLG_PROGRESS);
		}
		String Msg = (String)msg.obj;
		try 
		{
			String str = "";
			// Only the last row's RETURN survives the loop.
			JSONArray jsonArr = new JSONObject(Msg).getJSONArray("Table");
			for(int i = 0,size = jsonArr.length(); i< size; i++)
			{
				JSONObject obj = jsonArr.getJSONObject(i);
				str = obj.getString("RETURN");
			}
			
			// RETURN is split at the first '@'; the part before it equal to "1" means success, and
			// the part after is shown as a toast either way, e.g. "1@ok" gives code "1" and toast
			// "ok".
			int index = str.indexOf("@");
			if (str.substring(0, index).equals("1"))
			{
				//삭제 성공
				Toast.makeText(this, str.substring(index+1,str.length()), Toast.LENGTH_SHORT).show();
				// After a successful delete the whole list is rebuilt from the summary, so the
				// total count is refreshed as well.
				ListMilage.clear();
				resetList();
				showDialog(DLG_PROGRESS);
				m_bProgState = true;
				sendMilage();
			}
			else
			{
				//삭제 실패
				Toast.makeText(this, str.substring(index+1,str.length()), Toast.LENGTH_SHORT).show();
			}
			
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
    }
	
    public void RecvMilageList(Message msg)
    {
    	if (m_bProgState)
		{
			m_bProgState = false;
			dismissDialog(DLG_PROGRESS);
		}
    	
        String Msg = (String)msg.obj;
        try 
        {
        	// Each row becomes an objMilage appended at the end, so successive pages accumulate in
        	// ListMilage.
        	JSONArray jsonArr = new JSONObject(Msg).getJSONArray("Table");
        	int size = jsonArr.length();
        	for(int i = 0; i< size; i++)
            {
            	JSONObject obj = jsonArr.getJSONObject(i);
            	
            	objMilage item = new objMilage();
            	item.m_strCash = obj.getString("Cash"); //사용금액 
            	item.m_strTime = obj.getString("Indate");//사용일시
            	item.m_strMemo = obj.getString("Memo");
            	item.m_strID = obj.getString("NID");
            	
            	ListMilage.add(item);
            }
        	 // A non-empty page is drawn; an empty one shows a notice whose button goes back to
        	 // the previous screen.
        	 if (size != 0)
        	 {
        		 drawList();
        	 }
        	 else
             {
        		 //성공 null값
        		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
            	 builder.setTitle(R.string.info);
            	 builder.setMessage("현재 이용내역이 없습니다.");
            	 builder.setCancelable(false);
            	 builder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() 
            	 {
     				public void onClick(DialogInterface dialog, int whichButton) 
     				{
     					String name = mApp.getPreviousClass().getSimpleName();
     					
     					if (name.equals("QCallView"))
     					{
     						Intent intent = new Intent(QMilageView.this, QCallView.class);
     						startActivity(intent);
     					}
     					else if (name.equals("QCostView"))
     					{
     						Intent intent = new Intent(QMilageView.this, QCostView.class);
     						startActivity(intent);
     					}
     					else if (name.equals("QMainView"))
     					{
     						Intent intent = new Intent(QMilageView.this, QMainView.class);
     						startActivity(intent);
     					}
     					
     					finish();
     				}
     			});
            	 builder.create().show();
             } 
        }
        catch (JSONException e) 
        {
            e.printStackTrace();
        }
    }
    
    /**
     * showDialog calls this the first time an id is used, and the created dialog is reused after
     * that; the progress dialog is cancelable, so the back key can close it while m_bProgState
     * stays set.
     */
    protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id) 
		{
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
    
    /**
     * After ListMilage is emptied for a reload: the adapter hears of it, and drawList sets the
     * footer up anew.
     */
    private void resetList()
    {
    	// Detaching the footer here lets the next drawList decide afresh whether it is needed.
    	lv_list.removeFooterView(m_footer);
    	m_bState = false;
    	m_ListAdapter.notifyDataSetChanged();
    }
    
    public void drawList()
    {
    	// m_bState makes the footer setup run only once per load; a reload clears it.
    	if (!m_bState)
  	  	{
  		  	m_bState = true;
  		  	
  		  	// The footer is added only when the total is known and rows remain, e.g. total 25 with
  		  	// 10 loaded adds it, while 25 loaded does not.
  		  	if (m_iTotalCount != 0 && ListMilage.size() < m_iTotalCount) 
  		  	{
  		  		lv_list.addFooterView(m_footer, null, false);
  		  	}
  		  	
  		  	// Setting the adapter again after addFooterView lets the ListView wrap it with the
  		  	// footer, which older platform versions require.
  		  	lv_list.setAdapter(m_ListAdapter);
  	  	}
    
  	  	// Runs on every call, so later pages refresh the rows without redoing the footer setup.
  	  	m_ListAdapter.notifyDataSetChanged();
    }
    
    public void RecvMilage(Message msg)
    {
    	if (m_bProgState)
		{
			m_bProgState = false;
			dismissDialog(DLG_PROGRESS);
		}
    	
        String Msg = (String)msg.obj;
        String strMile = "";
		String strCount= "";

        try 
        {
        	mApp.mObj.ListOrder.clear();
        	JSONArray jsonArr = new JSONObject(Msg).getJSONArray("Table");
            // Only the last row's TotalMile and TotalCount are kept.
            for(int i = 0,size = jsonArr.length(); i< size; i++)
            {
                JSONObject obj = jsonArr.getJSONObject(i);
                
                strMile = obj.getString("TotalMile"); //마일리지 
    			strCount= obj.getString("TotalCount");//총 카운트
            }
			// A TotalMile of "-1" shows no balance but still takes the count and loads the first
			// page.
			if (strMile.equals("-1"))
			{
				showDialog(DLG_PROGRESS);
				m_bProgState = true;
				m_iTotalCount = Integer.valueOf(strCount);
				
				sendMilageList(getPageCount());
			}
			else
			{
				// A zero balance or zero count shows a notice whose button returns to the previous
				// screen.
				if (strMile.equals("0") || strCount.equals("0"))
				{
					//이용내역이 없습니다.
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        	 builder.setTitle(R.string.info);
		        	 builder.setMessage("현재 이용내역이 없습니다.");
		        	 
		        	 builder.setCancelable(false);
		        	 builder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() 
		        	 {
		 				public void onClick(DialogInterface dialog, int whichButton) 
		 				{
		 					String name = mApp.getPreviousClass().getSimpleName();
		 					
		 					if (name.equals("QCallView"))
		 					{
		 						Intent intent = new Intent(QMilageView.this, QCallView.class);
		 						startActivity(intent);
		 					}
		 					else if (name.equals("QCostView"))
		 					{
		 						Intent intent = new Intent(QMilageView.this, QCostView.class);
		 						startActivity(intent);
		 					}
		 					else if (name.equals("QMainView"))
		 					{
		 						Intent intent = new Intent(QMilageView.this, QMainView.class);
		 						startActivity(intent);
		 					}
		 					finish();
		 				}
		 			});
		        	 builder.create().show();
				}
				else
				{
					// Otherwise the balance is shown with a currency suffix, the cost row is made
					// visible, and the first page is requested.
					tv_cost.setText(strMile+"원");
					ly_cost.setVisibility(View.VISIBLE);
					
		        	m_iTotalCount = Integer.valueOf(strCount);
		        	showDialog(DLG_PROGRESS);
					m_bProgState = true;
					sendMilageList(getPageCount());
				}
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
    }
    
    @Override
	protected void onResume()
    {
    	setActivity(getClass());
    	
		super.onResume();
		// Each resume starts from an empty list and a detached footer, so returning to this screen
		// reloads everything from the summary.
		ListMilage.removeAllElements();
		resetList();
		//데이터 받기 
		showDialog(DLG_PROGRESS);
		m_bProgState = true;
		sendMilage();
	}
    public void sendMilage()
	{
		if (isNetWork())
		{
			// The customer id goes into the query as a decimal integer.
			String url = String.format("version_1/FindMileCash.aspx?customerid=%d",mApp.m_iCustomerID);
			
			m_http.send(mHandler, url, 3006);
		}
		else
		{
			// Offline: the progress dialog is dismissed if it is up, and the notice's button
			// closes the screen.
			if (m_bProgState)
			{
				m_bProgState = false;
				dismissDialog(DLG_PROGRESS);
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	       	builder.setTitle("안내");
	       	builder.setMessage("현재 데이터 네트워크 차단 상태입니다. 차단 해제 또는 WI-FI설정 후 사용해주세요.");
	       	builder.setCancelable(false);
	       	builder.setPositiveButton("확인",new DialogInterface.OnClickListener() 
	       	{
	               public void onClick(DialogInterface dialog, int whichButton) 
	               {
	                   finish();
	               }
	       	});
	       	builder.show();
		}
	}
    public void sendMilageList(int page)
	{
		if (isNetWork())
		{
			// The page number comes from getPageCount at the call site.
			String url = String.format("version_1/ie_FindMileListNID.aspx?customerid=%d&page=%d",mApp.m_iCustomerID,page);
			m_http.send(mHandler, url, 3007);
		}
		else
		{
			if (m_bProgState)
			{
				m_bProgState = false;
				dismissDialog(DLG_PROGRESS);
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	       	builder.setTitle("안내");
	       	builder.setMessage("현재 데이터 네트워크 차단 상태입니다. 차단 해제 또는 WI-FI설정 후 사용해주세요.");
	       	builder.setCancelable(false);
	       	builder.setPositiveButton("확인",new DialogInterface.OnClickListener() 
	       	{
               public void onClick(DialogInterface dialog, int whichButton) 
               {
                   finish();
               }
	       	});
	       	builder.show();
		}
	}
	@Override
	public void onBackPressed() 
	{
		// Same steps as the back button in onClick.
		if (m_bProgState)
		{
			m_bProgState = false;
			dismissDialog(DLG_PROGRESS);
		}
		
		String name = mApp.getPreviousClass().getSimpleName();
		
		if (name.equals("QCallView"))
		{
			Intent intent = new Intent(QMilageView.this, QCallView.class);
			startActivity(intent);
		}
		else if (name.equals("QCostView"))
		{
			Intent intent = new Intent(QMilageView.this, QCostView.class);
			startActivity(intent);
		}
		else if (name.equals("QMainView"))
		{
			Intent intent = new Intent(QMilageView.this, QMainView.class);
			startActivity(intent);
		}
		finish();
	}
	
	public void SendCall() 
	{
		// Sends the stored phone number to the server; the response uses code 0 and is ignored by
		// mHandler.
		String url = String.format("version_1/CallLog.aspx?phone=%s", mApp.m_strNum);

		m_http.send(mHandler, url, 0);
	}
	
	public void ActionCall()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.info);
		builder.setMessage("콜센터로 연결하시겠습니까?");
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.link, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				// 전번 기록 서버전송.
				SendCall();
				// ACTION_CALL dials the number at once instead of opening the dialer, which needs
				// the CALL_PHONE permission.
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mApp.m_strCallNum));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
			}
		});
		builder.create().show();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) 
	{
		// Declared final so the confirm listener can read its NID when the user taps delete.
		final objMilage obj = m_ListAdapter.getItem(position);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("안내");
    	builder.setMessage("현재 이용내역을 삭제 하시겠습니까?");
    	builder.setCancelable(false);
    	builder.setPositiveButton("삭제",new DialogInterface.OnClickListener() 
    	{
            public void onClick(DialogInterface dialog, int whichButton) 
            {
            	// 삭제 보냄.
            	m_bProgState = true;
        		showDialog(DLG_PROGRESS);
        		sendMilageDel(obj.m_strID);
            }
    	});
    	builder.setNegativeButton("닫기",new DialogInterface.OnClickListener() 
    	{
              public void onClick(DialogInterface dialog, int whichButton) 
              {
              }
    	});
    	builder.show();
	}
	
	/**
	 * Deletes one entry by its NID for the current customer; the result returns as code 3012.
	 */
	public void sendMilageDel(String nid)
	{
		if (isNetWork())
		{
			String url = String.format("version_1/ie_FindMileListDel.aspx?customerid=%d&nid=%s",mApp.m_iCustomerID,nid);
			m_http.send(mHandler, url, 3012);
		}
		else
		{
			if (m_bProgState)
			{
				m_bProgState = false;
				dismissDialog(DLG_PROGRESS);
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	       	builder.setTitle("안내");
	       	builder.setMessage("현재 데이터 네트워크 차단 상태입니다. 차단 해제 또는 WI-FI설정 후 사용해주세요.");
	       	builder.setCancelable(false);
	       	builder.setPositiveButton("확인",new DialogInterface.OnClickListener() 
	       	{
               public void onClick(DialogInterface dialog, int whichButton) 
               {
                   finish();
               }
	       	});
	       	builder.show();
		}
	}
	/**
	 *메뉴 리스트 보여주기 위한 Adapter
	 */
	private static class ListItemAdapter extends BaseAdapter 
	{
		/**
		 * Holder kept in each row's tag, so recycled rows skip findViewById.
		 */
		private static class ViewItem
		{
		  	TextView	tvDate;
		  	TextView	tvTime;
		  	TextView	tvMemo;
		  	TextView	tvTitle;

		}
		
		private final LayoutInflater 	mLayoutInflater;
		private final QMilageView        mContext;
		/**
		 * The same Vector as ListMilage, so appended rows show after notifyDataSetChanged.
		 */
		private final Vector<objMilage>	mList;
		
		/**
		 * construction method
		 * @param context
		 * @param list
		 */
		public ListItemAdapter(QMilageView context, Vector<objMilage> list) 
		{
			mLayoutInflater = LayoutInflater.from(context);
			mContext = context;
			mList = list;
		}
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewItem vItem;
			if (convertView == null) 
			{
				
				// Inflated against the parent for layout params but not attached, as ListView
				// attaches rows itself.
				convertView = mLayoutInflater.inflate(R.layout.item_milage_footer, parent,false);
				vItem = new ViewItem();
				vItem.tvDate = (TextView) convertView.findViewById(R.id.tv_item_milage_date);
				vItem.tvTime = (TextView) convertView.findViewById(R.id.tv_item_milage_time);
				vItem.tvMemo = (TextView) convertView.findViewById(R.id.tv_item_milage_memo);
				vItem.tvTitle = (TextView)convertView.findViewById(R.id.tv_item_milage_title);
				
				convertView.setTag(vItem);
			}
			else
			{
				vItem = (ViewItem) convertView.getTag();
				
			}
			
			objMilage msg = getItem(position);
			
			// 앞 10자는 날짜, 나머지(끝 3자 제외)는 시간
			String strday = msg.m_strTime.substring(0,10);
			String strtime = msg.m_strTime.substring(10,msg.m_strTime.length()-3);
			
			// Only the memo text before the first ':' is displayed.
			int index = msg.m_strMemo.indexOf(":");
			String strMemo = msg.m_strMemo.substring(0,index);
			
			vItem.tvDate.setText(" 날짜 : "+strday);
			vItem.tvTime.setText(strtime);
			vItem.tvMemo.setText(strMemo);
			
			
			//drawableLeft
			Drawable icon = mContext.mApp.m_Activity.getResources().getDrawable(R.drawable.date_bullet);
			vItem.tvDate.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
			vItem.tvTitle.setPaintFlags(vItem.tvTitle.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
			
			return convertView;
		}
		@Override
		public int getCount()
		{
			// Also removes the footer once every entry is loaded, e.g. total 25 with 25 rows;
			// ListView calls this on each layout, so removal follows the next data change.
			if (mContext.m_iTotalCount != 0 && mList.size() != 0) 
			{
				if (mList.size() >= mContext.m_iTotalCount)
					mContext.lv_list.removeFooterView(mContext.m_footer);
			}
			
			return mList.size();
		}
		@Override
		public objMilage getItem(int position)
		{
			return mList.get(position);
		}
		@Override
		public long getItemId(int position) 
		{
			// Row id is simply the position, as rows carry no numeric id.
			return position;
		}
		
	}
	
}
