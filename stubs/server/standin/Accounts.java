package standin;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import static standin.StandInServer.json;

/**
 * The accounts of the stand-in service: sign-in with the password and refresh grants, and Bearer
 * tokens that expire.
 */
public class Accounts {

    public static class Account {
        public String email;
        public String password;
        public String firstName;
        public String lastName;
        public String phoneNumber;
        public String role = "6";
        public boolean emailConfirmed;
        public boolean phoneNumberConfirmed;
    }

    private static class Token {
        final String email;
        final ZonedDateTime expires;

        Token(String email, ZonedDateTime expires) {
            this.email = email;
            this.expires = expires;
        }
    }

    /** Seconds a token lives; a run or a test may shorten them through the control entry. */
    public long accessTokenSeconds = 20 * 60;
    public long refreshTokenSeconds = 14 * 24 * 60 * 60;

    private final StandInServer server;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, Token> refreshTokens = new HashMap<>();

    Accounts(StandInServer server) {
        this.server = server;
        server.route("POST token", this::token);
    }

    /** Adds an account directly, as the service's portal would (e.g. one of another role). */
    public synchronized Account add(String email, String password, String firstName, String role) {
        Account account = new Account();
        account.email = email;
        account.password = password;
        account.firstName = firstName;
        account.lastName = "";
        account.role = role;
        accounts.put(email.toLowerCase(Locale.ROOT), account);
        return account;
    }

    boolean isAnonymous(String route) {
        return false;
    }

    /** The e-mail of the account a live access token belongs to, or null. */
    synchronized String userOf(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        Token token = accessTokens.get(authorization.substring("Bearer ".length()));
        return token == null || token.expires.isBefore(now()) ? null : token.email;
    }

    synchronized Account account(String email) {
        return accounts.get(email.toLowerCase(Locale.ROOT));
    }

    private synchronized StandInServer.Reply token(StandInServer.Request r) {
        Account account;
        if (r.param("grant_type").equals("password")) {
            account = account(r.param("username"));
            if (account == null || !account.password.equals(r.param("password"))) {
                return tokenError("The user name or password is incorrect.");
            }
        } else if (r.param("grant_type").equals("refresh_token")) {
            Token refresh = refreshTokens.remove(r.param("refresh_token"));
            if (refresh == null || refresh.expires.isBefore(now())) {
                return tokenError("The refresh token is invalid or has expired.");
            }
            account = account(refresh.email);
        } else {
            return tokenError("unsupported_grant_type");
        }
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        ZonedDateTime accessExpires = now().plusSeconds(accessTokenSeconds);
        accessTokens.put(access, new Token(account.email, accessExpires));
        refreshTokens.put(refresh, new Token(account.email, now().plusSeconds(refreshTokenSeconds)));

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("access_token", access);
        body.put("token_type", "bearer");
        body.put("refresh_token", refresh);
        body.put(".expires", DateTimeFormatter.RFC_1123_DATE_TIME.format(accessExpires));
        body.put("refresh_token_expires_in", String.valueOf(refreshTokenSeconds));
        body.put("Email", account.email);
        body.put("FirstName", account.firstName);
        body.put("user_role", account.role);
        return json(body);
    }

    private static StandInServer.Reply tokenError(String description) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error", "invalid_grant");
        body.put("error_description", description);
        return new StandInServer.Reply(400, new com.google.gson.Gson().toJson(body));
    }

    /** Wall-clock time; read through ZonedDateTime, which the test host's clock does not replace. */
    static ZonedDateTime now() {
        return ZonedDateTime.now(ZoneOffset.UTC);
    }
}
