/*
 * Stand-in for the content server that the SDK (com.zendelix.sdk) talks to, which can't be had here.
 * One local HTTP server answers what the SDK builds: the content API under /api/v2 (project paths
 * /api/v2/project/<id>/... and non-project paths with proj=), the portal pages under
 * /alpportal/<lang>/ (sign-in, register, onboarding, profile, hut booking, fly-over, content report, account merge, connecting and disconnecting accounts: generated forms), the routing and elevation host (/<source>/route, /oac/wrapper, /elevation),
 * navigation (/map/v4/navigation), the address lookup (/reverse: ReverseGeocoder), images (/img2/<id>/..., /api/shareImage) and document files (/files/<id>: uploaded, or from the data file's "files"); platform data, icons, static maps,
 * filter and avalanche reports are in Platform, the community and sync side in Community, the
 * buddy beacon in Beacons. Content comes from its own small data file (stubs/contentserver/data.json); what
 * clients create is kept in memory. Shapes: positions are GeoJSON [lng, lat, alt], boxes
 * [west, south, east, north]; id lists {"contents":[{"id","type","meta"}],"numFound","startIndex",
 * "remaining"}; other answers {"contents":[...]}; errors {"errors":[{"type","msg"}]}.
 * Start: ContentServer.start(0) (free port), port(), stop(); or its main(port).
 */
package contentserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

public final class ContentServer {
    static final ObjectMapper M = new ObjectMapper();
    static final Set<String> VERBOSE = Set.of("geoJson", "texts", "images", "coordinates", "waypoints", "track", "pois", "regions", "participants", "invited", "requests", "documents");
    /** The content types that take reviews: they carry their counts (communityInfo) from the first, 0 included. */
    static final Set<String> REVIEWED = Set.of("tour", "track", "poi", "hut", "gastro", "webcam", "condition", "event", "lodging", "offer", "skiresort",
            "crosscountryskirun", "mountainLift", "slope", "sledgingtrack", "snowshoeingtrack", "winterhikingtrack");
    static final Set<String> SUGGESTED = Set.of("tour", "poi", "gastro", "region", "lodging", "skiresort", "hut");
    static final Pattern COORD = Pattern.compile("\\s*(-?\\d{1,2}(?:\\.\\d+)?)\\s*[,; ]\\s*(-?\\d{1,3}(?:\\.\\d+)?)\\s*");
    final ObjectNode data;
    final Map<String, ObjectNode> items = new LinkedHashMap<>();
    final Map<String, String> owners = new HashMap<>();
    final Map<String, ObjectNode> cats = new HashMap<>();
    final Map<String, String> parents = new HashMap<>();
    final Map<String, Integer> bookings = new HashMap<>();
    final Map<String, ObjectNode> videos = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Community community;
    final Platform platform = new Platform(this);
    private final HttpServer http;
    private long nextId = 100000, lastMillis;

    private ContentServer(int port, Path file) throws IOException {
        data = (ObjectNode) M.readTree(file.toFile());
        for (JsonNode root : data.path("categories")) index((ObjectNode) root, null, root.path("ooiType").asText());
        List<ObjectNode> seed = new ArrayList<>();
        for (JsonNode i : data.path("contents")) seed.add(store(published((ObjectNode) i.deepCopy())));
        data.path("files").properties().forEach(f -> files.put(f.getKey(), Base64.getDecoder().decode(f.getValue().asText())));
        community = new Community(this);
        for (ObjectNode i : seed) put(i);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::exchange);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
    }

    /** Starts the server on the given port (0: a free one), with the data file found from the working directory. */
    public static ContentServer start(int port) throws IOException {
        String set = System.getProperty("contentserver.data");
        for (Path d = Paths.get("").toAbsolutePath(); set == null && d != null; d = d.getParent())
            if (Files.isRegularFile(d.resolve("stubs/contentserver/data.json"))) set = d.resolve("stubs/contentserver/data.json").toString();
        if (set == null) throw new FileNotFoundException("stubs/contentserver/data.json");
        return new ContentServer(port, Paths.get(set));
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        ((ExecutorService) http.getExecutor()).shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        ContentServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Content server stand-in at http://localhost:" + s.port());
    }

    /** Lets a test stand in for Google, Facebook or Apple: the given id token signs in the user. */
    public void acceptSignOnToken(String provider, String idToken, String username) {
        synchronized (this) { community.sso.put(provider + ":" + idToken, username); }
    }

    // ---- HTTP plumbing

    record Res(int status, String type, byte[] body) {}

    static final class Req {
        final String method, host, token;
        final List<String> seg = new ArrayList<>();
        final Map<String, String> q = new HashMap<>();
        final JsonNode body;

        Req(HttpExchange x) throws IOException {
            method = x.getRequestMethod();
            host = x.getRequestHeaders().getFirst("Host");
            URI u = x.getRequestURI();
            for (String s : u.getRawPath().split("/")) if (!s.isEmpty()) seg.add(dec(s));
            if (u.getRawQuery() != null) for (String p : u.getRawQuery().split("&")) {
                int i = p.indexOf('=');
                if (i > 0) q.put(dec(p.substring(0, i)), dec(p.substring(i + 1)));
            }
            String a = x.getRequestHeaders().getFirst("Authorization");
            token = a != null && a.startsWith("Bearer ") ? a.substring(7) : null;
            byte[] b = x.getRequestBody().readAllBytes();
            body = b.length == 0 ? null : M.readTree(b);
        }

        String p(String k) { return q.get(k); }

        int i(String k, int d) {
            try { return Integer.parseInt(q.get(k)); } catch (RuntimeException e) { return d; }
        }

        List<String> list(String k) { return split(q.get(k)); }

        private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }
    }

    private void exchange(HttpExchange x) throws IOException {
        Res r;
        try {
            Req q = new Req(x);
            synchronized (this) { r = dispatch(q); }
            if (r == null) r = err(404, "notFound", "No such endpoint: " + x.getRequestMethod() + " " + x.getRequestURI().getPath());
        } catch (Exception e) {
            r = err(400, "badRequest", String.valueOf(e.getMessage()));
        }
        x.getResponseHeaders().set("Content-Type", r.type);
        x.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream o = x.getResponseBody()) { o.write(r.body); }
    }

    static Res ok(Object o) { return json(200, o); }

    static Res json(int status, Object o) {
        try {
            return new Res(status, "application/json; charset=utf-8", M.writeValueAsBytes(o));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static Res err(int status, String type, String msg) {
        ObjectNode e = M.createObjectNode();
        e.putArray("errors").addObject().put("type", type).put("msg", msg);
        return json(status, e);
    }

    static ObjectNode contents(Collection<? extends JsonNode> list) {
        ObjectNode o = M.createObjectNode();
        o.putArray("contents").addAll(list);
        return o;
    }

    static ArrayNode array(JsonNode... nodes) { return M.createArrayNode().addAll(Arrays.asList(nodes)); }

    static String at(List<String> l, int i) { return i < l.size() ? l.get(i) : ""; }

    static List<String> split(String s) { return s == null || s.isEmpty() ? List.of() : Arrays.asList(s.split(",")); }

    private Res dispatch(Req q) throws IOException {
        List<String> s = q.seg;
        switch (at(s, 0)) {
            case "alpportal": return portal(q, at(s, 1), s.subList(Math.min(2, s.size()), s.size()));
            case "img2": return image(at(s, 1), at(s, 2), at(s, s.size() - 1));
            case "files": return files.containsKey(at(s, 1)) ? new Res(200, "application/octet-stream", files.get(at(s, 1))) : err(404, "notFound", "No file " + at(s, 1));
            case "elevation": return elevation(q);
            case "map": return "navigation".equals(at(s, 2)) ? navigation(q) : null;
            case "reverse": return ReverseGeocoder.reverse(data.path("places"), q);
            case "api": break;
            default: return s.size() == 2 && (s.get(1).equals("route") || s.get(1).equals("wrapper")) ? routing(q) : null;
        }
        int from = "v2".equals(at(s, 1)) ? 2 : 1;
        if ("project".equals(at(s, from)) && s.size() > from + 1) from += 2;
        List<String> p = s.subList(from, s.size());
        Res r = api(q, p);
        return r != null ? r : community.api(q, p);
    }

    private Res api(Req q, List<String> p) throws IOException {
        String a = at(p, 0), b = at(p, 1), c = at(p, 2);
        if (!q.method.equals("GET")) {
            if (a.equals("pushnotification")) return ok(BooleanNode.TRUE);
            if (a.equals("flightvideo") && q.method.equals("POST")) return flightVideo(q, b, c);
            if (a.equals("tracing")) {
                platform.trace(q.body);
                return ok(contents(List.of(BooleanNode.TRUE)));
            }
            return null;
        }
        switch (a) {
            case "contents": return p.size() == 4 && p.get(3).equals("availability") ? availability(q, b, c) : contentsGet(q, p);
            case "shareImage": return shareImage(q);
            case "search": return ok(b.equals("params") ? data.path("searchSettings") : idList(search(q), q));
            case "suggest": return ok(suggest(q));
            case "geosearch": return b.equals("regions") ? ok(regions(q)) : null;
            case "category": return b.equals("tree") ? ok(c.equals("routing") ? contents(routingTree(q.p("type"))) : trees(q)) : null;
            case "contentTypes": return ok(data.path("contentTypes"));
            case "menu": return ok(data.path("menus"));
            case "page": return data.path("pages").has(q.p("type")) ? ok(array(page(data.path("pages").get(q.p("type"))))) : err(404, "notFound", "No page " + q.p("type"));
            case "settings": return ok(contents(List.of(data.path("settings"))));
            case "lists": return ok(array(idList(lists(b), q)));
            case "platform": return b.equals("map") ? mapLayer(q, c) : platform.platform(q, b);
            case "iconfont": return platform.icon(q);
            case "staticmap": return platform.staticMap(q, b);
            case "filter": return ok(b.equals("settings") ? platform.filterSettings(q) : idList(platform.filter(q), q));
            case "carousel": return b.equals("paywall") ? ok(platform.paywall(q)) : null;
            case "reach": return platform.reach(b);
            case "avalanche": return b.equals("regions") ? ok(idList(platform.avalanche(q), q)) : null;
            case "weather": return weather(q, b);
            case "adscampaign": return ok(idList(List.of(), q));
            default: return c.equals("nearby") ? nearby(q, b, at(p, 3)) : null;
        }
    }

    /** A page of the data file, its widgets' images (given by id) as the image contents they name. */
    private JsonNode page(JsonNode stored) {
        JsonNode p = stored.deepCopy();
        for (JsonNode w : p.findParents("image")) if (items.containsKey(id(w.get("image")))) ((ObjectNode) w).set("image", items.get(id(w.get("image"))).deepCopy());
        return p;
    }

    // ---- content store

    ObjectNode store(ObjectNode i) {
        JsonNode owner = i.remove("owner");
        if (owner != null) owners.put(id(i), owner.asText());
        items.put(id(i), i);
        return i;
    }

    /** Stores an item with its references expanded and its derived values (point, bbox, metrics, timestamps) set. */
    ObjectNode put(ObjectNode i) {
        for (JsonNode root : data.path("categories")) if (!i.hasNonNull("category") && type(i).equals(root.path("ooiType").asText())) i.put("category", id(root));
        JsonNode c = i.get("category");
        if (c != null && c.isTextual() && cats.containsKey(c.asText())) i.set("category", category(c.asText()));
        for (String k : List.of("primaryImage", "for", "primaryRegion")) if (i.path(k).isTextual()) i.set(k, ref(i.get(k).asText(), false));
        for (String k : List.of("images", "regions", "pois", "items")) if (i.get(k) instanceof ArrayNode l) {
            ArrayNode out = M.createArrayNode();
            for (JsonNode e : l) out.add(!e.isTextual() ? e : k.equals("images") && items.containsKey(e.asText()) ? items.get(e.asText()).deepCopy() : ref(e.asText(), k.equals("regions")));
            i.set(k, out);
        }
        if (i.path("goal").get("collectingPois") instanceof ArrayNode l) {
            ArrayNode out = M.createArrayNode();
            for (JsonNode e : l) out.add(e.isTextual() && items.containsKey(e.asText()) ? view(items.get(e.asText()), false, null) : e);
            ((ObjectNode) i.get("goal")).set("collectingPois", out);
        }
        if (!i.has("primaryRegion") && i.path("regions").size() > 0) i.set("primaryRegion", i.get("regions").get(0));
        if (!i.has("primaryImage") && i.path("images").size() > 0) i.set("primaryImage", ref(i.get("images").get(0).path("id").asText(), false));
        derive(i);
        double[] at = point(i);
        if (at != null) i.set("coordinates", Platform.coordinates(at[1], at[0]));
        String owner = owners.get(id(i));
        if (owner != null && !meta(i).has("author"))
            meta(i).putObject("author").put("id", owner).put("name", items.containsKey(owner) ? items.get(owner).path("title").asText() : owner)
                    .put("workflow", items.containsKey(owner) ? items.get(owner).path("meta").path("workflow").asText(null) : null);
        ObjectNode t = meta(i).withObjectProperty("timestamp");
        if (!t.has("createdAt")) t.put("createdAt", now());
        if (!t.has("lastModifiedAt")) t.put("lastModifiedAt", t.get("createdAt").asText());
        if (i.path("report").get("valid") instanceof ObjectNode v && !v.has("createdAt")) v.put("createdAt", t.get("createdAt").asText());
        return store(i);
    }

    /** Sets point, bbox and metrics (length, ascent, duration) from the item's geometry. */
    ObjectNode derive(ObjectNode i) {
        List<double[]> line = geometry(i);
        if (line.isEmpty()) return i;
        if (!i.hasNonNull("point")) i.set("point", pos(line.get(0)));
        if (line.size() < 2) return i;
        if (i.path("geoJson").path("type").asText().equals("LineString") || i.path("track").has("segments")) i.set("geoJson", line(line));
        i.set("bbox", bbox(line));
        double len = 0, up = 0, down = 0, min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (int k = 0; k < line.size(); k++) {
            double[] p = line.get(k);
            min = Math.min(min, p[2]);
            max = Math.max(max, p[2]);
            if (k == 0) continue;
            double[] o = line.get(k - 1);
            len += distance(o, p);
            up += Math.max(0, p[2] - o[2]);
            down += Math.max(0, o[2] - p[2]);
        }
        String profile = i.path("category").path("id").asText().equals("12") ? "bike" : "hiking";
        double speed = data.path("speeds").path(profile).asDouble(4);
        ObjectNode m = i.withObjectProperty("metrics");
        m.put("length", Math.round(len));
        // A time its author gave (the app's, from its routes) stays.
        if (!m.path("duration").hasNonNull("minimal")) m.withObjectProperty("duration").put("minimal", Math.round(len / 1000 / speed * 60 + (profile.equals("bike") ? 0 : up / 300 * 60)));
        m.withObjectProperty("elevation").put("ascent", Math.round(up)).put("descent", Math.round(down)).put("minAltitude", Math.round(min)).put("maxAltitude", Math.round(max));
        return i;
    }

    ObjectNode ref(String id, boolean region) {
        ObjectNode o = M.createObjectNode().put("id", id);
        ObjectNode t = items.get(id);
        if (t != null) o.put("type", t.path(region ? "regionType" : "type").asText()).put("title", t.path("title").asText());
        return o;
    }

    ObjectNode category(String id) {
        ObjectNode c = cats.get(id).deepCopy();
        c.remove("category");
        c.remove("routing");
        return c;
    }

    private void index(ObjectNode c, String parent, String type) {
        if (!c.has("ooiType")) c.put("ooiType", type);
        cats.put(c.path("id").asText(), c);
        if (parent != null) parents.put(c.path("id").asText(), parent);
        for (JsonNode k : c.path("category")) index((ObjectNode) k, c.path("id").asText(), type);
    }

    /** The item as served: a copy, without the verbose-only fields for snippets, with the viewer's relations. */
    ObjectNode view(ObjectNode i, boolean verbose, String uid) {
        ObjectNode v = i.deepCopy();
        if (!verbose) v.remove(VERBOSE);
        List<ObjectNode> comments = related(id(i), "comments", null), conditions = related(id(i), "conditions", null);
        if (REVIEWED.contains(type(i)) || !comments.isEmpty() || !conditions.isEmpty()) v.set("communityInfo", communityInfo(comments, conditions));
        return community.decorate(v, uid);
    }

    /** The counts of what was written for a content, and its rating: the average of its reviews' assessments, with how many gave each number of stars. */
    private static ObjectNode communityInfo(List<ObjectNode> comments, List<ObjectNode> conditions) {
        ObjectNode o = M.createObjectNode().put("commentCount", comments.size()).put("conditionCount", conditions.size());
        int[] stars = new int[6];
        double sum = 0;
        for (ObjectNode c : comments) if (has(c.path("labels"), "review") && c.path("assessment").asDouble() >= 1) {
            stars[(int) Math.min(5, Math.round(c.get("assessment").asDouble()))]++;
            sum += c.get("assessment").asDouble();
        }
        int count = stars[1] + stars[2] + stars[3] + stars[4] + stars[5];
        o.put("rating", count == 0 ? 0 : sum / count).put("ratingCount", count);
        o.putObject("ratingDetails").put("oneStar", stars[1]).put("twoStar", stars[2]).put("threeStar", stars[3]).put("fourStar", stars[4]).put("fiveStar", stars[5]);
        return o;
    }

    static String id(JsonNode i) { return i.path("id").asText(); }

    static String type(JsonNode i) { return i.path("type").asText(); }

    static ObjectNode meta(ObjectNode i) { return i.withObjectProperty("meta"); }

    /** The data file's content and the users' profiles are published unless they say otherwise; a client's content has the workflow it sent. */
    static ObjectNode published(ObjectNode i) {
        if (!meta(i).has("workflow")) meta(i).put("workflow", "published");
        return i;
    }

    static String modified(JsonNode i) { return i.path("meta").path("timestamp").path("lastModifiedAt").asText(null); }

    /** An ISO-8601 timestamp, later than every one given before, so a change is always seen. */
    String now() {
        lastMillis = Math.max(System.currentTimeMillis(), lastMillis + 1);
        return Instant.ofEpochMilli(lastMillis).toString();
    }

    String newId() {
        while (items.containsKey(String.valueOf(nextId))) nextId++;
        return String.valueOf(nextId++);
    }

    List<ObjectNode> filter(Predicate<ObjectNode> p) { return items.values().stream().filter(p).collect(Collectors.toList()); }

    ObjectNode idList(List<ObjectNode> all, Req q) {
        int start = Math.min(Math.max(0, q.i("startIndex", 0)), all.size());
        int end = (int) Math.min(all.size(), (long) start + Math.max(0, q.i("count", all.size())));
        ObjectNode o = M.createObjectNode();
        ArrayNode c = o.putArray("contents");
        for (ObjectNode i : all.subList(start, end)) {
            ObjectNode e = c.addObject().put("id", id(i));
            if (!type(i).isEmpty()) e.put("type", type(i));
            if (modified(i) != null) e.putObject("meta").putObject("timestamp").put("lastModifiedAt", modified(i));
        }
        return o.put("numFound", all.size()).put("startIndex", start).put("remaining", all.size() - end);
    }

    private Res contentsGet(Req q, List<String> p) {
        if (p.size() == 1) return ok(array(idList(filter(i -> type(i).equals(q.p("type")) && !owners.containsKey(id(i))), q)));
        if (p.size() == 3 && p.get(2).equals("related")) return ok(idList(related(p.get(1), q.p("type"), q.p("sortBy")), q));
        if (p.size() > 3) return null;
        String type = p.size() == 3 ? p.get(1) : null, uid = community.user(q);
        boolean verbose = "verbose".equals(q.p("display"));
        List<ObjectNode> out = new ArrayList<>();
        for (String id : p.get(p.size() - 1).split(",")) {
            ObjectNode i = items.get(id);
            if (i != null && (type == null || type.equals(type(i)))) out.add(view(i, verbose, uid));
        }
        for (ObjectNode v : out) for (JsonNode c : v.path("goal").path("collectingPois")) if (c.get("category") instanceof ObjectNode k) icons(k, q.host);
        if (verbose && uid != null) community.viewed(uid, out);
        return ok(contents(out));
    }

    private List<ObjectNode> related(String id, String kind, String sortBy) {
        Map<String, String> types = Map.of("comments", "comment", "reviews", "comment", "questions", "comment", "conditions", "condition",
                "communityImages", "image", "tasks", "task", "challenges", "challenge", "accessibilityReports", "accessibilityReport");
        if ("followers".equals(kind) || "following".equals(kind)) return community.social(id, kind);
        String t = types.get(kind), label = Map.of("reviews", "review", "questions", "question").get(kind);
        List<ObjectNode> r = filter(i -> (id.equals(i.path("for").path("id").asText()) || i.path("oois").findValuesAsText("id").contains(id) || i.path("forContentList").findValuesAsText("id").contains(id)) && (t == null || t.equals(type(i)))
                && (label == null || has(i.path("labels"), label)));
        if ("challenges".equals(kind)) r.addAll(community.countedFor(id));
        if ("contents".equals(kind) || "allContents".equals(kind))
            for (JsonNode e : items.getOrDefault(id, M.createObjectNode()).path("items")) if (items.containsKey(id(e))) r.add(items.get(id(e)));
        // The photos of its comments are among a content's community images.
        if ("communityImages".equals(kind)) for (ObjectNode c : filter(i -> type(i).equals("comment") && id.equals(i.path("for").path("id").asText()))) for (JsonNode e : c.path("images")) if (items.containsKey(id(e))) r.add(items.get(id(e)));
        if ("createdAt".equals(sortBy) || "lastModifiedAt".equals(sortBy))
            r.sort(Comparator.comparing((ObjectNode i) -> i.path("meta").path("timestamp").path(sortBy).asText()).reversed());
        return r;
    }

    // ---- search, suggest, regions, categories

    /** Contents by text, type, category, region and box; without a type, images (shown with their contents), regions (the areas searched in), users (people, not contents) and knowledge pages (the app's help) stay out. */
    List<ObjectNode> search(Req q) {
        List<String> types = q.list("type"), cs = q.list("categories"), rs = q.list("regions");
        String[] words = q.p("query") == null ? new String[0] : q.p("query").toLowerCase(Locale.ROOT).trim().split("\\s+");
        double[] box = box(q.p("bbox"));
        List<ObjectNode> r = filter(i -> !owners.containsKey(id(i))
                && (types.isEmpty() ? !List.of("image", "region", "user", "knowledgepage").contains(type(i)) : types.contains(type(i)))
                && Arrays.stream(words).allMatch(w -> text(i).contains(w))
                && (cs.isEmpty() || cs.stream().anyMatch(c -> inCategory(i, c)))
                && (rs.isEmpty() || rs.stream().anyMatch(g -> inRegion(i, g)))
                && (box == null || inside(point(i), box))
                && (!"true".equals(q.p("onlyTop")) || hasLabel(i, "top")));
        double[] from = location(q);
        if (from != null) r.sort(Comparator.comparingDouble(i -> point(i) == null ? Double.MAX_VALUE : distance(from, point(i))));
        return r;
    }

    private ArrayNode suggest(Req q) {
        String text = q.p("query") == null ? "" : q.p("query").trim(), low = text.toLowerCase(Locale.ROOT);
        List<String> types = q.list("type");
        Predicate<String> want = t -> types.isEmpty() || types.contains(t);
        ArrayNode out = M.createArrayNode();
        Matcher m = COORD.matcher(text);
        if (m.matches() && want.test("coordinate")) {
            double lat = Double.parseDouble(m.group(1)), lng = Double.parseDouble(m.group(2));
            out.addObject().put("type", "coordinate").put("title", lat + ", " + lng).set("point", pos(new double[]{lng, lat, elevation(lng, lat)}));
        }
        if (low.isEmpty()) return out;
        if (want.test("search")) out.addObject().put("type", "search").put("title", text);
        double[] from = location(q);
        List<ObjectNode> hits = filter(i -> SUGGESTED.contains(type(i)) && want.test(type(i)) && !owners.containsKey(id(i)) && i.path("title").asText().toLowerCase(Locale.ROOT).contains(low));
        hits.sort(Comparator.comparing((ObjectNode i) -> !i.path("title").asText().toLowerCase(Locale.ROOT).startsWith(low))
                .thenComparingDouble(i -> from == null || point(i) == null ? 0 : distance(from, point(i))));
        for (ObjectNode i : hits.subList(0, Math.min(hits.size(), q.i("count", 10)))) {
            ObjectNode s = out.addObject().put("type", type(i)).put("title", i.path("title").asText()).put("id", id(i));
            String sub = i.path("category").path("title").asText(i.path("primaryRegion").path("title").asText(""));
            if (!sub.isEmpty()) s.put("subtitle", sub);
            if (i.has("point")) s.set("point", i.get("point"));
            if (i.has("bbox")) s.set("bbox", i.get("bbox"));
        }
        return out;
    }

    private ArrayNode regions(Req q) {
        double[] box = box(q.p("bbox"));
        ArrayNode out = M.createArrayNode();
        for (ObjectNode r : filter(i -> type(i).equals("region") && (box == null || intersects(box(i.get("bbox")), box)))) {
            if (out.size() >= q.i("count", Integer.MAX_VALUE)) break;
            out.addObject().put("id", id(r)).put("title", r.path("title").asText()).put("type", r.path("regionType").asText()).set("bbox", r.get("bbox"));
        }
        return out;
    }

    private ObjectNode trees(Req q) {
        List<String> types = q.list("type");
        Set<String> used = null;
        if (!"false".equals(q.p("pruned"))) {
            used = new HashSet<>();
            for (ObjectNode i : items.values()) for (String c = i.path("category").path("id").asText(null); c != null; c = parents.get(c)) used.add(c);
        }
        ObjectNode o = M.createObjectNode();
        ArrayNode a = o.putArray("category");
        for (JsonNode root : data.path("categories")) if (types.contains(root.path("ooiType").asText())) a.add(icons(tree(root, used, true), q.host));
        return o;
    }

    /** Each category of the tree without an icon gets a plain one: a disc in the data file's primary colour (iconfont). */
    private static ObjectNode icons(ObjectNode t, String host) {
        if (!t.has("icon")) t.putObject("icon").put("url", "http://" + host + "/api/v2/iconfont?name=" + id(t) + "&colorName=primary");
        for (JsonNode k : t.path("category")) icons((ObjectNode) k, host);
        return t;
    }

    /** A copy of the category tree, keeping only the nodes that keep(node) accepts and their ancestors. */
    private ObjectNode tree(JsonNode n, Set<String> keep, boolean root) {
        ObjectNode t = n.deepCopy();
        ArrayNode kids = t.putArray("category");
        for (JsonNode k : n.path("category")) {
            ObjectNode c = tree(k, keep, false);
            if (c != null) kids.add(c);
        }
        return root || keep == null || keep.contains(id(n)) || kids.size() > 0 ? t : null;
    }

    private List<ObjectNode> routingTree(String type) {
        Set<String> routed = cats.values().stream().filter(c -> c.has("routing")).map(ContentServer::id).collect(Collectors.toSet());
        List<ObjectNode> out = new ArrayList<>();
        for (JsonNode root : data.path("categories")) if (root.path("ooiType").asText().equals(type)) out.add(tree(root, routed, true));
        return out;
    }

    private List<ObjectNode> lists(String selection) {
        List<ObjectNode> l = filter(i -> type(i).equals("list") && !owners.containsKey(id(i)) && (!selection.equals("top") || hasLabel(i, "top")));
        if (selection.equals("trending")) l.sort(Comparator.comparingInt((ObjectNode i) -> -community.views(id(i))));
        return l;
    }

    boolean inCategory(JsonNode i, String cat) {
        for (String c = i.path("category").path("id").asText(null); c != null; c = parents.get(c)) if (c.equals(cat)) return true;
        return cat.equals(type(i)) || cat.equals("classifiedPois") && has(i.path("labels"), "classifiedPoi");
    }

    private boolean inRegion(JsonNode i, String region) {
        for (JsonNode r : i.path("regions")) if (id(r).equals(region)) return true;
        JsonNode r = items.get(region);
        return r != null && r.has("bbox") && inside(point(i), box(r.get("bbox")));
    }

    private static boolean hasLabel(JsonNode i, String label) { return has(i.path("labels"), label); }

    static boolean has(JsonNode list, String value) {
        for (JsonNode l : list) if (l.asText().equals(value)) return true;
        return false;
    }

    private static String text(JsonNode i) {
        return String.join(" ", i.path("title").asText(), i.path("teaserText").asText(), i.path("texts").path("short").asText(),
                i.path("texts").path("long").asText(), i.path("category").path("title").asText()).toLowerCase(Locale.ROOT);
    }

    // ---- map layers, nearby, weather

    private Res mapLayer(Req q, String layer) {
        JsonNode types = data.path("mapLayers").get(layer);
        if (types == null) return null;
        double[] box = box(q.p("bbox"));
        List<ObjectNode> hits = filter(i -> has(types, type(i)) && !owners.containsKey(id(i)) && point(i) != null && (box == null || inside(point(i), box)));
        if (!layer.equals("images") && !layer.equals("webcams")) return ok(idList(hits, q));
        List<ObjectNode> out = new ArrayList<>();
        for (JsonNode e : idList(hits, q).path("contents")) out.add(view(items.get(id(e)), false, null));
        return ok(contents(out));
    }

    private Res nearby(Req q, String id, String categories) {
        ObjectNode o = items.get(id);
        if (o == null || point(o) == null) return err(404, "notFound", "No content " + id);
        double[] at = point(o), box = box(q.p("bbox"));
        List<String> cs = split(categories);
        List<ObjectNode> hits = filter(i -> i != o && !owners.containsKey(id(i)) && point(i) != null && distance(at, point(i)) <= 50000
                && (cs.isEmpty() || cs.stream().anyMatch(c -> inCategory(i, c))) && (box == null || inside(point(i), box)));
        hits.sort(Comparator.comparingDouble(i -> distance(at, point(i))));
        ObjectNode answer = idList(hits, q);
        // The content's relations (data file "nearbyRelations", such as a tour's rest stops), named in the answer's meta as the server does.
        if (o.has("nearbyRelations")) answer.putObject("meta").set("relations", o.get("nearbyRelations"));
        return ok(answer);
    }

    /** The forecast of the nearest station, with temperatures moved by the height difference (0.65 K per 100 m), each day with its sunrise and sunset, its precipitation's total (rain and snow) and its morning, afternoon and evening. */
    private Res weather(Req q, String what) {
        ObjectNode forItem = what.equals("location") ? null : items.get(what);
        double[] at = forItem != null ? point(forItem) : location(q);
        if (at == null) return err(404, "notFound", "No location for weather");
        JsonNode station = null;
        for (JsonNode w : data.path("weather")) if (station == null || distance(at, point(w)) < distance(at, point(station))) station = w;
        double shift = (point(station)[2] - at[2]) * 0.0065;
        ObjectNode f = M.createObjectNode();
        f.set("current", shifted(station.get("current"), shift));
        LocalDate day = LocalDate.now();
        ArrayNode days = f.putArray("days");
        for (JsonNode d : station.path("days")) {
            String name = day.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
            int k = days.size();
            ObjectNode forecast = shifted(d, shift), e = days.addObject().put("date", day.toString()).put("title", k == 0 ? "Today" : k == 1 ? "Tomorrow" : name).put("weekday", name)
                    .put("weekdayShort", day.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH)).put("isWeekend", day.getDayOfWeek().getValue() > 5);
            ObjectNode rain = forecast.withObjectProperty("precipitation");
            rain.put("total", rain.path("rain").asDouble() + rain.path("snow").asDouble());
            e.set("periods", periods(forecast, day));
            e.set("forecast", forecast.set("astronomy", astronomy(at, day)));
            day = day.plusDays(1);
        }
        String hour = Instant.now().truncatedTo(ChronoUnit.HOURS).toString();
        f.put("generatedAt", now()).put("issuedAt", hour).put("iconBaseUrl", "http://" + q.host + "/img2/weather/").set("point", pos(at));
        if (forItem != null) f.set("for", ref(what, false));
        return ok(contents(List.of(f)));
    }

    /** Morning, afternoon and evening of the day: its weather, warming from the low to the high and cooling again. */
    private static ArrayNode periods(ObjectNode day, LocalDate date) {
        ArrayNode out = M.createArrayNode();
        double low = day.path("temperature").path("low").asDouble(), high = day.path("temperature").path("high").asDouble();
        String[] titles = {"Morning", "Afternoon", "Evening"};
        double[] warmth = {0.4, 1, 0.6};
        for (int k = 0; k < 3; k++) {
            ObjectNode f = day.deepCopy();
            long t = Math.round(low + (high - low) * warmth[k]);
            f.withObjectProperty("temperature").put("high", t).put("low", t);
            out.addObject().put("title", titles[k]).put("beginHour", 6 + 6 * k).put("endHour", 12 + 6 * k)
                    .put("begin", DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(date.atTime(6 + 6 * k, 0)))
                    .put("end", DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(date.atStartOfDay().plusHours(12 + 6 * k))).set("forecast", f);
        }
        return out;
    }

    /** Sunrise and sunset (UTC) at the position on the date: the sun 0.83 degrees below the horizon, from its declination and the equation of time. */
    static ObjectNode astronomy(double[] at, LocalDate date) {
        double b = 2 * Math.PI * (date.getDayOfYear() - 81) / 364, lat = Math.toRadians(at[1]), decl = Math.toRadians(23.44) * Math.sin(b);
        double noon = 720 - 4 * at[0] - (9.87 * Math.sin(2 * b) - 7.53 * Math.cos(b) - 1.5 * Math.sin(b));
        double half = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, (Math.sin(Math.toRadians(-0.83)) - Math.sin(lat) * Math.sin(decl)) / (Math.cos(lat) * Math.cos(decl)))))) * 4;
        Instant midnight = date.atStartOfDay(ZoneOffset.UTC).toInstant();
        return M.createObjectNode().put("sunrise", midnight.plusSeconds(Math.round((noon - half) * 60)).toString()).put("sunset", midnight.plusSeconds(Math.round((noon + half) * 60)).toString());
    }

    private static ObjectNode shifted(JsonNode forecast, double shift) {
        ObjectNode f = forecast.deepCopy();
        ObjectNode t = f.withObjectProperty("temperature");
        for (String k : List.of("high", "low", "chill")) if (t.has(k)) t.put(k, Math.round(t.get(k).asDouble() + shift));
        return f;
    }

    // ---- routing, elevation, navigation

    private Res routing(Req q) {
        double[] a = latLng(q.p("from")), b = latLng(q.p("to"));
        ObjectNode answer = M.createObjectNode();
        if (a == null || b == null) {
            answer.putArray("errors").addObject().put("type", "invalidParameters").put("msg", "from and to are required");
            return ok(answer);
        }
        double speed = q.p("speed") != null ? Double.parseDouble(q.p("speed")) : data.path("speeds").path(String.valueOf(q.p("profile"))).asDouble(data.path("speeds").path("default").asDouble());
        // Routes here are a straight line from the start to the end, cut into 1 to 100 steps of
        // about 200 m, each step's height read from the data file's grid. A routing service
        // follows a path network instead. The duration is the length divided by the speed alone,
        // with no allowance for the climb.
        int steps = (int) Math.max(1, Math.min(100, distance(a, b) / 200));
        List<double[]> line = new ArrayList<>();
        for (int k = 0; k <= steps; k++) {
            double lng = a[0] + (b[0] - a[0]) * k / steps, lat = a[1] + (b[1] - a[1]) * k / steps;
            line.add(new double[]{lng, lat, elevation(lng, lat)});
        }
        ObjectNode route = derive(M.createObjectNode().set("geoJson", line(line)));
        ObjectNode props = route.get("metrics").deepCopy();
        props.put("duration", Math.round(route.path("metrics").path("length").asDouble() / 1000 / speed * 60));
        answer.putArray("contents").add(collection(array(feature(line(line), props))));
        answer.putObject("settings").put("mode", q.p("mode")).put("profile", q.p("profile")).put("speed", speed).put("key", q.p("key")).put("proj", q.p("proj"));
        return ok(answer);
    }

    private Res elevation(Req q) {
        ArrayNode features = M.createArrayNode();
        for (String l : String.valueOf(q.p("locations")).split("\\|")) {
            double[] p = latLng(l);
            if (p == null) return err(400, "invalidParameters", "locations must be lat,lng|lat,lng");
            features.add(feature(M.createObjectNode().put("type", "Point").set("coordinates", pos(p)), M.createObjectNode()));
        }
        return ok(contents(List.of(collection(features))));
    }

    /**
     * Splits the route at every turn of 30 degrees or more into sections, with a crossing announcement at each turn. A section is
     * sent as the app's route matching reads it: stretches of at most 10 m, a feature each, each beginning where the one before
     * ends (the matching moves a fix past a feature's middle onto the next feature, at that feature's first point). Points less
     * than 10 cm apart (a tapped point and its routed leg's start, rounded to six decimals) are one point.
     */
    private Res navigation(Req q) {
        if (q.p("id") != null && !items.containsKey(q.p("id"))) return err(404, "notFound", "No content " + q.p("id"));
        List<double[]> line = coordinates(q.p("id") != null ? items.get(q.p("id")).path("geoJson") : q.body == null ? M.createObjectNode() : q.body);
        if (line.size() < 2) return err(400, "invalidGeometry", "A line of at least two points is needed");
        if ("true".equals(q.p("reverse"))) Collections.reverse(line);
        for (int k = line.size() - 1; k > 0; k--) if (distance(line.get(k - 1), line.get(k)) < 0.1) line.remove(k);
        ArrayNode f = M.createArrayNode().add(crossing(line.get(0), 0, "start", "Start your route"));
        int from = 0;
        for (int k = 1; k < line.size() - 1; k++) {
            double turn = (bearing(line.get(k), line.get(k + 1)) - bearing(line.get(k - 1), line.get(k)) + 540) % 360 - 180;
            if (Math.abs(turn) < 30) continue;
            String side = turn > 0 ? "right" : "left", code = Math.abs(turn) > 160 ? "turnaround" : side + (Math.abs(turn) < 67 ? "45" : Math.abs(turn) < 112 ? "90" : "135");
            sections(f, line.subList(from, k + 1));
            f.add(crossing(line.get(k), (int) Math.round(turn), code,
                    code.equals("turnaround") ? "Turn around" : (Math.abs(turn) < 67 ? "Bear " : Math.abs(turn) < 112 ? "Turn " : "Turn sharp ") + side));
            from = k;
        }
        sections(f, line.subList(from, line.size()));
        f.add(crossing(line.get(line.size() - 1), 0, "finish", "You have reached your destination"));
        return ok(array(collection(f)));
    }

    private static void sections(ArrayNode f, List<double[]> part) {
        for (int k = 1; k < part.size(); k++) {
            double[] a = part.get(k - 1), b = part.get(k);
            int n = (int) Math.max(1, Math.ceil(distance(a, b) / 10));
            for (int j = 0; j < n; j++) f.add(section(List.of(along(a, b, (double) j / n), along(a, b, (double) (j + 1) / n))));
        }
    }

    private static double[] along(double[] a, double[] b, double t) {
        return new double[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t};
    }

    private static ObjectNode section(List<double[]> part) {
        double length = 0;
        for (int k = 1; k < part.size(); k++) length += distance(part.get(k - 1), part.get(k));
        return feature(line(part), M.createObjectNode().put("type", "section").put("length", Math.round(length)));
    }

    private static ObjectNode crossing(double[] at, int angle, String code, String speech) {
        ObjectNode a = M.createObjectNode().put("priority", code.equals("finish") ? 100 : 10);
        a.set("point", pos(at));
        a.putObject("sign").put("code", code).put("text", code.equals("finish") ? "Destination" : speech);
        a.putObject("speech").put("beforeCrossing", "Soon: " + speech.toLowerCase(Locale.ROOT)).put("atCrossing", speech);
        a.putArray("outputChannels").add("ui").add("speech").add("watch");
        ObjectNode props = M.createObjectNode().put("type", "crossing").put("angle", angle);
        props.set("announcement", a);
        return feature(M.createObjectNode().put("type", "Point").set("coordinates", pos(at)), props);
    }

    /** Free beds of a hut or lodging (its bedCount less the nights booked through booking.html) for the next 14 days. */
    private Res availability(Req q, String type, String id) {
        ObjectNode i = items.get(id);
        if (i == null || !type(i).equals(type)) return err(404, "notFound", "No " + type + " " + id);
        ArrayNode out = M.createArrayNode();
        if (!i.has("bedCount")) return ok(out);
        for (LocalDate d = LocalDate.now(), end = d.plusDays(14); d.isBefore(end); d = d.plusDays(1)) {
            int free = Math.max(0, i.get("bedCount").asInt() - bookings.getOrDefault(id + "/" + d, 0));
            out.addObject().put("date", d.toString()).put("numTotal", free).put("textTotal", free + " beds free")
                    .put("url", "http://" + q.host + "/alpportal/" + q.q.getOrDefault("lang", "en") + "/booking.html?i=" + id + "&date=" + d);
        }
        return ok(out);
    }

    /** The share image of a content: one of its images (image=<id>), else its map. */
    private Res shareImage(Req q) throws IOException {
        ObjectNode i = items.get(String.valueOf(q.p("i")));
        if (i == null) return err(404, "notFound", "No content " + q.p("i"));
        if (q.p("image") == null) return platform.staticMap(q, id(i));
        for (JsonNode e : i.path("images")) if (id(e).equals(q.p("image"))) return image(id(e), "", "jpg");
        return err(404, "notFound", "No image " + q.p("image") + " of " + id(i));
    }

    /** Queues the fly-over video of a content for the signed-in user; the job page is the fly-over page. */
    private Res flightVideo(Req q, String type, String id) {
        if (community.user(q) == null) return err(401, "unauthorized", "A valid token is needed");
        ObjectNode i = items.get(id);
        if (i == null || !type(i).equals(type)) return err(404, "notFound", "No " + type + " " + id);
        String job = "job" + (videos.size() + 1);
        videos.put(job, M.createObjectNode().put("for", id).put("status", "queued").setAll(q.body == null ? M.createObjectNode() : (ObjectNode) q.body));
        return ok(contents(List.of(M.createObjectNode().put("id", id).put("status", "queued").put("jobId", job)
                .put("jobUrl", "http://" + q.host + "/alpportal/en/app-fly-ooi.html?i=" + id))));
    }

    // ---- portal pages and images

    private Res portal(Req q, String lang, List<String> path) {
        String page = path.isEmpty() ? "" : path.get(path.size() - 1), next = "skipOnboarding".equals(q.p("next")) ? "skipOnboarding" : "onboarding";
        if (page.equals("mapConfig.json")) return ok(data.path("mapConfig"));
        JsonNode given = data.path("portal").get(page);
        String html = given != null ? given.asText() : switch (page) {
            case "sign-in.html" -> form("Sign in", "oa.util.login", "community/login", "logonuser", next, q.p("email"));
            case "register.html" -> form("Register", "oa.i.IRegistrationProcess", "community/register", "registereduser", next, null) + sso(q);
            case "onboarding.html", "profile-edit.html" -> profileForm(q, page.equals("onboarding.html"));
            case "booking.html" -> bookingForm(q, lang);
            case "app-fly-ooi.html" -> items.containsKey(q.p("i")) ? "<h1>Flight over " + esc(items.get(q.p("i")).path("title").asText()) + "</h1>" : null;
            case "app-ugc-report-dialog.html" -> items.containsKey(q.p("i")) ? "<h1>Report " + esc(items.get(q.p("i")).path("title").asText()) + "</h1><form><textarea name=reason></textarea><button>Send report</button></form>" : null;
            case "app-viewranger.html" -> mergeForm(q);
            case "connect.html", "disconnect.html" -> connectPage(q, page.equals("connect.html"));
            default -> null;
        };
        if (html == null) return err(404, "notFound", "No page " + String.join("/", path));
        return new Res(200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><body>" + html + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /** A name and password form that posts to the community sign-in or registration and hands the token to the app. */
    private static String form(String title, String api, String path, String host, String next, String name) {
        return "<h1>" + title + "</h1><form id=f><input id=u name=username value=\"" + esc(name == null ? "" : name) + "\"><input id=p type=password name=password>"
                + "<button>" + title + "</button></form><p id=m></p><script>var oa={util:{},i:{}};" + api + "={getUsername:()=>u.value,getPassword:()=>p.value,getSsoProvider:()=>null,getSsoToken:()=>null};"
                + "f.onsubmit=e=>{e.preventDefault();fetch('/api/v2/" + path + "',{method:'POST',body:JSON.stringify({username:u.value,password:p.value})}).then(r=>r.json())"
                + ".then(r=>{if(r.status=='ok')location='zendelix://" + host + "?token='+r.data.token+'&next=" + next + "';else m.textContent=r.errors[0].msg})}</script>";
    }

    private static String sso(Req q) {
        StringBuilder b = new StringBuilder();
        for (String p : "true".equals(q.p("enableSso")) ? split(q.p("signOnSubmit") != null ? q.p("signOnSubmit") : q.p("signOnNative")) : List.<String>of())
            b.append("<p><a id=").append(esc(p)).append(" href=\"zendelix://singlesignon").append(esc(p)).append("\">Continue with ").append(esc(p)).append("</a></p>");
        return q.p("signOnSubmit") != null ? b + "<script>location=document.links[0].href</script>" : b.toString();
    }

    /** The display name of the token's user, saved through the profile API; onboarding then hands back to the app. */
    private String profileForm(Req q, boolean onboarding) {
        String token = String.valueOf(q.p("token"));
        return "<h1>" + (onboarding ? "Welcome" : "Your profile") + "</h1><form id=f><input id=t name=title></form><button form=f>Save</button><p id=m></p><script>"
                + "if(window.Onboarding){Onboarding.notifyStepChange('profile');Onboarding.notifySkippable(true)}"
                + "f.onsubmit=e=>{e.preventDefault();fetch('/api/v2/user/profile',{method:'PUT',headers:{Authorization:'Bearer " + esc(token) + "'},body:JSON.stringify({title:t.value})})"
                + ".then(r=>{if(!r.ok)throw r.status;" + (onboarding ? "location='zendelix://onboardeduser'" : "m.textContent='Saved'") + "}).catch(s=>m.textContent='Not saved: '+s)}</script>";
    }

    /** Merging an old account (vrToken) into the signed-in user (token), else signing in first; the links hand back to the app. */
    private String mergeForm(Req q) {
        String uid = community.user(q.p("token"));
        if (q.p("vrToken") == null) return null;
        return "<h1>Merge your old account</h1>" + (uid == null ? "<p><a href=\"zendelix://viewranger/login/zendelix\">Sign in to merge</a></p>"
                : "<p><a href=\"zendelix://viewranger/merge/success\">Merge into " + esc(items.get(uid).path("title").asText()) + "</a></p>") + "<p><a href=\"zendelix://viewranger/merge/later\">Later</a></p>";
    }

    /** Connects or disconnects the data file's account i for the token's user, as the account's button asks. */
    private String connectPage(Req q, boolean on) {
        for (JsonNode a : data.path("connectedAccounts"))
            if (id(a).equals(q.p("i")) && community.connect(q.p("token"), id(a), on)) return "<h1>" + esc(a.path("title").asText()) + (on ? " connected" : " disconnected") + "</h1>";
        return null;
    }

    /** Books beds of a hut for a night (date), which lowers its availability. */
    private String bookingForm(Req q, String lang) {
        ObjectNode i = items.get(String.valueOf(q.p("i")));
        if (i == null || !i.has("bedCount")) return null;
        String key = id(i) + "/" + q.p("date");
        if (q.p("beds") != null) bookings.merge(key, Math.max(0, Integer.parseInt(q.p("beds"))), Integer::sum);
        int free = Math.max(0, i.get("bedCount").asInt() - bookings.getOrDefault(key, 0));
        return "<h1>" + esc(i.path("title").asText()) + "</h1><p>" + esc(String.valueOf(q.p("date"))) + ": " + free + " beds free</p><form action=\"/alpportal/" + esc(lang)
                + "/booking.html\"><input type=hidden name=i value=" + id(i) + "><input type=hidden name=date value=\"" + esc(String.valueOf(q.p("date"))) + "\"><input type=number name=beds min=1 max=" + free + "><button>Book</button></form>";
    }

    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;").replace("'", "&#39;"); }

    /** An image of the requested size (e.g. 256x256) in the colour of the image content; a weather picture in a dark one from its name, a pattern (under the forecast's words and icon) a light one, so each icon reads at 3:1 or more on every pattern and on white. */
    private Res image(String id, String size, String ext) throws IOException {
        ObjectNode i = id.equals("weather") ? M.createObjectNode().put("color", String.format("#%06x", ext.startsWith("Pattern") ? 0xc0c0c0 | ext.hashCode() & 0x3f3f3f : ext.hashCode() & 0x5f5f5f)) : items.get(id);
        if (i == null || !id.equals("weather") && !type(i).equals("image")) return err(404, "notFound", "No image " + id);
        // A side given as "-" keeps the full image's 4:3 (48x-s is 48x36).
        Matcher m = Pattern.compile("(\\d+|-)x(\\d+|-)").matcher(size);
        boolean sized = m.find();
        int gw = sized && !m.group(1).equals("-") ? Integer.parseInt(m.group(1)) : 0, gh = sized && !m.group(2).equals("-") ? Integer.parseInt(m.group(2)) : 0;
        int w = Math.min(1024, gw > 0 ? gw : gh > 0 ? gh * 4 / 3 : 400), h = Math.min(1024, gh > 0 ? gh : gw > 0 ? gw * 3 / 4 : 300);
        // Every image is a flat fill of the content's colour at the requested size, capped at 1024
        // pixels on each side. It is not the stored photo that an image service sends.
        BufferedImage img = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode(i.path("color").asText("#808080")).getRGB();
        for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean png = ext.endsWith("png");
        ImageIO.write(img, png ? "png" : "jpg", out);
        return new Res(200, png ? "image/png" : "image/jpeg", out.toByteArray());
    }

    // ---- geometry

    /** An item's geometry: for a track the app recorded or edited (a tour the app planned: its "track"), the main route of each segment of its path (not of the original it was cropped from), before a geoJson that an earlier path gave it; else its geoJson. */
    List<double[]> geometry(JsonNode i) {
        List<double[]> l = new ArrayList<>();
        JsonNode path = i.has("track") ? i.path("track") : i.path("path");
        for (JsonNode s : path.path("segments")) l.addAll(coordinates(s.path("routes").path(s.path("mainIndex").asInt())));
        return l.isEmpty() ? coordinates(i.path("geoJson")) : l;
    }

    /** The geometry's positions, heights taken from the terrain where missing. */
    List<double[]> coordinates(JsonNode n) {
        List<double[]> l = new ArrayList<>();
        positions(n, l);
        for (double[] p : l) if (Double.isNaN(p[2])) p[2] = elevation(p[0], p[1]);
        return l;
    }

    static void positions(JsonNode n, List<double[]> out) {
        if (n.isArray() && n.size() >= 2 && n.get(0).isNumber()) out.add(new double[]{n.get(0).asDouble(), n.get(1).asDouble(), n.path(2).asDouble(Double.NaN)});
        else if (n.isArray()) for (JsonNode e : n) positions(e, out);
        else if (n.isObject()) for (String k : List.of("coordinates", "geometry", "features")) positions(n.path(k), out);
    }

    static ArrayNode pos(double[] p) { return M.createArrayNode().add(Math.round(p[0] * 1e6) / 1e6).add(Math.round(p[1] * 1e6) / 1e6).add(Math.round(p[2])); }

    static ObjectNode line(List<double[]> l) {
        ObjectNode g = M.createObjectNode().put("type", "LineString");
        ArrayNode c = g.putArray("coordinates");
        for (double[] p : l) c.add(pos(p));
        return g;
    }

    static ObjectNode feature(JsonNode geometry, ObjectNode props) {
        ObjectNode f = M.createObjectNode().put("type", "Feature");
        f.set("geometry", geometry);
        f.set("properties", props);
        return f;
    }

    static ObjectNode collection(ArrayNode features) {
        ObjectNode c = M.createObjectNode().put("type", "FeatureCollection");
        c.set("features", features);
        return c;
    }

    static ArrayNode bbox(List<double[]> l) {
        double w = 180, s = 90, e = -180, n = -90;
        for (double[] p : l) { w = Math.min(w, p[0]); e = Math.max(e, p[0]); s = Math.min(s, p[1]); n = Math.max(n, p[1]); }
        return M.createArrayNode().add(w).add(s).add(e).add(n);
    }

    /** The item's position with its height, from the item or else from the terrain. */
    double[] point(JsonNode i) {
        List<double[]> l = coordinates(i.path("point"));
        return l.isEmpty() ? null : l.get(0);
    }

    /** Bilinear height from the data file's terrain grid (rows south to north, clamped at its edges). */
    double elevation(double lng, double lat) {
        JsonNode e = data.path("elevation"), b = e.path("bbox"), g = e.path("grid");
        int rows = g.size(), cols = g.get(0).size();
        double x = Math.max(0, Math.min(1, (lng - b.get(0).asDouble()) / (b.get(2).asDouble() - b.get(0).asDouble()))) * (cols - 1);
        double y = Math.max(0, Math.min(1, (lat - b.get(1).asDouble()) / (b.get(3).asDouble() - b.get(1).asDouble()))) * (rows - 1);
        int x0 = (int) Math.min(x, cols - 2), y0 = (int) Math.min(y, rows - 2);
        double fx = x - x0, fy = y - y0;
        double south = g.get(y0).get(x0).asDouble() * (1 - fx) + g.get(y0).get(x0 + 1).asDouble() * fx;
        double north = g.get(y0 + 1).get(x0).asDouble() * (1 - fx) + g.get(y0 + 1).get(x0 + 1).asDouble() * fx;
        return Math.round(south * (1 - fy) + north * fy);
    }

    static double distance(double[] a, double[] b) {
        double la = Math.toRadians(a[1]), lb = Math.toRadians(b[1]), dl = Math.toRadians(b[0] - a[0]);
        double h = Math.pow(Math.sin((lb - la) / 2), 2) + Math.cos(la) * Math.cos(lb) * Math.pow(Math.sin(dl / 2), 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    static double bearing(double[] a, double[] b) {
        double la = Math.toRadians(a[1]), lb = Math.toRadians(b[1]), dl = Math.toRadians(b[0] - a[0]);
        return Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(lb), Math.cos(la) * Math.sin(lb) - Math.sin(la) * Math.cos(lb) * Math.cos(dl)));
    }

    static double[] box(Object v) {
        List<String> l = v instanceof JsonNode n ? List.of(n.path(0).asText(), n.path(1).asText(), n.path(2).asText(), n.path(3).asText()) : split((String) v);
        try {
            return l.size() == 4 ? l.stream().mapToDouble(Double::parseDouble).toArray() : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static boolean inside(double[] p, double[] box) { return p != null && p[0] >= box[0] && p[0] <= box[2] && p[1] >= box[1] && p[1] <= box[3]; }

    static boolean intersects(double[] a, double[] b) { return a != null && a[0] <= b[2] && a[2] >= b[0] && a[1] <= b[3] && a[3] >= b[1]; }

    /** "lat,lng" as a position with its terrain height. */
    double[] latLng(String s) {
        double[] v = box(s + ",0,0");
        return v == null ? null : new double[]{v[1], v[0], elevation(v[1], v[0])};
    }

    private double[] location(Req q) {
        return q.p("lat") == null || q.p("lng") == null ? null : latLng(q.p("lat") + "," + q.p("lng"));
    }
}
