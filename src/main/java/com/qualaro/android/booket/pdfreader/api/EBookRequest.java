/*
 * Downloads a whole book record as raw bytes, optionally decrypts and then inflates them, and maps
 * the resulting JSON text onto EBook with Gson. It uses the same byte pipeline as the page request
 * but has no step after parsing. The caller's EBookListener gets the original result with the book
 * on success, or a failure result with a null book.
 */
package com.qualaro.android.booket.pdfreader.api;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.qualaro.android.booket.pdfreader.modules.EBook;
import com.qualaro.android.booket.utilities.ResultHolder;
import com.qualaro.android.booket.utilities.crypto.CryptoUtils;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class EBookRequest extends com.qualaro.android.booket.utilities.BaseTask implements com.qualaro.android.booket.utilities.BaseTask.TaskListener{

	/**
	 * When true, the payload is decrypted first, with a key derived from the book token.
	 */
	boolean decrypt;
	/**
	 * When true, the bytes are inflated after any decryption.
	 */
	boolean decompress;
	EBookListener eBookListener;

	public static String getLocationTag() {
		return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber())+"-"+getLineTag();
	}

	public EBookRequest(boolean decrypt, boolean decompress, EBookListener listener) {
		this.decrypt = decrypt;
		this.decompress = decompress;
		this.eBookListener = listener;
		url = "https://reader.example/api/e-books{book_token}";
		method = com.qualaro.android.booket.utilities.BaseTask.HttpMethod.Get;
		// The body is then read from result.payload as bytes.
		this.setBinaryResponse(true);
		this.listener = this;
	}

	public static String getLineTag() {
		return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
	}

	@Override
	public void onProgress(int percent) {

	}

	public interface EBookListener {
		void onBookResult(ResultHolder result, EBook book);
	}

	@Override
	public void onResult(ResultHolder result) {
		if (result.success) {
			try {
				byte[] bytes1 = result.payload;
				if(decrypt) {
					// The URL parameter keyed by the braced placeholder is decrypted, and its hex
					// MD5 becomes the key; the IV is the hex MD5 of a fixed seed.
					String plainText = CryptoUtils.decryptBookData(getUrlParams().get("{book_token}"));
					String refinedToken = CryptoUtils.md5Hex(plainText);
					bytes1 = CryptoUtils.decryptBytes(result.payload, refinedToken, CryptoUtils.md5Hex("<IV_SEED>"));
				}
				// Example: with both flags true, the payload is decrypted and then inflated; with
				// decompress false, bytes2 is simply bytes1.
				byte[] bytes2 = bytes1;
				if(decompress)
					bytes2 = CryptoUtils.inflateBytes(bytes1);

				String jsonString = "";
				try {
					jsonString = readText(new ByteArrayInputStream(bytes2));
				} catch (FileNotFoundException e) {
					Crashlytics.logException(e);
					e.printStackTrace();
					eBookListener.onBookResult(new ResultHolder(false, null, e.getLocalizedMessage()), null);
					return;
				} catch (IOException e) {
					Crashlytics.logException(e);
					e.printStackTrace();
					eBookListener.onBookResult(new ResultHolder(false, null, e.getLocalizedMessage()), null);
					return;
				}
				// Gson maps fields by name; empty text gives a null book delivered with a success
				// result.
				EBook book = (new Gson()).fromJson(jsonString, EBook.class);
				eBookListener.onBookResult(result, book);
			} catch (Exception e) {
				// A throw from the listener call above also ends here and brings a second, failing
				// call.
				Crashlytics.logException(e);
				e.printStackTrace();
				eBookListener.onBookResult(new ResultHolder(false, null, e.getLocalizedMessage()), null);
			}
		} else {
			// The request's own failure goes through untouched.
			eBookListener.onBookResult(result, null);
		}
	}
	
}
