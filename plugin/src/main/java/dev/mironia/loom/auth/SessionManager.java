package dev.mironia.loom.auth;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Dashboard sessions, held in memory: every /api call outside /api/auth/ needs one. */
public final class SessionManager {

    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    public String issue() {
        String session = TokenStore.randomToken();
        sessions.add(session);
        return session;
    }

    public boolean isValid(String session) {
        return session != null && sessions.contains(session);
    }

    public void revoke(String session) {
        sessions.remove(session);
    }

    /** Ends every session and returns how many there were. */
    public int revokeAll() {
        int n = 0;
        for (String s : sessions) {
            if (sessions.remove(s)) n++;
        }
        return n;
    }
}
