/*
 * Buddy beacon side of the content server stand-in (see ContentServer, Community): pelvanix/...
 * for the signed-in user. Positions sent (messages) are kept per sender; a share link lets others
 * follow the sender (following), the sender manages followers; followers get the last message of
 * each buddy (last), the track of those sharing their history (history), and the ids of the buddies
 * they follow dated by the last message (following). users suggests users by name. Answers are
 * JSON arrays, e.g. [true].
 */
package contentserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.security.SecureRandom;
import java.util.*;

import static contentserver.ContentServer.*;

final class Beacons {
    private final ContentServer s;
    private final Map<String, String> links = new HashMap<>();
    private final Map<String, Set<String>> followers = new HashMap<>();
    private final Map<String, List<ObjectNode>> messages = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    Beacons(ContentServer s) { this.s = s; }

    Res api(Req q, String uid, String what) {
        String m = q.method;
        List<String> ids = q.list("ids");
        switch (what + " " + m) {
            case "messages POST": {
                if (!(q.body instanceof ArrayNode list)) return err(400, "badRequest", "A JSON array is needed");
                List<ObjectNode> mine = messages.computeIfAbsent(uid, k -> new ArrayList<>());
                for (JsonNode e : list) {
                    ObjectNode msg = e.deepCopy();
                    msg.set("buddy", buddy(uid));
                    if (!msg.path("messageDateTime").isTextual()) msg.put("messageDateTime", s.now());
                    mine.add(msg);
                }
                mine.sort(Comparator.comparing(x -> x.path("messageDateTime").asText()));
                return yes();
            }
            case "shareLink GET": return ok(links.containsValue(uid) ? array(M.getNodeFactory().textNode(url(q, key(uid)))) : M.createArrayNode());
            case "shareLink POST": {
                links.values().remove(uid);
                String key = Long.toHexString(random.nextLong());
                links.put(key, uid);
                return ok(array(M.getNodeFactory().textNode(url(q, key))));
            }
            case "shareLink DELETE": links.values().remove(uid); return yes();
            case "followers GET": return ok(buddies(followers(uid)));
            case "followers POST":
                for (JsonNode e : q.body == null ? M.createArrayNode() : q.body) if (isUser(e.asText()) && !e.asText().equals(uid)) followers(uid).add(e.asText());
                return ok(buddies(followers(uid)));
            case "followers DELETE": followers(uid).removeAll(ids); return yes();
            case "following GET": {
                ObjectNode o = M.createObjectNode();
                ArrayNode c = o.putArray("contents");
                for (String b : following(uid)) if (!messages.getOrDefault(b, List.of()).isEmpty())
                    c.addObject().put("id", b).putObject("meta").putObject("timestamp").put("lastModifiedAt", last(b).path("messageDateTime").asText());
                return ok(o);
            }
            case "following POST": {
                String link = q.body == null ? "" : q.body.path("shareLink").asText();
                String owner = links.get(link.substring(link.lastIndexOf('/') + 1));
                if (owner == null || owner.equals(uid)) return ok(array(BooleanNode.FALSE));
                followers(owner).add(uid);
                return yes();
            }
            case "following DELETE": for (String b : ids) followers(b).remove(uid); return yes();
            case "last GET": {
                ArrayNode out = M.createArrayNode();
                for (String b : ids) if (visible(uid, b)) out.add(last(b));
                return ok(out);
            }
            case "history GET": {
                ArrayNode out = M.createArrayNode();
                for (String b : ids) if (visible(uid, b) && last(b).path("isSharingHistory").asBoolean()) {
                    List<double[]> line = new ArrayList<>();
                    for (ObjectNode msg : messages.get(b)) positions(msg.path("point"), line);
                    for (double[] p : line) if (Double.isNaN(p[2])) p[2] = s.elevation(p[0], p[1]);
                    out.add(last(b).deepCopy().set("geoJson", line(line)));
                }
                return ok(out);
            }
            case "users GET": {
                String text = String.valueOf(q.p("query")).toLowerCase(Locale.ROOT).trim();
                ArrayNode out = M.createArrayNode();
                for (ObjectNode u : s.filter(i -> type(i).equals("user") && !id(i).equals(uid) && i.path("title").asText().toLowerCase(Locale.ROOT).contains(text))) {
                    if (out.size() >= q.i("count", 20)) break;
                    ObjectNode b = buddy(id(u));
                    out.addObject().put("id", id(u)).put("firstName", b.path("firstName").asText()).put("lastName", b.path("lastName").asText()).set("primaryImage", u.get("primaryImage"));
                }
                return ok(out);
            }
            default: return null;
        }
    }

    private static Res yes() { return ok(array(BooleanNode.TRUE)); }

    private Set<String> followers(String uid) { return followers.computeIfAbsent(uid, k -> new LinkedHashSet<>()); }

    private List<String> following(String uid) {
        List<String> l = new ArrayList<>();
        for (Map.Entry<String, Set<String>> e : followers.entrySet()) if (e.getValue().contains(uid)) l.add(e.getKey());
        return l;
    }

    /** Whether the user may see the buddy's position: the buddy's own, or a buddy the user follows. */
    private boolean visible(String uid, String buddy) {
        return !messages.getOrDefault(buddy, List.of()).isEmpty() && (buddy.equals(uid) || followers(buddy).contains(uid));
    }

    private ObjectNode last(String buddy) {
        List<ObjectNode> l = messages.get(buddy);
        return l.get(l.size() - 1);
    }

    private boolean isUser(String id) { return s.items.containsKey(id) && type(s.items.get(id)).equals("user"); }

    private String key(String uid) {
        for (Map.Entry<String, String> e : links.entrySet()) if (e.getValue().equals(uid)) return e.getKey();
        return null;
    }

    private static String url(Req q, String key) { return "https://" + q.host + "/bb/" + key; }

    private ObjectNode buddy(String uid) {
        ObjectNode u = s.items.get(uid);
        String title = u.path("title").asText(uid);
        int space = title.indexOf(' ');
        ObjectNode b = M.createObjectNode().put("id", uid).put("type", "user").put("title", title)
                .put("firstName", space < 0 ? title : title.substring(0, space)).put("lastName", space < 0 ? "" : title.substring(space + 1));
        if (u.has("primaryImage")) b.set("primaryImage", u.get("primaryImage"));
        if (u.has("meta")) b.set("meta", u.get("meta"));
        return b;
    }

    private ArrayNode buddies(Set<String> ids) {
        ArrayNode out = M.createArrayNode();
        for (String id : ids) if (isUser(id)) out.add(buddy(id).put("canUnfollowBuddyUser", true));
        return out;
    }
}
