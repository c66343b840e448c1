/*
 * Lists the customer's orders fetched from the OrderList endpoint and offers a button that places
 * a phone call to the call centre. Each onResume shows a progress dialog and requests the list
 * again; the reply arrives on mHandler as code 3008 and RecvOrderInfo refills mApp.mObj.ListOrder
 * in place. ListItemAdapter holds that same Vector, so notifyDataSetChanged in drawList is enough
 * to redraw the rows. An empty list shows a notice that closes the screen, and code 2001 shows a
 * connection-failure alert that also closes it.
 */
package qtec.Fivetwo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qtec.manager.QObjMgr.objOrder;
import qtec.network.QHttpManager;

public class QRecView extends QBaseActivity implements View.OnClickListener
{

	/**
	 * Created in init only when still null and reused for every request from this screen.
	 */
	public QHttpManager	m_Http			= null;
	public int			m_iPage			= 1;
	public ListView		lv_list;
	public ListItemAdapter	m_ListAdapter	= null;
	public TextView tv_rec_item1;
	public TextView tv_rec_memo_left;
	public ImageButton ibtn_back;
	public ImageButton ibtn_call;
	public final int DLG_PROGRESS = 1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_rec);
		init();
	}

	public void init()
	{
		if (m_Http == null)
			m_Http = new QHttpManager();
		
		tv_rec_memo_left = (TextView)findViewById(R.id.tv_rec_memoleft);
		lv_list = (ListView) findViewById(R.id.lv_rec);
		ibtn_back = (ImageButton)findViewById(R.id.ibtn_rec_back);
		ibtn_call = (ImageButton)findViewById(R.id.ibtn_rec_call);
		// The adapter stores the shared order Vector itself, so later changes to
		// mApp.mObj.ListOrder appear once notifyDataSetChanged is called.
		m_ListAdapter = new ListItemAdapter(this, mApp.mObj.ListOrder);
		lv_list.setAdapter(m_ListAdapter);
		ibtn_back.setOnClickListener(this);
		ibtn_call.setOnClickListener(this);
	
		Drawable icon = getResources().getDrawable(R.drawable.rec_list_jul);
		lv_list.setDivider(icon);
		lv_list.setDividerHeight(10);
		
		tv_rec_item1 = (TextView)findViewById(R.id.tv_rec_item1);
		tv_rec_item1.setPaintFlags(tv_rec_item1.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);//굵게
		tv_rec_memo_left.setPaintFlags(tv_rec_memo_left.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);//굵게
		
	}

	@Override
	protected void onResume()
	{
		// Registers this class through setActivity on every resume; the list is then reloaded each
		// time the screen returns to the front, not only on creation.
		setActivity(getClass());
		super.onResume();
		showDialog(DLG_PROGRESS);
		sendOrderInfo();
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
			dlg.setCancelable(true);
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	public void RecvOrderInfo(Message msg)
	{
		String Msg = (String) msg.obj;

		try
		{
			// Cleared before parsing. A JSONException on a later row leaves a partial list, which
			// drawList then shows.
			mApp.mObj.ListOrder.clear();

			JSONObject	res			= new JSONObject(Msg);
			JSONArray	jsonArr		= res.getJSONArray("Table");
			// max is taken before the loop and later decides between the empty-list notice and
			// drawList.
			int			max			= jsonArr.length();

			for (int i = 0; i < jsonArr.length(); i++)
			{
				JSONObject obj = jsonArr.getJSONObject(i);
				objOrder item = new objOrder();
				// getString throws JSONException when a key is missing, which stops parsing at
				// that row and jumps to the catch block.
				item.m_strSMemo = obj.getString("SMemo");
				item.m_strDMemo = obj.getString("DMemo");
				item.m_strCost = obj.getString("Cost");
				item.m_strState = obj.getString("State");
				item.m_strID = obj.getString("OrderID");
				item.m_strTime = obj.getString("CallTime");
				mApp.mObj.ListOrder.add(item);
			}
			// Example: {"Table":[]} gives max 0, so the notice shows and its button finishes the
			// activity; a reply with one row goes to drawList instead.
			if (max == 0)
			{
				dismissDialog(DLG_PROGRESS);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.info);
				builder.setMessage("현재 접수된 현황이 없습니다.");
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						finish();
					}
				});
				builder.create().show();
			}

			else
			{
				drawList();
			}
		} catch (JSONException e1)
		{
			e1.printStackTrace();
			drawList();
		}
	}
	/**
	 * Closes the progress dialog that onResume opened, after the rows are refreshed.
	 */
	public void drawList()
	{
		m_ListAdapter.notifyDataSetChanged();
		dismissDialog(DLG_PROGRESS);
	}
	public void sendOrderInfo()
	{
		if (isNetWork())
		{
			String url = String.format("version_1/OrderList.aspx?customerid=%d", mApp.m_iCustomerID);
			// The reply comes back on mHandler with code 3008, or with 2001 when the connection
			// fails.
			m_Http.send(mHandler, url, 3008);
		}
		else
		{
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
	Handler	mHandler	= new Handler()
						{
							public void handleMessage(Message msg)
							{
								switch (msg.what)
								{
								case 3008:
									RecvOrderInfo(msg);
									break;
								case 2001:
									dismissDialog(DLG_PROGRESS);
									AlertDialog.Builder alert = new AlertDialog.Builder(QRecView.this);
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

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.ibtn_rec_back:finish();break;
		case R.id.ibtn_rec_call:ActionCall();break;
		}
	}
	@Override
	public void onBackPressed()
	{
		
		finish();
	}
	public void SendCall()
	{
			// Sent with code 0, for which mHandler has no case, so any reply to this logging
			// request is ignored.
			String url = String.format("version_1/CallLog.aspx?phone=%s", mApp.m_strNum);
			m_Http.send(mHandler, url, 0);
	}
	public void ActionCall()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.info);
		builder.setMessage("콜센터로 연결하시겠습니까?");
		builder.setCancelable(false);
		// Confirming first sends the CallLog request and then dials mApp.m_strCallNum directly
		// with ACTION_CALL; the negative button only closes the dialog.
		builder.setPositiveButton(R.string.link, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				SendCall();
				Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:" + mApp.m_strCallNum));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		builder.create().show();
	}
	/**
	 * Adapts the order Vector to rows of the item_toorder_footer layout, reusing row views through
	 * a ViewItem stored in each view's tag.
	 */
	private static class ListItemAdapter extends BaseAdapter
	{
		private final LayoutInflater		mLayoutInflater;
		private final QRecView mContext;
		private final Vector<objOrder>	mList;

		public ListItemAdapter(QRecView context, Vector<objOrder> list)
		{
			mLayoutInflater = LayoutInflater.from(context);
			mContext = context;
			mList = list;
		}
		@Override
		public int getCount()
		{
			return mList.size();
		}
		@Override
		public objOrder getItem(int position)
		{
			return mList.get(position);
		}
		@Override
		public long getItemId(int position)
		{
			// The row position serves as its id, so ids change when the list is reloaded in a
			// different order.
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewItem vItem;
			// A new row is inflated only when there is no view to reuse; a reused view gets its
			// ViewItem back from the tag.
			if (convertView == null)
			{
				convertView = mLayoutInflater.inflate(R.layout.item_toorder_footer, parent, false);

				vItem = new ViewItem();
				vItem.tvSAddr = (TextView) convertView.findViewById(R.id.tv_toorder_saddr);
				vItem.tvDAddr = (TextView) convertView.findViewById(R.id.tv_toorder_daddr);
				vItem.tvState = (TextView) convertView.findViewById(R.id.tv_toorder_state);
				vItem.tvTime = (TextView) convertView.findViewById(R.id.tv_toorder_time);
				convertView.setTag(vItem);
			}
			else
				vItem = (ViewItem) convertView.getTag();

			objOrder msg = getItem(position);
			// Rows with an empty SMemo are left untouched, so a reused view keeps the text of the
			// row it last showed.
			if (!msg.m_strSMemo.equals(""))
			{
				vItem.tvSAddr.setText(msg.m_strSMemo);
				vItem.tvDAddr.setText(msg.m_strDMemo);

				// State codes map to labels: 2 and 3 waiting, 7 cancelled, 4 and 5 driver
				// assigned, 6 trip completed; any other code leaves the state view as it was.
				if (msg.m_strState.equals("2") || msg.m_strState.equals("3"))
				{
					vItem.tvState.setText("요청대기");
					vItem.tvState.setBackgroundResource(R.drawable.toorder_state1);
				}
				else if (msg.m_strState.equals("7"))
				{
					vItem.tvState.setText("요청취소");
					vItem.tvState.setBackgroundResource(R.drawable.toorder_state3);
				}
				else if (msg.m_strState.equals("4") || msg.m_strState.equals("5"))
				{
					vItem.tvState.setText("기사배정");
					vItem.tvState.setBackgroundResource(R.drawable.toorder_state2);
				}
				else if (msg.m_strState.equals("6"))
				{
					vItem.tvState.setText("운행완료");
					vItem.tvState.setBackgroundResource(R.drawable.toorder_state2);
				}

				if (!msg.m_strTime.equals(""))
				{
					// Drops the last three characters, e.g. "12:34:56" becomes "12:34"; the value
					// needs at least three characters.
					String time = msg.m_strTime.substring(0, msg.m_strTime.length() - 3);
					vItem.tvTime.setText(" " + time);
				}
				vItem.tvState.setPaintFlags(vItem.tvState.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);// 굵게

				// The bullet icon is loaded through mApp.m_Activity's resources, not through this
				// adapter's own inflater context.
				Drawable icon = mContext.mApp.m_Activity.getResources().getDrawable(R.drawable.date_bullet);
				vItem.tvTime.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
			}
			return convertView;
		}

	}
	/**
	 * Row view holder kept as the tag of each inflated row, so getView looks up the four TextViews
	 * only once per row view.
	 */
	private static class ViewItem
	{
		TextView	tvSAddr;
		TextView	tvDAddr;
		TextView	tvState;
		TextView	tvTime;
	}
}
