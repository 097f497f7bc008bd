package com.valdanor.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The win-price settings the app gives: the prefix, and the AES key (16, 24 or 32 bytes as
 * UTF-8) of the price cipher.
 */
public class SdkConfig {

    private static final SdkConfig instance = new SdkConfig();

    /**
     * Volatile, so values the app sets are seen by the threads that send reports.
     */
    private volatile String prefix;

    private volatile String key;

    public static SdkConfig getInstance() {
        return instance;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * AES/ECB/PKCS5Padding of the text's UTF-8 bytes, as URL-safe Base64.
     */
    public String encrypt(String text) {
        try {
            // A new Cipher on every call, because a Cipher instance is not thread-safe.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // A null key throws NullPointerException here, outside the catch. A key with the wrong
            // byte length makes init throw, and that is rethrown as IllegalStateException.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            // The same text and key always give the same output. For example, "150" (3 bytes) pads
            // to one 16-byte block, which encodes as 24 characters ending in "==".
            return Base64.getUrlEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
