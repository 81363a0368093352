/*
 * Runs one background job per category, section and language. Each job fetches the section's
 * authors and each author's books through RequestService and keeps the books not on disk. It then
 * queues them with the app's DownloadServiceHelper and counts their finished or failed events.
 * Each job is a Run, kept in runs while it works. Its state changes are synchronized on the Run,
 * because the loader thread, the download callbacks and cancelDownload reach it from different
 * threads. Listeners hear three phases (authors, books, downloads) and then onFinished, while
 * DownloadAllDb keeps which sections were started and which finished.
 */
package com.evsanex.hlscreens.downloadall;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.evsanex.HLApplication;
import com.evsanex.api.evsanex.HLRequestBuilder;
import com.evsanex.api.evsanex.model.Author;
import com.evsanex.api.evsanex.model.AuthorsList;
import com.evsanex.api.evsanex.model.Book;
import com.evsanex.api.evsanex.model.BooksList;
import com.evsanex.api.request.RequestService;
import com.evsanex.download.DownloadModule;
import com.evsanex.download.DownloadServiceHelper;
import com.evsanex.download.ModulesProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Downloads every book of a category's section in one language: on a background thread it reads
 * the section's authors, then their books, then queues the books not yet on disk with the download
 * service and follows them until each is downloaded or failed.
 */
public class DownloadAllHelper {
    private static final String TAG = "DownloadAllHelper";
    private static final DownloadAllHelper instance = new DownloadAllHelper();

    /**
     * Copy-on-write lists let report and find walk them while other threads add or remove
     * listeners and runs.
     */
    private final List<DownloadAllListener> listeners = new CopyOnWriteArrayList<>();
    private final List<Run> runs = new CopyOnWriteArrayList<>();
    private final DownloadAllDb downloadAllDb = new DownloadAllDb();

    public static DownloadAllHelper get() {
        return instance;
    }

    public DownloadAllDb getDownloadAllDb() {
        return downloadAllDb;
    }

    /**
     * Returns the running download of that section if there is one. A restore run does not record
     * the category again: it is recorded already.
     */
    public CategoryWrapper download(Context context, String categoryId, String sectionId, String lang, boolean restore) {
        // A second call for a section whose run is still working starts nothing and returns the
        // first wrapper.
        Run running = find(categoryId, sectionId, lang);
        if (running != null)
            return running.category;
        Run run = new Run(new CategoryWrapper(categoryId, sectionId, lang, false));
        runs.add(run);
        if (!restore)
            downloadAllDb.store(run.category);
        // The thread gets the application context, so the run does not keep the caller's context
        // alive while it loads.
        new Thread(() -> run.load(context.getApplicationContext())).start();
        return run.category;
    }

    public boolean isDownloading(String category, String section, String lang) {
        return find(category, section, lang) != null;
    }

    public void cancelDownload(CategoryWrapper category) {
        Run run = find(category.category, category.section, category.lang);
        if (run != null)
            run.cancel();
        // The record goes even when no run is found, so the section leaves
        // getDownloadedCategories.
        downloadAllDb.remove(category);
    }

    public void addListener(DownloadAllListener listener) {
        listeners.add(listener);
    }

    public void removeListener(DownloadAllListener listener) {
        listeners.remove(listener);
    }

    private Run find(String category, String section, String lang) {
        for (Run run : runs) {
            CategoryWrapper wrapper = run.category;
            if (wrapper.category.equals(category) && wrapper.section.equals(section) && wrapper.lang.equals(lang))
                return run;
        }
        return null;
    }

    private class Run implements DownloadServiceHelper.Listener {
        private final CategoryWrapper category;
        /**
         * Ids of queued books not yet finished or failed; total is their count at queueing time.
         */
        private final Set<String> pending = new HashSet<>();
        private final DownloadServiceHelper downloads = HLApplication.get().getDownloadServiceHelper();
        private int total;
        /**
         * Volatile, so the loader thread sees a cancel at its next author without taking the lock.
         */
        private volatile boolean ended;

        Run(CategoryWrapper category) {
            this.category = category;
        }

        void load(Context context) {
            try {
                List<Author> authors = RequestService.<AuthorsList>execute(context, HLRequestBuilder
                        .getAuthorsIntent(context, category.category, category.section, category.lang)).getAuthors();
                // The authors come in one request, so their phase is reported as 1 of 1.
                report(listener -> listener.onAuthorsPreCacheProgress(category, 1, 1));

                // A book listed under two authors is downloaded once.
                Map<String, DownloadModule> modules = new LinkedHashMap<>();
                // The loop stops early once the run is cancelled or ended.
                for (int i = 0; i < authors.size() && !ended; i++) {
                    BooksList books = RequestService.execute(context, HLRequestBuilder.getAuthorBooksIntent(context,
                            category.category, category.section, category.lang, authors.get(i).getId()));
                    for (Book book : books.getBooks()) {
                        DownloadModule module = ModulesProvider.get().forEvsaNexBook(book);
                        if (!module.isDownloaded())
                            modules.put(module.getId(), module);
                    }
                    // A copy of i + 1 that the lambda can capture; with three authors the
                    // listeners hear 1 of 3, 2 of 3 and 3 of 3.
                    int done = i + 1;
                    report(listener -> listener.onBooksPreCacheProgress(category, done, authors.size()));
                }
                queue(modules.values());
            } catch (Exception e) {
                // The record stays unrestored, so the next start tries again.
                Log.e(TAG, "download all failed", e);
                // end(false) still removes the run and sends onFinished, so listeners hear the end
                // of a failed run too.
                end(false);
            }
        }

        /**
         * Holds the lock that cancel takes, so a cancelled run reports nothing more.
         */
        private synchronized void report(Event event) {
            if (!ended) {
                for (DownloadAllListener listener : listeners)
                    event.send(listener);
            }
        }

        private synchronized void queue(Collection<DownloadModule> modules) {
            if (ended)
                return;
            // When every book is on disk already, the run ends restored at once, with no download
            // events.
            if (modules.isEmpty()) {
                end(true);
                return;
            }
            total = modules.size();
            // Listening before queueing, so no event is missed.
            downloads.addListener(this);
            for (DownloadModule module : modules) {
                pending.add(module.getId());
                downloads.addDownload(module);
            }
        }

        private synchronized void onDone(String id) {
            // An id from another run's download, or one already counted, changes nothing.
            if (!pending.remove(id))
                return;
            // With four books queued, the first event gives 1 of 4, since pending then holds
            // three.
            report(listener -> listener.onDownloadProgress(category, total - pending.size(), total));
            if (pending.isEmpty())
                end(true);
        }

        private synchronized void end(boolean restored) {
            if (ended)
                return;
            downloads.removeListener(this);
            // Leaving runs lets download start this section again.
            runs.remove(this);
            if (restored)
                downloadAllDb.markRestored(category);
            // ended is set only after this report, because report sends nothing once ended is
            // true.
            report(listener -> listener.onFinished(category));
            ended = true;
        }

        synchronized void cancel() {
            // Set first, so a report racing the cancel sends nothing; a cancelled run sends no
            // onFinished, and cancelDownload removes its record.
            ended = true;
            downloads.removeListener(this);
            runs.remove(this);
            // Books already finished are no longer in pending, so only those still waiting are
            // cancelled.
            downloads.cancelDownloads(new ArrayList<>(pending));
        }

        @Override
        public void onProgress(String id, long downloaded, long total) {
        }

        @Override
        public void onDownloadFinished(String id) {
            onDone(id);
        }

        @Override
        public void onDownloadFinishedUI(String id) {
        }

        @Override
        public void onDownloadFailed(String id) {
            // A failure counts the same as a finish, so a run whose books all fail still ends
            // restored.
            onDone(id);
        }
    }

    private interface Event {
        void send(DownloadAllListener listener);
    }

    public interface DownloadAllListener {
        void onAuthorsPreCacheProgress(CategoryWrapper category, int downloaded, int total);

        void onBooksPreCacheProgress(CategoryWrapper category, int downloaded, int total);

        void onDownloadProgress(CategoryWrapper category, int downloaded, int total);

        void onFinished(CategoryWrapper category);
    }

    /**
     * Identifies one section's download: category id, section id and language.
     */
    public static class CategoryWrapper implements Parcelable {
        public final String category;
        public final String section;
        public final String lang;
        /**
         * Whether the section's download finished, as stored in DownloadAllDb; a new run's wrapper
         * starts false and is not updated when the run ends.
         */
        private final boolean restored;

        public CategoryWrapper(String category, String section, String lang, boolean restored) {
            this.category = category;
            this.section = section;
            this.lang = lang;
            this.restored = restored;
        }

        public String getCategoryId() {
            return category;
        }

        public String getSectionId() {
            return section;
        }

        public String getLang() {
            return lang;
        }

        /**
         * True once a download of this section has finished.
         */
        public boolean isRestored() {
            return restored;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The reads in CREATOR must follow this order: category, section, lang, then restored
            // as 1 or 0.
            dest.writeString(category);
            dest.writeString(section);
            dest.writeString(lang);
            dest.writeInt(restored ? 1 : 0);
        }

        public static final Creator<CategoryWrapper> CREATOR = new Creator<CategoryWrapper>() {
            @Override
            public CategoryWrapper createFromParcel(Parcel in) {
                // Java evaluates the arguments left to right, so the three strings are read in the
                // order they were written.
                return new CategoryWrapper(in.readString(), in.readString(), in.readString(), in.readInt() == 1);
            }

            @Override
            public CategoryWrapper[] newArray(int size) {
                return new CategoryWrapper[size];
            }
        };
    }
}
