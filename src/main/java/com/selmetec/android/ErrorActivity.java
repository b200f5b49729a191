/*
 * Shows a message for a device or blowing error passed in the intent's error extra as a
 * MainActivity.UIMessage. Each handled case sets its own text, other values keep the layout's
 * text, and the continue button closes the screen.
 */
package com.selmetec.android;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class ErrorActivity extends SelmetecBaseActivity
{
	private TextView tvText;
	
	@Override
	protected void startMyActivity()
	{
		tvText = (TextView) findViewById(R.id.tvText);
		
		// The error extra must be present; switching on a null enum throws before any text is set.
		MainActivity.UIMessage error = (MainActivity.UIMessage) getIntent().getExtras().getSerializable("error");
		
		switch (error)
		{
			case DEVICE_NOT_CONNECTED:
				tvText.setText(R.string.connect);
				break;
				
			case DEVICE_NOT_FOUND:
				tvText.setText(R.string.error_device_disabled);
				break;
				
			case ERR_TOOHARD:
				tvText.setText(R.string.warn_blow_softer);
				break;
				
			case ERR_TOOSOFT:
				tvText.setText(R.string.warn_blow_stronger);
				break;
				
			case ERR_TOOSHORT:
				tvText.setText(R.string.warn_blow_more);
				break;
				
			case ERR_TOOLONG:
				tvText.setText(R.string.warn_stop_blowing);
				break;
				
			case ERR_REBLOW:
				tvText.setText(R.string.warn_blow_constantly);
				break;
			
			default:
				break;
		}

	}

	@Override
	protected int getContentView()
	{
		return R.layout.activity_errore;
	}

	/**
	 * Public with a View parameter so that a layout can bind it by name; it closes this screen.
	 */
	public void continueClick(View v)
	{
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Help opens the ERROR video section, and the item is still passed on to the base class.
		if (item.getItemId() == R.id.menu_action_help)
		{
			Intent intent = new Intent(this, VideoActivity.class);
			intent.putExtra("section", VideoActivity.VideoSection.ERROR);
			startActivity(intent);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_error, menu);

		return true;
	}
}
