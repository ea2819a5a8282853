/*
 * Hosts a full-screen MainView without a title bar; when the view's drawing thread finishes its
 * image sequence it calls startActivity() here, which launches another package's activity and then
 * closes this one.
 */
package com.braronia.dnasdw;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

public class Main extends Activity{
	
	MainView mView;

	public MainView getView(){
		return mView;
	}
	
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	   
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	
	    mView = new MainView(this);
        setContentView(mView);
            
	}
	
	public void startActivity(){  
        Intent intent = new Intent();  
        // The intent names one fixed package and class, so it resolves only if that app is
        // installed.
        intent.setComponent(new ComponentName("net.kairosoft.android.cruise_jamod", "net.kairosoft.android.cruise_jamod.Main"));  
                  
        startActivity(intent);  
        
        String s = "Hello \ud840\udc0b!";
        int len = s.length();

        finish();
    } 



}
