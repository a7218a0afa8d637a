package de.dordenia.app.dordenia;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the inner screens: the action bar's up arrow goes back.
 */
public class BackStackActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
