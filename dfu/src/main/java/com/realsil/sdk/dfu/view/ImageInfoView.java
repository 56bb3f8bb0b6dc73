/*
 * Shows a loaded firmware bin file: its path, name, size, version, IC type and status, plus a list
 * of its sub-files through SubFileAdapter. onSuccess always fills the size and version rows and
 * passes the sub-file list on unchanged, without choosing between single-file and sub-file
 * display. onError and clearUi blank the fields, put the message in the status field and empty the
 * list. A null BinInfo is handled like clearUi. The status text colour is never set here.
 */
package com.realsil.sdk.dfu.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.realsil.sdk.dfu.DfuConstants;
import com.realsil.sdk.dfu.R;
import com.realsil.sdk.dfu.model.BinInfo;

public class ImageInfoView extends RelativeLayout{
    private TextView filePathText, fileNameText, newFwVersionText, fileSizeText;
    private TextView fileStatusText;
    private TextView icTypeText;
    private TextView collapseText;
    private RecyclerView mRecyclerView;

    private boolean expanded = true;

    private SubFileAdapter subFileAdapter;

    public ImageInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        View rootView = View.inflate(getContext(), R.layout.rtk_dfu_view_image_info, this);

        filePathText = rootView.findViewById(R.id.text_file_path);
        fileNameText = rootView.findViewById(R.id.file_name);
        fileSizeText = rootView.findViewById(R.id.file_size);

        newFwVersionText = rootView.findViewById(R.id.newFwVersionTextView);

        fileStatusText = rootView.findViewById(R.id.file_status);

        icTypeText = rootView.findViewById(R.id.tv_ic_type);

        mRecyclerView = rootView.findViewById(R.id.lv_subfile);
        collapseText = rootView.findViewById(R.id.tv_collapse);

        initSubFileList();
    }

    private void initSubFileList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setHasFixedSize(true);

        subFileAdapter = new SubFileAdapter(getContext(), null);
        mRecyclerView.setAdapter(subFileAdapter);
    }

    public void clearUi() {
        onError(getResources().getString(R.string.rtk_dfu_file_status_no_file));
    }

    public void onSuccess(BinInfo binInfo) {
        // The one-argument form passes OTA version 0.
        onSuccess(binInfo, 0);
    }

    public void onSuccess(BinInfo binInfo, int otaVersion) {
        if (binInfo == null) {
            clearUi();
            return;
        }
        
        fileStatusText.setText(R.string.rtk_dfu_file_status_ok);

        filePathText.setText(binInfo.path);
        fileNameText.setText(binInfo.fileName);
        fileSizeText.setText(getContext().getString(R.string.rtk_dfu_file_size, binInfo.fileSize));
        // The version is printed as a plain number whatever the IC type.
        newFwVersionText.setText(String.valueOf(binInfo.version));

        icTypeText.setText(DfuConstants.parseIcType(binInfo.icType));
        // The adapter gets the IC type and OTA version before its list, so rows bound from the new
        // list use them.
        subFileAdapter.setIcType(binInfo.icType);
        subFileAdapter.setOtaVersion(otaVersion);
        // The list is passed as is, null included, so rows appear only when the bin has sub-files.
        subFileAdapter.setEntityList(binInfo.subFileInfos);
    }

    /**
     * Blanks name, size, version and IC type but does not touch the path text.
     */
    public void onError(String message) {
        fileNameText.setText(null);
        fileSizeText.setText(null);
        newFwVersionText.setText(null);
        icTypeText.setText(null);
        fileStatusText.setText(message);

        subFileAdapter.setEntityList(null);
    }
}
