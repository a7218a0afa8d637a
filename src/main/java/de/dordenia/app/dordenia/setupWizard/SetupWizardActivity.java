package de.dordenia.app.dordenia.setupWizard;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import de.dordenia.app.dordenia.BackStackActivity;

/**
 * Setup wizard: WelcomeFragment -> PersonalSettingsFragment -> BTPeripheralListFragment, shown one
 * after another in the activity's content view. The last step finishes the activity itself.
 */
public class SetupWizardActivity extends BackStackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets its current step back from the fragment manager.
        if (savedInstanceState == null) {
            showFragment(new WelcomeFragment());
        }
    }

    /**
     * Called by the steps when they are done: Welcome leads to the personal settings, these lead
     * to the Bluetooth device list.
     */
    public void goToNextFragment() {
        showFragment(currentFragment() instanceof WelcomeFragment
                ? new PersonalSettingsFragment() : new BTPeripheralListFragment());
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    private Fragment currentFragment() {
        return getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * WelcomeFragment asks for its permissions through this activity, so the results arrive here
     * and are handed to it; a granted storage or location permission updates its buttons.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (!(currentFragment() instanceof WelcomeFragment)) {
            return;
        }
        WelcomeFragment welcomeFragment = (WelcomeFragment) currentFragment();
        welcomeFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);

        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                continue;
            }
            if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
                welcomeFragment.onAllowedFiles();
            } else if (permissions[i].endsWith("_LOCATION")) {
                welcomeFragment.onAllowedGps();
            }
        }
    }
}
