package de.dordenia.app.dordenia;

import android.os.Bundle;

/**
 * Shows the imprint text.
 */
public class ImpressumActivity extends BackStackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_impressum);
        getSupportActionBar().setTitle(R.string.impressum_title);
    }
}
