/*
 * Gives the support screens an AppCompat base whose one helper shows a string resource as a short
 * toast.
 */
package com.realsil.sdk.support.base;

import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

/**
 * The base of the support screens: an AppCompat activity with a short toast.
 */
public class BaseActivity extends AppCompatActivity {

    public void showShortToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }
}
