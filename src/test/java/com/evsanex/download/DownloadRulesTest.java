/*
 * Drives DownloadServiceHelper against a local HttpServer whose path prefix picks the answer, and
 * records every served path in requests and every finish or failure in events. Most tests queue
 * modules and wait until events reaches an expected state. From there they check retries, queue
 * size, priority, cancelling, zip storage, unpacking, listener faults and worker shutdown. A
 * CountDownLatch keeps the slow paths streaming until tearDown releases them.
 */
package com.evsanex.download;

import static com.evsanex.AppTestHelper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.evsanex.AppTestHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** Rules of the download queue, run through the app's DownloadServiceHelper against a test server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {
    /**
     * Written from the server's handler threads and read by the test thread, hence the
     * synchronized list; it holds paths only, without host or query.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Filled by the helper listener from its callback threads, as "finished id" or "failed id", in
     * arrival order.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Counted down once, in tearDown; until then every "/slow" response keeps streaming.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private DownloadServiceHelper helper;
    private DownloadService service;
    private File dir;

    @Before
    public void setUp() throws IOException {
        // "/slow…" keeps sending a byte every 20 ms until released, "/missing…" is a 404,
        // "….zip" is a zip holding inner/inner.txt, any other path answers its own path.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // A cached pool gives each exchange its own thread, so twenty endless slow responses do
        // not hold up the requests queued after them.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/missing")) {
                    // A length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                } else if (path.startsWith("/slow")) {
                    // A length of 0 means a body of unknown length, so bytes can go on being
                    // written until release is counted down.
                    exchange.sendResponseHeaders(200, 0);
                    // await returns false after each 20 ms timeout and true once released, so one
                    // byte and a flush go out per timeout.
                    while (!release.await(20, TimeUnit.MILLISECONDS)) {
                        out.write('x');
                        out.flush();
                    }
                } else {
                    // A non-zip path is served as its own text, for example "/a.txt" gives the six
                    // bytes "/a.txt", and later tests compare file contents against it.
                    byte[] body = path.endsWith(".zip") ? zip() : path.getBytes();
                    exchange.sendResponseHeaders(200, body.length);
                    out.write(body);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        // The same folder is passed to every module, and the tests look there for finished,
        // partial and unpacked files.
        dir = new File(AppTestHelper.app().getCacheDir(), "downloads");
        service = AppTestHelper.connectDownloadService();
        helper = AppTestHelper.app().getDownloadServiceHelper();
        // Only finishes and failures are recorded; progress and UI callbacks are ignored so events
        // stays one entry per ended download.
        helper.addListener(new DownloadServiceHelper.Listener() {
            public void onProgress(String id, long downloaded, long total) {
            }

            public void onDownloadFinished(String id) {
                events.add("finished " + id);
            }

            public void onDownloadFinishedUI(String id) {
            }

            public void onDownloadFailed(String id) {
                events.add("failed " + id);
            }
        });
    }

    @After
    public void tearDown() {
        // Releasing the slow responses first lets their handlers close their streams before the
        // server is stopped with no delay.
        release.countDown();
        server.stop(0);
    }

    /**
     * Builds a zip in memory with a single entry, inner/inner.txt, holding "packed".
     */
    private static byte[] zip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("inner/inner.txt"));
            zip.write("packed".getBytes());
        }
        return bytes.toByteArray();
    }

    /**
     * The URL points at this test's server port, and the extension is what follows the last dot of
     * the path: "/pack.zip" gives "zip" and "/book.txt" gives "txt".
     */
    private DownloadModule module(String id, String path, boolean toZipFile, boolean unpack) {
        String url = "http://localhost:" + server.getAddress().getPort() + path;
        return new DownloadModule(id, url, dir, path.substring(path.lastIndexOf('.') + 1), 0, toZipFile, unpack);
    }

    /**
     * Queues a plain, non-zip download whose id and file name come from the same word, so "a" is
     * fetched from "/a.txt".
     */
    private DownloadModule add(String id) {
        DownloadModule module = module(id, "/" + id + ".txt", false, false);
        helper.addDownload(module);
        return module;
    }

    @Test
    public void missingFileIsTriedThreeTimesThenFailsOnce() {
        DownloadModule module = add("missing");
        assertTrue(await(() -> events.contains("failed missing")));
        // Three identical requests and a single failure event: the retries reach the server but
        // not the listener.
        assertEquals(Arrays.asList("/missing.txt", "/missing.txt", "/missing.txt"), requests);
        assertEquals(Collections.singletonList("failed missing"), events);
        assertFalse(module.isDownloaded());
    }

    @Test
    public void twentyFiveQueuedDownloadsAllFinish() {
        // Twenty-five is more than the twenty workers counted in aDestroyedServiceEndsItsWorkers,
        // so some downloads have to wait in the queue and still finish.
        for (int i = 0; i < 25; i++) {
            add("book" + i);
        }
        assertTrue(await(() -> events.size() == 25));
        for (int i = 0; i < 25; i++) {
            assertTrue(events.contains("finished book" + i));
        }
    }

    @Test
    public void aListenerThatLeavesOrThrowsDuringProgressEndsNoOtherDownload() {
        // This listener removes itself from inside onProgress, so the service's listener list
        // changes while it is being walked.
        service.addListener(new Leaving() {
            public void onProgress(String id, long downloaded, long total) {
                service.removeListener(this);
            }
        });
        add("left");
        assertTrue(await(() -> events.contains("finished left")));
        service.addListener(new Leaving() {
            public void onProgress(String id, long downloaded, long total) {
                throw new IllegalStateException("listener");
            }
        });
        // The second listener throws from onProgress, and the test expects only that download to
        // fail and to leave the running set.
        add("crash");
        assertTrue(await(() -> events.contains("failed crash")));
        assertFalse(service.isDownloading("crash"));
    }

    /**
     * Empty finish and failure callbacks, so each anonymous subclass only has to write onProgress.
     */
    private abstract static class Leaving implements DownloadService.IDownloadServiceListener {
        public void onFailed(String id) {
        }

        public void onFinished(String id) {
        }
    }

    @Test
    public void aDestroyedServiceEndsItsWorkers() {
        // Threads that already exist are excluded, so only threads started by this new service are
        // counted.
        Set<Thread> old = Thread.getAllStackTraces().keySet();
        ServiceController<DownloadService> controller = Robolectric.buildService(DownloadService.class).create();
        Set<Thread> workers = new HashSet<>();
        assertTrue(await(() -> {
            Thread.getAllStackTraces().forEach((thread, stack) -> {
                // A worker is recognised by a getItem frame on its stack, where it waits for queue
                // items; the test waits until twenty such threads appear.
                if (!old.contains(thread) && Arrays.stream(stack).anyMatch(f -> f.getMethodName().equals("getItem")))
                    workers.add(thread);
            });
            return workers.size() == 20;
        }));
        // Destroying the service must end all twenty workers, and the test waits until none of
        // them is alive.
        controller.destroy();
        assertTrue(await(() -> workers.stream().noneMatch(Thread::isAlive)));
    }

    @Test
    public void priorityGoesFirstAndCancelledItemsStop() {
        // 20 running downloads hold every worker; the rest wait in the queue.
        List<DownloadModule> running = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            running.add(add("slow" + i));
        }
        // Once twenty slow requests have reached the server, every worker is busy, so the next
        // three modules can only be queued.
        assertTrue(await(() -> requests.size() == 20));
        add("a");
        add("queued");
        DownloadModule priority = module("b", "/b.txt", false, false);
        // "b" is added after "a" but as a priority download, so it is expected to be fetched
        // first.
        helper.addPriorityDownload(priority);
        // A running download is written aside: its file only appears once complete.
        assertFalse(running.get(0).isDownloaded());

        // Cancels one queued module and one running module together.
        helper.cancelDownloads(Arrays.asList("queued", "slow0"));

        assertTrue(await(() -> events.contains("finished a")));
        // After the twenty slow paths the server sees "/b.txt" and then "/a.txt", and never
        // "/queued.txt", since that module was cancelled before a worker took it.
        assertEquals(Arrays.asList("/b.txt", "/a.txt"), requests.subList(20, requests.size()));
        assertTrue(events.contains("failed slow0"));
        assertFalse(running.get(0).isDownloaded());
        // Cancelling a running download removes its partial ".part" file as well as reporting the
        // failure.
        assertFalse(new File(dir, "slow0.txt.part").exists());
        assertTrue(priority.isDownloaded());
    }

    @Test
    public void zipSupportStoresAZipAndUnpackExtractsOne() throws IOException {
        // Same helper, two modes: toZipFile stores the fetched "/book.txt" inside a zip, and
        // unpack extracts the zip served at "/pack.zip" into the folder.
        DownloadModule zipped = module("zipped", "/book.txt", true, false);
        DownloadModule unpacked = module("pack", "/pack.zip", false, true);
        helper.addDownload(zipped);
        helper.addDownload(unpacked);
        assertTrue(await(() -> events.size() == 2));

        // The stored zip is named after the id plus the extension, with ".zip" added, and holds
        // one entry named the same way without ".zip".
        assertEquals(new File(dir, "zipped.txt.zip"), zipped.getFileForOpen());
        try (ZipFile zip = new ZipFile(zipped.getFileForOpen())) {
            ZipEntry entry = zip.getEntry("zipped.txt");
            assertEquals("/book.txt", new String(zip.getInputStream(entry).readAllBytes()));
        }
        // The unpacked entry keeps its inner path below the download folder.
        assertEquals("packed", new String(Files.readAllBytes(new File(dir, "inner/inner.txt").toPath())));
    }

    @Test
    public void modulesProviderKeepsBooksAndFragmentsApartAndOneIdPerBookFile() {
        ModulesProvider provider = ModulesProvider.get();
        // The same number and extension given as a book and as a fragment must give different ids
        // and different files.
        DownloadModule book = provider.forBook(AppTestHelper.app(), 42, "pdf");
        DownloadModule fragment = provider.forFragment(AppTestHelper.app(), 42, "pdf");
        assertNotEquals(book.getId(), fragment.getId());
        assertNotEquals(book.getFileForOpen(), fragment.getFileForOpen());

        DownloadModule plain = provider.forEvsaNexBook("7", "en_novel_01.txt");
        // A bare name, a relative path and a full URL with a query for the same book file must all
        // give one id.
        assertEquals(plain.getId(), provider.forEvsaNexBook("7", "files/en_novel_01.txt").getId());
        assertEquals(plain.getId(), provider.forEvsaNexBook("7", "http://localhost:8917/files/en_novel_01.txt?v=2").getId());
    }

    @Test
    public void bookAndFragmentModulesComeFromTheServer() throws IOException {
        // The server stand-in's book 1: the whole file, its first part; an unknown book fails.
        AppTestHelper.startServer();
        // Book 1 of the app's test server gives the whole file and its first part; 999 is a book
        // the server does not know.
        DownloadModule whole = ModulesProvider.get().forBook(AppTestHelper.app(), 1, "txt");
        DownloadModule part = ModulesProvider.get().forFragment(AppTestHelper.app(), 1, "txt");
        DownloadModule unknown = ModulesProvider.get().forBook(AppTestHelper.app(), 999, "txt");
        for (DownloadModule module : Arrays.asList(whole, part, unknown)) {
            helper.addDownload(module);
        }
        assertTrue(await(() -> events.size() == 3));
        assertTrue(events.contains("failed " + unknown.getId()));
        // The expected text is read from the server's own files folder, relative to the working
        // directory.
        String text = new String(Files.readAllBytes(new File("stubs/server/files/en_novels_01.txt").toPath()));
        assertEquals(text, new String(Files.readAllBytes(whole.getFileForOpen().toPath())));
        String first = new String(Files.readAllBytes(part.getFileForOpen().toPath()));
        // The fragment has to be a proper prefix of the whole text: shorter than it, and matching
        // its start.
        assertTrue(first.length() < text.length() && text.startsWith(first));
    }
}
