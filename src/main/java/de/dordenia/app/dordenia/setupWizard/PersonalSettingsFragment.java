/*
 * Collects the starting kilometre reading and the licence plate for the stored car during the
 * setup wizard. When the view is created, it fetches the stored car asynchronously and keeps it in
 * a field, or keeps a new empty Car if none is stored. It also prefills both fields on the UI
 * thread. A shared text watcher recolours the continue button while the user types. Continue
 * checks the input again, writes it onto that car, saves it through StorageHelper, and only then
 * moves the wizard to the next step. A billing dialog can send the user to the subscription
 * screen, and it closes this activity either way.
 */
package de.dordenia.app.dordenia.setupWizard;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import de.dordenia.app.dordenia.BillingActivity;
import de.dordenia.app.dordenia.R;
import de.dordenia.app.dordenia.models.Car;
import de.dordenia.app.dordenia.util.BillingManager;
import de.dordenia.app.dordenia.util.Callbackable;
import de.dordenia.app.dordenia.util.StorageHelper;

public class PersonalSettingsFragment extends Fragment {

    private EditText startKmEditText;
    private EditText licensePlateEditText;
    private Button continueButton;
    /**
     * Set only in the fetchCar callback, either to the stored car or to a new Car. The continue
     * handler writes the user's input into this object before saving it.
     */
    private Car car;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(
                R.layout.fragment_personal_settings, container, false);
    }

    private void openBillingDialog() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Set on the shared BillingManager for either button, before the switch runs.
                BillingManager.getInstance().comingFromSettings = true;
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // Yes button clicked
                        Intent billingActivityIntent = new Intent(getActivity(), BillingActivity.class);
                        startActivity(billingActivityIntent);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // No button clicked
                        dialog.cancel();
                        break;

                }
                // Runs after both buttons, so the activity closes whether or not the billing
                // screen was opened.
                getActivity().finish();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.reduced_functionality)
                .setMessage(R.string.in_order_to_enable_premium_features)
                .setPositiveButton(R.string.check_subscriptions, dialogClickListener)
                .setNegativeButton(R.string.cancelAbo, dialogClickListener)
                .show();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.startKmEditText = view.findViewById(R.id.personal_settings_start_km_edit_text);
        this.licensePlateEditText = view.findViewById(R.id.personal_settings_license_plate_edit_text);
        this.continueButton = view.findViewById(R.id.personal_settings_continue_button);

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Both fields filled gives the highlighted look, otherwise grey. This only changes
                // colours; the click handler checks the input again.
                if (!startKmEditText.getText().toString().isEmpty()
                        && !licensePlateEditText.getText().toString().isEmpty()) {
                    continueButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                    continueButton.setTextColor(getResources().getColor(android.R.color.white));
                } else {
                    continueButton.setBackgroundColor(getResources().getColor(R.color.colorLightGrey));
                    continueButton.setTextColor(getResources().getColor(android.R.color.black));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        this.startKmEditText.addTextChangedListener(textWatcher);
        this.licensePlateEditText.addTextChangedListener(textWatcher);

        StorageHelper.sharedInstance.fetchCar(new Callbackable<Car>() {
            @Override
            public void callback(final Car result) {
                // No stored car yet: start from an empty Car and leave both fields blank.
                if (result == null) {
                    car = new Car();
                    return;
                }

                car = result;
                // The fetch callback is not assumed to run on the main thread, so the views are
                // only touched inside runOnUiThread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Formatted with the default locale, so 12345.5 may appear as 12345,50.
                        // The click handler turns that comma back into a dot before parsing.
                        startKmEditText.setText(String.format("%.2f", result.getStartKm()));
                        licensePlateEditText.setText(result.getLicensePlate());
                    }
                });
            }
        });

        this.continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                BillingManager billingManager = BillingManager.getInstance();

                Intent intent = getActivity().getIntent();
                Boolean comingFromSettings = intent.getBooleanExtra("coming_from_settings", false);


                if (licensePlateEditText == null || startKmEditText == null) {
                    return;
                }

                String licensePlate = licensePlateEditText.getText().toString();
                String startKm = startKmEditText.getText().toString();
                // Accepts a decimal comma, so 12345,5 becomes 12345.5 before validation.
                startKm = startKm.replace(',', '.');

                if (licensePlate.isEmpty()) {
                    return;
                }

                // Digits, at most one dot, then optional digits: 100, 100. and 100.25 pass, while
                // .5 and 1.2.3 do not. Invalid input returns without any message to the user.
                if (startKm.isEmpty() || !startKm.matches("[0-9]+(\\.){0,1}[0-9]*")) {
                    return;
                }

                car.setLicensePlate(licensePlate);
                // The pattern check above means Double.valueOf only ever receives a plain digit
                // string with at most one dot.
                car.setStartKm(Double.valueOf(startKm));

                // Navigation waits for the save callback, so the next step starts only after the
                // car is saved. The cast requires the host activity to be SetupWizardActivity.
                StorageHelper.sharedInstance.createOrUpdateCar(car, new Callbackable<Car>() {
                    @Override
                    public void callback(Car result) {
                        ((SetupWizardActivity) getActivity()).goToNextFragment();
                    }
                });
            }
        });
    }
}
