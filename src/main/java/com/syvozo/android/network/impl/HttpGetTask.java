package com.syvozo.android.network.impl;

import com.syvozo.android.network.HttpListener;
import com.syvozo.android.network.HttpTask;
import com.syvozo.android.network.HttpWorker;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.util.ByteArrayBuffer;

/**
 * HTTP Get task http get tasks are used to download files into memory. Please
 * note that unlike the download task, this will download the content in its
 * entirety into memory.
 */
public class HttpGetTask extends HttpTask {

	/**
	 * HTTP get task worker.
	 */
	static protected class HttpGetWorker extends HttpWorker {
		
		/**
		 * Upper bound for the initial capacity of the response buffer. The
		 * buffer grows beyond it as data actually arrives.
		 */
		private static final int MAX_INITIAL_BUFFER_CAPACITY = 64 * 1024;

		/**
		 * The get operation in itself.
		 */
		private HttpGet httpGet;

		private ByteArrayBuffer responseBytesArray;

		/**
		 * Initialize the object's ties.
		 * 
		 * @param task
		 *            - The get task executed by this worker.
		 */
		public HttpGetWorker(HttpGetTask task) {
			super(task);
		}

		/**
		 * Kept in a field so cleanUp can abort it.
		 */
		protected HttpResponse getResponse(String url)
				throws ClientProtocolException, IOException {
			this.httpGet = new HttpGet(url);
			this.addHeaders(this.httpGet);
			return this.httpClient.execute(this.httpGet);
		}

		/**
		 * setHeaders replaces any headers already on the request. A null array leaves the request
		 * unchanged.
		 */
		protected void addHeaders(AbstractHttpMessage httpRequest) {
			Header[] headers = ((HttpGetTask) task).headers;
			if (null != headers) {
				httpRequest.setHeaders(headers);
			}
		}

		/**
		 * HTTP get operation.
		 */
		@Override
		public void work() {
			// The content type is validated before the body is read. The status code is checked
			// only after reading, so an error body can become the error message.
			try {

				String strPageURL = this.task.url;
	
				HttpResponse response = getResponse(strPageURL);
				// A null response ends the task without any report.
				if (null == response) {
					return;
				}
	
				int statusCode = response.getStatusLine().getStatusCode();
	
				String strContentType = this.extractContentType(response);
				if (null == strContentType) {
					// An error has already been reported.
					return;
				}
	
				if (!this.isExpectedContentType(strContentType)) {
					// Also here, an error has already been reported.
					return;
				}
	
				// Once the content type is validated, get the content length
				// and report on that also.
				HttpEntity entity = response.getEntity();
	
				if (null == entity) {
					// Not good either.
					notifyError(
							statusCode,
							String.format("Failed to get http entity (url = %1$s)",
									strPageURL));
				} else {
					// -1 when the length is unknown. Values above the int range wrap.
					int iContentLength = (int) entity.getContentLength();
					((HttpGetListener) this.task.listener).onResponseInfo(task, strContentType,
							iContentLength);
	
					// Open a stream to start reading the incoming data.
					// Use a byte array buffer for that matter. Its growth
					// methods are more along the lines of realistic
					// possibilities.
					responseBytesArray = new ByteArrayBuffer(Math.max(0,
							Math.min(iContentLength, MAX_INITIAL_BUFFER_CAPACITY)));
					InputStream inputStream = entity.getContent();
					StreamingResult result = this.readStreamInChunks(inputStream,
							iContentLength);
					switch (result) {
					case Succeeded:
						// An empty body is treated as an error, even with status 200.
						if (this.responseBytesArray.isEmpty()) {
							// Everything is good. But an empty reply?
							notifyError(HttpListener.NMReturnCodeEnum.NETWORK_ERROR.getCode(), "Empty response");
						} else {
							// Here we will perform a check for bad error code.
							if (statusCode != HttpListener.NMReturnCodeEnum.HTTP_OK.getCode()) {
								/**
								 * Status code error means execution context was
								 * successful but the the HTTP context returned some
								 * status error. The returned data is passed as
								 * the error message.
								 */
								notifyError(statusCode,
										new String(this.responseBytesArray
												.toByteArray()));
							} else {
								// Notify the client regarding the success.
								((HttpGetListener) this.task.listener).onSuccess(task,
										this.responseBytesArray.toByteArray());
							}
						}
						break;
					case Failed:
						notifyError(HttpListener.NMReturnCodeEnum.NETWORK_ERROR.getCode(), "Task failed");
						break;
					case Canceled:
						notifyError(HttpListener.NMReturnCodeEnum.CANCELED.getCode(), "Task canceled");
						break;
					default:
						notifyError(HttpListener.NMReturnCodeEnum.UNKWOWN.getCode(), "Task error");
						break;
					}
	
				}
			} catch (UnknownHostException e) {
				notifyError(HttpListener.NMReturnCodeEnum.HTTP_NOT_FOUND.getCode(), "Please check your Internet connection");
			} catch (ConnectTimeoutException e) {
				notifyError(HttpListener.NMReturnCodeEnum.HTTP_REQUEST_TIME_OUT.getCode(), "Something went wrong. Please try again later.");
			} catch (SocketTimeoutException e) {
				notifyError(HttpListener.NMReturnCodeEnum.HTTP_REQUEST_TIME_OUT.getCode(), "Something went wrong. Please try again later.");
			} catch (Exception e) {
				notifyError(HttpListener.NMReturnCodeEnum.NETWORK_ERROR.getCode(), "Something went wrong. Please try again later.");
				logE(e.getMessage());
			}
			
			finally {
				// Runs on every path, including the early returns above.
				this.cleanUp();
			}
			
			
		}

		/**
		 * Will describe the action to be taken when chunk was received - This will
		 * actually accumulate the data in a buffer with growing size.
		 * 
		 * @param buffer
		 *            - Buffer received on data arrival.
		 * @param chunkLength
		 *            - Number of valid bytes in the buffer.
		 * @return boolean - Always true.
		 */
		@Override
		protected boolean onChunk(byte[] buffer, int chunkLength) {
			// The buffer grows past its initial capacity as needed.
			this.responseBytesArray.append(buffer, 0, chunkLength);
			return true;
		}

		/**
		 * Exact, case-sensitive match after extraction. A null or empty expected type accepts
		 * anything.
		 */
		private boolean isExpectedContentType(String strActualContentType) {
			String contentType = ((HttpGetTask) this.task).expectedContentType;
			boolean bReturnValue = false;
			if (null == contentType || contentType.isEmpty()
					|| strActualContentType.equals(contentType)) {
				bReturnValue = true;
			} else {
				String url = this.task.url;
				notifyError(HttpListener.NMReturnCodeEnum.INVALID_CONTENT_TYPE.getCode(),
						"Content-Type mismatch, URL = " + url
								+ " retrieved content type = "
								+ strActualContentType
								+ " expected content type = " + contentType);
			}
			return bReturnValue;
		}

		private String extractContentType(HttpResponse response) {
			String strReturnValue = null;

			Header contentType = response
					.getFirstHeader(HttpHeaders.CONTENT_TYPE);

			String url = this.task.url;
			if (null == contentType) {
				notifyError(HttpListener.NMReturnCodeEnum.INVALID_CONTENT_TYPE.getCode(),
						"Null content type, URL = " + url);
			} else {
				// The content type may carry parameters, for example
				// "text/html; charset=iso-8859-1". Only the part before the
				// first ';' is kept, trimmed.
				strReturnValue = contentType.getValue();

				// With several parameters, "a/b ; x=1; y=2" keeps "a/b".
				int semicolonIndex = strReturnValue.indexOf(";");
				if (semicolonIndex != -1) {
					strReturnValue = strReturnValue.substring(0, semicolonIndex).trim();
				}

			}
			return strReturnValue;
		}

		/**
		 * httpGet is not nulled, so a second call aborts it again.
		 */
		protected void cleanUp() {
			this.responseBytesArray = null;
			
			if (null != this.httpGet) {
				this.httpGet.abort();
			}
		}

		/**
		 * HTTP headers for get operations.
		 */
		public final class HttpHeaders {
			
			/**
			 * Http header used to describe the type of the content - When
			 * defined will serve as part of the data verification.
			 */
			public static final String CONTENT_TYPE = "Content-Type";

		}

	}

	/**
	 * The listener to be used for report (Required by the get worker).
	 */
	public static abstract class HttpGetListener extends HttpListener {
		/**
		 * Called before the body is read. The length may be -1.
		 */
		public void onResponseInfo(HttpTask task, String strContentType, int iContentLength) {
			
		}

		public abstract void onSuccess(HttpTask task, byte[] incomingBytes);
	}

	/**
	 * The optional set or headers to add to the HTTP request.
	 */
	public Header[] headers;

	/**
	 * The optional expected reply content type. If not specified, any kind of
	 * content type would do.
	 */
	public String expectedContentType;

	/**
	 * By default no extra headers are sent and any content type is accepted.
	 */
	public HttpGetTask(String url, HttpGetListener listener) {
		super(url, listener);
		this.headers = null;
		this.expectedContentType = null;
	}

	@Override
	protected HttpWorker newWorker() {
		return new HttpGetWorker(this);
	}
}
