/*
 * Acts as a pass-through screen: it shows its layout, hands any intent extras and the main
 * activity instance to the shared messaging handler, then closes itself within onCreate.
 */
package com.nortazo.tamarind;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.nortazo.tamarind.service.MyFirebaseMessagingHandler;

public class BlankActivity extends AppCompatActivity {

    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();
        setContentView(R.layout.activity_blank);
        activity = this;

        Bundle extras = getIntent().getExtras();
        // Without extras nothing is forwarded, but the activity still finishes.
        if (extras != null) {
            MyFirebaseMessagingHandler.getInstance().onMessageReceived(MainActivity.mainActivityInstance, extras);
        }

        finish();
    }
}
