/*
 * Shows a single screen whose button places a direct phone call to a fixed number; the button is
 * wired in onCreate and handled in onClick.
 */
package qtec.Fivetwo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

public class QMainQwick extends QBaseActivity implements View.OnClickListener
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.screen_main_qwick);

		findViewById(R.id.btn_qwick).setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_qwick:
				// Places the same direct call as the flower screen and starts it in a new task.
				Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:0212345678"));
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				break;
		}
	}
}
