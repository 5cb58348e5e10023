// Stand-in for the app's REST backend: the state it keeps (users and auth tokens, per-user cards with images, clips,
// ratings, offer codes, favourites, history, the log of referrals) and the catalogue from stubs/server/catalogue.json.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class Store {

    static class User {
        String id, email, salt, passwordHash, authToken, loginMethod, registerMethod, socialId;
        String firstName, lastName, phoneNumber, postalCode, country, gender, ageRange;
        String gcmRegistrationId;
        boolean profileComplete;
        final Map<String, JsonObject> cards = new LinkedHashMap<>();
        final Map<String, JsonObject> clips = new LinkedHashMap<>();
        final Map<String, String> ratings = new LinkedHashMap<>();
        final Map<String, String> offerCodes = new LinkedHashMap<>();
        final Set<String> favourites = new HashSet<>();
        final List<JsonObject> history = new ArrayList<>();
        long historyChanged = System.currentTimeMillis() / 1000;
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong ids = new AtomicLong(1000);
    private final JsonObject catalogue;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> byToken = new LinkedHashMap<>();
    final Map<String, byte[]> images = new LinkedHashMap<>();
    final List<JsonObject> referralLog = new ArrayList<>();
    String baseUrl = "";

    public Store(Reader catalogueJson) {
        catalogue = gson.fromJson(catalogueJson, JsonObject.class);
    }

    // ---- users and sign-in ----

    synchronized User user(String token, boolean required) {
        if (token == null || token.isEmpty()) {
            if (required) {
                throw new ApiError(401, 1001, "User is not authenticated, no token passed");
            }
            return null;
        }
        User u = byToken.get(token);
        if (u == null && required) {
            throw new ApiError(401, 1002, "User is not authenticated, invalid or expired token");
        }
        return u;
    }

    private User newUser(String loginMethod) {
        User u = new User();
        u.id = "u" + ids.incrementAndGet();
        u.loginMethod = loginMethod;
        u.registerMethod = loginMethod;
        users.put(u.id, u);
        return u;
    }

    private JsonObject signedIn(User u, JsonObject req) {
        if (u.authToken != null) {
            byToken.remove(u.authToken);
        }
        u.authToken = token();
        byToken.put(u.authToken, u);
        u.gcmRegistrationId = str(req, "gcmRegistrationId");
        return userData(u);
    }

    synchronized JsonObject anonymousSignIn(JsonObject req) {
        return signedIn(newUser("anonymous"), req);
    }

    synchronized JsonObject register(User current, JsonObject req) {
        String email = str(req, "email"), password = str(req, "password");
        if (empty(email) || empty(password)) {
            throw ApiError.bad(2001, "Mandatory Fields Missing");
        }
        if (byEmail(email) != null) {
            throw ApiError.bad(2003, "This email is already registered, please use reset password or register with another email");
        }
        // An anonymous user who registers keeps the cards and offers saved so far.
        User u = current != null && "anonymous".equals(current.loginMethod) ? current : newUser("email");
        u.loginMethod = "email";
        u.registerMethod = "email";
        u.email = email.trim();
        setPassword(u, password);
        applyProfile(u, req);
        return signedIn(u, req);
    }

    synchronized JsonObject authenticate(JsonObject req) {
        String email = str(req, "email"), password = str(req, "password");
        if (empty(email) || empty(password)) {
            throw ApiError.bad(2001, "Mandatory Fields Missing");
        }
        User u = byEmail(email);
        if (u == null) {
            throw ApiError.bad(2007, "No user found, please check email entered");
        }
        if (!hash(u.salt, password).equals(u.passwordHash)) {
            throw ApiError.bad(2002, "The email and password combination entered is incorrect, please try again or use reset password");
        }
        u.loginMethod = "email";
        return signedIn(u, req);
    }

    synchronized JsonObject resetPassword(JsonObject req) {
        User u = byEmail(str(req, "email"));
        if (u == null) {
            throw ApiError.bad(2005, "No user found, please check email entered");
        }
        JsonObject out = status("success");
        out.addProperty("message", "Password reset instructions have been sent to " + u.email);
        return out;
    }

    /** The sign-in stand-ins in stubs/java hand out tokens "facebook:<id>" and "google:<email>". */
    synchronized JsonObject socialSignIn(String network, JsonObject req) {
        String token = str(req, network + "AccessToken");
        if (token == null || !token.startsWith(network + ":") || token.length() <= network.length() + 1) {
            throw "facebook".equals(network)
                    ? ApiError.bad(2008, "Unable to authenticate user's facebook account")
                    : ApiError.bad(2006, "Unable to verify user's google account, please try again later");
        }
        // Real Facebook and Google access tokens are opaque strings without this prefix, so the id
        // here is read from text a real token does not carry.
        String socialId = token.substring(network.length() + 1);
        User u = null;
        for (User x : users.values()) {
            if (network.equals(x.registerMethod) && socialId.equals(x.socialId)) {
                u = x;
            }
        }
        if (u == null) {
            u = newUser(network);
            u.socialId = socialId;
            u.email = socialId.contains("@") ? socialId : null;
        }
        u.loginMethod = network;
        return signedIn(u, req);
    }

    synchronized JsonObject updateUser(User u, JsonObject req) {
        applyProfile(u, req);
        if (req.has("gcmRegistrationId")) {
            u.gcmRegistrationId = str(req, "gcmRegistrationId");
        }
        return userData(u);
    }

    synchronized JsonObject userData(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("authToken", u.authToken);
        o.addProperty("id", u.id);
        o.addProperty("firstName", u.firstName);
        o.addProperty("lastName", u.lastName);
        o.addProperty("email", u.email);
        o.addProperty("emailVerified", false);
        o.addProperty("phoneNumber", u.phoneNumber);
        o.addProperty("postalCode", u.postalCode);
        o.addProperty("country", u.country);
        o.addProperty("loginMethod", u.loginMethod);
        o.addProperty("registerMethod", u.registerMethod);
        o.addProperty("appShareUrl", baseUrl + "/share/" + u.id);
        o.addProperty("gcmRegistrationId", u.gcmRegistrationId);
        o.addProperty("hasOffers", true);
        o.addProperty("profileComplete", u.profileComplete);
        o.addProperty("ageRange", u.ageRange);
        o.addProperty("gender", u.gender);
        o.addProperty("enableMobiquity", false);
        int gift = 0;
        for (JsonObject c : u.cards.values()) {
            gift += c.get("giftCard").getAsBoolean() ? 1 : 0;
        }
        o.addProperty("giftCardCount", gift);
        o.addProperty("memberCardCount", u.cards.size() - gift);
        return o;
    }

    private void applyProfile(User u, JsonObject req) {
        String[] keys = {"firstName", "lastName", "phoneNumber", "country", "postalCode", "gender", "ageRange"};
        for (String k : keys) {
            if (req.has(k) && !req.get(k).isJsonNull()) {
                String v = req.get(k).getAsString();
                switch (k) {
                    case "firstName": u.firstName = v; break;
                    case "lastName": u.lastName = v; break;
                    case "phoneNumber": u.phoneNumber = v; break;
                    case "country": u.country = v; break;
                    case "postalCode": u.postalCode = v; break;
                    case "gender": u.gender = v; break;
                    default: u.ageRange = v; break;
                }
            }
        }
        u.profileComplete = !empty(u.postalCode) && !empty(u.gender) && !empty(u.ageRange);
    }

    private User byEmail(String email) {
        for (User u : users.values()) {
            if (email != null && u.email != null && u.passwordHash != null && u.email.equalsIgnoreCase(email.trim())) {
                return u;
            }
        }
        return null;
    }

    private void setPassword(User u, String password) {
        u.salt = token().substring(0, 16);
        u.passwordHash = hash(u.salt, password);
    }

    // ---- cards ----

    synchronized JsonObject saveCard(User u, Multipart m, boolean update) {
        Map<String, String> f = m.fields;
        JsonObject card;
        if (update) {
            card = u.cards.get(f.get("id"));
            if (card == null) {
                throw ApiError.bad(3003, "Invalid Card Id");
            }
        } else {
            // A card of a known retailer may come without a name of its own (a gift card the user did not label).
            if ((empty(f.get("cardName")) && empty(f.get("retailerName"))) || f.get("cardNumber") == null) {
                throw ApiError.bad(3001, "Mandatory Fields Missing");
            }
            for (JsonObject c : u.cards.values()) {
                if (!empty(f.get("cardNumber")) && f.get("cardNumber").equals(str(c, "cardNumber"))
                        && java.util.Objects.equals(f.get("cardName"), str(c, "cardName"))) {
                    throw ApiError.bad(3002, "Another card with the same name and number has already been added");
                }
            }
            card = new JsonObject();
            card.addProperty("id", "c" + ids.incrementAndGet());
            card.addProperty("created", parseLong(f.get("createdAt"), now()));
            card.addProperty("beamCount", 0);
            card.addProperty("imageUrl", "");
            card.addProperty("backImageUrl", "");
        }
        String id = str(card, "id");
        String[] text = {"cardName", "retailerName", "retailerId", "imageAttrs", "cardNumber", "barcodeType", "barcodeData",
                "notes", "pinCode", "currency", "cardSource"};
        for (String k : text) {
            if (f.containsKey(k)) {
                card.addProperty(k, f.get(k));
            }
        }
        if (!card.has("cardSource") || str(card, "cardSource").isEmpty()) {
            card.addProperty("cardSource", "manual");
        }
        card.addProperty("giftCard", "true".equals(f.get("giftCard")));
        card.addProperty("cardColor", (int) parseLong(f.get("cardColor"), 0));
        for (String k : new String[]{"amount"}) {
            if (!empty(f.get(k))) {
                card.addProperty(k, Double.parseDouble(f.get(k)));
            }
        }
        for (String k : new String[]{"expiryMonth", "expiryYear"}) {
            if (!empty(f.get(k))) {
                card.addProperty(k, (int) parseLong(f.get(k), 0));
            }
        }
        card.addProperty("retailerVerified", retailer(f.get("retailerId")) != null);
        card.addProperty("updated", parseLong(f.get("updateAt"), now()));
        image(card, id, "imageUrl", "front", m.files.get("imageFile"), "true".equals(f.get("resetFrontImage")));
        image(card, id, "backImageUrl", "back", m.files.get("backImageFile"), "true".equals(f.get("resetBackImage")));
        card.addProperty("useCustomCardImage", !str(card, "imageUrl").isEmpty());
        card.addProperty("useCustomCardBackImage", !str(card, "backImageUrl").isEmpty());
        u.cards.put(id, card);
        return card;
    }

    private void image(JsonObject card, String id, String key, String side, byte[] data, boolean reset) {
        String path = "/images/cards/" + id + "/" + side + "-" + ids.incrementAndGet() + ".jpg";
        if (data != null && data.length > 0) {
            images.put(path, data);
            card.addProperty(key, baseUrl + path);
        } else if (reset) {
            card.addProperty(key, "");
        }
    }

    synchronized JsonObject removeCard(User u, JsonObject req) {
        if (u.cards.remove(str(req, "id")) == null) {
            throw ApiError.bad(3003, "Invalid Card Id");
        }
        return status("success");
    }

    synchronized JsonArray myCards(User u) {
        JsonArray a = new JsonArray();
        u.cards.values().forEach(a::add);
        return a;
    }

    synchronized JsonObject beam(User u, JsonObject req, boolean offer) {
        String id = str(req, "id");
        if (offer) {
            JsonObject o = offer(id);
            if (o == null) {
                throw ApiError.bad(6002, "Invalid Offer Id");
            }
            if ("success".equals(str(req, "beamStatus"))) {
                JsonObject clip = u.clips.computeIfAbsent(id, k -> new JsonObject());
                clip.addProperty("redeemedAt", parseLong(str(req, "beamedAt"), now()));
                addHistory(u, "offer", "beamed", o, null);
            }
        } else {
            JsonObject card = u.cards.get(id);
            if (card == null) {
                throw ApiError.bad(3003, "Invalid Card Id");
            }
            if ("success".equals(str(req, "beamStatus"))) {
                card.addProperty("beamCount", card.get("beamCount").getAsInt() + 1);
                card.addProperty("lastBeamTime", parseLong(str(req, "beamedAt"), now()));
                addHistory(u, "card", "beamed", null, card);
            }
        }
        return status("success");
    }

    // ---- offers ----

    synchronized JsonArray offers(User u) {
        JsonArray a = new JsonArray();
        long now = now();
        for (JsonElement e : catalogue.getAsJsonArray("offers")) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("displayBegin").getAsLong() <= now && now < o.get("displayExpiry").getAsLong()) {
                a.add(offerFor(u, o));
            }
        }
        return a;
    }

    synchronized JsonObject offerDetails(User u, String id) {
        JsonObject o = offer(id);
        if (o == null) {
            throw ApiError.bad(6002, "Invalid Offer Id");
        }
        return offerFor(u, o);
    }

    private JsonObject offerFor(User u, JsonObject o) {
        JsonObject out = o.deepCopy();
        String id = str(o, "id");
        JsonArray rs = new JsonArray();
        for (JsonElement r : out.remove("retailerIds").getAsJsonArray()) {
            rs.add(retailerFor(u, retailer(r.getAsString())));
        }
        out.add("retailers", rs);
        int up = 0, down = 0;
        for (User x : users.values()) {
            up += "up".equals(x.ratings.get(id)) ? 1 : 0;
            down += "down".equals(x.ratings.get(id)) ? 1 : 0;
        }
        out.addProperty("ratedUp", up);
        out.addProperty("ratedDown", down);
        JsonObject clip = u == null ? null : u.clips.get(id);
        out.addProperty("userClipped", clip != null && clip.has("clippedAt"));
        out.addProperty("userRedeemed", clip != null && clip.has("redeemedAt"));
        if (clip != null) {
            out.add("userClippedTime", clip.get("clippedAt"));
            out.add("userClippedCardId", clip.get("cardId"));
            out.add("userRedeemedTime", clip.get("redeemedAt"));
        }
        JsonObject code = out.getAsJsonObject("code");
        if (code != null && u != null && u.offerCodes.containsKey(id)) {
            code.addProperty("data", u.offerCodes.get(id));
        }
        return out;
    }

    synchronized JsonObject clip(User u, JsonObject req) {
        String id = str(req, "id");
        JsonObject o = offer(id);
        if (o == null) {
            throw ApiError.bad(6002, "Invalid Offer Id");
        }
        if (o.get("expiry").getAsLong() <= now()) {
            throw ApiError.bad(6003, "Unfortunately this offer has expired and is no longer available for use");
        }
        JsonObject clip = u.clips.get(id);
        if (clip != null && clip.has("redeemedAt")) {
            throw ApiError.bad(6005, "This offer has already been redeemed and cannot be used anymore");
        }
        JsonObject card = req.has("cardId") && !req.get("cardId").isJsonNull() ? u.cards.get(str(req, "cardId")) : null;
        if ("saveToCard".equals(str(o, "clipAction")) && card == null) {
            throw ApiError.bad(6006, "You must register at least one card from the retailers list to clip this offer");
        }
        clip = new JsonObject();
        clip.addProperty("clippedAt", parseLong(str(req, "clippedAt"), now()));
        clip.addProperty("cardId", card == null ? null : str(card, "id"));
        clip.addProperty("retailerId", str(req, "retailerId"));
        u.clips.put(id, clip);
        addHistory(u, "offer", "clipped", o, card);
        JsonObject out = status("success");
        out.addProperty("id", id);
        out.add("card", card);
        out.addProperty("message", card == null ? "Offer saved" : "Offer saved to " + str(card, "cardName"));
        return out;
    }

    synchronized JsonObject unclip(User u, JsonObject req) {
        JsonObject clip = u.clips.get(str(req, "id"));
        if (clip == null) {
            throw ApiError.bad(6002, "Invalid Offer Id");
        }
        clip.remove("clippedAt");
        clip.remove("cardId");
        return status("success");
    }

    synchronized JsonObject rate(User u, JsonObject req) {
        String id = str(req, "id"), upDown = str(req, "upDown");
        if (offer(id) == null) {
            throw ApiError.bad(6002, "Invalid Offer Id");
        }
        if ("up".equals(upDown) || "down".equals(upDown)) {
            u.ratings.put(id, upDown);
        } else {
            u.ratings.remove(id);
        }
        JsonObject counted = offerFor(u, offer(id));
        JsonObject out = new JsonObject();
        out.addProperty("id", id);
        out.addProperty("ratedUp", counted.get("ratedUp").getAsString());
        out.addProperty("ratedDown", counted.get("ratedDown").getAsString());
        return out;
    }

    synchronized JsonObject offerCode(User u, JsonObject req) {
        String id = str(req, "id");
        if (offer(id) == null) {
            throw ApiError.bad(6002, "Invalid Offer Id");
        }
        String code = u.offerCodes.computeIfAbsent(id, k -> String.format("%08d", random.nextInt(100000000)));
        JsonObject out = new JsonObject();
        out.addProperty("id", id);
        out.addProperty("offerCode", code);
        return out;
    }

    // ---- catalogue ----

    synchronized JsonObject timestamps() {
        return catalogue.getAsJsonObject("timestamps").deepCopy();
    }

    /** The catalogue of one type ("retailers", "categories", ...) changed: its timestamp moves on, as the app sees it. */
    public synchronized void touch(String type) {
        JsonObject timestamps = catalogue.getAsJsonObject("timestamps");
        timestamps.addProperty(type, Math.max(now(), timestamps.get(type).getAsLong() + 1));
    }

    synchronized JsonObject updateCheck() {
        return catalogue.getAsJsonObject("app").deepCopy();
    }

    synchronized JsonArray retailers(User u) {
        JsonArray a = new JsonArray();
        for (JsonElement r : catalogue.getAsJsonArray("retailers")) {
            a.add(retailerFor(u, r.getAsJsonObject()));
        }
        return a;
    }

    private JsonObject retailerFor(User u, JsonObject r) {
        JsonObject out = r.deepCopy();
        // The app lists retailers with hasCards as loyalty programs a card can be added for.
        out.addProperty("hasCards", !empty(str(r, "cardName")));
        out.addProperty("isFavorite", u != null && u.favourites.contains("retailer:" + str(r, "id")));
        return out;
    }

    synchronized JsonArray locations(JsonArray retailerIds) {
        JsonArray a = new JsonArray();
        for (JsonElement id : retailerIds) {
            JsonObject r = retailer(id.getAsString());
            if (r != null) {
                JsonObject o = new JsonObject();
                o.addProperty("id", str(r, "id"));
                o.add("locations", r.get("locations").deepCopy());
                a.add(o);
            }
        }
        return a;
    }

    synchronized JsonArray favourable(User u, String key, String type) {
        JsonArray a = new JsonArray();
        for (JsonElement e : catalogue.getAsJsonArray(key)) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            o.addProperty("isFavorite", u != null && u.favourites.contains(type + ":" + o.get("id").getAsString()));
            a.add(o);
        }
        return a;
    }

    synchronized JsonObject favourite(User u, JsonObject req) {
        String key = str(req, "itemType") + ":" + str(req, "itemId");
        if ("set".equals(str(req, "action"))) {
            u.favourites.add(key);
        } else {
            u.favourites.remove(key);
        }
        return status("success");
    }

    // ---- history and logs ----

    private void addHistory(User u, String itemType, String action, JsonObject offer, JsonObject card) {
        JsonObject h = new JsonObject();
        h.addProperty("id", "h" + ids.incrementAndGet());
        h.addProperty("timestamp", now());
        h.addProperty("itemType", itemType);
        h.addProperty("action", action);
        if (offer != null) {
            h.addProperty("title", str(offer, "title"));
            h.addProperty("imageUrl", str(offer, "imageUrl"));
            h.addProperty("shortDesc", str(offer, "shortDesc"));
            h.addProperty("currency", str(offer, "currency"));
            h.addProperty("offerId", str(offer, "id"));
            JsonObject reward = offer.getAsJsonObject("reward");
            h.addProperty("rewardType", str(reward, "type"));
            h.add("rewardValue", reward.get("value"));
        }
        if (card != null) {
            h.addProperty("title", offer == null ? str(card, "cardName") : str(offer, "title"));
            h.addProperty("cardId", str(card, "id"));
            h.addProperty("retailerName", str(card, "retailerName"));
        }
        u.history.add(h);
        u.historyChanged = now();
    }

    /** The full list, or null when nothing changed after ifModifiedSince (seconds). */
    synchronized JsonArray history(User u, Long ifModifiedSince) {
        if (ifModifiedSince != null && u.historyChanged <= ifModifiedSince) {
            return null;
        }
        JsonArray a = new JsonArray();
        u.history.forEach(a::add);
        return a;
    }

    synchronized JsonObject removeHistory(User u) {
        u.history.clear();
        u.historyChanged = now();
        return status("success");
    }

    synchronized JsonObject log(List<JsonObject> log, User u, JsonObject req) {
        JsonObject entry = req.deepCopy();
        entry.addProperty("userId", u == null ? null : u.id);
        entry.addProperty("receivedAt", now());
        log.add(entry);
        return status("success");
    }

    // ---- helpers ----

    private JsonObject offer(String id) {
        return find("offers", id);
    }

    private JsonObject retailer(String id) {
        return find("retailers", id);
    }

    private JsonObject find(String key, String id) {
        for (JsonElement e : catalogue.getAsJsonArray(key)) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static JsonObject status(String status) {
        JsonObject o = new JsonObject();
        o.add("status", new JsonPrimitive(status));
        return o;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static long parseLong(String s, long fallback) {
        try {
            return s == null ? fallback : (long) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private String token() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static String hash(String salt, String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
