/*
 * Computes HMAC-SHA256 through the standard javax.crypto Mac API into a buffer the caller
 * provides.
 */
package com.nordanix.plugins.gluanalytics.util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
    /** Writes the 32-byte HMAC-SHA256 of msg[msgOffset, msgOffset + msgLength) into out at outOffset. */
    public static void hmacSHA256(byte[] msg, int msgOffset, int msgLength, byte[] key,
                                  byte[] out, int outOffset)
            throws InvalidKeyException, NoSuchAlgorithmException, ShortBufferException {
        // A new Mac on every call, since Mac instances are not thread-safe; out needs 32 free
        // bytes from outOffset or doFinal throws ShortBufferException.
        final Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        mac.update(msg, msgOffset, msgLength);
        mac.doFinal(out, outOffset);
    }
}
