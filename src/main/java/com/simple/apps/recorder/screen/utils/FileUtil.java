package com.simple.apps.recorder.screen.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileUtil {
	private static final int ERROR = -1;

	public static boolean externalMemoryAvailable() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * Get available storage in bytes
	 * 
	 * @return available size in bytes
	 */
	public static long getAvailableExternalMemorySize() {
		if (externalMemoryAvailable()) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			// Uses the int getters, so the result can be wrong on very large volumes; -1 means
			// storage is not mounted.
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			return availableBlocks * blockSize;
		} else {
			return ERROR;
		}
	}
	
	public static String getExtDir() {
		String result;
		if (externalMemoryAvailable()) {
			result = Environment.getExternalStorageDirectory().getPath();
		} else {
			result = "";	
		}
		return result;
	}
	
	public static long getFileLength(String i_path){
		long len = -1;
		File file = new File(i_path);
		if (file.exists() && file.isFile())
			len = file.length();
		return len;
	}
	
	public static String getFileExt(String path) {
		// Returns the text after the last dot; "a.b/c" gives "b/c", and a path with no dot gives
		// "".
		if (path != null && !path.equals("") && path.lastIndexOf(".") != -1) {
			return path.substring(path.lastIndexOf(".") + 1);
		} else {
			return "";
		}
	}
	
	public static void deleteFile(String filePath){
		File file = new File(filePath);
		if (file.exists() && file.isFile())
			file.delete();		
	}	
	
	public static boolean exists(String filePath){
		File file = new File(filePath);
		if (file.exists() && file.isFile())
			return true;
		else
			return false;
	}
	
	public static String getUniqFilePath(String path) {
		if (!path.equals("")) {
			String ext = getFileExt(path);
			// If the path has no dot, ext is "" and this drops the final character. Example:
			// "clip.mp4" gives base "clip".
			String baseName = path.substring(0, path.length() - ext.length() - 1);
			int i = 0;
			// Tries base_0.ext, base_1.ext and so on until no such file exists.
			while (exists(path)) {
				path = baseName + "_" + i++ + "." + ext;
			}
		}
		return path;
	}
	
	/**
	 * If file is exists, move to new destination and delete source file
	 * 
	 * @param srcPath
	 * @param newPath
	 * @return new file name
	 */
	public static String moveFile(String srcPath, String newPath) {
		return moveFile(srcPath, newPath, false);
	}
	
	/**
	 * If file is exists, move to new destination and delete source file
	 * 
	 * @param srcPath
	 * @param newPath
	 * @param always if file is exists and is true add postfix, otherwise replace old file
	 * @return new file name
	 */
	public static String moveFile(String srcPath, String newPath, boolean always) {
		if (exists(srcPath)) {			
			if (always) {				
				newPath = getUniqFilePath(newPath);
			}			
			// The source goes only once its copy is complete.
			if (copyFile(srcPath, newPath))
				deleteFile(srcPath);			
		}
		return newPath;
	}
	
	public static boolean copyFile(String srcPath, String newPath) {
		if (exists(srcPath)) {
			try (FileInputStream input = new FileInputStream(srcPath);
				 FileOutputStream output = new FileOutputStream(newPath)) {
				// Streams in 1 KB chunks until read returns -1 at end of file.
				byte[] data = new byte[1024];
				while (true) {
					int read = input.read(data);
					if (read == -1) {
						break;
					}
					output.write(data, 0, read);
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public static boolean writeFile(String i_path, byte[] i_buffer){
		deleteFile(i_path);
		return writeFile(i_path, i_buffer, false);
	}
	
	public static boolean writeFile(String i_path, byte[] i_buffer, boolean i_bAppend){
		// Unlike FileStreamer, parent directories are not created here; a missing folder or a
		// failed write returns false.
		try (FileOutputStream outStream = new FileOutputStream(i_path, i_bAppend)) {
			outStream.write(i_buffer);
			return true;
		} catch (Exception e) {		
			e.printStackTrace();
		}
		return false;
	}
	
	public static byte[] readFile(String i_path){
		return readFile(i_path, 0, 0);
	}

	public static byte[] readFile(String i_path, int i_offset, int i_len){
		byte[] buffer = null;

		int len = (int) getFileLength(i_path);

		if (len > 0){
			try (FileInputStream inputStream = new FileInputStream(i_path)) {
				if (i_offset < 0) i_offset = 0;			
				if (i_len <= 0) i_len = len - i_offset;
				if (i_len > len) i_len = len;
				if ((i_offset + i_len) > len) i_offset = len - i_len;

				byte[] head = null;
				if (i_offset > 0) 
					head = new byte[i_offset];

				byte[] data = new byte[i_len];

				if (head != null) inputStream.read(head, 0, i_offset);
				inputStream.read(data, 0, i_len);

				buffer = data;
			} catch (Exception e) {			
			}
		}			
		return buffer;
	}
	
}
