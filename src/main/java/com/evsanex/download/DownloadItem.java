package com.evsanex.download;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * One download, read in parts by a DownloadService worker. The data goes to a temporary file that
 * is renamed to the destination once complete, so the destination only ever holds whole files.
 */
public class DownloadItem
{
	private static final int RETRIES = 3;
	private static final String TEMP_SUFFIX = ".part";

	private final String id;
	private final URL url;
	private final File destination;
	private final File tempFile;
	private final long totalSize;
	private long contentLength;
	private long downloadedSize;
	private boolean zipSupport;
	private boolean unpackZip;
	private int retries = RETRIES;
	private volatile boolean started;
	private volatile boolean downloaded;
	private volatile boolean failed;
	private volatile boolean cancelled;
	private Exception exception;
	private HttpURLConnection connection;
	private InputStream input;
	private OutputStream output;

	public DownloadItem(String id, URL url, File destination, long totalSize)
	{
		this.id = id;
		this.url = url;
		this.destination = destination;
		this.tempFile = new File(destination.getPath() + TEMP_SUFFIX);
		this.totalSize = totalSize;
	}

	/**
	 * The destination becomes a zip holding the downloaded file, named as the destination without
	 * its ".zip".
	 */
	public void setZipSupport(boolean zipSupport)
	{
		this.zipSupport = zipSupport;
	}

	/**
	 * The downloaded zip is extracted into the destination's folder.
	 */
	public void setUnpackZip(boolean unpackZip)
	{
		this.unpackZip = unpackZip;
	}

	public String getId()
	{
		return id;
	}

	/**
	 * Opens the connection; it connects on the first part, so a missing file fails that part.
	 */
	public synchronized void startDownload()
	{
		started = true;
		failed = false;
		exception = null;
		downloadedSize = 0;
		try
		{
			destination.getParentFile().mkdirs();
			connection = (HttpURLConnection) url.openConnection();
		}
		catch (Exception e)
		{
			fail(e);
		}
	}

	public boolean isStarted()
	{
		return started;
	}

	public synchronized void downloadPart(byte[] buffer)
	{
		try
		{
			if (cancelled)
				throw new IOException("Cancelled");
			if (input == null)
				connect();
			int read = input.read(buffer);
			if (read < 0)
			{
				complete();
				return;
			}
			output.write(buffer, 0, read);
			downloadedSize += read;
		}
		catch (Exception e)
		{
			fail(e);
		}
	}

	private void connect() throws IOException
	{
		// Throws for an error status (FileNotFoundException for 404).
		input = connection.getInputStream();
		contentLength = connection.getContentLength();
		output = new FileOutputStream(tempFile);
		if (zipSupport)
		{
			ZipOutputStream zip = new ZipOutputStream(output);
			zip.putNextEntry(new ZipEntry(destination.getName().replaceFirst("\\.zip$", "")));
			output = zip;
		}
	}

	private void complete() throws IOException
	{
		output.close();
		output = null;
		if (!tempFile.renameTo(destination))
			throw new IOException("Can't rename " + tempFile);
		if (unpackZip)
			unpack();
		downloaded = true;
	}

	private void unpack() throws IOException
	{
		File folder = destination.getParentFile();
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(destination)))
		{
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null)
			{
				File file = new File(folder, entry.getName());
				if (entry.isDirectory())
				{
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				// Each entry is also written aside and renamed, so no half-written file appears.
				File temp = new File(file.getPath() + TEMP_SUFFIX);
				try (OutputStream out = new FileOutputStream(temp))
				{
					int read;
					while ((read = zip.read(buffer)) > 0)
						out.write(buffer, 0, read);
				}
				if (!temp.renameTo(file))
					throw new IOException("Can't rename " + temp);
			}
		}
	}

	private void fail(Exception e)
	{
		exception = e;
		failed = true;
	}

	public boolean isDownloaded()
	{
		return downloaded;
	}

	public boolean isFailed()
	{
		return failed;
	}

	public Exception getException()
	{
		return exception;
	}

	/**
	 * Releases the connection and files; a download that did not complete loses its temporary
	 * file and starts over on the next startDownload.
	 */
	public synchronized void close()
	{
		started = false;
		closeQuietly(input);
		closeQuietly(output);
		if (connection != null)
			connection.disconnect();
		input = null;
		output = null;
		connection = null;
		if (!downloaded)
			tempFile.delete();
	}

	private static void closeQuietly(Closeable closeable)
	{
		try
		{
			if (closeable != null)
				closeable.close();
		}
		catch (IOException ignored)
		{
		}
	}

	/**
	 * Called from another thread: the running part ends as failed and no retry follows.
	 */
	public void cancel()
	{
		cancelled = true;
	}

	public boolean hasRetries()
	{
		return !cancelled && retries > 0;
	}

	public void onRetry()
	{
		retries--;
	}

	public void resetRetry()
	{
		retries = RETRIES;
	}

	public long getDownloadedSize()
	{
		return downloadedSize;
	}

	public long getTotalSize()
	{
		return totalSize > 0 ? totalSize : contentLength;
	}
}
