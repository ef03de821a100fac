/*
 * Downloads one page of a book as raw bytes. It can decrypt and then inflate those bytes, reads
 * them as JSON text and builds an EBookPage from it. The two flags chosen at construction decide
 * which byte steps run, and decryption always comes before inflation. The caller's
 * EBookPageListener gets the original result with the page, or a failure with a null page.
 */
package com.qualaro.android.booket.pdfreader.api;

import com.crashlytics.android.Crashlytics;
import com.qualaro.android.booket.pdfreader.modules.EBookPage;
import com.qualaro.android.booket.utilities.ResultHolder;
import com.qualaro.android.booket.utilities.crypto.CryptoUtils;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class EBookPageRequest extends com.qualaro.android.booket.utilities.BaseTask implements com.qualaro.android.booket.utilities.BaseTask.TaskListener{

	/**
	 * When true, the payload is decrypted, with a key derived from the book token, before anything
	 * else.
	 */
	boolean decrypt;
	/**
	 * When true, the bytes, decrypted or not, are inflated before being read as text.
	 */
	boolean decompress;
	EBookPageListener eBookPageListener;

	public static String getLocationTag() {
		return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber())+"-"+getLineTag();
	}

	public EBookPageRequest(boolean decrypt, boolean decompress, EBookPageListener listener) {
		this.decrypt = decrypt;
		this.decompress = decompress;
		this.eBookPageListener = listener;
		// The braced parts are placeholders; getUrlParams is keyed by the same braced text, as the
		// lookup in onResult shows.
		url = "https://reader.example/api/e-books{book_token}/pages{page_index}";
		method = com.qualaro.android.booket.utilities.BaseTask.HttpMethod.Get;
		// The reply is then taken from result.payload as bytes rather than from result.message.
		this.setBinaryResponse(true);
		this.listener = this;
	}

	public static String getLineTag() {
		return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
	}

	@Override
	public void onProgress(int percent) {

	}

	public interface EBookPageListener {
		void onPageResult(ResultHolder result, EBookPage book);
	}

	@Override
	public void onResult(ResultHolder result) {
		if (result.success) {
			try {
				byte[] bytes1 = result.payload;
				if(decrypt) {
					// The key takes two steps: the book token from the URL parameters is
					// decrypted, and the hex MD5 of that text is the key; the IV is the hex MD5 of
					// a fixed seed.
					String plainText = CryptoUtils.decryptBookData(getUrlParams().get("{book_token}"));
					String refinedToken = CryptoUtils.md5Hex(plainText);
					bytes1 = CryptoUtils.decryptBytes(result.payload, refinedToken, CryptoUtils.md5Hex("<IV_SEED>"));
				}
				// Example: decrypt=true and decompress=false leave bytes2 as the decrypted
				// payload; with both false, the raw payload is read as text.
				byte[] bytes2 = bytes1;
				if(decompress)
					bytes2 = CryptoUtils.inflateBytes(bytes1);

				String jsonString = "";
				try {
					jsonString = readText(new ByteArrayInputStream(bytes2));
				} catch (FileNotFoundException e) {
					Crashlytics.logException(e);
					e.printStackTrace();
					eBookPageListener.onPageResult(new ResultHolder(false, null, e.getLocalizedMessage()), null);
					return;
				} catch (IOException e) {
					Crashlytics.logException(e);
					e.printStackTrace();
					eBookPageListener.onPageResult(new ResultHolder(false, null, e.getLocalizedMessage()), null);
					return;
				}
				EBookPage page = EBookPage.fromJson(jsonString);
				// fillData runs on the parsed page before the listener sees it.
				page.fillData();
				eBookPageListener.onPageResult(result, page);
			} catch (Exception e) {
				// Failures in decryption, inflation, parsing or fillData, or a throw from the
				// listener, all end here as a failure with a null page.
				Crashlytics.logException(e);
				e.printStackTrace();
				eBookPageListener.onPageResult(new ResultHolder(false, null, e.getLocalizedMessage()), null);
			}
		} else {
			eBookPageListener.onPageResult(result, null);
		}
	}

}
