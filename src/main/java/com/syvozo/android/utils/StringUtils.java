/*
 * Holds static string helpers: joining and capitalising text, taking apart file paths and URLs,
 * choosing a MIME type, and converting between strings and byte streams. PreferencesManager relies
 * on join to store its arrays. The MIME lookup asks URLConnection first and falls back to a few
 * suffix checks, then to a generic binary type.
 */
package com.syvozo.android.utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLConnection;

public class StringUtils {
	private static final String TAG = "->StringUtils";
	
	/**
	 * capitalize the first character of the string. 
	 */	
	public static String capitalize(String string) {
        // Null and empty input both return "", never null.
        if (string == null || string.length() == 0) {
            return "";
        }
        char first = string.charAt(0);
        if (Character.isUpperCase(first)) {
            return string;
        } else {
            return Character.toUpperCase(first) + string.substring(1);
        }
    }
	
	/**
	 * Join array of string, with the delimiter between elements.
	 */
	public static String join(String[] s, String delimiter)
	{
		StringBuilder builder = new StringBuilder();
		// The delimiter goes only between elements: {"a","b"} with "," gives "a,b", and an empty
		// array gives "".
		for (int i = 0; i < s.length; i++) {
			if (i > 0)
				builder.append(delimiter);
			builder.append(s[i]);
		}
		return builder.toString();
	}
	
	
	/**
	 * remove the file:// scheme from the path
	 */
	public static String truncateFileScheme(String path){
		// Every occurrence is removed, not just a leading one.
		return path.replace("file://", "");
		
	}
	
	/**
	 * get file name
	 */
	public static String getFileName(String fileUrl)
	{	
		// With no slash, lastIndexOf gives -1 and the whole string is returned; a trailing slash
		// yields "".
		return fileUrl.substring(fileUrl.lastIndexOf('/') + 1);
	}
	
	/**
	 * get extension
	 */
	public static String getExtension(String inputString)
	{
		// Takes the text after the last dot, so "a.tar.gz" gives "gz"; with no dot, posDot is -1
		// and the whole string comes back.
		int posDot = inputString.lastIndexOf(".");
		return inputString.substring(posDot + 1, inputString.length());
	}
	
	/**
	 * get MIME Type
	 */
	public static String getFileMimeType (String fileName)
	{
		// special handling for extensions that
		// URLConnection.guessContentTypeFromName() doesn't know
		String mime =  URLConnection.guessContentTypeFromName(fileName);
		// These suffix checks have no dot, so any name merely ending in those letters also
		// matches.
		if (mime == null)
		{         
	         if (fileName.endsWith("xpgt"))                mime = "application/vnd.adobe-page-template+xml";
	         else if (fileName.endsWith("ncx"))            mime = "application/x-dtbncx+xml";
	         else if (fileName.endsWith("ttf"))            mime = "application/x-font-ttf";
	         else 
		     {
	        	Logger.w(TAG, "No known MIME type for '" + fileName + "'");
	            mime = "application/octet-stream";
		     }
		}
		return mime;
	}
	
	/**
	 * transform a string to input stream
	 */
	public static InputStream stringToInputStream(String inputString)
	{
		// getBytes() encodes with the platform's default charset.
		return new ByteArrayInputStream( inputString.getBytes() );
	}
	
	/**
	 * transform an input stream to string
	 */
	public static String inputStreamToString(InputStream inputStream)
	{
		String line = null;
		StringBuilder sb = new StringBuilder();
		// readLine strips line terminators and none are added back, so "a\nb" becomes "ab". On an
		// IOException, the text read so far is returned.
		try (BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream), 4096)) {
			while((line = rd.readLine()) != null) {
			   sb.append(line);
			}
			rd.close();
		} catch (IOException e) {
			Logger.e(TAG, "IOException in inputStreamToString()");
		}
		
		return sb.toString();
		
	}
}
