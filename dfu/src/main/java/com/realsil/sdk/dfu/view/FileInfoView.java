/*
 * Shows the outcome of loading a firmware bin file. onSuccess shows the name, the IC type and a
 * green status, then takes one of two paths. If the bin has sub-files, they go to SubFileAdapter
 * and the single size and version rows are hidden. If it has none, the adapter is emptied and the
 * file size and one version are shown. onError and clearUi blank the fields, show the message in
 * red and empty the sub-file list. A null BinInfo in onSuccess is handled like clearUi.
 */
package com.realsil.sdk.dfu.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.DfuConstants;
import com.realsil.sdk.dfu.R;
import com.realsil.sdk.dfu.model.BinInfo;
import com.realsil.sdk.dfu.utils.DfuUtils;

public class FileInfoView extends RelativeLayout{
    private TextView fileNameText,  fileSizeText;
    private TextView newFwVersionText;
    private TextView fileStatusText;
    private TextView icTypeText;
    private TextView collapseText;
    private RecyclerView mRecyclerView;
    private LinearLayout fileSizeLayout, imageVersionLayout;

    private boolean expanded = true;

    private SubFileAdapter subFileAdapter;

    public FileInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        View rootView = View.inflate(getContext(), R.layout.rtk_dfu_view_file_info, this);

        fileNameText = rootView.findViewById(R.id.file_name);

        fileSizeLayout = rootView.findViewById(R.id.ll_file_size);
        fileSizeText = rootView.findViewById(R.id.file_size);

        imageVersionLayout = rootView.findViewById(R.id.ll_image_version);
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
        // Uses the "no file" status string as the message, so an empty view shows in the red error
        // style.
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
        ZLogger.d("binInfo=" + binInfo.toString());

        fileStatusText.setText(R.string.rtk_dfu_file_status_ok);
        fileStatusText.setTextColor(ContextCompat.getColor(getContext(),R.color.material_green_500));

        fileNameText.setText(binInfo.fileName);

        icTypeText.setText(DfuConstants.parseIcType(binInfo.icType));
        // IC type and OTA version reach the adapter before setEntityList, so rows bound from the
        // new list use them.
        subFileAdapter.setIcType(binInfo.icType);
        subFileAdapter.setOtaVersion(otaVersion);
        // A null list and an empty list both take the single-file branch. A bin with three
        // sub-files shows three rows and hides the size and version rows.
        if (binInfo.subFileInfos != null && binInfo.subFileInfos.size() > 0) {
            subFileAdapter.setEntityList(binInfo.subFileInfos);
            fileSizeLayout.setVisibility(View.GONE);
            imageVersionLayout.setVisibility(View.GONE);
        } else {
            subFileAdapter.setEntityList(null);
            fileSizeText.setText(getContext().getString(R.string.rtk_dfu_file_size, binInfo.fileSize));
            // Same split as the sub-file rows: up to 3 the version is a plain number, above 3 it
            // goes through formatImageVersion.
            if (binInfo.icType <= 3) {
                newFwVersionText.setText(String.valueOf(binInfo.version));
            } else {
                newFwVersionText.setText(DfuUtils.formatImageVersion(binInfo.version));
            }
            fileSizeLayout.setVisibility(View.VISIBLE);
            imageVersionLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The size and version rows keep the visibility left by the last onSuccess, now with blank
     * text.
     */
    public void onError(String message) {
        fileNameText.setText(null);
        fileSizeText.setText(null);
        newFwVersionText.setText(null);
        icTypeText.setText(null);
        fileStatusText.setText(message);
        fileStatusText.setTextColor(ContextCompat.getColor(getContext(),R.color.material_red_500));
        subFileAdapter.setEntityList(null);
    }
}
