/*
 * Filter screen for the tracks list: it receives the current filter map through
 * TracksListActivity.FILTER_EXTRA, shows it as three type checkboxes and an optional date range,
 * and returns a new map or null. A checked type box means that type is shown, and an unchecked one
 * becomes an IGNORE_TYPE_* key with value true. The range is stored as Date values under FROM and
 * TO only while the date checkbox is ticked. Both buttons finish with RESULT_OK, and an empty map
 * as well as the unset button yield a null extra.
 */
package de.dordenia.app.dordenia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TracksFilterActivity extends AppCompatActivity {
    public static final String FROM = "from";
    public static final String TO = "to";
    public static final String IGNORE_TYPE_PRIVATE = "ignore_type_private";
    public static final String IGNORE_TYPE_BUSINESS = "ignore_type_business";
    public static final String IGNORE_TYPE_COMMUTE = "ignore_type_commute";
    public static final String TYPES = "types";

    private DatePicker fromDatePicker;
    private DatePicker toDatePicker;
    private CheckBox privateCheckbox;
    private CheckBox businessCheckbox;
    private CheckBox commuteCheckbox;
    private CheckBox dateFilterCheckbox;
    /**
     * Map received from the caller; null when no filter is active.
     */
    private HashMap<String, Object> filters;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracks_filter);

        dateFilterCheckbox = findViewById(R.id.tracks_filter_time_filter_checkbox);
        fromDatePicker = findViewById(R.id.tracks_filter_from_date_picker);
        toDatePicker = findViewById(R.id.tracks_filter_to_date_picker);
        privateCheckbox = findViewById(R.id.tracks_filter_private_checkbox);
        businessCheckbox = findViewById(R.id.tracks_filter_business_checkbox);
        commuteCheckbox = findViewById(R.id.tracks_filter_commute_checkbox);
        Button setFilterButton = findViewById(R.id.tracks_filter_set_button);
        Button unsetFilterButton = findViewById(R.id.tracks_filter_unset_button);

        // Unchecked cast; keys are the constants above, with values laid out as createFilterMap
        // builds them: true for ignore flags and Date for FROM and TO.
        filters = (HashMap<String, Object>) getIntent().getSerializableExtra(TracksListActivity.FILTER_EXTRA);

        setFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFiltersAndFinish(createFilterMap());
            }
        });

        unsetFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFiltersAndFinish(null);
            }
        });

        dateFilterCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                toggleDatePickers(isChecked);
            }
        });

        // A date filter counts as active when FROM is present. toggleDatePickers is also called
        // directly because setChecked(false) on a box that is already unchecked fires no change
        // listener, which would leave the pickers as the layout set them.
        boolean checkboxValue = filters != null && filters.containsKey(FROM);

        dateFilterCheckbox.setChecked(checkboxValue);

        toggleDatePickers(checkboxValue);

        setupFilters();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void toggleDatePickers(boolean enabled) {
        if (enabled) {
            fromDatePicker.setEnabled(true);
            toDatePicker.setEnabled(true);
        } else {
            fromDatePicker.setEnabled(false);
            toDatePicker.setEnabled(false);
        }
    }

    private void setupFilters() {
        // All types start shown, and each ignore key found unchecks its box; with no map that
        // default stays.
        privateCheckbox.setChecked(true);
        businessCheckbox.setChecked(true);
        commuteCheckbox.setChecked(true);

        if (filters == null) {
            return;
        }

        for (Map.Entry<String, Object> filterEntry : filters.entrySet()) {
            String filterType = filterEntry.getKey();

            switch (filterType) {
                case IGNORE_TYPE_PRIVATE:
                    privateCheckbox.setChecked(false);
                    break;
                case IGNORE_TYPE_BUSINESS:
                    businessCheckbox.setChecked(false);
                    break;
                case IGNORE_TYPE_COMMUTE:
                    commuteCheckbox.setChecked(false);
                    break;
                // Both keys share one branch that reads FROM and TO together, so it runs once per
                // key present and expects both to hold Date values.
                case FROM:
                case TO:
                    dateFilterCheckbox.setChecked(true);
                    fromDatePicker.setEnabled(true);
                    toDatePicker.setEnabled(true);

                    Calendar calendar = Calendar.getInstance();

                    calendar.setTime((Date) filters.get(FROM));

                    fromDatePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

                    calendar.setTime((Date) filters.get(TO));

                    toDatePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    break;
            }

        }
    }

    private HashMap<String, Object> createFilterMap() {
        // Builds a fresh local map; the field holding the received filters is left untouched.
        HashMap<String, Object> filters = new HashMap<>();

        if (!privateCheckbox.isChecked()) {
            filters.put(IGNORE_TYPE_PRIVATE, true);
        }

        if (!businessCheckbox.isChecked()) {
            filters.put(IGNORE_TYPE_BUSINESS, true);
        }

        if (!commuteCheckbox.isChecked()) {
            filters.put(IGNORE_TYPE_COMMUTE, true);
        }

        if (dateFilterCheckbox.isChecked()) {
            Calendar calendar = Calendar.getInstance();

            // FROM starts its day at 00:00:00.000 and TO ends its day at 23:59:59.999, so both
            // chosen days are included whole.
            calendar.set(fromDatePicker.getYear(), fromDatePicker.getMonth(), fromDatePicker.getDayOfMonth(), 0, 0, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            filters.put(FROM, calendar.getTime());

            calendar.set(toDatePicker.getYear(), toDatePicker.getMonth(), toDatePicker.getDayOfMonth(), 23, 59, 59);
            calendar.set(Calendar.MILLISECOND, 999);

            filters.put(TO, calendar.getTime());
        }

        // A map with no restriction at all is returned as null, the same result as pressing unset.
        if (filters.isEmpty()) {
            filters = null;
        }

        return filters;
    }

    /**
     * Null is a valid extra here and means no filter.
     */
    private void setFiltersAndFinish(HashMap<String, Object> filters) {
        Intent returnIntent = new Intent();

        returnIntent.putExtra(TracksListActivity.FILTER_EXTRA, filters);

        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
