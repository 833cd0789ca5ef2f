// Stand-in for the Reprint fingerprint library (not served by Maven Central).
package com.github.ajalt.reprint.core;

/** Why a fingerprint authentication did not pass. */
public enum AuthenticationFailureReason {
    /** A finger was read and did not match. */
    AUTHENTICATION_FAILED,
    /** The reader reported an error and stopped. */
    HARDWARE_UNAVAILABLE
}
