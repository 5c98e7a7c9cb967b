/*
 * Starts MainActivity under Robolectric and checks three effects of app start. The content view's
 * first child is a WebView whose last loaded URL is the local index page, and that page exists as
 * a non-empty asset. The first service started is IMService. The app's akso.db already holds a
 * chat_message table.
 */
package com.cyvofen.akso.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cyvofen.cpsc.IMService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Cordova loads the launch page, the background service starts and akso.db gets its table. */
    @Test
    public void appStartLoadsLaunchPageStartsServiceAndCreatesDatabase() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The WebView is expected to be the content view's first child.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://localhost/index.html", shadowOf(webView).getLastLoadedUrl());
        // An available() count above zero only shows that the asset opens and has bytes.
        assertTrue(activity.getAssets().open("www/index.html").available() > 0);

        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(IMService.class.getName(), started.getComponent().getClassName());

        // The database is opened read-only at the app's own database path, so this check cannot
        // create the table itself.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("akso.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // sqlite_master lists the schema, so exactly one row means the table exists.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = 'chat_message'", null);
        assertEquals(1, c.getCount());
        c.close();
    }
}
