package com.syvozo.android.network.impl;

import com.syvozo.android.network.HttpListener;
import com.syvozo.android.network.HttpTask;
import com.syvozo.android.network.HttpWorker;
import com.syvozo.android.utils.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;

/**
 * HTTP download task http download tasks are used to download files from http
 * servers.
 */
public class HttpDownloadTask extends HttpTask {

	/**
	 * A home brewed file download manager (With resume) that stores various
	 * information regarding the downloaded file. It is implemented to support
	 * download resume in the following manner - 1. File name - Supplied by the
	 * task initiator. Represents the file that is downloaded. 2. URL - The
	 * url of the downloaded file. 3. Bytes downloaded - Number of bytes
	 * already downloaded (Persisted locally by the client). 4. Bytes total -
	 * Number of bytes to be downloaded (Reported by the server hosting the
	 * file). 5. Last modified date - Modification date of the source file
	 * (Reported by the server hosting the file) used to verify file hasn't
	 * been modified after the initial download.
	 */
	public static abstract class HttpDownloadTaskListener extends
			HttpListener {

		// Notifications
		public abstract void onSuccess(HttpTask task, int statusCode);

		/**
		 * On progress - Provides on going reports indicating the currently
		 * downloaded size. Reports are issued each time the downloaded bytes
		 * not yet reported exceed the progress interval.
		 * 
		 * @param task
		 * @param iBytesDownloaded
		 *            - Number of downloaded bytes (Total).
		 * @param iBytesTotal
		 *            - The total number of bytes to be downloaded.
		 */
		public void onProgress(HttpTask task, int iBytesDownloaded, int iBytesTotal) {

		};

		/**
		 * Retrieves information regarding the specified file name / id from
		 * local storage.
		 * 
		 * @param strFileName
		 *            - The name of the file to retrieve information for.
		 * @return - The download state (or null if does not exist)
		 */
		public HttpDownloadTaskState onRetrieveDownloadState(HttpTask task,
				String strFileName) {
			// Default returns null, so resume is never attempted unless this is overridden.
			return null;
		}

		/**
		 * Checks whether there is enough storage for the bytes still to be
		 * downloaded. Returning false aborts the download.
		 */
		public boolean onIsStorageAvailable(HttpTask task, long bytesNeeded) {
			// Default never blocks a download for lack of space.
			return true;
		}

		/**
		 * Removes information regarding the specified file name / id from local
		 * storage.
		 * 
		 * @param strFileName
		 *            - The name of the file to remove the information for.
		 */
		public boolean onRemoveDownloadState(HttpTask task, String strFileName) {
			// The worker ignores the returned value.
			return true;
		}

		/**
		 * Stores information regarding the specified file name / id in local
		 * storage.
		 * 
		 * @param strFileName
		 *            - The name of the file to store information for.
		 * @param FileInfo
		 *            - The state information to store.
		 */
		public boolean onStoreDownloadState(HttpTask task, String strFileName,
				HttpDownloadTaskState FileInfo) {
			// Called for every received chunk, so an override should be cheap. The worker ignores
			// the returned value.
			return true;
		}

	}

	/**
	 * State of one download. Resume needs URL, bytesTotal and lastModified to match the fresh HEAD
	 * values, and the temp file length to equal bytesDownloaded. bytesDownloaded is the only
	 * mutable field; the worker updates it directly.
	 */
	public static class HttpDownloadTaskState {
		public final String lastModified;
		public final String originalURL;
		public final int bytesTotal;
		private int bytesDownloaded;

		/**
		 * Argument order differs from field order: total, last-modified, URL, downloaded.
		 */
		public HttpDownloadTaskState(int iBytesTotal, String strLastModified,
				String strOriginalURL, int iBytesDownloaded) {
			this.bytesTotal = iBytesTotal;
			this.lastModified = strLastModified;
			this.originalURL = strOriginalURL;
			this.bytesDownloaded = iBytesDownloaded;
		}

		public int getBytesDownloaded() {
			return bytesDownloaded;
		}
	}

	/**
	 * HTTP download task worker class.
	 * 
	 * - HTTP downloads are divided into 5 steps
	 * 
	 * 1. Pre- Download - Resolving the target file name and the temporary file
	 * in the working directory.
	 * 
	 * 2. Creating the current download state - Create the current state (State
	 * Object). For now this includes only the total size and last modified date
	 * (Using HTTP header response to HEAD method).
	 * 
	 * 3. Resume possible operation - Check whether the task can go on with
	 * already downloaded information. This includes checking the previous state
	 * (Stored locally) as well as the existence of a local file.
	 * 
	 * 4.Prepare to download (Validation before actual download) - The
	 * operations required to initialize the local operation after all checks
	 * are complete. If methods ends without any exception, the assumption will
	 * be that every thing is ready to go on, including O/S resources.
	 * 
	 * 5. Download - The actual operation that goes though all the checks in
	 * order to download a file from the specified URL and store it in the
	 * specified path. All operations are managed from here.
	 */
	static protected class HttpDownloadTaskWorker extends HttpWorker {

		/**
		 * Range header value format with two arguments - the first and the last
		 * byte positions requested.
		 */
		private static final String CONTENT_RANGE_FORMAT = " bytes=%1$s-%2$s";

		private final static String TAG = "->HttpDownloadTaskWorker";

		/**
		 * Empty means a fresh download. On resume it holds the remaining byte span.
		 */
		private String rangeHeaderValue;

		private String targetFileName;
		private HttpDownloadTaskState currentState;
		private HttpDownloadTaskState previousState;
		private File tempFile;
		private HttpGet httpGet;
		private HttpHead httpHead;
		private BufferedOutputStream bufferedOutputStream;
		/**
		 * Bytes written since the last onProgress call. Reset to 0 after each report.
		 */
		private int unNotifiedBytes;
		// Number of bytes between progress notifications, calculated from the
		// total length and the task's progress interval percentage.
		private int progressInterval;

		public HttpDownloadTaskWorker(
				HttpDownloadTask client) {
			super(client);
			rangeHeaderValue = "";
			targetFileName = "";
			currentState = null;
			previousState = null;
			tempFile = null;
			httpGet = null;
			httpHead = null;
			bufferedOutputStream = null;
			unNotifiedBytes = 0;
		}

		/**
		 * The order is required. isResumePossible reads tempFile and compares against
		 * currentState, and prepareToDownload opens the stream that downloadFile writes to. Once
		 * past target resolution, every exit goes through terminate.
		 */
		@Override
		public void work() {
			// Start by getting all required information.
			if (!initalizeTargetFile()) {
				return;
			}
			
			try {
				// We check these in the order of appearance.
				if (!generateCurrentState()) {
					return;
				}

				// Initialize the resume support.
				boolean bResumeEnabled = isResumePossible();
				// Prepare the local file for writing.
				if (!prepareToDownload(bResumeEnabled)) {
					return;
				}

				downloadFile();
			} catch (IOException ioException) {
				// An IOException raised by an interrupted thread is reported as a cancel, not an
				// I/O error.
				if (Thread.currentThread().isInterrupted()) {
					notifyError(HttpListener.NMReturnCodeEnum.CANCELED.getCode(),
							"Thread interrupted");
				} else {
					notifyError(HttpListener.NMReturnCodeEnum.IO_ERROR.getCode(), "Download error");
				}
			} finally {
				// Release the requests and the output stream.
				terminate();
			}

		}

		/**
		 * The temp file takes the target's name inside the working directory. For example, target
		 * "books/a.epub" with working directory "work" gives "work/a.epub".
		 */
		private boolean initalizeTargetFile() {
			String strTargetPath = ((HttpDownloadTask) this.task).targetPath;
			boolean bReturnValue = false;
			// The target path may have an invalid path declaration (Actually
			// pointing to a folder) or the file name cannot be extracted
			// from the target path.
			File targetFile = new File(strTargetPath);
			// isDirectory is false for a path that does not exist yet, so a new target is
			// accepted.
			if (targetFile.isDirectory()) {
				notifyError(HttpListener.NMReturnCodeEnum.INVALID_PARAM.getCode(),
						"targetPath is in fact a folder - "
								+ strTargetPath);
			}

			else {
				targetFileName = targetFile.getName();

				if (null == targetFileName || targetFileName.isEmpty()) {
					notifyError(HttpListener.NMReturnCodeEnum.INVALID_PARAM.getCode(),
							"Could not resolve target file from target path, target path = "
									+ strTargetPath);

				} else {
					// Generate the temp file with relation to the original file
					// name that we extracted.
					tempFile = new File(
							((HttpDownloadTask) this.task).workingDirectory,
							targetFileName);
					bReturnValue = true;
				}
			}
			return bReturnValue;
		}

		/**
		 * Will extract the required information to generate the current
		 * download state using the HEAD method.
		 * 
		 * @return boolean - False if the operation and the overall task should
		 *         end.
		 * @throws IOException
		 * @throws ClientProtocolException
		 */
		private boolean generateCurrentState() throws ClientProtocolException,
				IOException {
			boolean bReturnValue = false;
				// HEAD runs on every attempt, resumed or not, because the resume checks need fresh
				// size and date values.
				httpHead = new HttpHead(task.url);
				try {
					HttpResponse response = this.httpClient.execute(httpHead);
					if (this.generateCurrentStateFromHead(response)) {
						bReturnValue = true;
					} else {
						notifyError(HttpListener.NMReturnCodeEnum.HEAD_ERROR.getCode(),
								"HTTP header error");
					}
				} finally {
					// Aborted whether or not execute threw, and nulled so terminate does not abort
					// it again.
					httpHead.abort();
					httpHead = null;
				}
			return bReturnValue;
		}

		/**
		 * Generates the current download state using the HEAD response.
		 * 
		 * @param response
		 *            HTTP response retrieved from a HEAD HTTP request.
		 * @return boolean - True if succeeded.
		 */
		private boolean generateCurrentStateFromHead(HttpResponse response) {
			// Only status 200 is accepted. A server that omits Content-Length or Last-Modified
			// makes the whole task fail with HEAD_ERROR.
			boolean bReturnValue = false;
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode != HttpListener.NMReturnCodeEnum.HTTP_OK.getCode()) {
					logD("Status code invalid, status code = " + statusCode);
					// Status code is not OK. Bail out.
				} else {
					// A valid status code. Try extract the length.
					Header contentLenth = response
							.getFirstHeader(HttpHeaders.CONTENT_LENGTH);
					Header lastModified = response
							.getFirstHeader(HttpHeaders.LAST_MODIFIED);
					// Check that we got all the headers we need.
					if (null == contentLenth || null == lastModified) {
						logD("Required headers not found");
					} else {
						String strContentLength = contentLenth.getValue();
						String strLastModified = lastModified.getValue();
						// Check for non-null in the content-length.
						if (null == strContentLength
								|| strContentLength.isEmpty()) {
							logE("Empty content length");
						} else {
							int iContentLength;
							try {
								// Sizes above Integer.MAX_VALUE, or non-numeric values, land in
								// the catch and fail the task.
								iContentLength = Integer
										.parseInt(strContentLength);
							} catch (NumberFormatException e) {
								logE("Illegal content length - "
										+ strContentLength);
								Logger.e(TAG, "Illegal content length - "
										+ strContentLength, e);
								return false;
							}

							// We are good to go. Create the current state.
							currentState = new HttpDownloadTaskState(
									iContentLength, strLastModified,
									task.url,
									// Nothing has been downloaded for the
									// current state yet.
									0);
							bReturnValue = true;
						}
					}
				}
			return bReturnValue;
		}

		/**
		 * Resume only when every check passes, in this order: temp file exists, listener returns a
		 * state, file length equals the stored count, same URL, same total, same last-modified.
		 * Any failure means a fresh download. The listener is queried only if the temp file
		 * exists.
		 */
		private boolean isResumePossible() {
			HttpDownloadTaskListener listener = (HttpDownloadTaskListener) task.listener;
			String strPageURL = task.url;
			boolean bReturnValue = false;
			// Here we start the long list of validations.
			if (!tempFile.exists()) {
				logD("Resume impossible - local file not found, file = "
						+ tempFile.getAbsolutePath());
			} else {
				previousState = listener.onRetrieveDownloadState(task, targetFileName);
				// The second step is basic validation - Previous did not break
				// and we can use it.
				if (null == previousState) {
					logD("Resume impossible - no information returned from the user");
				} else {
					// The actual 'has been downloaded' check.
					if (tempFile.length() != previousState.bytesDownloaded) {
						logD("Resume impossible - downloaded size mismatch, expected size = "
								+ previousState.bytesDownloaded
								+ ", actual = " + tempFile.length());
					} else {
						// Check the original URL.
						if (!strPageURL.equals(previousState.originalURL)) {
							logD("Resume impossible - download url mismatch, original url = "
									+ previousState.originalURL
									+ ", current = "
									+ strPageURL);
						} else {
							// Check the total size.
							if (currentState.bytesTotal != previousState.bytesTotal) {
								logD("Resume impossible - total size mismatch, original size = "
										+ previousState.bytesTotal
										+ ", current = "
										+ currentState.bytesTotal);
							} else {
								// The last and most important check - Last
								// modified date. If it has changed, no resume since
								// the file has changed.
								if (!currentState.lastModified
										.equals(previousState.lastModified)) {
									// Changed.
									logD("Resume impossible - modify date mismatch, "
											+ "original = "
											+ previousState.lastModified
											+ " , current = "
											+ currentState.lastModified);
								} else {
									bReturnValue = true;
									logD("Resume possible");
								}
							}
						}
					}
				}
			}
			return bReturnValue;

		}

		/**
		 * On a fresh download the zero-byte state is stored before the temp file is truncated. On
		 * resume, currentState becomes the object the listener returned, so later chunk updates
		 * modify that same object.
		 */
		private boolean prepareToDownload(boolean isResumeEnabled) {
			boolean bReturnValue = false;
			HttpDownloadTaskListener listener = (HttpDownloadTaskListener) task.listener;
			if (!isResumeEnabled) {
				// We don't have a previous download operation for the details in
				// question. Notify the user regarding the new information.
				listener.onStoreDownloadState(task, targetFileName, currentState);
				// Since we have no ranges to handle, the header value can
				// remain empty.
				rangeHeaderValue = "";
			} else {
				// Resume. Continue from the previous state and request the
				// remaining range.
				currentState = previousState;
				// For example, 4000 of 10000 bytes already downloaded requests the span 4000-9999,
				// with the last position inclusive.
				rangeHeaderValue = String.format(CONTENT_RANGE_FORMAT, Integer
						.toString(currentState.bytesDownloaded), Integer
						.toString(currentState.bytesTotal - 1));
				logD("Range header =  " + rangeHeaderValue);
			}
			// For example, 10000 - 4000 = 6000 bytes. A fresh download needs the full total.
			long iBytesNeeded = currentState.bytesTotal
					- currentState.bytesDownloaded;
			if (!listener.onIsStorageAvailable(task, iBytesNeeded)) {
				notifyError(HttpListener.NMReturnCodeEnum.STORAGE_SPACE_ERROR.getCode(),
						"Not enough storage available to download "
								+ iBytesNeeded + " bytes");
			} else {
				// Open the temporary file for outputting the download result.
				try {
					// Append exactly when resuming. Otherwise any existing temp file is truncated.
					FileOutputStream fos = new FileOutputStream(tempFile,
							isResumeEnabled);
					// Create the buffered stream for writing.
					bufferedOutputStream = new BufferedOutputStream(fos);
					// Done and no exception thrown.
					bReturnValue = true;
				} catch (Exception e) {
					// The file could not be opened (For example a
					// SecurityException or a FileNotFoundException).
					notifyError(HttpListener.NMReturnCodeEnum.IO_ERROR.getCode(),
							"Can't create " + tempFile.getAbsolutePath()
									+ ": " + e.getMessage());
				}
			}
			return bReturnValue;
		}

		/**
		 * HTTP download-file operation.
		 * 
		 * @throws IOException
		 * @throws ClientProtocolException
		 */
		private void downloadFile() throws ClientProtocolException,
				IOException {

			String strPageURL = this.task.url;
			// Set the get request and the range header (Can be empty if no
			// resume is required).
			this.httpGet = new HttpGet(strPageURL);
			this.httpGet.addHeader(HttpHeaders.RANGE, rangeHeaderValue);
			HttpResponse response = this.httpClient.execute(httpGet);
			int iStatusCode = response.getStatusLine().getStatusCode();

			// Both full (200) and partial (206) responses are accepted.
			if (iStatusCode != HttpListener.NMReturnCodeEnum.HTTP_OK.getCode()
					&& iStatusCode != HttpListener.NMReturnCodeEnum.HTTP_PARTIAL_CONTENT.getCode()) {
				notifyError(iStatusCode,
						"Invalid status code, URL = " + strPageURL
								+ " Status Code = "
								+ iStatusCode);
			} else {
				HttpEntity entity = response.getEntity();
				if (null == entity) {
					// Not good either.
					notifyError(iStatusCode, "Empty entity, url = "
							+ strPageURL);
				} else {
					// Prepare for the client to receive content in chunks.
					this.progressInterval = (int) (currentState.bytesTotal
							* ((HttpDownloadTask) this.task).progressIntervalPct);
					InputStream inputStream = entity.getContent();
					// getContentLength is negative when the length is unknown.
					StreamingResult result = this.readStreamInChunks(inputStream,
							(int) entity.getContentLength());

					switch (result) {
					case Succeeded:
						// Locally close the file stream.
						this.bufferedOutputStream.close();
						this.bufferedOutputStream = null;
						// Check that the downloaded size matches the total
						// size.
						if (currentState.bytesDownloaded != currentState.bytesTotal) {
							notifyError(HttpListener.NMReturnCodeEnum.VALIDATION_ERROR.getCode(),
									"Invalid download size - BytesDownloaded != BytesTotal "
											+ currentState.bytesDownloaded
											+ " "
											+ currentState.bytesTotal);
							break;
						}
						// Remove the stored download state.
						HttpDownloadTaskListener listener = (HttpDownloadTaskListener) this.task.listener;
						// The state is removed before the move. If the move fails, the next run
						// finds no stored state and starts over.
						listener.onRemoveDownloadState(task, targetFileName);
						String targetPath = ((HttpDownloadTask) this.task).targetPath;
						// Move the temp data to the target file.		
						if(this.moveFile(this.tempFile, new File(targetPath)) == false){
							notifyError(HttpListener.NMReturnCodeEnum.IO_ERROR.getCode(),
									"Failed to move file from "
											+ tempFile.getAbsolutePath()
											+ " to " + targetPath);
							
						}else{
							// Let the world know that we've succeeded.
							listener.onSuccess(task, response
									.getStatusLine().getStatusCode());
						}
						break;	
					case Failed:
						notifyError(HttpListener.NMReturnCodeEnum.NETWORK_ERROR.getCode(),
								"Task failed");
						break;
					case Canceled:
						notifyError(HttpListener.NMReturnCodeEnum.CANCELED.getCode(),
								"Task canceled");
						break;
					default:
						notifyError(HttpListener.NMReturnCodeEnum.UNKWOWN.getCode(), "Task error");
						break;
					}

				}
			}

		}

		/**
		 * HTTP download specific - The handling of on-chunk receipt will store
		 * the additional bytes received (Received per buffer filled). It will
		 * then notify the client based on the notifications configuration as
		 * declared in the task parameters (Percentage of the entire content
		 * length).
		 * 
		 * @param bytesCurrentBuffer
		 *            - Buffer received on data arrival.
		 * @param iChunkLength
		 *            - Number of valid bytes in the buffer.
		 * @return boolean - True if processing succeeded (No exception was
		 *         thrown). False otherwise (Will lead to operation ending with
		 *         an error).
		 */
		@Override
		protected boolean onChunk(byte[] bytesCurrentBuffer, int iChunkLength) {

			// The write and flush come before the count update and store, so the stored count
			// never exceeds the bytes on disk.
			boolean bRetValue = true;
			// Update the current length we have received.
			int iBytesDownloaded = currentState.bytesDownloaded
					+ iChunkLength;
			HttpDownloadTaskListener listener = (HttpDownloadTaskListener) this.task.listener;
			try {
				this.bufferedOutputStream.write(bytesCurrentBuffer, 0,
						iChunkLength);
				this.bufferedOutputStream.flush();
				currentState.bytesDownloaded = iBytesDownloaded;
				// Notify the client regarding the new info.
				listener.onStoreDownloadState(task, targetFileName,
						currentState);
				this.unNotifiedBytes += iChunkLength;
				// Strictly greater. With a 500-byte interval and 300-byte chunks, a report follows
				// every second chunk. A 0 interval reports every chunk.
				if (this.unNotifiedBytes > this.progressInterval) {
					listener.onProgress(task, iBytesDownloaded, currentState.bytesTotal);
					this.unNotifiedBytes = 0;
				}
			} catch (IOException e) {
				// The file may have been written to - However since we did
				// not update the info structure and store it, we check the
				// real available size and update to it.
				int iDownloadedSizeAfter = (int) this.tempFile.length();

				if (iDownloadedSizeAfter != currentState.bytesDownloaded) {
					currentState.bytesDownloaded = iDownloadedSizeAfter;
					// Notify the client regarding the new info.
					listener.onStoreDownloadState(task, targetFileName,
							currentState);
				}

				logE("Exception thrown");
				Logger.e(TAG, "error downloading chunk", e);
				// False ends the streaming with a failed result.
				bRetValue = false;
			}

			return bRetValue;
		}
		
		/**
		 * Copies, then deletes the source, which also works across file systems. The destination
		 * is truncated first. The delete result is ignored, so true is returned even if the source
		 * remains.
		 */
		private boolean moveFile(File source, File destination){
	        boolean bReturn = false;

	        try (FileInputStream in = new FileInputStream(source);
	                FileOutputStream out = new FileOutputStream(destination)) {
	            int nLength;
	            byte[] buf = new byte[1024];

	            while (true) {
	                nLength = in.read(buf);
	                if (nLength <= 0) {
	                    break;
	                }
	                out.write(buf, 0, nLength);
	            }

	            in.close();
	            out.close();

	            source.delete();
	            bReturn = true;
	        } 
	        catch (IOException e) {
	        	Logger.e(TAG, "error moving file", e);
	        }

	        return bReturn;
	    }

		/**
		 * Fields are nulled, so a repeated call does nothing. Close errors are swallowed.
		 */
		private void terminate() {

			// Release the requests.
			if (null != this.httpGet) {
				this.httpGet.abort();
				this.httpGet = null;
			}

			if (null != this.httpHead) {
				this.httpHead.abort();
				this.httpHead = null;
			}
			// If the buffered output stream is still opened, close also.
			if (null != this.bufferedOutputStream) {
				try {
					this.bufferedOutputStream.close();
				} catch (IOException e) {
					// Self termination is taking place - No need to report on
					// this error.
				}

				this.bufferedOutputStream = null;
			}

		}

		/**
		 * HTTP headers used by the download worker.
		 */
		public final class HttpHeaders {

			/**
			 * Http header used to describe the length of the content sent over.
			 */
			public static final String CONTENT_LENGTH = "Content-Length";

			/**
			 * Header carrying the range of the bytes requested.
			 */
			public static final String RANGE = "Range";

			/**
			 * Last modified date of the file in question.
			 */
			public static final String LAST_MODIFIED = "Last-Modified";

		}

	}

	
	
	/**
	 * Specific members of the HTTP operation.
	 */
	public final String targetPath;

	public final String workingDirectory;

	/**
	 * Fraction of the total size, not a percent: 0.05 reports about every 5%.
	 */
	public float progressIntervalPct = (float) 0.05;

	/**
	 * targetPath must be non-empty. workingDirectory only has to be non-null.
	 */
	public HttpDownloadTask(String url, String targetPath,
			String workingDirectory, HttpDownloadTaskListener listener) {
		super(url, listener);
		if (null == targetPath || targetPath.isEmpty()) {
			throw new IllegalArgumentException(
					"null targetPath passed to HttpDownloadTask");
		}

		if (null == workingDirectory) {
			throw new IllegalArgumentException(
					"null strWorkingDirectory passed to HttpDownloadTask");
		}

		this.targetPath = targetPath;
		this.workingDirectory = workingDirectory;
	}

	@Override
	protected HttpWorker newWorker() {
		return new HttpDownloadTaskWorker(this);
	}

}
