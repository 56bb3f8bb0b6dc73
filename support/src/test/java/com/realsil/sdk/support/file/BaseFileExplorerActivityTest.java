/*
 * Drives BaseFileExplorerActivity through a subclass that counts its success and error callbacks.
 * The first test covers both chooser paths: with no picker app a dialog of file browsers appears,
 * and with a picker a GET_CONTENT request is started for a result. It then feeds in a file URI, a
 * content URI that the resolver answers with a DATA path, and a loader cursor, and checks that the
 * path survives recreation. The second test gives a content URI with no registered cursor and
 * waits for the background load to report an error.
 */
package com.realsil.sdk.support.file;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseFileExplorerActivityTest {

    /** A caller's screen: it counts the files it is told of. */
    public static class PickActivity extends BaseFileExplorerActivity {
        /**
         * Public and static so Robolectric can build the activity from its class; each counter
         * goes up once per callback.
         */
        int loaded;
        int failed;

        @Override
        public void onFileLoadedSuccess() {
            loaded++;
        }

        @Override
        public void onFileLoadedError() {
            failed++;
        }
    }

    @Test
    public void picksAFileByFileOrContentUriAndKeepsItAcrossRecreation() {
        ActivityController<PickActivity> controller = Robolectric.buildActivity(PickActivity.class).setup();
        PickActivity activity = controller.get();

        // No picker app: the dialog lists one file browser a download link.
        activity.openFileChooser("*/*");
        Dialog browsers = ShadowDialog.getLatestDialog();
        assertTrue(browsers.isShowing());
        ListView rows = browsers.findViewById(android.R.id.list);
        // The adapter reads the name array while this counts the action array, so the two arrays
        // must keep the same length.
        assertEquals(activity.getResources().getStringArray(com.realsil.sdk.support.R.array.rtk_app_file_browser_action).length,
                rows.getAdapter().getCount());
        browsers.dismiss();

        // With a picker, the chooser is asked for an openable document.
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.example.picker";
        picker.activityInfo.name = "Picker";
        // The registered intent must match what the activity queries in action, type and openable
        // category, or the package manager still finds no picker and the dialog shows again.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), picker);
        activity.openFileChooser("*/*");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals(BaseFileExplorerActivity.REQUEST_CODE_SELECT_FILE, request.requestCode);

        // Delivered to onActivityResult under the request's code; a file URI yields its path
        // directly and counts one load.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("file:///sdcard/fw.bin")));
        assertEquals("/sdcard/fw.bin", activity.mFilePath);
        assertEquals(1, activity.loaded);

        Uri content = Uri.parse("content://com.example.files/fw2");
        // The fake answers only the DATA column, at index 0, and returns the same path whatever
        // index is asked; only these four methods are given behaviour.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(content, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getColumnIndex(String column) {
                return MediaStore.MediaColumns.DATA.equals(column) ? 0 : -1;
            }

            @Override
            public String getString(int index) {
                return "/storage/fw2.bin";
            }

            @Override
            public void close() {
            }
        });
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(content));
        assertEquals("/storage/fw2.bin", activity.mFilePath);
        assertEquals(2, activity.loaded);

        controller.recreate();
        // controller.get() now returns the recreated instance, so the path has to carry over to a
        // new object.
        assertEquals("/storage/fw2.bin", controller.get().mFilePath);

        // A provider's row: name, size and the DATA path (the loader asks for no other column).
        MatrixCursor row = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE,
                MediaStore.Images.Media.DATA});
        row.addRow(new Object[]{"fw3.bin", 1024, "/storage/fw3.bin"});
        // Called directly with a null loader; loaded is 1, not 3, because the recreated activity's
        // counters started at zero.
        controller.get().onLoadFinished(null, row);
        assertEquals("/storage/fw3.bin", controller.get().mFilePath);
        assertEquals(1, controller.get().loaded);
    }

    @Test
    public void aContentUriWithNoFilePathIsQueriedAndNoResultIsAnError() throws InterruptedException {
        PickActivity activity = Robolectric.buildActivity(PickActivity.class).setup().get();
        Uri content = Uri.parse("content://com.example.files/fw4");
        activity.onActivityResult(BaseFileExplorerActivity.REQUEST_CODE_SELECT_FILE, Activity.RESULT_OK,
                new Intent().setData(content));
        // The content URI is stored on the activity as its stream source.
        assertEquals(content, activity.mFileStreamUri);
        // Polls up to 300 rounds of 50 ms looper time plus 50 ms real sleep, about 15 s, and stops
        // at the first error; no cursor is registered for fw4, so the query finds nothing.
        for (int i = 0; i < 300 && activity.failed == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50); // real time for the loader's background query
        }
        assertEquals(0, activity.loaded);
        assertEquals(1, activity.failed);
    }
}
