package com.lorrinex.autothink.data;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Computes a short hash string from the package name and each of the app's signing certificates.
 */
public class AppSignatureHelper extends ContextWrapper {
    public static final String TAG = AppSignatureHelper.class.getSimpleName();

    public AppSignatureHelper(Context context) {
        super(context);
    }

    /**
     * Get all the app signatures for the current package
     *
     * @return one hash string per signature
     */
    public ArrayList<String> getAppSignatures() {
        ArrayList<String> appCodes = new ArrayList<>();

        try {
            // Get all package signatures for the current package
            String packageName = getPackageName();
            PackageManager packageManager = getPackageManager();
            // GET_SIGNATURES returns every signing certificate, so one code is produced per
            // certificate. If the package lookup fails, the list comes back empty rather than
            // null.
            Signature[] signatures = packageManager.getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES).signatures;
            for (Signature signature : signatures) {
                // For each signature create a compatible hash
                String hash = hash(packageName, signature.toCharsString());
                if (hash != null) {
                    appCodes.add(hash);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return appCodes;
    }

    private static String hash(String packageName, String signature) {
        String appInfo = packageName + " " + signature;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            // Both branches encode the string as UTF-8, so the digest is the same on every API
            // level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                messageDigest.update(appInfo.getBytes(StandardCharsets.UTF_8));
            } else {
                messageDigest.update(appInfo.getBytes(Charset.forName("UTF-8")));
            }
            // first 9 bytes of the digest, base64 without padding or line breaks, cut to 11 chars
            byte[] hashSignature = Arrays.copyOfRange(messageDigest.digest(), 0, 9);
            String base64Str = Base64.encodeToString(hashSignature, Base64.NO_PADDING | Base64.NO_WRAP);
            // The result is always 11 characters, because the input is fixed at 9 bytes.
            return base64Str.substring(0, 11);
        } catch (
                NoSuchAlgorithmException e) {
            // When SHA-256 is unavailable this returns null, and the caller then skips that
            // signature.
            return null;
        }
    }
}
