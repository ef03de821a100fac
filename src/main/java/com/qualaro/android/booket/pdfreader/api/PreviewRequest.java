/*
 * Fetches a book's preview as raw bytes, optionally decrypts and inflates them, and maps the JSON
 * text onto EBook. It runs the same pipeline as the full book request, except that the decryption
 * key is not derived from the book token. The caller's PreviewListener gets the original result
 * with the parsed book, or a failure and null.
 */
package com.qualaro.android.booket.pdfreader.api;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.qualaro.android.booket.pdfreader.modules.EBook;
import com.qualaro.android.booket.utilities.MiscUtils;
import com.qualaro.android.booket.utilities.ResultHolder;
import com.qualaro.android.booket.utilities.crypto.CryptoUtils;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PreviewRequest extends com.qualaro.android.booket.utilities.BaseTask implements com.qualaro.android.booket.utilities.BaseTask.TaskListener{

	/**
	 * When true, the payload is decrypted before anything else.
	 */
	boolean decrypt;
	/**
	 * When true, the bytes are inflated after any decryption and before reading.
	 */
	boolean decompress;
	PreviewListener previewListener;

	public static String getLocationTag() {
		return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber())+"-"+getLineTag();
	}

	public PreviewRequest(boolean decrypt, boolean decompress, PreviewListener listener) {
		this.decrypt = decrypt;
		this.decompress = decompress;
		this.previewListener = listener;
		url = "https://reader.example/api/e-books{book_token}/preview";
		method = com.qualaro.android.booket.utilities.BaseTask.HttpMethod.Get;
		// Makes onResult read the body from result.payload.
		this.setBinaryResponse(true);
		this.listener = this;
	}

	public static String getLineTag() {
		return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
	}

	@Override
	public void onProgress(int percent) {

	}

	public interface PreviewListener {
		void onPreviewResult(ResultHolder result, EBook book);
	}

	@Override
	public void onResult(ResultHolder result) {
		if (result.success) {
			try {
				byte[] bytes1 = result.payload;
				if(decrypt) {
					// The key is MiscUtils.debugTag used directly, with no MD5 step; only the IV
					// is the hex MD5 of the fixed seed, as in the book and page requests.
					bytes1 = CryptoUtils.decryptBytes(result.payload, MiscUtils.debugTag, CryptoUtils.md5Hex("<IV_SEED>"));
				}
				// Example: decrypt=false and decompress=true inflate the raw payload as it
				// arrived.
				byte[] bytes2 = bytes1;
				if(decompress)
					bytes2 = CryptoUtils.inflateBytes(bytes1);

				String jsonString = "";
				try {
					jsonString = readText(new ByteArrayInputStream(bytes2));
				} catch (FileNotFoundException e) {
					Crashlytics.logException(e);
					e.printStackTrace();
					previewListener.onPreviewResult(new ResultHolder(false, null, e.getLocalizedMessage()), null);
					return;
				} catch (IOException e) {
					Crashlytics.logException(e);
					e.printStackTrace();
					previewListener.onPreviewResult(new ResultHolder(false, null, e.getLocalizedMessage()), null);
					return;
				}
				// An empty text yields a null book passed on with a success result.
				EBook book = (new Gson()).fromJson(jsonString, EBook.class);
				previewListener.onPreviewResult(result, book);
			} catch (Exception e) {
				// Decryption, inflation and parse errors, and throws from the listener, all become
				// a failure with a null book.
				Crashlytics.logException(e);
				e.printStackTrace();
				previewListener.onPreviewResult(new ResultHolder(false, null, e.getLocalizedMessage()), null);
			}
		} else {
			// Request failures are forwarded as they are.
			previewListener.onPreviewResult(result, null);
		}
	}


}
