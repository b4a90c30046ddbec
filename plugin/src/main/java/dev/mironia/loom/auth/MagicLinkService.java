/*
 * Keeps issued codes in a concurrent set; consume removes the code, so a second use, or a null or
 * unknown code, returns false.
 */
package dev.mironia.loom.auth;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** One-time login codes: each issued code logs in once. */
public final class MagicLinkService {

    private final Set<String> codes = ConcurrentHashMap.newKeySet();

    public String issue() {
        String code = TokenStore.randomToken();
        codes.add(code);
        return code;
    }

    public boolean consume(String code) {
        return code != null && codes.remove(code);
    }
}
