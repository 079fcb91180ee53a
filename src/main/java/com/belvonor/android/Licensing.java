package com.belvonor.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;

/**
 * The licence: the pro unlock-key app from the store, an unlock code accepted by the unlock server
 * or the demo code written when a vocabulary is installed.
 */
public class Licensing {
    /**
     * Stored by ordinal and listed in this order by the licensing_states array, so new states go
     * at the end.
     */
    public enum State {
        NONE,
        PRO,
        PRO_CODE,
        GRANDFATHERED,
        DEMO
    }

    /** The unlock-key app sold in the store. */
    private static final String PRO_PACKAGE = "com.belvonor.android.pro";

    /** Written by VocabDownload when a vocabulary is installed without a licence. */
    private static final String DEMO_CODE = "DEMODEMODEMODEMO";

    /** Codes accepted without asking the unlock server: none. */
    public static final Set<String> OFFLINE_CODES = Collections.emptySet();

    /**
     * The maker's public key, which this project does not have, so no signing key matches it.
     */
    private static final String MAKER_KEY = "";

    public static State getState() {
        if (isInstalled(PRO_PACKAGE)) {
            return State.PRO;
        }
        String code = validateUnlockCode(App.prefs.getString("unlock_code", null));
        if (code == null) {
            return State.NONE;
        }
        return code.equals(DEMO_CODE) ? State.DEMO : State.PRO_CODE;
    }

    private static boolean isInstalled(String packageName) {
        try {
            App.context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns the code in upper case without spaces and dashes if it then has 16 letters or
     * digits, else null. For example, "demo-demo demo-demo" gives "DEMODEMODEMODEMO".
     */
    public static String validateUnlockCode(String code) {
        if (code == null) {
            return null;
        }
        String normalised = code.replaceAll("[\\s-]", "").toUpperCase(Locale.US);
        return normalised.matches("[A-Z0-9]{16}") ? normalised : null;
    }

    /**
     * The certificate the app is signed with.
     */
    public static X509Certificate getCertificate() throws CertificateException {
        PackageInfo pi = App.getPackageInfo(PackageManager.GET_SIGNATURES);
        if (pi.signatures == null || pi.signatures.length == 0) {
            throw new CertificateException("No signing certificate");
        }
        return (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(pi.signatures[0].toByteArray()));
    }

    /**
     * The public key of the signing certificate, Base64 encoded.
     */
    public static String getPublicKey() throws CertificateException {
        return Base64.encodeToString(getCertificate().getPublicKey().getEncoded(), Base64.NO_WRAP);
    }

    /**
     * True when the app is signed with the maker's key.
     */
    public static boolean hasValidKey() {
        try {
            return getPublicKey().equals(MAKER_KEY);
        } catch (CertificateException e) {
            return false;
        }
    }

    public static void offerUpgrade(Context context) {
        offerUpgrade(context, R.string.pro_features);
    }

    /**
     * Asks whether to upgrade, with the given message, and opens the store page on yes.
     */
    public static void offerUpgrade(final Context context, int messageResId) {
        AlertDialog.Builder builder = Belvonor.newAlertBuilder(context);
        builder.setMessage(messageResId);
        builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                upgrade(context);
            }
        });
        builder.setNegativeButton(R.string.close, null);
        builder.show();
    }

    /**
     * Opens the store page of the unlock-key app, or tells that no store is there.
     */
    public static void upgrade(Context context) {
        App.launchGooglePlay(context, PRO_PACKAGE);
    }
}
