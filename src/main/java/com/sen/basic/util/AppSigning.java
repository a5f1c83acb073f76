/*
 * Reads the first signing certificate through PackageManager and formats its SHA-1 digest as
 * uppercase hex pairs joined by colons.
 */
package com.sen.basic.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

public class AppSigning {

    /**
     * SHA-1 of the signing certificate as colon-separated hex, "" when the app has none.
     */
    public static String getSha1(Context context) {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each byte adds "XX:", and the substring below drops the last colon, so the 20
                // digest bytes give 59 characters.
                sb.append(String.format("%02X:", b));
            }
            return sb.substring(0, sb.length() - 1);
        } catch (Exception e) {
            return "";
        }
    }
}
