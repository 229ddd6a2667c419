/*
 * Reacts to broadcasts that carry extras. If the stored dialog-alert preference is on (it defaults
 * to true), it opens AlertActivity and forwards TITLE and MSG.
 */
package com.norlanex.taleofthedragoon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class TSSReceiver extends BroadcastReceiver 
{    		
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	
	    	Bundle extras = intent.getExtras(); 

	        // Broadcasts without extras are ignored entirely.
	        if (extras != null)
	        { 
	        	boolean showDialog = Utilities.GetDialogAlertOption(context);
	        	
	        	if(showDialog)
	        	{
		            String title = extras.getString("TITLE"); 
		            String msg = extras.getString("MSG"); 
		            
		            Intent myIntent = new Intent(context, AlertActivity.class);
		            // A receiver's context is not an activity, so starting an activity from it
		            // needs NEW_TASK or Android throws.
		            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            myIntent.putExtra("TITLE", title);
		            myIntent.putExtra("MSG", msg);
		            context.startActivity(myIntent);
	        	}
	        }        
	    } 
}
