/*
 * Lets a subclass pick a file through the system chooser and turns the result into either a
 * filesystem path in mFilePath or a content URI in mFileStreamUri, then reports through
 * onFileLoadedSuccess or onFileLoadedError. A subclass calls openFileChooser, which starts the
 * chooser with REQUEST_CODE_SELECT_FILE. onActivityResult handles file URIs, and content URIs that
 * FileUtils can turn into a path, at once. Any other URI starts a cursor loader, and
 * onLoadFinished reads the display name, size and data column from it. Both fields survive
 * recreation through the saved-instance bundle.
 */
package com.realsil.sdk.support.file;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.FileUtils;
import com.realsil.sdk.support.R;
import com.realsil.sdk.support.base.BaseActivity;

/**
 * This class is prepared for those activity that need to choose file
 */
public abstract class BaseFileExplorerActivity extends BaseActivity
		implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * choose file request code
	 */
	public static final int REQUEST_CODE_SELECT_FILE = 0x25;

	/**
	 * Bundle keys under which onSaveInstanceState stores mFilePath and mFileStreamUri and onCreate
	 * restores them.
	 */
	public static final String DATA_FILE_PATH = "file_path";
	public static final String DATA_FILE_STREAM = "file_stream";
	/**
	 * Loader argument key that carries the picked URI from onActivityResult to onCreateLoader.
	 */
	public static final String EXTRA_URI = "uri";

	/**
	 * Assigned only in the loader branch of onActivityResult or restored from the bundle; cleared
	 * at the start of each accepted pick and on loader reset.
	 */
	public Uri mFileStreamUri;
	public String mFilePath;

	/**
	 * When called from the loader path, mFilePath may be null if the cursor has no data column.
	 */
	public abstract void onFileLoadedSuccess();

	/**
	 * Called when the loader delivers no cursor or an empty one.
	 */
	public abstract void onFileLoadedError();

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mFilePath = savedInstanceState.getString(DATA_FILE_PATH);
			mFileStreamUri = savedInstanceState.getParcelable(DATA_FILE_STREAM);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(DATA_FILE_PATH, mFilePath);
		outState.putParcelable(DATA_FILE_STREAM, mFileStreamUri);
	}

	/**
	 * Builds a log form of a URI. For tel, sip, sms, smsto and mailto, every character of the
	 * scheme-specific part except '-', '@' and '.' becomes 'x', so "tel:555-1234" logs as
	 * "tel:xxx-xxxx". For http, https and ftp, only the host is kept, plus the port when getPort()
	 * is not -1, and the rest becomes "/...". Other schemes print unchanged, and a null scheme or
	 * part is left out.
	 */
	private String describeUri(final Uri uri) {
		String scheme = uri.getScheme();
		String ssp = uri.getSchemeSpecificPart();

		if (scheme != null) {
			if (scheme.equalsIgnoreCase("tel") || scheme.equalsIgnoreCase("sip")
					|| scheme.equalsIgnoreCase("sms")
					|| scheme.equalsIgnoreCase("smsto")
					|| scheme.equalsIgnoreCase("mailto")) {
				StringBuilder builder = new StringBuilder(64);
				builder.append(scheme);
				builder.append(':');
				if (ssp != null) {
					for (int i = 0; i < ssp.length(); i++) {
						char c = ssp.charAt(i);
						if (c == '-' || c == '@' || c == '.') {
							builder.append(c);
						} else {
							builder.append('x');
						}
					}
				}
				return builder.toString();
			} else if (scheme.equalsIgnoreCase("http")
					|| scheme.equalsIgnoreCase("https")
					|| scheme.equalsIgnoreCase("ftp")) {
				String host = uri.getHost();
				if (host == null) {
					host = "";
				}
				String port = uri.getPort() == -1 ? "" : ":" + uri.getPort();
				ssp = "//" + host + port + "/...";
			}
		}
		StringBuilder builder = new StringBuilder(64);
		if (scheme != null) {
			builder.append(scheme);
			builder.append(':');
		}
		if (ssp != null) {
			builder.append(ssp);
		}
		return builder.toString();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_CODE_SELECT_FILE:
				// Cancelled or failed picks return here and leave the fields from the previous
				// pick untouched.
				if (resultCode != Activity.RESULT_OK) {
					return;
				}

				// Cleared first so a value left over from an earlier pick is never reported for
				// this one.
				mFilePath = null;
				mFileStreamUri = null;

				// The document selected by the user won't be returned in the
				// intent.
				// Instead, a URI to that document will be contained in the
				// return intent
				// provided to this method as a parameter.
				// Pull that URI using data.getData().
				Uri uri = data.getData();
				String scheme = uri.getScheme();

				ZLogger.d(describeUri(uri));
				ZLogger.d("scheme=" + scheme);

				// A file URI already carries its path, so no query is needed.
				if ("file".equals(scheme)) {
					mFilePath = uri.getPath();
					ZLogger.d("mFilePath= " + mFilePath);
					onFileLoadedSuccess();
					return;
				} else if ("content".equals(scheme)
						&& (mFilePath = FileUtils.getPath(this, uri)) != null) {
					ZLogger.d("mFilePath= " + mFilePath);
					onFileLoadedSuccess();
					return;
				} else {
					// For any other scheme, or a content URI with no file path, EXTRA_STREAM
					// replaces the stream URI when present. The loader still queries the original
					// data URI.
					mFileStreamUri = uri;
					mFilePath = FileUtils.getPath(this, uri);
					Bundle extras = data.getExtras();
					if (extras != null
							&& extras.containsKey(Intent.EXTRA_STREAM)) {
						mFileStreamUri = extras
								.getParcelable(Intent.EXTRA_STREAM);
					}

					ZLogger.d(describeUri(mFileStreamUri));

					Bundle loaderArgs = new Bundle();
					loaderArgs.putParcelable(EXTRA_URI, uri);
					// restartLoader with the fixed id discards any earlier query under that id, so
					// only the latest pick reaches onLoadFinished.
					getLoaderManager().restartLoader(REQUEST_CODE_SELECT_FILE,
							loaderArgs, this);
					return;
				}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Queries the picked URI for display name, size and the media data column; onLoadFinished
		// treats the data column as optional by checking its index.
		Uri fileUri = args.getParcelable(EXTRA_URI);

		String[] filePathColumn = { OpenableColumns.DISPLAY_NAME,
				OpenableColumns.SIZE, MediaStore.Images.Media.DATA };
		return new CursorLoader(this, fileUri, filePathColumn, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		String fileName = null;
		int fileSize = -1;
		String filePath = null;
		int dataIndex = -1;

		// Only the first row is used. No cursor, or an empty one, calls onFileLoadedError.
		while (data != null && data.moveToNext()) {
			fileName = data.getString(data
					.getColumnIndex(OpenableColumns.DISPLAY_NAME));
			fileSize = data.getInt(data.getColumnIndex(OpenableColumns.SIZE));

			dataIndex = data.getColumnIndex(MediaStore.Images.Media.DATA);
			if (dataIndex != -1) {
				filePath = data.getString(dataIndex);
			}
			ZLogger.d("onLoadFinished:" + "fileName=" + fileName + "fileSize="
					+ fileSize + "filePath=" + filePath + "dataIndex="
					+ dataIndex);

			// Overwrites the path worked out in onActivityResult, and sets it to null when the
			// cursor lacks the data column.
			mFilePath = filePath;
			ZLogger.d("mFilePath= " + mFilePath);
			onFileLoadedSuccess();
			return;
		}
		onFileLoadedError();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mFilePath = null;
		mFileStreamUri = null;
	}

	/**
	 * Uses ACTION_GET_CONTENT; mimeType goes straight to setType, so a wildcard type admits any
	 * file.
	 */
	public void openFileChooser(String mimeType) {
		openFileChooser(Intent.ACTION_GET_CONTENT, mimeType);
	}

	public void openFileChooser(String action, String mimeType) {
		Intent intent = new Intent(action);
		intent.setType(mimeType);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		// When no app handles the intent, a dialog lists file-browser choices from
		// FileExplorerAdapter instead.
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivityForResult(intent, REQUEST_CODE_SELECT_FILE);
		} else {
			View view = getLayoutInflater().inflate(
					R.layout.rtk_file_explorer_view, null);
			final ListView files = view.findViewById(android.R.id.list);
			files.setAdapter(new FileExplorerAdapter(this));
			files.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			// Preselects the first row so the OK button finds a checked position.
			files.setItemChecked(0, true);
			new AlertDialog.Builder(this)
					.setTitle(R.string.rtk_alert_no_filebrowser_title).setView(view)
					.setNegativeButton(R.string.rtk_cancel, (d, which) -> {
						d.dismiss();
					}).setPositiveButton(R.string.rtk_ok, (d, which) -> {
				final int position = files.getCheckedItemPosition();
				if (position >= 0) {
					// The checked position indexes this array directly, so it must hold one URI
					// per adapter row in the same order. The URI is opened with ACTION_VIEW, and a
					// toast is shown if nothing can handle it.
					String browserUri = getResources().getStringArray(
							R.array.rtk_app_file_browser_action)[position];
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(browserUri));
					if (browserIntent.resolveActivity(getPackageManager()) != null) {
						startActivity(browserIntent);
					} else {
						showShortToast(
								R.string.rtk_alert_no_download_view_find_please_download_one);
					}
				}
			})
					.show();
		}
	}
}
