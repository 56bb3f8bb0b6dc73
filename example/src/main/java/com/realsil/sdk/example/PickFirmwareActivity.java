/*
 * Overrides BaseFileExplorerActivity's two file-loaded callbacks to print the base class's
 * mFilePath on success, or a line saying no file was picked.
 */
package com.realsil.sdk.example;

import com.realsil.sdk.support.file.BaseFileExplorerActivity;

/**
 * A caller's file-chooser screen: it prints the firmware file that the user picked.
 */
public class PickFirmwareActivity extends BaseFileExplorerActivity {

    @Override
    public void onFileLoadedSuccess() {
        System.out.println("[support] picked file: " + mFilePath);
    }

    @Override
    public void onFileLoadedError() {
        System.out.println("[support] no file picked");
    }
}
