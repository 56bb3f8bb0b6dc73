/*
 * Feeds a single-choice list with the names from the rtk_app_file_browser_name string array, one
 * row per entry; the row count, the item and the row text all come from that array, and the item
 * id is just the position.
 */
package com.realsil.sdk.support.file;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.realsil.sdk.support.R;

/**
 * The file browsers offered when no app picks files: row i names the app that
 * rtk_app_file_browser_action[i] opens, as single-choice rows.
 */
public class FileExplorerAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final String[] mNames;

    public FileExplorerAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mNames = context.getResources().getStringArray(R.array.rtk_app_file_browser_name);
    }

    @Override
    public int getCount() {
        return mNames.length;
    }

    @Override
    public Object getItem(int position) {
        return mNames[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the list hands one in and inflates the platform single-choice
        // layout otherwise; text1 is the text view of that layout.
        View view = convertView != null ? convertView
                : mInflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(mNames[position]);
        return view;
    }
}
