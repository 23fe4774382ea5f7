/*
 * Static java.io.File helpers for existence checks, deletion, copying, and splitting paths or URLs
 * at '/'. Failures come back as false rather than as exceptions, and I/O errors are printed. The
 * name helpers and the existence checks accept null, while makeDirs, renameFile and getFileSize do
 * not.
 */
package com.galbevel.sdk.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

public class GFileUtils {

	public static boolean isFolderExist(String dir){
		return dir!=null && new File(dir).isDirectory();
	}

	/**
	 * True when the folder exists afterwards, made now or before.
	 */
	public static boolean makeDirs(String dir){
		File folder=new File(dir);
		return folder.mkdirs() || folder.isDirectory();
	}

	/**
	 * The last segment of a path or URL, e.g. "abc.amr" for "http://host/v/abc.amr".
	 */
	public static String getFileName(String path){
		if(path==null)return null;
		// With no '/', lastIndexOf gives -1 and the whole string comes back; a trailing '/' gives
		// "".
		return path.substring(path.lastIndexOf('/')+1);
	}

	public static String getFileNameWithoutExtension(String path){
		String name=getFileName(path);
		if(name==null)return null;
		int dot=name.lastIndexOf('.');
		// Only the last dot counts, so "a.b.amr" gives "a.b" and ".amr" gives "".
		return dot<0?name:name.substring(0,dot);
	}

	/**
	 * The extension without its dot, e.g. "amr"; "" when the name has none.
	 */
	public static String getFileExtension(String path){
		String name=getFileName(path);
		if(name==null)return "";
		int dot=name.lastIndexOf('.');
		// "abc" gives "", as does a null path.
		return dot<0?"":name.substring(dot+1);
	}

	public static boolean isFileExist(String path){
		return path!=null && new File(path).isFile();
	}

	/**
	 * True only when a file was there and is gone now.
	 */
	public static boolean deleteFile(String path){
		if(!isFileExist(path))return false;
		return new File(path).delete();
	}

	/**
	 * Copies the stream to the file, replacing it; the stream is left open for its owner.
	 */
	public static boolean writeFile(String path,InputStream is){
		File file=new File(path);
		// A failed mkdirs is not checked here; it shows up as the FileOutputStream's IOException
		// and a false result.
		if(file.getParentFile()!=null)file.getParentFile().mkdirs();
		// An existing file is truncated first, so a read failure partway through leaves a partial
		// file and returns false.
		try (OutputStream os=new FileOutputStream(file)) {
			byte[] buf=new byte[8192];
			int n;
			while((n=is.read(buf))!=-1){
				os.write(buf,0,n);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean renameFile(String from,String to){
		return new File(from).renameTo(new File(to));
	}

	public static boolean copyFile(String from,String to){
		if(!isFileExist(from))return false;
		try (InputStream is=new FileInputStream(from)) {
			return writeFile(to,is);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static long getFileSize(String path){
		// A missing file gives 0, as File.length does.
		return new File(path).length();
	}

	/**
	 * 文件大小转换为可读文字, e.g. 1536 gives "1.50KB".
	 */
	public static String FormetFileSize(long size){
		DecimalFormat df=new DecimalFormat("#.00");
		// Sizes below 1024 show no decimals, so 500 gives "500B". The higher branches always show
		// two, so 1048576 gives "1.00MB", using the default locale's decimal separator.
		if(size<1024)return size+"B";
		if(size<1024*1024)return df.format(size/1024.0)+"KB";
		if(size<1024L*1024*1024)return df.format(size/(1024.0*1024))+"MB";
		return df.format(size/(1024.0*1024*1024))+"GB";
	}
}
