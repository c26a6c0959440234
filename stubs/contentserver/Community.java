/*
 * Community and sync side of the content server stand-in (see ContentServer): sign-in with the
 * users and passwords of the data file, tokens it issues and checks (Bearer header), the user's
 * profile, social relations, feeds, recommendations, challenges, lists, offline maps, GPX, the CMS
 * side (change of logon organisation, its responsible users), sending tours to connected
 * accounts, purchase validation (always refused: no store stands in), and the user's own
 * content: what a client creates, updates or deletes is kept in the server's store and comes back
 * in the sync answers. Sign-in answers: {"status":"ok","data":{"user","logonOrg",
 * "account","token","tokenExpiresAt"}} or {"status":"error","errors":[{"type","msg"}]}. Google,
 * Facebook and Apple sign in nobody by themselves: only tokens handed over by acceptSignOnToken.
 */
package contentserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static contentserver.ContentServer.*;

final class Community {
    private static final long TOKEN_LIFE = 30L * 24 * 3600 * 1000;
    private static final Set<String> CREATABLE = Set.of("poi", "track", "tour", "condition", "gastro", "list", "comment", "socialgroup", "teamactivity", "facility", "task");
    /** Plain words for the type ids that are no words, as the app names these types (Photo, Place, Group, Team activities, restaurants); other types go by their id. */
    private static final Map<String, String> TYPE_WORDS = Map.of("image", "photo", "gastro", "restaurant", "poi", "place", "socialgroup", "group", "teamactivity", "team activity");
    /** The local ids the app gives its own lists (saved, My Map, done, planned, recently viewed): lists it keeps, no content a user shares. */
    private static final Set<String> PREDEFINED_LISTS = Set.of("baskets:default", "baskets:my_map", "baskets:done", "baskets:planned", "baskets:recently_viewed");
    private static final Set<String> USER_PATHS = Set.of("follow", "unfollow", "block", "unblock", "removeFollowers", "profile", "recommendations", "recommendation");
    private static final Pattern POINT = Pattern.compile("<(?:trkpt|rtept)([^>]*)>(?:\\s*<ele>\\s*([-\\d.]+))?"), ATTR = Pattern.compile("(lat|lon)\\s*=\\s*[\"']([-\\d.]+)"),
            NAME = Pattern.compile("<name>([^<]*)</name>");
    private final ContentServer s;
    private final Map<String, ObjectNode> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>(), shareKeys = new HashMap<>();
    private final Map<String, Long> expiry = new HashMap<>();
    final Map<String, String> sso = new HashMap<>();
    private final Map<String, Set<String>> following = new HashMap<>(), blocking = new HashMap<>(), starred = new HashMap<>();
    private final Map<String, LinkedList<String>> recent = new HashMap<>();
    private final Map<String, Integer> views = new HashMap<>();
    private final Map<String, ObjectNode> maps = new LinkedHashMap<>();
    private final Map<String, Map<String, ObjectNode>> challengers = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Beacons beacons;

    Community(ContentServer s) {
        this.s = s;
        beacons = new Beacons(s);
        for (JsonNode u : s.data.path("users")) addUser((ObjectNode) u.deepCopy());
    }

    private void addUser(ObjectNode u) {
        users.put(id(u), u);
        ObjectNode p = u.path("profile").isObject() ? u.get("profile").deepCopy() : M.createObjectNode();
        s.put(published(p.put("id", id(u)).put("type", "user")));
        // The user's own copies of the predefined lists (Done, Planned), each naming the local id the app keeps it under; an empty
        // list has no items to take its point from, so it lies at the user's.
        for (JsonNode l : s.data.path("predefinedLists")) {
            String id = s.newId();
            s.owners.put(id, id(u));
            ObjectNode list = ((ObjectNode) l.deepCopy()).put("id", id);
            if (p.has("point")) list.set("point", p.get("point"));
            s.put(list);
        }
    }

    /** The signed-in user of the request, or null without a valid token. */
    String user(Req q) { return user(q.token); }

    /** The user of a token, or null for a missing, unknown or expired one. */
    String user(String token) {
        String uid = token == null ? null : tokens.get(token);
        return uid != null && expiry.get(token) > System.currentTimeMillis() ? uid : null;
    }

    ObjectNode decorate(ObjectNode v, String uid) {
        if (type(v).equals("user") || type(v).equals("organisation")) v.set("stats", stats(id(v)));
        if ((type(v).equals("socialgroup") || type(v).equals("teamactivity")) && v.has("participants")) members(v);
        if (type(v).equals("challenge")) v.put("participantsCount", challengers.getOrDefault(id(v), Map.of()).size());
        if (type(v).equals("list")) v.withObjectProperty("communityInfo").put("starredCount", others(starred, id(v)).size());
        if (uid == null) return v;
        if (type(v).equals("user") && !id(v).equals(uid))
            v.put("followedByLoggedInUser", set(following, uid).contains(id(v))).put("followsLoggedInUser", set(following, id(v)).contains(uid));
        ObjectNode p = challengers.getOrDefault(id(v), Map.of()).get(uid);
        if (p != null) v.set("challengeParticipant", p.deepCopy());
        return v;
    }

    /** The counts of the published tours, tracks, places and lists a user or an organisation owns, and of an organisation's authors. */
    private ObjectNode stats(String uid) {
        ObjectNode o = M.createObjectNode();
        for (String t : List.of("tour", "track", "poi", "list"))
            o.put("published" + Character.toUpperCase(t.charAt(0)) + t.substring(1) + "sCount",
                    s.filter(i -> type(i).equals(t) && uid.equals(s.owners.get(id(i))) && "published".equals(i.path("meta").path("workflow").asText())).size());
        return o.put("activeAuthorsCount", s.filter(i -> authorOf(i, uid)).size());
    }

    /** Whether the item is an author of the organisation: a user who is its member (their logon organisation or one of their organisations). */
    private boolean authorOf(JsonNode i, String org) {
        return type(i).equals("user") && users.containsKey(id(i)) && (org.equals(org(id(i))) || has(users.get(id(i)).path("organizations"), org));
    }

    /** A group's or team activity's members, invited users and requestors as the app reads them, one object each; its owner is the admin. */
    private void members(ObjectNode g) {
        Map<String, ObjectNode> m = new LinkedHashMap<>();
        for (String k : List.of("participants", "invited", "requests"))
            for (JsonNode e : g.path(k)) {
                ObjectNode p = m.computeIfAbsent(e.asText(), who -> M.createObjectNode().put("id", who).put("title", s.items.containsKey(who) ? s.items.get(who).path("title").asText() : who)
                        .put("isAdmin", who.equals(s.owners.get(id(g)))));
                p.put(k.equals("participants") ? "isAccepted" : k.equals("invited") ? "isInvited" : "isRequestor", true);
            }
        g.putArray("participants").addAll(m.values());
    }

    void viewed(String uid, List<ObjectNode> l) {
        LinkedList<String> r = recent.computeIfAbsent(uid, k -> new LinkedList<>());
        for (ObjectNode i : l) {
            r.remove(id(i));
            r.addFirst(id(i));
            views.merge(id(i), 1, Integer::sum);
        }
        while (r.size() > 100) r.removeLast();
    }

    int views(String id) { return views.getOrDefault(id, 0); }

    Res api(Req q, List<String> p) {
        String a = at(p, 0), b = at(p, 1), c = at(p, 2), d = at(p, 3), m = q.method;
        if (a.equals("community")) return m.equals("POST") ? auth(q, b, c) : null;
        if (a.equals("token") && b.equals("validation")) return validate(q);
        if (m.equals("GET")) {
            if (a.equals("challenge") && c.equals("leaderboard")) return leaderboard(q, b);
            if (a.equals("link") && b.equals("share")) return share(q, c);
            if (a.equals("feed") && !b.equals("social")) return feed(q, sorted(s.filter(i -> !id(i).equals(c) && related(i, b, c) && !predefined(i))));
            if (c.equals("content") && p.size() == 3 && b.matches("[0-9]+")) {
                List<String> types = q.list("type");
                return ok(s.idList(s.filter(i -> (types.isEmpty() || types.contains(type(i))) && (related(i, a, b) || a.equals("organisation") && authorOf(i, b))), q));
            }
        }
        String uid = user(q);
        if (uid == null) return err(401, "unauthorized", "A valid token is needed");
        switch (a) {
            case "sync": return sync(q, uid, b, c, d);
            case "feed": return feed(q, socialFeed(uid, q.p("lastId")));
            case "recently": {
                List<String> types = q.list("type");
                return ok(s.idList(lookup(recent.getOrDefault(uid, new LinkedList<>())).stream().filter(i -> types.isEmpty() || types.contains(type(i))).collect(Collectors.toList()), q));
            }
            case "user": if (USER_PATHS.contains(b)) return userApi(q, uid, b, c, d); break;
            case "challenge": return challenge(q, uid, b, c);
            case "list": if (c.equals("star")) return star(q, uid, b); break;
            case "media": return media(q, uid, null, b, c);
            case "pelvanix": return beacons.api(q, uid, b);
            case "cms": return b.equals("responsibles") && m.equals("GET") ? ok(contents(s.filter(i -> type(i).equals("user") && org(id(i)).equals(org(uid))))) : null;
        }
        if (b.equals("media")) return media(q, uid, a, c, d);
        if (a.equals("tour") && b.equals("gpxToTrack")) return gpxImport(q);
        if (a.equals("tour") && c.equals("sendToConnectedAccounts"))
            return s.items.containsKey(b) ? ok(M.createObjectNode().put("success", connected(q, uid).findValues("isConnected").stream().anyMatch(JsonNode::asBoolean))) : err(404, "notFound", "No tour " + b);
        if (a.equals("purchase")) return json(402, M.createObjectNode().set("errors", array(M.createObjectNode().put("type", "invalidPurchase").put("msg", "The store knows no such purchase"))));
        if (c.equals("export") && d.equals("gpx")) return gpxExport(b);
        if (c.equals("participate")) return participate(q, uid, b);
        if (p.size() == 1 && m.equals("POST") && CREATABLE.contains(a)) return create(q, uid, a);
        if (p.size() == 2 && m.equals("PUT")) return update(q, uid, a, b);
        if (p.size() == 2 && m.equals("DELETE")) return delete(uid, a, b);
        return null;
    }

    // ---- sign-in

    private Res auth(Req q, String b, String c) {
        JsonNode body = q.body == null ? M.createObjectNode() : q.body;
        ObjectNode u = byName(body.path("username").asText());
        switch (b) {
            case "login":
                if (u == null || !u.path("password").asText().equals(body.path("password").asText())) return authError("invalidCredentials", "Wrong username or password");
                return signIn(u);
            case "register": {
                String name = body.path("username").asText().trim(), pw = body.path("password").asText();
                if (u != null) return authError("userExists", "An account with this name exists");
                if (name.isEmpty() || pw.length() < 6) return authError("invalidParameters", "A name and a password of at least 6 characters are needed");
                u = M.createObjectNode().put("id", s.newId()).put("username", name).put("password", pw).put("account", s.newId()).put("logonOrg", "1").put("activated", true);
                u.putObject("profile").put("title", name);
                addUser(u);
                return signIn(u);
            }
            case "logout":
                tokens.remove(body.path("token").asText());
                return ok(M.createObjectNode().put("status", "ok"));
            case "resendactivationemail":
                if (u == null) return authError("unknownUser", "No account with this name");
                return u.path("activated").asBoolean(true) ? authError("alreadyActivated", "The account is already activated") : ok(M.createObjectNode().put("status", "ok"));
            case "logonorganization": {
                ObjectNode me = users.get(user(q));
                String org = body.path("organization").asText();
                if (me == null) return authError("invalidToken", "The token is unknown or expired");
                if (!org.equals(org(id(me))) && !has(me.path("organizations"), org)) return authError("invalidOrganization", "Not a member of organization " + org);
                me.put("logonOrg", org);
                return ok(session(me, q.token));
            }
        }
        if (!c.equals("login")) return null;
        String name = sso.get(b + ":" + body.path(body.has("idToken") ? "idToken" : "accessToken").asText());
        if (name == null) return authError("invalidToken", "The " + b + " sign-in was not accepted");
        u = byName(name);
        if (u == null && "true".equals(q.p("autoCreateAccount"))) {
            u = M.createObjectNode().put("id", s.newId()).put("username", name).put("account", s.newId()).put("logonOrg", "1").put("activated", true);
            u.putObject("profile").put("title", name);
            addUser(u);
        }
        return u == null ? authError("unknownUser", "No account for this sign-in") : signIn(u);
    }

    private Res signIn(ObjectNode u) {
        if (!u.path("activated").asBoolean(true)) return authError("notActivated", "The account is not activated yet");
        byte[] b = new byte[24];
        random.nextBytes(b);
        String t = HexFormat.of().formatHex(b);
        tokens.put(t, id(u));
        expiry.put(t, System.currentTimeMillis() + TOKEN_LIFE);
        return ok(session(u, t));
    }

    private Res validate(Req q) {
        String uid = user(q);
        if (uid == null) return authError("invalidToken", "The token is unknown or expired");
        expiry.put(q.token, System.currentTimeMillis() + TOKEN_LIFE);
        return ok(session(users.get(uid), q.token));
    }

    private ObjectNode session(ObjectNode u, String t) {
        ObjectNode o = M.createObjectNode().put("status", "ok");
        o.putObject("data").put("user", id(u)).put("logonOrg", u.path("logonOrg").asText()).put("account", u.path("account").asText())
                .put("token", t).put("tokenExpiresAt", Instant.ofEpochMilli(expiry.get(t)).toString());
        return o;
    }

    private static Res authError(String type, String msg) {
        ObjectNode o = M.createObjectNode().put("status", "error");
        o.putArray("errors").addObject().put("type", type).put("msg", msg);
        return ok(o);
    }

    private String org(String uid) { return users.containsKey(uid) ? users.get(uid).path("logonOrg").asText() : ""; }

    private ObjectNode byName(String name) {
        return users.values().stream().filter(u -> u.path("username").asText().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    // ---- sync

    private Res sync(Req q, String uid, String b, String c, String d) {
        if (b.equals("ooi") && c.equals("content")) return ok(s.idList(lookup(split(d)), q));
        if (!b.equals("user")) return null;
        switch (c) {
            case "profile": {
                ObjectNode v = s.view(s.items.get(uid), true, null);
                v.set("connectedAccounts", connected(q, uid));
                if (!v.has("consentAttributes")) v.set("consentAttributes", s.data.path("consentAttributes").deepCopy());
                if (!v.has("accountSettings")) v.set("accountSettings", s.data.path("accountSettings").deepCopy());
                return ok(contents(List.of(v)));
            }
            case "slice": return ok(s.idList(List.of(s.items.get(uid)), q));
            case "content": return ok(s.idList(userContent(uid, String.valueOf(q.p("type"))), q));
            case "social": return ok(s.idList(social(uid, q.p("type")), q));
            default: return null;
        }
    }

    private List<ObjectNode> userContent(String uid, String type) {
        switch (type) {
            case "starred": return lookup(set(starred, uid));
            case "offlinemap": return maps.values().stream().filter(m -> uid.equals(s.owners.get(id(m)))).collect(Collectors.toList());
            case "purchase": return List.of();
            case "challenge": return s.filter(i -> type(i).equals(type) && challengers.getOrDefault(id(i), Map.of()).containsKey(uid));
            default: return s.filter(i -> type(i).equals(type) && (uid.equals(s.owners.get(id(i))) || has(i.path("participants"), uid)));
        }
    }

    List<ObjectNode> social(String uid, String kind) {
        switch (String.valueOf(kind)) {
            case "following": return lookup(set(following, uid));
            case "followers": return lookup(others(following, uid));
            case "blocking": return lookup(set(blocking, uid));
            case "blockers": return lookup(others(blocking, uid));
            default: return List.of();
        }
    }

    private Res create(Req q, String uid, String type) {
        if (!(q.body instanceof ObjectNode o)) return err(400, "badRequest", "A JSON object is needed");
        ObjectNode i = o.deepCopy();
        String id = s.newId();
        if (!predefined(i)) i.remove("localId");
        i.put("id", id).put("type", type);
        stamp(i, null);
        author(i, null);
        if (type.equals("socialgroup") || type.equals("teamactivity")) {
            ArrayNode invited = i.putArray("invited");
            for (JsonNode e : o.path("participants")) { String who = e.isTextual() ? e.asText() : id(e); if (!who.equals(uid)) add(invited, who); }
            ArrayNode part = i.putArray("participants");
            if (type.equals("socialgroup")) part.add(uid);
        }
        if (type.equals("socialgroup") && !i.hasNonNull("groupState")) i.put("groupState", "private");
        ObjectNode answered = s.items.get(i.path("for").path("id").asText());
        if (type.equals("comment") && answered != null && type(answered).equals("comment")) {
            answered.withArrayProperty("answers").addObject().put("id", id);
            touch(answered);
        }
        s.owners.put(id, uid);
        // A track that passes a collecting place of a challenge the user joined, within the place's notification distance, counts for that challenge.
        List<double[]> line = type.equals("track") ? s.geometry(i) : List.of();
        for (Map.Entry<String, Map<String, ObjectNode>> e : challengers.entrySet()) {
            ObjectNode me = e.getValue().get(uid);
            if (me != null && goal(s.items.get(e.getKey())).stream().map(s.items::get).anyMatch(poi -> line.stream().anyMatch(p -> distance(p, s.point(poi)) <= poi.path("notificationDistance").asDouble()))) {
                me.withArrayProperty("addedTracks").addObject().put("id", id);
                touch(s.items.get(e.getKey()));
            }
        }
        return ok(contents(List.of(s.view(s.put(i), true, uid))));
    }

    /** The challenges a track counts for. */
    List<ObjectNode> countedFor(String track) {
        return s.filter(c -> type(c).equals("challenge") && challengers.getOrDefault(id(c), Map.of()).values().stream().anyMatch(p -> p.path("addedTracks").findValuesAsText("id").contains(track)));
    }

    private Res update(Req q, String uid, String type, String id) {
        ObjectNode old = s.items.get(id);
        if (old == null || !type(old).equals(type)) return err(404, "notFound", "No " + type + " " + id);
        if (!uid.equals(s.owners.get(id))) return err(403, "forbidden", "Only the author may change " + id);
        if (!(q.body instanceof ObjectNode o)) return err(400, "badRequest", "A JSON object is needed");
        ObjectNode i = o.deepCopy();
        i.remove("localId");
        // A predefined list keeps the local id it names.
        if (old.has("localId")) i.set("localId", old.get("localId"));
        i.put("id", id).put("type", type);
        stamp(i, old);
        author(i, old);
        if (type.equals("socialgroup") || type.equals("teamactivity")) for (String k : List.of("participants", "invited", "requests")) if (old.has(k)) i.set(k, old.get(k).deepCopy()); else i.remove(k);
        return ok(contents(List.of(s.view(s.put(i), true, uid))));
    }

    private Res delete(String uid, String type, String id) {
        ObjectNode old = s.items.get(id);
        if (old == null || !type(old).equals(type)) return err(404, "notFound", "No " + type + " " + id);
        if (!uid.equals(s.owners.get(id))) return err(403, "forbidden", "Only the author may delete " + id);
        s.items.remove(id);
        s.owners.remove(id);
        return ok(contents(List.of(M.createObjectNode().put("id", id).put("type", type))));
    }

    /** Images and documents, on their own or of a content ([<ooiId>/]media/images[/<imageId>]); images of one's own content are attached to it. */
    private Res media(Req q, String uid, String ooiId, String kind, String mediaId) {
        ObjectNode ooi = ooiId == null ? null : s.items.get(ooiId);
        String type = kind.equals("images") ? "image" : kind.equals("documents") ? "document" : null;
        if (type == null || ooiId != null && ooi == null) return err(404, "notFound", "No content " + ooiId);
        boolean attach = ooi != null && type.equals("image") && uid.equals(s.owners.get(ooiId));
        ObjectNode old = mediaId.isEmpty() ? null : s.items.get(mediaId);
        if (!mediaId.isEmpty() && (old == null || !uid.equals(s.owners.get(mediaId)))) return err(404, "notFound", "No own " + type + " " + mediaId);
        if (q.method.equals("DELETE")) {
            s.items.remove(mediaId);
            s.owners.remove(mediaId);
            if (attach) attach(ooi, old, false);
            return ok(contents(List.of(M.createObjectNode().put("id", mediaId).put("type", type))));
        }
        if (!(q.body instanceof ArrayNode list) || q.method.equals("PUT") == mediaId.isEmpty()) return err(400, "badRequest", "A JSON array is needed");
        List<ObjectNode> out = new ArrayList<>();
        for (JsonNode e : list) {
            ObjectNode i = e.deepCopy();
            String id = old == null ? s.newId() : mediaId;
            i.remove("localId");
            i.put("id", id).put("type", type);
            JsonNode data = i.remove("data");
            if (data != null) {
                s.files.put(id, Base64.getDecoder().decode(data.asText()));
                i.put("url", "http://" + q.host + "/files/" + id);
            }
            if (ooi != null) i.set("for", s.ref(ooiId, false));
            if (ooi != null && !i.has("point") && ooi.has("point")) i.set("point", ooi.get("point"));
            stamp(i, old);
            // A photo keeps the credit (author) its owner gives it; without one, its owner's name.
            s.owners.put(id, uid);
            out.add(s.view(s.put(i), true, uid));
            if (attach) attach(ooi, i, true);
        }
        return ok(contents(out));
    }

    private void attach(ObjectNode ooi, ObjectNode image, boolean add) {
        ArrayNode l = ooi.withArrayProperty("images");
        for (int k = l.size() - 1; k >= 0; k--) if (id(l.get(k)).equals(id(image))) l.remove(k);
        if (add) l.add(image.deepCopy());
        if (!add && id(ooi.path("primaryImage")).equals(id(image))) ooi.remove("primaryImage");
        if (add && !ooi.has("primaryImage")) ooi.set("primaryImage", s.ref(id(image), false));
        touch(ooi);
    }

    /** Joins, requests, invitations and removals of social groups and team activities; with participantIds only the organiser may act. */
    private Res participate(Req q, String uid, String id) {
        ObjectNode i = s.items.get(id);
        if (i == null || !q.method.equals("POST")) return err(404, "notFound", "No content " + id);
        List<String> others = q.q.containsKey("participantIds") ? split(q.p("participantIds")) : null;
        if (others != null && !uid.equals(s.owners.get(id))) return err(403, "forbidden", "Only the organiser may manage participants");
        ArrayNode part = i.withArrayProperty("participants"), invited = i.withArrayProperty("invited"), requests = i.withArrayProperty("requests");
        String action = String.valueOf(q.p("action"));
        if (!Set.of("join", "request", "remove", "accept", "reject", "invite").contains(action) || action.equals("invite") && others == null)
            return err(400, "badRequest", "Unknown action " + action);
        for (String who : others != null ? others : List.of(uid)) {
            switch (action) {
                case "join" -> { drop(invited, who); drop(requests, who); add(part, who); }
                case "request" -> add(requests, who);
                case "remove" -> drop(part, who);
                case "accept" -> { if (drop(others != null ? requests : invited, who)) add(part, who); }
                case "reject" -> drop(others != null ? requests : invited, who);
                default -> add(invited, who);
            }
        }
        touch(i);
        return ok(contents(List.of(s.view(i, true, uid))));
    }

    // ---- challenges, lists, share links

    private Res challenge(Req q, String uid, String id, String action) {
        ObjectNode c = s.items.get(id);
        if (c == null || !type(c).equals("challenge")) return err(404, "notFound", "No challenge " + id);
        Map<String, ObjectNode> all = challengers.computeIfAbsent(id, k -> new LinkedHashMap<>());
        ObjectNode me = all.get(uid);
        switch (action + " " + q.method) {
            case "signup POST":
                if (me == null) {
                    me = M.createObjectNode().put("id", uid).put("challengeId", id).put("signupDateTime", s.now());
                    me.set("goal", c.path("goal").deepCopy());
                    me.putObject("meta").putObject("author").put("id", uid).put("name", s.items.get(uid).path("title").asText());
                    all.put(uid, progress(c, me));
                }
                break;
            case "leave DELETE":
                all.remove(uid);
                break;
            case "checkPois PUT":
                if (me == null) return err(403, "notSignedUp", "Sign up for the challenge first");
                ArrayNode done = me.withObjectProperty("progress").withArrayProperty("completedPoiIds");
                for (JsonNode e : q.body == null ? M.createArrayNode() : q.body) {
                    String poi = e.isTextual() ? e.asText() : id(e);
                    if (goal(c).contains(poi)) add(done, poi);
                }
                progress(c, me);
                touch(c);
                return ok(contents(List.of(me.deepCopy())));
            default:
                return null;
        }
        return ok(contents(List.of(s.view(c, true, uid))));
    }

    private static List<String> goal(JsonNode c) {
        List<String> l = new ArrayList<>();
        for (JsonNode p : c.path("goal").path("collectingPois")) l.add(p.isTextual() ? p.asText() : id(p));
        return l;
    }

    private ObjectNode progress(ObjectNode c, ObjectNode me) {
        ObjectNode p = me.withObjectProperty("progress");
        int done = p.withArrayProperty("completedPoiIds").size(), all = goal(c).size();
        p.put("poisCompleted", done).put("poisRemaining", all - done).put("percentageCompleted", all == 0 ? 0 : 100.0 * done / all);
        if (all > 0 && done == all && !me.has("completedDateTime")) me.put("completedDateTime", s.now());
        return me;
    }

    private Res leaderboard(Req q, String id) {
        List<ObjectNode> ps = new ArrayList<>(challengers.getOrDefault(id, Map.of()).values());
        ps.sort(Comparator.comparingDouble((ObjectNode p) -> -p.path("progress").path("percentageCompleted").asDouble())
                .thenComparing(p -> p.path("completedDateTime").asText("~")).thenComparing(p -> p.path("signupDateTime").asText()));
        ObjectNode o = s.idList(ps, q);
        int start = o.get("startIndex").asInt(), end = start + o.get("contents").size();
        ArrayNode data = o.putArray("contents");
        for (int k = start; k < end; k++) data.add(ps.get(k).deepCopy().put("leaderboardPosition", k + 1));
        return ok(array(o));
    }

    private Res star(Req q, String uid, String id) {
        ObjectNode l = s.items.get(id);
        if (l == null || !type(l).equals("list")) return err(404, "notFound", "No list " + id);
        if (q.method.equals("POST")) set(starred, uid).add(id);
        else if (q.method.equals("DELETE")) set(starred, uid).remove(id);
        else return null;
        return ok(s.idList(lookup(set(starred, uid)), q));
    }

    private Res share(Req q, String id) {
        if (!s.items.containsKey(id)) return err(404, "notFound", "No content " + id);
        String key = shareKeys.computeIfAbsent(id, k -> Long.toHexString(random.nextLong()));
        return ok(M.createObjectNode().put("url", "http://" + q.host + "/alpportal/" + q.q.getOrDefault("lang", "en") + "/share/" + id + "?share=" + key));
    }

    // ---- user: social relations, profile, recommendations

    private Res userApi(Req q, String uid, String b, String c, String d) {
        switch (b) {
            case "profile":
                if (c.equals("connectedaccounts")) return ok(M.createObjectNode().set("connectedAccounts", connected(q, uid)));
                if (c.equals("banner")) return ok(s.data.path("banners"));
                if (c.equals("offlinemap")) return offlineMaps(q, uid, d);
                if (!c.isEmpty() || !q.method.equals("PUT") || !(q.body instanceof ObjectNode o)) return null;
                ObjectNode profile = s.items.get(uid);
                for (Map.Entry<String, JsonNode> e : o.properties()) if (!Set.of("id", "type", "meta").contains(e.getKey())) profile.set(e.getKey(), e.getValue());
                touch(profile);
                return ok(contents(List.of(s.view(profile, true, null))));
            case "recommendations": return c.equals("routes") ? ok(forYou(uid)) : null;
            case "recommendation": return ok(s.idList(recommend(uid, String.valueOf(q.p("type"))), q));
        }
        if (!q.method.equals(b.equals("follow") || b.equals("block") ? "POST" : "DELETE")) return null;
        ObjectNode other = s.items.get(c);
        // Users can be followed and blocked; organisations only followed.
        String kind = other == null ? "" : type(other);
        if (!kind.equals("user") && !(kind.equals("organisation") && b.endsWith("follow")) || c.equals(uid)) return err(404, "notFound", "No other user " + c);
        boolean blocked = set(blocking, uid).contains(c) || set(blocking, c).contains(uid);
        switch (b) {
            case "follow" -> {
                if (blocked) return err(403, "blocked", "Blocked users can't follow each other");
                set(following, uid).add(c);
            }
            case "unfollow" -> set(following, uid).remove(c);
            case "removeFollowers" -> set(following, c).remove(uid);
            case "block" -> { set(blocking, uid).add(c); set(following, uid).remove(c); set(following, c).remove(uid); }
            default -> set(blocking, uid).remove(c);
        }
        return ok(M.createObjectNode());
    }

    /** The data file's connected accounts, those the user has connected marked isConnected, each with the portal page that connects or disconnects it. */
    private ArrayNode connected(Req q, String uid) {
        ArrayNode out = s.data.path("connectedAccounts").deepCopy();
        for (JsonNode a : out) {
            boolean on = has(users.get(uid).path("connectedAccounts"), id(a));
            ((ObjectNode) a).put("isConnected", on).put("buttonUrl", "http://" + q.host + "/alpportal/en/" + (on ? "disconnect" : "connect") + ".html?i=" + id(a));
        }
        return out;
    }

    /** Connects or disconnects an account for the token's user; false without a valid token. */
    boolean connect(String token, String account, boolean on) {
        String uid = user(token);
        if (uid == null) return false;
        ArrayNode l = users.get(uid).withArrayProperty("connectedAccounts");
        if (on) add(l, account);
        else drop(l, account);
        return true;
    }

    private Res offlineMaps(Req q, String uid, String ids) {
        switch (q.method) {
            case "GET":
                return ok(contents(split(ids).stream().filter(i -> maps.containsKey(i) && uid.equals(s.owners.get(i))).map(maps::get).collect(Collectors.toList())));
            case "PUT":
                if (!(q.body instanceof ArrayNode list)) return err(400, "badRequest", "A JSON array is needed");
                List<ObjectNode> out = new ArrayList<>();
                for (JsonNode e : list) {
                    ObjectNode m = e.deepCopy(), old = maps.get(id(m));
                    if (old == null || !uid.equals(s.owners.get(id(m)))) old = null;
                    m.remove("localId");
                    m.put("id", old == null && (id(m).isEmpty() || maps.containsKey(id(m))) ? s.newId() : id(m));
                    stamp(m, old);
                    s.owners.put(id(m), uid);
                    maps.put(id(m), m);
                    out.add(m);
                }
                return ok(contents(out));
            case "DELETE":
                if (!uid.equals(s.owners.get(ids)) || maps.remove(ids) == null) return err(404, "notFound", "No offline map " + ids);
                s.owners.remove(ids);
                return ok(contents(List.of(M.createObjectNode().put("id", ids))));
            default:
                return null;
        }
    }

    private ObjectNode forYou(String uid) {
        double[] home = s.point(s.items.get(uid));
        List<ObjectNode> tours = s.filter(i -> type(i).equals("tour") && !s.owners.containsKey(id(i)) && s.point(i) != null);
        if (home != null) tours.sort(Comparator.comparingDouble(i -> distance(home, s.point(i))));
        ObjectNode o = M.createObjectNode().put("title", "Recommended for you");
        ArrayNode r = o.putArray("recommendedContents");
        for (ObjectNode t : tours) r.addObject().put("id", id(t)).put("type", type(t));
        if (!tours.isEmpty() && tours.get(0).has("primaryImage")) o.set("primaryImage", tours.get(0).get("primaryImage"));
        return o;
    }

    private List<ObjectNode> recommend(String uid, String type) {
        if (type.equals("social"))
            return s.filter(i -> type(i).equals("user") && !id(i).equals(uid) && !set(following, uid).contains(id(i)) && !set(blocking, uid).contains(id(i)) && !set(blocking, id(i)).contains(uid));
        return s.filter(i -> type(i).equals(type) && !uid.equals(s.owners.get(id(i))) && !has(i.path("participants"), uid)
                && !challengers.getOrDefault(id(i), Map.of()).containsKey(uid));
    }

    // ---- feeds

    /** Whether the item belongs to the owner: authored by the user, or made for the content. */
    private boolean related(JsonNode i, String ownerType, String owner) {
        return owner.equals(s.owners.get(id(i))) || !ownerType.equals("user") && owner.equals(i.path("for").path("id").asText());
    }

    /** Whether the item is one of the app's own lists, kept under the local id it names. */
    private static boolean predefined(JsonNode i) { return PREDEFINED_LISTS.contains(i.path("localId").asText()); }

    private List<ObjectNode> socialFeed(String uid, String lastId) {
        Set<String> who = new HashSet<>(set(following, uid));
        who.add(uid);
        List<ObjectNode> l = sorted(s.filter(i -> who.contains(s.owners.get(id(i))) && !type(i).equals("user") && !predefined(i)));
        for (int k = 0; lastId != null && k < l.size(); k++) if (id(l.get(k)).equals(lastId)) return l.subList(k + 1, l.size());
        return l;
    }

    private static List<ObjectNode> sorted(List<ObjectNode> l) {
        l.sort(Comparator.comparing((ObjectNode i) -> String.valueOf(modified(i))).reversed());
        return l;
    }

    private Res feed(Req q, List<ObjectNode> l) {
        ObjectNode o = s.idList(l, q);
        ArrayNode data = M.createArrayNode();
        for (JsonNode e : o.get("contents")) {
            ObjectNode i = s.items.get(id(e));
            boolean comment = type(i).equals("comment");
            JsonNode author = i.path("meta").path("author");
            ObjectNode f = data.addObject().put("id", id(i)).put("type", comment ? "commentFeedItem" : "snippetFeedItem");
            f.putObject("header").put("actionTime", modified(i))
                    .put("actionTitle", comment ? "wrote a comment" : "shared a " + TYPE_WORDS.getOrDefault(type(i), type(i)))
                    .set("chronicleActor", author.isObject() ? author : M.createObjectNode().put("id", "0").put("name", "Someone"));
            if (comment) {
                f.set("comment", s.view(i, true, null)); // a comment in full, with the texts written
                ObjectNode on = s.items.get(i.path("for").path("id").asText());
                f.set("content", on != null ? s.view(on, false, null) : i.path("for"));
            } else {
                f.set("content", s.view(i, false, null));
                f.put("snippetAppearance", "snippet");
            }
        }
        o.set("contents", data);
        return ok(o);
    }

    // ---- GPX

    private Res gpxExport(String id) {
        ObjectNode i = s.items.get(id);
        if (i == null) return err(404, "notFound", "No content " + id);
        List<double[]> line = s.coordinates(i.path("geoJson"));
        double[] at = s.point(i);
        if (line.isEmpty() && at == null) return err(400, "noGeometry", id + " has no geometry");
        String name = xml(i.path("title").asText(id));
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"Tourinfo content server stand-in\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n");
        if (line.isEmpty()) x.append(point("wpt", at)).append("<name>").append(name).append("</name></wpt>\n");
        else {
            x.append("<trk><name>").append(name).append("</name><trkseg>\n");
            for (double[] p : line) x.append(point("trkpt", p)).append("</trkpt>\n");
            x.append("</trkseg></trk>\n");
        }
        x.append("</gpx>\n");
        return ok(array(M.createObjectNode().put("filename", i.path("title").asText(id).replaceAll("[^\\w-]+", "_") + ".gpx").put("data", x.toString())));
    }

    private static String point(String tag, double[] p) {
        return String.format(Locale.ROOT, "<%s lat=\"%.6f\" lon=\"%.6f\"><ele>%.0f</ele>", tag, p[1], p[0], p[2]);
    }

    /** Turns the GPX track or route of the body ({"gpxData":{"filename","data"},"type"}) into a tour, not stored. */
    private Res gpxImport(Req q) {
        JsonNode body = q.body == null ? M.createObjectNode() : q.body;
        String gpx = body.path("gpxData").path("data").asText();
        List<double[]> line = new ArrayList<>();
        for (Matcher m = POINT.matcher(gpx); m.find(); ) {
            Map<String, Double> ll = new HashMap<>();
            for (Matcher a = ATTR.matcher(m.group(1)); a.find(); ) ll.put(a.group(1), Double.parseDouble(a.group(2)));
            if (ll.size() == 2) line.add(new double[]{ll.get("lon"), ll.get("lat"), m.group(2) != null ? Double.parseDouble(m.group(2)) : s.elevation(ll.get("lon"), ll.get("lat"))});
        }
        if (line.size() < 2) return err(400, "invalidGpx", "The GPX data holds no track or route");
        Matcher n = NAME.matcher(gpx);
        String title = n.find() ? n.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")
                : body.path("gpxData").path("filename").asText("Imported track").replaceAll("\\.gpx$", "");
        ObjectNode t = M.createObjectNode().put("type", body.path("type").asText("tour")).put("title", title);
        t.set("geoJson", line(line));
        return ok(array(s.derive(t)));
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- helpers

    private void stamp(ObjectNode i, JsonNode old) {
        String now = s.now();
        meta(i).withObjectProperty("timestamp").put("createdAt", old == null ? now : old.path("meta").path("timestamp").path("createdAt").asText(now)).put("lastModifiedAt", now);
    }

    /** Keeps the author the server recorded; a new item gets its author from its owner when stored. */
    private static void author(ObjectNode i, JsonNode old) {
        JsonNode a = old == null ? null : old.path("meta").get("author");
        if (a == null) meta(i).remove("author");
        else meta(i).set("author", a);
    }

    private void touch(ObjectNode i) { meta(i).withObjectProperty("timestamp").put("lastModifiedAt", s.now()); }

    private List<ObjectNode> lookup(Collection<String> ids) {
        return ids.stream().map(s.items::get).filter(Objects::nonNull).collect(Collectors.toList());
    }

    private static Set<String> set(Map<String, Set<String>> m, String k) { return m.computeIfAbsent(k, x -> new LinkedHashSet<>()); }

    private static Set<String> others(Map<String, Set<String>> m, String uid) {
        return m.entrySet().stream().filter(e -> e.getValue().contains(uid)).map(Map.Entry::getKey).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private static void add(ArrayNode l, String v) { if (!has(l, v)) l.add(v); }

    private static boolean drop(ArrayNode l, String v) {
        for (int k = 0; k < l.size(); k++) if (l.get(k).asText().equals(v)) { l.remove(k); return true; }
        return false;
    }
}
