/*
 * Lists a fixed set of library coordinates as plain one-line rows. The adapter is set once the
 * fragment's view exists, because the list view is part of that view.
 */
package com.realsil.sdk.support.ui;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;

/**
 * The libraries the SDK depends on, one a row.
 */
public class DependenceFragment extends ListFragment {

    /**
     * Package-private so LocalActivityTest can compare its length with the number of rows shown.
     */
    static final String[] LIBRARIES = {
            "com.android.support:appcompat-v7:28.0.0",
            "com.android.support:recyclerview-v7:28.0.0",
            "com.android.support:support-annotations:28.0.0",
    };

    public static DependenceFragment newInstance() {
        return new DependenceFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setListAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, LIBRARIES));
    }
}
