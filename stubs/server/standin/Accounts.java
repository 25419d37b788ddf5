/*
 * Keeps accounts in memory, keyed by lower-cased e-mail, and registers a handler for each account
 * route with the StandInServer as soon as it is constructed. A password or refresh grant makes a
 * new random access and refresh token pair. A refresh token is removed when it is used, so each
 * one works only once. userOf accepts an access token only until it expires. The profile, edit,
 * verify, confirm and password-change handlers use r.user without checking it. Each link in a
 * message maps a random id to an action, which the link route runs and removes, so every link
 * works once.
 */
package standin;

import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import static standin.StandInServer.error;
import static standin.StandInServer.json;
import static standin.StandInServer.ok;

/**
 * The accounts of the stand-in service: registration, sign-in with the password and refresh grants,
 * Bearer tokens that expire, the profile and its edits, e-mail and phone confirmation, and password
 * change and reset. PINs and links go to the server's outbox instead of an e-mail or an SMS.
 */
public class Accounts {

    public static class Account {
        public int id;
        public String email;
        public String password;
        public String firstName;
        public String lastName = "";
        public String phoneNumber = "";
        public String role = "6";
        public boolean emailConfirmed;
        public boolean phoneNumberConfirmed;
        String resetPin;
        String phonePin;
    }

    private static class Token {
        final Account account;
        final ZonedDateTime expires;

        Token(Account account, ZonedDateTime expires) {
            this.account = account;
            this.expires = expires;
        }
    }

    /** Seconds a token lives; a run or a test may shorten them. */
    public long accessTokenSeconds = 20 * 60;
    public long refreshTokenSeconds = 14 * 24 * 60 * 60;

    private final StandInServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, Token> refreshTokens = new HashMap<>();
    /** Links sent in messages, which confirm an e-mail address or a phone number when opened. */
    private final Map<String, Runnable> links = new HashMap<>();

    Accounts(StandInServer server) {
        this.server = server;
        server.route("POST token", this::token);
        server.route("POST api/account/register", this::register);
        server.route("POST api/account/password/forgot", this::forgotPassword);
        server.route("POST api/account/password/reset", this::resetPassword);
        server.route("GET api/account/profile", this::profile);
        server.route("POST api/account/editprofile", this::editProfile);
        server.route("POST api/account/editemail", this::editEmail);
        server.route("POST api/account/editphonenumber", this::editPhoneNumber);
        server.route("POST api/account/verify/email", this::verifyEmail);
        server.route("POST api/account/verify/phonenumber", this::verifyPhoneNumber);
        server.route("POST api/account/confirm/phonenumber", this::confirmPhoneNumber);
        server.route("POST api/account/password/change", this::changePassword);
        server.route("GET standin/link/{}", this::openLink);
    }

    /** Adds an account directly, as the service's portal would (e.g. one of another role). */
    public synchronized Account add(String email, String password, String firstName, String role) {
        Account account = new Account();
        account.id = accounts.size() + 1;
        account.email = email;
        account.password = password;
        account.firstName = firstName;
        account.role = role;
        accounts.put(email.toLowerCase(Locale.ROOT), account);
        return account;
    }

    /** Ends every refresh token, as when the service revokes a sign-in. */
    public synchronized void revokeRefreshTokens() {
        refreshTokens.clear();
    }

    boolean isAnonymous(String route) {
        return route.startsWith("api/account/register") || route.startsWith("api/account/password/forgot")
                || route.startsWith("api/account/password/reset") || route.startsWith("api/push/ack")
                || route.startsWith("api/storage/view");
    }

    /** The account a live access token belongs to, or null. */
    synchronized Account userOf(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        Token token = accessTokens.get(authorization.substring("Bearer ".length()));
        return token == null || token.expires.isBefore(now()) ? null : token.account;
    }

    public synchronized Account account(String email) {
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
            account = refresh.account;
        } else {
            return tokenError("The grant type is not supported.");
        }
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        ZonedDateTime accessExpires = now().plusSeconds(accessTokenSeconds);
        accessTokens.put(access, new Token(account, accessExpires));
        refreshTokens.put(refresh, new Token(account, now().plusSeconds(refreshTokenSeconds)));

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
        return new StandInServer.Reply(400, StandInServer.GSON.toJson(body));
    }

    private synchronized StandInServer.Reply register(StandInServer.Request r) {
        if (account(r.param("Email")) != null) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("Message", "An account with the e-mail address " + r.param("Email") + " already exists.");
            body.put("CustomErrorCode", 409);
            return new StandInServer.Reply(409, StandInServer.GSON.toJson(body));
        }
        if (r.param("Password").isEmpty() || !r.param("Password").equals(r.param("ConfirmPassword"))) {
            return error(400, "The password and its confirmation do not match.");
        }
        Account account = add(r.param("Email"), r.param("Password"), r.param("FirstName"), "6");
        account.lastName = r.param("LastName");
        account.phoneNumber = r.param("PhoneNumber");
        sendEmailLink(account);
        return ok("The account was registered.");
    }

    private synchronized StandInServer.Reply forgotPassword(StandInServer.Request r) {
        Account account = byEmailOrPhone(r);
        if (account == null) {
            return error(400, "No account was found for these details.");
        }
        account.resetPin = pin();
        String to = r.params.containsKey("Email") ? account.email : account.phoneNumber;
        server.send(to, "Your password reset PIN is " + account.resetPin);
        return ok("A PIN was sent to " + to + ".");
    }

    private synchronized StandInServer.Reply resetPassword(StandInServer.Request r) {
        Account account = byEmailOrPhone(r);
        if (account == null || account.resetPin == null || !account.resetPin.equals(r.param("Code"))) {
            return error(400, "The PIN is not valid.");
        }
        if (r.param("Password").isEmpty() || !r.param("Password").equals(r.param("ConfirmPassword"))) {
            return error(400, "The password and its confirmation do not match.");
        }
        account.password = r.param("Password");
        account.resetPin = null;
        return ok("Your password was reset. Sign in with the new password.");
    }

    private synchronized StandInServer.Reply profile(StandInServer.Request r) {
        Account account = r.user;
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("Email", account.email);
        body.put("FirstName", account.firstName);
        body.put("LastName", account.lastName);
        body.put("PhoneNumber", account.phoneNumber);
        body.put("PhoneNumberConfirmed", account.phoneNumberConfirmed);
        body.put("EmailConfirmed", account.emailConfirmed);
        return json(body);
    }

    private synchronized StandInServer.Reply editProfile(StandInServer.Request r) {
        r.user.firstName = r.param("FirstName");
        r.user.lastName = r.param("LastName");
        return ok("Your details were changed.");
    }

    private synchronized StandInServer.Reply editEmail(StandInServer.Request r) {
        Account other = account(r.param("Email"));
        if (other != null && other != r.user) {
            return error(400, "Another account uses this e-mail address.");
        }
        accounts.remove(r.user.email.toLowerCase(Locale.ROOT));
        r.user.email = r.param("Email");
        r.user.emailConfirmed = false;
        accounts.put(r.user.email.toLowerCase(Locale.ROOT), r.user);
        return ok("Your e-mail address was changed.");
    }

    private synchronized StandInServer.Reply editPhoneNumber(StandInServer.Request r) {
        r.user.phoneNumber = r.param("PhoneNumber");
        r.user.phoneNumberConfirmed = false;
        return ok("Your cell number was changed.");
    }

    private synchronized StandInServer.Reply verifyEmail(StandInServer.Request r) {
        sendEmailLink(r.user);
        return ok("A confirmation link was sent to " + r.user.email + ".");
    }

    private synchronized StandInServer.Reply verifyPhoneNumber(StandInServer.Request r) {
        final Account account = r.user;
        account.phonePin = pin();
        server.send(account.phoneNumber, "Your confirmation PIN is " + account.phonePin
                + " or open " + link(() -> account.phoneNumberConfirmed = true));
        return ok("A PIN was sent to " + account.phoneNumber + ".");
    }

    private synchronized StandInServer.Reply confirmPhoneNumber(StandInServer.Request r) {
        if (r.user.phonePin == null || !r.user.phonePin.equals(r.param("Code"))) {
            return error(400, "The PIN is not valid.");
        }
        r.user.phoneNumberConfirmed = true;
        r.user.phonePin = null;
        return ok("Your cell number is confirmed.");
    }

    private synchronized StandInServer.Reply changePassword(StandInServer.Request r) {
        if (!r.user.password.equals(r.param("OldPassword"))) {
            return error(400, "The current password is incorrect.");
        }
        if (r.param("NewPassword").isEmpty() || !r.param("NewPassword").equals(r.param("ConfirmPassword"))) {
            return error(400, "The new password and its confirmation do not match.");
        }
        r.user.password = r.param("NewPassword");
        return ok("Your password was changed.");
    }

    /** What the user's browser asks for when the link in a message is opened. */
    private synchronized StandInServer.Reply openLink(StandInServer.Request r) {
        Runnable action = links.remove(r.path(0));
        if (action == null) {
            return error(404, "This link is not valid.");
        }
        action.run();
        return ok("Confirmed.");
    }

    private void sendEmailLink(final Account account) {
        server.send(account.email, "Confirm your e-mail address: " + link(() -> account.emailConfirmed = true));
    }

    private String link(Runnable action) {
        String id = UUID.randomUUID().toString();
        links.put(id, action);
        return server.url() + "standin/link/" + id;
    }

    private Account byEmailOrPhone(StandInServer.Request r) {
        if (r.params.containsKey("Email")) {
            return account(r.param("Email"));
        }
        for (Account account : accounts.values()) {
            if (!account.phoneNumber.isEmpty() && account.phoneNumber.equals(r.param("PhoneNumber"))) {
                return account;
            }
        }
        return null;
    }

    private String pin() {
        return String.valueOf(100000 + random.nextInt(900000));
    }

    /** Wall-clock time, read through ZonedDateTime, which the test host's clock does not replace. */
    static ZonedDateTime now() {
        return ZonedDateTime.now(ZoneOffset.UTC);
    }
}
