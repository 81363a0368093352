/*
 * Connects the app to DownloadService through one binding and relays its events to the registered
 * listeners. Calls made before the binder arrives wait in pending and run in order on connection.
 * Progress, failure and the UI finish event are posted to the main thread. onDownloadFinished runs
 * on the reporting thread.
 */
package com.evsanex.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's side of DownloadService: binds it once, queues the calls made before the binder
 * arrives, and hands the service's events on to the app's listeners.
 */
public class DownloadServiceHelper implements ServiceConnection
{
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	/**
	 * The list is copy-on-write, so the service's thread and the main thread can iterate it while
	 * listeners are added or removed, without a ConcurrentModificationException.
	 */
	private final List<Listener> listeners = new CopyOnWriteArrayList<>();
	/**
	 * Guarded by this object's lock, like binder; each queued call reads binder only when it runs.
	 */
	private final List<Runnable> pending = new ArrayList<>();
	private DownloadService.DownloadServiceBinder binder;

	private final DownloadService.IDownloadServiceListener serviceListener = new DownloadService.IDownloadServiceListener()
	{
		@Override
		public void onFailed(String id)
		{
			uiHandler.post(() -> {
				for (Listener listener : listeners)
					listener.onDownloadFailed(id);
			});
		}

		@Override
		public void onFinished(String id)
		{
			for (Listener listener : listeners)
				listener.onDownloadFinished(id);
			uiHandler.post(() -> {
				for (Listener listener : listeners)
					listener.onDownloadFinishedUI(id);
			});
		}

		@Override
		public void onProgress(String id, long downloaded, long total)
		{
			uiHandler.post(() -> {
				for (Listener listener : listeners)
					listener.onProgress(id, downloaded, total);
			});
		}
	};

	public DownloadServiceHelper(Context context)
	{
		// BIND_AUTO_CREATE creates the service for this binding if it is not already running.
		context.bindService(new Intent(context, DownloadService.class), this, Context.BIND_AUTO_CREATE);
	}

	/**
	 * May be called again with a new binder; a null binder (no service yet) is ignored.
	 */
	@Override
	public synchronized void onServiceConnected(ComponentName name, IBinder service)
	{
		if (!(service instanceof DownloadService.DownloadServiceBinder))
			return;
		// On a reconnection the listener is removed from the old binder first, so events are not
		// relayed twice.
		if (binder != null)
			binder.removeListener(serviceListener);
		binder = (DownloadService.DownloadServiceBinder) service;
		binder.addListener(serviceListener);
		// Runs the queued calls in the order they were made and under the lock, so a call that
		// arrives meanwhile waits in whenBound and cannot overtake them.
		for (Runnable call : pending)
			call.run();
		pending.clear();
	}

	@Override
	public synchronized void onServiceDisconnected(ComponentName name)
	{
		// Calls made after a disconnect are queued again until the next binder arrives.
		binder = null;
	}

	private synchronized void whenBound(Runnable call)
	{
		if (binder != null)
			call.run();
		else
			pending.add(call);
	}

	public void addPriorityDownload(DownloadModule module)
	{
		addPriorityDownload(module, module.getUrl());
	}

	public void addPriorityDownload(DownloadModule module, String url)
	{
		// The lambda reads binder when it runs, which happens inside whenBound or
		// onServiceConnected; both hold the lock, and binder is set at that point.
		whenBound(() -> binder.addPriorityDownload(module.getId(), url, module.getDestination().getPath(),
				module.getTotalSize(), module.isToZipFile(), module.isUnpack()));
	}

	public void addDownload(DownloadModule module)
	{
		whenBound(() -> binder.addDownload(module.getId(), module.getUrl(), module.getDestination().getPath(),
				module.getTotalSize(), module.isToZipFile(), module.isUnpack()));
	}

	public void cancelDownloads(List<String> ids)
	{
		whenBound(() -> binder.cancelDownloads(ids));
	}

	public void addListener(Listener listener)
	{
		listeners.add(listener);
	}

	public void removeListener(Listener listener)
	{
		listeners.remove(listener);
	}

	public interface Listener
	{
		void onProgress(String id, long downloaded, long total);

		/**
		 * Called on the downloading thread.
		 */
		void onDownloadFinished(String id);

		void onDownloadFinishedUI(String id);

		void onDownloadFailed(String id);
	}
}
