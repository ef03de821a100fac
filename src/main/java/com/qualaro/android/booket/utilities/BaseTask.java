/*
 * Builds and runs one HTTP request per instance as an AsyncTask. Callers set the url, method,
 * auth, params and body flags, then startRequest checks connectivity and executes. doInBackground
 * fills path placeholders, appends the query, rewrites the host, and turns PUT, DELETE and PATCH
 * into POST with a _method field. It then opens the connection with cookies from the static
 * CookieManager, adds headers, writes the body and reads the response into a ResultHolder. On the
 * main thread, onPostExecute sends 401 to token refresh with one retry through copy(), 426 and 503
 * to RegisterActivity, and every other code to the listener.
 */
package com.qualaro.android.booket.utilities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.RegisterActivity;
import com.qualaro.android.booket.network.auth.RefreshTokenRequest;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * An AsyncTask instance can be executed only once, so a repeat of the request (retry) runs on a
 * fresh instance built by copy() rather than on this one.
 */
public class BaseTask extends AsyncTask<String, Integer, ResultHolder> {
    /**
     * Shared by every task: storeCookies fills it from responses and attachCookies reads it, so a
     * cookie set by one request goes out on later requests to the same scheme and host.
     */
    public static CookieManager cookieManager = new CookieManager();
    /**
     * Set at the start of handleUnauthorized and cleared in the refresh callback or the logout
     * branches; while it is true, other 401 results schedule a delayed retry instead of starting a
     * second refresh.
     */
    private static boolean refreshingToken = false;
    private static Object lock = new Object();
    public HttpMethod method;
    public TaskListener listener;
    /**
     * Set on copies made by retry(); when true, retry() does nothing, so a request is repeated at
     * most once after a 401.
     */
    public boolean retried;
    public String url;
    /**
     * Assigned in doInBackground, then used by readResponse and by the cancel path in
     * writeFileBody.
     */
    HttpURLConnection connection;
    String username;
    String password;
    String token;
    String fileFieldName;
    String directory;
    String fileName;
    Map<String, String> queryParams;
    Map<String, String> bodyParams;
    Map<String, String> urlParams;
    AuthType authType;
    boolean multipart;
    boolean rawBody;
    boolean jsonBody;
    /**
     * When set, the body block streams the response into directory/fileName through saveDownload.
     */
    boolean download;
    String rawBodyText;
    long startTime;
    /**
     * Milliseconds, applied to both the connect and read timeouts in openConnection and carried
     * over by copy().
     */
    int timeout = 15000;
    /**
     * When true, readResponse returns the body as bytes and treats only code 200 as success.
     */
    private boolean binaryResponse;

    /**
     * Uses MainApplication.appContext, so the application must be initialised; no active network
     * counts as unavailable.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) MainApplication.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Element 0 of a fresh stack trace is the frame that created the Throwable, so this joins this
     * method's own line with the one getLineNumber6 reports for itself, as "A-B".
     */
    public static String getCallerLocation() {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber()) + '-'
                + getLineNumber6();
    }

    /**
     * The booket.server property takes priority over dev mode; outside dev mode and without the
     * property the URL comes back unchanged.
     */
    public static String rewriteUrl(String url) {
        // -Dbooket.server=http://127.0.0.1:PORT points every host at the stand-in server.
        if (System.getProperty("booket.server") != null) {
            return url.replaceFirst("^https://(dev\\.)?(store|shelf|shop|reader|app-server|service)\\.example", System.getProperty("booket.server"));
        }
        if (!AppDataManager.getInstance().isDevMode()) {
            return url;
        }

        // In dev mode only URLs starting with the non-dev base are rewritten: that base is swapped
        // for the dev base, and then the flag-based base is swapped the same way.
        if (url.startsWith(ServerUrls.getBaseUrlForMode(false))) {
            // Rewrite URL
            return url.replace(ServerUrls.getBaseUrlForMode(false), ServerUrls.getBaseUrlForMode(true)).replace(
                    ServerUrls.getBaseUrlForFlag(false), ServerUrls.getBaseUrlForFlag(true));
        }

        return url;
    }

    /**
     * Each key is a literal placeholder. Every occurrence is replaced by "/" + value, so key ":id"
     * with value "42" turns "books:id" into "books/42". Keys are applied in the map's iteration
     * order.
     */
    public static String substitutePath(String url, Map<String, String> params) {
        Map<String, String> urlParams = params;
        for (Map.Entry<String, String> entry : urlParams.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            url = url.replace(key, "/" + value);
        }

        return url;
    }

    /**
     * Starts with "?" when the URL has none, otherwise "&". Example: "a/b?x=1" with {q: "a b"}
     * gives "a/b?x=1&q=a+b", since URLEncoder writes a space as "+". An empty map leaves a
     * trailing "?" or "&".
     */
    public static String appendQuery(String url, Map<String, String> params) {
        StringBuilder urlBuilder = new StringBuilder(url);
        if (url.indexOf('?') == -1) {
            urlBuilder.append("?");
        } else {
            urlBuilder.append("&");
        }

        boolean first = true;
        for (Map.Entry<String, String> pair : params.entrySet()) {
            if (first) {
                first = false;
            } else {
                urlBuilder.append("&");
            }
            try {
                urlBuilder.append(URLEncoder.encode(pair.getKey(), "UTF-8"));
                urlBuilder.append("=");
                urlBuilder.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }

        return urlBuilder.toString();
    }

    /**
     * Same key=value encoding as appendQuery but with no leading separator; an encoding failure is
     * thrown to the caller instead of logged.
     */
    public static String encodeForm(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder urlBuilder = new StringBuilder();

        boolean first = true;
        for (Map.Entry<String, String> pair : params.entrySet()) {
            if (first) {
                first = false;
            } else {
                urlBuilder.append("&");
            }

            urlBuilder.append(URLEncoder.encode(pair.getKey(), "UTF-8"));
            urlBuilder.append("=");

            urlBuilder.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }

        return urlBuilder.toString();
    }

    /**
     * NO_WRAP keeps Base64 from inserting a line break, which would corrupt the header value;
     * getBytes uses the platform default charset.
     */
    public static HttpURLConnection setBasicAuth(HttpURLConnection connection, String username, String password) {
        String auth = username + ":" + password;
        String basicAuth = "Basic "
                + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);

        connection.setRequestProperty("Authorization", basicAuth);

        return connection;
    }

    /**
     * The scheme is written in lowercase, and X-Requested-With is set alongside it.
     */
    public static HttpURLConnection setBearerAuth(HttpURLConnection connection, String token) {
        String bearerToken = "bearer " + token;

        connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
        connection.setRequestProperty("Authorization", bearerToken);

        return connection;
    }

    public static HttpURLConnection setXsrfHeader(HttpURLConnection connection, String token) {
        connection.setRequestProperty("X-CSRF-TOKEN", token);

        return connection;
    }

    public static HttpURLConnection setAuthHeader(HttpURLConnection connection, String token) {
        connection.setRequestProperty("Authorization", token);

        return connection;
    }

    /**
     * Prefixes the token with "key=" and also forces a JSON Content-Type, independent of jsonBody.
     */
    public static HttpURLConnection setFirebaseAuth(HttpURLConnection connection, String token) {
        token = "key=" + token;

        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Authorization", token);

        return connection;
    }

    /**
     * Applied to every request. AccountToken falls back to "-1" when the user is not logged in or
     * the account has no token.
     */
    public static HttpURLConnection setCommonHeaders(HttpURLConnection connection) {
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("MacId", AppDataManager.getInstance().getMacId());
        connection.setRequestProperty("AccountToken",
                AppDataManager.getInstance().isLoggedIn() && AppDataManager.getInstance().getAccount().token != null ? AppDataManager.getInstance().getAccount().token : "-1");
        connection.setRequestProperty("Platform", "ANDROID");
        connection.setRequestProperty("Version", AppDataManager.getInstance().getDeviceInfo().get("app_version"));
        return connection;
    }

    public static HttpURLConnection setJsonContentType(HttpURLConnection connection) {
        connection.setRequestProperty("Content-Type", "application/json");
        return connection;
    }

    /**
     * Chunked streaming lets the body be sent without knowing its length, in 128-byte chunks.
     * Setting doOutput makes the connection writable even when it was opened as GET. The boundary
     * must equal the one writeFileContent writes, and the file name is also sent in a header named
     * by contentField.
     */
    public static HttpURLConnection setMultipartHeaders(HttpURLConnection connection, String contentField,
                                                        String fileName) {
        String boundary = "*****";

        int maxBufferSize = 128;

        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("ENCTYPE", "multipart/form-data");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        connection.setRequestProperty(contentField, fileName);
        connection.setChunkedStreamingMode(maxBufferSize);

        return connection;
    }

    /**
     * Lines are joined with no separator, so line breaks in the body are dropped; a null stream
     * yields "". Decodes with the platform default charset.
     */
    public static String readText(InputStream in) throws IOException {
        if (in == null)
            return "";

        String line = "";
        String result = "";

        BufferedReader reader = new BufferedReader(
                new InputStreamReader(in));

        while ((line = reader.readLine()) != null) {
            result += line;
        }

        in.close();
        reader.close();

        return result;
    }

    /**
     * Copies in 16 KB chunks until end of stream; a null stream yields null. The stream is left
     * open.
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        if (in == null)
            return null;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte buffer[] = new byte[16384];
        int read;

        while ((read = in.read(buffer, 0, buffer.length)) != -1) {
            out.write(buffer, 0, read);
        }

        out.flush();

        return out.toByteArray();
    }

    /**
     * HttpURLConnection throws from getInputStream for error statuses, so the error stream is used
     * then; it may be null, which readText maps to "" and readBytes to null.
     */
    public static InputStream getResponseStream(HttpURLConnection connection) {
        InputStream in;

        try {
            in = connection.getInputStream();
        } catch (Exception e) {
            in = connection.getErrorStream();
        }

        return in;
    }

    @TargetApi(9)
    public static void storeCookies(HttpURLConnection httpURLConnection) {
        Map<String, List<String>> headerFields = httpURLConnection.getHeaderFields();
        List<String> cookiesHeader = headerFields.get("Set-Cookie");

        if (cookiesHeader != null) {
            for (String cookie : cookiesHeader) {
                // Only the first cookie parsed from each header is kept. The cookie is stored
                // under the request's host, so it goes back only to that host (or the domain the
                // cookie names).
                cookieManager.getCookieStore().add(URI.create(httpURLConnection.getURL().getProtocol() + "://" + httpURLConnection.getURL().getHost()), HttpCookie.parse(cookie).get(0));
            }
        }
    }

    @TargetApi(9)
    public static void attachCookies(HttpURLConnection httpURLConnection) {
        // Looks up with the same scheme-plus-host URI that storeCookies stores under, so port and
        // path play no part in which cookies are sent.
        List<HttpCookie> cookies = cookieManager.getCookieStore().get(URI.create(httpURLConnection.getURL().getProtocol() + "://" + httpURLConnection.getURL().getHost()));
        if (cookies.size() > 0) {
            // The cookies stored for this request's host are sent, joined with ";".
            httpURLConnection.setRequestProperty("Cookie",
                    TextUtils.join(";", cookies));
        }
    }

    /**
     * Must be set before the task runs; copy() carries it to retries.
     */
    public void setBinaryResponse(boolean binaryResponse) {
        this.binaryResponse = binaryResponse;
    }

    public HttpURLConnection getConnection() {
        return connection;
    }

    public String getUrl() {
        return url;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public TaskListener getListener() {
        return listener;
    }

    public enum HttpMethod {
        Post, Get, Put, Delete, Patch
    }

    public enum AuthType {
        Basic, Bearer, XSRF, Fazli, Firebase
    }

    public void setJsonBody(boolean jsonBody) {
        this.jsonBody = jsonBody;
    }

    public void setBodyParams(Map<String, String> bodyParams) {
        this.bodyParams = bodyParams;
    }

    public Map<String, String> getBodyParams() {
        return bodyParams;
    }

    /**
     * Creates the map on first use; a repeated key overwrites the earlier value.
     */
    public void addBodyParam(String key, String value) {
        if (bodyParams == null) {
            bodyParams = new HashMap<String, String>();
        }

        bodyParams.put(key, value);
    }

    /**
     * Also turns on jsonBody, so Content-Type becomes application/json; doInBackground writes the
     * text only when bodyParams is null, because form params take priority.
     */
    public void setRawBody(String rawBody) {
        this.rawBody = true;
        this.rawBodyText = rawBody;
        setJsonBody(true);
    }

    public void addQueryParam(String key, String value) {
        if (queryParams == null) {
            queryParams = new HashMap<String, String>();
        }

        queryParams.put(key, value);
    }

    /**
     * Keys are the literal placeholders that substitutePath searches for in the URL.
     */
    public void addUrlParam(String key, String value) {
        if (urlParams == null) {
            urlParams = new HashMap<String, String>();
        }

        urlParams.put(key, value);
    }

    public Map<String, String> getUrlParams() {
        return urlParams;
    }

    /**
     * Switches auth to Bearer; retry() calls it on the copy so the retried request carries the
     * currently stored token.
     */
    public void setBearerToken(String token) {
        this.authType = AuthType.Bearer;
        this.token = token;
    }

    /**
     * Runs on the main thread after publishProgress; only the first value is forwarded, and a
     * listener must be set.
     */
    @Override
    public void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        getListener().onProgress(values[0]);
    }

    /**
     * The URL is built in this order: path placeholders, then the query, then the host rewrite, so
     * the rewrite sees the full URL. Failures before the response is read return code -2 for a
     * timeout and -1 for anything else.
     */
    @Override
    public ResultHolder doInBackground(String... strings) {
        String url = getUrl();
        HttpMethod method = getMethod();

        if (urlParams != null) {
            url = substitutePath(url, urlParams);
        }

        if (queryParams != null) {
            url = appendQuery(url, queryParams);
        }

        url = rewriteUrl(url);

        // Tests getMethod(), the configured method, not the local copy, so at most one of these
        // three blocks runs. Each adds _method to bodyParams and sends POST. Example: a Delete
        // with no params sends the body "_method=DELETE". bodyParams is shared with copies, so a
        // retry sees the field already present and simply overwrites it.
        if (getMethod() == HttpMethod.Put) {
            if (bodyParams == null) {
                bodyParams = new HashMap<>();
            }
            bodyParams.put("_method", "PUT");
            method = HttpMethod.Post;
        }

        if (getMethod() == HttpMethod.Delete) {
            if (bodyParams == null) {
                bodyParams = new HashMap<>();
            }
            bodyParams.put("_method", "DELETE");
            method = HttpMethod.Post;
        }

        if (getMethod() == HttpMethod.Patch) {
            if (bodyParams == null) {
                bodyParams = new HashMap<>();
            }
            bodyParams.put("_method", "PATCH");
            method = HttpMethod.Post;
        }

        try {
            // Connection
            connection = openConnection(method, url);

            // Auth
            if (authType != null) {
                // authType holds one value, so exactly one helper runs; Basic relies on username
                // and password being set.
                if (authType == AuthType.Basic) {
                    connection = setBasicAuth(connection, username, password);
                }

                if (authType == AuthType.Bearer) {
                    connection = setBearerAuth(connection, token);
                }

                if (authType == AuthType.XSRF) {
                    connection = setXsrfHeader(connection, token);
                }

                if (authType == AuthType.Fazli) {
                    connection = setAuthHeader(connection, token);
                }

                if (authType == AuthType.Firebase) {
                    connection = setFirebaseAuth(connection, token);
                }
            }

            // Header
            setCommonHeaders(connection);

            // Runs after setCommonHeaders; a Firebase request already has this Content-Type from
            // its auth helper.
            if (jsonBody) {
                setJsonContentType(connection);
            }

            // Runs last among the header steps, so its multipart Content-Type replaces a JSON one
            // set above.
            if (multipart) {
                setMultipartHeaders(connection, fileFieldName, fileName);
            }

            // Connect

            startTime = System.currentTimeMillis();
            // startTime is taken just before connecting, so the logged duration covers connecting,
            // writing the body and reading the response.
            connection.connect();

            // Body
            if (bodyParams != null || multipart || rawBody || download) {

                // The body is written after connect(). This block is entered only when there is
                // something to send, which keeps a plain GET from opening an output stream. A GET
                // download sends nothing, so its writer gets a local sink instead.
                OutputStream out = download && !connection.getDoOutput() ? new ByteArrayOutputStream() : connection.getOutputStream();
                // Text bodies go through this UTF-8 writer; the multipart branch writes to out
                // directly and bypasses it.
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(out, "UTF-8"));

                // Priority is form params, then raw text, then download; multipart handles body
                // params itself inside writeFileContent.
                if (!multipart) {
                    if (bodyParams != null) {
                        writer.write(encodeForm(bodyParams));
                        writer.flush();
                    } else if (rawBody) {
                        writer.write(rawBodyText);
                        writer.flush();
                    } else if (download) {
                        // Saves the response body to the target file; getContentLength returns -1
                        // when the server sends no length.
                        InputStream in = connection.getInputStream();
                        saveDownload(in, connection.getContentLength());
                        in.close();
                    }
                }

                if (multipart) {
                    writeFileBody(out);
                }

                out.close();
                writer.close();
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            Log.v("BaseTask", "URL : " + url + " - Error : " + e.getMessage());
            return new ResultHolder(false, null, "SOCKET TIMEOUT", -2);
        } catch (IOException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            Log.v("BaseTask", "URL : " + url + " - Error : " + e.getMessage());
            return new ResultHolder(false, null, "Error : " + e.getMessage(), -1);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            Log.v("BaseTask", "URL : " + url + " - Error : " + e.getMessage());
            return new ResultHolder(false, null, "Error : " + e.getMessage(), -1);
        }

        // Result
        ResultHolder result = readResponse(connection);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startTime);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE MMM dd hh:mm:ss 'GMT'Z yyyy");
        // Logs the URL and elapsed milliseconds; the early error returns above skip this.
        EventTracker.logRequest(url, System.currentTimeMillis() - startTime);

        return result;
    }

    /**
     * Always on the main thread. For 426 and 503 the listener is not called at all; the user is
     * sent to RegisterActivity instead.
     */
    @Override
    public void onPostExecute(ResultHolder result) {
        super.onPostExecute(result);

        if (result.code == 401) {
            // Sync
            synchronized (lock) {
                if (!refreshingToken) {
                    handleUnauthorized(result);
                } else {
                    // Waits 3000 ms for the refresh in progress, then retries with whatever token
                    // is stored. If this task is itself a retry, retry() does nothing and the
                    // listener gets no result.
                    MainApplication.postToMainThreadDelayed(new Runnable() {
                        @Override
                        public void run() {
                            retry();
                        }
                    }, 3000);
                }
            }
        } else if (result.code == 426) {
            try {
                // Expects android_message and an array android_update_urls whose first item has a
                // url; a missing key or bad JSON is logged and nothing else happens.
                JSONObject responseObject = new JSONObject(result.detail);
                String message = responseObject.getString("android_message");
                String url = responseObject.getJSONArray("android_update_urls").getJSONObject(0).getString("url");
                MainApplication.appContext.startActivity(new Intent(MainApplication.appContext, RegisterActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("type", 9).putExtra("needUpdateUrl", url).putExtra("needUpdateMessage", message));

            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        } else if (result.code == 503) {
            try {
                // Type 10 tells RegisterActivity to show maintenance, with the text taken from
                // ErrorMessages for this result.
                MainApplication.appContext.startActivity(new Intent(MainApplication.appContext, RegisterActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("type", 10).putExtra("maintenanceMessage", ErrorMessages.getErrorMessage(result)));
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        } else {
            getListener().onResult(result);
        }
    }

    /**
     * Three outcomes: an expired token triggers a refresh and then a retry with the new token; any
     * other message clears the stored account and passes the 401 result to the listener.
     */
    private void handleUnauthorized(final ResultHolder resultHolder) {
        // Lock
        refreshingToken = true;

        // Message
        String message = extractMessage(resultHolder.detail);

        // extractMessage returns "" rather than null, so toLowerCase is safe; for example,
        // {"message":"The Token has been expired"} matches this branch.
        if (message.toLowerCase().equals("the token has been expired")) {
            // Refresh and Retry
            RefreshTokenRequest refreshTokenRequest = new RefreshTokenRequest(new RefreshTokenRequest.RefreshTokenCallback() {
                @Override
                public void onTokenRefreshed(ResultHolder result) {
                    if (result.success) {
                        retry();
                    } else {
                        // On refresh failure the listener gets a failure built with the message
                        // "Cannot refresh token" instead of the original 401.
                        getListener().onResult(new ResultHolder(false, "", "Cannot refresh token"));
                        Log.v("BaseTask", "Cannot refresh token");
                    }

                    // Release Lock
                    refreshingToken = false;
                }
            });
            refreshTokenRequest.setBearerToken(AppDataManager.getInstance().getToken());
            refreshTokenRequest.retried = true;
            refreshTokenRequest.startRequest();
        } else if (message.toLowerCase().equals("you have been logged out")) {
            // Clear All
            AppDataManager.getInstance().clearAccount();
            refreshingToken = false;
            getListener().onResult(resultHolder);
        } else {
            AppDataManager.getInstance().clearAccount();
            refreshingToken = false;
            getListener().onResult(resultHolder);
        }
    }

    /**
     * Tries the "message" field, then "error"; if both fail, or the text is not JSON, it returns
     * "".
     */
    private String extractMessage(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            return jsonObject.getString("message");
        } catch (Exception e) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                return jsonObject.getString("error");
            } catch (Exception ex) {
                Crashlytics.logException(e);
                return "";
            }
        }
    }

    /**
     * Only Get and Post are set explicitly; doInBackground maps Put, Delete and Patch to Post
     * before calling, and HttpURLConnection defaults to GET. Cookies are attached before any
     * header is set.
     */
    public HttpURLConnection openConnection(HttpMethod method, String url) throws IOException {
        // Connection
        URL u = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) u.openConnection();

        // Cookies
        attachCookies(connection);

        // Config
        connection.setInstanceFollowRedirects(true);

        if (method == HttpMethod.Get) {
            connection.setRequestMethod("GET");
        }
        if (method == HttpMethod.Post) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
        }

        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);

        return connection;
    }

    /**
     * The file at directory/fileName must exist, otherwise a plain Exception is thrown, which
     * doInBackground reports with code -1. After writing, a cancelled task drops the connection.
     */
    public void writeFileBody(OutputStream out) throws Exception {
        File source = new File(directory, fileName);

        FileInputStream fileInputStream;
        DataOutputStream outputStream;

        // Check Existing
        if (!source.isFile()) {
            throw new Exception("Source File not exist");
        }

        // Streams
        fileInputStream = new FileInputStream(source);
        outputStream = new DataOutputStream(out);

        // Write to out
        writeFileContent(outputStream, fileInputStream);

        // Close
        fileInputStream.close();

        outputStream.flush();

        if (isCancelled()) {
            // cancel HTTP call
            connection.disconnect();
        }
    }

    /**
     * Writes one file part (boundary, Content-Disposition with field and file name, transfer
     * encoding, blank line, bytes, CRLF), then a text part per body param, then the closing
     * boundary ending in "--".
     */
    public void writeFileContent(DataOutputStream outputStream, FileInputStream fileInputStream) throws IOException {
        String boundary = "*****";
        String lineEnd = "\r\n";
        String twoHyphens = "--";

        outputStream.writeBytes(twoHyphens + boundary + lineEnd);
        outputStream
                .writeBytes("Content-Disposition: form-data; name=\""
                        + fileFieldName + "\"; filename=\"" + fileName + "\""
                        + lineEnd);
        outputStream
                .writeBytes("Content-Transfer-Encoding: binary" + lineEnd);

        outputStream.writeBytes(lineEnd);

        // create a buffer of maximum size
        int totalBytes, bytesAvailable, bufferSize;
        int maxBufferSize = 128;

        // For a FileInputStream, available() gives the bytes remaining, which is used here as the
        // file size for progress.
        totalBytes = fileInputStream.available();
        bytesAvailable = fileInputStream.available();
        // Example: a 300-byte file is sent as 128, 128 and 44 bytes, publishing progress 42, 85
        // and 100 (sent * 100 / 300 in integer math).
        bufferSize = Math.min(bytesAvailable, maxBufferSize);
        byte[] buffer = new byte[bufferSize];

        // read file and write it into form...
        int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
        int sent = 0;

        publishProgress(0);
        boolean isCancelled = false;
        // On cancel the loop stops, a CRLF is written and the method returns before the body
        // params and the closing boundary.
        while (bytesRead > 0) {
            if (isCancelled()) {
                isCancelled = true;
                break;
            }

            outputStream.write(buffer, 0, bufferSize);

            sent += bufferSize;
            publishProgress(sent * 100 / totalBytes);

            bytesAvailable = fileInputStream.available();
            bufferSize = Math.min(bytesAvailable, maxBufferSize);
            bytesRead = fileInputStream.read(buffer, 0, bufferSize);
        }

        // send multipart form data necessary after file data...
        outputStream.writeBytes(lineEnd);

        if (isCancelled) {
            return;
        }

        publishProgress(100);

        // Body Fields
        for (String key : bodyParams == null ? new HashMap<String, String>().keySet() : bodyParams.keySet()) {
            String value = bodyParams.get(key);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            outputStream.writeBytes("Content-Disposition: form-data; name=\""
                    + key + "\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain" + lineEnd);

            outputStream.writeBytes(lineEnd);

            outputStream.writeBytes(value);
            outputStream.writeBytes(lineEnd);
        }

        outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
    }

    /**
     * Overwrites any existing file at directory/fileName. Progress is total * 100 / length; for
     * example, 2048 of 4096 bytes gives 50.
     */
    public void saveDownload(InputStream in, long length) throws IOException {
        // Target File
        File destinationFile = new File(directory, fileName);

        // Stream
        FileOutputStream out = new FileOutputStream(destinationFile);
        byte[] bufferBytes = new byte[1024];
        int read;

        long total = 0;

        // read bytes from the input stream and store them in buffer
        while ((read = in.read(bufferBytes)) > 0) {
            // write bytes from the buffer into output stream
            out.write(bufferBytes, 0, read);
            total += read;

            int progress = (int) (total * 100 / length);
            publishProgress(progress);
        }

        // close the output stream
        out.close();
    }

    /**
     * The body is read before the response code, and cookies are stored afterwards. Timeouts give
     * code -2 and other I/O errors give -3. An OutOfMemoryError returns the preset holder after
     * posting Glide.clearMemory to the main thread, where Glide requires it to run.
     */
    public ResultHolder readResponse(HttpURLConnection connection) {
        // Built before any reading, so the out-of-memory branch returns a result without
        // allocating one.
        ResultHolder outOfMemoryHolder = new ResultHolder(false, null, "Error : OutOfMemoryError");
        ResultHolder holder;

        try {
            if (binaryResponse) {
                InputStream responseStream = getResponseStream(connection);
                byte[] responseBody = readBytes(responseStream);
                int code = connection.getResponseCode();
                storeCookies(connection);
                connection.disconnect();

                if (code == 200) {
                    return new ResultHolder(true, responseBody);
                } else {
                    return new ResultHolder(false, null, null, code);
                }
            } else {
                InputStream responseStream = getResponseStream(connection);
                String responseBody = readText(responseStream);
                int code = connection.getResponseCode();
                storeCookies(connection);
                connection.disconnect();

                // Only 200 counts as success, with the text in the second field; any other code,
                // including other 2xx, puts the text in the detail field that onPostExecute and
                // extractMessage parse.
                if (code == 200 && responseBody != null) {
                    return new ResultHolder(true, responseBody, null, 200);
                } else {
                    return new ResultHolder(false, null, responseBody, code);
                }
            }
        } catch (SocketTimeoutException e) {
            Log.v("BaseTask", "URL : " + connection.getURL() + " - Error : " + e.getMessage());
            holder = new ResultHolder(false, null, "SOCKET TIMEOUT", -2);
        } catch (IOException e) {
            Crashlytics.logException(e);
            Log.v("BaseTask", "URL : " + connection.getURL() + " - Error : " + e.getMessage());
            holder = new ResultHolder(false, null, "Error : "
                    + e.getLocalizedMessage() ,-3);
        } catch (OutOfMemoryError e) {
            MainApplication.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    Glide.get(MainApplication.appContext).clearMemory();
                }
            });

            Crashlytics.logException(e);
            Log.v("BaseTask", "URL : " + connection.getURL() + " - Error : " + e.getMessage());
            return outOfMemoryHolder;
        }

        // Reached only from the timeout and I/O branches, which set holder.
        connection.disconnect();
        return holder;
    }

    @Override
    public Object clone() {
        return copy();
    }

    /**
     * Shallow copy: the param maps are shared with the original, and connection and startTime are
     * not copied. The copy is always a plain BaseTask, whatever the runtime class of this one.
     */
    public BaseTask copy() {
        BaseTask task = new BaseTask();

        task.username = this.username;
        task.password = this.password;
        task.token = this.token;

        task.fileFieldName = this.fileFieldName;
        task.directory = this.directory;
        task.fileName = this.fileName;

        task.queryParams = this.queryParams;
        task.bodyParams = this.bodyParams;
        task.urlParams = this.urlParams;

        task.authType = this.authType;

        task.multipart = this.multipart;
        task.rawBody = this.rawBody;
        task.jsonBody = this.jsonBody;
        task.rawBodyText = this.rawBodyText;
        task.binaryResponse = this.binaryResponse;
        task.download = this.download;
        task.timeout = this.timeout;

        task.url = this.url;
        task.method = this.method;
        task.listener = this.listener;

        task.retried = this.retried;

        return task;
    }

    /**
     * When offline, the listener is called at once on the caller's thread and the task never
     * executes. From Honeycomb on, THREAD_POOL_EXECUTOR lets tasks run in parallel.
     */
    public void startRequest() {
        // Check Internet Availability
        if (!BaseTask.isNetworkAvailable()) {
            getListener().onResult(new ResultHolder(false, "", "NO INTERNET CONNECTION"));
            return;
        }

        // Execute
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executeOnExecutor(THREAD_POOL_EXECUTOR);
        } else {
            execute();
        }
    }

    /**
     * Does nothing when this task is already a retry. Otherwise the copy gets retried = true and
     * the currently stored token, which switches it to Bearer auth whatever the original authType
     * was.
     */
    public void retry() {
        if (!retried) {
            BaseTask task = copy();
            task.retried = true;
            task.setBearerToken(AppDataManager.getInstance().getToken());
            task.startRequest();
        }
    }

    /**
     * Reports the line of its own frame, the one at index 0 of a new stack trace.
     */
    public static String getLineNumber6() {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
    }

    /**
     * onProgress receives 0 to 100 from upload or download. onResult comes from onPostExecute, or
     * directly from startRequest and the 401 handling.
     */
    public interface TaskListener {
        public void onProgress(int progress);

        public void onResult(ResultHolder result);
    }
}
