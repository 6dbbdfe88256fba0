/*
 * Lists the device's videos from the media store in a grid, filters them by parent folder through
 * a spinner, and lets the user share or delete the checked ones. onCreate loads rows and
 * thumbnails on a worker thread, then on the UI thread builds the grid adapter and the folder
 * spinner, whose selection calls search to rebuild tempList. setChecked keeps each row's checked
 * flag and selectedList in step. Deletion picks a storage route in onOptionsItemSelected, then
 * delete() confirms, removes files (falling back to the documents API with a stored tree grant),
 * drops their media store rows and refreshes the grid.
 */
package com.simple.apps.recorder.screen.activity;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.simple.apps.recorder.screen.R;
import com.simple.apps.recorder.screen.adapter.VideoAdapter;
import com.simple.apps.recorder.screen.contents.VideoInfo;
import com.simple.apps.recorder.screen.util.AdmobUtil;
import com.simple.apps.recorder.screen.util.CommonUtil;
import com.simple.apps.recorder.screen.util.DocumentUtil;
import com.simple.apps.recorder.screen.util.SoundSearcher;
import com.simple.apps.recorder.screen.util.StorageUtil;
import com.simple.apps.recorder.screen.utils.DialogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;

public class MultiVideoSelectorActivity extends CommonActivity {

	/**
	 * Parent folder name that search matches; the spinner's first entry (all folders) sets it to
	 * "".
	 */
	private String folderStr = "";

	/**
	 * Every loaded row, rebuilt by delete() so it holds only rows that were kept or failed to
	 * delete.
	 */
	private ArrayList<VideoInfo> infoList;
	/**
	 * The rows currently shown; grid clicks index into it whenever it is non-empty.
	 */
	private ArrayList<VideoInfo> tempList;
	/**
	 * Checked rows, kept by setChecked and pruned by id after each successful delete.
	 */
	private ArrayList<VideoInfo> selectedList;
	private ArrayList<String> folders;
	private VideoAdapter adapter;
	public static final String KEY_MULTI_VIDEOS = "KEY_MULTI_VIDEOS";
	private boolean hasAllChecked;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.video_menu, menu);

		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		if (id == android.R.id.home) {

			finish();

			return true;

		} else if (id == R.id.menu_discard) {

			// Nothing happens unless the grid has loaded and at least one row is checked.
			if (adapter != null && selectedList != null && selectedList.size() > 0) {
				if (CommonUtil.hasLolliPop()) {

					String extPath = null;
					// The first storage directory that is neither writable here nor the primary
					// storage becomes extPath; if every directory is skipped it stays null and
					// only the plain route below runs.
					for (String storage : StorageUtil.getStorageDirectories(MultiVideoSelectorActivity.this)) {

						File file = new File(storage);
						extPath = file.getAbsolutePath();
						String nonRemoveDir = Environment.getExternalStorageDirectory().getAbsolutePath();
						// skip writable folders and the primary storage; the first other one is the removable volume
						if ((file.canWrite() && file.setWritable(true, true)) || extPath.equalsIgnoreCase(nonRemoveDir)) extPath = null;
						else break;
					}
					if (extPath != null) {
						for (VideoInfo info : selectedList) {

							String path = info.getVideoPath();
							// Only the first checked video under the removable volume decides the
							// route; the return below then skips the plain route.
							if (path.startsWith(extPath)) {
								if (null == DocumentUtil.getTreeUri(MultiVideoSelectorActivity.this)) {
									final String finalExtPath = extPath;
									// Without a tree grant, the first listener deletes with
									// File.delete only, since delete() finds no grant, and the
									// second opens the directory picker through DocumentUtil.
									confirm(String.format(Locale.US, getString(R.string.popup_msg_external_folder), extPath),
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {

													delete(finalExtPath);

												}

											},
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {

													DocumentUtil.performDirectorySearch(MultiVideoSelectorActivity.this);

												}

											}
									);

								} else {

									delete(extPath);
								}
								return true;
							}
						}
					}
				}
				// normal deletion method; a stored tree grant of the primary volume then works from its root

				Uri treeUri = DocumentUtil.getTreeUri(this);
				delete(treeUri != null && "primary".equals(CommonUtil.getSDCARD_UUID(this, treeUri)) ? Environment.getExternalStorageDirectory().getAbsolutePath() : null);

			}

			return true;

		} else if (id == R.id.menu_file_share) {

			ArrayList<String> tempList = new ArrayList<String>();

			if (selectedList != null && selectedList.size() > 0) {
				for (VideoInfo info : selectedList) {
					// Only rows still flagged checked are shared, as paths.
					if (info.isChecked()) {
						tempList.add(info.getVideoPath());
					}
				}
			}

			if (tempList.size() > 0) {

				CommonUtil.sendMediaFile(this, "video/*", tempList.toArray(new String[tempList.size()]));
			}

			return true;

		} else if (id == R.id.menu_video_editor) {

			goSimpleApps("com.simple.apps.video.editor");
			return true;

		} else if (id == R.id.menu_share) {

			// The app name's line breaks become spaces so the shared text keeps it on one line.
			CommonUtil.sendMessage(MultiVideoSelectorActivity.this,
					String.format(Locale.US, "[%s]\nhttps://play.google.com/store/apps/details?id=%s",
							getResources().getString(R.string.app_name).replace("\n", " ")
							, getPackageName()
					)
			);
			return true;

		} else if (id == R.id.menu_more_apps) {

			try {

				String uri = "http://play.google.com/store/search?q=pub:ExampleDeveloper";
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(uri));
				startActivity(intent);

			} catch (ActivityNotFoundException e) {

				e.printStackTrace();
			}
			return true;
		} else {

			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * path is the volume root stripped from each video path to build its document path. It is the
	 * primary storage root on the plain route when the stored tree grant is of the primary volume
	 * (else null, and no document branch can delete). The document branches run only when a tree
	 * grant exists and File.delete() failed.
	 */
	private void delete(final String path){

		// The grant is read when the dialog is built, so a grant made later is not seen by this
		// deletion.
		final Uri treeUri = DocumentUtil.getTreeUri(this);

		DialogUtil.showDialog(MultiVideoSelectorActivity.this, R.string.popup_title_noti, R.string.popup_msg_discard, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
				// Handler message 2 is posted before the worker starts and message 3 once it
				// finishes, both on the main handler.
				m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, 2), 100);
				new Thread(new Runnable() {

					@Override
					public void run() {

						if(infoList != null && infoList.size() > 0){

							ArrayList<VideoInfo> tempList = new ArrayList<VideoInfo>();
							boolean hasDeleted = false;
							for(VideoInfo info : infoList){

								if(info.isChecked()){

									String videoPath = info.getVideoPath();
									boolean result = true;
									File file = new File(videoPath);
									// A file that is already gone leaves result true, so its media
									// store row is still removed.
									if(file.exists()){

										result = file.delete();

										if(CommonUtil.hasLolliPop() && !result && treeUri != null){

											try {

												 String sdcardUuid = CommonUtil.getSDCARD_UUID(MultiVideoSelectorActivity.this, treeUri);
												 // With path "/mnt/ext", a volume UUID U and a video
												 // "/mnt/ext/Movies/a.mp4", the document id is
												 // "U:/Movies/a.mp4".
												 String extSD = videoPath.replace(path, "");
												 Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, sdcardUuid + ":" + extSD);
												 result = DocumentsContract.deleteDocument(getContentResolver(), documentUri);

											} catch (Exception e) {

												e.printStackTrace();
											}

											if (!result) {
												try {

													// Walks down from the granted root one name at a
													// time; "/Movies/a.mp4" splits into "", "Movies" and
													// "a.mp4", and the empty segment is skipped.
													DocumentFile sdDocument = DocumentFile.fromTreeUri(MultiVideoSelectorActivity.this, treeUri);
													String[] fileArr = videoPath.replace(path, "").split("/");

													for (int i = 0; i < fileArr.length; i++) {

														String name = fileArr[i];

														if (!"".equals(name)) {

															DocumentFile[] files = sdDocument.listFiles();

															for (DocumentFile child : files) {

																if (name.equals(child.getName())) {

																	sdDocument = child;
																	break;

																}
															}
														}
													}

													// A missing segment leaves the walk on a parent
													// folder, so only a node that is a file is deleted.
													if (sdDocument.isFile()) {

														result = sdDocument.delete();
													}

												} catch (Exception e) {

													e.printStackTrace();
												}
											}
										}
									}

									if(result){

										// Removing inside the loop is followed at once by break,
										// so the iterator is not used again.
										for (VideoInfo selected : selectedList) {

											if(selected.getId() == info.getId()){

												selectedList.remove(selected);

												break;
											}
										}

										// The row goes by its own Uri: a media store may refuse a delete
										// on the whole collection selected by path.
										getContentResolver().delete(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, info.getId()), null, null);

										hasDeleted = true;

									}else {

										// A row that failed to delete stays in the list, still
										// checked and still in selectedList.
										tempList.add(info);
									}

								}else{

									tempList.add(info);
								}
							}

							// Swapped in as one new list, so later reads see only the kept rows.
							infoList = tempList;

							final boolean finalHasDeleted = hasDeleted;
							runOnUiThread(new Runnable() {

								@Override
								public void run() {

									if(finalHasDeleted){

										// requery true hands the rebuilt list to the existing
										// adapter rather than making a new one.
										search("", true);

									}

									m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, 3), 100);
								}
							});

						}
					}
				}).start();
			}

		}, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.fr_video_grid);

		Toolbar toolbar = findViewById(R.id.toolBar);
		toolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_white_48dp);
		setSupportActionBar(toolbar);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);

		infoList = new ArrayList<VideoInfo>();
		tempList = new ArrayList<VideoInfo>();
		selectedList = new ArrayList<VideoInfo>();
		folders = new ArrayList<String>();

		// Media store queries run off the UI thread; views are touched only inside runOnUiThread
		// below.
		new Thread(new Runnable() {

			@Override
			public void run() {

				String[] proj = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.MIME_TYPE };
				// Rows arrive newest first by the date-taken column; i records the cursor
				// position.
				Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");

				if(cursor != null){

					for(int i=0; i < cursor.getCount(); i++){

						if(cursor.moveToPosition(i)){

							VideoInfo videoInfo = new VideoInfo();
							videoInfo.setIndex(i);
							videoInfo.setId(cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID)));
							String videoPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
							videoInfo.setVideoPath(videoPath);

							// Rows without a file path are dropped, so indices can skip numbers
							// until search re-indexes them.
							if(videoPath != null){

								videoInfo.setFileSize(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)));
								infoList.add(videoInfo);

								try {

									File file = new File(videoPath);
									File dir = file.getParentFile();

									if(dir != null){

										folders.add(dir.getName());

									}

								} catch (Exception e) {

									e.printStackTrace();
								}
							}
						}
					}
				}

				if (cursor != null) {

					cursor.close();
				}

				// Duplicates go through the set, then the sort restores order: "Camera", "Movies",
				// "Camera" becomes "Camera", "Movies", and the all-folders label is then put at
				// index 0.
				folders = new ArrayList<String>(new HashSet<String>(folders));

				Collections.sort(folders);

				folders.add(0, getString(R.string.spinner_name_all));

				String[] thumbProj = new String[] { MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails.VIDEO_ID };
				Cursor thumbCr = null;
				try {

					thumbCr = getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbProj, null, null, MediaStore.Video.Thumbnails.VIDEO_ID + " DESC");

				} catch (Exception e) {

					// A media store without the thumbnails table still lists the videos; the cells
					// then show a frame of the video.
					e.printStackTrace();
				}

				if (thumbCr != null) {

					// Each thumbnail row is matched to a video by id with a linear scan; a later
					// row for the same id overwrites the earlier path.
					for (int i = 0; i < thumbCr.getCount(); i++) {

						if (thumbCr.moveToPosition(i)) {

							int video_id = thumbCr.getInt(thumbCr.getColumnIndex(MediaStore.Video.Thumbnails.VIDEO_ID));

							for (int j = 0; j < infoList.size(); j++) {

								VideoInfo videoInfo = infoList.get(j);
								if (video_id == videoInfo.getId()) {

									videoInfo.setThumbPath(thumbCr.getString(thumbCr.getColumnIndex(MediaStore.Video.Thumbnails.DATA)));
									break;
								}
							}
						}
					}
				}

				if (thumbCr != null) {

					thumbCr.close();
				}

				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						final GridView grid = findViewById(R.id.grid);
						adapter = new VideoAdapter(MultiVideoSelectorActivity.this, infoList);
						grid.setAdapter(adapter);
						grid.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, false));
						grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

								// Positions belong to the filtered list when one exists, otherwise
								// to the full list.
								ArrayList<VideoInfo> videoInfoArrList = infoList;
								if(tempList != null && tempList.size() > 0){

									videoInfoArrList = tempList;
								}

								VideoInfo data = videoInfoArrList.get(position);
								if(data != null){

									try {

										File file = new File(data.getVideoPath());

										Intent intent = new Intent();
										intent.setAction(Intent.ACTION_VIEW);

										// From Android N a file Uri cannot be handed to another
										// app, so the FileProvider authority is used and read
										// access granted.
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
											Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), "com.simple.apps.recorder.screen.provider", file);

											intent.setDataAndType(contentUri, "video/*");
											intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
										} else {
											intent.setDataAndType(Uri.fromFile(file), "video/*");
										}

										startActivity(intent);

									} catch (ActivityNotFoundException e) {

										e.printStackTrace();
									}

								}
							}
						});

						Spinner folderSpin = findViewById(R.id.spinner_folder);

						// On JellyBean up to before Lollipop the dropdown gets a white background.
						if(!CommonUtil.hasLolliPop() && CommonUtil.hasJellyBean()){

							folderSpin.setPopupBackgroundDrawable(new ColorDrawable(Color.WHITE));

						}

						ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(MultiVideoSelectorActivity.this, android.R.layout.simple_spinner_item, folders);
						spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						folderSpin.setAdapter(spinnerAdapter);
						folderSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

							@Override
							public void onItemSelected(AdapterView<?> arg0, View view, int position, long id) {

								try {

									// Only the first TextView child is restyled, then the loop
									// stops.
									int count = arg0.getChildCount();
									// style the first text view shown by the spinner
									for(int i=0; i < count; i++){

										View v = arg0.getChildAt(i);

										if (v instanceof TextView){

											TextView tv = (TextView) v;

											tv.setGravity(Gravity.CENTER);
											tv.setTextColor(Color.WHITE);
											tv.setSingleLine(true);
											tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
											tv.setTypeface(null, Typeface.BOLD);

											break;
										}
									}


								} catch (Exception e) {

									e.printStackTrace();
								}

								folderStr = folders.get(position);

								// Position 0 is the all-folders label, so it matches no real
								// folder name.
								if (position == 0) {

									folderStr = "";
								}

								// A new adapter is built for each folder choice, since requery is
								// false.
								search("", false);
							}

							@Override
							public void onNothingSelected(AdapterView<?> arg0) {
							}
						});

						folderSpin.setSelection(0);
					}
				});

			}
		}).start();
	}

	/**
	 * Rebuilds tempList from infoList, resetting each row's index to its place in infoList. With
	 * the spinner at position 0 and an empty query every row is kept; otherwise a row needs its
	 * parent folder name to equal folderStr and its lowercased file name to pass SoundSearcher
	 * against the query.
	 */
	private void search(String query, boolean requery){
		Spinner folderSpin = findViewById(R.id.spinner_folder);

		if(tempList == null){

			tempList = new ArrayList<VideoInfo>();
		}

		tempList.clear();

		if(infoList != null && infoList.size() > 0){

			for(int i=0; i < infoList.size(); i++){

				VideoInfo info = infoList.get(i);
				info.setIndex(i);

				if(folderSpin.getSelectedItemPosition() == 0 && query.length() == 0){

					tempList.add(info);

				}else{

					String path = info.getVideoPath();
					if(path == null){

						continue;
					}

					File file = new File(path);
					File dir = file.getParentFile();

					if(dir != null && dir.getName().equals(folderStr)){

						String q = query.toString();
						String endName = new File(path).getName();
						if(endName == null){

							endName = q.toLowerCase();
						}

						if(SoundSearcher.matchString(endName.toLowerCase(), q.toLowerCase())){

							tempList.add(info);
						}
					}
				}
			}
		}

		// Before the grid has loaded there is no adapter, so only tempList is rebuilt.
		if(adapter != null){

			if(requery){

				adapter.setInfoList(tempList);

			}else{

				final GridView grid = findViewById(R.id.grid);
				adapter = new VideoAdapter(MultiVideoSelectorActivity.this, tempList);
				grid.setAdapter(adapter);
			}

			adapter.notifyDataSetChanged();

		}
	}

	/**
	 * Finds the row by id in infoList, sets its flag, and adds it to or removes its first match
	 * from selectedList; an id not in infoList changes nothing.
	 */
	public void setChecked(int id, boolean checked){

		if(infoList != null && infoList.size() > 0){

			for(VideoInfo info : infoList){

				if(info.getId() == id){

					info.setChecked(checked);

					if(checked){

						selectedList.add(info);

					}else{

						for(VideoInfo selected : selectedList){

							if(selected.getId() == id){

								selectedList.remove(selected);
								break;
							}
						}

					}

					break;
				}
			}

		}
	}

	/**
	 * Takes the extension from MimeTypeMap and, if that yields null, the text after the last dot,
	 * then compares it case-insensitively; "clip.MP4" against "mp4" gives true, and a null path
	 * gives false.
	 */
	private boolean isExistType(String videoPath, String checkType){

		if(videoPath != null){

			String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(videoPath)).toString());

			if(extension == null){

				extension = videoPath.substring(videoPath.lastIndexOf(".") + 1, videoPath.length());
			}

			if(extension != null){

				return extension.equalsIgnoreCase(checkType);
			}
		}

		return false;
	}

	@Override
	public void onResume() {
		// The ad is set up before the superclass resume runs.
		AdmobUtil.makeAdver(this);
		super.onResume();
	}

	@Override
	public void onDestroy() {

		// The adapter exists only once loading has finished, hence the null check.
		if(adapter != null){

			adapter.onDestory();
		}

		super.onDestroy();
	}
}
