/*
 * Shows the phone's Build values as labelled one-line rows, in the fixed order below. The values
 * are read again each time the view is created, and nothing is kept in the fragment.
 */
package com.realsil.sdk.support.ui;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;

/**
 * The phone's device information, one Build field a row.
 */
public class DeviceInfoFragment extends ListFragment {

    public static DeviceInfoFragment newInstance() {
        return new DeviceInfoFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The Android row joins the release name and the API level, e.g. "Android: 9 (API 28)" on
        // such a phone.
        String[] rows = {
                "Manufacturer: " + Build.MANUFACTURER,
                "Brand: " + Build.BRAND,
                "Model: " + Build.MODEL,
                "Device: " + Build.DEVICE,
                "Product: " + Build.PRODUCT,
                "Hardware: " + Build.HARDWARE,
                "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")",
                "Build: " + Build.DISPLAY,
        };
        setListAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, rows));
    }
}
