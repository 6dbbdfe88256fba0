/*
 * Shows the user's recorded videos in a grid, lets them check items and then discard, save, share
 * or return them to the calling activity. onCreate calls onRefresh, which loads the items on a
 * worker thread (from the app's own external files folder or from MediaStore) and collects their
 * folder names. It then builds the grid adapter and folder spinner on the UI thread, and spinner
 * changes run search, which filters itemList into tempList. setChecked keeps chckList in step with
 * each item's checked flag, and the menu actions read chckList. Deletes run on a worker thread and
 * can finish later through onActivityResult. The item lists and dirNames are replaced or changed
 * from both worker and UI threads.
 */
package com.simple.apps.recorder.screen.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.simple.apps.recorder.screen.R;
import com.simple.apps.recorder.screen.adapter.MediaStoreAdapter;
import com.simple.apps.recorder.screen.util.AdmobUtil;
import com.simple.apps.recorder.screen.util.CommonUtil;
import com.simple.apps.recorder.screen.util.FileUtil;
import com.simple.apps.recorder.screen.util.LogUtil;
import com.simple.apps.recorder.screen.util.SoundSearcher;
import com.simple.apps.recorder.screen.util.StorageUtil;
import com.simple.apps.recorder.screen.util.media.MediaStoreItem;
import com.simple.apps.recorder.screen.util.media.MediaStoreUtil;
import com.simple.apps.recorder.screen.util.media.TreeUriItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

public class MediaMultiSelectorActivity extends CommonActivity
{
	private final static String TAG = MediaMultiSelectorActivity.class.getSimpleName();
	/**
	 * Folder name picked in the spinner; search keeps only items whose parent name equals it.
	 * Position 0, the all-folders entry, maps to the empty string.
	 */
	private String dirName = "";
	private MediaStoreAdapter adapter;
	/**
	 * itemList holds every loaded item, tempList the filtered subset the grid shows after search,
	 * and chckList the items the user has checked. onRefresh replaces all three with new empty
	 * lists.
	 */
	ArrayList<MediaStoreItem> itemList, tempList, chckList;
	private ArrayList<String> dirNames;
	/**
	 * When true, onRefresh keeps only items whose extension is gif or whose MIME type starts with
	 * gif.
	 */
	boolean hasGIF = false;

	/**
	 * Checked first in onActivityResult, which returns on it before calling super.
	 */
	private final int REQUEST_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION = 168;

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.media_menu, menu);

		// Keeps the menu in the inherited field, and shows the save action only while the "secret"
		// preference is true (default true). onCreate hides the folder spinner under the same
		// flag.
		this.menu = menu;

		boolean isSecret = preferences.getBoolean("secret", true);

		MenuItem itemSave = menu.findItem(R.id.menu_save);
		itemSave.setVisible(isSecret);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		if(id == android.R.id.home)
		{
			this.finish();
			return true;
		}
		else if(id == R.id.menu_discard)
		{
			// Discard needs a built adapter and at least one path from chckList; delete() then
			// asks for confirmation before anything is removed.
			if(adapter != null)
			{
				ArrayList<String> filePathList = MediaStoreUtil.getFilePathList(this.chckList);

				if(filePathList != null && filePathList.size() > 0)
				{
					this.delete();
				}
			}

			return true;
		}
		else if(id == R.id.menu_save)
		{
			final ArrayList<MediaStoreItem> checkedList = MediaStoreUtil.getMediaStoreItems(this.chckList, true);
			if(checkedList.isEmpty() == false)
			{
				this.confirm(this.getString(R.string.popup_msg_save), null, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Saving runs off the UI thread; every toast and handler call is posted
						// back through runOnUiThread.
						Thread t = new Thread(new Runnable()
						{
							// Shared by the first and last UI runnables, so the saving toast can
							// be cancelled before the result toast replaces it.
							private Toast toast;

							@Override
							public void run()
							{
								runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										// Message 2 goes to the shared handler before the work
										// starts, and message 3 follows once the result is shown.
										m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, 2), 100);

										toast = Toast.makeText(MediaMultiSelectorActivity.this, R.string.toast_msg_saving, Toast.LENGTH_SHORT);
										toast.show();
									}
								});

								// isSucc stays true only if every item was saved.
								boolean isSucc = true;

								for(MediaStoreItem item : checkedList)
								{
									try
									{
										if(preferences.getString("path", null) == null)
										{
											String excDir = CommonUtil.getExternalStorageDirectoryPath();
											String path = CommonUtil.getFilePath(excDir);
										}

										// Each copy gets a new destination path in external
										// storage with the source's extension, and is inserted
										// into the MediaStore video collection.
										String extention = FileUtil.getFileExtensionFromUrl(item.getFilePath());

										String path = CommonUtil.getFilePath(CommonUtil.getExternalStorageDirectoryPath(), extention);

										// The &= keeps one failure sticky: with three items where
										// the second insert returns false, isSucc goes true,
										// false, false, and the failure toast is shown.
										isSucc &= MediaStoreUtil.insert(getApplicationContext(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, item, path);
									}
									catch(Exception e)
									{
										// An exception marks the whole batch as failed but does
										// not stop the loop; the remaining items are still saved.
										e.printStackTrace();
										isSucc = false;
									}
								}

								final boolean finalIsSucc = isSucc;

								runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										// After 500 ms every item is unchecked and chckList is
										// cleared. search("", false) then builds a new adapter, so
										// the grid shows no selection.
										m_CommonHandler.postDelayed(new Runnable()
										{
											@Override
											public void run()
											{
												if(itemList != null)
												{
													for(MediaStoreItem i : itemList)
													{
														i.setChecked(false);
													}
												}

												if(chckList != null)
												{
													chckList.clear();
												}

												search("", false);

												if(toast != null)
												{
													toast.cancel();
												}

												toast = Toast.makeText(MediaMultiSelectorActivity.this, finalIsSucc == true ? R.string.toast_msg_save : R.string.toast_msg_save_fail, Toast.LENGTH_SHORT);
												toast.show();

												m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, 3), 100);
											}
										}, 500);
									}
								});
							}
						});
						t.start();
					}
				});
			}

			return true;
		}
		else if(id == R.id.menu_file_share)
		{
			CommonUtil.sendUris(this, "video/*", MediaStoreUtil.getMediaStoreItems(this.chckList, true));

			return true;
		}
		else if(id == R.id.ic_action_accept)
		{
			// With nothing checked the activity finishes without setting a result. Otherwise the
			// chosen items go back under "KEY_MULTI_VIDEOS" with RESULT_OK.
			ArrayList<MediaStoreItem> list = MediaStoreUtil.getMediaStoreItems(this.chckList, true);
			if(list != null && list.isEmpty() == true)
			{
				this.finish();
			}
			else
			{
				Intent intent = new Intent();
				intent.putParcelableArrayListExtra("KEY_MULTI_VIDEOS", list);
				setResult(RESULT_OK, intent);
				this.finish();
			}

			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}

	private void delete()
	{
		// The menu path always asks the user before deleting.
		this.delete(true);
	}

	/**
	 * Builds the delete action once. With allowConfirm false it runs at once with a null dialog,
	 * which is why the dismiss call is null-checked.
	 */
	private void delete(boolean allowConfirm)
	{
		DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if(dialog != null)
				{
					dialog.dismiss();
				}

				// Message 2 is sent before the worker starts. Message 3 is posted at the end of
				// the worker on every path, and once more after a batch delete.
				m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, 2), 100);

				Thread t = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						// hasDelete turns true when any single item is deleted. selectedItemList
						// becomes non-null once any checked item fails its single delete, which
						// sends the flow to the batch delete below.
						boolean hasDelete = false;
						ArrayList<MediaStoreItem> selectedItemList = null;

						if(MediaMultiSelectorActivity.this.itemList != null && MediaMultiSelectorActivity.this.itemList.size() > 0)
						{
							// Root path and tree URIs are fetched once and reused for each item's
							// delete attempt.
							final String rootPath = StorageUtil.getExternalStorageDirectory(MediaMultiSelectorActivity.this.getApplicationContext());
							final ArrayList<TreeUriItem> treeUriList = MediaStoreUtil.getTreeUri(MediaMultiSelectorActivity.this.getApplicationContext());

							// This local list shadows the field. It keeps unchecked items and
							// checked items whose delete failed, and becomes the new itemList.
							ArrayList<MediaStoreItem> tempList = new ArrayList<>();
							for(MediaStoreItem item : MediaMultiSelectorActivity.this.itemList)
							{
								if(item.isChecked() == true)
								{
									String filePath = item.getFilePath();

									// On success the item leaves chckList, matched first by file
									// path and then by id when the path is empty or finds no
									// match.
									if(MediaStoreUtil.delete(MediaMultiSelectorActivity.this.getApplicationContext(), item, rootPath, treeUriList) == true)
									{
										boolean isRemoved = false;

										if(TextUtils.isEmpty(filePath) == false)
										{
											for(MediaStoreItem checked : MediaMultiSelectorActivity.this.chckList)
											{
												String checkedFilePath = checked.getFilePath();

												if(filePath.equals(checkedFilePath) == true)
												{
													// The break right after the remove ends the loop
													// over chckList once it has been changed.
													MediaMultiSelectorActivity.this.chckList.remove(item);
													isRemoved = true;
													break;
												}
											}
										}

										// fall back to matching by id when the path gave no match
										if(isRemoved == false)
										{
											for(MediaStoreItem checked : MediaMultiSelectorActivity.this.chckList)
											{
												if(item.getId() == checked.getId())
												{
													MediaMultiSelectorActivity.this.chckList.remove(item);
													break;
												}
											}
										}

										hasDelete = true;
									}
									else
									{
										// A failed item stays in the list and stays checked, so
										// the batch delete below can pick it up.
										tempList.add(item);
										selectedItemList = tempList;
									}
								}
								else
								{
									tempList.add(item);
								}
							}

							MediaMultiSelectorActivity.this.itemList = tempList;
						}

						// Items that failed one at a time are retried as a batch with the activity
						// itself. On success the whole screen is reloaded by onRefresh.
						if(selectedItemList != null)
						{
							ArrayList<MediaStoreItem> fileList = MediaStoreUtil.getMediaStoreItems(MediaMultiSelectorActivity.this.itemList, true);
							if(fileList != null && fileList.size() > 0)
							{
								// Gets the activity itself, not the application context, so
								// MediaStoreUtil can start a user request; its result comes back
								// through onActivityResult with a delete request code.
								final boolean isDone = MediaStoreUtil.delete(MediaMultiSelectorActivity.this, fileList, true);

								MediaMultiSelectorActivity.this.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										if(isDone == true)
										{
											onRefresh();
										}

										m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, 3), 100);
									}
								});
							}
						}
						else
						{
							// When nothing failed, search with isRefresh true keeps the current
							// adapter and hands it the filtered survivors.
							final boolean finalHasDelete = hasDelete;

							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									if(finalHasDelete == true)
									{
										search("", true);
									}
								}
							});
						}

						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, 3), 100);
							}
						});
					}
				});
				t.start();
			}
		};

		if(allowConfirm == true)
		{
			this.confirm(this.getString(R.string.popup_msg_discard), null, ok);
		}
		else
		{
			ok.onClick(null, 1);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Sets the toolbar as the action bar with a back arrow and no title. It then starts
		// loading and shows a full-screen ad.
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.fr_media_grid);

		Toolbar m_toolbar = this.findViewById(R.id.toolBar);
		m_toolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_white_48dp);
		this.setSupportActionBar(m_toolbar);
		ActionBar ab = getSupportActionBar();
		ab.setHomeButtonEnabled(false);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayUseLogoEnabled(true);
		ab.setDisplayShowTitleEnabled(false);

		boolean isSecret = preferences.getBoolean("secret", true);

		Spinner spinner = this.findViewById(R.id.spinner_folder);
		// The folder spinner is hidden while the "secret" preference is true, its default.
		spinner.setVisibility(isSecret == true ? View.GONE : View.VISIBLE);

		this.onRefresh();

		AdmobUtil.showFullAdver(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == REQUEST_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
			{
				boolean isExternalStorageManager = Environment.isExternalStorageManager();
			}

			return;
		}

		super.onActivityResult(requestCode, resultCode, data);

		if(resultCode == RESULT_OK)
		{
			// The two delete codes are handled as results of single or multi-item media deletion; on
			// success every item still checked is treated as gone and dropped from itemList.
			if(requestCode == MediaStoreUtil.MEDIA_STORE_DELETE_REQUEST_CODE || requestCode == MediaStoreUtil.MEDIA_STORE_MULTIPLE_DELETE_REQUEST_CODE)
			{
				LogUtil.d(TAG, "단일/다중 미디어 파일 삭제 성공");

				this.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Runs on the UI thread, so the checked items are dropped before search
						// rebuilds the grid from the remaining list.
						ArrayList<MediaStoreItem> list = new ArrayList<MediaStoreItem>();

						if(MediaMultiSelectorActivity.this.itemList != null)
						{
							for(MediaStoreItem item : MediaMultiSelectorActivity.this.itemList)
							{
								if(item.isChecked() == false)
								{
									list.add(item);
								}
							}
						}

						MediaMultiSelectorActivity.this.itemList = list;

						if(MediaMultiSelectorActivity.this.chckList != null)
						{
							MediaMultiSelectorActivity.this.chckList.clear();
						}

						search("", true);
					}
				});
			}
			else if(requestCode == MediaStoreUtil.OPEN_DOCUMENT_TREE_REQUEST_CODE)
			{
				// The tree request hands the returned intent to MediaStoreUtil.addTreeUri, so later
				// deletes can use the new tree URI through getTreeUri.
				MediaStoreUtil.addTreeUri(this.getApplicationContext(), data);
			}
		}
	}

	/**
	 * The four lists are replaced at once on the calling thread. Until the worker posts back,
	 * search and setChecked see empty lists.
	 */
	void onRefresh()
	{
		this.itemList = new ArrayList<MediaStoreItem>();
		this.tempList = new ArrayList<MediaStoreItem>();
		this.chckList = new ArrayList<MediaStoreItem>();
		this.dirNames = new ArrayList<String>();

		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				ArrayList<MediaStoreItem> list = new ArrayList<MediaStoreItem>();

				// A configured folder inside the app-specific external files directory is read
				// straight from disk. Any other folder is read through MediaStore video queries.
				String path = CommonUtil.getDirectoryPath(MediaMultiSelectorActivity.this.getApplicationContext(), preferences);
				String internalPath = MediaMultiSelectorActivity.this.getExternalFilesDir(null).getAbsolutePath();
				if(path.startsWith(internalPath) == true)
				{
					File dir = new File(path);
					File[] files = dir.listFiles();

					if(files != null)
					{
						// Sorts by file name in descending order, so "b.mp4" is listed before
						// "a.mp4".
						Arrays.sort(files, new Comparator<File>()
						{
							public int compare(File f1, File f2)
							{
								return f2.getName().compareTo(f1.getName());
							}
						});

						for(File file : files)
						{
							String filePath = file.getAbsolutePath();

							MediaStoreItem item = new MediaStoreItem();
							item.setFilePath(filePath);
							item.setFileSize(file.length());

							list.add(item);

							// Folder names are added here and again in the loop below for the same
							// items; the HashSet step removes the duplicates.
							String parent = getParentName(filePath, null);
							if(TextUtils.isEmpty(parent) == false)
							{
								MediaMultiSelectorActivity.this.dirNames.add(parent);
							}
						}
					}
				}
				else
				{
					list = MediaStoreUtil.getVideos(MediaMultiSelectorActivity.this.getApplicationContext());
				}

				if(list != null && list.size() > 0)
				{
					for(MediaStoreItem item : list)
					{
						if(MediaMultiSelectorActivity.this.hasGIF == true)
						{
							String filePath = item.getFilePath();
							String mimetype = item.getMimeType();

							String extension = FileUtil.getFileExtensionFromUrl(filePath);

							boolean isGIFExtension = "gif".equalsIgnoreCase(extension);
							// The MIME check lowercases the type first and tolerates a null type.
							boolean isGIFType = mimetype != null && mimetype.toLowerCase().startsWith("gif");

							if(isGIFExtension == false && isGIFType == false)
							{
								continue;
							}
						}

						MediaMultiSelectorActivity.this.itemList.add(item);

						String filePath = item.getFilePath();
						String relativePath = item.getRelativePath();

						String parent = getParentName(filePath, relativePath);
						if(TextUtils.isEmpty(parent) == false)
						{
							MediaMultiSelectorActivity.this.dirNames.add(parent);
						}
					}
				}

				// Duplicates are removed, names are sorted, and the all label is put at index 0.
				// For example ["Movies","DCIM","Movies"] becomes [all, "DCIM", "Movies"], so
				// spinner positions line up with this list.
				HashSet<String> hs = new HashSet<>(MediaMultiSelectorActivity.this.dirNames); // 중복제거
				MediaMultiSelectorActivity.this.dirNames = new ArrayList<>(hs);
				Collections.sort(MediaMultiSelectorActivity.this.dirNames);
				MediaMultiSelectorActivity.this.dirNames.add(0, MediaMultiSelectorActivity.this.getString(R.string.spinner_name_all));

				MediaMultiSelectorActivity.this.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							GridView gridView = MediaMultiSelectorActivity.this.findViewById(R.id.grid);
							// The first adapter gets the full itemList; later searches swap in or
							// hand over tempList.
							adapter = new MediaStoreAdapter(MediaMultiSelectorActivity.this, MediaMultiSelectorActivity.this.itemList);
							gridView.setAdapter(adapter);
							gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
							{
								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id)
								{
									// A clicked position indexes tempList when it has items, since
									// the grid then shows it, and itemList otherwise. The viewer
									// opens by URI, or by file path when the item has no URI.
									ArrayList<MediaStoreItem> tempList = MediaMultiSelectorActivity.this.itemList;
									if(MediaMultiSelectorActivity.this.tempList != null && MediaMultiSelectorActivity.this.tempList.size() > 0)
									{
										tempList = MediaMultiSelectorActivity.this.tempList;
									}

									MediaStoreItem info = tempList.get(position);
									if(info != null)
									{
										Uri uri = info.getUri();
										if(uri != null)
										{
											MediaStoreUtil.goViewer(MediaMultiSelectorActivity.this, uri);
										}
										else
										{
											String filePath = info.getFilePath();
											MediaStoreUtil.goViewer(MediaMultiSelectorActivity.this, filePath);
										}
									}
								}
							});

							ArrayAdapter<String> adapterSpinner = new ArrayAdapter<String>(MediaMultiSelectorActivity.this, android.R.layout.simple_spinner_item, MediaMultiSelectorActivity.this.dirNames);
							adapterSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

							Spinner spinner = MediaMultiSelectorActivity.this.findViewById(R.id.spinner_folder);
							spinner.setAdapter(adapterSpinner);
							spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
							{
								@Override
								public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
								{
									try
									{
										// Styles the first TextView child as centered, white,
										// bold, single-line marquee text. Styling errors are
										// printed and ignored so the selection still applies.
										int c = parent.getChildCount();
										for(int i = 0; i < c; i++)
										{
											View v = parent.getChildAt(i);
											if(v instanceof TextView)
											{
												TextView tv = (TextView) v;
												tv.setGravity(Gravity.CENTER);
												tv.setTextColor(Color.WHITE);
												tv.setSingleLine(true);
												tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
												tv.setTypeface(null, Typeface.BOLD);
												break;
											}
										}
									}
									catch(Exception e)
									{
										e.printStackTrace();
									}

									MediaMultiSelectorActivity.this.dirName = MediaMultiSelectorActivity.this.dirNames.get(position);

									if(position == 0)
									{
										MediaMultiSelectorActivity.this.dirName = "";
									}

									// Passes false, so search builds a new adapter and clears
									// chckList; changing folders drops the current selection and
									// unchecks its items.
									search("", false);
								}

								@Override
								public void onNothingSelected(AdapterView<?> parent)
								{
								}
							});
							// The spinner starts on the all-folders entry.
							spinner.setSelection(0);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				});
			}
		});
		t.start();
	}

	/**
	 * Rebuilds tempList from itemList. With the spinner at position 0 and an empty search every
	 * item passes. Otherwise an item needs a non-empty path, a parent name equal to dirName, and a
	 * name that SoundSearcher.matchString accepts for the search text.
	 */
	private void search(String search, boolean isRefresh)
	{
		if(this.tempList == null)
		{
			this.tempList = new ArrayList<>();
		}

		this.tempList.clear();

		if(this.itemList != null && this.itemList.size() > 0)
		{
			Spinner spinner = this.findViewById(R.id.spinner_folder);

			for(int i = 0; i < this.itemList.size(); i++)
			{
				MediaStoreItem item = this.itemList.get(i);
				// The index is set before filtering, so it records the item's place in the full
				// itemList rather than in tempList.
				item.setIndex(i);

				if(spinner.getSelectedItemPosition() == 0 && search.length() == 0)
				{
					this.tempList.add(item);
					continue;
				}

				String filePath = item.getFilePath();
				if(TextUtils.isEmpty(filePath) == false)
				{
					String parentPath = this.getParentName(filePath, item.getRelativePath());
					if(TextUtils.isEmpty(parentPath) == false)
					{
						if(parentPath.equals(this.dirName) == true)
						{
							String source = search.toString();
							// The name to match is the file name from the path, then the item's
							// display name. If both are empty the search text is matched against
							// itself.
							String displayName = new File(filePath).getName();
							if(TextUtils.isEmpty(displayName) == true)
							{
								displayName = item.getDisplayName();
							}
							if(SoundSearcher.matchString((TextUtils.isEmpty(displayName) == false ? displayName.toLowerCase() : source.toLowerCase()), source.toLowerCase()) == true)
							{
								this.tempList.add(item);
							}
						}
					}
				}
			}
		}

		// Before onRefresh has built an adapter, only tempList is updated.
		if(this.adapter != null)
		{
			// isRefresh true keeps the adapter and its checks. False builds a new adapter, and
			// before that unchecks and clears the current selection.
			if(isRefresh == true)
			{
				this.adapter.setInfoList(this.tempList);
			}
			else
			{
				if(this.chckList != null)
				{
					// The dropped selection is unchecked too, so no hidden item stays flagged for a
					// later discard or save.
					for(MediaStoreItem item : this.chckList)
					{
						item.setChecked(false);
					}

					this.chckList.clear();
				}

				GridView gridView = this.findViewById(R.id.grid);
				this.adapter = new MediaStoreAdapter(this, this.tempList);
				gridView.setAdapter(this.adapter);
			}

			this.adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Sets one item's checked flag and adds it to or removes it from chckList. The item is found
	 * by file path when the path is non-empty, then by id. A path match returns at once; the id
	 * scan stops at the first item with that id.
	 */
	public void setChecked(long id, String filePath, boolean isChecked)
	{
		if(this.itemList != null && this.itemList.size() > 0)
		{
			if(TextUtils.isEmpty(filePath) == false)
			{
				for(MediaStoreItem item : this.itemList)
				{
					String itemFilePath = item.getFilePath();

					if(filePath.equals(itemFilePath) == true)
					{
						item.setChecked(isChecked);

						if(isChecked == false)
						{
							// Removal from chckList matches by file path, so an equal-path entry
							// is dropped even if it is a different object.
							for(MediaStoreItem checked : this.chckList)
							{
								String checkedFilePath = checked.getFilePath();

								if(filePath.equals(checkedFilePath) == true)
								{
									this.chckList.remove(checked);
									break;
								}
							}
						}
						else
						{
							this.chckList.add(item);
						}

						return;
					}
				}
			}

			for(MediaStoreItem item : this.itemList)
			{
				if(item.getId() == id)
				{
					item.setChecked(isChecked);

					if(isChecked == false)
					{
						for(MediaStoreItem checked : this.chckList)
						{
							if(checked.getId() == id)
							{
								this.chckList.remove(checked);
								break;
							}
						}
					}
					else
					{
						this.chckList.add(item);
					}
					break;
				}
			}
		}
	}

	/**
	 * Returns the name of filePath's parent folder when that folder exists, or else
	 * FileUtil.getParentFromUrl(filePath). For example "/storage/emulated/0/Movies/a.mp4" with an
	 * existing Movies folder gives "Movies". With no path it gives Environment.DIRECTORY_PICTURES
	 * when relativePath is empty, and "" otherwise. Errors leave the value reached so far.
	 */
	private String getParentName(String filePath, String relativePath)
	{
		String parentName = "";

		try
		{
			boolean isHasParent = false;

			if(TextUtils.isEmpty(filePath) == false)
			{
				try
				{
					File parentFile = new File(filePath).getParentFile();
					if(parentFile != null && parentFile.isDirectory() == true)
					{
						isHasParent = true;
						parentName = parentFile.getName();
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				if(isHasParent == false)
				{
					parentName = FileUtil.getParentFromUrl(filePath);
				}
			}
			else
			{
				if(TextUtils.isEmpty(relativePath) == true)
				{
					parentName = Environment.DIRECTORY_PICTURES;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return parentName;
	}

	@Override
	public void onDestroy()
	{
		if(this.adapter != null)
		{
			// Releases the adapter through its onDestory method before the activity is torn down.
			this.adapter.onDestory();
		}

		super.onDestroy();
	}
}
