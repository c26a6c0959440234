/*
 * Platform side of the content server stand-in (see ContentServer): platform data under
 * platform/<kind> (lists from the data file; coordinates converted to UTM, decimal degrees and
 * degrees-minutes-seconds; knowledge pages looked up by name; tags and resolvable views by
 * category), icon font icons (iconfont: the flag or arrow its name tells, else a disc, of the asked colour and size), static maps
 * (staticmap/<id>: the item's line or point drawn to the asked size), filter (search narrowed by the
 * type's filter settings: ranges, flags, values) with filter/settings, avalanche/regions (the
 * avalanche reports still valid), the paywall carousel (carousel/paywall: knowledge pages labelled
 * paywall, or those named in panels) and content reach (reach/<id>: the counts of the aspects sent
 * to tracing/aspect for the content). Answers are JSON or images.
 */
package contentserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import static contentserver.ContentServer.*;

final class Platform {
    private static final Pattern SIZE = Pattern.compile("(\\d+)x(\\d+)");
    private final ContentServer s;
    private final List<JsonNode> aspects = new ArrayList<>();

    Platform(ContentServer s) { this.s = s; }

    Res platform(Req q, String kind) {
        JsonNode p = s.data.path("platform");
        switch (kind) {
            case "coordinates": {
                double[] at = s.latLng(q.p("lat") + "," + q.p("lng"));
                return at == null ? err(400, "invalidParameters", "lat and lng are required") : ok(coordinates(at[1], at[0]));
            }
            case "knowledgePages":
                return ok(M.createArrayNode().addAll(s.filter(i -> type(i).equals("knowledgepage") && i.path("name").asText().equals(q.p("name")))));
            case "tags": {
                ArrayNode out = M.createArrayNode();
                for (JsonNode g : p.path("tags")) if (q.p("category") == null || inTree(q.p("category"), g.path("categories"))) out.add(g);
                return ok(out);
            }
            case "resolvableViews": {
                ArrayNode out = M.createArrayNode();
                for (String c = q.p("category"); c != null; c = s.parents.get(c)) for (JsonNode v : p.path("resolvableViews").path(c)) if (!has(out, v.asText())) out.add(v);
                return ok(out);
            }
            default:
                return p.has(kind) && p.get(kind).isArray() ? ok(p.get(kind)) : null;
        }
    }

    private boolean inTree(String category, JsonNode categories) {
        for (String c = category; c != null; c = s.parents.get(c)) if (has(categories, c)) return true;
        return false;
    }

    static ArrayNode coordinates(double lat, double lng) {
        ArrayNode out = M.createArrayNode();
        out.addObject().put("type", "dd").put("title", "Decimal degrees").put("value", String.format(Locale.ROOT, "%.5f, %.5f", lat, lng));
        out.addObject().put("type", "dms").put("title", "Degrees, minutes, seconds").put("value", dms(lat, "NS") + " " + dms(lng, "EW"));
        if (lat >= -80 && lat < 84) out.addObject().put("type", "utm").put("title", "UTM").put("value", utm(lat, lng));
        return out;
    }

    private static String dms(double v, String hemispheres) {
        double a = Math.abs(v);
        int d = (int) a, m = (int) ((a - d) * 60);
        return String.format(Locale.ROOT, "%d°%02d'%04.1f\"%c", d, m, (a - d - m / 60.0) * 3600, hemispheres.charAt(v < 0 ? 1 : 0));
    }

    /** UTM on WGS84 (transverse Mercator series), e.g. "32T 681234 5253456". */
    static String utm(double lat, double lng) {
        int zone = (int) Math.floor((lng + 180) / 6) + 1;
        double a = 6378137, f = 1 / 298.257223563, e2 = f * (2 - f), ep2 = e2 / (1 - e2), k0 = 0.9996;
        double phi = Math.toRadians(lat), sin = Math.sin(phi), cos = Math.cos(phi), tan = Math.tan(phi);
        double n = a / Math.sqrt(1 - e2 * sin * sin), t = tan * tan, c = ep2 * cos * cos, x = cos * Math.toRadians(lng - (zone * 6 - 183));
        double m = a * ((1 - e2 / 4 - 3 * e2 * e2 / 64 - 5 * e2 * e2 * e2 / 256) * phi - (3 * e2 / 8 + 3 * e2 * e2 / 32 + 45 * e2 * e2 * e2 / 1024) * Math.sin(2 * phi)
                + (15 * e2 * e2 / 256 + 45 * e2 * e2 * e2 / 1024) * Math.sin(4 * phi) - 35 * e2 * e2 * e2 / 3072 * Math.sin(6 * phi));
        double east = k0 * n * (x + (1 - t + c) * Math.pow(x, 3) / 6 + (5 - 18 * t + t * t + 72 * c - 58 * ep2) * Math.pow(x, 5) / 120) + 500000;
        double north = k0 * (m + n * tan * (x * x / 2 + (5 - t + 9 * c + 4 * c * c) * Math.pow(x, 4) / 24 + (61 - 58 * t + t * t + 600 * c - 330 * ep2) * Math.pow(x, 6) / 720));
        return String.format(Locale.ROOT, "%d%c %.0f %.0f", zone, "CDEFGHJKLMNPQRSTUVWXX".charAt((int) Math.floor((lat + 80) / 8)), east, lat < 0 ? north + 10000000 : north);
    }

    /** The named icon (see shape) in the asked colour (hex or colour name of the data file), height x density pixels square. */
    Res icon(Req q) throws IOException {
        if (q.p("name") == null || q.p("name").isEmpty()) return err(400, "invalidParameters", "name is required");
        String named = s.data.path("platform").path("colors").path(String.valueOf(q.p("colorName"))).asText(null);
        String hex = q.p("color") != null ? q.p("color") : named != null ? named : "000000";
        int side = Math.min(512, q.i("height", 24) * Math.max(1, (int) leading(q.p("density"), 1)));
        BufferedImage img = new BufferedImage(side, side, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color((int) Long.parseLong(hex.length() > 6 ? hex.substring(hex.length() - 6) : hex, 16)));
        g.fill(shape(q.p("name"), side));
        g.dispose();
        return png(img, true);
    }

    /** The shape its name's words tell: a flag, an arrow pointing up, right, down or left; a disc for any other name. */
    private static Shape shape(String name, double s) {
        List<String> words = Arrays.asList(name.toLowerCase(Locale.ROOT).split("[^a-z]+"));
        int turn = words.contains("flag") ? 0 : words.stream().mapToInt(List.of("up", "right", "down", "left")::indexOf).filter(i -> i >= 0).findFirst().orElse(-1);
        if (turn < 0) return new Ellipse2D.Double(0, 0, s, s);
        // A flag on its pole, or an arrow pointing up (turned a quarter round per step), as x, y pairs of the unit square.
        double[] outline = words.contains("flag") ? new double[]{0.2, 0.1, 0.9, 0.3, 0.32, 0.5, 0.32, 0.95, 0.2, 0.95}
                : new double[]{0.5, 0.05, 0.95, 0.5, 0.65, 0.5, 0.65, 0.95, 0.35, 0.95, 0.35, 0.5, 0.05, 0.5};
        Path2D p = new Path2D.Double();
        p.moveTo(s * outline[0], s * outline[1]);
        for (int i = 2; i < outline.length; i += 2) p.lineTo(s * outline[i], s * outline[i + 1]);
        p.closePath();
        return AffineTransform.getRotateInstance(turn * Math.PI / 2, s / 2, s / 2).createTransformedShape(p);
    }

    private static double leading(String v, double d) {
        Matcher m = Pattern.compile("^(\\d+)").matcher(String.valueOf(v));
        return m.find() ? Double.parseDouble(m.group(1)) : d;
    }

    /** The item's line (or point) drawn into its bounding box, padded, at the asked size (e.g. 600x400f). */
    Res staticMap(Req q, String id) throws IOException {
        ObjectNode i = s.items.get(id);
        List<double[]> line = i == null ? List.of() : s.coordinates(i.path("geoJson"));
        if (line.isEmpty() && i != null && s.point(i) != null) line = List.of(s.point(i));
        if (line.isEmpty()) return err(404, "notFound", "No geometry for " + id);
        Matcher m = SIZE.matcher(String.valueOf(q.p("size")));
        boolean sized = m.find();
        int w = sized ? Math.max(1, Math.min(1024, Integer.parseInt(m.group(1)))) : 400, h = sized ? Math.max(1, Math.min(1024, Integer.parseInt(m.group(2)))) : 300;
        ArrayNode b = bbox(line);
        double west = b.get(0).asDouble(), south = b.get(1).asDouble(), dx = Math.max(1e-4, b.get(2).asDouble() - west), dy = Math.max(1e-4, b.get(3).asDouble() - south);
        boolean png = "png".equals(q.p("format"));
        BufferedImage img = new BufferedImage(w, h, png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0xe8efe3));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(0xdc2017));
        g.setStroke(new BasicStroke(3));
        int pad = Math.min(w, h) / 10, px = -1, py = -1;
        for (double[] p : line) {
            int x = pad + (int) Math.round((p[0] - west) / dx * (w - 2 * pad)), y = h - pad - (int) Math.round((p[1] - south) / dy * (h - 2 * pad));
            if (px >= 0) g.drawLine(px, py, x, y);
            px = x;
            py = y;
        }
        if (line.size() == 1) g.fillOval(w / 2 - 6, h / 2 - 6, 12, 12);
        g.dispose();
        return png(img, png);
    }

    private static Res png(BufferedImage img, boolean png) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, png ? "png" : "jpg", out);
        return new Res(200, png ? "image/png" : "image/jpeg", out.toByteArray());
    }

    // ---- filter, avalanche reports

    /** The search hits narrowed by every filter setting of the type that the query sets. */
    List<ObjectNode> filter(Req q) {
        List<ObjectNode> hits = s.search(q);
        for (JsonNode f : s.data.path("filterSettings").path(String.valueOf(q.p("type")))) {
            String v = q.p(f.path("name").asText());
            if (v != null && !v.isEmpty()) hits.removeIf(i -> !matches(f, at(i, f.path("path").asText()), v));
        }
        return hits;
    }

    private static JsonNode at(JsonNode i, String path) {
        for (String k : path.split("\\.")) i = i.path(k);
        return i;
    }

    private static boolean matches(JsonNode f, JsonNode value, String wanted) {
        switch (f.path("filter").path("type").asText()) {
            case "range": {
                String[] r = (wanted + ",").split(",", -1);
                if (!value.isNumber()) return false;
                return (r[0].isEmpty() || value.asDouble() >= Double.parseDouble(r[0])) && (r[1].isEmpty() || value.asDouble() <= Double.parseDouble(r[1]));
            }
            case "bool": {
                boolean set = value.isArray() ? has(value, f.path("name").asText()) : value.asBoolean();
                return set == Boolean.parseBoolean(wanted);
            }
            default:
                return value.isArray() ? split(wanted).stream().anyMatch(w -> has(value, w)) : split(wanted).contains(value.asText());
        }
    }

    /** The type's settings, those limited to categories only for the category asked (or one above it). */
    ArrayNode filterSettings(Req q) {
        ArrayNode out = M.createArrayNode();
        for (JsonNode f : s.data.path("filterSettings").path(String.valueOf(q.p("type"))))
            if (!f.has("categories") || q.p("categories") != null && split(q.p("categories")).stream().anyMatch(c -> inTree(c, f.get("categories")))) out.add(f);
        return out;
    }

    /** The avalanche reports not yet expired, within the bbox if one is given. */
    List<ObjectNode> avalanche(Req q) {
        double[] box = box(q.p("bbox"));
        String today = LocalDate.now().toString();
        return s.filter(i -> type(i).equals("avalancheReport") && i.path("report").path("valid").path("validTo").asText("9999").compareTo(today) >= 0
                && (box == null || intersects(box(i.get("bbox")), box)));
    }

    // ---- paywall carousel, content reach

    ObjectNode paywall(Req q) {
        List<String> names = q.list("panels");
        List<ObjectNode> pages = s.filter(i -> type(i).equals("knowledgepage") && (names.isEmpty() ? has(i.path("labels"), "paywall") : names.contains(i.path("name").asText())));
        pages.sort(Comparator.comparingInt(i -> names.indexOf(i.path("name").asText())));
        ObjectNode c = s.data.path("paywall").deepCopy();
        c.put("carouselType", "PAYWALL").putArray("panels").addAll(pages);
        return c;
    }

    void trace(JsonNode body) {
        if (body != null && body.isArray()) body.forEach(aspects::add);
    }

    /** Teasers, detail pages and ad clicks of the content counted from the aspects traced. */
    Res reach(String id) {
        if (!s.items.containsKey(id)) return err(404, "notFound", "No content " + id);
        Map<String, Long> n = new HashMap<>();
        for (JsonNode a : aspects) if (id.equals(a.path("id").asText())) n.merge(a.path("name").asText(), a.path("count").asLong(), Long::sum);
        ObjectNode r = M.createObjectNode().put("id", id);
        r.putObject("reaches").put("teasers", n.getOrDefault("teaser", 0L)).put("details", n.getOrDefault("page", 0L))
                .put("actions", n.getOrDefault("adscampaignClick", 0L)).put("downloads", 0);
        return ok(contents(List.of(r)));
    }
}
