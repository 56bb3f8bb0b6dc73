/*
 * Hosts a single fragment under a toolbar, choosing it by the launching intent's action. The
 * dependence action shows DependenceFragment with its own title; the device-info action, or any
 * other or missing action, shows DeviceInfoFragment. The toolbar's navigation icon acts as back.
 */
package com.realsil.sdk.support.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.realsil.sdk.support.R;
import com.realsil.sdk.support.base.BaseActivity;

public class LocalActivity extends BaseActivity {
    /**
     * The intent carries no action, so onCreate takes the default branch and shows device info.
     */
    public static void startIntent(Context context) {
        Intent intent = new Intent(context, LocalActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rtk_activity_fragment);

        final String action = getIntent().getAction();
        Fragment fragmentContent;
        final Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        // Default title, kept by the fallback branch and overwritten only for the dependence
        // action.
        toolbar.setTitle(R.string.rtk_title_device_info);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> goBack(v));
        // Calling equals on the literal makes a null action fall through to the default branch
        // instead of throwing.
        if ("rtk.action.local.DEVICE_INFO".equals(action)) {
            toolbar.setTitle(R.string.rtk_title_device_info);
            fragmentContent = DeviceInfoFragment.newInstance();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_content, fragmentContent, "DeviceInfoFragment")
                    .commit();
        } else if ("rtk.action.local.DEPENDENCE_INFO".equals(action)) {
            toolbar.setTitle(R.string.rtk_title_dependences_library);
            fragmentContent = DependenceFragment.newInstance();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_content, fragmentContent, "DependenceFragment")
                    .commit();
        } else {
            // Unrecognized or missing actions fall back to device info under the title set
            // earlier.
            fragmentContent = DeviceInfoFragment.newInstance();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_content, fragmentContent, "DeviceInfoFragment")
                    .commit();
        }

    }

    /**
     * Routes the toolbar arrow through normal back handling, so it behaves exactly like the system
     * back button.
     */
    private void goBack(View v) {
        onBackPressed();
    }
}
