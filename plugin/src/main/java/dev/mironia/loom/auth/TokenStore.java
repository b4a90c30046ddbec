package dev.mironia.loom.auth;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * The dashboard's access token, made at first start and kept in a file in Loom's data folder.
 */
public final class TokenStore {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Path file;
    private volatile String token;

    public TokenStore(Path file) {
        this.file = file;
        try {
            token = Files.isRegularFile(file) ? Files.readString(file).trim() : "";
            if (token.isEmpty()) rotate();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String token() {
        return token;
    }

    /** Constant-time comparison; null never matches. */
    public boolean matches(String candidate) {
        return candidate != null && MessageDigest.isEqual(
                token.getBytes(StandardCharsets.UTF_8), candidate.getBytes(StandardCharsets.UTF_8));
    }

    /** Makes and keeps a new token; the old one no longer matches. */
    public synchronized String rotate() throws IOException {
        String fresh = randomToken();
        Files.createDirectories(file.getParent());
        Files.writeString(file, fresh);
        token = fresh;
        return fresh;
    }

    /** A random, URL-safe secret, shared by tokens, sessions and magic codes. */
    static String randomToken() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
