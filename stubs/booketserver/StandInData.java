// Stand-in for the Booket server (the app's own server cannot be had here): its data and state in memory (books, lists, users, sessions, verify codes, keys).
package booketserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Everything the server knows. Not thread-safe by itself: StandInServer runs each request under
 * the lock of this object.
 */
final class StandInData {

    static final class User {
        int id;
        String accountToken, email, phone, password, firstname, lastname, address, postalCode;
        String city, degree, university, studyField, inviteCode, createdAt, updatedAt;
        /** Owned books: token → expiry in server ms, or -1 for no expiry. */
        final Map<String, Long> library = new LinkedHashMap<>();
    }

    static final class Session {
        final User user;
        long expiresAt;

        Session(User user, long expiresAt) {
            this.user = user;
            this.expiresAt = expiresAt;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    final byte[] placeholderPng;
    /** The wide placeholder of header and banner images. */
    final byte[] bannerPng;
    final JsonObject settings;
    /** Book JSON as the app gets it, by token, in data order. */
    final Map<String, JsonObject> books = new LinkedHashMap<>();
    final Map<String, Integer> previewPages = new HashMap<>();
    final Map<String, List<String>> bookCategories = new HashMap<>();
    /** Vitrines as in data.json ("books" rows hold tokens and a slug). */
    final JsonArray vitrines;
    /** Category tree as served (url and books_count filled in). */
    final JsonArray categoryTree;
    /** Books of each category, its subtree included. */
    final Map<String, List<String>> categoryBooks = new HashMap<>();
    final Map<String, String> categoryParents = new HashMap<>();
    final JsonArray cities, degrees, universities, studyFields;
    final JsonObject surprise;

    final List<User> users = new ArrayList<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, String> verifyCodes = new HashMap<>();
    final Map<String, String> trackingCodes = new HashMap<>();
    long tokenLifetime = 60 * 60 * 1000L;
    private int nextUserId = 1;

    /** The stand-in's own device key q, and the key it wraps q with; both new on every start. */
    private final String deviceKey = randomHex(16);
    private final String wrapKey = randomHex(16);
    /** Per-book keys pp. */
    final Map<String, String> bookKeys = new HashMap<>();

    StandInData(Path dataFile) throws IOException {
        JsonObject data;
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(reader, JsonObject.class);
        }
        placeholderPng = Files.readAllBytes(dataFile.resolveSibling("placeholder.png"));
        bannerPng = Files.readAllBytes(dataFile.resolveSibling("banner.png"));
        settings = data.getAsJsonObject("settings");
        for (JsonElement e : data.getAsJsonArray("books")) {
            JsonObject book = e.getAsJsonObject();
            String token = book.get("token").getAsString();
            List<String> categories = new ArrayList<>();
            for (JsonElement c : book.remove("categories").getAsJsonArray()) {
                categories.add(c.getAsString());
            }
            bookCategories.put(token, categories);
            previewPages.put(token, book.remove("preview_pages").getAsInt());
            books.put(token, book);
            bookKeys.put(token, randomHex(16));
        }
        vitrines = data.getAsJsonArray("vitrines");
        categoryTree = data.getAsJsonArray("categories");
        for (JsonElement node : categoryTree) {
            fillCategory(node.getAsJsonObject());
        }
        cities = data.getAsJsonArray("cities");
        degrees = data.getAsJsonArray("degrees");
        universities = data.getAsJsonArray("universities");
        studyFields = data.getAsJsonArray("study_fields");
        surprise = data.getAsJsonObject("surprise");
        coupons = data.getAsJsonArray("coupons");
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            User user = newUser(str(u, "email"), str(u, "phone"), str(u, "password"), str(u, "firstname"), str(u, "lastname"));
            user.city = str(u, "city");
            user.degree = str(u, "degree");
            user.university = str(u, "university");
            user.studyField = str(u, "study_field");
            user.address = str(u, "address");
            user.postalCode = str(u, "postal_code");
            user.inviteCode = str(u, "invite_code");
            for (JsonElement o : u.getAsJsonArray("library")) {
                JsonObject owned = o.getAsJsonObject();
                long expire = owned.has("rent_days") ? System.currentTimeMillis() + owned.get("rent_days").getAsLong() * 24 * 60 * 60 * 1000 : -1;
                user.library.put(owned.get("book").getAsString(), expire);
            }
        }
        loadPosts(data.getAsJsonArray("posts"));
    }

    /** Sets url and books_count on a category and its subtree; returns the subtree's books. */
    private Set<String> fillCategory(JsonObject node) {
        String token = node.get("token").getAsString();
        Set<String> inSubtree = new LinkedHashSet<>();
        for (JsonElement child : node.getAsJsonArray("children")) {
            categoryParents.put(child.getAsJsonObject().get("token").getAsString(), token);
            inSubtree.addAll(fillCategory(child.getAsJsonObject()));
        }
        List<String> list = new ArrayList<>();
        for (String book : books.keySet()) {
            if (inSubtree.contains(book) || bookCategories.get(book).contains(token)) {
                list.add(book);
            }
        }
        categoryBooks.put(token, list);
        node.addProperty("url", "/api/bookstore/categories/" + token);
        node.addProperty("books_count", list.size());
        return new LinkedHashSet<>(list);
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    User newUser(String email, String phone, String password, String firstname, String lastname) {
        User user = new User();
        user.id = nextUserId++;
        user.accountToken = randomHex(16);
        user.email = email;
        user.phone = phone;
        user.password = password;
        user.firstname = firstname;
        user.lastname = lastname;
        user.inviteCode = "BK" + (1000 + user.id);
        user.createdAt = now();
        user.updatedAt = user.createdAt;
        users.add(user);
        return user;
    }

    User findUser(String emailOrPhone) {
        for (User user : users) {
            if (emailOrPhone != null && (emailOrPhone.equalsIgnoreCase(user.email) || emailOrPhone.equals(user.phone))) {
                return user;
            }
        }
        return null;
    }

    String startSession(User user) {
        String token = randomHex(20);
        sessions.put(token, new Session(user, System.currentTimeMillis() + tokenLifetime));
        return token;
    }

    /** The Account JSON the app parses. */
    JsonObject account(User user) {
        JsonObject account = new JsonObject();
        account.addProperty("user_id", user.id);
        account.addProperty("token", user.accountToken);
        account.addProperty("email", user.email);
        account.addProperty("phone", user.phone);
        account.addProperty("created_at", user.createdAt);
        account.addProperty("updated_at", user.updatedAt);
        account.addProperty("shipping_cart_count", 0);
        account.addProperty("bazaar_credit", bazaarCredits.getOrDefault(user, 0));
        account.addProperty("address", user.address);
        account.addProperty("postal_code", user.postalCode);
        account.addProperty("title", user.firstname + " " + user.lastname);
        account.addProperty("invite_code", user.inviteCode);
        account.addProperty("role", "user");
        account.addProperty("user_type", "user");
        JsonObject profile = new JsonObject();
        profile.addProperty("firstname", user.firstname);
        profile.addProperty("lastname", user.lastname);
        profile.add("city", find(cities, user.city));
        profile.add("degree", find(degrees, user.degree));
        profile.add("study_field", find(studyFields, user.studyField));
        profile.add("university", find(universities, user.university));
        account.add("user", profile);
        return account;
    }

    /** The list entry whose token or title is the value, or null. */
    static JsonObject find(JsonArray list, String value) {
        for (JsonElement e : list) {
            JsonObject item = e.getAsJsonObject();
            if (value != null && (value.equals(str(item, "token")) || value.equals(str(item, "title")))) {
                return item;
            }
        }
        return null;
    }

    /** deviceSecretKey / secret_key: the stand-in's q wrapped with its own key (§2.5 format). */
    String deviceSecret() {
        return Base64.getEncoder().encodeToString(aes(wrapKey, deviceKey.getBytes(StandardCharsets.ISO_8859_1)));
    }

    /** The library "password" of a book: its pp wrapped with q (§2.5). */
    String bookPassword(String bookToken) {
        return Base64.getEncoder().encodeToString(aes(deviceKey, bookKeys.get(bookToken).getBytes(StandardCharsets.ISO_8859_1)));
    }

    /** AES-128-CBC with PKCS7 padding, key MD5(keySeed), IV MD5("Booket"). */
    static byte[] aes(String keySeed, byte[] plain) {
        return encrypt(keySeed, "Booket", plain);
    }

    /** AES-128-CBC with PKCS7 padding, key MD5(keySeed), IV MD5(ivSeed). */
    static byte[] encrypt(String keySeed, String ivSeed, byte[] plain) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(md5(keySeed), "AES"), new IvParameterSpec(md5(ivSeed)));
            return cipher.doFinal(plain);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** zlib-compressed, then encrypted: the e-book JSON format (jobs-api.md §2.5). */
    static byte[] seal(String keySeed, String ivSeed, byte[] plain) {
        ByteArrayOutputStream zlib = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(zlib)) {
            out.write(plain);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return encrypt(keySeed, ivSeed, zlib.toByteArray());
    }

    static byte[] md5(String s) {
        try {
            return MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    static String randomDigits(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    //-----------------------------------------------
    // Paragraph posts
    //-----------------------------------------------

    static final class Post {
        String token, book, body, createdAt;
        User author;
    }

    /** Every book's posts, oldest first. */
    final List<Post> posts = new ArrayList<>();

    /** data.json "posts", oldest first: book, author (a user's email; a new one is signed up with its names), body. */
    private void loadPosts(JsonArray list) {
        for (JsonElement e : list) {
            JsonObject post = e.getAsJsonObject();
            JsonObject a = post.getAsJsonObject("author");
            User author = findUser(str(a, "email"));
            if (author == null) {
                author = newUser(str(a, "email"), null, randomHex(16), str(a, "firstname"), str(a, "lastname"));
            }
            newPost(str(post, "book"), author, str(post, "body"));
        }
    }

    Post newPost(String book, User author, String body) {
        Post post = new Post();
        post.token = "p-" + (posts.size() + 1);
        post.book = book;
        post.author = author;
        post.body = body;
        post.createdAt = now();
        posts.add(post);
        return post;
    }

    // Shop: coupons as in data.json, and each user's Bazaar credit (0 until bought with a purchase token)
    final JsonArray coupons;
    final Map<User, Integer> bazaarCredits = new HashMap<>();
}
