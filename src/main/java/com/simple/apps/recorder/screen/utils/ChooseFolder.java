/*
 * Shows a folder browser in an AlertDialog where the user can walk directories, create a folder,
 * and confirm the current directory as the media path. Each constructor fills the shared fileList
 * from FileManager's home-directory listing and wraps that list in an adapter. Item clicks, button
 * clicks and alert callbacks all lead to refreshFolder, which moves FileManager's current
 * directory, rebuilds fileList and the adapter, and calls showDialog again, so navigation is a
 * chain of new dialogs. mediaPath is set only when OK confirms a readable and writable directory,
 * and is set to null when an access check fails.
 */
package com.simple.apps.recorder.screen.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.StatFs;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.simple.apps.recorder.screen.R;
import com.simple.apps.recorder.screen.adapter.FileArrayAdapter;
import com.simple.apps.recorder.screen.utils.FileManager.DIR_CURSOR;

import java.io.File;
import java.util.ArrayList;

public class ChooseFolder {
	/**
	 * Stays null until OK confirms a directory that passes both access checks.
	 */
	private String mediaPath;

	public void setMediaPath(String path) {
		this.mediaPath = path;
	}

	public String getMediaPath() {
		return mediaPath;
	}

	private Activity activity;
	private FileArrayAdapter fileAdapter;
	private ArrayList<String> fileList;
	private FileManager fileManager;
	private OnFileSelectedListener fileSelectedListener;

	public ChooseFolder(Activity activity) {
		this.activity = activity;
		fileManager = new FileManager();
		fileManager.setShowHiddenFiles(false);
		fileManager.setSortType(2);
		fileList = new ArrayList<String>();
		// initFileList runs before setHomeDir, so whether "Up" is added depends on FileManager's
		// starting directory, not on the home directory.
		initFileList();
		fileList.addAll(fileManager.setHomeDir(Environment
				.getExternalStorageDirectory().getPath()));
		fileAdapter = new FileArrayAdapter(activity,
				android.R.layout.select_dialog_item, fileList, fileManager);
	}

	public ChooseFolder(Activity activity, String dir) {
		this.activity = activity;
		fileManager = new FileManager();
		fileManager.setShowHiddenFiles(false);
		fileManager.setSortType(2);
		fileList = new ArrayList<String>();
		initFileList();
		fileList.addAll(fileManager.setHomeDir(dir));
		fileAdapter = new FileArrayAdapter(activity,
				android.R.layout.select_dialog_item, fileList, fileManager);
	}

	public void showDialog() {

		AlertDialog.Builder fileDialog = new AlertDialog.Builder(activity);
		fileDialog.setTitle(R.string.choose_folder);
		fileDialog.setAdapter(fileAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// The click position indexes fileList directly, because the adapter was built on
				// this same list.
				String fileChoosen = fileList.get(arg1);
				File chosenFile = new File(fileManager.getCurrentDir() + "/"
						+ fileChoosen);
				// The "Up" row bypasses the canRead check because it names no real entry under the
				// current directory; it counts as navigation only at position 0.
				if (chosenFile.canRead() || (arg1 == 0 && fileChoosen.equalsIgnoreCase("Up"))) {
					if (arg1 == 0 && fileChoosen.equalsIgnoreCase("Up")) {
						refreshFolder(DIR_CURSOR.PREV);
					} else if (chosenFile.isDirectory()) {
						refreshFolder(DIR_CURSOR.NEXT, chosenFile, null);
					} else if (chosenFile.isFile()) {
						// A file click does not change directory; with CURRENT, refreshFolder only
						// relists the same folder and reopens the dialog.
						refreshFolder(DIR_CURSOR.CURRENT, chosenFile,
								fileSelectedListener);
					}
				} else {
					// The alert's OK button reopens the browser at the same directory.
					mediaPath = null;
					showAlert("Can't read file due to permissions",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									refreshFolder();
								}
							});
				}
			}
		});

		fileDialog.setCancelable(true);
		fileDialog.setPositiveButton(R.string.btn_name_ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String fileChoose = fileManager.getCurrentDir();
						File file = new File(fileChoose);
						// The directory must be both readable and writable before it becomes
						// mediaPath.
						if (file.canRead() && file.canWrite()) {
							mediaPath = fileChoose;
							if (fileSelectedListener != null) {
								// The listener is called only after mediaPath has been set, and it
								// receives the confirmed directory.
								if (fileSelectedListener.OnSelectedFile(file))
									return;
							}
						} else {
							mediaPath = null;
							showAlert(R.string.cannot_save_folder,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											refreshFolder();
										}
									});

						}
					}
				});
		fileDialog.setNeutralButton(R.string.new_folder,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						makeFolder();
					}
				});

		// Cancel closes the dialog without touching mediaPath.
		fileDialog.setNegativeButton(R.string.btn_name_cancel, null).show();
	}

	private void refreshFolder() {
		refreshFolder(DIR_CURSOR.CURRENT, null, null);
	}

	private void refreshFolder(DIR_CURSOR cursor) {
		refreshFolder(cursor, null, null);
	}

	private void refreshFolder(DIR_CURSOR cursor, File path,
			OnFileSelectedListener listener) {
		// If the current directory is unreadable, FileManager is not moved and the old list and
		// adapter are shown again.
		if (new File(fileManager.getCurrentDir()).canRead()) {
			// Refresh the file list
			if (cursor == DIR_CURSOR.PREV)
				fileManager.setPreviousDir();
			if (cursor == DIR_CURSOR.NEXT)
				fileManager.setNextDir(path.getName(), false);
			// The list is rebuilt after the move, because initFileList checks the new current
			// directory to decide whether to add "Up".
			initFileList();
			for (String file : fileManager.populateList()) {
				fileList.add(file);
			}
			// A new adapter is created on each refresh; initFileList has already called
			// setStopThumbCreator on the old one.
			fileAdapter = new FileArrayAdapter(activity,
					android.R.layout.select_dialog_item, fileList, fileManager);
		}
		showDialog();
	}

	private void initFileList() {

		// The adapter is still null during construction, so this step runs only on later
		// refreshes.
		if (fileAdapter != null)
			fileAdapter.setStopThumbCreator();

		if (fileList != null) {
			fileList.clear();

			// if the path is not the top folder add a back button
			if (!"/".equalsIgnoreCase(fileManager.getCurrentDir()))
				fileList.add("Up");
		}
	}

	@SuppressLint("InflateParams")
	private void makeFolder() {

		LayoutInflater factory = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final View view = factory.inflate(R.layout.input_edit_folder, null);

		new AlertDialog.Builder(activity).setTitle(R.string.new_folder)
				.setView(view)
				.setNegativeButton(R.string.btn_name_cancel, null)
				.setPositiveButton(R.string.btn_name_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface,
									int i) {
								String newDirString = ((EditText) view
										.findViewById(R.id.input_edit))
										.getText().toString();

								// A blank or whitespace-only name shows an alert whose OK button
								// calls makeFolder again; the inflated view is new, so any typed
								// text is lost.
								if ("".equals(newDirString.trim())) {
									showAlert(
											R.string.enter_folder_name,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													makeFolder();
												}
											});
									return;
								}

								// The name is appended to the current directory, and mkdirs also
								// creates intermediate folders; for example, "a/b" makes both a
								// and b.
								String newDir = fileManager.getCurrentDir()
										+ File.separator + newDirString;
								File f = new File(newDir);

								// If the path already exists, nothing happens: no alert and no
								// refresh, so the browser stays closed.
								if (!f.exists()) {
									if (f.mkdirs())
										refreshFolder();
									else
										showAlert(
												R.string.cannot_create_folder,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														refreshFolder();
													}
												});
								}
							}
						}).show();
	}

	protected void showAlert(int msg) {
		showAlert(msg, null);
	}

	private void showAlert(int msg, DialogInterface.OnClickListener cls) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		alertDialog.setIcon(R.drawable.directory_icon)
				.setTitle(R.string.popup_title_noti).setMessage(msg)
				// Here specifying the message to display!!!
				.setPositiveButton(R.string.btn_name_ok, cls).show();
	}

	protected void showAlert(String msg) {
		showAlert(msg, null);
	}

	private void showAlert(String msg, DialogInterface.OnClickListener cls) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		alertDialog.setIcon(R.drawable.directory_icon)
				.setTitle(R.string.popup_title_noti).setMessage(msg)
				// Here specifying the message to display!!!
				.setPositiveButton(R.string.btn_name_ok, cls).show();
	}

	private boolean externalMemoryAvailable() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	@SuppressWarnings("unused")
	private long getAvailableExternalMemorySize(String path) {
		if (externalMemoryAvailable()) {
			File f = new File(path);
			StatFs stat = new StatFs(f.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();

			return availableBlocks * blockSize;
		}
		return 0;
	}

	/**
	 * define an interface to notify
	 * file getting clicked.
	 */
	public interface OnFileSelectedListener {
		/**
		 * Return value only decides whether the OK handler returns early after setting mediaPath.
		 */
		boolean OnSelectedFile(File file);
	}

	public void setOnFileSelected(OnFileSelectedListener l) {
		this.fileSelectedListener = l;
	}

	public OnFileSelectedListener getOnFileSelected() {
		return this.fileSelectedListener;
	}
}
