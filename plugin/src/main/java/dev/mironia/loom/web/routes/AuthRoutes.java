/*
 * Turns JSON login requests into sessions. A posted token or one-time value is checked against the
 * token store or the magic-link service, and on success the session manager issues a new session.
 * Logout revokes the session named in the bearer header.
 */
package dev.mironia.loom.web.routes;

import dev.mironia.loom.auth.MagicLinkService;
import dev.mironia.loom.auth.SessionManager;
import dev.mironia.loom.auth.TokenStore;
import dev.mironia.loom.shaded.javalin.Javalin;
import dev.mironia.loom.shaded.javalin.http.HttpStatus;

import java.util.Map;

public final class AuthRoutes {

    private final SessionManager sessions;
    private final MagicLinkService magic;
    private final TokenStore tokens;

    public AuthRoutes(SessionManager sessions, MagicLinkService magic, TokenStore tokens) {
        this.sessions = sessions;
        this.magic = magic;
        this.tokens = tokens;
    }

    public void register(Javalin app) {
        app.post("/api/auth/login", ctx -> {
            @SuppressWarnings("unchecked")
            Map<String, Object> body = ctx.bodyAsClass(Map.class);
            // A missing body yields null, and a body without the key yields the empty string;
            // String.valueOf also turns a non-string JSON value, such as a number, into its text
            // before the check.
            String token = body == null ? null : String.valueOf(body.getOrDefault("token", ""));
            if (!tokens.matches(token)) {
                ctx.status(HttpStatus.UNAUTHORIZED).json(Map.of("error", "invalid_token"));
                return;
            }
            ctx.json(Map.of("session", sessions.issue()));
        });

        app.post("/api/auth/magic", ctx -> {
            @SuppressWarnings("unchecked")
            Map<String, Object> body = ctx.bodyAsClass(Map.class);
            String m = body == null ? null : String.valueOf(body.getOrDefault("m", ""));
            if (!magic.consume(m)) {
                ctx.status(HttpStatus.UNAUTHORIZED).json(Map.of("error", "invalid_or_used"));
                return;
            }
            ctx.json(Map.of("session", sessions.issue()));
        });

        app.post("/api/auth/logout", ctx -> {
            String bearer = ctx.header("Authorization");
            if (bearer != null && bearer.startsWith("Bearer ")) {
                // Strips the seven-character "Bearer " prefix so only the session value is
                // revoked; without a matching header the route still answers ok.
                sessions.revoke(bearer.substring(7));
            }
            ctx.json(Map.of("ok", true));
        });
    }
}
