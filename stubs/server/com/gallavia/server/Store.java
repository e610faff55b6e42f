package com.gallavia.server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The server's state (members, sessions, photos, sent mails) and the data it knows (countries,
 * cities, the criteria dictionary, colours, terms), read from the app's resources and
 * stubs/server/data.
 */
public final class Store {

    static final String KEYSTORE_PASSWORD = "localhost";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static final class Member {
        public final long id;
        public String email;
        public String displayName;
        public int genderId;
        public LocalDate bornDate;
        public String language;
        public String blackbox;
        String passwordSalt;
        String passwordHash;
        public Long cityId;
        public String description;
        public String descriptionStatus;
        public final Set<Integer> criteria = new LinkedHashSet<>();
        public final Set<Integer> searchCriteria = new LinkedHashSet<>();
        public final Set<Integer> searchGenders = new LinkedHashSet<>();
        public int ageMin = 18;
        public int ageMax = 99;
        public int searchRange = 55;
        public Long searchCityId;
        public final List<Long> photoIds = new CopyOnWriteArrayList<>();
        /** Push (GCM) registration ids of the member's devices. */
        public final Set<String> pushIds = new LinkedHashSet<>();
        public final String xmppPassword = randomHex(12);
        public final String chatKey = randomHex(16);

        Member(long id) {
            this.id = id;
        }

        public int age() {
            return Period.between(bornDate, LocalDate.now()).getYears();
        }

        public boolean hasPassword() {
            return passwordHash != null;
        }

        public void setPassword(String password) {
            passwordSalt = randomHex(8);
            passwordHash = hash(passwordSalt, password);
        }

        public boolean passwordIs(String password) {
            return passwordHash != null && password != null && passwordHash.equals(hash(passwordSalt, password));
        }
    }

    public static final class Photo {
        public final long id;
        public final long ownerId;
        public final String hash = randomHex(16);
        public final String contentType;
        public final byte[] data;
        public String access;
        public String status = "approved"; // no moderation here

        Photo(long id, long ownerId, String contentType, byte[] data) {
            this.id = id;
            this.ownerId = ownerId;
            this.contentType = contentType;
            this.data = data;
        }
    }

    public static final class City {
        public final long id;
        public final long countryId;
        public final String name;
        public final double latitude;
        public final double longitude;

        City(long id, long countryId, String name, double latitude, double longitude) {
            this.id = id;
            this.countryId = countryId;
            this.name = name;
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    /** A mail the server "sent" (kept, not delivered). */
    public static final class Mail {
        public final String to;
        public final String subject;
        public final String body;

        Mail(String to, String subject, String body) {
            this.to = to;
            this.subject = subject;
            this.body = body;
        }
    }

    // ------------------------------------------------------------ data (kept across resets)
    public final String appId;
    public final String apiHost;
    public final String pictureHost;
    public final String channelId;
    public final Path keystore;
    public final String colors;
    public final String terms;
    public final Map<Long, String> countries = new LinkedHashMap<>();
    public final Map<Long, City> cities = new LinkedHashMap<>();
    /** The criteria dictionary as in stubs/server/data/criteria.json. */
    public final JSONObject criteriaData;
    /** App version below which the app is told to update (X-Outdated-App-Version); null: none. */
    public volatile String minAppVersion;

    // ------------------------------------------------------------ state
    public final Map<Long, Member> members = new ConcurrentHashMap<>();
    private final Map<String, Long> sessions = new HashMap<>();
    public final Map<Long, Photo> photos = new ConcurrentHashMap<>();
    public final Map<String, Photo> photosByHash = new ConcurrentHashMap<>();
    public final List<Mail> outbox = new ArrayList<>();
    private long nextMemberId;
    private long nextPhotoId;

    private Store(Path root) throws Exception {
        String strings = read(root.resolve("src/main/res/values/strings.xml"));
        apiHost = stringResource(strings, "pf_server_url_prod");
        pictureHost = stringResource(strings, "pf_server_url_static_prod");
        channelId = stringResource(strings, "channel_id");
        appId = System.getProperty("server.appId", "com.gallavia.platform");
        keystore = Paths.get(System.getProperty("server.keystore", root.resolve("target/server/keystore.p12").toString()));
        colors = read(root.resolve("src/main/res/raw/embedded_colors.json"));
        JSONObject countriesJson = new JSONObject(read(root.resolve("src/main/res/raw/embedded_countries.json")));
        for (Iterator<String> keys = countriesJson.keys(); keys.hasNext(); ) {
            String key = keys.next();
            countries.put(Long.valueOf(key), countriesJson.getJSONObject(key).getString("name"));
        }
        Path data = root.resolve("stubs/server/data");
        JSONObject citiesJson = new JSONObject(read(data.resolve("cities.json")));
        for (Iterator<String> keys = citiesJson.keys(); keys.hasNext(); ) {
            String country = keys.next();
            JSONArray list = citiesJson.getJSONArray(country);
            for (int i = 0; i < list.length(); i++) {
                JSONArray c = list.getJSONArray(i);
                cities.put(c.getLong(0), new City(c.getLong(0), Long.parseLong(country), c.getString(1), c.getDouble(2), c.getDouble(3)));
            }
        }
        criteriaData = new JSONObject(read(data.resolve("criteria.json")));
        terms = read(data.resolve("terms.html"));
        reset();
    }

    /** The checkout the data is read from: -Dserver.root, else the working directory. */
    public static Path root() {
        return Paths.get(System.getProperty("server.root", System.getProperty("user.dir")));
    }

    public static Store load(Path root) throws Exception {
        return new Store(root);
    }

    public void reset() {
        members.clear();
        sessions.clear();
        photos.clear();
        photosByHash.clear();
        outbox.clear();
        accounts.clear();
        nextMemberId = 1001;
        nextPhotoId = 5001;
        minAppVersion = null;
        forgetBlocksReportsAndPhotoAccess();
        facebookTokens.clear();
        colorChanges.clear();
        purchases.clear();
        forgetPhotoLikesAndFacebook();
        resetBetweenMembers();
    }

    // ------------------------------------------------------------ members and sessions

    public Member newMember() {
        Member member = new Member(nextMemberId++);
        members.put(member.id, member);
        newMemberListeners.forEach(listener -> listener.accept(member));
        return member;
    }

    public Member member(Long id) {
        return id == null ? null : members.get(id);
    }

    /** By display name or e-mail, whatever the case. */
    public Member memberByLogin(String login) {
        if (login != null) {
            for (Member m : members.values()) {
                if (login.equalsIgnoreCase(m.displayName) || login.equalsIgnoreCase(m.email)) {
                    return m;
                }
            }
        }
        return null;
    }

    public String openSession(Member member) {
        String token = randomHex(20);
        sessions.put(token, member.id);
        return token;
    }

    public Member memberOfToken(String token) {
        return member(sessions.get(token));
    }

    public void send(String to, String subject, String body) {
        outbox.add(new Mail(to, subject, body));
    }

    // ------------------------------------------------------------ photos

    public Photo addPhoto(Member owner, String contentType, byte[] data) {
        Photo photo = new Photo(nextPhotoId++, owner.id, contentType, data);
        photo.access = owner.photoIds.isEmpty() ? "default" : "all";
        owner.photoIds.add(photo.id);
        photos.put(photo.id, photo);
        photosByHash.put(photo.hash, photo);
        return photo;
    }

    /** The member's main photo (access "default"), or null. */
    public Photo defaultPhoto(Member member) {
        for (Long id : member.photoIds) {
            Photo photo = photos.get(id);
            if (photo != null && "default".equals(photo.access)) {
                return photo;
            }
        }
        return null;
    }

    // ------------------------------------------------------------ blocks, abuse reports, private photo access

    /** A report of a member by another, for one of the app's reasons (1-based, as its list shows them). */
    public static final class AbuseReport {
        public final long reporterId;
        public final long reportedId;
        public final int type;
        public final long time = System.currentTimeMillis();

        AbuseReport(long reporterId, long reportedId, int type) {
            this.reporterId = reporterId;
            this.reportedId = reportedId;
            this.type = type;
        }
    }

    /** Per member id: the ids of the members he blocked, in the order he blocked them. */
    private final Map<Long, Set<Long>> blacklists = new ConcurrentHashMap<>();
    /** Per member id: the ids of the members he lets see his private photos. */
    private final Map<Long, Set<Long>> photoAccess = new ConcurrentHashMap<>();
    public final List<AbuseReport> abuseReports = new CopyOnWriteArrayList<>();

    /** The ids of the members the member blocked, in the order he blocked them (live set). */
    public Set<Long> blacklist(Member member) {
        return blacklists.computeIfAbsent(member.id, id -> new LinkedHashSet<>());
    }

    /** Whether one of the two blocked the other: then they don't find each other. */
    public boolean blockedBetween(Member a, Member b) {
        return blacklist(a).contains(b.id) || blacklist(b).contains(a.id);
    }

    /** The ids of the members the owner lets see his private photos (live set). */
    public Set<Long> photoAccess(Member owner) {
        return photoAccess.computeIfAbsent(owner.id, id -> new LinkedHashSet<>());
    }

    public void report(Member reporter, Member reported, int type) {
        abuseReports.add(new AbuseReport(reporter.id, reported.id, type));
    }

    private void forgetBlocksReportsAndPhotoAccess() {
        blacklists.clear();
        photoAccess.clear();
        abuseReports.clear();
    }

    // ------------------------------------------------------------ colours

    /** Colours changed from the app's table, by name without its "@" ("#RRGGBB"); Colors serves them over it. */
    public final Map<String, String> colorChanges = new ConcurrentHashMap<>();
    // ------------------------------------------------------------ photo likes, my photos, Facebook albums

    /** Per photo id: the ids of the members who like it, in the order they liked it. */
    private final Map<Long, Set<Long>> photoLikes = new ConcurrentHashMap<>();

    /** The ids of the members who like the photo, in the order they liked it (live set). */
    public Set<Long> photoLikes(Photo photo) {
        return photoLikes.computeIfAbsent(photo.id, id -> new LinkedHashSet<>());
    }

    /** Makes the photo its owner's main one ("default"); the main one before becomes public ("all"). */
    public void setDefaultPhoto(Photo photo) {
        Photo before = defaultPhoto(member(photo.ownerId));
        if (before != null) {
            before.access = "all";
        }
        photo.access = "default";
    }

    /** Forgets the photo and its likes; when it was the main one, the owner's first public photo takes its place. */
    public void deletePhoto(Photo photo) {
        Member owner = member(photo.ownerId);
        owner.photoIds.remove(photo.id);
        photos.remove(photo.id);
        photosByHash.remove(photo.hash);
        photoLikes.remove(photo.id);
        if ("default".equals(photo.access)) {
            for (Long id : owner.photoIds) {
                Photo next = photos.get(id);
                if ("all".equals(next.access)) {
                    next.access = "default";
                    break;
                }
            }
        }
    }

    /** A photo of a Facebook album: one size, served by the graph stand-in (FacebookGraphRoutes). */
    public static final class FacebookPhoto {
        public final String id;
        public final String contentType;
        public final byte[] data;
        public final int width;
        public final int height;

        FacebookPhoto(String id, String contentType, byte[] data, int width, int height) {
            this.id = id;
            this.contentType = contentType;
            this.data = data;
            this.width = width;
            this.height = height;
        }
    }

    /** An album of a Facebook account; its cover is its first photo. */
    public static final class FacebookAlbum {
        public final String id;
        public final String name;
        public final List<FacebookPhoto> photos = new CopyOnWriteArrayList<>();

        FacebookAlbum(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** Per Facebook access token: the albums of that account. */
    final Map<String, List<FacebookAlbum>> facebookAlbums = new ConcurrentHashMap<>();
    /** Every Facebook object by id (albums and photos), as the graph finds them. */
    final Map<String, Object> facebookObjects = new ConcurrentHashMap<>();
    private long nextFacebookId;

    public FacebookAlbum addFacebookAlbum(String accessToken, String name) {
        FacebookAlbum album = new FacebookAlbum(String.valueOf(nextFacebookId++), name);
        facebookAlbums.computeIfAbsent(accessToken, t -> new CopyOnWriteArrayList<>()).add(album);
        facebookObjects.put(album.id, album);
        return album;
    }

    public FacebookPhoto addFacebookPhoto(FacebookAlbum album, String contentType, byte[] data, int width, int height) {
        FacebookPhoto photo = new FacebookPhoto(String.valueOf(nextFacebookId++), contentType, data, width, height);
        album.photos.add(photo);
        facebookObjects.put(photo.id, photo);
        return photo;
    }

    /**
     * The value for the Facebook SDK's Settings.setFacebookDomain that points its graph requests at
     * the stand-in on the API host: the SDK asks "https://graph." + domain, here
     * "https://graph.facebook.com@localhost:18443", whose host is this machine.
     */
    public String facebookDomain() {
        return "facebook.com@" + apiHost;
    }

    private void forgetPhotoLikesAndFacebook() {
        photoLikes.clear();
        facebookAlbums.clear();
        facebookObjects.clear();
        nextFacebookId = 10200000001L;
    }

    // ------------------------------------------------------------ helpers

    public City city(Long id) {
        return id == null ? null : cities.get(id);
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    private static String hash(String salt, String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder s = new StringBuilder();
            for (byte x : digest) {
                s.append(String.format("%02x", x));
            }
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(Path path) throws java.io.IOException {
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
    }

    private static String stringResource(String stringsXml, String name) {
        Matcher m = Pattern.compile("<string name=\"" + name + "\"[^>]*>([^<]*)</string>").matcher(stringsXml);
        if (!m.find()) {
            throw new IllegalStateException("No string resource " + name);
        }
        return m.group(1).trim();
    }

    // ------------------------------------------------------------ Facebook (its token check stands in here)

    /**
     * What Facebook would tell of the user of an access token. Facebook's servers are not rebuilt:
     * a token is known to this server only once registered with {@link #facebookToken}, as Facebook
     * would know it after its login (one identity may own several tokens). memberId: the member
     * this Facebook account is linked to.
     */
    public static final class FacebookIdentity {
        public final String firstName;
        public final String email;
        public final int genderId;
        public final LocalDate bornDate;
        public Long memberId;

        public FacebookIdentity(String firstName, String email, int genderId, LocalDate bornDate) {
            this.firstName = firstName;
            this.email = email;
            this.genderId = genderId;
            this.bornDate = bornDate;
        }
    }

    private final Map<String, FacebookIdentity> facebookTokens = new ConcurrentHashMap<>();

    /** Facebook's login gave this token to this identity. */
    public void facebookToken(String token, FacebookIdentity identity) {
        facebookTokens.put(token, identity);
    }

    /** The identity of a token, or null when Facebook would refuse it. */
    public FacebookIdentity facebookIdentity(String token) {
        return token == null ? null : facebookTokens.get(token);
    }

    // ------------------------------------------------------------ account settings

    /** What a member set in the account screens, and the state of their e-mail address. */
    public static final class Account {
        /** The notification types (alert keys, "message" for chat) and their labels. */
        public static final Map<String, String> NOTIFICATIONS = labels(
                "message", "Messages", "kiss", "Kisses", "visit", "Visits of my profile",
                "picture-like", "Likes of my photos", "picture-authorization", "Access to private photos",
                "conquest", "New fans");
        /** The advanced parameters and their labels; "public": the profile shows in searches. */
        public static final Map<String, String> PARAMETERS = labels(
                "public", "Show my profile in searches", "newsletter", "Receive the newsletter",
                "partners", "Receive our partners' offers");
        /** The choices of notification mails a day. */
        public static final int[] EMAILS_PER_DAY = {1, 3, 5, 10};

        public String firstName;
        public String lastName;
        /** Confirmed through the link of the activation mail. */
        public boolean emailValidated;
        /** Mails to the address come back. */
        public boolean emailBounced;
        /** The notification types sent by mail, and shown on the phone. */
        public final Set<String> mailNotifications = new LinkedHashSet<>(NOTIFICATIONS.keySet());
        public final Set<String> mobileNotifications = new LinkedHashSet<>(NOTIFICATIONS.keySet());
        public int emailsPerDay = 5;
        /** The counters start again from 0 at each connection. */
        public boolean resetCountersOnConnection = true;
        /** The advanced parameters that are on. */
        public final Set<String> parameters = new LinkedHashSet<>(List.of("public", "newsletter"));
        /** The birth date is changed once at most. */
        public boolean bornDateChanged;

        private static Map<String, String> labels(String... keysAndLabels) {
            Map<String, String> map = new LinkedHashMap<>();
            for (int i = 0; i < keysAndLabels.length; i += 2) {
                map.put(keysAndLabels[i], keysAndLabels[i + 1]);
            }
            return map;
        }
    }

    private final Map<Long, Account> accounts = new ConcurrentHashMap<>();

    public Account account(Member member) {
        return accounts.computeIfAbsent(member.id, id -> new Account());
    }

    /** Closes the member's account: the member, their settings and sessions are gone. */
    public void unsubscribe(Member member) {
        members.remove(member.id);
        accounts.remove(member.id);
        sessions.values().removeIf(id -> id == member.id);
    }

    // ------------------------------------------------------------ purchases (subscriptions, pole positions)

    /** A purchase made with the store, accepted by PlaystorePurchase: what it gives lasts from time to end (ms). */
    public static final class StorePurchase {
        public final long memberId;
        public final String sku;
        public final boolean subscription;
        public final String token;
        public final long time;
        public final long end;

        public StorePurchase(long memberId, String sku, boolean subscription, String token, long time, long end) {
            this.memberId = memberId;
            this.sku = sku;
            this.subscription = subscription;
            this.token = token;
            this.time = time;
            this.end = end;
        }

        boolean current() {
            return time <= System.currentTimeMillis() && System.currentTimeMillis() < end;
        }
    }

    /** Every purchase accepted, in the order they came. */
    public final List<StorePurchase> purchases = new CopyOnWriteArrayList<>();

    /** The accepted purchase of this store token, or null. */
    public StorePurchase purchase(String token) {
        for (StorePurchase p : purchases) {
            if (p.token.equals(token)) {
                return p;
            }
        }
        return null;
    }

    public boolean isSubscribed(Member member) {
        for (StorePurchase p : purchases) {
            if (p.memberId == member.id && p.subscription && p.current()) {
                return true;
            }
        }
        return false;
    }

    /** The members with a current pole position, the one bought last first (rank 1). */
    public List<Member> polePositions() {
        List<StorePurchase> current = new ArrayList<>();
        for (StorePurchase p : purchases) {
            if (!p.subscription && p.current()) {
                current.add(p);
            }
        }
        current.sort((a, b) -> Long.compare(b.time, a.time));
        List<Member> holders = new ArrayList<>();
        for (StorePurchase p : current) {
            Member m = member(p.memberId);
            if (m != null && !holders.contains(m)) {
                holders.add(m);
            }
        }
        return holders;
    }

    // ------------------------------------------------------------ between members (chat server, shell, profiles)

    /**
     * What a member did to another: "kiss", "visit", "bookmark" (favourite), "selection" (a woman's
     * selection), "picture-like", "picture-authorization", "message" (a welcome message). A
     * favourite, a selection and an authorisation stand until removed; a visit is kept once per
     * pair with its last date. The lists and the counters are read from here.
     */
    public static final class Interaction {
        public final long id;
        public final String type;
        public final long fromId;
        public final long toId;
        /** The photo of a picture-like; null otherwise. */
        public final Long pictureId;
        /** The text of a message; null otherwise. */
        public final String text;
        /** Unix seconds of the last time it was done. */
        public long at;
        /** The member it was done to has seen it (lists, notifications, the chat). */
        public boolean viewed;
        /** The id of the chat server's stanza of a message relayed (ChatRoutes); null otherwise. */
        public String stanzaId;

        Interaction(long id, String type, long fromId, long toId, Long pictureId, String text) {
            this.id = id;
            this.type = type;
            this.fromId = fromId;
            this.toId = toId;
            this.pictureId = pictureId;
            this.text = text;
            this.at = System.currentTimeMillis() / 1000;
        }

        /**
         * The type as the member it was done to sees it (the alert type and counter name of the
         * app): a woman's selection is a "conquest" for a man or a couple and a "selection-to" for a
         * woman, a favourite a "bookmark-to".
         */
        public String key(Member to) {
            switch (type) {
                case "bookmark":
                    return "bookmark-to";
                case "selection":
                    return to.genderId == 1 ? "selection-to" : "conquest";
                default:
                    return type;
            }
        }
    }

    public final List<Interaction> interactions = new CopyOnWriteArrayList<>();
    /** Chat messages each member has read (SetMessageRead): member id to message ids. */
    public final Map<Long, Set<String>> readMessages = new ConcurrentHashMap<>();
    private final List<Consumer<Member>> newMemberListeners = new CopyOnWriteArrayList<>();
    private final List<Runnable> resetListeners = new CopyOnWriteArrayList<>();
    private long nextInteractionId;

    /** Told of each member stored, registered or put there by a test (the chat server opens its account). */
    public void onNewMember(Consumer<Member> listener) {
        newMemberListeners.add(listener);
    }

    /** Told of each reset, once the members are forgotten (the chat server closes their accounts). */
    public void onReset(Runnable listener) {
        resetListeners.add(listener);
    }

    /** The latest interaction of this type from one member to the other, or null. */
    public Interaction interaction(String type, Member from, Member to) {
        Interaction found = null;
        for (Interaction i : interactions) {
            if (i.type.equals(type) && i.fromId == from.id && i.toId == to.id) {
                found = i;
            }
        }
        return found;
    }

    /** Records a new interaction, unseen. */
    public Interaction interact(String type, Member from, Member to, Long pictureId, String text) {
        Interaction i = new Interaction(nextInteractionId++, type, from.id, to.id, pictureId, text);
        interactions.add(i);
        return i;
    }

    /** Removes the interactions of this type from one member to the other; false if there was none. */
    public boolean removeInteractions(String type, Member from, Member to) {
        return interactions.removeIf(i -> i.type.equals(type) && i.fromId == from.id && i.toId == to.id);
    }

    /**
     * The PSC keys between the viewer and another member, as the viewer's app reads them: what the
     * viewer did to the other and still stands ("bookmark", "selection"), and what the other did to
     * the viewer ("bookmark-to", "conquest" or "selection-to").
     */
    public List<String> pscKeys(Member viewer, Member other) {
        List<String> keys = new ArrayList<>();
        for (String type : new String[] {"bookmark", "selection"}) {
            if (interaction(type, viewer, other) != null) {
                keys.add(type);
            }
            Interaction done = interaction(type, other, viewer);
            if (done != null) {
                keys.add(done.key(viewer));
            }
        }
        return keys;
    }

    private void resetBetweenMembers() {
        interactions.clear();
        readMessages.clear();
        nextInteractionId = 1;
        resetListeners.forEach(Runnable::run);
    }

    // ------------------------------------------------------------ conversations (ChatRoutes)

    /** Conversations deleted: member id to the other member's id to the last interaction id then (older ones are gone for him). */
    public final Map<Long, Map<Long, Long>> conversationsDeleted = new ConcurrentHashMap<>();
}
