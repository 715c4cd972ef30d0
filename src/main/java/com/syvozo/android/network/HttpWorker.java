/*
 * Runs one HttpTask on whatever thread calls run, normally a NetManager pool thread. run announces
 * the start, builds an HttpClient from the task's timeouts, the optional proxy and the manager's
 * client type and cookie store, then hands control to the subclass's work() and announces the
 * finish. Subclasses use notifyError to report failures and readStreamInChunks to pull a response
 * body through onChunk.
 */
package com.syvozo.android.network;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public abstract class HttpWorker implements Runnable {
    public enum StreamingResult
    {
        Succeeded,
        Failed,
        Canceled
    }


    public final HttpTask task;
    /**
     * Optional; set by NetManager.submitTask before the worker is queued, and left null by
     * performTask and performTaskDirect.
     */
    private HttpHost proxy;
    /**
     * Only valid while work() runs; run sets it before work() and clears it afterwards.
     */
    protected HttpClient httpClient;

    protected HttpWorker(HttpTask task) {
        if (task == null)
            throw new IllegalArgumentException("null task passed to HttpTaskWorker");
        this.task = task;
    }

    public void setProxy(HttpHost proxy) {
        this.proxy = proxy;
    }

    @Override
    public void run() {
        task.listener.onTaskStarted(task);

        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, task.connectionTimeout);
        HttpConnectionParams.setSoTimeout(httpParameters, task.socketTimeout);
        if (proxy != null)
            httpParameters.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);

        // task.netManager must already be set, which each NetManager entry point does before this
        // runs.
        switch(task.netManager.getClientType())
        {
            case SoftSsl:
                httpClient = newSoftSslHttpClient(httpParameters, true, false);
                break;
            case Gzip:
                httpClient = new GzipHttpClient(httpParameters);
                break;
            default:
                httpClient = new DefaultHttpClient(httpParameters);
                break;
        }
        ((DefaultHttpClient)httpClient).setCookieStore(task.netManager.getCookieStore());

        // On this branch onError is sent and onTaskFinished is not.
        if (httpClient == null)
        {
            notifyError(HttpListener.NMReturnCodeEnum.OUT_OF_MEMORY.getCode(), "Failed to create http client");
        }
        else
        {
            work();
            httpClient = null;
            task.listener.onTaskFinished(task);
        }
    }

    /**
     * Both flags are ignored; the result is a plain DefaultHttpClient built from the given
     * parameters.
     */
    private HttpClient newSoftSslHttpClient(HttpParams httpParameters, boolean hostValidation, boolean certValidation) {
        return new DefaultHttpClient(httpParameters);
    }

    /**
     * Performs the request with httpClient and reports results to task.listener; exceptions thrown
     * here propagate out of run and skip onTaskFinished.
     */
    protected abstract void work();

    /**
     * Logs the message through the manager only when isLogErrors() is true, but always forwards
     * the code and message to the listener.
     */
    final protected void notifyError(int errCode, String errorMsg)
    {
        if (task.netManager.isLogErrors())
            logE(errorMsg);
        task.listener.onError(task, errCode, errorMsg);
    }

    protected void logW(String msg) {
        task.netManager.logW(msg);
    }
    protected void logI(String msg) {
        task.netManager.logI(msg);
    }
    protected void logD(String msg) {
        task.netManager.logD(msg);
    }
    protected void logE(String msg) {
        task.netManager.logE(msg);
    }

    /**
     * Returns Succeeded, Failed or Canceled and closes the stream in every case, including the
     * early return for an empty body; an IOException from close itself still propagates.
     */
    final protected StreamingResult readStreamInChunks(InputStream stream, int contentLength) throws IOException
    {
        StreamingResult result = StreamingResult.Succeeded;

        try
        {
            if (contentLength == 0)
            {
                logD("Content-length 0, not reading anything from stream");
                return result;
            }

            // the buffer never exceeds the chunk size nor a known content-length
            int bufLen = task.chunkSize;
            // Example: chunkSize 1024 with contentLength 300 gives a 300-byte buffer;
            // contentLength 5000 or -1 (unknown) keeps 1024.
            if (contentLength>0 && contentLength<bufLen)
                bufLen = contentLength; // no sense reading more than that
            byte[] buffer = new byte[bufLen];

            int readed;
            // The loop ends when read returns -1 at end of stream; each pass hands only the first
            // readed bytes of the reused buffer to onChunk.
            while((readed=stream.read(buffer))>0)
            {
                if (!onChunk(buffer, readed))
                {
                    logE("readStreamInChunks() failed when reading onChunk()");
                    result = StreamingResult.Failed;
                    break;
                }

                // canceled ?
                if (Thread.currentThread().isInterrupted()) {
                    // The interrupt flag is checked only between chunks and is left set, so a
                    // blocked read is not cut short here.
                    logD("readStreamInChunks() interrupted");
                    result = StreamingResult.Canceled;
                    break;
                }

            }
        }
        catch(IOException e)
        {
            // An IOException during reading turns the result into Failed unless cancellation was
            // already recorded.
            if (result != StreamingResult.Canceled)
                result = StreamingResult.Failed;
        }
        finally
        {
            stream.close();
        }
        return result;
    }

    /**
     * The default rejects every chunk, so a subclass that streams must override it or
     * readStreamInChunks returns Failed after the first read.
     */
    protected boolean onChunk(byte[] chunk, int readedInChunk)
    {
        return false;
    }

}
