/*
 * Holds the settings for one request (URL, callback, timeouts in milliseconds, read-buffer size)
 * and creates the worker that carries it out. NetManager stores itself in netManager before the
 * worker runs, because the worker reads the client type, cookie store and logging through it.
 */
package com.syvozo.android.network;

public abstract class HttpTask  {
    public final String url;
    public final HttpListener listener;
    public int connectionTimeout = 30 * 1000;
    public int socketTimeout = 30 * 1000;
    public int chunkSize = 1024;	// reading data in chunks of this size

    public Object data = null;		// user data
    protected NetManager netManager;

    /**
     * Rejecting a null or empty url and a null listener here lets workers use both without checks.
     */
    protected HttpTask(String url, HttpListener listener)
    {
        if (url == null || url.isEmpty())
            throw new IllegalArgumentException("null url passed to HttpTask");
        if (listener == null)
            throw new IllegalArgumentException("null listener passed to HttpTask");
        this.url = url;
        this.listener = listener;

    }
    protected abstract HttpWorker newWorker();
}
