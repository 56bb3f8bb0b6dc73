/*
 * Lists per-image version entries in a RecyclerView. Each row shows the bit number, a name derived
 * from the IC type and bit number, an indicator label and the version. updateConfig stores the OTA
 * version and IC type that later binds read. Call it before setEntityList, as DeviceInfoView does,
 * so that rows bound from the new list use the new type. Up to IC type 3 the version prints as a
 * plain number; above 3 it goes through DfuUtils.formatImageVersion.
 */
package com.realsil.sdk.dfu.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.realsil.sdk.core.base.BaseRecyclerViewAdapter;
import com.realsil.sdk.dfu.R;
import com.realsil.sdk.dfu.image.BinIndicator;
import com.realsil.sdk.dfu.ota.ImageVersionIndicator;
import com.realsil.sdk.dfu.ota.ImageVersionInfo;
import com.realsil.sdk.dfu.utils.DfuUtils;

import java.util.List;

public class ImageVersionAdapter extends BaseRecyclerViewAdapter<ImageVersionInfo, ImageVersionAdapter.ImageVersionViewHolder> {
    /**
     * Defaults mean rows use plain-number versions until updateConfig supplies a type.
     */
    private int icType = 3;
    private int otaVersion = 0;

    public ImageVersionAdapter(Context context, List<ImageVersionInfo> entityList) {
        super(context, entityList);
    }

    @Override
    public void onViewRecycled(ImageVersionViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public ImageVersionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ImageVersionViewHolder(mLayoutInflater.inflate(R.layout.rtk_dfu_itemview_image_version, parent, false));
    }

    @Override
    public void onBindViewHolder(ImageVersionViewHolder holder, int position) {
        ImageVersionInfo entity = getEntity(position);
        holder.bitNumberText.setText(String.valueOf(entity.getBitNumber()));
        // The name depends on the IC type as well as the bit number, so the same bit number can
        // carry different names for different IC types.
        holder.nameText.setText(BinIndicator.parseBitNumber(icType, entity.getBitNumber()));
        holder.indicatorText.setText(ImageVersionIndicator.parseImageIndicator(entity.getIndication()));
        if (icType <= 3) {
            holder.versionText.setText(String.valueOf(entity.getVersion()));
        } else {
            holder.versionText.setText(DfuUtils.formatImageVersion(entity.getVersion()));
        }
    }

    /**
     * Only stores the values and does not notify, so rows already bound keep their old rendering
     * until they are rebound.
     */
    public void updateConfig(int otaVersion, int icType) {
        this.otaVersion = otaVersion;
        this.icType = icType;
    }

    public class ImageVersionViewHolder extends RecyclerView.ViewHolder {
        private TextView bitNumberText;
        private TextView nameText;
        private TextView indicatorText;
        private TextView versionText;

        public ImageVersionViewHolder(View itemView) {
            super(itemView);
            bitNumberText = itemView.findViewById(R.id.tv_bitnumber);
            nameText = itemView.findViewById(R.id.tv_name);
            indicatorText = itemView.findViewById(R.id.tv_indicator);
            versionText = itemView.findViewById(R.id.tv_version);
        }
    }
}
