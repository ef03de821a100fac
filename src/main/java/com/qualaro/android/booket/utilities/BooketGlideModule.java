/*
 * Registers a Glide loader that turns an EBookPageImage into an image byte stream, either from a
 * saved offline file or from a server download. PageImageLoaderFactory yields a PageImageLoader.
 * Its buildLoadData picks LocalFileFetcher when the file named by webpSec or webp exists in the
 * offline folder, and OkHttpFetcher otherwise. When webp is empty, it first copies jpeg into webp
 * so the download uses that path. Either fetcher hands Glide the raw stream, or wraps it in
 * AES/CBC decryption when enableCrop is set and zoomMode is non-empty. Glide calls loadData, then
 * cleanup, and calls cancel when it aborts a load.
 */
package com.qualaro.android.booket.utilities;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Priority;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.module.AppGlideModule;
import com.qualaro.android.booket.pdfreader.modules.EBookPageImage;
import com.qualaro.android.booket.pdfreader.modules.OfflineEBook;
import com.qualaro.android.booket.utilities.crypto.CryptoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class BooketGlideModule extends AppGlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // Keeps Glide's default options.
        super.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        super.registerComponents(context, glide, registry);
        // append places this loader after any others for the same model and data types; Glide has
        // no built-in loader for EBookPageImage, so this one serves those models.
        registry.append(EBookPageImage.class, InputStream.class, new PageImageLoaderFactory());
    }

    public class PageImageLoaderFactory implements ModelLoaderFactory<EBookPageImage, InputStream> {

        @Override
        public ModelLoader<EBookPageImage, InputStream> build(MultiModelLoaderFactory multiFactory) {
            // The loader keeps no state, so a new one per build is enough.
            return new PageImageLoader();
        }

        @Override
        public void teardown() {

        }
    }

    public final class PageImageLoader implements ModelLoader<EBookPageImage, InputStream> {

        @Override
        public ModelLoader.LoadData<InputStream> buildLoadData(EBookPageImage page, int width, int height, Options options) {
            // An empty or null webp means there is no offline copy; the jpeg path is written into
            // the passed page itself, because OkHttpFetcher always downloads page.webp.
            if (TextUtils.isEmpty(page.webp)) {
                page.webp = page.jpeg;

                //normal load from server
                return new ModelLoader.LoadData<InputStream>(page, new OkHttpFetcher(page));
            } else {

                // webpSec, when set, names the offline file instead of webp; either name is
                // concatenated directly onto the folder path, so one of them must supply the
                // separator.
                File offlineImageFile = page.webpSec == null ?
                        new File(OfflineEBook.getOfflineEBookFolderPath() + page.webp) :
                        new File(OfflineEBook.getOfflineEBookFolderPath() + page.webpSec);
                boolean localFileExists = offlineImageFile.exists();

                // If the offline file is missing, the page is downloaded even though webp is set.
                if (localFileExists) {
                    //local fileFetcher
                    return new ModelLoader.LoadData<InputStream>(page, new LocalFileFetcher(page));
                } else {
                    //normal load from server
                    return new ModelLoader.LoadData<InputStream>(page, new OkHttpFetcher(page));
                }
            }
        }

        @Override
        public boolean handles(EBookPageImage page) {
            // Accepting every page means Glide never tries another loader for EBookPageImage.
            return true;
        }
    }

    /**
     * Downloads the base URL plus page.webp and gives the body stream to Glide, decrypting it when
     * the page requires. It is also its own OkHttp Callback, so an enqueued call reports back
     * through onResponse or onFailure.
     */
    public final class OkHttpFetcher implements DataFetcher<InputStream>, Callback {

        private final EBookPageImage page;
        /**
         * Volatile because Glide may call cancel from a thread other than the one that ran
         * loadData.
         */
        private volatile Call call;
        private InputStream responseStream;
        private CipherInputStream decryptedStream;
        private DataFetcher.DataCallback<? super InputStream> callback;

        public OkHttpFetcher(EBookPageImage page) {
            this.page = page;
        }

        @Override
        public void loadData(Priority priority, final DataFetcher.DataCallback<? super InputStream> callback) {
            // Each load builds its own client with 15 second connect and read timeouts.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build();

            GlideUrl myUrl = new GlideUrl(ServerUrls.getBaseUrl() + page.webp);

            Request.Builder requestBuilder = new Request.Builder().url(myUrl.toStringUrl());

            // For a GlideUrl built from a plain string, these are Glide's default headers.
            for (Map.Entry<String, String> headerEntry : myUrl.getHeaders().entrySet()) {
                requestBuilder.addHeader(headerEntry.getKey(), headerEntry.getValue());
            }
            Request request = requestBuilder.build();

            // The callback is stored before the call starts so that onResponse and onFailure can
            // reach it.
            this.callback = callback;
            call = client.newCall(request);

            // on Android O the call runs synchronously instead of being enqueued
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                // enqueue returns at once and delivers the result on OkHttp's dispatcher thread.
                call.enqueue(this);
            } else {
                try {
                    // Both catch blocks route errors to onFailure, so Glide always gets a result
                    // from this synchronous path.
                    onResponse(call, call.execute());
                } catch (IOException e) {
                    onFailure(call, e);
                } catch (ClassCastException e) {
                    onFailure(call, new IOException("Workaround for framework bug on O", e));
                }
            }
        }

        @Override
        public void onFailure(Call call, IOException e) {
            callback.onLoadFailed(e);
        }

        @Override
        public void onResponse(Call call, Response response) {
            // The body stream is kept in a field so that cleanup can close it.
            responseStream = response.body().byteStream();
            final boolean cryptoEnabled = page.enableCrop;
            try {
                if (cryptoEnabled) {
                    // An empty zoomMode means the data is not encrypted even when enableCrop is
                    // set; a null zoomMode throws here and is reported through the catch below.
                    if (!page.zoomMode.equals("")) {
                        // key and IV are the MD5 digests of the zoom mode and of a fixed word
                        final byte[] keyData = CryptoUtils.hexToBytes(CryptoUtils.md5Hex(page.zoomMode));
                        final byte[] ivData = CryptoUtils.hexToBytes(CryptoUtils.md5Hex("Booket"));
                        SecretKeySpec keySpec = new SecretKeySpec(keyData, "AES");
                        IvParameterSpec ivSpec = new IvParameterSpec(ivData);
                        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
                        // CipherInputStream decrypts lazily as Glide reads, so a wrong key or bad
                        // padding shows up while decoding, not here.
                        decryptedStream = new CipherInputStream(responseStream, cipher);
                        decryptedStream = new CipherInputStream(responseStream, cipher);

                        callback.onDataReady(decryptedStream);
                    } else {
                        callback.onDataReady(responseStream);
                    }
                } else {
                    callback.onDataReady(responseStream);
                }
            } catch (Exception exception) {
                // Cipher setup errors such as an unavailable algorithm or an invalid key are
                // passed to Glide as a load failure.
                callback.onLoadFailed(exception);
            }
        }

        @Override
        public void cleanup() {
            // Closes the raw stream before the decrypting wrapper; close errors are ignored, and a
            // field is cleared only when its close succeeds.
            if (responseStream != null) {
                try {
                    responseStream.close();
                    responseStream = null;
                } catch (Exception istb) {
                }
            }
            if (decryptedStream != null) {
                try {
                    decryptedStream.close();
                    decryptedStream = null;
                } catch (Exception istb) {
                }
            }
            if (body != null) {
                body.close();
            }
            this.callback = null;
        }

        ResponseBody body;

        @Override
        public void cancel() {
            // Reading the volatile field once means the null check and the cancel act on the same
            // call.
            Call local = call;
            if (local != null) {
                local.cancel();
            }
        }

        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @Override
        public DataSource getDataSource() {
            // Glide uses this value in its cache strategy decisions for the fetched data.
            return DataSource.DATA_DISK_CACHE;
        }
    }

    /**
     * Streams the offline page file to Glide and applies the same decryption rule and key
     * derivation as OkHttpFetcher.
     */
    public final class LocalFileFetcher implements DataFetcher<InputStream> {


        private final EBookPageImage page;
        private FileInputStream fileStream;
        private CipherInputStream cipherStream;

        public LocalFileFetcher(EBookPageImage page) {
            this.page = page;
        }

        @Override
        public void loadData(Priority priority, DataFetcher.DataCallback<? super InputStream> callback) {
            File offlineImageFile;

            // Repeats the file choice made in buildLoadData, since the file may be removed between
            // choosing and loading.
            if (page.webpSec == null) {
                offlineImageFile = new File(OfflineEBook.getOfflineEBookFolderPath() + page.webp);
            } else {
                offlineImageFile = new File(OfflineEBook.getOfflineEBookFolderPath() + page.webpSec);
            }
            boolean localFileExists = offlineImageFile.exists();
            // Created up front, but only reported when the file is missing.
            final Exception noFileException = new Exception("local file did'nt exist");
            if (localFileExists) {
                try {
                    boolean cryptoEnabled = page.enableCrop;

                    if (cryptoEnabled) {
                        if (!page.zoomMode.equals("")) {
                            // key and IV are the MD5 digests of the zoom mode and of a fixed word
                            final byte[] keyData = CryptoUtils.hexToBytes(CryptoUtils.md5Hex(page.zoomMode));
                            final byte[] ivData = CryptoUtils.hexToBytes(CryptoUtils.md5Hex("Booket"));
                            SecretKeySpec keySpec = new SecretKeySpec(keyData, "AES");
                            IvParameterSpec ivSpec = new IvParameterSpec(ivData);
                            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
                            // The file is opened only after the cipher is set up, so a setup error
                            // leaves no file open.
                            fileStream = new FileInputStream(offlineImageFile);
                            cipherStream = new CipherInputStream(fileStream, cipher);

                            callback.onDataReady(cipherStream);
                        } else {
                            fileStream = new FileInputStream(offlineImageFile);
                            callback.onDataReady(fileStream);
                        }
                    } else {
                        fileStream = new FileInputStream(offlineImageFile);
                        callback.onDataReady(fileStream);
                    }
                } catch (Exception exception) {
                    // A FileNotFoundException or cipher setup error is reported here.
                    callback.onLoadFailed(exception);
                }
            } else {
                callback.onLoadFailed(noFileException);
            }


        }

        @Override
        public void cleanup() {
            // Closing the streams is the whole cleanup; since the fields are cleared, a second
            // call does nothing.
            cancel();
        }

        @Override
        public void cancel() {
            if (fileStream != null) {
                try {
                    fileStream.close();
                    fileStream = null;
                } catch (Exception istb) {

                }
            }
            if (cipherStream != null) {
                try {
                    // Closing the wrapper also closes the file stream beneath it.
                    cipherStream.close();
                    cipherStream = null;
                } catch (Exception istb) {

                }
            }
        }

        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @Override
        public DataSource getDataSource() {
            // Glide uses this value in its cache strategy decisions for the file data.
            return DataSource.MEMORY_CACHE;
        }
    }
}
