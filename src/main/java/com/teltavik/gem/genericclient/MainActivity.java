/*
 * On creation it loads the app's strings, then sets up the database instance with the application
 * context and this activity.
 */
package com.teltavik.gem.genericclient;

import android.app.Activity;
import android.os.Bundle;

import com.teltavik.gem.libraries.Database;
import com.teltavik.gem.libraries.Strings;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Strings.loadStrings(this);
        Database.initDbInstance(getApplicationContext(), this);
    }
}
