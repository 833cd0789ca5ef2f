// Stand-in for the Reprint fingerprint library (not served by Maven Central). The fingerprint
// reader is a device: this stand-in asks the platform's FingerprintManager whether a reader and
// an enrolled finger exist, and passes an authentication only when that reader reports a
// matching finger. It adds no other way to pass.
package com.github.ajalt.reprint.core;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

@SuppressWarnings("deprecation")
public class Reprint {

    private static final int MODULE_TAG = 1;

    private static FingerprintManager manager;
    private static CancellationSignal cancellation;

    private Reprint() {
    }

    public static void initialize(Context context) {
        manager = (FingerprintManager) context.getApplicationContext().getSystemService(Context.FINGERPRINT_SERVICE);
    }

    public static boolean isHardwarePresent() {
        try {
            return manager != null && manager.isHardwareDetected();
        } catch (SecurityException e) {
            return false;
        }
    }

    public static boolean hasFingerprintRegistered() {
        try {
            return manager != null && manager.hasEnrolledFingerprints();
        } catch (SecurityException e) {
            return false;
        }
    }

    public static void authenticate(AuthenticationListener listener) {
        cancelAuthentication();
        if (!isHardwarePresent() || !hasFingerprintRegistered()) {
            // A device with no enrolled finger is reported as HARDWARE_UNAVAILABLE here, as is
            // every reader error in the callback below; the library has separate reasons for such
            // cases, among them NO_FINGERPRINTS_REGISTERED, LOCKED_OUT and TIMEOUT.
            listener.onFailure(AuthenticationFailureReason.HARDWARE_UNAVAILABLE, true, null, MODULE_TAG, 0);
            return;
        }
        final CancellationSignal signal = new CancellationSignal();
        cancellation = signal;
        manager.authenticate(null, signal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                if (!signal.isCanceled()) listener.onSuccess(MODULE_TAG);
            }

            @Override
            public void onAuthenticationFailed() {
                if (!signal.isCanceled()) {
                    listener.onFailure(AuthenticationFailureReason.AUTHENTICATION_FAILED, false, null, MODULE_TAG, 0);
                }
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                if (!signal.isCanceled() && errorCode != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                    listener.onFailure(AuthenticationFailureReason.HARDWARE_UNAVAILABLE, true, errString, MODULE_TAG, errorCode);
                }
            }
        }, null);
    }

    public static void cancelAuthentication() {
        if (cancellation != null) {
            cancellation.cancel();
            cancellation = null;
        }
    }
}
