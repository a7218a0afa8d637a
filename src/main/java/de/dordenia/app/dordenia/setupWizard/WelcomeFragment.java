/*
 * Shows the first wizard screen, where the user grants storage, location and Bluetooth permissions
 * before moving on. When the view is created, it shows the file and location buttons as done for
 * permissions already held, and it requests the Bluetooth group at once. The location button runs
 * a two-step chain: fine location first, then background location on Android 10 and later.
 * onRequestPermissionsResult links the two steps by request code. Continue advances only when both
 * location and storage are granted; otherwise a dialog lets the user go back or skip ahead.
 */
package de.dordenia.app.dordenia.setupWizard;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import de.dordenia.app.dordenia.R;
import de.dordenia.app.dordenia.util.BackupHelper;

/**
 * The welcome screen of the setup wizard.
 */
public class WelcomeFragment extends Fragment {
    public static final String COMING_FROM_WELCOME = "coming_from_welcome";
    /**
     * Request codes are passed to requestPermissions and matched in onRequestPermissionsResult, so
     * each result can be traced to the request that produced it.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    private static final int MY_PERMISSIONS_REQUEST_BACKGROUND_LOCATION = 2;
    private static final int MY_PERMISSIONS_REQUEST_BLUETOOTH = 3;

    private Button continueButton;
    private TextView link;
    private ImageButton allowFilesButton;
    private ImageButton allowPositionsButton;

    private Button allowBluetoothButton;
    /**
     * Created from the host activity each time the view is built. The files button and
     * onAllowedFiles both use it to prepare the backup directory.
     */
    private BackupHelper backupHelper;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(
                R.layout.fragment_welcome, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.continueButton = view.findViewById(R.id.welcome_continue_button);
        this.allowFilesButton = view.findViewById(R.id.welcome_allow_files_button);
        this.allowPositionsButton = view.findViewById(R.id.welcome_allow_positions_button);

        this.backupHelper = new BackupHelper(getActivity());

        // Permissions granted on an earlier visit switch the buttons to their done state straight
        // away.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            onAllowedFiles();
        }

        // Only the background grant switches the location icon; holding fine location alone leaves
        // the icon unchanged here.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            onAllowedGps();
        }

        ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_CONNECT);

        this.continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Continuing needs both background location (fine location below Android 10,
                // where there is no background permission) and storage. Otherwise a dialog offers
                // to go back or skip anyway.
                if (ActivityCompat.checkSelfPermission(getActivity(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? Manifest.permission.ACCESS_BACKGROUND_LOCATION : Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    ((SetupWizardActivity) getActivity()).goToNextFragment();
                } else {
                    sendNoticePermission();
                }
            }
        });

        // This button requests no permission itself; it only asks BackupHelper to prepare the
        // backup directory.
        allowFilesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // prepare the backup directory
                backupHelper.prepareBackupDirectory();
            }
        });

        allowPositionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Step one: without fine location, request it, and the chain continues in
                // onRequestPermissionsResult. With fine location already held, go straight to the
                // background step.
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                } else {
                    checkBackgroundLocationPermission();
                }
            }
        });
        // Issued each time the view is created, as one request, since only one can be shown at a time.
        ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.BLUETOOTH_CONNECT,
                android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH}, MY_PERMISSIONS_REQUEST_BLUETOOTH);


    }

    /**
     * Both buttons close the dialog, but only the skip button also advances the wizard, moving on
     * without the missing permissions.
     */
    private void sendNoticePermission() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Fehlende Berechtigung!");
        builder.setMessage("Unsere App benötigt unbedingt die Standortberechtigung \"Immer zulassen\" und den Dateizugriff um fehlerfrei zu funktionieren. Bitte ändern Sie dies in den Appeinstellungen oder drücken Sie ZWEIMAL hintereinander den Button GPS!\nVielen Dank, Ihr dordenia Team");
        builder.setPositiveButton("Zurück", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setNegativeButton("Überspringen", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((SetupWizardActivity) getActivity()).goToNextFragment();
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Below Android 10 this does nothing, since that check uses fine location and needs no
     * separate background grant. On Android 10 and later it sends a request only when the
     * permission is not yet held.
     */
    private void checkBackgroundLocationPermission() {
        // additionally we need background location for android 10 and higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                        MY_PERMISSIONS_REQUEST_BACKGROUND_LOCATION);
            }
        }
    }

    public void onAllowedFiles() {
        // Views and resources are only touched while the fragment is attached; otherwise a toast
        // is shown instead.
        if (getActivity() != null && isAdded()) {
            // prepare the backup directory
            backupHelper.prepareBackupDirectory();
            allowFilesButton.setImageDrawable(getResources().getDrawable(R.drawable.file_access));
        } else {
            Toast.makeText(getActivity(),
                    R.string.file_permission_successfully_given, Toast.LENGTH_LONG).show();
        }
    }

    public void onAllowedGps() {
        // Same rule as onAllowedFiles: swap the icon only while attached, otherwise show a toast.
        if (getActivity() != null && isAdded()) {
            allowPositionsButton.setImageDrawable(getResources().getDrawable(R.drawable.activate_gps_button));
        } else {
            Toast.makeText(getActivity(), R.string.gps_successfully_activated, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks if the permission to access the fine location was given, then
     * checks same for background access.
     *
     * @param requestCode  which step was previously (and successfully?) called back.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Request codes without a case, such as the Bluetooth request, are ignored here.
        switch (requestCode) {
            // grantResults is empty when the request was interrupted, hence the length check. A
            // fine location grant leads to the background location step.
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:
                // if request is granted, check if we already got background location permission
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkBackgroundLocationPermission();
                }
                break;
            case MY_PERMISSIONS_REQUEST_BACKGROUND_LOCATION:
                // A background grant needs no follow-up here, because the continue handler checks
                // the permission again on each click.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // granted, no additional action necessary
                }
                break;
        }
    }
}
