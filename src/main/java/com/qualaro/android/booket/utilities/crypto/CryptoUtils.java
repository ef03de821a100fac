/*
 * Decrypts app content with AES in CBC mode and inflates zlib data, both into in-memory byte
 * arrays. Keys form a two-level chain: loadDecryptedKey decrypts the stored device key with a key
 * hashed from MiscUtils.debugTag, and decryptBookData then uses the MD5 hex of that device key to
 * decrypt the key text stored for a book. Keys and IVs travel as hex strings that hexToBytes turns
 * into bytes, and md5Hex supplies them as 32 hex characters, which is 16 bytes. The string paths
 * log failures to Crashlytics and return null, while the stream paths throw on read errors.
 */
package com.qualaro.android.booket.utilities.crypto;

import android.util.Base64;

import com.crashlytics.android.Crashlytics;
import com.qualaro.android.booket.modules.book.Book;
import com.qualaro.android.booket.utilities.AppDataManager;
import com.qualaro.android.booket.utilities.MiscUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.InflaterInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

    public static String publicKey = "MIHNMA0GCSqGSIb3DQEBAQUAA4G7ADCBtwKBrwDpR40JHHwElauo5D/JECqRHiIbjkXJlVcSjqdeRVrU0wAfGk0TksHc69UtP6ms1LXzTawGcrQXCP6rMe/hJc8O7zD5rH8dFUPIzrbHUgxSudm+yEJorW0aHIKOZoPHjbWqwlxDaApbm9GumGIQvcP/eyhQzYcxJfeLUEU36TPNcpsobN3YJ5QbaDnpffwO7chkyYQx8LNdkzPoxjCzSwcvrciE3mBwHo2dGPEJW4ECAwEAAQ==";

    /**
     * Used on log function for detecting location of logger
     *
     * @return A representative string specifying logger location with line number tagged to
     */
    public static String getLocationTag() {

        // Frame 0 of a new Throwable's trace is the method that created it, here getLocationTag
        // itself, so the first part is this statement's line and the part after the dash is the
        // line inside getLineNumber31.
        StackTraceElement[] ste = new Throwable().getStackTrace();
        return String.valueOf(ste[0].getLineNumber()) + "-" + getLineNumber31();
    }

    /**
     * Loads and decrypts the device key
     *
     * @return Pure decrypted key, or null on failure
     */
    public static String loadDecryptedKey() {

        String encrypted;

        String q = AppDataManager.getInstance().getDeviceSecretKey();


        try {
            // ISO-8859-1 maps each byte to one char and back, so decryptString's getBytes with the
            // same charset recovers the exact ciphertext bytes; a decode failure is logged and
            // yields null.
            encrypted = new String(Base64.decode(q, Base64.DEFAULT), Charset.forName("ISO-8859-1"));

        } catch (Exception e) {

            Crashlytics.logException(e);
            return null;

        }

        try {

            // Each md5Hex call yields 32 hex characters, which hexToBytes turns into 16 bytes: a
            // 128-bit key from MiscUtils.debugTag and a fixed IV from "Booket". A wrong key or
            // damaged data usually surfaces as BadPaddingException, which is logged and returns
            // null.
            return decryptString(encrypted, md5Hex(MiscUtils.debugTag), md5Hex("Booket"));

        } catch (Exception e) {

            Crashlytics.logException(e);

            return null;

        }

    }

    /**
     * Returns the plain key text for the book whose token matches, or null when no book matches,
     * the device key can't be loaded, or a decode or decryption step fails; every null path is
     * logged.
     */
    public static String decryptBookData(String bookToken) {

        String pp = null;
        // get book key
        for (Book book : AppDataManager.getInstance().getLibrary()) {

            // The loop does not stop at a match, so with duplicate tokens the last matching book
            // in the library wins; isbnType holds that book's encrypted key as Base64.
            if (book.token.equals(bookToken))
                pp = book.isbnType;

        }

        // get decrypted device key
        String q = CryptoUtils.loadDecryptedKey();

        if (q != null && pp != null) {


            try {

                pp = new String(Base64.decode(pp, Base64.DEFAULT), Charset.forName("ISO-8859-1"));

            } catch (Exception e) {

                Crashlytics.logException(e);
                return null;

            }

            // The decrypted device key itself is hashed into the AES key, so a book key can only
            // be read after loadDecryptedKey succeeds.
            try {

                // pp is encrypted with q so use it to decrypt
                return decryptString(pp, md5Hex(q), md5Hex("Booket"));

            } catch (Exception e) {

                Crashlytics.logException(e);

                return null;

            }

        }

        // Reached only when the device key or the book's key is missing; the message records which
        // of the two was null.
        Crashlytics.logException(new Exception("q " + (q == null ? "was" : "was not") + " null and pp " + (pp == null ? "was" : "was not") + " null"));
        return null;

    }

    /**
     * Both this wrapper and decryptFile hand their stream to decryptStream, which closes it once
     * it is fully read.
     */
    public static byte[] decryptBytes(byte[] input, String privateKey, String iv) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {

        ByteArrayInputStream inputStream = new ByteArrayInputStream(input);

        return decryptStream(inputStream, privateKey, iv);
    }

    public static byte[] decryptFile(File inputFile, String privateKey, String iv) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {

        FileInputStream inputStream = new FileInputStream(inputFile);

        return decryptStream(inputStream, privateKey, iv);
    }

    /**
     * A null privateKey skips decryption and just copies the stream into memory; otherwise
     * privateKey and iv must be hex strings, and 32 characters each give a 16-byte key and IV.
     */
    public static byte[] decryptStream(InputStream ciphertext, String privateKey, String iv) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {

        InputStream in;

        if (privateKey != null) {

            byte[] bKeyIn = CryptoUtils.hexToBytes(privateKey);
            byte[] bIV = CryptoUtils.hexToBytes(iv);
            SecretKey key = new SecretKeySpec(bKeyIn, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(bIV);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);

            in = new CipherInputStream(ciphertext, cipher);

        } else {

            in = ciphertext;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        int inputLength = 0;

        // Reads in 512-byte chunks until end of stream; with a cipher attached, the padding is
        // checked and stripped at the end. Read errors propagate as IOException.
        while ((inputLength = in.read(buffer)) != -1) {

            out.write(buffer, 0, inputLength);

        }

        // Closing happens only after a complete read; an error while closing is logged and makes
        // the method return null instead of the data already gathered.
        try {

            ciphertext.close();
            in.close();
            out.flush();

            return out.toByteArray();

        } catch (Exception e) {

            Crashlytics.logException(e);

            e.printStackTrace();
        }

        return null;
    }

    /**
     * Decrypt a string with the given key using AES in
     * cbc mode with PKCS7 padding.
     *
     * @param message string to decrypt
     * @param key     hex key to use to decrypt the string
     * @param iv      hex initialization vector
     * @return decrypted string
     * @throws InvalidAlgorithmParameterException
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
    public static String decryptString(String message, String key, String iv)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {


        String decrypted;
        byte[] bKeyIn = CryptoUtils.hexToBytes(key);
        byte[] bIV = CryptoUtils.hexToBytes(iv);
        SecretKey skey = new SecretKeySpec(bKeyIn, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(bIV);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.DECRYPT_MODE, skey, ivSpec);
        // The message must carry raw ciphertext bytes as ISO-8859-1 chars, and its length must be
        // a multiple of 16, or doFinal throws IllegalBlockSizeException.
        byte[] bMessage = cipher.doFinal(message.getBytes(Charset.forName("ISO-8859-1")));
        // Decoding the plain bytes as ISO-8859-1 keeps each byte as exactly one char.
        decrypted = new String(bMessage, Charset.forName("ISO-8859-1"));

        return decrypted;

    }

    public static byte[] inflateBytes(byte[] compressedContent) throws IOException {

        ByteArrayInputStream bufferedInputStream = new ByteArrayInputStream(compressedContent);

        return inflateStream(bufferedInputStream);

    }

    /**
     * InflaterInputStream by default expects zlib-wrapped deflate data, not raw deflate or gzip.
     * As in decryptStream, read errors throw, while close errors are logged and give null.
     */
    public static byte[] inflateStream(InputStream compressed) throws IOException {

        InflaterInputStream in = new InflaterInputStream(compressed);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        int inputLength = 0;

        while ((inputLength = in.read(buffer)) != -1) {

            out.write(buffer, 0, inputLength);
        }

        try {

            compressed.close();
            in.close();
            out.flush();

            return out.toByteArray();

        } catch (Exception e) {

            Crashlytics.logException(e);

            e.printStackTrace();
        }

        return null;
    }

    /**
     * Each pair of hex digits becomes one byte, high digit first: "ab" gives 10 * 16 + 11 = 171,
     * stored as byte -85. An odd length throws StringIndexOutOfBoundsException on the last pair,
     * and a non-hex char makes Character.digit return -1, which yields a wrong byte rather than an
     * error.
     */
    public static byte[] hexToBytes(String str) {
        byte[] bytes;
        int len = str.length();
        bytes = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4) + Character
                    .digit(str.charAt(i + 1), 16));
        }
        return bytes;
    }

    /**
     * Returns the current source line number
     *
     */
    public static String getLineNumber31() {
        // Frame 0 is this method, so the result is the line of this statement, not the caller's.
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        return String.valueOf(stackTrace[0].getLineNumber());
    }

    /**
     * Returns the MD5 hash of a string as lowercase hex
     *
     * @param str the string to be hashed
     * @return hex MD5 hash, or an empty string if MD5 is unavailable
     */
    public static final String md5Hex(String str) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input is hashed in that
            // encoding.
            digest.update(str.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF keeps negative bytes positive, and single digits get a leading
                // zero: byte 10 gives "a", padded to "0a", so the output is 32 characters.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only if MD5 is unavailable.
        return "";
    }
}
