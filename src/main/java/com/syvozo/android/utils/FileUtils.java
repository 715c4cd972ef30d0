package com.syvozo.android.utils;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * File utilities
 */
public class FileUtils {
	// =========================================================
	// Private data
	// =========================================================
	private final static String TAG = "FILEUTILS";
	/**
	 * Used both as the zip copy buffer and as the BufferedInputStream size.
	 */
	public final static int BUFFER_SIZE = 4096;

	// =========================================================
	// Public methods
	// =========================================================
	/**
	 * Append a single string to the specified file and closes it
	 * @param path 
	 * @param fileName
	 * @param str
	 * @return
	 */
	public static boolean appendToFile(String path, String fileName, String str) {
		// Open the writer in append mode
		FileWriter fw  = null;
		boolean fileAppended = false;
		try {
			File f = new File(path, fileName);
			// true opens in append mode and creates the file if absent. Text is written in the
			// platform default charset.
			fw = new FileWriter(f, true);
			fw.write(str);
			// Set before close, so a failure while closing is only logged and true is still
			// returned.
			fileAppended = true;
		} catch (Exception ex) {
			Log.e(TAG, "Error writting line to file " + fileName, ex);
		} finally {
			try {
				if (fw != null) {
					fw.close();
				}
			} catch (Exception ex) {
				Log.e(TAG, "Error closing file " + fileName, ex);
			}
		}
		return fileAppended;
	}
	
	/**
	 * Returns the file of the specified path and name
	 * @param path
	 * @param fileName
	 * @return
	 */
	public static File getFile (String path, String fileName)
	{
		return new File(path, fileName);
	}
	
	/**
	 * Removes the file
	 * @param path
	 * @param fileName
	 * @return
	 */
	public static boolean removeFile (String path, String fileName)
	{
		File file = new File(path, fileName);
		// Returns false if the file is missing or is a non-empty directory.
		return file.delete();
	}
	
	/**
	 * Gets a zip file
	 * 
	 * @param files
	 * @param targetPath
	 * @return
	 */
	public static File getZippedFile(File[] files, String targetPath, String zipTargetPath)
	{
		File outFile = new File(targetPath, zipTargetPath);
		// Removing previous zip file
		outFile.delete();
		
		try (FileOutputStream dest = new FileOutputStream(outFile.getAbsolutePath());
				ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest)))
		{
			BufferedInputStream origin = null;
			byte data[] = new byte[BUFFER_SIZE];
			// Each file becomes an entry named by its bare name, so two inputs with the same name
			// collide and the catch returns null.
			for(File file : files) 
			{
				try (FileInputStream fi = new FileInputStream(file))
				{
					origin = new BufferedInputStream(fi, BUFFER_SIZE);
			
					ZipEntry entry = new ZipEntry(file.getName());
					out.putNextEntry(entry);
					int count;
			
					// read may return fewer than BUFFER_SIZE bytes. Only count bytes are written.
					while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) 
					{
						out.write(data, 0, count);
					}
					origin.close();
				}
			}
			// close writes the zip central directory. Without it the archive cannot be read.
			out.close();
		}
		catch (Exception e){
			// Any failure returns null instead of a partial file.
			outFile = null;
			Log.w(TAG, "Failed to zip to " + zipTargetPath +  ". No files to zip");
		}

		return outFile;
	}
	
	/**
	 * Gets a base64 encoding to an existing file
	 * @param file
	 * @return
	 */
	public static String getBase64EncodedFile(File file)
	{
		// Stays null if reading or encoding fails.
		String encodedFile = null;
		
		try
		{
			byte[] fileArray =  readFileStreamToByteArray(file);
			// Base64.DEFAULT inserts line breaks into the output.
			encodedFile = Base64.encodeToString(fileArray, Base64.DEFAULT);
		}
		catch (Exception e)
		{
			Log.w(TAG, "Failed to convert file " + file.getName() + " to base64");
		}
		
		return encodedFile;
	}
	
	/**
	 * Reads a file stream into a byte array
	 * 
	 * @param file
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private static byte[] readFileStreamToByteArray(File file) throws FileNotFoundException, IOException
	{
		// open the input stream
		InputStream inputStream = new FileInputStream(file);
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		
		// Reads in 16 KB chunks, but the whole file ends up in memory.
		int bufferSize = 1024 * 16;
		byte[] buffer = new byte[bufferSize];
		int len = 0;
		while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
			byteBuffer.write(buffer, 0, len);
		}
		byteBuffer.flush();
		inputStream.close();
		return byteBuffer.toByteArray();
	}

	/**
	 * Writes the byte array to the file at path
	 * 
	 * @param byteArray
	 * @param path
	 */
	public static void writeByteArrayToFile(byte[] byteArray, String path) {
		File file = new File(path);
		// An existing file is truncated, not appended to.
		try (FileOutputStream fos = new FileOutputStream(file)) {
			fos.write(byteArray);
			fos.close();
		} catch (IOException e) {
			// Only IOException is caught. The caller gets no signal of failure.
			Logger.e(TAG, String.format("Could not write %s", path));
		}
	}
	
	/**
	 * Deletes the folder "path" with all its contents
	 * 
	 * @param path
	 */
	public static void deleteFolder(String path) {
		File fileOrDirectory = new File(path);
		DeleteRecursive(fileOrDirectory);
	}
	
	/**
	 * Deletes a folder recursively
	 * 
	 * @param fileOrDirectory
	 */
	public static void DeleteRecursive(File fileOrDirectory) {
	    // Children are removed first because File.delete fails on a non-empty directory.
	    if (fileOrDirectory.isDirectory()) {
	        for (File child : fileOrDirectory.listFiles())
	            DeleteRecursive(child);
	    }
	    boolean deleted = fileOrDirectory.delete();
	    if (!deleted) {
	    	Logger.e(TAG, "DeleteRecursive(): Could not delete file(s) in " + fileOrDirectory.getPath());
	    }
	}
	
	/**
	 * Deletes all files in folder "path"
	 * 
	 * @param path
	 */
	public static void deleteAllFilesInFolder(String path) {
		File dir = new File(path);
		// A missing folder has no files to delete.
		if (!dir.isDirectory())
			return;
		// Only direct children are deleted. A subdirectory goes only if it is already empty.
		for (File file : dir.listFiles()) {
		    boolean deleted = file.delete();
		    if (!deleted) {
		    	Logger.e(TAG, "deleteAllFilesInFolder(): Could not delete file(s) in " + path);
		    }
		}
	}
}
