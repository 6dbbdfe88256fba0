package com.simple.apps.recorder.screen.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.simple.apps.recorder.screen.R;
import com.simple.apps.recorder.screen.util.CommonUtil;

import java.io.File;

/**
 * Dialog helpers and request codes for picker results; the codes let onActivityResult tell the
 * sources apart.
 */
public class DialogUtil {

	public static final int PICK_IMAGE_FROM_CAMERA = 0;
	public static final int PICK_IMAGE_FROM_ALBUM = 1;
	public static final int CROP_IMAGE_FROM_CAMERA = 2;
	public static final int PICK_VIDEO_FROM_ALBUM = 3;
	public static final int PICK_AUDIO_FROM_ALBUM = 4;
	public static final int PICK_GIF_IMAGE_FROM_ALBUM = 5;
	public static final int PICK_MULTI_IMAGE_FROM_ALBUM = 6;
	public static final int PICK_MULTI_VIDEO_FROM_ALBUM = 7;
	/**
	 * Show message
	 *
	 * @param context
	 * @param message
	 */
	public static void showMsg(final Context context, int message,
			final DialogInterface.OnClickListener listener) {
		// Not cancelable, so the user must press OK; listener may be null to just close.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.popup_title_noti);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.btn_name_ok, listener);
		builder.show();
	}

	/**
	 * Show message dialog
	 *
	 * @param context
	 * @param title
	 * @param message
	 */
	public static void showDialog(final Context context, final int title,
			int message) {
		showDialog(context, title, message, null, null);
	}

	public static void showDialog(final Context context, final int title,
			int message, DialogInterface.OnClickListener listener) {
		showDialog(context, title, message, listener, null);
	}

	public static void showDialog(final Context context, final int title,
			int message, DialogInterface.OnClickListener listener,
			DialogInterface.OnClickListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.btn_name_ok, listener);
		// A cancel button appears only when an OK listener exists, so a plain message has one
		// button.
		if (listener != null)
			builder.setNegativeButton(R.string.btn_name_cancel, cancelListener);
		builder.show();
	}

	/**
	 * Show radio dialog
	 *
	 * @param context
	 * @param title
	 * @param listener
	 */
	public static void showDialog(final Context context, final int message,
			int title, int checked, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setSingleChoiceItems(message, checked, listener);
		builder.setCancelable(false);
		builder.setNegativeButton(R.string.btn_name_cancel, null);
		builder.show();
	}

	/**
	 * Show image picker
	 * 
	 * @param context
	 */
	public static void showImagePicker(final Context context) {
		// With a null path the camera returns a small picture in the result Intent instead of
		// writing a file.
		showImagePicker(context, null);
	}

	/**
	 * Show image picker
	 * 
	 * @param context
	 * @param filePath
	 */
	public static void showImagePicker(final Context context,
			final String filePath) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.popup_title_select_menu)
				.setItems(R.array.camera, new DialogInterface.OnClickListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Rows follow the order of R.array.camera: 0 camera, 1 album; other
						// indexes do nothing.
						switch (which) {
							case 0:
								Intent intent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								// The camera writes the photo to filePath, so the result Intent
								// may carry no data. Without a path it returns a small picture.
								if (filePath != null)
									intent.putExtra(MediaStore.EXTRA_OUTPUT,
											Uri.fromFile(new File(filePath)));
								((Activity) context).startActivityForResult(
										intent, PICK_IMAGE_FROM_CAMERA);
								break;
							case 1:
								// On KitKat and later ACTION_PICK over the image directory is
								// used; earlier versions use GET_CONTENT.
								if (CommonUtil.hasKitKat()) {
									intent = new Intent(Intent.ACTION_PICK);
									intent.setType("vnd.android.cursor.dir/image");
									((Activity) context).startActivityForResult(
											intent, PICK_IMAGE_FROM_ALBUM);
								}else{
									intent = new Intent();
									// Show only images, no videos or anything else
									intent.setAction(Intent.ACTION_GET_CONTENT);
									intent.setType("image/*");
									((Activity) context).startActivityForResult(intent, PICK_IMAGE_FROM_ALBUM);
								}
								break;
							default:
								break;
						}
					}
				})
				.setNegativeButton(R.string.btn_name_cancel, null).show();
	}
}
