/*
 * Runs HTTP tasks on a fixed-size thread pool and serves as the shared context their workers read:
 * client type, cookie store, error-logging switch and log listener. submitTask queues work
 * asynchronously; performTask and the performHttpGet/performHttpPost helpers block the caller
 * until the worker ends; performTaskDirect runs it on the caller's thread. Queued and running
 * futures are tracked with their tasks in map, and afterExecute removes an entry when its run
 * ends. All log calls route through one optional listener and are dropped when none is set.
 */
package com.syvozo.android.network;

import com.syvozo.android.network.impl.HttpGetTask;
import com.syvozo.android.network.impl.HttpPostTask;

import java.util.Hashtable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;

public class NetManager extends ThreadPoolExecutor { 
	public enum LogSeverity
	{
		Warning,
		Info,
		Debug,
		Error,
		Verbose
	}
	public enum NMClientType
	{
		Default,
		Gzip,
		SoftSsl
	}

	public interface OnLogListener {
		void onLog(LogSeverity severity, String msg);
	}


	/**
	 * Keyed by the Future that submit returns, which is the same object the pool later passes to
	 * afterExecute and keeps in its queue, so remove and removeAll match.
	 */
	private Hashtable<Future<?>, HttpTask> map = new Hashtable<Future<?>, HttpTask>();
	private boolean logErrors = true;
	/**
	 * Workers default to the Gzip client unless setClientType is called.
	 */
	private NMClientType clientType = NMClientType.Gzip;
	private CookieStore cookieStore;
	private OnLogListener logListener;
	
	public NetManager(int maxThreads)
	{
		// Core and maximum size are equal and the queue is unbounded, so at most maxThreads tasks
		// run at once and the rest wait in the queue; the 120-second keep-alive does not retire
		// core threads.
		super(maxThreads, maxThreads, 120, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		cookieStore = new BasicCookieStore();
	}
	
	/**
	 * Drops only queued work and its map entries. Running tasks continue and the pool stays open.
	 */
	public void stopAndClean() {
		// Entries must be removed before the queue is cleared, since the queue contents are what
		// identify them.
		map.keySet().removeAll(getQueue());
		getQueue().clear();
	}

    /**
     * The proxy is attached to this worker only; once waitForAll has called shutdown, submit
     * rejects further tasks.
     */
    public void submitTask(HttpTask task, HttpHost proxy)
	{
		task.netManager = this;
		HttpWorker worker = task.newWorker();
		worker.setProxy(proxy);
		Future<?> f = submit(worker);
		map.put(f, task);
		// A task that already ended had its entry removed by afterExecute before this put.
		if (f.isDone())
			map.remove(f);
	}

	public void submitTask(HttpTask task)
	{
		submitTask(task, null);
	}

	/**
	 * Blocks until the worker ends and returns true even when the listener received onError; false
	 * means get failed, for example because work() threw or the wait was interrupted. Called from
	 * a pool thread while every thread is busy, it waits on a worker that has no free thread to
	 * run on.
	 */
	public boolean performTask(HttpTask task)
	{
		task.netManager = this;
		try {
			Future f = submit(task.newWorker());
			f.get();
			return true;
		}
		catch(Exception e)
		{
			logE(e.getMessage());
		}
		return false;
	}

    /**
     * Runs on the caller's thread and bypasses the pool, so afterExecute and map are not involved.
     */
    public void performTaskDirect(HttpTask task)
    {
        task.netManager = this;
        task.newWorker().run();
    }

	/**
	 * After shutdown, already queued tasks still run, no new ones are accepted, and the call
	 * returns when all end or after one day.
	 */
	public void waitForAll() {
		shutdown();
		try {
			awaitTermination(1, TimeUnit.DAYS);
		} catch (InterruptedException e) {
			logE(e.getMessage());
		}
	}
	
	public CookieStore getCookieStore() { return cookieStore; }
	public boolean isLogErrors() { return logErrors; }
	public void setLogErrors(boolean val) { logErrors = val; }
    @Override
    protected void afterExecute(Runnable r, Throwable t)
	{
		// r is the Future created by submit, so this drops the map entry for a task whose run has
		// ended, whether it completed or threw.
		map.remove(r);
		super.afterExecute(r, t);
	}
    /**
     * Counts threads currently running a task; queued tasks do not count.
     */
    public boolean isActive()
	{
		return getActiveCount() > 0;	
	}
	
	public NMClientType getClientType() { return clientType; }
	public void setClientType(NMClientType type) { 
		clientType = type; 
	}

	public OnLogListener getLogListener() { return logListener; }
	public void setLogListener(OnLogListener l) { 
		logListener = l; 
	}
	/**
	 * Every logX helper and every worker log call ends here.
	 */
	public void log(LogSeverity sev, String msg) {
		if (logListener != null)
			logListener.onLog(sev, msg);
	}
	public void logW(String msg) { 
		log(LogSeverity.Warning, msg);
	}
	public void logI(String msg) {
		log(LogSeverity.Info, msg);
	}
	public void logD(String msg) {
		log(LogSeverity.Debug, msg);
	}
	public void logE(String msg) {
		log(LogSeverity.Error, msg);
	}
	public void logV(String msg) {
		log(LogSeverity.Verbose, msg);
	}
	
	/**
	 * The constructor is private, so only NetManager builds results; isSuccess is decided by
	 * errorCode alone, not by response.
	 */
	public class HttpResult {
		public final byte[] response;
		public final Integer errorCode;
		public final String errorMsg;
		public boolean isSuccess() { return errorCode == null; }
		private HttpResult(byte[] response, Integer errorCode, String errorMsg) {
			this.response = response;
			this.errorCode = errorCode;
			this.errorMsg = errorMsg;
		}
	}
	/**
	 * Collects the outcome reported by the worker so the blocking helpers can return it after
	 * performTask finishes.
	 */
	private class HttpTaskListenerEx extends HttpPostTask.HttpPostListener {
		private byte[] response = null;
		private Integer errorCode = null;
		private String errorMsg = null;
		
		@Override
		public void onError(HttpTask task, int errCode, String errorMsg) {
			this.errorCode = errCode;
			this.errorMsg = errorMsg;
		}

		@Override
		public void onSuccess(HttpTask task, byte[] content) {
			this.response = content;
		}
	}
	/**
	 * When performTask fails, the result carries -1 from UNKWOWN and "Task failed"; otherwise it
	 * carries whatever the listener recorded, with errorCode null unless onError was called.
	 */
	public HttpResult performHttpPost(String url, String postData, Header[] headers) {
		HttpTaskListenerEx listener = new HttpTaskListenerEx();
		HttpPostTask task = new HttpPostTask(url, postData, listener);
		// A null headers argument leaves the task's own default headers unchanged.
		if (headers != null)
			task.headers = headers;
		if (!performTask(task))
			return new HttpResult(null, HttpListener.NMReturnCodeEnum.UNKWOWN.getCode(), "Task failed");
		return new HttpResult(listener.response, listener.errorCode, listener.errorMsg); 
	}
	public HttpResult performHttpPost(String url, String postData) {
		return performHttpPost(url, postData, null);
	}
	/**
	 * Mirrors performHttpPost with a GET task and the same result rules.
	 */
	public HttpResult performHttpGet(String url, Header[] headers) {
		HttpTaskListenerEx listener = new HttpTaskListenerEx();
		HttpGetTask task = new HttpGetTask(url, listener);
		if (headers != null)
			task.headers = headers;
		if (!performTask(task))
			return new HttpResult(null, HttpListener.NMReturnCodeEnum.UNKWOWN.getCode(), "Task failed");
		return new HttpResult(listener.response, listener.errorCode, listener.errorMsg); 
	}
	public HttpResult performHttpGet(String url) {
		return performHttpGet(url, null);
	}	
}
