/*
 * Activity whose only work is to inflate the screen_sign_body layout; it keeps no state and
 * handles no input.
 */
package qtec.Fivetwo;

import android.os.Bundle;

/**
 * Shows the location-terms text that QSignView's terms line opens.
 */
public class QSignBodyView extends QBaseActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_sign_body);
	}
}
