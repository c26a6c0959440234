/*
 * Stand-in for the public reverse geocoding service that the app's address lookup
 * (geo.location.NominatimGeocoder) asks, which can't be had here. The content server stand-in
 * serves it at /reverse?lat=..&lon=.. (the manifest's geo.location.geocoderServer setting points the
 * lookup there). It answers from the address points of the data file's "places": the nearest one
 * within MAX_METRES, in that service's JSON reply (lat, lon, display_name, address with road,
 * house_number, village, postcode, county, state, country); with none that near, {"error": ...}.
 */
package contentserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

import static contentserver.ContentServer.*;

final class ReverseGeocoder {
    /** A place farther than this from the asked point is not its address. */
    static final double MAX_METRES = 3000;
    static final List<String> DISPLAY = List.of("name", "house_number", "road", "village", "county", "state", "postcode", "country");

    private ReverseGeocoder() {}

    static Res reverse(JsonNode places, Req q) {
        double[] at = {Double.parseDouble(q.p("lon")), Double.parseDouble(q.p("lat"))};
        JsonNode best = null;
        double bestMetres = MAX_METRES;
        for (JsonNode p : places) {
            double metres = distance(at, new double[] {p.path("point").get(0).asDouble(), p.path("point").get(1).asDouble()});
            if (metres <= bestMetres) {
                best = p;
                bestMetres = metres;
            }
        }
        if (best == null) return ok(M.createObjectNode().put("error", "Unable to geocode"));
        ObjectNode address = M.createObjectNode();
        List<String> names = new ArrayList<>();
        for (String k : DISPLAY) if (best.hasNonNull(k)) {
            names.add(best.get(k).asText());
            if (!k.equals("name")) address.put(k, best.get(k).asText());
        }
        ObjectNode o = M.createObjectNode()
                .put("lat", best.path("point").get(1).asText())
                .put("lon", best.path("point").get(0).asText())
                .put("display_name", String.join(", ", names));
        o.set("address", address);
        return ok(o);
    }
}
