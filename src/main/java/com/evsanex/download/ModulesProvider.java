/*
 * Process-wide singleton that builds and caches DownloadModule objects under string ids made from
 * a book id plus a format or file name. Each public for* method builds an id and a UrlCreator;
 * getModule returns the cached module or asks the creator for URL, extension, size and zip flags
 * and stores a new module rooted at rootDir. The string-based EvsaNex lookup keeps its own
 * specialCache, and getModuleById checks modules first, then specialCache.
 */
package com.evsanex.download;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.evsanex.HLApplication;
import com.evsanex.api.evsanex.model.Book;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ModulesProvider
{
	private static final String LOG_TAG = ModulesProvider.class.getSimpleName();
	private static final ModulesProvider instance = new ModulesProvider();
	private final Map<String, DownloadModule> modules = new HashMap<>();
	private final Map<String, DownloadModule> specialCache = new HashMap<>();
	private final File rootDir;

	private ModulesProvider()
	{
		// From Android Q on, uses the app-specific external downloads folder; earlier, a folder
		// under the external storage root.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			rootDir = HLApplication.get().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		else
			rootDir = new File(Environment.getExternalStorageDirectory(), "shps_downloads");
		if (!rootDir.exists())
		{
			// A failed mkdirs is only logged; rootDir is kept and used anyway.
			boolean isCreated = rootDir.mkdirs();
			if (!isCreated)
				Log.d(LOG_TAG, "Downloads directory not created!");
		}
		else
		{
			Log.d(LOG_TAG, "Downloads directory created!");
		}
	}

	public static ModulesProvider get()
	{
		return instance;
	}

	/**
	 * After clearing, later calls build new module objects and URLs.
	 */
	public void clearModules()
	{
		modules.clear();
		specialCache.clear();
	}

	public DownloadModule forEvsaNexBook(Book book)
	{
		return getModule(createEvsaNexBookId(book), new UrlCreator.EvsaNexBookCreator(book));
	}

	/**
	 * The creator is built before the cache check and only used on a miss. This overload caches in
	 * specialCache while the Book overload caches in modules, so the two keep separate module
	 * objects for the same id.
	 */
	public DownloadModule forEvsaNexBook(String bookId, String bookFile)
	{
		String id = createEvsaNexBookId(bookId, bookFile);
		UrlCreator.EvsaNexBookCreator creator = new UrlCreator.EvsaNexBookCreator(bookId, bookFile);
		if (specialCache.containsKey(id))
			return specialCache.get(id);
		String url = creator.createUrl();
		DownloadModule module = new DownloadModule(id, url, rootDir, creator.fileExtension(), creator.totalSize(), creator.toZipFile(), creator.unpack());
		specialCache.put(id, module);
		return module;
	}

	public DownloadModule forBook(Context context, int bookId, String format)
	{
		return getModule(createBookId(bookId, format), new UrlCreator.BookModuleCreator(context, bookId, format));
	}

	public DownloadModule forFragment(Context context, int bookId, String format)
	{
		return getModule(createFragmentId(bookId, format), new UrlCreator.FragmentCreator(context, bookId, format));
	}
	public DownloadModule forFragmentTxt(Context context, int bookId)
	{
		return getModule(createFragmentId(bookId, "txt"), new UrlCreator.FragmentCreator(context, bookId));
	}

	/**
	 * A module in modules wins over one in specialCache with the same id.
	 */
	DownloadModule getModuleById(String id)
	{
		if (modules.get(id) == null)
		{
			return specialCache.get(id);
		}
		else
		{
			return modules.get(id);
		}
	}

	/**
	 * The id alone decides a hit; for bookId 12 and "pdf" the key "12_pdf" returns the first
	 * module built, whatever creator is passed later.
	 */
	private DownloadModule getModule(String id, UrlCreator urlCreator)
	{
		if (modules.get(id) != null)
			return modules.get(id);
		String url = urlCreator.createUrl();
		Log.d(LOG_TAG, url);
		DownloadModule module = new DownloadModule(id, url, rootDir, urlCreator.fileExtension(), urlCreator.totalSize(), urlCreator.toZipFile(), urlCreator.unpack());
		modules.put(id, module);
		return module;
	}

	private static String createEvsaNexBookId(String bookId, String bookFile)
	{
		return bookId + "_" + MigrationHack.processUrl(bookFile);
	}

	private static String createEvsaNexBookId(Book book)
	{
		return createEvsaNexBookId(book.getId(), book.getFile());
	}

	private static String createBookId(int bookId, String format)
	{
		// For 12 and "pdf" this gives "12_pdf".
		return bookId + "_" + format;
	}

	private static String createFragmentId(int bookId, String format)
	{
		// For 12 and "txt" this gives "12_fragment_module_txt", the same key forFragmentTxt uses,
		// so the two share one cached module.
		return bookId + "_fragment_module_" + format;
	}

	public File getRootDir()
	{
		return rootDir;
	}
}
