package com.rensarix.nativereflect.activity;

import android.app.Activity;
import android.os.Bundle;

import com.rensarix.nativereflect.WelcomeActivity;

public class HomeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only forwards to WelcomeActivity and finishes, so it never stays on the back stack.
        WelcomeActivity.startActivity(this);
        finish();
    }
}
