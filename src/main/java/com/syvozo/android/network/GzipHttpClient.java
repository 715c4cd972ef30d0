package com.syvozo.android.network;

import org.apache.http.impl.client.ContentEncodingHttpClient;
import org.apache.http.params.HttpParams;

/**
 * The default client of {@link HttpWorker}: a DefaultHttpClient that asks for gzip/deflate and
 * inflates encoded responses (their content length is then unknown, -1). Responses that are not
 * encoded, such as ranged book downloads, are left as they are.
 */
@SuppressWarnings("deprecation")
public class GzipHttpClient extends ContentEncodingHttpClient {

	public GzipHttpClient(HttpParams params) {
		super(params);
	}
}
