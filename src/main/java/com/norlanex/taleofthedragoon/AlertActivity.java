/*
 * Shows a full-screen portrait alert whose title and message come from the "TITLE" and "MSG"
 * extras of the launching intent. The window flags let it appear over the lock screen and turn the
 * display on. The Open button starts the app's own launcher activity and finishes this one. The
 * Close button finishes and broadcasts the package name plus ".CLOSE_ALL". If the screen was off
 * when the alert was created, Open is removed and Close is centered.
 */
package com.norlanex.taleofthedragoon;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AlertActivity extends Activity {
	private Button btnClose;
	private Button btnOpen;
	private TextView tvMessage;
	private TextView tvTitle;
	private String packageName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView below, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The same bits serve as value and mask, so only these three flags change and the other
        // window flags stay as they are.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.alert);
        
        packageName = this.getPackageName();
        
        // Get bundle extras
        Bundle extras = getIntent().getExtras();
		String title = "";
        String msg = "";
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		// Sampled once here; the layout choice near the end uses this snapshot and ignores later
		// screen changes.
		boolean isScreenOn = pm.isScreenOn();
		
		// Without extras both texts stay empty strings; Bundle.getString returns null for an
		// absent key.
		if(extras != null)
        {
            title = extras.getString("TITLE");
            msg = extras.getString("MSG");
        }
        
        tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(title);
       
        tvMessage = findViewById(R.id.tvMessage);
        tvMessage.setText(msg);

        btnOpen = findViewById(R.id.btnOpen);
        btnOpen.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				// Resolves the entry activity for this same package, so the app is brought up the
				// way its launcher icon would.
				Intent launchIntent = AlertActivity.this.getPackageManager().getLaunchIntentForPackage(packageName);
				startActivity(launchIntent);
				AlertActivity.this.finish();
			}
		});
      
        btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				AlertActivity.this.finish();
				Intent closeIntent = new Intent();  
				// For this package the action is "com.norlanex.taleofthedragoon.CLOSE_ALL", and
				// any receiver listening for that action gets it.
				closeIntent.setAction(packageName + ".CLOSE_ALL");  
				sendBroadcast(closeIntent);
			}
        });

        
		if(!isScreenOn)
		{
			// hide open button
			btnOpen.setVisibility(View.GONE);
			
			// center close button
	         RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) btnClose.getLayoutParams();
	         lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
	         lp.leftMargin = 0;
	         btnClose.setLayoutParams(lp);
		}
	}
}
