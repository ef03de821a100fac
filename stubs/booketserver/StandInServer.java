// Stand-in for the Booket server (the app's own server cannot be had here): one HTTP server on 127.0.0.1 that answers the paths of all its hosts.
package booketserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Start with {@link #start(int)} (tests) or {@link #main(String[])} (README); point the app at
 * {@link #url()} with the system property booket.server.
 */
public final class StandInServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** The one 401 body the app answers with a token refresh (BaseTask.onPostExecute). */
    private static final String EXPIRED = "The token has been expired";
    private static final String EMAIL_TAKEN = "این ایمیل قبلا ثبت شده است.";
    private static final String PHONE_TAKEN = "این شماره تلفن قبلا ثبت شده است.";

    private final StandInData data;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<Route> routes = new ArrayList<>();
    /** App versions below this answer 426, and while maintenance is set every API call answers 503 (hooks below, or -Dbooket.minAppVersion / -Dbooket.maintenance). */
    private volatile int minAppVersion = Integer.getInteger("booket.minAppVersion", 0);
    private volatile String maintenance = System.getProperty("booket.maintenance");

    public static StandInServer start(int port) throws IOException {
        return new StandInServer(new StandInData(Paths.get(System.getProperty("booket.data", "stubs/booketserver/data.json"))), port);
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = start(Integer.parseInt(System.getProperty("booket.port", "8765")));
        System.out.println("Booket stand-in server: " + server.url());
    }

    private StandInServer(StandInData data, int port) throws IOException {
        this.data = data;
        addRoutes();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The code last "sent by SMS" to a phone (A28/A29), or null. */
    public String lastVerifyCode(String phone) {
        synchronized (data) {
            return data.verifyCodes.get(phone);
        }
    }

    /** Lifetime of tokens handed out from now on. */
    public void setTokenLifetime(long millis) {
        synchronized (data) {
            data.tokenLifetime = millis;
        }
    }

    /** Makes every token handed out so far expired (they can still be refreshed). */
    public void expireTokens() {
        synchronized (data) {
            for (StandInData.Session session : data.sessions.values()) {
                session.expiresAt = 0;
            }
        }
    }

    /** App versions (the Version header) below this one get 426 with an update link; 0 for none. */
    public void setMinAppVersion(int version) {
        minAppVersion = version;
    }

    /** While a message is set, every API call answers 503 with it; null ends the maintenance. */
    public void setMaintenance(String message) {
        maintenance = message;
    }

    //-----------------------------------------------
    // Routes
    //-----------------------------------------------

    /** The first route whose method and path match answers (so /api/books/search before /api/books/{token}). */
    private void addRoutes() {
        // store.example
        on("GET", "/api/bookstore/vitrines", r -> json(vitrines()));
        on("GET", "/api/bookstore/vitrines/([^/]+)", r -> json(page(r, books(vitrineBooks(r.match.group(1))))));
        on("GET", "/api/bookstore/categories/([^/]+)", r -> json(page(r, books(categoryBooks(r.match.group(1))))));
        on("GET", "/api/bookstore/query", r -> json(page(r, books(query(r)))));
        on("GET", "/api/books/search", r -> json(page(r, search(r.p("q")))));
        on("GET", "/api/books/vitrine/([^/]+)", r -> json(related(book(r.match.group(1)))));
        on("GET", "/api/books/([^/]+)", r -> json(bookDetail(book(r.match.group(1)))));
        on("GET", "/api/library", r -> json(library(user(r, true))));
        on("GET", "/api/study-groups", r -> json(data.categoryTree));
        on("GET", "/api/surprise", r -> json(surprise(r)));
        // shelf.example
        on("GET", "/api/profile", r -> json(data.account(user(r, true))));
        on("POST", "/api/profile", r -> json(data.account(updateProfile(user(r, true), r))));
        on("GET", "/api/cities", r -> json(data.cities));
        on("GET", "/api/degrees", r -> json(data.degrees));
        on("GET", "/api/universities", r -> json(data.universities));
        on("GET", "/api/study-fields", r -> json(data.studyFields));
        // app-server.example
        on("POST", "/api/auth/login", this::login);
        on("POST", "/api/auth/register", this::register);
        on("PATCH", "/api/auth/refresh", this::refresh);
        on("POST", "/api/auth/logout", this::logout);
        on("POST", "/api/auth/phone/verify", this::sendVerifyCode);
        on("POST", "/api/auth/phone/verify/resend", this::resendVerifyCode);
        on("POST", "/api/auth/reset-password", this::resetPassword);
        on("GET", "/api/auth/login/google/callback", this::googleLogin);
        on("GET", "/api/setting", r -> json(data.settings));
        on("POST", "/api/auth/devices", this::devices);
        // reader.example
        on("GET", "/api/e-books/([^/]+)/preview", r -> json(previewHits(preview(book(r.match.group(1))), r.p("q"))));
        on("GET", "/api/e-books/([^/]+)/pages/(\\d+)", r -> sealed(ownedBook(r, r.match.group(1)), eBookPage(r.match.group(1), Integer.parseInt(r.match.group(2)))));
        on("GET", "/api/e-books/([^/]+)", r -> sealed(ownedBook(r, r.match.group(1)), eBook(r.match.group(1))));
        // service.example: read-mode page images, encrypted with the book key
        on("GET", "/storage/books/([^/]+)/pages/\\d+\\.webp", r -> new Reply(200, pageImage(r.match.group(1)), "application/octet-stream"));
        // service.example: header and banner images are the wide placeholder, every other image the placeholder
        on("GET", "/images/(header|banner).*", r -> new Reply(200, data.bannerPng, "image/png"));
        on("GET", "/images/.+", r -> new Reply(200, data.placeholderPng, "image/png"));
        // reader.example: paragraph posts (P1, P2)
        on("GET", "/api/e-books/([^/]+)/posts", r -> json(page(r, posts(r, false))));
        on("GET", "/api/e-books/([^/]+)/posts/mine", r -> json(page(r, posts(r, true))));
        on("POST", "/api/e-books/([^/]+)/posts", this::createPost);
        // library: R39 offline copies (zips of the §2.4 layout, encrypted with the book key)
        on("GET", "/api/e-books/([^/]+)/download", r -> download(ownedBook(r, r.match.group(1)), r.p("type")));
        // shop.example: basket and payment (C16-C22), and the bank payment page on service.example
        on("GET", "/api/shopping-cart", r -> json(basket(cart(user(r, true)))));
        on("POST", "/api/shopping-cart/add", this::addToCart);
        on("POST", "/api/shopping-cart/remove/([^/]+)", this::removeOrder);
        on("PUT", "/api/shopping-cart/checkout-coupon", this::checkoutCoupon);
        on("GET", "/api/shopping-cart/payment-validation", this::validatePayment);
        on("POST", "/api/shopping-cart/bazaar/pay", this::bazaarPay);
        on("POST", "/api/shopping-cart/bazaar/buy-credit", this::buyCredit);
        on("GET", "/app/payment", this::paymentPage);
        // reader.example and store.example: annotations (R36-R38) and search in a book (S6)
        on("POST", "/api/e-books/([^/]+)/annotations", this::syncAnnotations);
        on("POST", "/api/e-books/([^/]+)/pages/(\\d+)/annotations", this::addAnnotation);
        on("DELETE", "/api/annotations/([^/]+)", this::deleteAnnotation);
        on("GET", "/api/book/search/([^/]+)", r -> json(page(r, searchInBook(r.match.group(1), r.p("q")))));
    }

    private void on(String method, String regex, Handler handler) {
        routes.add(new Route(method, Pattern.compile(regex), handler));
    }

    //-----------------------------------------------
    // Store
    //-----------------------------------------------

    private JsonObject book(String token) {
        JsonObject book = data.books.get(token);
        if (book == null) {
            throw error(404, "کتاب پیدا نشد.");
        }
        return book;
    }

    private JsonArray books(List<String> tokens) {
        JsonArray array = new JsonArray();
        for (String token : tokens) {
            array.add(data.books.get(token));
        }
        return array;
    }

    private static List<String> tokens(JsonArray array) {
        List<String> list = new ArrayList<>();
        for (JsonElement e : array) {
            list.add(e.getAsString());
        }
        return list;
    }

    /** A "books" vitrine as the app gets it: its books in full and the url of its whole list. */
    private JsonObject bookRow(String title, String url, List<String> tokens) {
        JsonObject row = new JsonObject();
        row.addProperty("type", "books");
        row.addProperty("title", title);
        row.addProperty("url", url);
        row.add("books", books(tokens));
        return row;
    }

    private JsonArray vitrines() {
        JsonArray out = new JsonArray();
        for (JsonElement e : data.vitrines) {
            JsonObject v = e.getAsJsonObject();
            out.add("books".equals(StandInData.str(v, "type"))
                    ? bookRow(StandInData.str(v, "title"), "/api/bookstore/vitrines/" + StandInData.str(v, "slug"), tokens(v.getAsJsonArray("books")))
                    : v);
        }
        return out;
    }

    private List<String> vitrineBooks(String slug) {
        for (JsonElement e : data.vitrines) {
            JsonObject v = e.getAsJsonObject();
            if (slug.equals(StandInData.str(v, "slug"))) {
                return tokens(v.getAsJsonArray("books"));
            }
        }
        throw error(404, "فهرست پیدا نشد.");
    }

    private List<String> categoryBooks(String token) {
        List<String> list = data.categoryBooks.get(token);
        if (list == null) {
            throw error(404, "دسته پیدا نشد.");
        }
        return list;
    }

    /** S4: ?{type}={token} with type vitrine, or category / study-group / study-field / study-subject. */
    private List<String> query(Req r) {
        if (r.p("vitrine") != null) {
            return vitrineBooks(r.p("vitrine"));
        }
        for (String type : Arrays.asList("category", "study-group", "study-field", "study-subject")) {
            if (r.p(type) != null) {
                return categoryBooks(r.p(type));
            }
        }
        throw error(422, "نوع فهرست مشخص نیست.");
    }

    /** Pagination fields + data: the page of items that pagination (per page) and page ask for. */
    private JsonObject page(Req r, JsonArray items) {
        int perPage = Math.max(1, Math.min(100, r.intParam("pagination", 15)));
        int page = Math.max(1, r.intParam("page", 1));
        int total = items.size();
        int lastPage = Math.max(1, (total + perPage - 1) / perPage);
        int from = Math.min(total, (page - 1) * perPage);
        int to = Math.min(total, from + perPage);
        JsonObject out = new JsonObject();
        out.addProperty("total", total);
        out.addProperty("per_page", perPage);
        out.addProperty("current_page", page);
        out.addProperty("last_page", lastPage);
        if (from < to) {
            out.addProperty("from", from + 1);
            out.addProperty("to", to);
        }
        out.addProperty("prev_page_url", page > 1 ? pageUrl(r, page - 1) : null);
        out.addProperty("next_page_url", page < lastPage ? pageUrl(r, page + 1) : null);
        JsonArray list = new JsonArray();
        for (int i = from; i < to; i++) {
            list.add(items.get(i));
        }
        out.add("data", list);
        return out;
    }

    private String pageUrl(Req r, int page) {
        Map<String, String> query = new LinkedHashMap<>(r.query);
        query.put("page", String.valueOf(page));
        return url() + r.path + "?" + query.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
    }

    /**
     * S5: books whose title, authors or description hold every word of q (any case), best score
     * first; previews show each matching field with the words in em tags.
     */
    private JsonArray search(String q) {
        List<JsonObject> results = new ArrayList<>();
        if (q != null) {
            String[] words = q.toLowerCase(Locale.ROOT).split("\\s+");
            Pattern hit = Pattern.compile(Arrays.stream(words).sorted(Comparator.comparingInt(String::length).reversed())
                    .map(Pattern::quote).collect(Collectors.joining("|")), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            int[] weights = {3, 2, 1};
            for (JsonObject book : data.books.values()) {
                String[] fields = {StandInData.str(book, "title"), authors(book), StandInData.str(book, "description")};
                String all = String.join("\n", fields).toLowerCase(Locale.ROOT);
                if (!Arrays.stream(words).allMatch(all::contains)) {
                    continue;
                }
                JsonArray previews = new JsonArray();
                float score = 0;
                for (int i = 0; i < fields.length; i++) {
                    Matcher m = hit.matcher(fields[i]);
                    int first = -1;
                    while (m.find()) {
                        first = first < 0 ? m.start() : first;
                        score += weights[i];
                    }
                    if (first >= 0) {
                        previews.add(preview(fields[i], first, hit));
                    }
                }
                JsonObject result = new JsonObject();
                result.add("previews", previews);
                result.add("data", book);
                result.addProperty("score", score);
                results.add(result);
            }
            results.sort(Comparator.comparingDouble((JsonObject o) -> o.get("score").getAsDouble()).reversed());
        }
        JsonArray out = new JsonArray();
        results.forEach(out::add);
        return out;
    }

    private static String authors(JsonObject book) {
        List<String> names = new ArrayList<>();
        for (JsonElement e : book.getAsJsonArray("authors")) {
            names.add(StandInData.str(e.getAsJsonObject(), "firstname") + " " + StandInData.str(e.getAsJsonObject(), "lastname"));
        }
        return String.join("، ", names);
    }

    /** Up to 160 characters from a word before the first hit, HTML-escaped, hits in em tags. */
    private static String preview(String text, int first, Pattern hit) {
        int start = Math.max(0, first - 40);
        // begin at a word
        while (start > 0 && start < first && !Character.isWhitespace(text.charAt(start - 1))) {
            start++;
        }
        int end = Math.min(text.length(), start + 160);
        String part = text.substring(start, end);
        StringBuilder sb = new StringBuilder(start > 0 ? "…" : "");
        Matcher m = hit.matcher(part);
        int last = 0;
        while (m.find()) {
            sb.append(escape(part.substring(last, m.start()))).append("<em>").append(escape(m.group())).append("</em>");
            last = m.end();
        }
        sb.append(escape(part.substring(last))).append(end < text.length() ? "…" : "");
        return sb.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * S2 (and S3's vitrines), never empty: books near it in the category tree (its own leaf
     * first, then wider), the store rows that hold it, else the first store row.
     */
    private JsonArray related(JsonObject book) {
        String token = book.get("token").getAsString();
        JsonArray out = new JsonArray();
        for (String category : data.bookCategories.get(token)) {
            for (String c = category; c != null; c = data.categoryParents.get(c)) {
                List<String> similar = new ArrayList<>(data.categoryBooks.get(c));
                similar.remove(token);
                if (!similar.isEmpty()) {
                    out.add(bookRow("کتاب‌های مشابه", "/api/bookstore/categories/" + c, similar));
                    break;
                }
            }
        }
        JsonObject first = null;
        for (JsonElement e : vitrines()) {
            JsonObject v = e.getAsJsonObject();
            if ("books".equals(StandInData.str(v, "type"))) {
                first = first == null ? v : first;
                if (v.getAsJsonArray("books").contains(book)) {
                    out.add(v);
                }
            }
        }
        if (out.size() == 0 && first != null) {
            out.add(first);
        }
        return out;
    }

    private JsonObject bookDetail(JsonObject book) {
        JsonObject detail = book.deepCopy();
        detail.add("vitrines", related(book));
        return detail;
    }

    /** S7: the user's books with their expiry; an ended rental is still listed (the app drops it) but gets no password. */
    private JsonObject library(StandInData.User user) {
        long now = System.currentTimeMillis();
        JsonArray list = new JsonArray();
        for (Map.Entry<String, Long> owned : user.library.entrySet()) {
            JsonObject entry = new JsonObject();
            entry.add("book", data.books.get(owned.getKey()));
            if (owned.getValue() != -1) {
                entry.addProperty("expire_at", owned.getValue());
            }
            if (owned.getValue() == -1 || owned.getValue() > now) {
                entry.addProperty("password", data.bookPassword(owned.getKey()));
            }
            list.add(entry);
        }
        JsonObject out = new JsonObject();
        out.addProperty("current_time", now);
        out.add("data", list);
        return out;
    }

    private JsonObject surprise(Req r) {
        user(r, false);
        JsonObject surprise = data.surprise.deepCopy();
        if (surprise.has("book")) {
            surprise.add("book", book(surprise.get("book").getAsString()));
        }
        return surprise;
    }

    /** R35: plain EBook JSON; the first preview pages shown, the rest as one hidden page. */
    private JsonObject preview(JsonObject book) {
        String token = book.get("token").getAsString();
        JsonObject eBook = book.getAsJsonObject("e_book");
        if (eBook == null || !"SUCCEED".equals(StandInData.str(eBook, "status"))) {
            throw error(404, "پیش‌نمایش این کتاب آماده نیست.");
        }
        int pagesCount = book.get("pages_count").getAsInt();
        int shown = Math.min(pagesCount, data.previewPages.get(token));
        JsonArray pages = new JsonArray();
        for (int i = 0; i <= shown && i < pagesCount; i++) {
            JsonObject page = eBookPage(token, i);
            page.getAsJsonObject("image").remove("webp");
            if (i == shown) {
                page.addProperty("is_hidden", true);
                page.addProperty("count", pagesCount - shown);
                page.addProperty("total_hits", 0);
                page.add("image", new JsonObject());
                page.add("elements", new JsonArray());
            }
            pages.add(page);
        }
        return eBook(book, pages);
    }

    //-----------------------------------------------
    // E-books (R33, R34, page images)
    //-----------------------------------------------

    /** IV seeds the app decrypts with: online book and page JSON (EBookRequest), offline files (PDFReaderManager), page images (BooketGlideModule). */
    static final String ONLINE_IV = "<IV_SEED>";
    static final String OFFLINE_IV = "BOOK_KEY_SALT";
    static final String IMAGE_IV = "Booket";

    /** The token, when the signed-in user owns the book and its rental has not ended; else 403. */
    private String ownedBook(Req r, String token) {
        book(token);
        Long expire = user(r, true).library.get(token);
        if (expire == null || (expire != -1 && expire <= System.currentTimeMillis())) {
            throw error(403, "این کتاب در کتابخانه‌ی شما نیست.");
        }
        return token;
    }

    /** JSON zlib-compressed and encrypted with the book's key, as R33 and R34 send it. */
    private Reply sealed(String token, JsonObject body) {
        byte[] json = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        return new Reply(200, StandInData.seal(data.bookKeys.get(token), ONLINE_IV, json), "application/octet-stream");
    }

    /** A page image in read mode: the placeholder, encrypted with the book's key. */
    private byte[] pageImage(String token) {
        book(token);
        return StandInData.encrypt(data.bookKeys.get(token), IMAGE_IV, data.placeholderPng);
    }

    /** R33: the e-book with every page. */
    JsonObject eBook(String token) {
        JsonObject book = book(token);
        JsonArray pages = new JsonArray();
        for (int i = 0; i < book.get("pages_count").getAsInt(); i++) {
            pages.add(eBookPage(token, i));
        }
        return eBook(book, pages);
    }

    private static JsonObject eBook(JsonObject book, JsonArray pages) {
        JsonObject eBook = book.getAsJsonObject("e_book");
        JsonObject out = new JsonObject();
        out.addProperty("token", book.get("token").getAsString());
        out.addProperty("dir", StandInData.str(eBook, "dir"));
        out.addProperty("status", StandInData.str(eBook, "status"));
        out.addProperty("version", StandInData.str(eBook, "version"));
        out.addProperty("pages_count", book.get("pages_count").getAsString());
        out.add("pages", pages);
        out.add("toc", new JsonArray());
        return out;
    }

    /**
     * R34: page index of a book. Its text is "صفحه N" and then the book's description, one
     * paragraph of words laid out right to left in lines, boundaries as fractions of the page.
     */
    JsonObject eBookPage(String token, int index) {
        JsonObject book = book(token);
        if (index < 0 || index >= book.get("pages_count").getAsInt()) {
            throw error(404, "صفحه پیدا نشد.");
        }
        JsonObject page = new JsonObject();
        page.addProperty("index", index);
        page.addProperty("token", token + "-" + index);
        page.addProperty("is_hidden", false);
        JsonObject info = new JsonObject();
        info.add("margin", GSON.toJsonTree(new float[] {0, 0, 0, 0}));
        info.addProperty("width", 600);
        info.addProperty("height", 900);
        info.addProperty("scale", 1);
        page.add("info", info);
        JsonObject image = new JsonObject();
        image.addProperty("webp", "/storage/books/" + token + "/pages/" + index + ".webp");
        image.addProperty("jpeg", "/images/pages/" + token + "/" + index + ".jpg");
        image.addProperty("thumbnail", "/images/pages/" + token + "/" + index + "-thumb.jpg");
        page.add("image", image);
        String text = "صفحه " + (index + 1) + " " + StandInData.str(book, "description");
        JsonArray words = new JsonArray();
        float right = 0.92f, top = 0.08f, lineHeight = 0.04f;
        for (String str : text.trim().split("\\s+")) {
            float width = 0.02f * str.length() + 0.01f;
            if (right - width < 0.08f) {
                right = 0.92f;
                top += lineHeight + 0.01f;
            }
            JsonObject word = new JsonObject();
            word.addProperty("str", str);
            word.addProperty("dir", "rtl");
            word.add("boundary", GSON.toJsonTree(new float[] {right - width, top, right, top + lineHeight}));
            words.add(word);
            right -= width + 0.015f;
        }
        JsonObject paragraph = new JsonObject();
        paragraph.addProperty("type", "paragraph");
        paragraph.addProperty("dir", "rtl");
        paragraph.add("boundary", GSON.toJsonTree(new float[] {0.08f, 0.08f, 0.92f, top + lineHeight}));
        paragraph.add("words", words);
        JsonArray elements = new JsonArray();
        elements.add(paragraph);
        page.add("elements", elements);
        return page;
    }

    //-----------------------------------------------
    // Account
    //-----------------------------------------------

    /**
     * The signed-in user of the bearer token. An expired token answers 401 with the expiry
     * message; a missing or unknown one answers 403 where a user is required.
     */
    private StandInData.User user(Req r, boolean required) {
        StandInData.Session session = r.bearer == null ? null : data.sessions.get(r.bearer);
        if (session != null && session.expiresAt <= System.currentTimeMillis()) {
            throw error(401, EXPIRED);
        }
        if (session == null && required) {
            throw error(403, "ابتدا وارد حساب کاربری خود شوید.");
        }
        return session == null ? null : session.user;
    }

    /** Login-style answer: the token in the Authorization header, deviceSecretKey and user in the body. */
    private Reply signedIn(StandInData.User user, JsonObject body) {
        String token = data.startSession(user);
        body.addProperty("deviceSecretKey", data.deviceSecret());
        body.add("user", data.account(user));
        return json(body).header("Authorization", "Bearer " + token);
    }

    /** A23: form username (email or phone) and password. */
    private Reply login(Req r) {
        String username = need(r, "username", "ایمیل یا شماره تلفن را وارد کنید.");
        String password = need(r, "password", "رمز عبور را وارد کنید.");
        StandInData.User user = data.findUser(latinDigits(username));
        if (user == null || !user.password.equals(password)) {
            throw error(422, "ایمیل، شماره تلفن یا رمز عبور نادرست است.");
        }
        return signedIn(user, new JsonObject());
    }

    /** A24: form firstname, lastname, email, phone, password. */
    private Reply register(Req r) {
        String firstname = need(r, "firstname", "نام را وارد کنید.");
        String lastname = need(r, "lastname", "نام خانوادگی را وارد کنید.");
        String email = unique(checkEmail(need(r, "email", "ایمیل را وارد کنید.")), null, EMAIL_TAKEN);
        String phone = unique(checkPhone(need(r, "phone", "شماره تلفن را وارد کنید.")), null, PHONE_TAKEN);
        String password = checkPassword(need(r, "password", "رمز عبور را وارد کنید."));
        return signedIn(data.newUser(email, phone, password, firstname, lastname), new JsonObject());
    }

    /** A25: the old bearer token (expired or not) for a new one; the old one ends. */
    private Reply refresh(Req r) {
        StandInData.Session session = r.bearer == null ? null : data.sessions.remove(r.bearer);
        if (session == null) {
            throw error(403, "نشست شما پایان یافته است. دوباره وارد شوید.");
        }
        return json(object("token", data.startSession(session.user)));
    }

    /** A26: ends the bearer token. */
    private Reply logout(Req r) {
        if (r.bearer != null) {
            data.sessions.remove(r.bearer);
        }
        return json(object("message", "از حساب کاربری خارج شدید."));
    }

    /** A28: form phone; makes a new code for it (the SMS) and answers a tracking code. */
    private Reply sendVerifyCode(Req r) {
        String phone = checkPhone(need(r, "phone", "شماره تلفن را وارد کنید."));
        data.verifyCodes.put(phone, StandInData.randomDigits(5));
        data.trackingCodes.put(phone, StandInData.randomHex(8));
        return json(object("tracking_code", data.trackingCodes.get(phone)));
    }

    /** A29: form phone; a new code for a phone that asked for one. */
    private Reply resendVerifyCode(Req r) {
        String phone = checkPhone(need(r, "phone", "شماره تلفن را وارد کنید."));
        if (!data.verifyCodes.containsKey(phone)) {
            throw error(422, "ابتدا کد تایید را درخواست کنید.");
        }
        data.verifyCodes.put(phone, StandInData.randomDigits(5));
        return json(object("message", "کد تایید دوباره فرستاده شد."));
    }

    /** A27: form phone, tracking_code (from A28), code (from A28/A29) and the new password; signs in. */
    private Reply resetPassword(Req r) {
        String phone = checkPhone(need(r, "phone", "شماره تلفن را وارد کنید."));
        if (!need(r, "tracking_code", "ابتدا کد تایید را درخواست کنید.").equals(data.trackingCodes.get(phone))) {
            throw error(422, "ابتدا کد تایید را درخواست کنید.");
        }
        String code = latinDigits(need(r, "code", "کد تایید را وارد کنید."));
        String password = checkPassword(need(r, "password", "رمز عبور را وارد کنید."));
        StandInData.User user = data.findUser(phone);
        if (user == null) {
            throw error(422, "کاربری با این شماره تلفن پیدا نشد.");
        }
        if (!code.equals(data.verifyCodes.get(phone))) {
            throw error(422, "کد تایید نادرست است.");
        }
        data.verifyCodes.remove(phone);
        data.trackingCodes.remove(phone);
        user.password = password;
        user.updatedAt = StandInData.now();
        return signedIn(user, new JsonObject());
    }

    /** A30: query id_token and email (firstname, lastname optional); signs in or signs up. */
    private Reply googleLogin(Req r) {
        need(r, "id_token", "ورود با گوگل ناموفق بود.");
        String email = checkEmail(need(r, "email", "ورود با گوگل ناموفق بود."));
        StandInData.User user = data.findUser(email);
        boolean signup = user == null;
        if (signup) {
            user = data.newUser(email, null, StandInData.randomHex(16), orEmpty(r.p("firstname")), orEmpty(r.p("lastname")));
        }
        JsonObject body = new JsonObject();
        body.addProperty("signup", signup);
        return signedIn(user, body);
    }

    /**
     * B11: form fields firstname, lastname, email, phone, address, postal_code and city, degree,
     * university, study_field (token or title of a list entry); absent fields stay as they are.
     */
    private StandInData.User updateProfile(StandInData.User user, Req r) {
        String email = r.p("email") == null ? user.email : unique(checkEmail(r.p("email")), user, EMAIL_TAKEN);
        String phone = r.p("phone") == null ? user.phone : unique(checkPhone(r.p("phone")), user, PHONE_TAKEN);
        String city = pick(data.cities, r.p("city"), user.city, "شهر");
        String degree = pick(data.degrees, r.p("degree"), user.degree, "مقطع تحصیلی");
        String university = pick(data.universities, r.p("university"), user.university, "دانشگاه");
        String studyField = pick(data.studyFields, r.p("study_field"), user.studyField, "رشته تحصیلی");
        user.email = email;
        user.phone = phone;
        user.city = city;
        user.degree = degree;
        user.university = university;
        user.studyField = studyField;
        user.firstname = r.p("firstname") == null ? user.firstname : r.p("firstname");
        user.lastname = r.p("lastname") == null ? user.lastname : r.p("lastname");
        user.address = r.p("address") == null ? user.address : r.p("address");
        user.postalCode = r.p("postal_code") == null ? user.postalCode : latinDigits(r.p("postal_code"));
        user.updatedAt = StandInData.now();
        return user;
    }

    private static String pick(JsonArray list, String value, String current, String name) {
        if (value == null) {
            return current;
        }
        JsonObject item = StandInData.find(list, value);
        if (item == null) {
            throw error(422, name + " نامعتبر است.");
        }
        return StandInData.str(item, "token");
    }

    private static String need(Req r, String key, String message) {
        String value = r.p(key);
        if (value == null) {
            throw error(422, message);
        }
        return value;
    }

    private static String checkEmail(String email) {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw error(422, "ایمیل نامعتبر است.");
        }
        return email;
    }

    /** A mobile number, 09 and nine digits (Persian digits allowed). */
    private static String checkPhone(String phone) {
        phone = latinDigits(phone);
        if (!phone.matches("09\\d{9}")) {
            throw error(422, "شماره تلفن همراه نامعتبر است.");
        }
        return phone;
    }

    /** Refuses an email or phone that a user other than self already has. */
    private String unique(String emailOrPhone, StandInData.User self, String message) {
        StandInData.User owner = data.findUser(emailOrPhone);
        if (owner != null && owner != self) {
            throw error(422, message);
        }
        return emailOrPhone;
    }

    private static String checkPassword(String password) {
        if (password.length() < 6) {
            throw error(422, "رمز عبور باید دست‌کم ۶ نویسه باشد.");
        }
        return password;
    }

    /** Persian and Arabic-Indic digits to 0-9. */
    private static String latinDigits(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            sb.append(c >= '۰' && c <= '۹' ? (char) ('0' + c - '۰') : c >= '٠' && c <= '٩' ? (char) ('0' + c - '٠') : c);
        }
        return sb.toString();
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    private static JsonObject object(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    //-----------------------------------------------
    // HTTP
    //-----------------------------------------------

    private interface Handler {
        Reply handle(Req r);
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, Pattern pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.handler = handler;
        }
    }

    private static final class Req {
        String method;
        String path;
        Matcher match;
        String bearer;
        Map<String, String> query;
        Map<String, String> form;
        String body;

        /** A form field, else a query parameter; trimmed, null when blank. */
        String p(String key) {
            String value = form.containsKey(key) ? form.get(key) : query.get(key);
            return value == null || value.trim().isEmpty() ? null : value.trim();
        }

        int intParam(String key, int fallback) {
            try {
                return p(key) == null ? fallback : Integer.parseInt(p(key));
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }

    /** A response; thrown by helpers to answer early. */
    private static final class Reply extends RuntimeException {
        final int status;
        final byte[] body;
        final String type;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, byte[] body, String type) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
            this.type = type;
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private static Reply json(JsonElement body) {
        return new Reply(200, GSON.toJson(body).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static Reply error(int status, String message) {
        return new Reply(status, GSON.toJson(object("message", message)).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Req r = new Req();
            r.method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
            r.path = exchange.getRequestURI().getPath();
            r.query = parseForm(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            r.form = contentType != null && contentType.contains("json") ? new LinkedHashMap<>() : parseForm(body);
            r.body = body;
            // Laravel-style verb tunnelling, as BaseTask sends PUT/PATCH/DELETE
            if (r.method.equals("POST") && r.form.containsKey("_method")) {
                r.method = r.form.get("_method").toUpperCase(Locale.ROOT);
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.regionMatches(true, 0, "bearer ", 0, 7)) {
                r.bearer = auth.substring(7).trim();
            }
            reply = error(404, "Not Found");
            if (r.path.startsWith("/api/")) {
                gate(exchange.getRequestHeaders().getFirst("Version"));
            }
            for (Route route : routes) {
                Matcher m = route.pattern.matcher(r.path);
                if (route.method.equals(r.method) && m.matches()) {
                    r.match = m;
                    synchronized (data) {
                        reply = route.handler.handle(r);
                    }
                    break;
                }
            }
        } catch (Reply early) {
            reply = early;
        } catch (RuntimeException e) {
            reply = error(500, e.toString());
        }
        reply.headers.forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /** 503 while in maintenance; 426 with the update message and link for an app older than minAppVersion. */
    private void gate(String appVersion) {
        if (maintenance != null) {
            throw error(503, maintenance);
        }
        if (appVersion != null && appVersion.matches("\\d+") && Integer.parseInt(appVersion) < minAppVersion) {
            JsonObject body = object("android_message", "نسخه تازه‌ی بوکت آمده است؛ برای ادامه آن را نصب کنید.");
            JsonArray urls = new JsonArray();
            urls.add(object("url", url() + "/download/booket.apk"));
            body.add("android_update_urls", urls);
            throw new Reply(426, GSON.toJson(body).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    //-----------------------------------------------
    // Paragraph posts
    //-----------------------------------------------

    /** P1: a book's posts, newest first; mine: only the signed-in user's (a guest has none). */
    private JsonArray posts(Req r, boolean mine) {
        String token = book(r.match.group(1)).get("token").getAsString();
        StandInData.User user = user(r, false);
        JsonArray out = new JsonArray();
        for (int i = data.posts.size() - 1; i >= 0; i--) {
            StandInData.Post post = data.posts.get(i);
            if (post.book.equals(token) && (!mine || post.author == user)) {
                out.add(post(post));
            }
        }
        return out;
    }

    /** P2: form body (blank is refused); the author is the bearer token's user. */
    private Reply createPost(Req r) {
        String token = book(r.match.group(1)).get("token").getAsString();
        StandInData.User user = user(r, true);
        String body = need(r, "body", "متن پست را بنویسید.");
        return json(post(data.newPost(token, user, body)));
    }

    /** A Post as the app parses it; the author as an Account with only its names. */
    private static JsonObject post(StandInData.Post post) {
        JsonObject names = new JsonObject();
        names.addProperty("firstname", post.author.firstname);
        names.addProperty("lastname", post.author.lastname);
        JsonObject author = new JsonObject();
        author.addProperty("user_id", post.author.id);
        author.addProperty("title", post.author.firstname + " " + post.author.lastname);
        author.add("user", names);
        JsonObject out = new JsonObject();
        out.addProperty("postToken", post.token);
        out.add("author", author);
        out.addProperty("body", post.body);
        out.addProperty("created_at", post.createdAt);
        out.addProperty("likeCount", 0);
        out.addProperty("liked", false);
        out.addProperty("commentCount", 0);
        return out;
    }

    //-----------------------------------------------
    // Library and offline copies (R39; hooks for tests)
    //-----------------------------------------------

    /** R39: type json zips e-books/T.json and e-books/T/pages/N.json, type webp zips storage/books/T/pages/N.webp. */
    private Reply download(String token, String type) {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
            JsonObject eBook = eBook(token);
            String key = data.bookKeys.get(token);
            if ("json".equals(type)) {
                putEntry(zip, "e-books/" + token + ".json", StandInData.seal(key, OFFLINE_IV, GSON.toJson(eBook).getBytes(StandardCharsets.UTF_8)));
                for (JsonElement page : eBook.getAsJsonArray("pages")) {
                    String name = "e-books/" + token + "/pages/" + page.getAsJsonObject().get("index").getAsInt() + ".json";
                    putEntry(zip, name, StandInData.seal(key, OFFLINE_IV, GSON.toJson(page).getBytes(StandardCharsets.UTF_8)));
                }
            } else if ("webp".equals(type)) {
                for (JsonElement page : eBook.getAsJsonArray("pages")) {
                    putEntry(zip, page.getAsJsonObject().getAsJsonObject("image").get("webp").getAsString().substring(1), pageImage(token));
                }
            } else {
                throw error(422, "نوع فایل نادرست است.");
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Reply(200, bytes.toByteArray(), "application/zip");
    }

    private static void putEntry(java.util.zip.ZipOutputStream zip, String name, byte[] content) throws IOException {
        zip.putNextEntry(new java.util.zip.ZipEntry(name));
        zip.write(content);
        zip.closeEntry();
    }

    /** The book's key pp, for tests that begin behind the app's key check. */
    public String bookKey(String token) {
        synchronized (data) {
            return data.bookKeys.get(token);
        }
    }

    /** A new user with an empty library, who logs in by this email and password. */
    public void addUser(String email, String password) {
        synchronized (data) {
            data.newUser(email, null, password, "کاربر", "آزمایشی");
        }
    }

    /** Puts a book in a user's library, with its expiry in server ms or -1 for none. */
    public void giveBook(String email, String token, long expireAt) {
        synchronized (data) {
            data.findUser(email).library.put(token, expireAt);
        }
    }

    /** Sets a book's e-book version, as a new edition of its file would. */
    public void setEBookVersion(String token, String version) {
        synchronized (data) {
            book(token).getAsJsonObject("e_book").addProperty("version", version);
        }
    }

    /** Sets the path of a book's rounded front cover, as a new cover would. */
    public void setRoundedCover(String token, String path) {
        synchronized (data) {
            book(token).getAsJsonObject("front_cover").addProperty("medium_rounded", path);
        }
    }

    //-----------------------------------------------
    // Shop (basket, coupon, payment, Bazaar credit)
    //-----------------------------------------------

    /** Shop method → the book's price field; a negative price means the method is not offered. */
    private static final Map<String, String> PRICE_FIELDS = new LinkedHashMap<>();
    /** Days a rental lasts. */
    private static final Map<String, Integer> RENT_DAYS = new LinkedHashMap<>();
    private static final int TRANSPORT_PRICE = 25000;
    private static final String APP_PACKAGE = "com.qualaro.android.booket";

    static {
        String[] methods = {"ebook", "print", "print_only", "rent_1_week", "rent_3", "rent_6", "rent_12"};
        String[] fields = {"ebook_price", "print_price", "price", "rent_1_week_price", "rent_3_price", "rent_6_price", "rent_12_price"};
        int[] days = {0, 0, 0, 7, 90, 180, 365};
        for (int i = 0; i < methods.length; i++) {
            PRICE_FIELDS.put(methods[i], fields[i]);
            if (days[i] > 0) {
                RENT_DAYS.put(methods[i], days[i]);
            }
        }
    }

    private static final class Cart {
        final String token = StandInData.randomHex(12);
        final String createdAt = StandInData.now();
        String updatedAt = createdAt;
        /** Orders in the order added: token, book_token, type, original_price, created_at. */
        final List<JsonObject> orders = new ArrayList<>();
        JsonObject coupon;
        /** Set once checked out; the payment page then tells so. */
        boolean completed;
    }

    /** Each user's open cart, and every cart by token (the payment page finds it so). */
    private final Map<StandInData.User, Cart> carts = new HashMap<>();
    private final Map<String, Cart> cartsByToken = new HashMap<>();
    private final Set<String> usedPurchaseTokens = new HashSet<>();

    private Cart cart(StandInData.User user) {
        Cart cart = carts.get(user);
        if (cart == null) {
            cart = new Cart();
            carts.put(user, cart);
            cartsByToken.put(cart.token, cart);
        }
        return cart;
    }

    /** The cart as the app's Basket: each order priced, a percent coupon off each order, an amount coupon off the sum. */
    private JsonObject basket(Cart cart) {
        int total = 0, paid = 0;
        boolean print = false;
        JsonArray orders = new JsonArray();
        for (JsonObject o : cart.orders) {
            JsonObject order = o.deepCopy();
            int original = order.get("original_price").getAsInt();
            int price = cart.coupon != null && cart.coupon.has("percent") ? original - original * cart.coupon.get("percent").getAsInt() / 100 : original;
            order.addProperty("price", price);
            order.addProperty("currency", "IRR");
            order.addProperty("updated_at", cart.updatedAt);
            order.add("book", data.books.get(StandInData.str(order, "book_token")));
            orders.add(order);
            total += original;
            paid += price;
            print |= !RENT_DAYS.containsKey(StandInData.str(order, "type")) && !"ebook".equals(StandInData.str(order, "type"));
        }
        int amountOff = cart.coupon != null && cart.coupon.has("amount") ? Math.min(paid, cart.coupon.get("amount").getAsInt()) : 0;
        JsonObject basket = new JsonObject();
        basket.addProperty("token", cart.token);
        basket.addProperty("created_at", cart.createdAt);
        basket.addProperty("updated_at", cart.updatedAt);
        basket.addProperty("currency", "IRR");
        basket.addProperty("total", total);
        basket.addProperty("total_off", total - paid + amountOff);
        basket.addProperty("transport_price", print ? TRANSPORT_PRICE : -1);
        basket.addProperty("final_price", paid - amountOff + (print ? TRANSPORT_PRICE : 0));
        basket.addProperty("message", cart.coupon == null ? null : "کد تخفیف " + StandInData.str(cart.coupon, "code") + " روی این سبد اعمال شده است.");
        basket.add("orders", orders);
        return basket;
    }

    /** C17: JSON {orders:[{book:{token}, type}], fromBazaar}; an order of a book already in the cart replaces it, new orders go last. */
    private Reply addToCart(Req r) {
        StandInData.User user = user(r, true);
        Cart cart = cart(user);
        JsonObject body;
        try {
            body = GSON.fromJson(r.body, JsonObject.class);
        } catch (RuntimeException e) {
            throw error(422, "درخواست نامعتبر است.");
        }
        if (body == null || !body.has("orders") || body.getAsJsonArray("orders").size() == 0) {
            throw error(422, "سفارشی فرستاده نشد.");
        }
        for (JsonElement e : body.getAsJsonArray("orders")) {
            JsonObject wanted = e.getAsJsonObject();
            JsonObject book = book(wanted.has("book") ? StandInData.str(wanted.getAsJsonObject("book"), "token") : "");
            String token = book.get("token").getAsString();
            String type = StandInData.str(wanted, "type");
            if (type == null || !PRICE_FIELDS.containsKey(type) || !book.has(PRICE_FIELDS.get(type)) || book.get(PRICE_FIELDS.get(type)).getAsInt() < 0) {
                throw error(422, "این کتاب به این روش فروخته نمی‌شود.");
            }
            if (Long.valueOf(-1).equals(user.library.get(token))) {
                throw error(422, "این کتاب در کتابخانه‌ی شما هست.");
            }
            cart.orders.removeIf(o -> token.equals(StandInData.str(o, "book_token")));
            JsonObject order = new JsonObject();
            order.addProperty("token", StandInData.randomHex(8));
            order.addProperty("book_token", token);
            order.addProperty("type", type);
            order.addProperty("original_price", book.get(PRICE_FIELDS.get(type)).getAsInt());
            order.addProperty("created_at", StandInData.now());
            cart.orders.add(order);
        }
        cart.updatedAt = StandInData.now();
        return json(basket(cart));
    }

    /** C18: removes the order with that token. */
    private Reply removeOrder(Req r) {
        Cart cart = cart(user(r, true));
        String token = r.match.group(1);
        if (!cart.orders.removeIf(o -> token.equals(StandInData.str(o, "token")))) {
            throw error(404, "این سفارش در سبد خرید شما نیست.");
        }
        cart.updatedAt = StandInData.now();
        return json(basket(cart));
    }

    /** C19: form coupon_code; a coupon of data.json (any case) stays on the cart until checkout. */
    private Reply checkoutCoupon(Req r) {
        Cart cart = cart(user(r, true));
        String code = need(r, "coupon_code", "کد تخفیف را وارد کنید.");
        JsonObject coupon = null;
        for (JsonElement e : data.coupons) {
            if (code.equalsIgnoreCase(StandInData.str(e.getAsJsonObject(), "code"))) {
                coupon = e.getAsJsonObject();
            }
        }
        if (coupon == null) {
            throw error(422, "کد تخفیف نامعتبر است.");
        }
        if (cart.orders.isEmpty()) {
            throw error(422, "سبد خرید شما خالی است.");
        }
        cart.coupon = coupon;
        cart.updatedAt = StandInData.now();
        return json(basket(cart));
    }

    /**
     * C20: a cart to pay answers the bank payment page; a cart whose final price is 0 is checked
     * out here, its books into the library (S7).
     */
    private Reply validatePayment(Req r) {
        StandInData.User user = user(r, true);
        Cart cart = cart(user);
        if (cart.orders.isEmpty()) {
            throw error(422, "سبد خرید شما خالی است.");
        }
        if (basket(cart).get("final_price").getAsInt() == 0) {
            checkOut(user, cart);
            return json(object("message", "سفارش شما ثبت شد و کتاب‌ها به کتابخانه‌ی شما افزوده شد."));
        }
        return json(object("url", url() + "/app/payment?cart_token=" + cart.token));
    }

    /** Adds the cart's books to the user's library (rentals until their end) and starts a new cart. */
    private void checkOut(StandInData.User user, Cart cart) {
        long now = System.currentTimeMillis();
        for (JsonObject order : cart.orders) {
            String book = StandInData.str(order, "book_token");
            Integer days = RENT_DAYS.get(StandInData.str(order, "type"));
            Long owned = user.library.get(book);
            long expire = days == null ? -1 : now + days * 24L * 60 * 60 * 1000;
            user.library.put(book, owned != null && (owned == -1 || (expire != -1 && owned > expire)) ? owned : expire);
        }
        cart.completed = true;
        carts.remove(user);
    }

    /** X2: the bank payment page shows what the cart costs; no gateway here, so no cart is ever paid on it. */
    private Reply paymentPage(Req r) {
        Cart cart = r.p("cart_token") == null ? null : cartsByToken.get(r.p("cart_token"));
        String text;
        if (cart == null) {
            text = "<h1>سبد خرید پیدا نشد</h1>";
        } else if (cart.completed) {
            text = "<h1>سفارش شما ثبت شده است</h1><p>کتاب‌ها در کتابخانه‌ی شما هستند.</p>";
        } else {
            text = "<h1>پرداخت بانکی</h1><p>مبلغ قابل پرداخت: " + basket(cart).get("final_price").getAsInt() + " ریال</p>"
                    + "<p>این سرور جانشین درگاه بانکی ندارد؛ این سبد پرداخت نشد.</p>";
        }
        String html = "<!DOCTYPE html><html dir=\"rtl\"><head><meta charset=\"utf-8\"><title>بوکت</title></head><body>" + text + "</body></html>";
        return new Reply(cart == null ? 404 : 200, html.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }

    /** C21: form coupon_code, cart_token; pays the cart from the Bazaar credit (credit/10 is rials) and checks it out. */
    private Reply bazaarPay(Req r) {
        StandInData.User user = user(r, true);
        Cart cart = cart(user);
        if (!cart.token.equals(r.p("cart_token"))) {
            throw error(422, "سبد خرید تغییر کرده است؛ دوباره تلاش کنید.");
        }
        if (cart.orders.isEmpty()) {
            throw error(422, "سبد خرید شما خالی است.");
        }
        int cost = basket(cart).get("final_price").getAsInt() * 10;
        int credit = data.bazaarCredits.getOrDefault(user, 0);
        if (credit < cost) {
            throw error(422, "اعتبار بازار شما کافی نیست.");
        }
        data.bazaarCredits.put(user, credit - cost);
        checkOut(user, cart);
        return json(creditAnswer(user));
    }

    /**
     * C22: form package_name, product_id (a SKU of the settings' skuList, credit_RIALS) and
     * purchase_token; each purchase token adds its credit once.
     */
    private Reply buyCredit(Req r) {
        StandInData.User user = user(r, true);
        String sku = need(r, "product_id", "محصول مشخص نیست.");
        String token = need(r, "purchase_token", "خرید مشخص نیست.");
        if (!APP_PACKAGE.equals(r.p("package_name")) || !Arrays.asList(StandInData.str(data.settings, "skuList").split(";")).contains(sku)
                || !sku.matches(".*_\\d+")) {
            throw error(422, "این محصول در بوکت فروخته نمی‌شود.");
        }
        if (!usedPurchaseTokens.add(token)) {
            throw error(422, "این خرید پیش‌تر ثبت شده است.");
        }
        int rials = Integer.parseInt(sku.substring(sku.lastIndexOf('_') + 1));
        data.bazaarCredits.put(user, data.bazaarCredits.getOrDefault(user, 0) + rials * 10);
        return json(creditAnswer(user));
    }

    private JsonObject creditAnswer(StandInData.User user) {
        JsonObject out = new JsonObject();
        out.addProperty("bazaar_credit", data.bazaarCredits.getOrDefault(user, 0));
        return out;
    }

    //-----------------------------------------------
    // Devices (push token and device info)
    //-----------------------------------------------

    /** Registered devices by mac_id: the fields of every A32 call for that device, the latest winning. */
    private final Map<String, Map<String, String>> devices = new LinkedHashMap<>();

    /** A32: form type and mac_id, with device info or an FCM token; answers the device key. */
    private Reply devices(Req r) {
        need(r, "type", "نوع دستگاه مشخص نیست.");
        String macId = need(r, "mac_id", "شناسه‌ی دستگاه مشخص نیست.");
        devices.computeIfAbsent(macId, k -> new LinkedHashMap<>()).putAll(r.form);
        return json(object("secret_key", data.deviceSecret()));
    }

    /** What the device with this mac_id has registered so far, or null. */
    public Map<String, String> device(String macId) {
        synchronized (data) {
            return devices.containsKey(macId) ? new LinkedHashMap<>(devices.get(macId)) : null;
        }
    }

    //-----------------------------------------------
    // Reader: preview hits (R35), annotations (R36-R38), search in a book (S6)
    //-----------------------------------------------

    /** Annotations per user and book: "userId/bookToken" to annotations by token. */
    private final Map<String, Map<String, JsonObject>> annotations = new LinkedHashMap<>();
    /** Tokens deleted per user and book; a deleted annotation is never added again. */
    private final Map<String, java.util.Set<String>> deletedAnnotations = new LinkedHashMap<>();

    /** Test hook: R39's zip of a book (type json or webp), as a download of an owned book gets it. */
    public byte[] offlineZip(String token, String type) {
        synchronized (data) {
            return download(token, type).body;
        }
    }

    /** The words of a page that hold the query. */
    private static JsonArray hits(JsonObject page, String q) {
        JsonArray hits = new JsonArray();
        for (JsonElement element : page.getAsJsonArray("elements")) {
            for (JsonElement word : element.getAsJsonObject().getAsJsonArray("words")) {
                if (word.getAsJsonObject().get("str").getAsString().contains(q)) {
                    hits.add(word);
                }
            }
        }
        return hits;
    }

    /** R35 with q: each shown page gets its hits; the hidden page counts the hits of the pages it stands for. */
    private JsonObject previewHits(JsonObject preview, String q) {
        if (q == null) {
            return preview;
        }
        String token = preview.get("token").getAsString();
        int pagesCount = preview.get("pages_count").getAsInt();
        for (JsonElement element : preview.getAsJsonArray("pages")) {
            JsonObject page = element.getAsJsonObject();
            JsonArray hits = new JsonArray();
            if (!page.get("is_hidden").getAsBoolean()) {
                hits = hits(page, q);
                page.addProperty("total_hits", hits.size());
            } else {
                int total = 0;
                for (int i = page.get("index").getAsInt(); i < pagesCount; i++) {
                    total += hits(eBookPage(token, i), q).size();
                }
                page.addProperty("total_hits", total);
            }
            page.add("hits", hits);
        }
        return preview;
    }

    /** S6: every word of the book's pages that holds the query, with its line of text around it. */
    private JsonArray searchInBook(String token, String q) {
        JsonArray results = new JsonArray();
        if (q == null) {
            return results;
        }
        for (int i = 0; i < book(token).get("pages_count").getAsInt(); i++) {
            JsonObject page = eBookPage(token, i);
            List<String> words = new ArrayList<>();
            page.getAsJsonArray("elements").get(0).getAsJsonObject().getAsJsonArray("words").forEach(w -> words.add(w.getAsJsonObject().get("str").getAsString()));
            for (int w = 0; w < words.size(); w++) {
                if (words.get(w).contains(q)) {
                    JsonObject result = new JsonObject();
                    result.addProperty("page_index", i);
                    String before = String.join(" ", words.subList(Math.max(0, w - 4), w));
                    String after = String.join(" ", words.subList(w + 1, Math.min(words.size(), w + 5)));
                    result.addProperty("preview", (before + " <em>" + words.get(w) + "</em> " + after).trim());
                    result.add("word", page.getAsJsonArray("elements").get(0).getAsJsonObject().getAsJsonArray("words").get(w));
                    results.add(result);
                }
            }
        }
        return results;
    }

    private String annotationKey(Req r, String bookToken) {
        return user(r, true).id + "/" + book(bookToken).get("token").getAsString();
    }

    /** Stores a copy with a server token and creation time, unless the token was deleted before. */
    private JsonObject storeAnnotation(String key, JsonObject annotation, int pageIndex) {
        java.util.Set<String> deleted = deletedAnnotations.computeIfAbsent(key, k -> new java.util.HashSet<>());
        if (annotation.has("token") && deleted.contains(annotation.get("token").getAsString())
                || annotation.has("deleted_at") && annotation.get("deleted_at").getAsLong() != 0) {
            return null;
        }
        JsonObject copy = annotation.deepCopy();
        long now = System.currentTimeMillis();
        copy.addProperty("token", "an-" + StandInData.randomHex(8));
        copy.addProperty("page_index", pageIndex);
        copy.addProperty("created_at", now);
        copy.addProperty("updated_at", now);
        copy.addProperty("deleted_at", 0);
        copy.remove("bookToken");
        annotations.computeIfAbsent(key, k -> new LinkedHashMap<>()).put(copy.get("token").getAsString(), copy);
        return copy;
    }

    private void removeAnnotation(String key, String token) {
        deletedAnnotations.computeIfAbsent(key, k -> new java.util.HashSet<>()).add(token);
        annotations.computeIfAbsent(key, k -> new LinkedHashMap<>()).remove(token);
    }

    /** R37: one annotation of a page; answers the stored copy. */
    private Reply addAnnotation(Req r) {
        String key = annotationKey(r, r.match.group(1));
        JsonObject stored = storeAnnotation(key, GSON.fromJson(r.body, JsonObject.class), Integer.parseInt(r.match.group(2)));
        if (stored == null) {
            throw error(422, "این یادداشت حذف شده است.");
        }
        return json(stored);
    }

    /** R36: removes the "remove" list, adds the "add" list, and answers the whole set of the user's book. */
    private Reply syncAnnotations(Req r) {
        String key = annotationKey(r, r.match.group(1));
        JsonObject body = GSON.fromJson(r.body, JsonObject.class);
        if (body != null && body.has("remove")) {
            body.getAsJsonArray("remove").forEach(a -> removeAnnotation(key, a.getAsJsonObject().get("token").getAsString()));
        }
        if (body != null && body.has("add")) {
            body.getAsJsonArray("add").forEach(a -> storeAnnotation(key, a.getAsJsonObject(), a.getAsJsonObject().get("page_index").getAsInt()));
        }
        JsonArray out = new JsonArray();
        annotations.getOrDefault(key, new LinkedHashMap<>()).values().forEach(out::add);
        return json(out);
    }

    /** R38: deletes an annotation of the signed-in user. */
    private Reply deleteAnnotation(Req r) {
        String token = r.match.group(1);
        String prefix = user(r, true).id + "/";
        for (Map.Entry<String, Map<String, JsonObject>> entry : annotations.entrySet()) {
            if (entry.getKey().startsWith(prefix) && entry.getValue().containsKey(token)) {
                removeAnnotation(entry.getKey(), token);
                return json(object("message", "حذف شد."));
            }
        }
        throw error(404, "یادداشت پیدا نشد.");
    }
}
