/*
 * Checks a JSON license entirely in Java: it parses the document, verifies an RSA signature over
 * the license text with a built-in key, then checks that today's date lies within the license's
 * validity window. Each failing step records its own code in mErrorCode, which getErrorCode reads
 * after loadLicenseFromMemory returns false.
 */
package com.minovex.instavoip;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class JavaLicenseManager {
    public static final int LICENSE_ERROR_NONE = 0;
    public static final int LICENSE_ERROR_UNABLE_TO_PARSE_JSON = 1;
    public static final int LICENSE_ERROR_INVALID_SIGNATURE = 2;
    public static final int LICENSE_ERROR_IMPROPERLY_FORAMTTED_DATES = 3;
    public static final int LICENSE_ERROR_LICENSE_EXPIRED = 4;
    public static final int LICENSE_ERROR_BEFORE_VALIDITY_PERIOD = 5;

    /**
     * Default key to verify the signature on the license, as a hex string.
     */
    private String publicKey = "PUBLIC_KEY_HEX_PLACEHOLDER";

    // DER-encoded X.509 RSA public key used to verify the license signature
    static final byte defaultPublicKeyBA[] = {
            /* PUBLIC_KEY_BYTES_PLACEHOLDER */
    };

    /**
     * Holds the code of the most recent failed check; it starts at LICENSE_ERROR_NONE.
     */
    private int mErrorCode = LICENSE_ERROR_NONE;

    /**
     * Loads and validates a license from a JSON string.
     * @return true - success, false - failed.
     */
    public boolean loadLicenseFromMemory(String license) {
        String licenseStr = null;
        String signature = null;
        String notBeforeStr = null;
        String notAfterStr = null;

        try {
            JSONObject root = new JSONObject(license);
            JSONObject licenseObj = root.getJSONObject("license");
            // getString on a nested object yields its compact JSON text; the signature is checked
            // against this text with a space added after every colon, so the signed bytes must
            // match that form exactly.
            licenseStr = root.getString("license").replace(":", ": ");
            signature = root.getString("signature");

            JSONObject validity = licenseObj.getJSONObject("validity");
            notBeforeStr = validity.getString("not-before");
            notAfterStr = validity.getString("not-after");
        } catch (JSONException e) {
            mErrorCode = LICENSE_ERROR_UNABLE_TO_PARSE_JSON;
            return false;
        }
        // Using &= rather than && makes the date check run even after a bad signature, so when
        // both fail the error code reports the date problem.
        boolean result = true;
        result &= validateSignature(licenseStr, signature);
        result &= validateDateRanges(notBeforeStr, notAfterStr);
        return result;
    }

    private boolean validateSignature(String message, String signature) {
        boolean result = false;
        try {
            X509EncodedKeySpec keySpec =
                    new X509EncodedKeySpec(defaultPublicKeyBA);

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey pubKey = keyFactory.generatePublic(keySpec);
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(pubKey);
            // The signed message is encoded with the platform default charset before hashing with
            // SHA-1.
            byte[] messageBA = message.getBytes(Charset.defaultCharset());
            verifier.update(messageBA, 0, messageBA.length);

            byte[] signatureBA = Base64.decode(signature, Base64.DEFAULT);
            result = verifier.verify(signatureBA);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (SignatureException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        // Reached with result false both on a failed verification and after any caught exception,
        // which is only printed.
        if (!result) {
            mErrorCode = LICENSE_ERROR_INVALID_SIGNATURE;
        }
        return result;
    }


    private boolean validateDateRanges(String notBeforeStr, String notAfterStr) {
        Calendar now = Calendar.getInstance();
        // All three calendars are cut to midnight so comparisons are by day: a license is valid on
        // both its not-before and not-after days.
        clearTime(now);
        // Dates are expected in YYYY-MM-DD format.
        String notBeforeTokens[] = notBeforeStr.split("-");
        String notAfterTokens[] = notAfterStr.split("-");
        if (notBeforeTokens.length != 3 || notAfterTokens.length != 3) {
            mErrorCode = LICENSE_ERROR_IMPROPERLY_FORAMTTED_DATES;
            return false;
        }
        Calendar notBefore = Calendar.getInstance();
        // Calendar months count from zero, hence the minus one; a non-numeric part makes
        // Integer.valueOf throw NumberFormatException out to the caller.
        notBefore.set(Integer.valueOf(notBeforeTokens[0]),
                Integer.valueOf(notBeforeTokens[1]) - 1,
                Integer.valueOf(notBeforeTokens[2]));
        clearTime(notBefore);

        Calendar notAfter = Calendar.getInstance();
        notAfter.set(Integer.valueOf(notAfterTokens[0]),
                Integer.valueOf(notAfterTokens[1]) - 1,
                Integer.valueOf(notAfterTokens[2]));
        clearTime(notAfter);

        // Expiry is checked first, so a window whose end precedes its start reports
        // LICENSE_ERROR_LICENSE_EXPIRED whenever today is after the end.
        if (now.after(notAfter)) {
            mErrorCode = LICENSE_ERROR_LICENSE_EXPIRED;
            return false;
        }

        if (now.before(notBefore)) {
            mErrorCode = LICENSE_ERROR_BEFORE_VALIDITY_PERIOD;
            return false;
        }

        return true;
    }

    private void clearTime(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * Reads two hex digits per byte, high nibble first: "1f" gives 1 << 4 plus 15, which is 31.
     */
    private static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }
}
