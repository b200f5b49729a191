/*
 * Base for the app's screens. onCreate sets up the window flags, the service, the layout from
 * getContentView, an optional toolbar whose up button finishes the activity, the background and
 * analytics, and only then calls startMyActivity. Subclasses can therefore use their views,
 * selmetecService and mFirebaseAnalytics inside startMyActivity. It also provides a shared loading
 * dialog, a generic error toast and a link to the store.
 */
package com.selmetec.android;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.selmetec.android.services.SelmetecService;
import com.google.firebase.analytics.FirebaseAnalytics;

public abstract class SelmetecBaseActivity extends AppCompatActivity
{
	protected SelmetecService selmetecService;
	/**
	 * Id passed to showDialog and dismissDialog for the loading dialog built in onCreateDialog.
	 */
	public final static int DIALOG_LOADING = 1001;
	protected FirebaseAnalytics mFirebaseAnalytics;
    
    
    protected ProgressDialog loading = null;
    
    protected abstract int getContentView();
    protected abstract void startMyActivity();
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		
		// Must come before startMyActivity, which subclasses use together with selmetecService.
		selmetecService = SelmetecService.getInstance(this);
        
		int layout = getContentView();
        setContentView(layout);
        
        // Layouts without a toolbar view skip the action bar setup entirely.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null)
		{
			setSupportActionBar(toolbar);

			ActionBar actionBar = getSupportActionBar();

			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			
			toolbar.setNavigationOnClickListener(mUpNavigationClick);
		}
        
        selmetecService.sistemaSfondo(this);
		
		// Set before startMyActivity because subclasses log events there.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        startMyActivity();
    }
    
    
    private OnClickListener mUpNavigationClick = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			finish();
		}
	};
    
    protected void mostraMessaggioErroreGenerico()
    {
        Toast.makeText(this, getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_LOADING:
            {
                // A new dialog is built only when none exists or the current one is not showing; a
                // showing dialog is returned as is.
                if (loading == null || !loading.isShowing())
                {
                    loading = new ProgressDialog(this);
                    loading.setMessage(getString(R.string.loading));
                    loading.setIndeterminate(true);
                    loading.setCancelable(false);

                    return loading;
                }

                return loading;
            }

            default:
                return null;
        }
    }
    
    protected void acquista()
	{
        // Opens the store page in whichever app handles the link.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.store.example/shop"));
        startActivity(browserIntent);
	}
    
}
