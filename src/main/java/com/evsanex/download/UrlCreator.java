package com.evsanex.download;

import android.content.Context;
import android.net.Uri;

import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.evsanex.model.Book;

/**
 * Describes where a module is downloaded from. Every module here is a plain file on the app's
 * server, neither zipped nor unpacked.
 */
public abstract class UrlCreator
{
	private final String url;
	private final String extension;
	private final long size;

	UrlCreator(String url, String extension, long size)
	{
		this.url = url;
		this.extension = extension;
		this.size = size;
	}

	public String createUrl()
	{
		return url;
	}

	public String fileExtension()
	{
		return extension;
	}

	/**
	 * 0 when unknown; the download then takes the server's Content-Length.
	 */
	public long totalSize()
	{
		return size;
	}

	public boolean toZipFile()
	{
		return false;
	}

	public boolean unpack()
	{
		return false;
	}

	/**
	 * A library book: the server's file of the book, at "<server_url>files/<file>".
	 */
	public static class EvsaNexBookCreator extends UrlCreator
	{
		public EvsaNexBookCreator(Book book)
		{
			this(book.getFile(), book.getSize());
		}

		public EvsaNexBookCreator(String bookId, String bookFile)
		{
			this(bookFile, 0);
		}

		private EvsaNexBookCreator(String file, long size)
		{
			super(HLApplication.get().getString(R.string.server_url) + "files/" + Uri.encode(file, "/"),
					file.substring(file.lastIndexOf('.') + 1), size);
		}
	}

	public static class BookModuleCreator extends UrlCreator
	{
		public BookModuleCreator(Context context, int bookId, String format)
		{
			super(context.getString(R.string.server_url) + "book/" + bookId + "." + format, format, 0);
		}
	}

	public static class FragmentCreator extends UrlCreator
	{
		public FragmentCreator(Context context, int bookId, String format)
		{
			super(context.getString(R.string.server_url) + "fragment/" + bookId + "." + format, format, 0);
		}

		public FragmentCreator(Context context, int bookId)
		{
			this(context, bookId, "txt");
		}
	}
}
