package com.syvozo.android.jni;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * InputStream over one file at a time inside an archive opened by the native "tbx" library. Each
 * instance holds its own native archive handle.
 */
public class TbxZipInputStream extends InputStream {
	    
	private native void tbxOpenZip(String zipFileName, byte[] tbxKey) throws RuntimeException;
	private native void tbxCloseZip();
	private native void tbxOpenFile(String fileNameInZip, int readBufferSize, int[] sizes) throws RuntimeException;
	private native void tbxCloseFile() ;
	private native int tbxReadBytes(byte[] destinationBuffer, int offset, int bytesToRead, int[] leftInTBXBuffer) throws RuntimeException ;
	
	private static final String TAG = "->TbxZip";
	
	private String currentFileName;		// name of file in ZIP we're currently reading
	private boolean isFileOpened;		// true if and only if a file is currently open in ZIP
	/**
	 * One- and two-element arrays so the native calls can write values back into them.
	 */
	private int[] available = new int[1];		// number of available bytes of original uncompressed data in TBX library buffer 
	private int[] sizes = new int[2];	// 0: original file size, 1: compressed file size
	private byte[] single = new byte[1];  // temporary buffer to be used in read()
	private TbxZipListener tbxZipListener = null;
	private int fileReadCount;
	private boolean fileEOF;
	private String tbxFileName;
	public long streamId = this.hashCode();
	
	public interface TbxZipListener {
		void onEof(String fileName);
		void onError(String fileName, Throwable t, boolean manuallyCausedError);
	};
	
	static {
		System.loadLibrary("tbx");
	}
	
	public TbxZipInputStream(String zipFileName, byte[] tbxKey)
	{
		resetCurrentFileState();
		
		if (zipFileName == null)
			throw new NullPointerException("null passed as zipFileName");

		// A null key is passed through; a non-null key must be exactly 32 bytes.
		if (tbxKey != null && tbxKey.length != 32) // 256 bits
			throw new IllegalArgumentException("Key must contain exactly 256 bits");
		
		try {
			tbxOpenZip(zipFileName, tbxKey);	
		} catch (RuntimeException t) {
			if (tbxZipListener != null) {
				tbxZipListener.onError(currentFileName + " 1", t, false);
			}
			throw t;
		}
		
		// Set only after the native open succeeds, so closeTbxZip and finalize never close an
		// archive that failed to open.
		tbxFileName = zipFileName;
	}
	
	private void resetCurrentFileState()
	{
		currentFileName = null;
		isFileOpened = false;
		available[0] = 0;	
		sizes[0] = 0;
		sizes[1] = 0; 
		fileReadCount = 0;
		fileEOF = false;		
	}
	
	// Note: reset does close neither the stream nor the file
	// Use close() or closeTbxZip to do that
	@Override
	public synchronized void reset() throws IOException {
		resetCurrentFileState();
		super.reset();	
	}

	@Override
	protected void finalize() throws Throwable {
		// Releases the native archive if the owner never called closeTbxZip.
		closeTbxZip();
		super.finalize();
	}
	
	/**
	 * Closes the current file and then the archive. A second call makes no native calls because
	 * tbxFileName is cleared.
	 */
	public void closeTbxZip() {
		if (tbxFileName != null) {
			if (isFileOpened) {
				closeOpenFile();
			}
			tbxCloseZip();
			tbxFileName = null;
		}
		resetCurrentFileState();
	}
	
	@Override
	public void close() throws IOException {
		if(isFileOpened) {
			closeOpenFile();
		}
		resetCurrentFileState();
		super.close();
	}

	/**
	 * Closes the open file. Closed before its end, the listener learns that the file ended.
	 */
	private void closeOpenFile() {
		tbxCloseFile();
		if (!fileEOF && tbxZipListener != null)
			tbxZipListener.onEof(currentFileName);
	}
	
	/**
	 * Any open file is closed and all counters reset before the new name is checked or opened,
	 * even if that open then fails.
	 */
	public void setCurrentFileName(String fileNameInZip)
	{
		if(isFileOpened) {
			tbxCloseFile();
		}
		resetCurrentFileState();

		if (fileNameInZip == null)
			throw new IllegalArgumentException();
		
		try {
			// 1 << 14 = 16384-byte native read buffer. The native open fills sizes with the
			// original and compressed lengths.
			tbxOpenFile(fileNameInZip, (1 << 14), sizes);	
		} catch (RuntimeException t) {
			if (tbxZipListener != null) {
				// currentFileName was just reset, so the listener receives null as the name here.
				tbxZipListener.onError(currentFileName, t, false);
			}
			throw t;
		}
		isFileOpened = true;
		currentFileName = fileNameInZip;
	}
	
	
	@Override 
	public boolean markSupported() {
		Log.w(TAG, "Called unimlemented markSupported()" );
		return super.markSupported();
		}
	

	public String getTbxFilename() {
		return tbxFileName;
	}
	
	public String getCurrentFileName()
	{
		return currentFileName;
	}
	
	public int getCurrentFileOriginalSize()
	{
		return sizes[0];
	}
	
	public int getCurrentFileCompressedSize()
	{
		return sizes[1];
	}
	
	public boolean isEOF()
	{
		return fileEOF;
	}
	
	/**
	 * TbxPool treats any stream that is not actively reading as finished and closes it.
	 */
	public boolean isActivelyReading() {
		return isFileOpened && !fileEOF;
	}

	@Override
	public synchronized int read(byte[] buffer, int offset, int length)
	{
		int actuallyRead = -1;
		int tbxLibRead = -1;
		
		// Reading with no file open returns -1 and reports through the listener instead of
		// throwing.
		if (!isFileOpened) {
			if (tbxZipListener != null) {
				tbxZipListener.onError(currentFileName, null, true);

			}
			fileEOF = true;
			actuallyRead = -1; 
		} else {

			if (buffer == null)
				throw new NullPointerException();

	        // (offset | length) is negative if either value is negative.
	        if ((offset | length) < 0 || length > buffer.length - offset) {
	    	    throw new IndexOutOfBoundsException();
	    	}
	    
			if(length <= 0)
				actuallyRead = 0;
			else {
				try {
					tbxLibRead = tbxReadBytes(buffer, offset, length, available);
					// A negative native result means end of file; fileEOF then makes
					// isActivelyReading false.
					if (tbxLibRead < 0) {
						fileEOF = true; 
						actuallyRead = -1;
						if (tbxZipListener != null) {
							tbxZipListener.onEof(currentFileName);
						}
					} else {
						actuallyRead = tbxLibRead;
						fileReadCount += tbxLibRead; 					
					}
				} catch (Throwable t) {
					Log.e(TAG, "CATCH in read from " + currentFileName + ":" + t.getMessage());
					if (tbxZipListener != null) {
						tbxZipListener.onError(currentFileName, null, true);
					}
					fileEOF = true;
					actuallyRead = -1;
				}
			}
		}
		return actuallyRead;
	}
	
	@Override
	public int read() throws IOException {
		int retVal = read(single, 0, 1);
		if(retVal >= 0)
			retVal = single[0] & 0xFF; // make sure no sign extension occurs on value read 
		return retVal;
	}
	
	/**
	 * This variant of read() is designed for fetching files expected to be of moderate
	 * size, well, i.e. the entire contents of which are desired, to reduce overhead from 
	 * multiple reads.
	 * 
	 * (Typical use case being images, scripts, and style sheets.)
	 */
	public byte[] readEntireFile( String filenameInZip ) throws IOException {
		setCurrentFileName( filenameInZip );
		int expectedSize = getCurrentFileOriginalSize();
		byte[] contents = new byte[ expectedSize ];
		// One read call must return the whole file or this throws. A zero-length file reads 0 and
		// passes.
		int actualSize = read( contents );
		if ( actualSize != expectedSize ) {
			throw new IllegalStateException(
					String.format( "Expected %d bytes in '%s', got only %d",
						Integer.valueOf(expectedSize), filenameInZip, Integer.valueOf(actualSize)));
		}
		return contents;
	}

	// Returns the available size of the __uncompressed__ data in the TBX library buffer
	@Override
	public int available() throws IOException
	{
		// Written by the native read; it is 0 before the first read and after a reset.
		return available[0];
	}
	
	private TbxZipListener getTbxZipListener() {
		return this.tbxZipListener;
	}
	
	private void setTbxZipListener(TbxZipListener tbxZipListener) {
		this.tbxZipListener = tbxZipListener;
	}
	
	// UNIMPLEMENTED
	@Override
	public long skip(long n) throws IOException {
		Log.w(TAG, "Called unimlemented skip()" );
		return super.skip(n);
	}

	// UNIMPLEMENTED - mark and reset will not work
	
	public static byte[] keyFromFile(File keyFile){
		byte[] key = null;
		try {
			FileInputStream fis = new FileInputStream( keyFile ) ;
			key = keyFromStream(fis);
			fis.close();
		} catch (Exception e) {
			Log.e(TAG, "Failed to get key from stream", e);
			key = null;
		}
		return key;
	}
	
	public static byte[] keyFromStream(InputStream is){
		byte[] key = null;
		try {
			key = new byte[ 32 ];
			// A single read must return exactly 32 bytes; any shorter read yields null.
			if ( is.read(key) != 32 ) {
				key = null; 
			} 
		} catch (IOException e) {
			key = null;
			Log.e(TAG, "Failed to get key from stream", e);
		}
		return key;
	}
	
	/**
	 * Creates streams for one archive and key. A single shared stream serves getMedia.
	 */
	public static class TbxPool {
		private List<TbxZipInputStream> pool;
		
		TbxZipInputStream streamForMedia = null;
		
		private String tbxFileName;
		private byte[] tbxKey;
		/**
		 * Static, so one permit is shared by every pool: oldGetStream hands out one stream at a
		 * time across all of them.
		 */
		static Semaphore mutex = new Semaphore(1, true);
		
		public TbxPool(String fileName, byte[] key) {
			tbxFileName = fileName;
			tbxKey = key;
			pool = new ArrayList<TbxZipInputStream>();
			streamForMedia = new TbxZipInputStream(tbxFileName, tbxKey);
		}
		
		// Like getStream(), but guarded by a semaphore that is released
		// only when the returned stream reaches EOF, fails or is closed
		public TbxZipInputStream oldGetStream(String fileName, TbxZipListener tbxListener) {
			/* First go through existing streams 
			 * Close and remove the ones that are done
			 * and use the first available (never-used or closed)
			 * Or if no such is found, create new
			 */
			synchronized(this) {
				try {
					mutex.acquire();
				} catch (InterruptedException ie) {
					Log.e(TAG, "failed to acquire mutex", ie);
					Thread.currentThread().interrupt();
					return null;
				}
				
				TbxZipInputStream tbxStream = null;
				int i = 0, j = 0;
				
				// Closes finished streams and moves active ones to the front. For example, [A
				// active, B done, C active] becomes [A, C, null] with i = 3, so the new stream is
				// appended. On the next call the loop stops at the null at index 2, and that slot
				// is reused.
				while (i < pool.size()) {
					tbxStream = pool.get(i);
					if (tbxStream == null) { // end of list already, break
						break;
					} else if (!tbxStream.isActivelyReading()) { // close and remove dead stream
						tbxStream.closeTbxZip();
						pool.set(i, null);
						tbxStream = null;
					} else { // compact in-use stream to front of list
						if (i != j) {
							pool.set(j, tbxStream);
							pool.set(i, null);
						}
						j++;
					}
					i++;
				}
				
				tbxStream = null;
				try {
					tbxStream = new TbxZipInputStream(tbxFileName, tbxKey);
					if (i == pool.size())
						pool.add(tbxStream);
					else
						pool.set(i, tbxStream);
					
					tbxStream.setCurrentFileName(fileName);
					
					// Set after the file is opened, so open failures reach the catch below rather
					// than this listener. The permit is released once, on the first EOF or error.
					final AtomicBoolean released = new AtomicBoolean();
					tbxStream.setTbxZipListener(new TbxZipListener() {
						public void onEof(String fileName) {
							Log.v(TAG + " EOF", "file name: " + fileName);
							if (tbxListener != null)
								tbxListener.onEof(fileName);
							if (released.compareAndSet(false, true))
								mutex.release();
						}
						public void onError(String fileName, Throwable t, boolean retry) {
							if (tbxListener != null)
								tbxListener.onError(fileName, t, retry);
							if (released.compareAndSet(false, true))
								mutex.release();

						}
						});
					return tbxStream;
				} catch (Exception e) {
					Log.e(TAG, "Failed to get file to stream" + tbxFileName + " / " + fileName, e);
					// The failed stream stays in its slot but is no longer actively reading, so
					// the next call removes it.
					if (tbxStream != null)
						tbxStream.closeTbxZip();
					mutex.release();
				}
				return null;
			}
		}
		/**
		 * Synchronized because every media read shares the one streamForMedia.
		 */
		public synchronized byte[] getMedia( String fileName ) throws IOException {
			return streamForMedia.readEntireFile( fileName );
		}
		
		/**
		 * No pooling and no semaphore. Each call opens its own archive handle, which the caller
		 * releases with closeTbxZip. Returns null on failure.
		 */
		public TbxZipInputStream getStream(String fileName, TbxZipListener tbxListener) {
					
				TbxZipInputStream tbxStream = null;
				
				try {
					tbxStream = new TbxZipInputStream(tbxFileName, tbxKey);
					tbxStream.setCurrentFileName(fileName);

					tbxStream.setTbxZipListener(new TbxZipListener() {
						public void onEof(String fileName) {
							Log.v(TAG + " EOF", "file name: " + fileName);
							if (tbxListener != null)
								tbxListener.onEof(fileName);
							
						}
						public void onError(String fileName, Throwable t, boolean retry) {
							if (tbxListener != null)
								tbxListener.onError(fileName, t, retry);

						}
						});
				} catch (Exception e) {
					Log.e(TAG, "Failed to create stream for file" + tbxFileName + " / " + fileName, e);
					// Non-null only when the archive opened but the file inside it did not.
					if (tbxStream != null)
						tbxStream.closeTbxZip();
					return null;
				}

				return tbxStream;
			}
		
	}

}
