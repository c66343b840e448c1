/*
 * Clears the order notification when opened and then routes the user onward. stopOrderCheckService
 * runs first and stops OrderCheckService only when the boolean extra "exit" is true. NextLoadView
 * then starts QLoading as a launcher-style main intent when mApp is null or m_bAppExitState is
 * false; otherwise it shows QRecView and finishes itself.
 */
package qtec.Fivetwo;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import qtec.service.OrderCheckService;

public class QPupUpOrderMsg extends QBaseActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		stopOrderCheckService();
		NextLoadView();

	}
	public void NextLoadView()
	{
		Log.i("QBaseActivity", " ==========> NextLoadView mApp STATE");
		if (mApp != null)
		{
			Log.i("QBaseActivity", " ==========> NextLoadView mApp !null");
			if(!mApp.m_bAppExitState)
			{
				Log.i("QBaseActivity", " ==========> NextLoadView mApp m_bOrderState true");
				Intent intent = new Intent(this, QLoading.class);
				intent.setAction(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				startActivity(intent);
			}
			else
			{
				// If QRecView is already the current class, this screen just closes instead of
				// starting a second QRecView on top of it.
				if (mApp.getCurrentClass().getSimpleName().equals("QRecView"))
				{
					finish();
				}
				else
				{
					Intent RecView = new Intent(this, QRecView.class);
					startActivity(RecView);
					finish();
				}
		
				Log.i("QBaseActivity", " ==========> NextLoadView mApp m_bOrderState false");
			}
			
			
			
		}
		else
		{
			Log.i("QBaseActivity", " ==========> NextLoadView mApp null");
			Intent intent = new Intent(this, QLoading.class);
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			startActivity(intent);
		}
		
	}
	// 알림을 지우고, exit 값이 있으면 주문 확인 서비스를 종료한다.
	private void stopOrderCheckService()
	{
		
			mApp.m_OrderService.cancelNotification();
			boolean bExit = getIntent().getBooleanExtra("exit", false);	
			if(bExit)
			{
				stopService(new Intent(this,OrderCheckService.class));
				Log.i("QBaseActivity", " ==========> OrderCheckService exit");
			}
			
	}
}
