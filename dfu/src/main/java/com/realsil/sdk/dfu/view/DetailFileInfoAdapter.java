/*
 * Backs a list view with SubFileInfo rows, each showing a size, a type and a version. How type and
 * version are shown depends on the icType field: up to 3, the type comes from the bit number and
 * the version is a plain number; above 3, the type comes from the sub-bin id and the version goes
 * through DfuUtils.formatImageVersion. setEntityList replaces the type and the list together, then
 * notifies so that every row is rebound with the matching rendering.
 */
package com.realsil.sdk.dfu.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.realsil.sdk.dfu.R;
import com.realsil.sdk.dfu.image.BinIndicator;
import com.realsil.sdk.dfu.image.SubFileInfo;
import com.realsil.sdk.dfu.utils.DfuUtils;

import java.util.ArrayList;

public class DetailFileInfoAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    private final Resources resources;
    /**
     * Defaults to 3, so rows use bit-number rendering until setEntityList supplies another type.
     */
    private byte icType = 3;

    private ArrayList<SubFileInfo> subFileInfos;

    public DetailFileInfoAdapter(Context context, ArrayList<SubFileInfo> subFileInfos) {
        mInflater = LayoutInflater.from(context);
        resources = context.getResources();
        this.subFileInfos = subFileInfos;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows instead of failing on size().
        return (subFileInfos != null) ? subFileInfos.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return subFileInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;

        // Only a new row is inflated and gets its three TextViews cached in a tag holder; a
        // recycled row reuses the holder set here.
        if (view == null) {
            view = mInflater.inflate(R.layout.rtk_dfu_itemview_sub_file_info, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.typeText = view.findViewById(R.id.file_type);
            viewHolder.sizeText = view.findViewById(R.id.file_size);
            viewHolder.versionText = view.findViewById(R.id.file_version);

            view.setTag(viewHolder);
        }

        final SubFileInfo subFileInfo = (SubFileInfo) getItem(position);
        viewHolder = (ViewHolder) view.getTag();

        viewHolder.sizeText.setText(String.format(resources.getString(R.string.rtk_dfu_file_size), subFileInfo.size));
        // IC types up to 3 use bit numbers and plain version numbers
        if (icType <= 3) {
            viewHolder.typeText.setText(BinIndicator.parseBitNumber(icType, subFileInfo.bitNumber));
            viewHolder.versionText.setText(String.valueOf(subFileInfo.version));
        } else {
            viewHolder.typeText.setText(BinIndicator.parseSubBinId(icType, subFileInfo.binId));
            viewHolder.versionText.setText(DfuUtils.formatImageVersion(subFileInfo.version));
        }
        return view;
    }

    /**
     * The type is stored before notifyDataSetChanged, so the rebinding it triggers already uses
     * the new type with the new list.
     */
    public void setEntityList(byte icType, ArrayList<SubFileInfo> subFileInfos) {
        this.icType = icType;
        this.subFileInfos = subFileInfos;
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        TextView typeText;
        TextView sizeText;
        TextView versionText;
    }
}
