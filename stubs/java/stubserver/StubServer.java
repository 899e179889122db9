/*
 * Stand-in for the app's REST API server: the backend behind every interface in
 * life.z_turn.app.service (SMS login, users, events and joining them, sign-in and evaluation,
 * gifts and orders, coin balance and records, rankings, addresses, feedback, upload tokens).
 * It also stands in for the outside services the app's stand-ins send to:
 *   - the Qiniu file store (POST /qiniu/upload, multipart/form-data; the kept files are served
 *     back from /files/KEY), which for x:uploadType 1 makes the file the user's avatar;
 *   - the image host of the seeded events, gifts and avatars (/img/NAME.png, solid-colour PNGs
 *     drawn here at run time);
 *   - the im.fir.sdk crash-report and version service, mounted at /fir/ (FirService).
 * Its state lives in memory, seeded from stubs/resources/stubserver/seed.json, and every answer
 * is computed from that state and the request. Error answers of the API are a non-2xx status with
 * {"code": N, "error": "..."}, using the codes the app's handleError methods switch on. Dates are
 * written as "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", the format RetrofitManager's Gson reads.
 *
 * Start it on its own with main (port from args[0], default 8765; prints its base URL) or
 * in-process with start(port) (0 = any free port) and stop(). SMS codes are "delivered" by
 * printing them to System.out.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class StubServer {

    private static final int DEFAULT_PORT = 8765;
    private static final long SMS_INTERVAL_MS = 60 * 1000L;
    private static final long UPLOAD_TOKEN_TTL_MS = 60 * 60 * 1000L;
    private static final long HOUR_MS = 60 * 60 * 1000L;
    private static final int DEFAULT_PAGE_SIZE = 15;
    private static final int MAX_PAGE_SIZE = 100;
    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
    private static final TimeZone ZONE = TimeZone.getTimeZone("GMT+08:00");
    private static final Pattern PHONE = Pattern.compile("1\\d{10}");
    private static final Pattern TRAILING_NUMBER = Pattern.compile("(\\d+)\\D*$");

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final FirService mFirService;
    private final String mBaseUrl;
    private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom mRandom = new SecureRandom();
    private final Object mLock = new Object();

    // Settings from the seed.
    private int mNewUserBonus;
    private String mNewUserBonusText;
    private String mDefaultAvatar;
    private int mMaxUsernameLength;

    // State. Every map is guarded by mLock.
    private final Map<String, ImageSpec> mImages = new HashMap<>();
    private final Map<String, byte[]> mImageCache = new HashMap<>();
    private final Map<Integer, User> mUsers = new LinkedHashMap<>();
    private final Map<String, Integer> mSessions = new HashMap<>();
    private final Map<String, SmsCode> mSmsCodes = new HashMap<>();
    /** Upload token to the time it expires (ms). */
    private final Map<String, Long> mUploadTokens = new HashMap<>();
    private final Map<String, Part> mFiles = new HashMap<>();
    private final Map<Integer, Event> mEvents = new LinkedHashMap<>();
    private final Map<Integer, Gift> mGifts = new LinkedHashMap<>();
    private final Map<Integer, Order> mOrders = new LinkedHashMap<>();
    private final Map<Integer, Address> mAddresses = new LinkedHashMap<>();
    private final Map<Integer, JoinedRecord> mJoinedRecords = new LinkedHashMap<>();
    private final Map<Integer, Attendance> mAttendances = new LinkedHashMap<>();
    private final Map<Integer, Evaluation> mEvaluations = new LinkedHashMap<>();
    private final Map<Integer, CoinRecord> mCoinRecords = new LinkedHashMap<>();
    private final List<String> mFeedbacks = new ArrayList<>();
    private final Set<String> mUsedPayOrderIds = new HashSet<>();
    private int mNextUserId = 1;
    private int mNextEventId = 1;
    private int mNextGiftId = 1;
    private int mNextOrderId = 1;
    private int mNextAddressId = 1;
    private int mNextJoinedRecordId = 1;
    private int mNextAttendanceId = 1;
    private int mNextEvaluationId = 1;
    private int mNextCoinRecordId = 1;

    private StubServer(HttpServer server) {
        mServer = server;
        mBaseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        loadSeed();
        mFirService = new FirService();
        mExecutor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stubserver");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(mExecutor);
        server.createContext("/", this::handleApi);
        server.createContext("/qiniu/upload", this::handleUpload);
        server.createContext("/files/", this::handleFile);
        server.createContext("/img/", this::handleImage);
        server.createContext("/fir/", mFirService);
    }

    /**
     * Starts a server bound to 127.0.0.1 on the given port (0 = any free port).
     */
    public static StubServer start(int port) {
        try {
            HttpServer server = HttpServer.create(
                    new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            StubServer stubServer = new StubServer(server);
            server.start();
            return stubServer;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StubServer server = start(port);
        System.out.println("stub server listening at " + server.getBaseUrl());
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /**
     * @return "http://127.0.0.1:PORT/"
     */
    public String getBaseUrl() {
        return mBaseUrl;
    }

    public FirService getFirService() {
        return mFirService;
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    // ---------------------------------------------------------------- for tests

    /**
     * @return the last SMS code made for this number (also printed to the log), or null
     */
    public String lastSmsCode(String mobilePhoneNumber) {
        synchronized (mLock) {
            SmsCode sms = mSmsCodes.get(mobilePhoneNumber);
            return sms == null ? null : sms.mCode;
        }
    }

    /**
     * @return the coin balance of the user with this number, or -1 when there is no such user
     */
    public int balanceOf(String mobilePhoneNumber) {
        synchronized (mLock) {
            User user = findUserByPhone(mobilePhoneNumber);
            return user == null ? -1 : user.mBalance;
        }
    }

    /**
     * @return "score content" of the user's evaluation of the event, or null when there is none
     */
    public String evaluationOf(int userId, int eventId) {
        synchronized (mLock) {
            Evaluation evaluation = findEvaluation(userId, eventId);
            return evaluation == null ? null : evaluation.mScore + " " + evaluation.mContent;
        }
    }

    /**
     * @return the contents of the feedback received so far, oldest first
     */
    public List<String> feedbackContents() {
        synchronized (mLock) {
            return new ArrayList<>(mFeedbacks);
        }
    }

    /**
     * Test hook for the event list: drops the events past the first count (0 leaves none), or adds
     * copies of the first event under new ids until there are count, so a list can run past a page.
     */
    public void setEventCountForTest(int count) {
        synchronized (mLock) {
            List<Event> events = eventsById();
            for (int i = count; i < events.size(); i++) {
                mEvents.remove(events.get(i).mId);
            }
            Event first = events.get(0);
            for (int i = events.size(); i < count; i++) {
                Event event = new Event();
                event.mId = mNextEventId++;
                event.mUserId = first.mUserId;
                event.mTitle = first.mTitle + " " + event.mId;
                event.mTag = first.mTag;
                event.mImages = first.mImages;
                event.mBasicInformation = first.mBasicInformation;
                event.mIntroduce = first.mIntroduce;
                event.mNotice = first.mNotice;
                event.mMaxTotal = first.mMaxTotal;
                event.mStartTime = first.mStartTime;
                event.mOrganizers = first.mOrganizers;
                event.mSponsors = first.mSponsors;
                mEvents.put(event.mId, event);
            }
        }
    }

    // ---------------------------------------------------------------- seed

    private void loadSeed() {
        InputStream in = StubServer.class.getResourceAsStream("/stubserver/seed.json");
        if (in == null) {
            throw new IllegalStateException("stubserver/seed.json is not on the class path");
        }
        JsonObject seed;
        try {
            seed = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
        long now = System.currentTimeMillis();

        JsonObject settings = seed.getAsJsonObject("settings");
        mNewUserBonus = settings.get("newUserBonus").getAsInt();
        mNewUserBonusText = settings.get("newUserBonusText").getAsString();
        mDefaultAvatar = imageRef(str(settings, "defaultAvatar"));
        mMaxUsernameLength = settings.get("maxUsernameLength").getAsInt();

        for (Map.Entry<String, JsonElement> entry : seed.getAsJsonObject("images").entrySet()) {
            JsonObject spec = entry.getValue().getAsJsonObject();
            mImages.put(entry.getKey(), new ImageSpec(spec.get("w").getAsInt(), spec.get("h").getAsInt(),
                    Integer.parseInt(spec.get("color").getAsString().substring(1), 16)));
        }

        List<Object[]> seededRecords = new ArrayList<>();
        for (JsonElement element : seed.getAsJsonArray("users")) {
            JsonObject o = element.getAsJsonObject();
            User user = new User();
            user.mId = o.get("id").getAsInt();
            user.mPhone = str(o, "mobilePhoneNumber");
            user.mUsername = str(o, "username");
            user.mAvatar = imageRef(str(o, "avatar"));
            user.mGenderId = intOf(o, "genderId", 0);
            user.mCharacterId = intOf(o, "characterId", 0);
            String birthday = str(o, "birthday");
            user.mBirthday = birthday == null ? null : parseDate(birthday, "yyyy-MM-dd");
            mUsers.put(user.mId, user);
            mNextUserId = Math.max(mNextUserId, user.mId + 1);
            for (JsonElement r : o.getAsJsonArray("coinRecords")) {
                seededRecords.add(new Object[]{user, r.getAsJsonObject()});
            }
        }
        // Balances are replayed from the records, oldest first.
        Collections.sort(seededRecords, (a, b) -> Long.compare(
                ((JsonObject) b[1]).get("hoursAgo").getAsLong(), ((JsonObject) a[1]).get("hoursAgo").getAsLong()));
        for (Object[] pair : seededRecords) {
            JsonObject r = (JsonObject) pair[1];
            CoinRecord record = addCoinRecord((User) pair[0], r.get("type").getAsInt(), r.get("points").getAsInt(),
                    str(r, "description"), false);
            record.mCreatedAt = hoursAgo(now, r);
        }

        for (JsonElement element : seed.getAsJsonArray("addresses")) {
            JsonObject o = element.getAsJsonObject();
            Address address = new Address();
            address.mId = o.get("id").getAsInt();
            address.mUserId = o.get("userId").getAsInt();
            address.mConsignee = str(o, "consignee");
            address.mPhone = str(o, "phone");
            address.mAddress = str(o, "address");
            address.mIsDefault = intOf(o, "isDefault", 0);
            mAddresses.put(address.mId, address);
            mNextAddressId = Math.max(mNextAddressId, address.mId + 1);
        }

        for (JsonElement element : seed.getAsJsonArray("events")) {
            JsonObject o = element.getAsJsonObject();
            Event event = new Event();
            event.mId = o.get("id").getAsInt();
            event.mTitle = str(o, "title");
            event.mTag = str(o, "tag");
            event.mUserId = o.get("userId").getAsInt();
            event.mImages = imageRefs(o.getAsJsonArray("images"));
            event.mBasicInformation = str(o, "basicInformation");
            event.mIntroduce = str(o, "introduce");
            event.mNotice = str(o, "notice");
            event.mStatusType = intOf(o, "statusType", 0);
            event.mRewardType = intOf(o, "rewardType", 0);
            event.mPoints = intOf(o, "points", 0);
            event.mPointType = intOf(o, "pointType", 0);
            event.mMaxTotal = intOf(o, "maxTotal", 0);
            event.mStartTime = new Date(now + o.get("startInHours").getAsLong() * HOUR_MS);
            event.mOrganizers = parties(o.getAsJsonArray("organizers"));
            event.mSponsors = parties(o.getAsJsonArray("sponsors"));
            mEvents.put(event.mId, event);
            mNextEventId = Math.max(mNextEventId, event.mId + 1);
        }

        for (JsonElement element : seed.getAsJsonArray("joinedRecords")) {
            JsonObject o = element.getAsJsonObject();
            JoinedRecord record = new JoinedRecord();
            record.mId = o.get("id").getAsInt();
            record.mUserId = o.get("userId").getAsInt();
            record.mEventId = o.get("eventId").getAsInt();
            record.mJoinedStatusType = intOf(o, "joinedStatusType", 0);
            record.mPaidPoints = intOf(o, "paidPoints", 0);
            record.mPointType = mEvents.get(record.mEventId).mPointType;
            record.mCreatedAt = hoursAgo(now, o);
            mJoinedRecords.put(record.mId, record);
            mNextJoinedRecordId = Math.max(mNextJoinedRecordId, record.mId + 1);
        }

        for (JsonElement element : seed.getAsJsonArray("attendanceRecords")) {
            JsonObject o = element.getAsJsonObject();
            Attendance attendance = new Attendance();
            attendance.mId = o.get("id").getAsInt();
            attendance.mUserId = o.get("userId").getAsInt();
            attendance.mEventId = o.get("eventId").getAsInt();
            attendance.mCreatedAt = hoursAgo(now, o);
            mAttendances.put(attendance.mId, attendance);
            mNextAttendanceId = Math.max(mNextAttendanceId, attendance.mId + 1);
        }

        for (JsonElement element : seed.getAsJsonArray("gifts")) {
            JsonObject o = element.getAsJsonObject();
            Gift gift = new Gift();
            gift.mId = o.get("id").getAsInt();
            gift.mName = str(o, "name");
            gift.mTag = str(o, "tag");
            gift.mPriceType = intOf(o, "priceType", 0);
            gift.mPrice = intOf(o, "price", 0);
            gift.mInventory = intOf(o, "inventory", 0);
            gift.mStatusType = intOf(o, "statusType", 0);
            gift.mImages = imageRefs(o.getAsJsonArray("images"));
            gift.mBasicInformation = str(o, "basicInformation");
            gift.mIntroduce = str(o, "introduce");
            gift.mNotice = str(o, "notice");
            JsonElement seller = o.get("seller");
            if (seller != null && !seller.isJsonNull()) {
                gift.mSeller = party(seller.getAsJsonObject());
            }
            mGifts.put(gift.mId, gift);
            mNextGiftId = Math.max(mNextGiftId, gift.mId + 1);
        }

        for (JsonElement element : seed.getAsJsonArray("orders")) {
            JsonObject o = element.getAsJsonObject();
            Order order = new Order();
            order.mId = o.get("id").getAsInt();
            order.mUserId = o.get("userId").getAsInt();
            order.mGift = mGifts.get(o.get("giftId").getAsInt());
            order.mQuantity = o.get("quantity").getAsInt();
            order.mMessage = str(o, "message");
            order.mAddress = mAddresses.get(o.get("addressId").getAsInt()).copy();
            order.mStatusType = intOf(o, "statusType", 0);
            order.mCreatedAt = hoursAgo(now, o);
            mOrders.put(order.mId, order);
            mNextOrderId = Math.max(mNextOrderId, order.mId + 1);
        }
    }

    private static Date hoursAgo(long now, JsonObject o) {
        return new Date(now - o.get("hoursAgo").getAsLong() * HOUR_MS);
    }

    private static String imageRef(String name) {
        return name == null ? null : "img/" + name + ".png";
    }

    private static List<String> imageRefs(JsonArray names) {
        List<String> refs = new ArrayList<>();
        for (JsonElement name : names) {
            refs.add(imageRef(name.getAsString()));
        }
        return refs;
    }

    private static List<Party> parties(JsonArray array) {
        List<Party> list = new ArrayList<>();
        for (JsonElement element : array) {
            list.add(party(element.getAsJsonObject()));
        }
        return list;
    }

    private static Party party(JsonObject o) {
        Party party = new Party();
        party.mUsername = str(o, "username");
        party.mAvatar = imageRef(str(o, "avatar"));
        return party;
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handleApi(HttpExchange exchange) throws IOException {
        try {
            Reply reply;
            try {
                Request request = new Request(exchange);
                synchronized (mLock) {
                    reply = route(request);
                }
            } catch (ApiError e) {
                reply = error(e.mStatus, e.mCode, e.getMessage());
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = error(500, 500, "服务器内部错误：" + e);
            }
            sendJson(exchange, reply.mStatus, reply.mBody);
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private void sendJson(HttpExchange exchange, int status, JsonElement body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", mGson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /** Decodes %XX escapes of a path segment ("+" stays "+"). */
    private static String decodePathSegment(String segment) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < segment.length()) {
            char c = segment.charAt(i);
            if (c == '%' && isHex(segment, i + 1) && isHex(segment, i + 2)) {
                out.write(Integer.parseInt(segment.substring(i + 1, i + 3), 16));
                i += 3;
            } else {
                int end = segment.indexOf('%', i + 1);
                if (end < 0) {
                    end = segment.length();
                }
                byte[] bytes = segment.substring(i, end).getBytes(StandardCharsets.UTF_8);
                out.write(bytes, 0, bytes.length);
                i = end;
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isHex(String text, int index) {
        return index < text.length() && Character.digit(text.charAt(index), 16) >= 0;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return query;
        }
        try {
            for (String pair : rawQuery.split("&")) {
                int index = pair.indexOf('=');
                String name = index < 0 ? pair : pair.substring(0, index);
                String value = index < 0 ? "" : pair.substring(index + 1);
                query.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return query;
    }

    /** One API request, read whole before the state lock is taken. */
    private final class Request {
        final String mMethod;
        final String[] mSegments;
        final Map<String, String> mQuery;
        final String mAuthorization;
        final byte[] mBody;
        private JsonObject mJson;

        Request(HttpExchange exchange) throws IOException {
            mMethod = exchange.getRequestMethod().toUpperCase(Locale.US);
            List<String> segments = new ArrayList<>();
            for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
                if (!segment.isEmpty()) {
                    segments.add(decodePathSegment(segment));
                }
            }
            mSegments = segments.toArray(new String[segments.size()]);
            mQuery = parseQuery(exchange.getRequestURI().getRawQuery());
            mAuthorization = exchange.getRequestHeaders().getFirst("Authorization");
            mBody = readAll(exchange.getRequestBody());
        }

        String path() {
            return "/" + String.join("/", mSegments);
        }

        String query(String name) {
            return mQuery.get(name);
        }

        boolean hasQuery(String name) {
            return mQuery.containsKey(name);
        }

        int intQuery(String name, int defaultValue) {
            String value = mQuery.get(name);
            if (value == null || value.isEmpty()) {
                return defaultValue;
            }
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                throw new ApiError(400, 124, "参数 " + name + " 不是整数");
            }
        }

        JsonObject json() {
            if (mJson == null) {
                String text = new String(mBody, StandardCharsets.UTF_8).trim();
                if (text.isEmpty()) {
                    mJson = new JsonObject();
                } else {
                    try {
                        JsonElement element = new JsonParser().parse(text);
                        if (!element.isJsonObject()) {
                            throw new ApiError(400, 124, "请求体不是 JSON 对象");
                        }
                        mJson = element.getAsJsonObject();
                    } catch (com.google.gson.JsonParseException e) {
                        throw new ApiError(400, 124, "请求体不是合法的 JSON");
                    }
                }
            }
            return mJson;
        }
    }

    private static final class Reply {
        final int mStatus;
        final JsonElement mBody;

        Reply(int status, JsonElement body) {
            mStatus = status;
            mBody = body;
        }
    }

    private static final class ApiError extends RuntimeException {
        final int mStatus;
        final int mCode;

        ApiError(int status, int code, String message) {
            super(message);
            mStatus = status;
            mCode = code;
        }
    }

    private static Reply ok(JsonElement body) {
        return new Reply(200, body);
    }

    private static Reply created(int id) {
        JsonObject body = new JsonObject();
        body.addProperty("id", id);
        return new Reply(201, body);
    }

    private static Reply updated(int id) {
        JsonObject body = new JsonObject();
        body.addProperty("id", id);
        return new Reply(200, body);
    }

    /** A success answer read as ErrorEntity by the app. */
    private static Reply done(int status, String message) {
        return error(status, 0, message);
    }

    private static Reply error(int status, int code, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("error", message);
        return new Reply(status, body);
    }

    private static JsonObject results(JsonArray array) {
        JsonObject body = new JsonObject();
        body.add("results", array);
        return body;
    }

    // ---------------------------------------------------------------- routing

    private Reply route(Request r) {
        String[] s = r.mSegments;
        if (s.length == 1) {
            switch (s[0]) {
                case "requestLoginSmsCode":
                    method(r, "POST");
                    return requestLoginSmsCode(r);
                case "loginByMobilePhone":
                    method(r, "GET");
                    return loginByMobilePhone(r);
                case "logout":
                    method(r, "POST");
                    return logout(r);
                case "events":
                    method(r, "GET");
                    return fetchEvents(r);
                case "gifts":
                    method(r, "GET");
                    return fetchGifts();
                case "rankings":
                    method(r, "GET");
                    return r.hasQuery("userId") ? fetchRankingByUserId(r) : fetchRankings();
                case "feedback":
                    method(r, "POST");
                    return createFeedback(r);
                case "requestUploadToken":
                    method(r, "GET");
                    return requestUploadToken(r);
                default:
                    break;
            }
        } else if (s.length == 2 && "events".equals(s[0])) {
            method(r, "GET");
            return fetchEventById(id(r, s[1]));
        } else if (s.length == 2 && "gifts".equals(s[0])) {
            method(r, "GET");
            return fetchGiftById(r, id(r, s[1]));
        } else if (s.length >= 2 && "users".equals(s[0])) {
            return routeUser(r, s);
        }
        throw notFound(r);
    }

    private Reply routeUser(Request r, String[] s) {
        if (s.length == 2 && "me".equals(s[1])) {
            method(r, "GET");
            return me(r);
        }
        int userId = id(r, s[1]);
        if (s.length == 2) {
            if ("GET".equals(r.mMethod)) {
                return fetchUser(r, userId);
            }
            method(r, "PUT");
            return updateUser(r, userId);
        }
        String resource = s[2];
        if (s.length == 3) {
            switch (resource) {
                case "addresses":
                    if ("GET".equals(r.mMethod)) {
                        return findAddresses(r, userId);
                    }
                    method(r, "POST");
                    return createAddress(r, userId);
                case "attendanceRecords":
                    method(r, "GET");
                    return findAttendanceRecords(r, userId);
                case "orders":
                    if ("GET".equals(r.mMethod)) {
                        return fetchOrders(r, userId);
                    }
                    method(r, "POST");
                    return createOrder(r, userId);
                case "pointRecords":
                    method(r, "GET");
                    return fetchCoinRecords(r, userId);
                case "getUserBalance":
                    method(r, "GET");
                    return getUserBalance(r, userId);
                case "joinedRecords":
                    method(r, "GET");
                    return r.hasQuery("eventId") ? fetchJoinStatus(r, userId) : fetchJoinedRecords(r, userId);
                case "publishedRecords":
                    method(r, "GET");
                    return fetchPublishedRecords(r, userId);
                default:
                    break;
            }
        } else if (s.length == 4) {
            switch (resource) {
                case "addresses":
                    if ("DELETE".equals(r.mMethod)) {
                        return deleteAddress(r, userId, id(r, s[3]));
                    }
                    method(r, "PUT");
                    return updateAddress(r, userId, id(r, s[3]));
                case "attendance":
                    method(r, "POST");
                    return eventSignIn(r, userId, s[3]);
                case "orders":
                    if ("GET".equals(r.mMethod)) {
                        return fetchOrderById(r, userId, id(r, s[3]));
                    }
                    method(r, "PUT");
                    return updateOrder(r, userId, id(r, s[3]));
                case "deposit":
                    method(r, "POST");
                    return deposit(r, userId, number(s[3]));
                case "joinedRecords":
                    method(r, "PUT");
                    return cancelJoined(r, userId, id(r, s[3]));
                default:
                    break;
            }
        } else if (s.length == 5) {
            if ("evaluation".equals(resource) && "events".equals(s[3])) {
                method(r, "POST");
                return evaluateEvent(r, userId, id(r, s[4]));
            } else if ("payment".equals(resource) && "orders".equals(s[3])) {
                method(r, "POST");
                return payment(r, userId, id(r, s[4]));
            } else if ("present".equals(resource)) {
                method(r, "POST");
                return present(r, userId, s[3], number(s[4]));
            } else if ("participation".equals(resource) && "events".equals(s[3])) {
                method(r, "POST");
                return createJoinedRecord(r, userId, id(r, s[4]));
            }
        }
        throw notFound(r);
    }

    private static void method(Request r, String expected) {
        if (!expected.equals(r.mMethod)) {
            throw new ApiError(405, 405, r.mMethod + " " + r.path() + " 不支持");
        }
    }

    private static ApiError notFound(Request r) {
        return new ApiError(404, 404, "没有这个接口：" + r.mMethod + " " + r.path());
    }

    /** A numeric path segment naming a resource; anything else names no resource. */
    private static int id(Request r, String segment) {
        try {
            return Integer.parseInt(segment);
        } catch (NumberFormatException e) {
            throw notFound(r);
        }
    }

    private static int number(String segment) {
        try {
            return Integer.parseInt(segment);
        } catch (NumberFormatException e) {
            throw new ApiError(400, 124, segment + " 不是整数");
        }
    }

    // ---------------------------------------------------------------- sessions

    /** The user of the session named by the Authorization header, or 103. */
    private User sessionUser(Request r) {
        Integer userId = r.mAuthorization == null ? null : mSessions.get(r.mAuthorization);
        User user = userId == null ? null : mUsers.get(userId);
        if (user == null) {
            throw new ApiError(401, 103, "未登录或登录已失效");
        }
        return user;
    }

    /** sessionUser, who must also be the user named in the path. */
    private User owner(Request r, int pathUserId) {
        User user = sessionUser(r);
        if (user.mId != pathUserId) {
            throw new ApiError(403, 103, "无权操作其他用户的数据");
        }
        return user;
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        mRandom.nextBytes(bytes);
        return hex(bytes);
    }

    private static void checkPhone(String phone) {
        if (phone == null || phone.isEmpty()) {
            throw new ApiError(400, 134, "手机号为空");
        }
        if (!PHONE.matcher(phone).matches()) {
            throw new ApiError(400, 133, "手机号不正确或不属于中国大陆");
        }
    }

    private Reply requestLoginSmsCode(Request r) {
        String phone = r.query("mobilePhoneNumber");
        checkPhone(phone);
        long now = System.currentTimeMillis();
        SmsCode last = mSmsCodes.get(phone);
        if (last != null && now - last.mSentAt < SMS_INTERVAL_MS) {
            throw new ApiError(429, 136, "请求验证码过于频繁，请60秒后再试");
        }
        SmsCode sms = new SmsCode();
        sms.mCode = String.format(Locale.US, "%06d", mRandom.nextInt(1000000));
        sms.mSentAt = now;
        mSmsCodes.put(phone, sms);
        System.out.println("[stubserver] SMS to " + phone + ": 您的登录验证码是 " + sms.mCode);
        return done(200, "验证码已发送");
    }

    private Reply loginByMobilePhone(Request r) {
        String phone = r.query("mobilePhoneNumber");
        String code = r.query("code");
        checkPhone(phone);
        SmsCode sms = mSmsCodes.get(phone);
        if (sms == null || sms.mUsed || code == null || !sms.mCode.equals(code.trim())) {
            throw new ApiError(400, 102, "验证码错误");
        }
        sms.mUsed = true;
        User user = findUserByPhone(phone);
        if (user == null) {
            user = new User();
            user.mId = mNextUserId++;
            user.mPhone = phone;
            user.mUsername = "用户" + phone.substring(phone.length() - 4);
            user.mAvatar = mDefaultAvatar;
            mUsers.put(user.mId, user);
            if (mNewUserBonus > 0) {
                addCoinRecord(user, 1, mNewUserBonus, mNewUserBonusText, false);
            }
        }
        String token = newToken();
        mSessions.put(token, user.mId);
        JsonObject body = new JsonObject();
        body.addProperty("id", user.mId);
        body.addProperty("sessionToken", token);
        body.addProperty("username", user.mUsername);
        body.addProperty("avatarUrl", url(user.mAvatar));
        body.addProperty("mobilePhoneNumber", user.mPhone);
        return ok(body);
    }

    private Reply logout(Request r) {
        sessionUser(r);
        mSessions.remove(r.mAuthorization);
        return done(200, "已退出登录");
    }

    // ---------------------------------------------------------------- users

    private User findUserByPhone(String phone) {
        for (User user : mUsers.values()) {
            if (user.mPhone.equals(phone)) {
                return user;
            }
        }
        return null;
    }

    /** A name to show others: the username, or the number with its middle hidden. */
    private static String displayName(User user) {
        if (user.mUsername != null && !user.mUsername.trim().isEmpty()) {
            return user.mUsername;
        }
        return user.mPhone.substring(0, 3) + "****" + user.mPhone.substring(7);
    }

    private JsonObject userJson(User user, boolean own) {
        JsonObject o = new JsonObject();
        o.addProperty("id", user.mId);
        o.addProperty("username", user.mUsername);
        o.addProperty("avatarUrl", url(user.mAvatar));
        if (own) {
            o.addProperty("mobilePhoneNumber", user.mPhone);
        }
        o.addProperty("genderId", user.mGenderId);
        o.addProperty("characterId", user.mCharacterId);
        o.addProperty("birthday", date(user.mBirthday));
        return o;
    }

    private Reply me(Request r) {
        return ok(userJson(sessionUser(r), true));
    }

    private Reply fetchUser(Request r, int userId) {
        User me = sessionUser(r);
        User user = mUsers.get(userId);
        if (user == null) {
            throw new ApiError(404, 122, "用户不存在");
        }
        return ok(userJson(user, user == me));
    }

    /** Changes only the fields the body carries; a 0 gender or character means "not sent". */
    private Reply updateUser(Request r, int userId) {
        User user = owner(r, userId);
        JsonObject b = r.json();
        String username = str(b, "username");
        if (b.has("username") && (username == null || username.trim().isEmpty()
                || username.length() > mMaxUsernameLength)) {
            throw new ApiError(400, 131, "昵称不能为空且不能超过" + mMaxUsernameLength + "个字");
        }
        String birthdayText = str(b, "birthday");
        Date birthday = birthdayText == null ? null : parseDate(birthdayText, DATE_PATTERN);
        Integer genderId = optInt(b, "genderId");
        Integer characterId = optInt(b, "characterId");
        if (username != null) {
            user.mUsername = username;
        }
        if (genderId != null && genderId != 0) {
            user.mGenderId = genderId;
        }
        if (characterId != null && characterId != 0) {
            user.mCharacterId = characterId;
        }
        if (birthday != null) {
            user.mBirthday = birthday;
        }
        return updated(user.mId);
    }

    // ---------------------------------------------------------------- events

    private int joinedNum(Event event) {
        int count = 0;
        for (JoinedRecord record : mJoinedRecords.values()) {
            if (record.mEventId == event.mId && record.mJoinedStatusType == 0) {
                count++;
            }
        }
        return count;
    }

    private JsonObject simpleEventJson(Event event) {
        User publisher = mUsers.get(event.mUserId);
        JsonObject o = new JsonObject();
        o.addProperty("id", event.mId);
        o.addProperty("title", event.mTitle);
        o.addProperty("tag", event.mTag);
        o.addProperty("imgUrl", event.mImages.isEmpty() ? null : url(event.mImages.get(0)));
        o.addProperty("avatarUrl", publisher == null ? null : url(publisher.mAvatar));
        o.addProperty("statusType", event.mStatusType);
        o.addProperty("startTime", date(event.mStartTime));
        return o;
    }

    private JsonObject eventJson(Event event) {
        JsonObject o = new JsonObject();
        o.addProperty("title", event.mTitle);
        o.add("imgUrls", urls(event.mImages));
        o.addProperty("basicInformation", event.mBasicInformation);
        o.addProperty("introduce", event.mIntroduce);
        o.addProperty("notice", event.mNotice);
        o.addProperty("statusType", event.mStatusType);
        o.addProperty("rewardType", event.mRewardType);
        o.addProperty("points", event.mPoints);
        o.addProperty("pointType", event.mPointType);
        o.addProperty("userId", event.mUserId);
        o.add("organizers", partiesJson(event.mOrganizers));
        o.add("sponsors", partiesJson(event.mSponsors));
        o.addProperty("maxTotal", event.mMaxTotal);
        o.addProperty("joinedNum", joinedNum(event));
        return o;
    }

    private JsonArray partiesJson(List<Party> parties) {
        JsonArray array = new JsonArray();
        for (Party party : parties) {
            array.add(partyJson(party));
        }
        return array;
    }

    private JsonObject partyJson(Party party) {
        JsonObject o = new JsonObject();
        o.addProperty("username", party.mUsername);
        o.addProperty("avatarUrl", url(party.mAvatar));
        return o;
    }

    private List<Event> eventsById() {
        List<Event> events = new ArrayList<>(mEvents.values());
        Collections.sort(events, Comparator.comparingInt(e -> e.mId));
        return events;
    }

    /**
     * Events in ascending id order, a page of limit (0 = 15). startingAfter is the last id seen and
     * gives the page after it; endingBefore gives the page before that id.
     */
    private Reply fetchEvents(Request r) {
        int limit = r.intQuery("limit", 0);
        if (limit <= 0) {
            limit = DEFAULT_PAGE_SIZE;
        }
        limit = Math.min(limit, MAX_PAGE_SIZE);
        int startingAfter = r.intQuery("startingAfter", 0);
        int endingBefore = r.intQuery("endingBefore", 0);
        List<Event> page = new ArrayList<>();
        if (startingAfter <= 0 && endingBefore > 0) {
            for (Event event : eventsById()) {
                if (event.mId < endingBefore) {
                    page.add(event);
                }
            }
            page = page.subList(Math.max(0, page.size() - limit), page.size());
        } else {
            for (Event event : eventsById()) {
                if (event.mId > startingAfter && (endingBefore <= 0 || event.mId < endingBefore)
                        && page.size() < limit) {
                    page.add(event);
                }
            }
        }
        JsonArray array = new JsonArray();
        for (Event event : page) {
            array.add(simpleEventJson(event));
        }
        return ok(results(array));
    }

    private Event event(int eventId) {
        Event event = mEvents.get(eventId);
        if (event == null) {
            throw new ApiError(404, 107, "活动不存在");
        }
        return event;
    }

    private Reply fetchEventById(int eventId) {
        return ok(eventJson(event(eventId)));
    }

    private Reply fetchPublishedRecords(Request r, int userId) {
        User user = owner(r, userId);
        List<Event> events = eventsById();
        Collections.reverse(events);
        JsonArray array = new JsonArray();
        for (Event event : events) {
            if (event.mUserId == user.mId) {
                array.add(simpleEventJson(event));
            }
        }
        return ok(results(array));
    }

    // ---------------------------------------------------------------- joining events

    private JoinedRecord findJoinedRecord(int userId, int eventId) {
        for (JoinedRecord record : mJoinedRecords.values()) {
            if (record.mUserId == userId && record.mEventId == eventId) {
                return record;
            }
        }
        return null;
    }

    private JsonObject joinedRecordJson(JoinedRecord record) {
        JsonObject o = new JsonObject();
        o.addProperty("id", record.mId);
        o.addProperty("joinedStatusType", record.mJoinedStatusType);
        Event event = mEvents.get(record.mEventId);
        if (event != null) {
            o.add("event", simpleEventJson(event));
        }
        return o;
    }

    /** 108 unless the user has joined the event and not cancelled. */
    private void checkJoined(User user, Event event) {
        JoinedRecord record = findJoinedRecord(user.mId, event.mId);
        if (record == null || record.mJoinedStatusType != 0) {
            throw new ApiError(404, 108, "未参与该活动");
        }
    }

    /** A payment order id from the billing service must be given, and only once. */
    private void usePayOrderId(String payOrderId) {
        if (payOrderId == null || payOrderId.trim().isEmpty()) {
            throw new ApiError(402, 128, "支付未成功：缺少支付订单号");
        }
        if (!mUsedPayOrderIds.add(payOrderId)) {
            throw new ApiError(402, 128, "支付未成功：支付订单号已使用");
        }
    }

    private Reply createJoinedRecord(Request r, int userId, int eventId) {
        User user = owner(r, userId);
        Event event = event(eventId);
        if (event.mUserId == user.mId) {
            throw new ApiError(403, 120, "不能参与自己发布的活动");
        }
        if (event.mStatusType != 0) {
            throw new ApiError(403, 120, "当前活动不支持参与");
        }
        JoinedRecord record = findJoinedRecord(user.mId, event.mId);
        if (record != null && record.mJoinedStatusType == 0) {
            throw new ApiError(409, 121, "已参与该活动");
        }
        if (event.mMaxTotal > 0 && joinedNum(event) >= event.mMaxTotal) {
            throw new ApiError(403, 130, "参与人数已满");
        }
        int paidPoints = 0;
        if (event.mRewardType == 2 && event.mPoints > 0) {
            if (event.mPointType == 0) {
                spend(user, event.mPoints, "参与活动：" + event.mTitle);
            } else {
                usePayOrderId(r.query("payOrderId"));
            }
            paidPoints = event.mPoints;
        }
        if (record == null) {
            record = new JoinedRecord();
            record.mId = mNextJoinedRecordId++;
            record.mUserId = user.mId;
            record.mEventId = event.mId;
            mJoinedRecords.put(record.mId, record);
        }
        record.mJoinedStatusType = 0;
        record.mPaidPoints = paidPoints;
        record.mPointType = event.mPointType;
        record.mCreatedAt = new Date();
        Reply reply = done(201, "参与成功");
        ((JsonObject) reply.mBody).addProperty("id", record.mId);
        return reply;
    }

    private Reply fetchJoinStatus(Request r, int userId) {
        User user = owner(r, userId);
        JoinedRecord record = findJoinedRecord(user.mId, r.intQuery("eventId", 0));
        if (record == null) {
            throw new ApiError(404, 108, "未参与该活动");
        }
        return ok(joinedRecordJson(record));
    }

    /** The events the user has joined and not cancelled, newest first. */
    private Reply fetchJoinedRecords(Request r, int userId) {
        User user = owner(r, userId);
        List<JoinedRecord> records = new ArrayList<>(mJoinedRecords.values());
        Collections.sort(records, (a, b) -> b.mCreatedAt.compareTo(a.mCreatedAt));
        JsonArray array = new JsonArray();
        for (JoinedRecord record : records) {
            if (record.mUserId == user.mId && record.mJoinedStatusType == 0) {
                array.add(joinedRecordJson(record));
            }
        }
        return ok(results(array));
    }

    /** Cancels a join (joinedStatusType 1) before the event starts; a coin cost is paid back. */
    private Reply cancelJoined(Request r, int userId, int recordId) {
        User user = owner(r, userId);
        JoinedRecord record = mJoinedRecords.get(recordId);
        if (record == null || record.mUserId != user.mId || record.mJoinedStatusType != 0) {
            throw new ApiError(404, 108, "未参与该活动");
        }
        Integer status = optInt(r.json(), "joinedStatusType");
        if (status == null || status != 1) {
            throw new ApiError(400, 124, "只能把参与状态改为已取消（1）");
        }
        Event event = mEvents.get(record.mEventId);
        if (event != null && event.mStatusType != 0) {
            throw new ApiError(403, 120, "活动已开始或已结束，不能取消参与");
        }
        if (record.mPaidPoints > 0 && record.mPointType == 0) {
            addCoinRecord(user, 1, record.mPaidPoints, "取消参与退还：" + (event == null ? "" : event.mTitle), true);
        }
        record.mJoinedStatusType = 1;
        record.mPaidPoints = 0;
        return updated(record.mId);
    }

    /**
     * Sign-in at an event. eventInfo names the event by its id (the last number in it, so "5" and
     * "event-5" both work). The user must have joined, the event must be not started or ongoing,
     * and one sign-in per event; a coin-reward event pays its reward here.
     */
    private Reply eventSignIn(Request r, int userId, String eventInfo) {
        User user = owner(r, userId);
        Matcher matcher = TRAILING_NUMBER.matcher(eventInfo);
        if (!matcher.find()) {
            throw new ApiError(404, 107, "活动不存在");
        }
        Event event = event(Integer.parseInt(matcher.group(1)));
        checkJoined(user, event);
        if (event.mStatusType != 0 && event.mStatusType != 1) {
            throw new ApiError(403, 120, "当前活动不支持签到");
        }
        for (Attendance attendance : mAttendances.values()) {
            if (attendance.mUserId == user.mId && attendance.mEventId == event.mId) {
                throw new ApiError(409, 121, "已签到");
            }
        }
        Attendance attendance = new Attendance();
        attendance.mId = mNextAttendanceId++;
        attendance.mUserId = user.mId;
        attendance.mEventId = event.mId;
        attendance.mCreatedAt = new Date();
        mAttendances.put(attendance.mId, attendance);
        if (event.mRewardType == 1 && event.mPoints > 0) {
            addCoinRecord(user, 1, event.mPoints, "活动奖励：" + event.mTitle, false);
        }
        return created(attendance.mId);
    }

    private Reply findAttendanceRecords(Request r, int userId) {
        User user = owner(r, userId);
        List<Attendance> attendances = new ArrayList<>(mAttendances.values());
        Collections.sort(attendances, (a, b) -> b.mCreatedAt.compareTo(a.mCreatedAt));
        JsonArray array = new JsonArray();
        for (Attendance attendance : attendances) {
            if (attendance.mUserId != user.mId) {
                continue;
            }
            Event event = mEvents.get(attendance.mEventId);
            JsonObject o = new JsonObject();
            o.addProperty("eventId", attendance.mEventId);
            o.addProperty("title", event == null ? null : event.mTitle);
            o.addProperty("createdAt", date(attendance.mCreatedAt));
            array.add(o);
        }
        return ok(results(array));
    }

    /** No Authorization is sent; the user must exist and have joined the event. One per user and event. */
    private Reply evaluateEvent(Request r, int userId, int eventId) {
        User user = mUsers.get(userId);
        if (user == null) {
            throw new ApiError(404, 122, "用户不存在");
        }
        Event event = event(eventId);
        checkJoined(user, event);
        JsonObject b = r.json();
        Evaluation evaluation = findEvaluation(user.mId, event.mId);
        if (evaluation == null) {
            evaluation = new Evaluation();
            evaluation.mId = mNextEvaluationId++;
            evaluation.mUserId = user.mId;
            evaluation.mEventId = event.mId;
            mEvaluations.put(evaluation.mId, evaluation);
        }
        Integer score = optInt(b, "score");
        evaluation.mScore = score == null ? 0 : score;
        evaluation.mContent = str(b, "content");
        return created(evaluation.mId);
    }

    private Evaluation findEvaluation(int userId, int eventId) {
        for (Evaluation evaluation : mEvaluations.values()) {
            if (evaluation.mUserId == userId && evaluation.mEventId == eventId) {
                return evaluation;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- gifts and orders

    private JsonObject simpleGiftJson(Gift gift) {
        JsonObject o = new JsonObject();
        o.addProperty("id", gift.mId);
        o.addProperty("name", gift.mName);
        o.addProperty("price", gift.mPrice);
        o.addProperty("priceType", gift.mPriceType);
        o.addProperty("tag", gift.mTag);
        o.addProperty("imgUrl", gift.mImages.isEmpty() ? null : url(gift.mImages.get(0)));
        o.addProperty("inventory", gift.mInventory);
        return o;
    }

    private JsonObject giftJson(Gift gift) {
        JsonObject o = new JsonObject();
        o.addProperty("name", gift.mName);
        o.addProperty("priceType", gift.mPriceType);
        o.addProperty("price", gift.mPrice);
        o.add("imgUrls", urls(gift.mImages));
        o.addProperty("basicInformation", gift.mBasicInformation);
        o.addProperty("introduce", gift.mIntroduce);
        o.addProperty("notice", gift.mNotice);
        if (gift.mSeller != null) {
            o.add("seller", partyJson(gift.mSeller));
        }
        o.addProperty("statusType", gift.mStatusType);
        o.addProperty("inventory", gift.mInventory);
        return o;
    }

    private Reply fetchGifts() {
        JsonArray array = new JsonArray();
        for (Gift gift : mGifts.values()) {
            array.add(simpleGiftJson(gift));
        }
        return ok(results(array));
    }

    private Gift gift(int giftId) {
        Gift gift = mGifts.get(giftId);
        if (gift == null) {
            throw new ApiError(404, 113, "礼物不存在");
        }
        return gift;
    }

    /** isSimple=1 answers the short form the gift list uses. */
    private Reply fetchGiftById(Request r, int giftId) {
        Gift gift = gift(giftId);
        return ok(r.intQuery("isSimple", 0) == 1 ? simpleGiftJson(gift) : giftJson(gift));
    }

    private JsonObject addressJson(Address address) {
        JsonObject o = new JsonObject();
        o.addProperty("id", address.mId);
        o.addProperty("consignee", address.mConsignee);
        o.addProperty("phone", address.mPhone);
        o.addProperty("address", address.mAddress);
        o.addProperty("isDefault", address.mIsDefault);
        return o;
    }

    private JsonObject simpleOrderJson(Order order) {
        JsonObject o = new JsonObject();
        o.addProperty("id", order.mId);
        o.addProperty("giftId", order.mGift.mId);
        o.addProperty("name", order.mGift.mName);
        o.addProperty("price", order.mGift.mPrice);
        o.addProperty("priceType", order.mGift.mPriceType);
        o.addProperty("quantity", order.mQuantity);
        o.addProperty("totalFee", order.totalFee());
        o.addProperty("statusType", order.mStatusType);
        o.addProperty("createdAt", date(order.mCreatedAt));
        return o;
    }

    private JsonObject orderJson(Order order) {
        JsonObject o = simpleOrderJson(order);
        o.addProperty("message", order.mMessage);
        o.add("address", addressJson(order.mAddress));
        return o;
    }

    private Order order(User user, int orderId) {
        Order order = mOrders.get(orderId);
        if (order == null || order.mUserId != user.mId) {
            throw new ApiError(404, 114, "订单不存在");
        }
        return order;
    }

    /** The address an order is sent to: the one in the body, filled from the user's own by id. */
    private Address orderAddress(User user, JsonElement element) {
        if (element == null || !element.isJsonObject()) {
            throw new ApiError(400, 124, "请选择收货地址");
        }
        JsonObject o = element.getAsJsonObject();
        Integer id = optInt(o, "id");
        Address stored = id == null ? null : mAddresses.get(id);
        if (stored != null && stored.mUserId != user.mId) {
            stored = null;
        }
        Address address = stored == null ? new Address() : stored.copy();
        if (stored == null) {
            address.mId = 0;
            address.mUserId = user.mId;
        }
        String consignee = str(o, "consignee");
        String phone = str(o, "phone");
        String text = str(o, "address");
        if (consignee != null && !consignee.isEmpty()) {
            address.mConsignee = consignee;
        }
        if (phone != null && !phone.isEmpty()) {
            address.mPhone = phone;
        }
        if (text != null && !text.isEmpty()) {
            address.mAddress = text;
        }
        if (isBlank(address.mConsignee) || isBlank(address.mPhone) || isBlank(address.mAddress)) {
            throw new ApiError(400, 124, "收货地址不完整");
        }
        return address;
    }

    /** Stock is taken when the order is made and given back when an unpaid order is cancelled. */
    private Reply createOrder(Request r, int userId) {
        User user = owner(r, userId);
        JsonObject b = r.json();
        Integer giftId = optInt(b, "giftId");
        Gift gift = gift(giftId == null ? 0 : giftId);
        if (gift.mStatusType != 0) {
            throw new ApiError(403, 116, "该礼物当前不可兑换");
        }
        Integer quantity = optInt(b, "quantity");
        if (quantity == null || quantity <= 0) {
            throw new ApiError(400, 115, "数量必须大于0");
        }
        if (quantity > gift.mInventory) {
            throw new ApiError(403, 118, "库存不足");
        }
        Address address = orderAddress(user, b.get("address"));
        Order order = new Order();
        order.mId = mNextOrderId++;
        order.mUserId = user.mId;
        order.mGift = gift;
        order.mQuantity = quantity;
        String message = str(b, "message");
        order.mMessage = message == null ? "" : message;
        order.mAddress = address;
        order.mStatusType = 0;
        order.mCreatedAt = new Date();
        gift.mInventory -= quantity;
        mOrders.put(order.mId, order);
        return created(order.mId);
    }

    private Reply fetchOrders(Request r, int userId) {
        User user = owner(r, userId);
        List<Order> orders = new ArrayList<>(mOrders.values());
        Collections.sort(orders, (a, b) -> b.mCreatedAt.compareTo(a.mCreatedAt));
        JsonArray array = new JsonArray();
        for (Order order : orders) {
            if (order.mUserId == user.mId) {
                array.add(simpleOrderJson(order));
            }
        }
        return ok(results(array));
    }

    private Reply fetchOrderById(Request r, int userId, int orderId) {
        return ok(orderJson(order(owner(r, userId), orderId)));
    }

    /**
     * statusType 2 cancels: an unpaid order becomes cancelled (stock given back), a paid one goes
     * to processing (3) for the refund. Otherwise an unpaid order takes the quantity, message and
     * address the body carries, and its total is made again.
     */
    private Reply updateOrder(Request r, int userId, int orderId) {
        User user = owner(r, userId);
        Order order = order(user, orderId);
        JsonObject b = r.json();
        Integer statusType = optInt(b, "statusType");
        if (statusType != null && statusType == 2) {
            if (order.mStatusType == 0) {
                order.mStatusType = 2;
                order.mGift.mInventory += order.mQuantity;
            } else if (order.mStatusType == 1) {
                order.mStatusType = 3;
            } else {
                throw new ApiError(403, 116, "当前订单状态不支持取消");
            }
            return updated(order.mId);
        }
        if (statusType != null && statusType != order.mStatusType) {
            throw new ApiError(403, 116, "不能把订单改为该状态");
        }
        if (order.mStatusType != 0) {
            throw new ApiError(403, 116, "当前订单状态不支持修改");
        }
        Integer quantity = optInt(b, "quantity");
        if (quantity != null) {
            if (quantity <= 0) {
                throw new ApiError(400, 115, "数量必须大于0");
            }
            if (quantity - order.mQuantity > order.mGift.mInventory) {
                throw new ApiError(403, 118, "库存不足");
            }
        }
        Address address = b.has("address") && !b.get("address").isJsonNull()
                ? orderAddress(user, b.get("address")) : null;
        if (quantity != null) {
            order.mGift.mInventory -= quantity - order.mQuantity;
            order.mQuantity = quantity;
        }
        String message = str(b, "message");
        if (message != null) {
            order.mMessage = message;
        }
        if (address != null) {
            order.mAddress = address;
        }
        return updated(order.mId);
    }

    /** A coin order is paid from the balance; an RMB order needs the billing service's order id. */
    private Reply payment(Request r, int userId, int orderId) {
        User user = owner(r, userId);
        Order order = order(user, orderId);
        if (order.mStatusType != 0) {
            throw new ApiError(403, 116, "当前订单状态不支持支付");
        }
        if (order.mGift.mPriceType == 0) {
            spend(user, order.totalFee(), "兑换：" + order.mGift.mName + " ×" + order.mQuantity);
        } else {
            usePayOrderId(r.query("payOrderId"));
        }
        order.mStatusType = 1;
        return done(200, "支付成功");
    }

    // ---------------------------------------------------------------- addresses

    private Address address(User user, int addressId) {
        Address address = mAddresses.get(addressId);
        if (address == null || address.mUserId != user.mId) {
            throw new ApiError(404, 110, "收货地址不存在");
        }
        return address;
    }

    private List<Address> addressesOf(User user) {
        List<Address> list = new ArrayList<>();
        for (Address address : mAddresses.values()) {
            if (address.mUserId == user.mId) {
                list.add(address);
            }
        }
        return list;
    }

    private void makeDefault(User user, Address chosen) {
        for (Address address : addressesOf(user)) {
            address.mIsDefault = address == chosen ? 1 : 0;
        }
    }

    /** All of the user's addresses, the default first; with isDefault, only those whose flag matches. */
    private Reply findAddresses(Request r, int userId) {
        User user = owner(r, userId);
        List<Address> list = addressesOf(user);
        Collections.sort(list, (a, b) -> a.mIsDefault != b.mIsDefault ? b.mIsDefault - a.mIsDefault : a.mId - b.mId);
        boolean filter = r.hasQuery("isDefault");
        int isDefault = r.intQuery("isDefault", 0);
        JsonArray array = new JsonArray();
        for (Address address : list) {
            if (!filter || address.mIsDefault == isDefault) {
                array.add(addressJson(address));
            }
        }
        return ok(results(array));
    }

    /** The first address, or one sent with isDefault 1, becomes the default. */
    private Reply createAddress(Request r, int userId) {
        User user = owner(r, userId);
        JsonObject b = r.json();
        Address address = new Address();
        address.mUserId = user.mId;
        address.mConsignee = str(b, "consignee");
        address.mPhone = str(b, "phone");
        address.mAddress = str(b, "address");
        if (isBlank(address.mConsignee) || isBlank(address.mPhone) || isBlank(address.mAddress)) {
            throw new ApiError(400, 124, "收货人、电话和地址都不能为空");
        }
        boolean first = addressesOf(user).isEmpty();
        address.mId = mNextAddressId++;
        mAddresses.put(address.mId, address);
        Integer isDefault = optInt(b, "isDefault");
        if (first || (isDefault != null && isDefault == 1)) {
            makeDefault(user, address);
        }
        return created(address.mId);
    }

    /** Changes the fields the body carries; isDefault 1 makes it the default (0 changes nothing). */
    private Reply updateAddress(Request r, int userId, int addressId) {
        User user = owner(r, userId);
        Address address = address(user, addressId);
        JsonObject b = r.json();
        String consignee = str(b, "consignee");
        String phone = str(b, "phone");
        String text = str(b, "address");
        if ((b.has("consignee") && isBlank(consignee)) || (b.has("phone") && isBlank(phone))
                || (b.has("address") && isBlank(text))) {
            throw new ApiError(400, 124, "收货人、电话和地址都不能为空");
        }
        if (consignee != null) {
            address.mConsignee = consignee;
        }
        if (phone != null) {
            address.mPhone = phone;
        }
        if (text != null) {
            address.mAddress = text;
        }
        Integer isDefault = optInt(b, "isDefault");
        if (isDefault != null && isDefault == 1) {
            makeDefault(user, address);
        }
        return updated(address.mId);
    }

    /** Deleting the default makes the newest remaining address the default. */
    private Reply deleteAddress(Request r, int userId, int addressId) {
        User user = owner(r, userId);
        Address address = address(user, addressId);
        mAddresses.remove(address.mId);
        if (address.mIsDefault == 1) {
            List<Address> rest = addressesOf(user);
            if (!rest.isEmpty()) {
                makeDefault(user, rest.get(rest.size() - 1));
            }
        }
        return updated(address.mId);
    }

    // ---------------------------------------------------------------- coins

    /**
     * Every change of a balance is one record: type 1 adds (income, or for a refund a smaller
     * expense), type 0 takes away (expense). The record keeps the balance after the change.
     */
    private CoinRecord addCoinRecord(User user, int type, int points, String description, boolean refund) {
        if (type == 1) {
            user.mBalance += points;
            if (refund) {
                user.mExpenses -= points;
            } else {
                user.mIncome += points;
            }
        } else {
            user.mBalance -= points;
            user.mExpenses += points;
        }
        CoinRecord record = new CoinRecord();
        record.mId = mNextCoinRecordId++;
        record.mUserId = user.mId;
        record.mType = type;
        record.mPoints = points;
        record.mBalance = user.mBalance;
        record.mDescription = description;
        record.mCreatedAt = new Date();
        mCoinRecords.put(record.mId, record);
        return record;
    }

    /** An expense from the balance; 117 when the balance is short of it. */
    private CoinRecord spend(User user, int points, String description) {
        if (user.mBalance < points) {
            throw new ApiError(403, 117, "折腾币余额不足");
        }
        return addCoinRecord(user, 0, points, description, false);
    }

    private Reply getUserBalance(Request r, int userId) {
        User user = owner(r, userId);
        JsonObject o = new JsonObject();
        o.addProperty("balance", user.mBalance);
        o.addProperty("income", user.mIncome);
        o.addProperty("expenses", user.mExpenses);
        return ok(o);
    }

    private Reply fetchCoinRecords(Request r, int userId) {
        User user = owner(r, userId);
        List<CoinRecord> records = new ArrayList<>(mCoinRecords.values());
        Collections.sort(records, (a, b) -> a.mCreatedAt.equals(b.mCreatedAt)
                ? b.mId - a.mId : b.mCreatedAt.compareTo(a.mCreatedAt));
        JsonArray array = new JsonArray();
        for (CoinRecord record : records) {
            if (record.mUserId != user.mId) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("description", record.mDescription);
            o.addProperty("type", record.mType);
            o.addProperty("points", record.mPoints);
            o.addProperty("balance", record.mBalance);
            o.addProperty("createdAt", date(record.mCreatedAt));
            array.add(o);
        }
        return ok(results(array));
    }

    /** Coins bought through the billing service; its payment order id is required, once. */
    private Reply deposit(Request r, int userId, int total) {
        User user = owner(r, userId);
        if (total <= 0) {
            throw new ApiError(400, 115, "充值数量必须大于0");
        }
        usePayOrderId(r.query("payOrderId"));
        return created(addCoinRecord(user, 1, total, "充值", false).mId);
    }

    private Reply present(Request r, int userId, String mobilePhoneNumber, int total) {
        User user = owner(r, userId);
        if (total <= 0) {
            throw new ApiError(400, 115, "赠送数量必须大于0");
        }
        User receiver = findUserByPhone(mobilePhoneNumber);
        if (receiver == null) {
            throw new ApiError(404, 122, "用户不存在");
        }
        if (receiver == user) {
            throw new ApiError(400, 137, "不能赠送给自己");
        }
        CoinRecord record = spend(user, total, "赠送给 " + displayName(receiver));
        addCoinRecord(receiver, 1, total, "来自 " + displayName(user) + " 的赠送", false);
        return created(record.mId);
    }

    private List<User> usersByIncome() {
        List<User> users = new ArrayList<>(mUsers.values());
        Collections.sort(users, (a, b) -> a.mIncome != b.mIncome ? b.mIncome - a.mIncome : a.mId - b.mId);
        return users;
    }

    private JsonObject rankingJson(User user, int ranking) {
        JsonObject o = new JsonObject();
        o.addProperty("ranking", ranking);
        o.addProperty("username", user.mUsername);
        o.addProperty("avatarUrl", url(user.mAvatar));
        o.addProperty("income", user.mIncome);
        return o;
    }

    private Reply fetchRankings() {
        JsonArray array = new JsonArray();
        List<User> users = usersByIncome();
        for (int i = 0; i < users.size() && i < MAX_PAGE_SIZE; i++) {
            array.add(rankingJson(users.get(i), i + 1));
        }
        return ok(results(array));
    }

    private Reply fetchRankingByUserId(Request r) {
        int userId = r.intQuery("userId", 0);
        List<User> users = usersByIncome();
        for (int i = 0; i < users.size(); i++) {
            if (users.get(i).mId == userId) {
                return ok(rankingJson(users.get(i), i + 1));
            }
        }
        throw new ApiError(404, 122, "用户不存在");
    }

    // ---------------------------------------------------------------- feedback, upload token

    private Reply createFeedback(Request r) {
        String content = str(r.json(), "content");
        if (isBlank(content)) {
            throw new ApiError(400, 124, "反馈内容不能为空");
        }
        mFeedbacks.add(content);
        System.out.println("[stubserver] feedback #" + mFeedbacks.size() + ": " + content);
        return created(mFeedbacks.size());
    }

    private Reply requestUploadToken(Request r) {
        sessionUser(r);
        String value = "upload-" + newToken();
        mUploadTokens.put(value, System.currentTimeMillis() + UPLOAD_TOKEN_TTL_MS);
        JsonObject o = new JsonObject();
        o.addProperty("uploadToken", value);
        return ok(o);
    }

    // ---------------------------------------------------------------- file store (Qiniu stand-in)

    /**
     * POST /qiniu/upload, multipart/form-data with token, key (optional; the content hash when
     * absent), x:... params and file. Answers {"key", "url"}; an unknown or expired token
     * answers 401 {"error"}. x:uploadType 1 makes the file the avatar of x:userId, whose session
     * x:sessionToken must be.
     */
    private void handleUpload(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                sendUploadError(exchange, 405, "method not allowed");
                return;
            }
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            String boundary = boundaryOf(contentType);
            if (boundary == null) {
                sendUploadError(exchange, 400, "expected multipart/form-data");
                return;
            }
            byte[] body = readAll(exchange.getRequestBody());
            Map<String, String> fields = new HashMap<>();
            List<Part> files = new ArrayList<>();
            parseMultipart(body, boundary, fields, files);
            JsonObject answer;
            synchronized (mLock) {
                // An upload token is accepted only if this server issued it from
                // requestUploadToken and its hour has not yet passed. Qiniu instead checks a token
                // by its signature and the deadline in its put policy, and keeps no list of issued
                // tokens.
                Long expiresAt = mUploadTokens.get(fields.get("token"));
                if (expiresAt == null || expiresAt < System.currentTimeMillis()) {
                    sendUploadError(exchange, 401, "invalid or expired upload token");
                    return;
                }
                if (files.isEmpty()) {
                    sendUploadError(exchange, 400, "file is required");
                    return;
                }
                User avatarUser = null;
                if ("1".equals(fields.get("x:uploadType"))) {
                    Integer sessionUserId = mSessions.get(fields.get("x:sessionToken"));
                    String userId = fields.get("x:userId");
                    if (sessionUserId == null || !String.valueOf(sessionUserId).equals(userId)) {
                        sendUploadError(exchange, 401, "x:sessionToken is not a session of x:userId");
                        return;
                    }
                    avatarUser = mUsers.get(sessionUserId);
                }
                Part file = files.get(0);
                String key = fields.get("key");
                if (key == null || key.isEmpty()) {
                    // Without a key, the file is stored under the lowercase hex SHA-1 of its
                    // bytes. Qiniu's own default key is its file hash, which is a URL-safe Base64
                    // etag rather than plain hex SHA-1.
                    key = sha1(file.mData);
                }
                if (file.mContentType == null) {
                    file.mContentType = sniffContentType(file.mData);
                }
                mFiles.put(key, file);
                String ref = "files/" + encodePath(key);
                if (avatarUser != null) {
                    avatarUser.mAvatar = ref;
                }
                answer = new JsonObject();
                answer.addProperty("key", key);
                answer.addProperty("url", url(ref));
            }
            sendJson(exchange, 200, answer);
        } finally {
            exchange.close();
        }
    }

    private void sendUploadError(HttpExchange exchange, int status, String error) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", error);
        sendJson(exchange, status, answer);
    }

    private static String boundaryOf(String contentType) {
        if (contentType == null || !contentType.toLowerCase(Locale.US).startsWith("multipart/form-data")) {
            return null;
        }
        for (String param : contentType.split(";")) {
            param = param.trim();
            if (param.toLowerCase(Locale.US).startsWith("boundary=")) {
                String boundary = param.substring("boundary=".length());
                if (boundary.length() >= 2 && boundary.startsWith("\"") && boundary.endsWith("\"")) {
                    boundary = boundary.substring(1, boundary.length() - 1);
                }
                return boundary;
            }
        }
        return null;
    }

    /** Splits a multipart/form-data body into text fields and file parts (those with a filename). */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> fields, List<Part> files) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int position = indexOf(body, delimiter, 0);
        while (position >= 0) {
            int start = position + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') {
                start += 2;
            }
            int headersEnd = indexOf(body, headerEnd, start);
            if (headersEnd < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int dataStart = headersEnd + headerEnd.length;
            int dataEnd = indexOf(body, nextDelimiter, dataStart);
            if (dataEnd < 0) {
                break;
            }
            String name = null;
            String filename = null;
            String contentType = null;
            for (String line : headers.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String header = line.substring(0, colon).trim().toLowerCase(Locale.US);
                String value = line.substring(colon + 1).trim();
                if ("content-disposition".equals(header)) {
                    name = dispositionParam(value, "name");
                    filename = dispositionParam(value, "filename");
                } else if ("content-type".equals(header)) {
                    contentType = value;
                }
            }
            byte[] data = Arrays.copyOfRange(body, dataStart, dataEnd);
            if (filename != null || "file".equals(name)) {
                Part part = new Part();
                part.mData = data;
                part.mContentType = contentType == null || contentType.startsWith("application/octet-stream")
                        ? null : contentType;
                files.add(part);
            } else if (name != null) {
                fields.put(name, new String(data, StandardCharsets.UTF_8));
            }
            position = dataEnd + 2;
        }
    }

    private static String dispositionParam(String disposition, String param) {
        for (String piece : disposition.split(";")) {
            piece = piece.trim();
            int equals = piece.indexOf('=');
            if (equals > 0 && piece.substring(0, equals).trim().equalsIgnoreCase(param)) {
                String value = piece.substring(equals + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String sniffContentType(byte[] data) {
        if (data.length >= 4 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
            return "image/png";
        }
        if (data.length >= 3 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8 && (data[2] & 0xff) == 0xff) {
            return "image/jpeg";
        }
        return "application/octet-stream";
    }

    private static String sha1(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** Percent-encodes a key for a URL path, keeping "/" between its parts. */
    private static String encodePath(String key) {
        StringBuilder out = new StringBuilder();
        for (byte b : key.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~' || c == '/') {
                out.append((char) c);
            } else {
                out.append('%').append(String.format(Locale.US, "%02X", c));
            }
        }
        return out.toString();
    }

    /**
     * GET /files/KEY serves a kept file. An image-style suffix after the key ("KEY_smallavatar",
     * which the ranking list asks for) serves the same file.
     */
    private void handleFile(HttpExchange exchange) throws IOException {
        try {
            String key = decodePathSegment(exchange.getRequestURI().getRawPath().substring("/files/".length()));
            Part file;
            synchronized (mLock) {
                file = mFiles.get(key);
                if (file == null && key.lastIndexOf('_') > 0) {
                    file = mFiles.get(key.substring(0, key.lastIndexOf('_')));
                }
            }
            if (file == null) {
                sendUploadError(exchange, 404, "no such file");
                return;
            }
            send(exchange, 200, file.mContentType, file.mData);
        } finally {
            exchange.close();
        }
    }

    // ---------------------------------------------------------------- placeholder images

    /** GET /img/NAME.png (anything after ".png", such as "_smallavatar", is ignored). */
    private void handleImage(HttpExchange exchange) throws IOException {
        try {
            String name = decodePathSegment(exchange.getRequestURI().getRawPath().substring("/img/".length()));
            int png = name.indexOf(".png");
            if (png >= 0) {
                name = name.substring(0, png);
            }
            byte[] bytes;
            synchronized (mLock) {
                bytes = mImageCache.get(name);
                ImageSpec spec = mImages.get(name);
                if (bytes == null && spec != null) {
                    bytes = solidPng(spec.mWidth, spec.mHeight, spec.mRgb);
                    mImageCache.put(name, bytes);
                }
            }
            if (bytes == null) {
                sendUploadError(exchange, 404, "no such image");
                return;
            }
            send(exchange, 200, "image/png", bytes);
        } finally {
            exchange.close();
        }
    }

    /** A PNG of one colour: 8-bit RGB, each row filter 0, deflated. */
    private static byte[] solidPng(int width, int height, int rgb) throws IOException {
        byte[] row = new byte[1 + width * 3];
        for (int x = 0; x < width; x++) {
            row[1 + x * 3] = (byte) (rgb >> 16);
            row[2 + x * 3] = (byte) (rgb >> 8);
            row[3 + x * 3] = (byte) rgb;
        }
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(deflated);
        for (int y = 0; y < height; y++) {
            deflater.write(row);
        }
        deflater.close();

        ByteArrayOutputStream header = new ByteArrayOutputStream();
        writeInt(header, width);
        writeInt(header, height);
        header.write(8);  // bit depth
        header.write(2);  // colour type: RGB
        header.write(0);  // compression
        header.write(0);  // filter
        header.write(0);  // interlace

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        writeChunk(out, "IHDR", header.toByteArray());
        writeChunk(out, "IDAT", deflated.toByteArray());
        writeChunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void writeChunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.ISO_8859_1);
        writeInt(out, data.length);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    // ---------------------------------------------------------------- JSON and date helpers

    /** An absolute URL for a stored reference: server paths get this server's base URL. */
    private String url(String ref) {
        if (ref == null) {
            return null;
        }
        if (ref.startsWith("http://") || ref.startsWith("https://")) {
            return ref;
        }
        return mBaseUrl + ref;
    }

    private JsonArray urls(List<String> refs) {
        JsonArray array = new JsonArray();
        for (String ref : refs) {
            array.add(new JsonPrimitive(url(ref)));
        }
        return array;
    }

    private static SimpleDateFormat dateFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(ZONE);
        return format;
    }

    private static String date(Date date) {
        return date == null ? null : dateFormat(DATE_PATTERN).format(date);
    }

    /** Reads a date in the given pattern (DATE_PATTERN is how RetrofitManager's Gson writes one). */
    private static Date parseDate(String text, String pattern) {
        try {
            return dateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new ApiError(400, 124, "日期格式不正确：" + text);
        }
    }

    private static String str(JsonObject o, String name) {
        JsonElement element = o.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static int intOf(JsonObject o, String name, int defaultValue) {
        Integer value = optInt(o, name);
        return value == null ? defaultValue : value;
    }

    private static Integer optInt(JsonObject o, String name) {
        JsonElement element = o.get(name);
        if (element == null || element.isJsonNull()) {
            return null;
        }
        try {
            return element.getAsInt();
        } catch (RuntimeException e) {
            throw new ApiError(400, 124, name + " 不是整数");
        }
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    // ---------------------------------------------------------------- state records

    private static final class ImageSpec {
        final int mWidth;
        final int mHeight;
        final int mRgb;

        ImageSpec(int width, int height, int rgb) {
            mWidth = width;
            mHeight = height;
            mRgb = rgb;
        }
    }

    private static final class User {
        int mId;
        String mPhone;
        String mUsername;
        String mAvatar;
        int mGenderId;
        int mCharacterId;
        Date mBirthday;
        int mBalance;
        int mIncome;
        int mExpenses;
    }

    private static final class SmsCode {
        String mCode;
        long mSentAt;
        boolean mUsed;
    }

    /** A file part of an upload, and the kept file (its content type then always set). */
    private static final class Part {
        byte[] mData;
        String mContentType;
    }

    private static final class Party {
        String mUsername;
        String mAvatar;
    }

    private static final class Event {
        int mId;
        int mUserId;
        String mTitle;
        String mTag;
        List<String> mImages;
        String mBasicInformation;
        String mIntroduce;
        String mNotice;
        int mStatusType;
        int mRewardType;
        int mPoints;
        int mPointType;
        int mMaxTotal;
        Date mStartTime;
        List<Party> mOrganizers;
        List<Party> mSponsors;
    }

    private static final class Gift {
        int mId;
        String mName;
        String mTag;
        int mPriceType;
        int mPrice;
        int mInventory;
        int mStatusType;
        List<String> mImages;
        String mBasicInformation;
        String mIntroduce;
        String mNotice;
        Party mSeller;
    }

    private static final class Address {
        int mId;
        int mUserId;
        String mConsignee;
        String mPhone;
        String mAddress;
        int mIsDefault;

        Address copy() {
            Address copy = new Address();
            copy.mId = mId;
            copy.mUserId = mUserId;
            copy.mConsignee = mConsignee;
            copy.mPhone = mPhone;
            copy.mAddress = mAddress;
            copy.mIsDefault = mIsDefault;
            return copy;
        }
    }

    private static final class Order {
        int mId;
        int mUserId;
        Gift mGift;
        int mQuantity;
        String mMessage;
        Address mAddress;
        int mStatusType;
        Date mCreatedAt;

        int totalFee() {
            return mGift.mPrice * mQuantity;
        }
    }

    private static final class JoinedRecord {
        int mId;
        int mUserId;
        int mEventId;
        int mJoinedStatusType;
        int mPaidPoints;
        int mPointType;
        Date mCreatedAt;
    }

    private static final class Attendance {
        int mId;
        int mUserId;
        int mEventId;
        Date mCreatedAt;
    }

    private static final class Evaluation {
        int mId;
        int mUserId;
        int mEventId;
        int mScore;
        String mContent;
    }

    private static final class CoinRecord {
        int mId;
        int mUserId;
        int mType;
        int mPoints;
        int mBalance;
        String mDescription;
        Date mCreatedAt;
    }
}
