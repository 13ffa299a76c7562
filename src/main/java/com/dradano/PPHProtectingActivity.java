/*
 * Shows the activity_pphprotecting layout as this activity's content and adds no behaviour of its
 * own.
 */
package com.dradano;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class PPHProtectingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pphprotecting);
    }

}
