package com.evsanex.download;

import java.io.File;

/**
 * A file that can be downloaded into the modules' root folder as "<id>.<fileExtension>". A module
 * stored as a zip (toZipFile) or fetched as a zip to unpack is downloaded to that name plus ".zip".
 */
public class DownloadModule
{
	private final String id;
	private final String url;
	private final File file;
	private final long totalSize;
	private final boolean toZipFile;
	private final boolean unpack;

	public DownloadModule(String id, String url, File rootDir, String fileExtension, long totalSize, boolean toZipFile, boolean unpack)
	{
		this.id = id;
		this.url = url;
		this.file = new File(rootDir, id + "." + fileExtension);
		this.totalSize = totalSize;
		this.toZipFile = toZipFile;
		this.unpack = unpack;
	}

	public String getId()
	{
		return id;
	}

	String getUrl()
	{
		return url;
	}

	/**
	 * Where DownloadService writes the download.
	 */
	File getDestination()
	{
		return toZipFile || unpack ? new File(file.getPath() + ".zip") : file;
	}

	boolean isToZipFile()
	{
		return toZipFile;
	}

	boolean isUnpack()
	{
		return unpack;
	}

	/**
	 * The stored zip for toZipFile; otherwise the file itself (for unpack, the zip's entry of that
	 * name).
	 */
	public File getFileForOpen()
	{
		return toZipFile ? getDestination() : file;
	}

	public boolean isDownloaded()
	{
		return getFileForOpen().exists();
	}

	public long getTotalSize()
	{
		return totalSize;
	}
}
