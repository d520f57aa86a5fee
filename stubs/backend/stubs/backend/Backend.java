/*
 * Stand-in for the app's REST backend (PrineRixApi), which can't be had here: the endpoints and
 * their in-memory data, answering in the JSON shapes the app's entities parse. Countries and
 * currencies come from static-data.json. Times are epoch seconds throughout.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import stubs.backend.BackendStub.ApiError;
import stubs.backend.BackendStub.Part;
import stubs.backend.BackendStub.Req;

final class Backend {

    /** Radius of the average-price statistics around a point. */
    private static final double NEAR_KM = 5;
    /** The keys of the app's Setting; a new user has them all on. */
    private static final String[] SETTINGS = {"order_issue_refund_push", "parking_place_purchase_push",
            "prolong_rent_notification_push", "prolong_rent_renter_notification_push",
            "prolong_rent_owner_notification_push"};
    /** User fields taken from the request as they are and answered under the same names. */
    private static final String[] PROFILE = {"email", "first_name", "last_name", "phone", "license_plate",
            "company_number", "paypal_email", "credit_card_number"};

    static final class User {
        long id;
        String password;
        final Map<String, String> profile = new LinkedHashMap<>();
        JsonObject country;
        JsonObject currency;
        final JsonObject setting = new JsonObject();
        /** By provider: one linked login per provider. */
        final Map<String, Auth> auths = new LinkedHashMap<>();
    }

    static final class Auth {
        long id;
        String uid;
        String provider;
        String token;
    }

    static final class Place {
        long id;
        User owner;
        Double latitude;
        Double longitude;
        String address;
        String details;
        int width;
        int length;
        float dailyPrice;
        boolean charger;
        String photo;
        String currency;
        String country;
        final List<Slot> slots = new ArrayList<>();
    }

    /** An owner's offer: the place is bookable in [start, end) at price per hour. */
    static final class Slot {
        long id;
        long start;
        long end;
        float price;
    }

    static final class Order {
        long id;
        User renter;
        Place place;
        long start;
        long end;
        long bookedAt;
        long purchasedAt;
        float amount;
        String currency;
        String licensePlate;
        String phone;
        String paymentUid;
        String paymentId;
        String paymentProvider;
        final List<Issue> issues = new ArrayList<>();
    }

    static final class Issue {
        long id;
        Order order;
        double latitude;
        double longitude;
        String description;
        String licensePlate;
        String state;
        String answer;
        String photo;
    }

    private final JsonArray countries;
    private final JsonArray currencies;
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<Long, Place> places = new LinkedHashMap<>();
    private final Map<Long, Order> orders = new LinkedHashMap<>();
    private final Map<Long, Issue> issues = new LinkedHashMap<>();
    private final Map<String, Part> photos = new HashMap<>();
    /** One id sequence for every kind of record, so an id of the wrong kind is not found. */
    private long nextId = 1;

    Backend() {
        JsonObject data = loadStaticData();
        countries = data.getAsJsonArray("countries");
        currencies = data.getAsJsonArray("currencies");
    }

    /**
     * Reads static-data.json from the system property stubs.data, else next to this class on the
     * class path, else from the source tree relative to the working directory.
     */
    private static JsonObject loadStaticData() {
        String path = System.getProperty("stubs.data");
        try (InputStream in = path != null ? new FileInputStream(path) : openStaticData()) {
            return new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static InputStream openStaticData() throws IOException {
        InputStream in = Backend.class.getResourceAsStream("static-data.json");
        return in != null ? in : new FileInputStream("stubs/backend/stubs/backend/static-data.json");
    }

    synchronized Part photo(String name) {
        Part photo = photos.get(name);
        if (photo == null) {
            throw new ApiError(404, "No such photo");
        }
        return photo;
    }

    /** Answers one call; the result is serialized to JSON (null as "null"). */
    Object handle(Req r) {
        switch (r.key) {
            case "POST users":
                return register(r.json());
            case "POST login":
                return login(r.json());
            case "GET countries":
                return countries;
            case "GET currencies":
                return currencies;
            case "POST password_resets":
                return passwordReset(r.json());
            default:
                break;
        }
        User me = r.token == null ? null : tokens.get(r.token);
        if (me == null) {
            throw new ApiError(401, "Not authorized");
        }
        switch (r.key) {
            case "PUT users/me":
                return updateUser(r.json(), me, r.token);
            case "PUT users/me/settings":
                mergeSettings(me, r.json());
                return me.setting;
            case "PUT users/change_password":
                return changePassword(r, me);
            case "PUT authentications/link/*":
                return authJson(link(me, r.provider, r.json()));
            case "DELETE authentications/unlink/*":
                me.auths.remove(r.provider);
                return BackendStub.NO_CONTENT;
            case "GET parking_places":
                return placesList(r);
            case "POST parking_places": {
                Place p = new Place();
                p.owner = me;
                p.currency = str(me.currency, "code");
                p.country = str(me.country, "name");
                return savePlace(r, p);
            }
            case "GET parking_places/statistics":
                return statistics(r);
            case "GET parking_places/#": {
                Place p = place(r.id(0));
                Long start = r.longParam("search[start_at]");
                Long end = r.longParam("search[end_at]");
                return placeJson(p, start != null && end != null ? Math.max(0, price(p, start, end)) : 0, r.base);
            }
            case "PUT parking_places/#":
                return savePlace(r, own(r.id(0), me));
            case "DELETE parking_places/#": {
                Place p = own(r.id(0), me);
                places.remove(p.id);
                return placeJson(p, 0, r.base);
            }
            case "GET parking_places/#/time_slots": {
                List<Object> out = new ArrayList<>();
                for (Slot s : sorted(own(r.id(0), me).slots)) {
                    out.add(slotJson(s.id, s.start, s.end, s.price));
                }
                return out;
            }
            case "POST parking_places/#/time_slots": {
                Place p = own(r.id(0), me);
                Slot s = saveSlot(new Slot(), r.json());
                s.id = nextId++;
                p.slots.add(s);
                return slotJson(s.id, s.start, s.end, s.price);
            }
            case "PUT parking_places/#/time_slots/#": {
                Slot s = saveSlot(slot(own(r.id(0), me), r.id(1)), r.json());
                return slotJson(s.id, s.start, s.end, s.price);
            }
            case "DELETE parking_places/#/time_slots/#": {
                Place p = own(r.id(0), me);
                p.slots.remove(slot(p, r.id(1)));
                return BackendStub.NO_CONTENT;
            }
            case "GET parking_places/#/time_slots/available":
                return available(place(r.id(0)));
            case "POST orders":
                return createOrder(r, me);
            case "GET orders/#":
                return orderJson(order(r.id(0), me, true), r.base);
            case "PUT orders/#/purchase":
                return purchase(r, me);
            case "GET users/me/orders":
            case "GET users/me/sales": {
                boolean sales = r.key.endsWith("sales");
                List<Object> out = new ArrayList<>();
                for (Order o : orders.values()) {
                    if ((sales ? o.place.owner : o.renter) == me) {
                        out.add(orderJson(o, r.base));
                    }
                }
                return out;
            }
            case "POST orders/#/issues":
                return createIssue(r, me);
            case "GET issues/#":
                return issueJson(issue(r.id(0), me, false), r.base);
            case "PUT issues/#/accept":
            case "PUT issues/#/reject":
                return answerIssue(r, me);
            default:
                throw new ApiError(404, "Not found");
        }
    }

    // ---- users

    /** Body: {"user": {...}, "gcm_device": {...}}. A user signing up with a linked login may have no password. */
    private Object register(JsonObject body) {
        JsonObject fields = obj(body, "user");
        String email = str(fields, "email");
        if (email == null || !email.contains("@")) {
            throw new ApiError(422, "Email is invalid");
        }
        if (byEmail(email) != null) {
            throw new ApiError(422, "Email has already been taken");
        }
        JsonArray links = fields.has("new_authentications") && fields.get("new_authentications").isJsonArray()
                ? fields.getAsJsonArray("new_authentications") : new JsonArray();
        if (str(fields, "password") == null && links.size() == 0) {
            throw new ApiError(422, "Password can't be blank");
        }
        User user = new User();
        for (String key : SETTINGS) {
            user.setting.addProperty(key, true);
        }
        user.country = countries.get(0).getAsJsonObject();
        user.currency = currencies.get(0).getAsJsonObject();
        applyProfile(user, fields);
        for (JsonElement link : links) {
            link(user, str(link.getAsJsonObject(), "provider"), link.getAsJsonObject());
        }
        user.id = nextId++;
        users.put(user.id, user);
        return userJson(user, newToken(user));
    }

    /**
     * Body: {"user": {email, password}} or {"authentication": {uid, provider, token}}. A failed
     * login is 422, not 401: the JDK's HttpURLConnection drops the body of a 401 answer to a
     * request with a body, and the app shows that body's error text.
     */
    private Object login(JsonObject body) {
        JsonObject authentication = obj(body, "authentication");
        User user;
        if (str(authentication, "uid") != null) {
            String provider = str(authentication, "provider");
            user = byAuth(provider, str(authentication, "uid"));
            if (user == null) {
                throw new ApiError(422, "No account is linked to this " + provider + " login");
            }
            if (str(authentication, "token") != null) {
                user.auths.get(provider).token = str(authentication, "token");
            }
        } else {
            JsonObject fields = obj(body, "user");
            user = byEmail(str(fields, "email"));
            if (user == null || user.password == null || !user.password.equals(str(fields, "password"))) {
                throw new ApiError(422, "Invalid email or password");
            }
        }
        return userJson(user, newToken(user));
    }

    private Object updateUser(JsonObject body, User me, String token) {
        JsonObject fields = obj(body, "user");
        String email = str(fields, "email");
        if (email != null && (!email.contains("@") || byEmail(email) != null && byEmail(email) != me)) {
            throw new ApiError(422, email.contains("@") ? "Email has already been taken" : "Email is invalid");
        }
        applyProfile(me, fields);
        return userJson(me, token);
    }

    /** Takes the profile strings, password, country_id (or country.id), currency_code (or currency.code) and setting. */
    private void applyProfile(User user, JsonObject fields) {
        String countryId = str(fields, "country_id") != null ? str(fields, "country_id") : str(obj(fields, "country"), "id");
        String currencyCode = str(fields, "currency_code") != null ? str(fields, "currency_code") : str(obj(fields, "currency"), "code");
        JsonObject country = countryId == null ? user.country : find(countries, "id", countryId);
        JsonObject currency = currencyCode == null ? user.currency : find(currencies, "code", currencyCode);
        if (country == null || currency == null) {
            throw new ApiError(422, country == null ? "Unknown country " + countryId : "Unknown currency " + currencyCode);
        }
        user.country = country;
        user.currency = currency;
        for (String key : PROFILE) {
            if (str(fields, key) != null) {
                user.profile.put(key, str(fields, key));
            }
        }
        if (str(fields, "password") != null && !str(fields, "password").isEmpty()) {
            user.password = str(fields, "password");
        }
        if (obj(fields, "setting") != null) {
            mergeSettings(user, obj(fields, "setting"));
        }
    }

    private void mergeSettings(User user, JsonObject setting) {
        for (String key : SETTINGS) {
            if (setting.has(key) && !setting.get(key).isJsonNull()) {
                user.setting.addProperty(key, setting.get(key).getAsBoolean());
            }
        }
    }

    /** Form user[current_password], user[password]; every old token of the user stops working. */
    private Object changePassword(Req r, User me) {
        String password = r.param("user[password]");
        if (me.password != null && !me.password.equals(r.param("user[current_password]"))) {
            throw new ApiError(422, "Current password is wrong");
        }
        if (password == null) {
            throw new ApiError(422, "Password can't be blank");
        }
        me.password = password;
        tokens.values().removeIf(user -> user == me);
        Map<String, String> answer = new LinkedHashMap<>();
        answer.put("auth_token", newToken(me));
        return answer;
    }

    /** Body {"user": {"email": ...}}; the reset mail is only logged. */
    private Object passwordReset(JsonObject body) {
        String email = str(obj(body, "user"), "email");
        if (byEmail(email) == null) {
            throw new ApiError(404, "No account with email " + email);
        }
        System.out.println("Backend stub: password reset mail for " + email);
        return BackendStub.NO_CONTENT;
    }

    /** Links provider/uid to the user, replacing the user's earlier link of that provider. */
    private Auth link(User user, String provider, JsonObject fields) {
        String uid = str(fields, "uid");
        if (provider == null || uid == null) {
            throw new ApiError(422, "Provider and uid are required");
        }
        User holder = byAuth(provider, uid);
        if (holder != null && holder != user) {
            throw new ApiError(422, "This " + provider + " login is linked to another account");
        }
        Auth auth = new Auth();
        auth.id = nextId++;
        auth.provider = provider;
        auth.uid = uid;
        auth.token = str(fields, "token");
        user.auths.put(provider, auth);
        return auth;
    }

    private String newToken(User user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user);
        return token;
    }

    private User byEmail(String email) {
        for (User user : users.values()) {
            if (email != null && email.equalsIgnoreCase(user.profile.get("email"))) {
                return user;
            }
        }
        return null;
    }

    private User byAuth(String provider, String uid) {
        for (User user : users.values()) {
            Auth auth = user.auths.get(provider);
            if (auth != null && auth.uid.equals(uid)) {
                return user;
            }
        }
        return null;
    }

    // ---- parking places and time slots

    /** Multipart parking_place[...] parts; on update only the parts sent change. */
    private Object savePlace(Req r, Place p) {
        String value;
        if ((value = r.param("parking_place[latitude]")) != null) {
            p.latitude = Double.valueOf(value);
        }
        if ((value = r.param("parking_place[longitude]")) != null) {
            p.longitude = Double.valueOf(value);
        }
        if ((value = r.param("parking_place[width]")) != null) {
            p.width = Math.round(Float.parseFloat(value));
        }
        if ((value = r.param("parking_place[length]")) != null) {
            p.length = Math.round(Float.parseFloat(value));
        }
        if ((value = r.param("parking_place[daily_price]")) != null) {
            p.dailyPrice = Float.parseFloat(value);
        }
        if ((value = r.param("parking_place[has_electricity_charger]")) != null) {
            p.charger = "1".equals(value) || "true".equals(value);
        }
        if (r.params.containsKey("parking_place[address]")) {
            p.address = r.params.get("parking_place[address]");
        }
        if (r.params.containsKey("parking_place[details]")) {
            p.details = r.params.get("parking_place[details]");
        }
        if (p.latitude == null || p.longitude == null || p.address == null || p.address.trim().isEmpty()) {
            throw new ApiError(422, "Location and address are required");
        }
        Part photo = r.files.get("parking_place[photo]");
        if (photo != null) {
            p.photo = keepPhoto(photo);
        }
        if (p.id == 0) {
            p.id = nextId++;
            places.put(p.id, p);
        }
        return placeJson(p, 0, r.base);
    }

    /** search[user_id]: that user's places; search[start_at] and search[end_at]: places free for the whole window. */
    private Object placesList(Req r) {
        Long userId = r.longParam("search[user_id]");
        Long start = r.longParam("search[start_at]");
        Long end = r.longParam("search[end_at]");
        List<Object> out = new ArrayList<>();
        for (Place p : places.values()) {
            float price = start != null && end != null ? price(p, start, end) : 0;
            if ((userId == null || p.owner.id == userId) && price >= 0) {
                out.add(placeJson(p, price, r.base));
            }
        }
        return out;
    }

    /** Daily prices of the places within NEAR_KM of search[latitude]/search[longitude]; null when there are none. */
    private Object statistics(Req r) {
        Double latitude = r.doubleParam("search[latitude]");
        Double longitude = r.doubleParam("search[longitude]");
        if (latitude == null || longitude == null) {
            throw new ApiError(422, "Latitude and longitude are required");
        }
        float min = Float.MAX_VALUE, max = 0, sum = 0;
        int count = 0;
        for (Place p : places.values()) {
            if (p.dailyPrice > 0 && km(latitude, longitude, p.latitude, p.longitude) <= NEAR_KM) {
                min = Math.min(min, p.dailyPrice);
                max = Math.max(max, p.dailyPrice);
                sum += p.dailyPrice;
                count++;
            }
        }
        if (count == 0) {
            return null;
        }
        Map<String, Object> prices = new LinkedHashMap<>();
        prices.put("maximum", max);
        prices.put("minimum", min);
        prices.put("average", round2(sum / count));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("prices", prices);
        return answer;
    }

    /**
     * Price of [start, end) on the place, or -1 when some part of it is booked or not covered by a
     * time slot. Each hour costs the covering slot's price, or the daily price / 24 where the slot
     * has no price.
     */
    private float price(Place p, long start, long end) {
        if (end <= start) {
            return -1;
        }
        for (Order o : orders.values()) {
            if (o.place == p && o.start < end && start < o.end) {
                return -1;
            }
        }
        double sum = 0;
        for (long at = start; at < end; ) {
            Slot cover = null;
            for (Slot s : p.slots) {
                if (s.start <= at && at < s.end && (cover == null || s.end > cover.end)) {
                    cover = s;
                }
            }
            if (cover == null) {
                return -1;
            }
            long to = Math.min(end, cover.end);
            sum += (cover.price > 0 ? cover.price : p.dailyPrice / 24) * (to - at) / 3600.0;
            at = to;
        }
        return round2(sum);
    }

    /** The place's slots less the windows of its orders; a split slot keeps its id. */
    private Object available(Place p) {
        List<Object> out = new ArrayList<>();
        for (Slot s : sorted(p.slots)) {
            List<long[]> free = new ArrayList<>();
            free.add(new long[] {s.start, s.end});
            for (Order o : orders.values()) {
                if (o.place != p) {
                    continue;
                }
                List<long[]> rest = new ArrayList<>();
                for (long[] f : free) {
                    if (o.start > f[0]) {
                        rest.add(new long[] {f[0], Math.min(f[1], o.start)});
                    }
                    if (o.end < f[1]) {
                        rest.add(new long[] {Math.max(f[0], o.end), f[1]});
                    }
                }
                free = rest;
            }
            for (long[] f : free) {
                out.add(slotJson(s.id, f[0], f[1], s.price));
            }
        }
        return out;
    }

    /** Body {start_at, end_at, price}. */
    private Slot saveSlot(Slot s, JsonObject fields) {
        long start = lng(fields, "start_at");
        long end = lng(fields, "end_at");
        float price = fields.has("price") ? fields.get("price").getAsFloat() : 0;
        if (end <= start || price < 0) {
            throw new ApiError(422, end <= start ? "The end must be after the start" : "The price can't be negative");
        }
        s.start = start;
        s.end = end;
        s.price = price;
        return s;
    }

    private Place place(long id) {
        Place p = places.get(id);
        if (p == null) {
            throw new ApiError(404, "No such parking place");
        }
        return p;
    }

    private Place own(long id, User me) {
        Place p = place(id);
        if (p.owner != me) {
            throw new ApiError(403, "Not your parking place");
        }
        return p;
    }

    private Slot slot(Place p, long id) {
        for (Slot s : p.slots) {
            if (s.id == id) {
                return s;
            }
        }
        throw new ApiError(404, "No such time slot");
    }

    private static List<Slot> sorted(List<Slot> slots) {
        List<Slot> copy = new ArrayList<>(slots);
        copy.sort(Comparator.comparingLong(s -> s.start));
        return copy;
    }

    // ---- orders and issues

    /** Body: the app's Order with parking_place_id, start_at, end_at and optional license_plate, phone. */
    private Object createOrder(Req r, User me) {
        JsonObject fields = r.json();
        Place p = place(lng(fields, "parking_place_id"));
        long start = lng(fields, "start_at");
        long end = lng(fields, "end_at");
        float amount = price(p, start, end);
        if (amount < 0) {
            throw new ApiError(422, end <= start ? "The end must be after the start" : "The parking place is not free for this time");
        }
        Order o = new Order();
        o.id = nextId++;
        o.renter = me;
        o.place = p;
        o.start = start;
        o.end = end;
        o.bookedAt = now();
        o.amount = amount;
        o.currency = p.currency;
        o.licensePlate = str(fields, "license_plate") != null ? str(fields, "license_plate") : me.profile.get("license_plate");
        o.phone = str(fields, "phone") != null ? str(fields, "phone") : me.profile.get("phone");
        o.paymentUid = "PRX" + o.id + "-" + UUID.randomUUID().toString().substring(0, 8);
        orders.put(o.id, o);
        return orderJson(o, r.base);
    }

    /** Form payment_info[identifier], payment_info[provider]. Paying a paid order again changes nothing. */
    private Object purchase(Req r, User me) {
        Order o = order(r.id(0), me, false);
        if (o.purchasedAt == 0) {
            String identifier = r.param("payment_info[identifier]");
            if (identifier == null) {
                throw new ApiError(422, "Payment identifier is missing");
            }
            o.paymentId = identifier;
            o.paymentProvider = r.param("payment_info[provider]");
            o.purchasedAt = now();
        }
        return orderJson(o, r.base);
    }

    /** The renter, or with ownerToo also the place's owner, may see the order. */
    private Order order(long id, User me, boolean ownerToo) {
        Order o = orders.get(id);
        if (o == null) {
            throw new ApiError(404, "No such order");
        }
        if (o.renter != me && !(ownerToo && o.place.owner == me)) {
            throw new ApiError(403, "Not your order");
        }
        return o;
    }

    /** Multipart issue[description], issue[latitude], issue[longitude], issue[license_plate], issue[photo]. */
    private Object createIssue(Req r, User me) {
        Order o = order(r.id(0), me, false);
        String description = r.param("issue[description]");
        if (o.purchasedAt == 0 || description == null) {
            throw new ApiError(422, description == null ? "Description can't be blank" : "The booking is not paid");
        }
        Issue i = new Issue();
        i.id = nextId++;
        i.order = o;
        i.description = description;
        i.licensePlate = r.param("issue[license_plate]");
        i.latitude = r.doubleParam("issue[latitude]") != null ? r.doubleParam("issue[latitude]") : 0;
        i.longitude = r.doubleParam("issue[longitude]") != null ? r.doubleParam("issue[longitude]") : 0;
        Part photo = r.files.get("issue[photo]");
        i.photo = photo != null ? keepPhoto(photo) : null;
        i.state = "new";
        o.issues.add(i);
        issues.put(i.id, i);
        return issueJson(i, r.base);
    }

    /** The place's owner answers a new issue; rejecting needs issue[answer]. */
    private Object answerIssue(Req r, User me) {
        Issue i = issue(r.id(0), me, true);
        boolean reject = r.key.endsWith("reject");
        String answer = r.param("issue[answer]");
        if (!"new".equals(i.state)) {
            throw new ApiError(422, "The issue is already " + i.state);
        }
        if (reject && (answer == null || answer.trim().isEmpty())) {
            throw new ApiError(422, "An answer is required to reject an issue");
        }
        i.state = reject ? "rejected" : "accepted";
        i.answer = answer;
        return issueJson(i, r.base);
    }

    private Issue issue(long id, User me, boolean ownerOnly) {
        Issue i = issues.get(id);
        if (i == null) {
            throw new ApiError(404, "No such issue");
        }
        boolean owner = i.order.place.owner == me;
        if (ownerOnly ? !owner : !owner && i.order.renter != me) {
            throw new ApiError(403, "Not your issue");
        }
        return i;
    }

    private String keepPhoto(Part photo) {
        int dot = photo.filename.lastIndexOf('.');
        String name = nextId++ + (dot >= 0 ? photo.filename.substring(dot) : "");
        photos.put(name, photo);
        return name;
    }

    // ---- JSON answers

    /** With a token: the signed-in user as login answers it; without: the public part nested in places and orders. */
    private Map<String, Object> userJson(User user, String token) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", user.id);
        m.put("first_name", user.profile.get("first_name"));
        m.put("last_name", user.profile.get("last_name"));
        if (token != null) {
            m.put("auth_token", token);
            m.putAll(user.profile);
            m.put("country", user.country);
            m.put("currency", user.currency);
            List<Object> auths = new ArrayList<>();
            for (Auth auth : user.auths.values()) {
                auths.add(authJson(auth));
            }
            m.put("authentications", auths);
            m.put("setting", user.setting);
        }
        return m;
    }

    private static Map<String, Object> authJson(Auth auth) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", auth.id);
        m.put("uid", auth.uid);
        m.put("provider", auth.provider);
        m.put("token", auth.token);
        return m;
    }

    /** price: the cost of the asked window (0 without one); photo is always an object. */
    private Map<String, Object> placeJson(Place p, float price, String base) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", p.id);
        m.put("latitude", p.latitude);
        m.put("longitude", p.longitude);
        m.put("address", p.address);
        m.put("details", p.details);
        m.put("width", p.width);
        m.put("length", p.length);
        m.put("country", p.country);
        m.put("daily_price", p.dailyPrice);
        m.put("price", price);
        m.put("currency_code", p.currency);
        m.put("photo", photoJson(p.photo, base));
        m.put("user", userJson(p.owner, null));
        m.put("has_electricity_charger", p.charger);
        return m;
    }

    private static Map<String, Object> slotJson(long id, long start, long end, float price) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("start_at", start);
        m.put("end_at", end);
        m.put("price", price);
        return m;
    }

    /** user is the renter; the place's user is its owner; issues is always a list. */
    private Map<String, Object> orderJson(Order o, String base) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", o.id);
        m.put("user", userJson(o.renter, null));
        m.put("start_at", o.start);
        m.put("end_at", o.end);
        m.put("booked_at", o.bookedAt);
        m.put("purchased_at", o.purchasedAt);
        m.put("parking_place", placeJson(o.place, o.amount, base));
        m.put("parking_place_id", o.place.id);
        m.put("amount", o.amount);
        m.put("currency_code", o.currency);
        m.put("license_plate", o.licensePlate);
        m.put("phone", o.phone);
        m.put("payment_uid", o.paymentUid);
        List<Object> list = new ArrayList<>();
        for (Issue i : o.issues) {
            list.add(issueJson(i, base));
        }
        m.put("issues", list);
        return m;
    }

    private Map<String, Object> issueJson(Issue i, String base) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", i.id);
        m.put("order_id", i.order.id);
        m.put("license_plate", i.licensePlate);
        m.put("latitude", i.latitude);
        m.put("longitude", i.longitude);
        m.put("description", i.description);
        m.put("state", i.state);
        m.put("answer", i.answer);
        m.put("photo", photoJson(i.photo, base));
        return m;
    }

    private static Map<String, Object> photoJson(String name, String base) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("original", name != null ? base + "/photos/" + name : null);
        return m;
    }

    // ---- helpers

    private static String str(JsonObject o, String key) {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? null : o.get(key).getAsString();
    }

    private static JsonObject obj(JsonObject o, String key) {
        return o == null || !o.has(key) || !o.get(key).isJsonObject() ? null : o.getAsJsonObject(key);
    }

    private static long lng(JsonObject o, String key) {
        return str(o, key) == null ? 0 : o.get(key).getAsLong();
    }

    private static JsonObject find(JsonArray array, String key, String value) {
        for (JsonElement e : array) {
            if (value.equalsIgnoreCase(str(e.getAsJsonObject(), key))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static float round2(double value) {
        return Math.round(value * 100) / 100f;
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }
}
