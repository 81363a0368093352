package com.evsanex.download;

import android.net.Uri;

/**
 * Book files have been given as server paths, full URLs and local paths over time. The id part
 * taken from them is the file's decoded name without folders, query or extension, so each form of
 * one book file keeps the id (and the downloaded file) it always had.
 */
public class MigrationHack
{
	public static String processUrl(String bookFile)
	{
		String name = Uri.parse(bookFile).getLastPathSegment();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}
}
