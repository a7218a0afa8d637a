/*
 * Backs the setup wizard's list of Bluetooth peripherals, each held as a Car whose name and
 * address fill a two-line row. Callers add devices in bulk or one at a time, and mark one as
 * selected either by row position or by Car object. Each of these changes notifies the attached
 * list so the rows are redrawn. While the list is empty, a single placeholder row with a message
 * is shown, and getItem returns null.
 */
package de.dordenia.app.dordenia.setupWizard;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.dordenia.app.dordenia.R;
import de.dordenia.app.dordenia.models.Car;

import java.util.ArrayList;
import java.util.List;

public class BTPeripheralListAdapter extends BaseAdapter {

    private final Context context;
    private List<Car> carBluetoothDevices = new ArrayList<>();
    /**
     * Compared with equals in getView, so it need not be one of the listed objects; a row is
     * highlighted when its car equals this one.
     */
    private Car currentlySelectedItem;

    public BTPeripheralListAdapter(Context context) {
        this.context = context;
    }

    public void addCarBluetoothDevices(List<Car> carBluetoothDevices){
        for (Car btd: carBluetoothDevices){
            this.carBluetoothDevices.add(btd);
        }

        notifyDataSetChanged();
    }

    public void addCarBluetoothDevice(Car carBluetoothDevice) {
        // Cars without an address are dropped, and the list is not notified.
        if (carBluetoothDevice.getAddress() == null) {
            return;
        }

        // Membership goes by Car's equals, so adding a car that is already shown still leaves one
        // row.
        if (!carBluetoothDevices.contains(carBluetoothDevice)) {
            carBluetoothDevices.add(carBluetoothDevice);
        }

        notifyDataSetChanged();
    }

    public void removeCarBluetoothDevice(Car carBluetoothDevice) {
        carBluetoothDevices.remove(carBluetoothDevice);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Reports one row when empty so the placeholder can be drawn: 0 cars give 1 row, 3 cars
        // give 3.
        return carBluetoothDevices.isEmpty() ? 1 : carBluetoothDevices.size();
    }

    @Override
    public Car getItem(int i) {
        return carBluetoothDevices.isEmpty() ? null : carBluetoothDevices.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        View rowView;
        Car car = getItem(i);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Empty list: the only row is the placeholder text, and car is null here, so it is never
        // read.
        if (carBluetoothDevices.isEmpty()) {
            rowView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            TextView itemTitle = rowView.findViewById(android.R.id.text1);
            itemTitle.setText(R.string.no_bt_peripherals_connected);
        } else {
            rowView = inflater.inflate(android.R.layout.two_line_list_item, parent, false);

            TextView itemMainText = rowView.findViewById(android.R.id.text1);
            TextView itemSubText = rowView.findViewById(android.R.id.text2);
            itemMainText.setText(car.getName());
            itemSubText.setText(car.getAddress());

            if (getItem(i).equals(currentlySelectedItem)) {
                rowView.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
                itemMainText.setTextColor(Color.WHITE);
                itemSubText.setTextColor(Color.WHITE);
            }
        }
        return rowView;
    }

    public void setCurrentlySelectedItemPosition(int i) {
        // Stores the Car at that position rather than the index, so the highlight follows that car
        // if rows are inserted later. On an empty list this stores null.
        this.currentlySelectedItem = this.getItem(i);
        notifyDataSetInvalidated();
    }

    public void setCurrentlySelectedItem(Car car) {
        this.currentlySelectedItem = car;
        notifyDataSetInvalidated();
    }
}
