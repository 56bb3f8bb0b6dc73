/*
 * Binds Bluetooth devices to recycler rows and forwards two events to one listener. Every replace
 * or append of the device list triggers onDataSetChanged after the base class has taken the
 * change. A tap on a row reports that row's device through onItemClick. The list itself is held by
 * BaseRecyclerViewAdapter, and this class reads it through getEntity.
 */
package com.realsil.sdk.support.scanner;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.realsil.sdk.core.base.BaseRecyclerViewAdapter;
import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.support.R;

import java.util.List;

/**
 * The rows of the device pickers: each device's name and address. A tap reports the device.
 */
public class ScannerDeviceAdapter extends BaseRecyclerViewAdapter<ExtendedBluetoothDevice, ScannerDeviceAdapter.DeviceViewHolder> {

    private final OnAdapterListener mListener;

    public ScannerDeviceAdapter(Context context, OnAdapterListener listener) {
        super(context, null);
        this.mListener = listener;
    }

    @Override
    public void setEntityList(List<ExtendedBluetoothDevice> list) {
        // The base call comes first so the listener already sees the new list when it is notified.
        super.setEntityList(list);
        if (mListener != null) {
            mListener.onDataSetChanged();
        }
    }

    @Override
    public void appendEntity(ExtendedBluetoothDevice entity) {
        super.appendEntity(entity);
        if (mListener != null) {
            mListener.onDataSetChanged();
        }
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DeviceViewHolder(mLayoutInflater.inflate(R.layout.rtksdk_itemview_scanner_device, parent, false));
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        // A null entity leaves the row unbound; an empty or null name shows as Unknown, and a
        // missing BluetoothDevice sets the address text to null.
        ExtendedBluetoothDevice device = getEntity(position);
        if (device == null) {
            return;
        }
        holder.nameView.setText(TextUtils.isEmpty(device.name) ? "Unknown" : device.name);
        holder.addressView.setText(device.device != null ? device.device.getAddress() : null);
    }

    class DeviceViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final TextView addressView;

        DeviceViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.device_name);
            addressView = itemView.findViewById(R.id.device_address);
            // The position is read at tap time, not bind time, so a tap reports the device the row
            // shows now; a null entity or no listener makes the tap do nothing.
            itemView.setOnClickListener(v -> {
                ExtendedBluetoothDevice device = getEntity(getAdapterPosition());
                if (device != null && mListener != null) {
                    mListener.onItemClick(device);
                }
            });
        }
    }

    public interface OnAdapterListener {
        void onItemClick(ExtendedBluetoothDevice device);

        void onDataSetChanged();
    }
}
