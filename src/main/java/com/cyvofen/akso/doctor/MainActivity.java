/*
 * Starts the service from ServiceManager when the activity is created, opens the local "akso.db"
 * database, then loads Cordova's launch page.
 */
package com.cyvofen.akso.doctor;

import android.os.Bundle;
import android.util.Log;

import com.cyvofen.im.util.DBUtil;

import org.apache.cordova.CordovaActivity;

import cyvofen.cpsc.ServiceManager;

public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ServiceManager serviceManager = ServiceManager.getInstance(this);
        serviceManager.startService();
        DBUtil dbUtil= new  DBUtil(this) ;
        try {
            dbUtil.initDB("akso.db");
        } catch (Exception e) {
            Log.e(TAG, "DB initial failed!");
        }
        loadUrl(launchUrl);
    }

}
