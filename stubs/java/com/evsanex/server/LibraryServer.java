/*
 * Loads library.txt once in start into records grouped by each line's first field, skipping empty
 * lines and lines that begin with #, then serves every path on the loopback address through
 * handle. Handle sends file, book, fragment and subscription paths as bytes, and passes other
 * paths to answer, whose XML goes out through sendXml and whose null becomes a 404. Lookups go
 * through all and find, which match one field of a record by its index. A RuntimeException while
 * answering becomes a 500 carrying its text, and users and purchase reports live only in memory.
 */
package com.evsanex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

/**
 * Stands in for the app's back end (R.string.server_url), which can't be had here. It answers every
 * request of RequestBuilder and HLRequestBuilder from the library in its data folder (library.txt,
 * files/) and from what the app told it: registered users and purchase reports (kept in memory).
 * Purchase confirmation is the purchase check, and this stand-in always refuses it.
 * <p>
 * GET languages, categories?lang, authors?category&amp;section&amp;lang,
 * books?category&amp;section&amp;lang&amp;(page|author) (10 a page), files/&lt;file&gt;,
 * book/&lt;id&gt;.&lt;ext&gt; (the book's file), fragment/&lt;id&gt;.&lt;ext&gt; (its first half),
 * subscription/book?book_id&amp;token; POST forms: register, login, restore, purchase/confirm,
 * purchase/book, purchase/bundle, purchase/subscription. XML answers are gzipped when asked.
 * <p>
 * Run: {@code java -cp target/classes com.evsanex.server.LibraryServer [dataDir=stubs/server] [port=8917]}
 */
public class LibraryServer {

    static final int PAGE_SIZE = 10;

    private final int port;
    private final File dataDir;
    private final Map<String, List<String[]>> records = new HashMap<>();
    private final Map<String, String> passwordHashes = new ConcurrentHashMap<>();
    private final Map<String, String> facebookUsers = new ConcurrentHashMap<>();
    private final List<Map<String, String>> purchases = new CopyOnWriteArrayList<>();
    private HttpServer server;

    public LibraryServer(int port, File dataDir) {
        this.port = port;
        this.dataDir = dataDir;
    }

    public static void main(String[] args) {
        LibraryServer server = new LibraryServer(args.length > 1 ? Integer.parseInt(args[1]) : 8917,
                new File(args.length > 0 ? args[0] : "stubs/server"));
        server.start();
        System.out.println("Library server on port " + server.port + ", data " + server.dataDir);
    }

    public void start() {
        try {
            for (String line : Files.readAllLines(new File(dataDir, "library.txt").toPath(), StandardCharsets.UTF_8)) {
                if (!line.isEmpty() && !line.startsWith("#")) {
                    String[] fields = line.split("\\|", -1);
                    records.computeIfAbsent(fields[0], k -> new ArrayList<>()).add(fields);
                }
            }
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The purchase reports received: their form fields, and "kind" (book, bundle or subscription). */
    public List<Map<String, String>> getPurchases() {
        return purchases;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        try {
            Map<String, String> p = params(exchange);
            if (path.startsWith("files/")) {
                sendFile(exchange, path.substring("files/".length()));
            } else if (path.startsWith("book/") || path.startsWith("fragment/")) {
                sendModule(exchange, path);
            } else if (path.equals("subscription/book")) {
                boolean subscribed = purchases.stream().anyMatch(r -> "subscription".equals(r.get("kind"))
                        && r.get("token").equals(p.get("token")));
                String[] book = find("book", 1, p.get("book_id"));
                if (subscribed && book != null) {
                    sendFile(exchange, book[6]);
                } else {
                    send(exchange, 403, "no subscription".getBytes(StandardCharsets.UTF_8), "text/plain");
                }
            } else {
                String xml = answer(path, p);
                if (xml == null) {
                    send(exchange, 404, ("no " + path).getBytes(StandardCharsets.UTF_8), "text/plain");
                } else {
                    sendXml(exchange, xml);
                }
            }
        } catch (RuntimeException e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    private String answer(String path, Map<String, String> p) {
        switch (path) {
            case "languages":
                StringBuilder languages = new StringBuilder("<languages>");
                for (String[] l : all("language")) {
                    languages.append("<language iso=\"").append(esc(l[1])).append("\" name=\"").append(esc(l[2]))
                            .append("\"/>");
                }
                return languages.append("</languages>").toString();
            case "categories":
                return categories(p.get("lang"));
            case "authors":
                StringBuilder authors = new StringBuilder("<authors>");
                List<String> ids = new ArrayList<>();
                for (String[] b : books(p)) {
                    if (!ids.contains(b[4])) {
                        ids.add(b[4]);
                        authors.append("<author id=\"").append(esc(b[4])).append("\" name=\"")
                                .append(esc(find("author", 1, b[4])[2])).append("\"/>");
                    }
                }
                return authors.append("</authors>").toString();
            case "books":
                return books(p, p.get("author"));
            case "register":
                return register(p);
            case "login":
                return login(p);
            case "restore":
                return passwordHashes.containsKey(p.get("email")) ? result("success") : error("unknown user");
            case "purchase/confirm":
                // The purchase check: never confirmed here.
                return "<response><result>Error</result><error>purchase of " + esc(p.get("sku"))
                        + " not confirmed</error></response>";
            case "purchase/book":
            case "purchase/bundle":
            case "purchase/subscription":
                p.put("kind", path.substring("purchase/".length()));
                purchases.add(p);
                return result("success");
            default:
                return null;
        }
    }

    private String register(Map<String, String> p) {
        String facebookId = p.get("facebook_id");
        if (facebookId != null) {
            // Signing in with Facebook registers the id the first time and signs in after that.
            facebookUsers.put(facebookId, String.valueOf(p.get("email")));
            return result("success");
        }
        if (passwordHashes.putIfAbsent(p.get("email"), p.get("password")) != null) {
            return error("already registered");
        }
        return result("success");
    }

    private String login(Map<String, String> p) {
        if (p.get("facebook_id") != null) {
            return facebookUsers.containsKey(p.get("facebook_id")) ? result("success") : error("unknown user");
        }
        String hash = passwordHashes.get(p.get("email"));
        if (hash == null) {
            return error("unknown user");
        }
        return hash.equals(p.get("password")) ? result("success") : error("wrong password");
    }

    private String categories(String lang) {
        StringBuilder xml = new StringBuilder("<categories revision=\"" + all("revision").get(0)[1] + "\">");
        for (String[] c : all("category")) {
            if (c[2].equals(lang)) {
                xml.append("<category id=\"").append(esc(c[1])).append("\" name=\"").append(esc(c[3]))
                        .append("\" lang=\"").append(esc(c[2])).append("\" paid=\"").append(!c[4].isEmpty())
                        .append("\" product=\"").append(esc(c[4])).append("\">");
                for (String[] s : all("section")) {
                    if (s[1].equals(c[1])) {
                        xml.append("<section id=\"").append(esc(s[2])).append("\" name=\"").append(esc(s[3]))
                                .append("\"/>");
                    }
                }
                xml.append("</category>");
            }
        }
        return xml.append("</categories>").toString();
    }

    /** The section's books: one page of them, or all of one author's. */
    private String books(Map<String, String> p, String author) {
        List<String[]> books = new ArrayList<>();
        for (String[] b : books(p)) {
            if (author == null || author.equals(b[4])) {
                books.add(b);
            }
        }
        int pages = author == null ? Math.max(1, (books.size() + PAGE_SIZE - 1) / PAGE_SIZE) : 1;
        int page = author == null ? Math.max(1, Integer.parseInt(p.getOrDefault("page", "1"))) : 1;
        List<String[]> shown = author == null
                ? books.subList(Math.min(books.size(), (page - 1) * PAGE_SIZE), Math.min(books.size(), page * PAGE_SIZE))
                : books;
        StringBuilder xml = new StringBuilder("<books page=\"" + page + "\" totalPages=\"" + pages + "\" total=\""
                + books.size() + "\">");
        for (String[] b : shown) {
            String[] c = find("category", 1, b[2]);
            xml.append("<book id=\"").append(esc(b[1])).append("\" name=\"").append(esc(b[5]))
                    .append("\" file=\"").append(esc(b[6])).append("\" size=\"").append(content(b).length)
                    .append("\"><category id=\"").append(esc(c[1])).append("\" lang=\"").append(esc(c[2]))
                    .append("\" paid=\"").append(!c[4].isEmpty()).append("\" purchaseId=\"").append(esc(c[4]))
                    .append("\"/></book>");
        }
        return xml.append("</books>").toString();
    }

    private List<String[]> books(Map<String, String> p) {
        List<String[]> books = new ArrayList<>();
        String[] category = find("category", 1, p.get("category"));
        if (category != null && category[2].equals(p.get("lang"))) {
            for (String[] b : all("book")) {
                if (b[2].equals(category[1]) && b[3].equals(p.get("section"))) {
                    books.add(b);
                }
            }
        }
        return books;
    }

    /** The book's file: files/&lt;file&gt; when there is one, else a text made from its record. */
    private byte[] content(String[] book) {
        File file = new File(dataDir, "files/" + book[6]);
        try {
            if (file.isFile()) {
                return Files.readAllBytes(file.toPath());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String[] section = null;
        for (String[] s : all("section")) {
            if (s[1].equals(book[2]) && s[2].equals(book[3])) {
                section = s;
            }
        }
        return (book[5] + "\n" + find("author", 1, book[4])[2] + "\n\nBook " + book[1] + " of the library: "
                + find("category", 1, book[2])[3] + ", " + section[3] + ".\n").getBytes(StandardCharsets.UTF_8);
    }

    private void sendFile(HttpExchange exchange, String name) throws IOException {
        String[] book = find("book", 6, name);
        if (book == null || find("missing", 1, name) != null) {
            send(exchange, 404, ("no file " + name).getBytes(StandardCharsets.UTF_8), "text/plain");
        } else {
            send(exchange, 200, content(book), "text/plain; charset=utf-8");
        }
    }

    /** book/&lt;id&gt;.&lt;ext&gt; and fragment/&lt;id&gt;.&lt;ext&gt;, of a book whose file has that ending. */
    private void sendModule(HttpExchange exchange, String path) throws IOException {
        String name = path.substring(path.indexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String[] book = dot < 0 ? null : find("book", 1, name.substring(0, dot));
        if (book == null || !book[6].endsWith(name.substring(dot))) {
            send(exchange, 404, ("no " + path).getBytes(StandardCharsets.UTF_8), "text/plain");
        } else {
            byte[] content = content(book);
            send(exchange, 200, path.startsWith("book/") ? content : Arrays.copyOf(content, content.length / 2),
                    "text/plain; charset=utf-8");
        }
    }

    private void sendXml(HttpExchange exchange, String xml) throws IOException {
        byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8);
        String accepted = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accepted != null && accepted.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                out.write(body);
            }
            body = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        send(exchange, 200, body, "text/xml; charset=utf-8");
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The query's and the form body's fields. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private List<String[]> all(String kind) {
        return records.getOrDefault(kind, new ArrayList<>());
    }

    private String[] find(String kind, int field, String value) {
        for (String[] r : all(kind)) {
            if (r[field].equals(value)) {
                return r;
            }
        }
        return null;
    }

    private static String result(String result) {
        return "<response><result>" + esc(result) + "</result></response>";
    }

    private static String error(String error) {
        return "<response><error>" + esc(error) + "</error></response>";
    }

    private static String esc(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
