package com.syvozo.android.network.impl;

import com.syvozo.android.network.HttpListener;
import com.syvozo.android.network.HttpTask;
import com.syvozo.android.network.HttpWorker;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;

/**
 * Implementation of HttpGetTask that does a POST instead of a GET
 */

public class HttpPostTask extends HttpGetTask {
	
	/**
	 * A null postBody means the body is asked from the listener's onPostBodyNeeded when the
	 * request runs; when not null it is never empty, as the other constructor rejects empty
	 * strings.
	 */
	public final String postBody; // message body is optional and can come from the caller;
										// if caller wants to provide a very long string, it can be done via the listener
										// callback	

	public HttpPostTask(String url, HttpPostListener taskListener) {
		super(url, taskListener);
		postBody = null;	// no body was provided by the caller
							// if listener is not null, the body will be chosen via the callback
	}
	
	public HttpPostTask(String url, String bodyString, HttpPostListener taskListener) {
		super(url, taskListener);
		// An empty string is rejected along with null, so a non-null postBody always holds a
		// usable body. Use the two-argument constructor to defer the body to the listener.
		if (bodyString == null || bodyString.isEmpty())
			throw new IllegalArgumentException("null postBody passed to HttpPostTask");
		else
			postBody = bodyString;	
	}

	@Override
	protected HttpWorker newWorker() {
		// Returning the POST worker is the only change to the task flow; everything else comes
		// from HttpGetTask.
		return new HttpPostWorker(this);
	}
	
	/**
	 * Abstract class for the HttpPost-specific listener
	 * It adds the ability for the caller to supply the body of the POST operation
	 */

	public abstract static class HttpPostListener extends HttpGetTask.HttpGetListener {
		
		/**
		 * Internal class encapsulating a POST body
		 *	either as an InputStream OR a String. If both are not null, the InputStream takes precedence
		 */
		public static class HttpPostBody {
			public final InputStream bodyStream;
			public final long bodyStreamLength;
			public final String bodyAsString;
			
			/**
			 * The length is handed to InputStreamEntity as the content length; isValid requires it
			 * to be above zero.
			 */
			public HttpPostBody(InputStream stream, long length) {
				bodyStream = stream;
				bodyStreamLength = length;
				bodyAsString = null;
			}
			
			public HttpPostBody(String stringBody) {
				bodyStream = null;
				bodyStreamLength = 0;
				bodyAsString = stringBody;
			}
			
			/**
			 * A stream with length 0 or less, or an empty string, counts as invalid, and the
			 * worker then reports INVALID_PARAM instead of sending.
			 */
			public boolean isValid() {
				return (bodyStream != null && bodyStreamLength > 0) || (bodyAsString != null && !bodyAsString.isEmpty());
			}
		}
		
		/*
		 * Callback for when the caller didn't pass an explicit body string to the HttpPostTask constructor
		 */
		
		public HttpPostBody onPostBodyNeeded(HttpTask task) {
			// The default returns null, which the worker treats as invalid. A listener used
			// without an explicit body must override this.
			return null;
		}		
    	
	}
	
	/**
	 * Internal HttpPostWorker that does a POST and adds capability for a String body
	 * through StringEntity
	 * 
	 */
	
	protected static class HttpPostWorker extends HttpGetWorker {
		
		private HttpPost httpPost;
		
		public HttpPostWorker(HttpPostTask task) {
			super(task);
		}
		
		@Override
		protected HttpResponse getResponse(String url) throws ClientProtocolException, IOException {
			String strPostBody = ((HttpPostTask) this.task).postBody;
			HttpPostListener.HttpPostBody postBody;

			// if no explicit body was provided via the constructor, look for the callback
			// and ask the caller for the body
			if (strPostBody == null) {
				// get the body from the caller
				HttpPostListener listener = (HttpPostListener) task.listener;			
				postBody = listener.onPostBodyNeeded(task);
				if (postBody == null || !postBody.isValid()) {
					notifyError(HttpListener.NMReturnCodeEnum.INVALID_PARAM.getCode(), "POST body supplied by the caller is null/invalid");
					// The error has already gone to the listener through notifyError, and no
					// request is made.
					return null;
				}
			}
			else {
				postBody = new HttpPostListener.HttpPostBody(strPostBody);
			}		
		
			// Kept in a field so cleanUp can abort it.
			httpPost = new HttpPost(url);
			addHeaders(httpPost);
			
			HttpEntity entity;
			// When both a stream and a string are set, the stream is sent.
			if (postBody.bodyStream != null) {
				// stream has higher precedence
				entity = new InputStreamEntity(postBody.bodyStream, postBody.bodyStreamLength);
			}
			else {
				// UTF-8, the charset the body's Content-Md5 is computed in.
				entity = new StringEntity(postBody.bodyAsString, "UTF-8");
			}
			httpPost.setEntity(entity);
			return httpClient.execute(httpPost);
		}
		
		@Override
		protected void cleanUp() {
			super.cleanUp();
			if(httpPost != null)
				httpPost.abort();
		}
	}	
	
}
