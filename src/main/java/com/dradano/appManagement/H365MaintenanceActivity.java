/*
 * Shows the maintenance layout as a screen that H365AppMaintenance starts when the maintenance
 * window opens and finishes when it closes.
 */
package com.dradano.appManagement;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dradano.R;

public class H365MaintenanceActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maintenance);
    }
    // Back navigation is disabled while maintenance is shown
    @Override
    public void onBackPressed() {}
}
