/*
 * Runs book cover and content downloads on a fixed-size thread pool whose queue takes covers ahead
 * of content. Callers pass groups of Book objects that share one download. The first book decides
 * whether a download is needed and supplies the URL and paths. Every book in the group has its
 * flags updated and a refresh message posted. Each pool task only hands an HttpDownloadTask to
 * ApiAgent.booksNetManager, whose listener callbacks then update flags and post messages. Static
 * helpers remove the downloaded content directory.
 */
package com.syvozo.android.net;

import com.syvozo.android.TbxApplication;
import com.syvozo.android.TbxMessage;
import com.syvozo.android.model.UserAgent;
import com.syvozo.android.network.HttpTask;
import com.syvozo.android.network.impl.HttpDownloadTask;
import com.syvozo.android.stats.Stats;
import com.syvozo.android.utils.Logger;
import com.syvozo.api.Book;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadManager extends ThreadPoolExecutor {
	private static final String TAG = "->DownloadManager";

	/**
	 * Larger numbers leave the queue first, so covers (20) are taken before content (10).
	 */
	private static final int CONTENT_DOWNLOAD_PRIORITY = 10;
	private static final int COVER_DOWNLOAD_PRIORITY = 20;

	/**
	 * Core and maximum size are equal, so the pool stays at poolSize. The priority queue starts
	 * with 50 slots but grows without bound, so execute is not refused for capacity. Its
	 * comparator casts, so every queued Runnable must be a DownloadTask.
	 */
	public DownloadManager(int poolSize) {
		super(poolSize, poolSize, 60,
				TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(50,
				new Comparator<Runnable>() {
					@Override
					public int compare(Runnable r1, Runnable r2) {
						return ((DownloadTask
								<?>) r1).compareTo((DownloadTask<?>) r2);
					}
				}
		));
	}

	/**
	 * The whole list is passed on so every copy is notified. An empty list fails at books.get(0).
	 */
	protected <T> DownloadTask<T> newTaskFor(DownloadType dlType, final ArrayList<Book> books) {
		Logger.d(TAG, "Launching new Task For " + dlType.name() + " " + books.get(0).title);
		if (dlType == DownloadType.CoverImageFile) {
			return new DownloadCoverTask<T>(books.get(0), books);
		} else {
			return new DownloadContentTask<T>(books.get(0), books);
		}
	}

	public void downloadIfNeeded(final Map<Long, ArrayList<Book>> books) {
		downloadIfNeeded(DownloadType.CoverImageFile, books);
		downloadIfNeeded(DownloadType.ContentFile, books);
	}

	/**
	 * Decides from the first book only. Content is fetched when the book is corrupted, or when it
	 * is neither on disk nor downloading. For example, available and corrupted gives true, while
	 * downloading and not corrupted gives false.
	 */
	public void downloadIfNeeded(DownloadType dlType, final ArrayList<Book> books) {
		boolean taskNeeded = false;
		Book muContent = books.get(0);

		// cover image download
		if (dlType == DownloadType.CoverImageFile) {
			if(muContent.isCoverAvailable())
				taskNeeded = false;
			else
				taskNeeded = true;
		}

		// handle the tbx download
		else if (dlType == DownloadType.ContentFile) {
			if ((muContent.isTbxAvailable()  || muContent.isDownloading) && !muContent.isCorrupted)
				taskNeeded = false;
			else
				taskNeeded = true;

			if (taskNeeded) {

				// The damaged file is deleted and the flag cleared on all copies, so the new
				// download does not start out marked corrupted.
				if (muContent.isCorrupted) {
					muContent.deleteFile();
					for(Book m : books)
						m.isCorrupted = false;	// it's no longer corrupted at least not yet .. it's deleted now.
				}


				// Marking every copy as downloading before queueing makes a repeat call skip this
				// group until a listener clears the flag.
				for(Book m : books) {
					m.isDownloading = true;
					TbxApplication.postMessage(TbxMessage.RefreshContent, m);
				}
			}
		}

		if (taskNeeded) {
			submitTask(dlType, books);
		}
	}

	/**
	 * Uses execute rather than submit, because submit would wrap the task in a plain FutureTask
	 * that the queue's comparator cannot cast.
	 */
	private void submitTask(DownloadType dlType, final ArrayList<Book> books) {
		execute(newTaskFor(dlType, books));
	}

	public void downloadIfNeeded(DownloadType dlType, final Map<Long, ArrayList<Book>> contents) {
		for (ArrayList<Book> books : contents.values())
			downloadIfNeeded(dlType, books);
	}

	/**
	 * Stops accepting tasks, lets queued ones finish and blocks for up to one day. An interrupt
	 * ends the wait without being reported.
	 */
	public void stop() {
		shutdown();
		try {
			awaitTermination(1, TimeUnit.DAYS);
		} catch (InterruptedException ignored) {
		}
	}

	public static void deleteBooks() {
		String booksPath = (TbxApplication.getAppPath("content/"));
		File dir = new File(booksPath);
		deleteRecursive(dir);
	}

	/**
	 * Children are removed depth-first, so each subdirectory is empty by the time it is deleted. A
	 * directory passed in is emptied but kept, while a plain file is deleted.
	 */
	private static void deleteRecursive(File fileOrDirectory) {

		if (fileOrDirectory.isDirectory()) {

			for (File child : fileOrDirectory.listFiles()) {

				deleteRecursive(child);
				child.delete();
			}
		} else
			fileOrDirectory.delete();
	}

	/**
	 * Only forwards to booksNetManager; this pool keeps running.
	 */
	public void stopAndClean() {
		Logger.i(TAG, "Was asked to stop. Stopping");
		ApiAgent.booksNetManager.stopAndClean();
	}

    /**
     * A FutureTask with a null result that carries a fixed priority for the pool's queue.
     */
    private static class DownloadTask<T> extends FutureTask<T> implements Comparable<DownloadTask<?>> {
    	public final int priority;

    	public DownloadTask(int priority, Runnable runnable) {
    		super(runnable, null);
    		this.priority = priority;
    	}

    	@Override
    	public int compareTo(DownloadTask<?> another) {
    		// Subtracting in reverse puts the higher priority first. With this=20 and another=10
    		// the difference is -10, mapped to -1, so the cover task leaves the queue first.
    		int diff = another.priority - priority;
    		return (diff == 0) ? 0 : (diff < 0) ? -1 : 1;
    	}
    }

    static class DownloadContentTask<T> extends DownloadTask<T> {
    	public DownloadContentTask(final Book book, final ArrayList<Book> notifiedBooks) {
    		super(CONTENT_DOWNLOAD_PRIORITY, new Runnable() {
    			public void run() {
                    Logger.v(TAG, Thread.currentThread().getName() + " Getting book " + book.title);
                    // The pool thread only hands the transfer over; its outcome arrives through
                    // the listener below.
                    ApiAgent.booksNetManager.submitTask(new HttpDownloadTask
                            (book.getBookURL(), book.getBookFilePath(),
                            book.getTempDownloadPath(),
                            new HttpDownloadTask.HttpDownloadTaskListener() {
                                @Override
                                public void onTaskStarted(HttpTask task) {
                                    Stats.reportView("Android: Download books");
                                    Stats.reportEvent("Library", "Started Download book", UserAgent.user.email, 1L);
                                }

                                @Override
                                public void onError(HttpTask task, int errorCode, String errorMsg) {
                                    Logger.w(TAG, "Error downloading book: " + book.getBookURL()
                                            + " : " + errorMsg);
                                    Stats.reportView("Android: Download books");
                                    Stats.reportEvent("Library", "Failed Download book", UserAgent.user.email, 1L);
                                    // Marking each copy corrupted and not downloading makes the
                                    // next downloadIfNeeded call delete the file and fetch it
                                    // again.
                                    for (Book book : notifiedBooks) {
                                        book.isCorrupted = true;
                                        book.isDownloading = false;
                                        TbxApplication.postMessage(TbxMessage.RefreshContent, book);
                                    }
                                }

                                @Override
                                public void onSuccess(HttpTask task, int code) {
                                    // Clears the in-flight flag set in downloadIfNeeded, then
                                    // posts the end message and a refresh for each copy. Stats are
                                    // reported once per copy.
                                    for (Book book : notifiedBooks) {
                                        book.isDownloading = false;
                                        TbxApplication.postMessage(TbxMessage.DownloadContentEnded, book);
                                        TbxApplication.postMessage(TbxMessage.RefreshContent, book);
                                        Stats.reportView("Android: Download books");
                                        Stats.reportEvent("Library", "Finished Download book", UserAgent.user.email, 1L);
                                        Logger.v(TAG, "Finished download book:" + book.title);
                                    }
                                }

                                @Override
                                public void onProgress(HttpTask task, int iBytesDownloaded, int iBytesTotal) {
                                    super.onProgress(task, iBytesDownloaded, iBytesTotal);
                                }
                            }));
                }
            });
        }
    }

    static class DownloadCoverTask<T> extends DownloadTask<T> {
        public DownloadCoverTask(final Book book, final ArrayList<Book> notifiedBooks) {
            super(COVER_DOWNLOAD_PRIORITY, new Runnable() {
                public void run() {
                    Logger.v(TAG, Thread.currentThread().getName() + " Getting cover of book " + book.title);
                    ApiAgent.booksNetManager.submitTask(new HttpDownloadTask(
                            book.getCoverImageUrl(), book.getCoverImagePath(),
                            book.getTempDownloadPath(),
                            new HttpDownloadTask.HttpDownloadTaskListener() {
                                @Override
                                public void onError(HttpTask task, int errorCode, String errorMsg) {
                                    Logger.w(TAG, "Error downloading cover of book " +
                                            book.getCoverImageUrl() + " : " + errorMsg);
                                }

                                @Override
                                public void onSuccess(HttpTask task, int code) {
                                    for (Book book : notifiedBooks) {
                                        book.setCoverAvailable(true);
                                        TbxApplication.postMessage(TbxMessage.RefreshContent, book);
                                    }
                                }
                            }));
                }
            });
        }
    }

    private enum DownloadType {CoverImageFile, ContentFile}
}
