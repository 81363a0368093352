/*
 * Runs an Android bound service that queues download items and processes them on a fixed pool of
 * worker loops. Clients call through the binder: addDownload appends to the queue,
 * addPriorityDownload puts the item at its head, and both wake the workers blocked in getItem on
 * queueLock. A worker moves the head item from downloadItems to currentDownloads, pauses in
 * checkCancellation while a cancel pass runs, then downloads the item part by part with retries
 * and reports progress, completion or failure to the registered listeners. Cancel requests run one
 * at a time on a separate single-thread executor.
 */
package com.evsanex.download;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class DownloadService extends Service
{
	private final static String LOG_TAG = DownloadService.class.getSimpleName();
	/**
	 * 32 KiB; each worker allocates one buffer and reuses it for every downloadPart call.
	 */
	private final static int BUFFER_SIZE = 32 * 1024;
	/**
	 * Both the number of worker loops started in onCreate and the pool size, so each worker holds
	 * its own pool thread.
	 */
	private final static int PARALLEL_DOWNLOADS = 20;
	/**
	 * Pending queue; a worker always takes index 0 next.
	 */
	private final List<DownloadItem> downloadItems = new CopyOnWriteArrayList<>();
	/**
	 * Items taken by a worker and not yet finished; cancel and isDownloading search here as well
	 * as in the queue.
	 */
	private final List<DownloadItem> currentDownloads = new CopyOnWriteArrayList<>();

	/**
	 * Monitor that idle workers wait on, and that guards the move from downloadItems to
	 * currentDownloads.
	 */
	private final Object queueLock = new Object();
	/**
	 * Monitor for workers paused in checkCancellation while waitForRemoving is true.
	 */
	private final Object cancelLock = new Object();
	private final ExecutorService executor = Executors.newFixedThreadPool(PARALLEL_DOWNLOADS);
	private final ExecutorService cancelExecutor = Executors.newSingleThreadExecutor();
	private final IBinder binder = new DownloadServiceBinder();
	/**
	 * True only while a cancel pass is running.
	 */
	private final AtomicBoolean waitForRemoving = new AtomicBoolean();

	private final List<IDownloadServiceListener> listeners = new CopyOnWriteArrayList<>();

	@Override
	public void onCreate()
	{
		// All worker loops start here and stay alive until onDestroy interrupts them.
		for (int i = 0; i < PARALLEL_DOWNLOADS; i++)
		{
			executor.execute(new DownloadWorker("worker " + i));
		}
	}

	@Override
	public void onDestroy()
	{
		// Interrupts the workers waiting in getItem, which then end.
		executor.shutdownNow();
		cancelExecutor.shutdownNow();
	}

	/**
	 * On a malformed URL nothing is queued and each listener gets onFailed(id) at once on the
	 * caller's thread.
	 */
	public void addDownload(String id, String url, String destination, long totalSize, boolean toZipFile, boolean unpack)
	{
		try
		{
			DownloadItem item = new DownloadItem(id, new URL(url), new File(destination), totalSize);
			item.setZipSupport(toZipFile);
			item.setUnpackZip(unpack);
			downloadItems.add(item);
			notifyDownloader();
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
			for (IDownloadServiceListener listener: listeners)
				listener.onFailed(id);
		}
	}

	/**
	 * Same as addDownload, but the item goes to index 0, so the next free worker takes it before
	 * older queued items; downloads already running are not affected.
	 */
	public void addPriorityDownload(String id, String url, String destination, long totalSize, boolean toZipFile, boolean unpack)
	{
		try
		{
			DownloadItem item = new DownloadItem(id, new URL(url), new File(destination), totalSize);
			item.setZipSupport(toZipFile);
			item.setUnpackZip(unpack);
			downloadItems.add(0, item);
			notifyDownloader();
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
			for (IDownloadServiceListener listener: listeners)
				listener.onFailed(id);
		}
	}

	/**
	 * Returns at once. Matches are made on ids ignoring case; queued matches are cancelled, closed
	 * and removed, while running matches are cancelled and closed but stay in currentDownloads
	 * until their worker removes them.
	 */
	public void cancelDownloads(final List<String> downloadIds)
	{
		cancelExecutor.execute(() -> {
			// Set before taking queueLock so that a worker which has just dequeued an item (already
			// in currentDownloads) waits in checkCancellation and does not start it during this pass.
			waitForRemoving.set(true);
			synchronized(queueLock)
			{
				for (String downloadId: downloadIds)
				{
					for (DownloadItem item: downloadItems)
					{
						if (item.getId().equalsIgnoreCase(downloadId))
						{
							cancelDownloadItem(item);
							// The loop iterates over a snapshot of the copy-on-write list, so
							// removing here does not disturb it.
							downloadItems.remove(item);
						}
					}
					for (DownloadItem item: currentDownloads)
					{
						if (item.getId().equalsIgnoreCase(downloadId))
						{
							cancelDownloadItem(item);
						}
					}
				}
				waitForRemoving.set(false);
			}
			// Wakes the workers that were held in checkCancellation during this pass.
			notifyCancellation();
		});
	}

	protected void cancelDownloadItem(DownloadItem downloadItem)
	{
		downloadItem.cancel();
		downloadItem.close();
	}

	/**
	 * Matches ids ignoring case, in either the queue or the running list; reads without taking a
	 * lock.
	 */
	public boolean isDownloading(String id)
	{
		for(DownloadItem item: downloadItems)
		{
			if (item.getId().equalsIgnoreCase(id))
			{
				return true;
			}
		}
		for(DownloadItem item: currentDownloads)
		{
			if (item.getId().equalsIgnoreCase(id))
			{
				return true;
			}
		}
		return false;
	}

	public void addListener(IDownloadServiceListener listener)
	{
		listeners.add(listener);
	}

	public void removeListener(IDownloadServiceListener listener)
	{
		listeners.remove(listener);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	/**
	 * Message and stack trace are printed once per listener, so with no listeners nothing is
	 * logged.
	 */
	private void fireFailed(final DownloadItem downloadItem, Throwable e)
	{
		for (IDownloadServiceListener listener: listeners)
		{
			System.out.println("fireFailed Exception: " + e.getMessage());
			e.printStackTrace();
			listener.onFailed(downloadItem.getId());
		}
	}

	private void fireDownloaded(final DownloadItem downloadItem)
	{
		for (IDownloadServiceListener listener : listeners)
		{
			listener.onFinished(downloadItem.getId());
		}
	}

	private void fireProgress(final DownloadItem downloadItem)
	{
		for (IDownloadServiceListener listener : listeners)
		{
			listener.onProgress(downloadItem.getId(), downloadItem.getDownloadedSize(), downloadItem.getTotalSize());
		}
	}

	/**
	 * Callbacks are called on worker threads, except onFailed for a malformed URL, which runs on
	 * the thread that added the download.
	 */
	public interface IDownloadServiceListener
	{
		void onFailed(String id);

		void onFinished(String id);

		void onProgress(String id, long downloaded, long total);
	}

	/**
	 * Blocks until the queue has an item, then takes the head and counts it as a current download
	 * in the same step, so that a cancellation finds it in one of the two lists. Returns null once
	 * interrupted by onDestroy.
	 */
	private DownloadItem getItem()
	{
		synchronized(queueLock)
		{
			while (downloadItems.isEmpty())
			{
				try
				{
					queueLock.wait();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
					return null;
				}
			}
			DownloadItem item = downloadItems.remove(0);
			currentDownloads.add(item);
			return item;
		}
	}

	/**
	 * An interrupt is only printed; the loop checks the flag again, so an interrupt does not end
	 * the wait.
	 */
	private void checkCancellation()
	{
		synchronized(cancelLock)
		{
			while (waitForRemoving.get())
			{
				try
				{
					cancelLock.wait();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	private void notifyCancellation()
	{
		synchronized(cancelLock)
		{
			cancelLock.notifyAll();
		}
	}

	/**
	 * notifyAll wakes every idle worker; those that find the queue empty again go back to waiting
	 * in getItem's loop.
	 */
	private synchronized void notifyDownloader()
	{
		synchronized(queueLock)
		{
			queueLock.notifyAll();
		}
	}

	private class DownloadWorker extends Thread
	{
		private final String name;
		// The item being downloaded, so that a crash can end it.
		private DownloadItem item;

		public DownloadWorker(String name)
		{
			this.name = name;
		}

		@Override
		public void run()
		{
			// One buffer per worker, reused for every item it downloads.
			byte[] buffer = new byte[BUFFER_SIZE];
			// Each worker keeps taking items, so more than PARALLEL_DOWNLOADS downloads all run.
			while (true) try
			{
				Log.d(LOG_TAG, name + " getItem");
				item = getItem();
				if (item == null)
					return;
				Log.d(LOG_TAG, "downloads size: " + downloadItems.size());
				Log.d(LOG_TAG, name + ": checkCancellation");
				checkCancellation();
				// Repeats attempts until the item is downloaded or reports no retries left;
				// startDownload is called only while the item reports not started.
				while (item.hasRetries() && !item.isDownloaded())
				{
					if (!item.isStarted())
						item.startDownload();
					while (!item.isDownloaded() && !item.isFailed())
					{
						item.downloadPart(buffer);
						fireProgress(item);
					}
					if (item.isDownloaded())
					{
						item.close();
						fireDownloaded(item);
					}
					else if (item.isFailed())
					{
						item.close();
						// onFailed fires only after the last retry is used, so listeners hear one
						// failure per item, not one per attempt.
						item.onRetry();
						if (!item.hasRetries())
						{
							fireFailed(item, item.getException());
						}
					}
				}
				item.resetRetry();
				// After removal, isDownloading returns false for this id and cancel passes no
				// longer see the item.
				currentDownloads.remove(item);
				Log.d(LOG_TAG, name + ": remove");
			}
			catch (Throwable e)
			{
				// Any Throwable ends only the current item; the outer loop goes on to take the
				// next one.
				Log.d(LOG_TAG, name + " crashed");
				if (item != null)
				{
					item.close();
					currentDownloads.remove(item);
					fireFailed(item, e);
				}
			}
		}
	}

	/**
	 * Returned from onBind; each method delegates to the service method of the same name.
	 */
	public class DownloadServiceBinder extends Binder
	{
		public void addDownload(String id, String url, String destination, long totalSize, boolean toZipFile, boolean unpack)
		{
			DownloadService.this.addDownload(id, url, destination, totalSize, toZipFile, unpack);
		}

		public boolean isDownloading(String id)
		{
			return DownloadService.this.isDownloading(id);
		}

		public void addListener(IDownloadServiceListener listener)
		{
			DownloadService.this.addListener(listener);
		}

		public void removeListener(IDownloadServiceListener listener)
		{
			DownloadService.this.removeListener(listener);
		}

		public void addPriorityDownload(String id, String url, String destination, long totalSize, boolean toZipFile, boolean unpack)
		{
			DownloadService.this.addPriorityDownload(id, url, destination, totalSize, toZipFile, unpack);
		}

		public void cancelDownloads(List<String> listOfIds)
		{
			DownloadService.this.cancelDownloads(listOfIds);
		}
	}
}
