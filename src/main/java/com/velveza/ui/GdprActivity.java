package com.velveza.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.velveza.aisecure.R;

/**
 * Consent screen shown on the first run. Accepting stores "GDPR" / "ShouldShow" = false, which
 * LaunchPageActivity reads, and returns RESULT_OK.
 */
public class GdprActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gdpr);
    }

    public void goAccept(View view) {
        SharedPreferences.Editor editor = getSharedPreferences("GDPR", MODE_PRIVATE).edit();
        editor.putBoolean("ShouldShow", false);
        editor.commit();
        setResult(RESULT_OK);
        finish();
    }
}
