/*
 * Builds the start screen: tapping the image opens the image picker, two web views load pages from
 * a host built from the app name plus device parameters from UserInfos.UserParams, and a
 * background thread empties the app's Share folder on external storage. LinkWebViewClient keeps
 * links on that host inside the web view and hands other links to an outside app. Load errors hide
 * the first view or show a no-connection message in the second. Back, Home and the exit menu item
 * all end the activity through checkout.
 */
package com.selvoro.baum.ImageFaker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.selvoro.imagefaker.PickImage;

import java.io.File;

public class Start extends Activity
{   
    private ImageView imageView;
	private String appNameUrl;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start);
        
      // Set click listener        
        imageView = (ImageView)findViewById(R.id.ImageViewStart);
       		imageView.setOnClickListener(new View.OnClickListener()
            	{
	                public void onClick(View v)
	                {
	                	startActivity(new Intent(v.getContext(), PickImage.class));
	                }
	            });			
   		
   	 // Get the app URL parameter string
 	 	StringBuilder paramUrl = UserInfos.UserParams(this);
		
	// Get the app name for URL
        final Resources res = getResources();
        // Lowercases the app name and keeps only a-z and 0-9, so a name like "Image Faker 2"
        // becomes "imagefaker2"; this string is both the host prefix for loading pages and the
        // test LinkWebViewClient uses to keep links inside the view.
        appNameUrl = getString(R.string.app_name).toLowerCase().replaceAll("[^a-z0-9]", "");
        
	// Web views
        WebView[] webView = new WebView[2];
    	for (int i = 0; i < 2; i++)
    	{
        	// Views are looked up by name at run time, so the layout must define ids
        	// WebViewAdMain1 and WebViewAdMain2; the loop count of 2 matches those names.
        	webView[i] = (WebView) findViewById(res.getIdentifier("WebViewAdMain" + (i + 1), "id", getPackageName()));
        	webView[i].setBackgroundColor(Color.BLACK);        		
       		// Each view gets its own client, which reads appNameUrl; that field is already set
       		// above before any page starts loading.
       		webView[i].setWebViewClient(new LinkWebViewClient());
	        WebSettings webSettings = webView[i].getSettings();
	        webSettings.setJavaScriptEnabled(true);
	        switch (i)
	        {
		    // paramUrl is a StringBuilder, so concatenation appends its current text; only the
		    // first view adds ad_show=all after it.
		    case 0:	webView[i].loadUrl("http://" + appNameUrl + ".android.adhost.example/android/ad_inside.pl?" + paramUrl + "&ad_show=all");
	        		break;
      		case 1:	webView[i].loadUrl("http://" + appNameUrl + ".android.adhost.example/android/marketing/" + appNameUrl + "/default.pl?" + paramUrl);
			    	break;
			}
      	}
      	// Storage work runs off the UI thread, and the run method returns early if the Share path
      	// under the app-named folder is not a directory.
      	Thread thread = new Thread()
		{
		    @Override
		    public void run()
		    {
		       	File dir = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/Share");
				if (dir == null || !dir.isDirectory())
				{
			    	return;
				}
		 		for (File file : dir.listFiles())
		 		{
		            // .nomedia is kept so the folder stays excluded from media scanning.
		            if (!file.getName().equals(".nomedia"))
		            {
		                file.delete();
		            }
				}
		    }
		};
		thread.start();
	}
	
// Own methods
    public void checkout()
    {
        finish();
    }
    
// System methods
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
    {
       	// Both Back and Home call checkout, but the method returns false in every case, so the key
       	// is still reported as not handled.
       	switch(keyCode)
        {
            case KeyEvent.KEYCODE_BACK: 	checkout();
            				break;
            case KeyEvent.KEYCODE_HOME:		checkout();
            				break;
        }				
        return false;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        
    // Inflate menu resource file
        MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.start, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	boolean eventConsumed = false;
		switch (item.getItemId())
	    {
		    case R.id.menu_more:
		    	// A market: URI opens a store search in whatever app handles that scheme.
		    	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:\"Example Publisher\"")));
		    	eventConsumed = true;
			    break;
		    case R.id.menu_exit:
			    checkout();
			    eventConsumed = true;
			    break;
		}
		// Stays false for any id other than the two menu items, leaving the event to other
		// handlers.
		return eventConsumed;
    }
    
// Webviewclient extended
    public class LinkWebViewClient extends WebViewClient
    {
        public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			if (!url.startsWith("http://" + appNameUrl + "."))
			{
				try
				{
	        		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
				catch (ActivityNotFoundException e)
				{
				}
			}
			else
			{
				view.loadUrl(url);
		    }
		    return true;
        }
        
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{    
		   	// The view id picks the fallback: the first view is removed from the layout with GONE,
		   	// and the second shows the no_conn text centred in white on black in place of the
		   	// failed page.
		   	switch (view.getId())
		   	{
		   		case R.id.WebViewAdMain1:
		    		view.setVisibility(View.GONE);
		    		break;
					
				case R.id.WebViewAdMain2:
		    		view.loadData("<html><body bgcolor='#000000'><div style=\"text-align:center;\"><br><font color='#FFFFFF'>" + getString(R.string.no_conn) + "</font></div></body></html>", "text/html", "utf-8");
		    		view.setVerticalScrollBarEnabled(false);
		    		view.setHorizontalScrollBarEnabled(false);
		    		break;
		    }
		    return;
        }   
    }
}
