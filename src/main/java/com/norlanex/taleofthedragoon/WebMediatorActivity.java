/*
 * Lays out stacked web pages over a Unity player and relays between them and the Unity scene:
 * Unity calls the public methods, and results go back as messages to the Unity object
 * "CommonObject". OpenScreen records each request on webViewStack and adds a scaled WebView on the
 * UI thread, numbered by the static webviewIndex, which is also its view id; Dismiss removes the
 * topmost one. Each page's client hands special links to other apps and forwards known query
 * parameters to Unity, while a touch-blocking spinner overlay covers loads. onPause tears every
 * web view down and onResume reopens them in order.
 */
package com.norlanex.taleofthedragoon;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Stack;

public class WebMediatorActivity extends UnityPlayerActivity
{
    /**
     * Design resolution of the game; getScale fits this 480 by 320 box into the screen, and
     * OpenScreen scales page sizes and the return-button height by the same factor.
     */
    public final float GAME_HEIGHT = 320;
    public final float GAME_WIDTH = 480;
    /**
     * Fill colour given to every new WebView, so the area behind a page shows this colour wherever
     * content has not drawn.
     */
    public final int GAME_BACKGROUND_COLOR = Color.argb(255, 39, 21, 34);
    /**
     * Height of the return button before scaling; at a scale of 2.25 it becomes ceil(67.5) = 68
     * pixels.
     */
    protected final int BUTTON_BACK_HEIGHT = 30;
    /**
     * Container added on top of the Unity view in onCreate; it holds the web views and the return
     * button and is nulled in onDestroy.
     */
    FrameLayout mainLayout = null;
    Button returnButton = null;
    FrameLayout progressBackgroundLayout = null;
    ProgressBar progressBar = null;
    /**
     * True from a page start until that page finishes; while set, CloseIndicator leaves the
     * overlay alone so Unity cannot hide the spinner of a page that is still loading.
     */
    boolean isShowWebIndicator = false;
    InAppPurchase purchase = null;
    CAReward careward = null;
    public  TapjoyPlugin mTapjoy = null;
    
    /**
     * Arguments of one OpenScreen call, kept so the screen can be rebuilt after the activity has
     * been paused.
     */
    private class WebViewSettings
    {
	    String Path = "";
	    int Width;
	    int Height;
    	boolean DisplayReturnButton;
    	WebViewSettings(String path, int width, int height, boolean displayReturnButton)
    	{
    		this.Path = path;
    		this.Width = width;
    		this.Height = height;
    		this.DisplayReturnButton = displayReturnButton;
    	}
    }
    /**
     * One entry per open web view, newest on top; pushed by OpenScreen and popped by
     * disposeWebView.
     */
    Stack<WebViewSettings> webViewStack = new Stack<WebViewSettings>();
    /**
     * Non-null only between onPause and the following onResume; holds webViewStack in reversed
     * order so popping it yields the oldest screen first.
     */
    Stack<WebViewSettings> restoreWebViewStack = null;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if(mainLayout == null)
        {
        	mainLayout = new FrameLayout(this);
        	addContentView(mainLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // An alpha of 1 keeps the container almost fully transparent, so the Unity rendering stays
        // visible wherever no web view covers it.
        mainLayout.setBackgroundColor(Color.argb(1, 255, 255, 255));
        if(purchase == null)
        {
	        purchase = new InAppPurchase();
	        purchase.Init(this,this);
        }
        // When launched from a VIEW intent, each recognised query parameter of the URI is
        // forwarded to Unity on its own, so a URI carrying both parameters sends both messages.
        Intent intent = getIntent();
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action))
    	{
    		Uri uri = intent.getData();
            if (uri != null)
            {
            	String gameObjectName = "CommonObject";
            	String value = uri.getQueryParameter("schema_change_scene");
	            if (value != null)
	            {
	            	UnityPlayer.UnitySendMessage(gameObjectName, "ChangeSceneBySchema", value);
	            }
	        	value = uri.getQueryParameter("rpcodererror");
	            if (value != null)
	            {
	        		UnityPlayer.UnitySendMessage(gameObjectName, "HandleRpcoderError", value);
	            }
            }
    	}
       
        if(careward == null)
        {
        	careward = new CAReward(this);
        }
        
        //Push Notification Code HERE
        GCMRegistrar.checkDevice(this);
        GCMRegistrar.checkManifest(this);
        // An empty id means no registration exists yet, so registration is requested with the
        // sender id; otherwise, if the server flag is still unset, a background task only logs the
        // id and sets the flag, then clears mRegisterTask.
        RegistrationID = GCMRegistrar.getRegistrationId(this);
        Log.d("GCM", "RegistrationID: " + RegistrationID);
        if (RegistrationID.equals(""))
        {
          GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
        }
        else
        {
          if (!GCMRegistrar.isRegisteredOnServer(this))
          {
            final Context activity = this;
            mRegisterTask = new AsyncTask<Void, Void, Void>()
            {
              protected Void doInBackground(Void... params)
              {
                Log.d("GCM", "RegisteredOnServer regId=" + RegistrationID);
               
                GCMRegistrar.setRegisteredOnServer(activity, true);
                return null;
              }

              protected void onPostExecute(Void result){
                mRegisterTask = null;
              }
            };
            mRegisterTask.execute(null, null, null);
          }
        }
        
        // Any broadcast with the action "<package name>.CLOSE_ALL" finishes this activity; the
        // receiver is unregistered again in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction(getPackageName() + ".CLOSE_ALL");
        registerReceiver(receiver, filter);

        mTapjoy = new TapjoyPlugin(this);
    }
    
    private BroadcastReceiver receiver = new BroadcastReceiver()
    {
      public void onReceive(Context context, Intent intent)
      {
        finish();
      }
    };

    AsyncTask<Void, Void, Void> mRegisterTask;
    /**
     * Index of the topmost web view, -1 when none is open; it is also that view's id. Being
     * static, it is shared by every instance of this activity.
     */
    static int webviewIndex = -1;

    /**
     * Static, so the push registration id and the remote-notification target outlive a single
     * activity instance; ClearRemoteNotifications resets the latter two to empty strings.
     */
    static String RegistrationID = "";
    static String _RemoteNotificationsWorldId = "";
    static String _RemoteNotificationsSceneName = "";
 
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	unregisterReceiver(receiver);
    	// onDestroy runs on the UI thread, so the runnable posted by HideProgressBar runs at once
    	// and removes the overlay before the fields below are cleared.
    	HideProgressBar();
    	GCMRegistrar.onDestroy(this);
    	returnButton = null;
    	progressBar = null;
    	mainLayout = null;
		progressBackgroundLayout = null;
		purchase = null;
    	careward = null;
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	if(restoreWebViewStack != null)
    	{
	    	// Popping the reversed copy reopens screens oldest first; each OpenScreen call pushes
	    	// its entry back onto webViewStack. Example: screens A then B give a restore stack of
	    	// [B, A] with A on top, so A reopens before B.
	    	for(int x = restoreWebViewStack.size(); x > 0; x --)
	    	{
	    		WebViewSettings webViewSettings = restoreWebViewStack.pop();
	    		this.OpenScreen(webViewSettings.Path, webViewSettings.Width, webViewSettings.Height, webViewSettings.DisplayReturnButton);
	    	}
	    	restoreWebViewStack = null;
    	}
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    	// Settings are moved before disposal because disposeWebView pops webViewStack; with that
    	// stack already empty its size check skips the pops, and the saved copy stays intact.
    	restoreWebViewStack = new Stack<WebViewSettings>();
    	for(int x = webViewStack.size(); x > 0; x --)
    	{
    		restoreWebViewStack.push(webViewStack.pop());
    	}
    
    	// Disposes from the top index down to 0; each successful disposeWebView decrements
    	// webviewIndex, so it ends at -1 when every id was found.
    	if(webviewIndex >= 0)
    	{
    		for(int i = webviewIndex; i >= 0; i--)
    		{
    			disposeWebView(i);
    		}
    	}
    }

    public String GetRegistrationID()
    {
      return RegistrationID;
    }

    public String RemoteNotificationsWorldId()
    {
        return _RemoteNotificationsWorldId;
    }
    public String RemoteNotificationsSceneName()
    {
        return _RemoteNotificationsSceneName;
    }
    public void ClearRemoteNotifications()
    {
        _RemoteNotificationsWorldId = "";
        _RemoteNotificationsSceneName = "";
    }

    /**
     * Passes the fixed values "1" and false along with the three given ids.
     */
    public void NotifyAppLaunchToCAR(String appKey,String cid, String pid)
    {
    	careward.NotifyAppLaunchToCAR(appKey,cid,pid,"1",false);
    }
    
    /**
     * Mounted and read-only states both count as available, which is enough for reading.
     */
    private boolean getExternalStorageAvailable() {
	    boolean mExternalStorageAvailable = false;
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state))
	    {
	        mExternalStorageAvailable = true;
	    }
	    else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
	    {
	        mExternalStorageAvailable = true;
	    }
	    return mExternalStorageAvailable;
	}

	/**
	 * Only the fully mounted state counts as writable.
	 */
	private boolean getExternalStorageWriteable()
	{
	    boolean mExternalStorageWriteable = false;
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state))
	    {
	        mExternalStorageWriteable = true;
	    }
    	return mExternalStorageWriteable;
	}

	/**
	 * The token file lives in the app's internal files directory, although reading and writing are
	 * gated on the external storage state.
	 */
	private String getLoginTokenFile()
	{
		return getFilesDir().getPath() + "/" + "lordofknights.dat" ;
	}
	/**
	 * Returns the first line of the file; an empty string when storage is unavailable, the file is
	 * missing or reading throws, and null when the file exists but is empty.
	 */
	public String ReadLoginToken()
	{
		String ret = "";
		Log.d("ReadLoginToken", "ReadLoginToken");
		if(getExternalStorageAvailable())
		{
			File file = new File(getLoginTokenFile());
			if(file.exists())
			{
				try
				{
					FileInputStream fis = new FileInputStream(file);
					InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
					BufferedReader br = new BufferedReader(isr);
					ret = br.readLine();
					br.close();
					isr.close();
					fis.close();

				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		return ret;
	}

	/**
	 * Overwrites the file with the token, without a trailing newline; returns true only when all
	 * three streams closed without an exception.
	 */
	public boolean WriteLoginToken(String loginToken)
	{
		boolean ret = false;
		Log.d("WriteLoginToken", "loginToken");
		if(getExternalStorageWriteable())
		{
			File file = new File(getLoginTokenFile());
			// mkdir creates at most the last missing directory level and its result is ignored; a
			// failure shows up as an exception from the stream below.
			file.getParentFile().mkdir();
			try
			{
				FileOutputStream fos = new FileOutputStream(file, false);
				OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
				PrintWriter pw = new PrintWriter(osw);
				pw.append(loginToken);
				pw.close();
				osw.close();
				fos.close();
				ret = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return ret;
	}


	//初期化
    public void InitAppPurchase()
    {
    	purchase.checkBillingSupported();
    }
    
    public void RequestPurchase(String skuId)
    {
    	purchase.RequestPurchase(skuId);
    }
    
    /**
     * Expects exactly two tab-separated fields, an integer then a string: "3\tabc" calls
     * FinishPurchase(3, "abc"). Any other field count is ignored, and a non-numeric first field
     * throws NumberFormatException.
     */
    public void FinishPurchase(String receiveData)
    {
    	String[] dataArray = receiveData.split("\t");
    	if(dataArray.length == 2)
    	{
    		purchase.FinishPurchase(Integer.parseInt(dataArray[0]), dataArray[1]);
    	}
    }
    
    public void RestoreTransaction()
    {
    	purchase.RestoreTransaction();
    }
    
    /**
     * Both exit-dialog variants finish the activity when the positive button is pressed; the
     * dialog is built inside a runnable posted to the UI thread.
     */
    public void ShowGameExitDialog(final String title,final String message,final String acceptBtnText,final String declineBtnText)
    {
    	runOnUiThread(new Runnable() 
    	{
            public void run() 
            {
            	showDialog(title, message, acceptBtnText,  declineBtnText,true);
            }
    	});
    }
    
    /**
     * Passes null as the decline text, so only the close button text is supplied.
     */
    public void ShowGameExitDialog(final String title,final String message,final String closeBtnText)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
				showDialog(title, message, closeBtnText,  null,true);
            }
        });
    }
    
    /**
     * Same dialog, but the positive button only notifies Unity and leaves the activity running.
     */
    public void ShowReturnTitleDialog(final String title,final String message,final String acceptBtnText,final String declineBtnText)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
            	showDialog(title,message, acceptBtnText,  declineBtnText, false);
            }
        });
    }

    /**
     * Not cancelable with the back key, so the user must press a button; the buttons report "yes"
     * or "no" to Unity's AndroidDialogCallBack.
     */
    private void showDialog(String title,String message, String acceptBtnText, String declineBtnText,final boolean isFinish)
    {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
        .setTitle(title)
        .setCancelable(false)
        .setPositiveButton(acceptBtnText, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // Yes
				UnityPlayer.UnitySendMessage("CommonObject","AndroidDialogCallBack","yes");
				// finish is requested first; the handler still goes on to dismiss the dialog.
				if(isFinish)
				{
					WebMediatorActivity.this.finish();
				}
                dialog.dismiss();
            }
        })
        .setNegativeButton(declineBtnText, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // No
				UnityPlayer.UnitySendMessage("CommonObject","AndroidDialogCallBack","no");
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    
    
	/**
	 * Must run on the UI thread: callers either post it or call it from WebViewClient callbacks.
	 * The overlay and spinner are created lazily and reused until HideProgressBar discards them.
	 */
	public void ShowProgressBar(boolean fadeBackground)
	{
		if(progressBackgroundLayout == null)
		{	
			progressBackgroundLayout = new FrameLayout(this);
			addContentView(progressBackgroundLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,Gravity.CENTER_HORIZONTAL));
			// Returning true consumes every touch, so views beneath the overlay get no input while
			// it is visible.
			progressBackgroundLayout.setOnTouchListener(new View.OnTouchListener()
			{
				public boolean onTouch(View v, MotionEvent event)
				{
					return true;
				}
			});
		}  
		if(progressBar == null)
		{
			progressBar  = new ProgressBar(this, null,android.R.attr.progressBarStyle);
			progressBar.setFocusable(false);
			progressBackgroundLayout.addView(progressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		}
		if(fadeBackground)
		{
			// A semi-transparent black tint; on a reused overlay it stays set even if a later call
			// passes false, until the overlay is recreated.
			progressBackgroundLayout.setBackgroundColor(0x45000000);
		}
		// Raises the overlay above web views added after it was created.
		progressBackgroundLayout.bringToFront();
		progressBackgroundLayout.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
	}
	
    /**
     * Removes the overlay from its parent and nulls both references, so the next ShowProgressBar
     * builds fresh views.
     */
    public void HideProgressBar()
    {
    	Runnable r = new Runnable()
    	{
    		public void run()
    		{
    			if(progressBackgroundLayout != null) 
    			{
		        	progressBackgroundLayout.setVisibility(View.GONE);
		        	((ViewGroup)progressBackgroundLayout.getParent()).removeView(progressBackgroundLayout);
    			}
		        if(progressBar != null)
		        {
		        	progressBar.setVisibility(View.GONE);
		        }
		        progressBackgroundLayout = null;
		        progressBar = null;
    		}
    	};
    	runOnUiThread(r);
    }
    
    public void ShowIndicator()
    {
    	// Clearing the flag first lets a later CloseIndicator hide this spinner, unless a page
    	// start sets the flag again in between.
    	isShowWebIndicator = false;
    	Runnable r = new Runnable()
    	{
    		public void run()
    		{
    			ShowProgressBar(false);
    		}
    	};
    	runOnUiThread(r);
    }
	
	public void CloseIndicator()
	{
		// Skipped while a page is loading; onPageFinished hides the overlay itself.
		if(isShowWebIndicator) return;
		HideProgressBar();
	}
	
	public void ClearWebCache()
	{
		 runOnUiThread(new Runnable() 
	        {
	            public void run() 
	            {
	            	Utilities.ClearWebCache(getApplicationContext());
	            }
	        });
	}
	
	/**
	 * Acts on the topmost web view only; returns false when none is open.
	 */
	public boolean WebViewGoBack()
	{
		boolean ret = false;
		WebView mWebView = getWebView(webviewIndex);
		if(mWebView != null)
		{
			ret = Utilities.WebviewGoBack(mWebView);
		}
		return ret;
	}
	
	public boolean GetDialogAlertOption()
	{
		return Utilities.GetDialogAlertOption(this);
	}
	
	public void SetDialogAlertOption(boolean enabled)
	{
		Utilities.SetDialogAlertOption(this, enabled);
	}
	  
	
	private class CustomWebViewClient extends WebViewClient
    {
       	/**
       	 * Name of the Unity object that receives every message sent from this client.
       	 */
       	final String gameObjectName = "CommonObject" ;
       	// the link that shouldOverrideUrlLoading has just checked; its page start doesn't check it again
       	String overriddenUrl = null;
		@Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon)
	    {	
			WebMediatorActivity.this.isShowWebIndicator = true;
	    	super.onPageStarted(view, url, favicon);
	    	WebMediatorActivity.this.ShowProgressBar(true);
	        Log.v("TSSJAVA", "onPageStarted");
	    	// Loads started by loadUrl do not pass through shouldOverrideUrlLoading, so they are
	    	// checked here; clearing the field afterwards means a later visit to the same link is
	    	// checked again.
	    	if(!url.equals(overriddenUrl))
	    	{
	    		checkURL(url);
	    	}
	    	overriddenUrl = null;
	    }
	    @Override
	    public void onPageFinished(WebView view, String url)
	    {
	    	super.onPageFinished(view, url);
	    	Log.v("TSSJAVA", "onPageFinished");
	    	// Hides the overlay before clearing the flag, then tells Unity the load ended, with an
	    	// empty argument.
	    	WebMediatorActivity.this.HideProgressBar();
	    	WebMediatorActivity.this.isShowWebIndicator = false;
			UnityPlayer.UnitySendMessage(gameObjectName,"WebViewLoadFinished","");
			view.setHapticFeedbackEnabled(false);
	    }
	    
	    /**
	     * Reports the failure to Unity and replaces the page with the bundled error page, whose
	     * own load goes through onPageStarted and onPageFinished like any other.
	     */
	    @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            //Handle the error
			UnityPlayer.UnitySendMessage(gameObjectName,"WebViewLoadError","");
            Log.v("TSSJAVA", "onReceivedError");
            view.loadUrl("file:///android_asset/error_page.html");
        }

	    @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) { 
        	Log.v("TSSJAVA", "shouldOverrideUrlLoading");
        	overriddenUrl = url;
            return checkURL(url);
	    }
	   
	    private boolean checkURL(final String url)
	    {
	    	Log.v("TSSJAVA", "checkURL: URL = " + url); 
	    	boolean handled = true;
	    	if (url.startsWith("mailto"))
	    	{
	    		Intent applicationURL = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
	    		WebMediatorActivity.this.startActivity(applicationURL);
	    	}
	    	else if (url.startsWith("market://"))
	    	{
	    		Intent applicationURL = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
	    		WebMediatorActivity.this.startActivity(applicationURL);
	    	}
		    else if (url.startsWith("safari:"))
		    {
		    	String s = url.replace("safari:", "");
		    	Intent applicationURL = new Intent(Intent.ACTION_VIEW,Uri.parse(s));
		    	WebMediatorActivity.this.startActivity(applicationURL);
		    }        
	    	else
	    	{
	    		handled = false;
	    		Uri uri = Uri.parse(url);
	    		if(uri != null)
	    		{
	    			String value = uri.getQueryParameter("close");
		            if (value != null)
		            {
		            	UnityPlayer.UnitySendMessage(gameObjectName,"WebViewClose",value);
		            }
		            value = uri.getQueryParameter("back");
		            if (value != null)
		            {
		            	UnityPlayer.UnitySendMessage(gameObjectName,"SceneBack",value);
		            }
		            // HOOK_TYPE is forwarded only when its value is CardListUpdate; other values
		            // are dropped.
		            value = uri.getQueryParameter("HOOK_TYPE");
		            if(value != null)
		            {
		            	if(value.equals("CardListUpdate"))
		            	{
		            		UnityPlayer.UnitySendMessage(gameObjectName,"CardListUpdate",value);
		            	}
		            }
		            value = uri.getQueryParameter("login_token");
		            if (value != null)
		            {
		            	UnityPlayer.UnitySendMessage(gameObjectName,"SetLoginToken",value);
		            }
		            value = uri.getQueryParameter("agreement_flag");
		            if (value != null)
		            {
		            	UnityPlayer.UnitySendMessage(gameObjectName,"Agreement",value);
		            }
		            value = uri.getQueryParameter("user_point");
		            if (value != null)
		            {
		            	 UnityPlayer.UnitySendMessage(gameObjectName,"UpdateUserPoint",value);
		            }
		            value = uri.getQueryParameter("update_resource");
		            if (value != null)
		            {
		            	 UnityPlayer.UnitySendMessage(gameObjectName,"UpdateResourceStatus",value);
		            }
		            value = uri.getQueryParameter("synchronize_flag");
		            if (value != null)
		            {
		            	UnityPlayer.UnitySendMessage(gameObjectName,"Synchronize",value);
		            }
		            value = uri.getQueryParameter("rpcodererror");
		            if (value != null)
		            {
		        		UnityPlayer.UnitySendMessage(gameObjectName, "HandleRpcoderError", value);
		            }
		            value = uri.getQueryParameter("show_tile_detail");
		            if (value != null)
		            {
		        		UnityPlayer.UnitySendMessage(gameObjectName, "ShowTileDetail", value);
		            }
		            value = uri.getQueryParameter("quest_data");
		            if (value != null)
		            {
		        		UnityPlayer.UnitySendMessage(gameObjectName, "QuestAccept", value);
		            }
		            value = uri.getQueryParameter("is_quest_complete");
		            if (value != null)
		            {
		        		UnityPlayer.UnitySendMessage(gameObjectName, "UpdateQuestComplete", value);
		            }
		            value = uri.getQueryParameter("is_key_quest_complete");
		            if (value != null)
		            {
		        		UnityPlayer.UnitySendMessage(gameObjectName, "UpdateKeyQuestComplete", value);
		            }
		            value = uri.getQueryParameter("quest_state");
		            if (value != null)
		            {
		        		UnityPlayer.UnitySendMessage(gameObjectName, "SetQuestState", value);
		            }
		            value = uri.getQueryParameter("change_scene");
		            if (value != null)
		            {
		        		UnityPlayer.UnitySendMessage(gameObjectName, "ChangeScene", value);
		            }
		            value = uri.getQueryParameter("start_quest_navi");
		            if (value != null)
		            {
		        		UnityPlayer.UnitySendMessage(gameObjectName, "StartQuestNaviShow", value);
		            }
		            value = uri.getQueryParameter("open_map");
		            if (value != null)
		            {
		        		UnityPlayer.UnitySendMessage(gameObjectName, "OpenMap", value);
		            }
		            value = uri.getQueryParameter("is_activation");
		            if (value != null)
		            {
		        		UnityPlayer.UnitySendMessage(gameObjectName, "ReceivedActivation", value);
		            }
	    		}
	    	}
	    	
	    	return handled;
	    }
	}
	/**
	 * Sized once, with the values of the OpenScreen call that first needs it; later calls reuse
	 * the button unchanged until it is removed. The drawable and text style are looked up by name
	 * in the app package.
	 */
	private void createReturnButton(final int width,final int height)
    {
		returnButton = new Button(this);
		returnButton.setBackgroundResource(getResources().getIdentifier("return_button" , "drawable", getApplicationInfo().packageName));
		returnButton.setTextAppearance(getApplicationContext(), getResources().getIdentifier("uitext","style", getApplicationInfo().packageName));
		returnButton.setOnClickListener(new Button.OnClickListener()
	    {
	      public void onClick(View v)
	      {
	        Dismiss();
	      }
	    });
		// Added with full-size parameters, then given the passed width and height below, centred
		// horizontally at the top of the container.
		mainLayout.addView(returnButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL));
    	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL);
    	params.width = width;
    	params.height = height; 
    	returnButton.setLayoutParams(params);
    	returnButton.setPadding(0, 0, 0, 0);
    	returnButton.setText("返回");
    }

    
	@SuppressLint("SetJavaScriptEnabled")
	private WebView createWebView()
    {
    	WebView mWebView  = new WebView(this);
        // The counter is incremented before use, so the first web view gets id 0, the next 1, and
        // so on; getWebView and disposeWebView find views by these ids.
        webviewIndex ++;
    	mWebView.setId(webviewIndex);
    	
    	mainLayout.addView(mWebView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));
        mWebView.setWebViewClient(new CustomWebViewClient());
    	mWebView.setBackgroundColor(GAME_BACKGROUND_COLOR);
    	mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    	mWebView.setScrollbarFadingEnabled(false);
    	mWebView.setHorizontalScrollBarEnabled(false);
    	mWebView.setVerticalScrollBarEnabled(false);

    	mWebView.getSettings().setJavaScriptEnabled(true);
    	mWebView.getSettings().setBuiltInZoomControls(false); 
		mWebView.getSettings().setSupportZoom(false);
		mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		mWebView.setLongClickable(false);
		// Zoom is disabled and long clicks are consumed, so the page can be neither zoomed nor
		// long-pressed.
		mWebView.setOnLongClickListener(new View.OnLongClickListener()
		{
		    public boolean onLongClick(View v)
		    {
		      return true;
		    }
		});
       
		mWebView.setVisibility(View.VISIBLE);
		return mWebView;
    }
	
	/**
	 * Returns null when no web view is open or no child has the id; any exception is swallowed and
	 * also yields null.
	 */
	private WebView getWebView(int id)
	{
		WebView mWebView  = null;
		try{
			if(webviewIndex >= 0)
			{
				mWebView = mainLayout.findViewById(id);
			}
		}
		catch(Exception e)
		{
			
		}
		
		return mWebView;
	}
	
	/**
	 * Stops the load and detaches the client first, so the view being destroyed raises no further
	 * overlay changes or Unity messages. The index is decremented and one settings entry popped
	 * only when the view is found, which keeps them aligned when id is the topmost index, as
	 * Dismiss and onPause pass.
	 */
	private void disposeWebView(int id)
	{
		WebView mWebView = getWebView(id);
		if(mWebView != null)
		{
	    	mWebView.stopLoading();
	    	mWebView.setWebViewClient(null);	    	
		
			mainLayout.removeView(mWebView);
			mWebView.setVisibility(View.GONE);
			mWebView.destroy();
			webviewIndex--;
			
			if(webViewStack.size() > 0)
			{
				webViewStack.pop();
			}
		}
	}
	
	/**
	 * Largest factor that fits the 480 by 320 game box on screen without distortion: the
	 * height-based factor when the scaled width still fits, otherwise the width-based one. For
	 * 1280x720, 720/320 = 2.25 and 2.25*480 = 1080 ≤ 1280, giving 2.25; for 1024x768, 2.4*480 =
	 * 1152 > 1024, giving 1024/480 ≈ 2.13.
	 */
	@SuppressLint("NewApi")
	private float getScale()
	{
		int scrHeight,scrWidth;
		float scaleG;
		Display display = getWindowManager().getDefaultDisplay();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
		  Point size = new Point();
		  display.getSize(size);
		  scrWidth = size.x;
		  scrHeight = size.y;
		}
		else
		{
		   scrWidth = display.getWidth();
		   scrHeight = display.getHeight();
	   }
		
		// On tablets the visible window frame replaces the display size, so areas taken by system
		// bars are left out.
		if(Utilities.isTabletDevice(this))
		{
			Rect rect = new Rect();
			Window window= getWindow();		   
			window.getDecorView().getWindowVisibleDisplayFrame(rect);
			scrHeight = rect.height();
			scrWidth = rect.width();
		}
		
		if( scrHeight/GAME_HEIGHT * GAME_WIDTH <= scrWidth)
		    scaleG = scrHeight/GAME_HEIGHT;
		else
			scaleG = scrWidth/GAME_WIDTH;
		return  scaleG;
	}
    
    /**
     * Records the request at once but builds the view later on the UI thread; the return value is
     * always 1. Width and height are in game units and are multiplied by getScale.
     */
    public int OpenScreen(final String path, final int width, final int height, final boolean displayReturnButton)
    {
    	webViewStack.push(new WebViewSettings(path, width, height, displayReturnButton));
        Runnable r = new Runnable() 
        {
            public void run() 
            {
            	final float scaleG = getScale();
            	int w =(int)FloatMath.ceil(width*scaleG);
            	int h = (int)FloatMath.ceil(height*scaleG);
            	int buttonH = h;
            	        		
            	int returnButtonHeight = 0;
            	// With a return button, its scaled height is taken from the page height and used
            	// as the top margin, so the page sits right below the button. Example at scale
            	// 2.25 for 480x320: w = 1080, button 68, page 652 high with a top margin of 68.
            	if(displayReturnButton)
            	{
            		buttonH = (int)FloatMath.ceil(BUTTON_BACK_HEIGHT*scaleG);
            	
            		h = h - buttonH; 
            		if(returnButton == null)
            		{
            			createReturnButton(w,buttonH);
            		}           	
            		
            		returnButton.setVisibility(View.VISIBLE);
            		returnButtonHeight = buttonH;

            	}
            	else
            	{
            		// need to remove the button
            		if(returnButton != null)
            		{
            			returnButton.setVisibility(View.GONE);
            			mainLayout.removeView(returnButton);
            			returnButton = null;
            		}	
            	}

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h, Gravity.CENTER_HORIZONTAL);
            	params.topMargin = returnButtonHeight;

            	WebView mWebView = createWebView();
            	mWebView.setLayoutParams(params);

				// Initial zoom percentage, the scaled width relative to 480; at w = 1080 this
				// gives 225.
				int scale = (int) (w / GAME_WIDTH * 100);
				mWebView.setInitialScale(scale);
				mWebView.setVisibility(View.VISIBLE);
               	mWebView.requestFocus();
               	mWebView.loadUrl(path);
            }
        };
        runOnUiThread(r);
        return 1;
    }

    /**
     * Closes only the topmost web view; the return button is removed whenever it is visible, even
     * if a lower screen was opened with one.
     */
    void Dismiss()
    {
    	HideProgressBar();
    	Runnable r = new Runnable() {
            public void run() {
        		if(returnButton != null && returnButton.getVisibility() == View.VISIBLE)
            	{
        			returnButton.setVisibility(View.GONE);
        			mainLayout.removeView(returnButton);
        			returnButton = null;
            	}
        		if(webviewIndex >= 0)
            	{
        			disposeWebView(webviewIndex);
            	}
            }
        };
        runOnUiThread(r);
    }
    
    /**
     * The id is ignored; both overloads close the topmost screen.
     */
    public void CloseWeb(int id)
    {
    	Dismiss();
    }
    public void CloseWeb()
    {
    	Dismiss();
    }
}
