// Part of the MapLibre stand-in (not MapLibre API): evaluates an Expression's style-spec array against a GeoJSON feature, for
// the operators the app's filters use (get, has, literal, in, match, case, ==, !=, !, all, any, coalesce, geometry-type, zoom).
package com.mapbox.mapboxsdk.style.expressions;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mapbox.geojson.Feature;

import java.util.Arrays;
import java.util.Objects;

public final class Evaluator {
    private Evaluator() {
    }

    /** A null filter lets every feature through. */
    public static boolean matches(Expression filter, Feature feature, double zoom) {
        return filter == null || Boolean.TRUE.equals(eval(filter.toArray(), feature, zoom));
    }

    private static Object eval(Object node, Feature f, double zoom) {
        if (!(node instanceof Object[])) return node;
        Object[] a = (Object[]) node;
        String op = String.valueOf(a[0]);
        switch (op) {
            case "literal":
                return a[1];
            case "get": {
                JsonElement e = f.getProperty(String.valueOf(eval(a[1], f, zoom)));
                // Objects and arrays come back as their JSON text here, unlike MapLibre, whose get
                // yields the object or array itself.
                return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? primitive(e.getAsJsonPrimitive()) : e.toString();
            }
            case "has":
                return f.hasProperty(String.valueOf(eval(a[1], f, zoom)));
            case "geometry-type":
                return f.geometry() != null ? f.geometry().type() : null;
            case "zoom":
                return zoom;
            case "in": {
                Object needle = eval(a[1], f, zoom), haystack = eval(a[2], f, zoom);
                if (haystack instanceof Object[]) {
                    for (Object o : (Object[]) haystack) if (same(o, needle)) return true;
                    return false;
                }
                return haystack instanceof String && needle != null && ((String) haystack).contains(String.valueOf(needle));
            }
            case "match": {
                Object input = eval(a[1], f, zoom);
                for (int i = 2; i + 1 < a.length; i += 2) {
                    Object label = eval(a[i], f, zoom);
                    if (label instanceof Object[] ? Arrays.stream((Object[]) label).anyMatch(l -> same(l, input)) : same(label, input)) {
                        return eval(a[i + 1], f, zoom);
                    }
                }
                return eval(a[a.length - 1], f, zoom);
            }
            case "case":
                for (int i = 1; i + 1 < a.length; i += 2) {
                    if (Boolean.TRUE.equals(eval(a[i], f, zoom))) return eval(a[i + 1], f, zoom);
                }
                return eval(a[a.length - 1], f, zoom);
            case "coalesce":
                for (int i = 1; i < a.length; i++) {
                    Object v = eval(a[i], f, zoom);
                    if (v != null) return v;
                }
                return null;
            case "==":
                return same(eval(a[1], f, zoom), eval(a[2], f, zoom));
            case "!=":
                return !same(eval(a[1], f, zoom), eval(a[2], f, zoom));
            case "!":
                // Any value other than true counts as false here, unlike MapLibre, which requires
                // a boolean argument for this operator.
                return !Boolean.TRUE.equals(eval(a[1], f, zoom));
            case "all":
                for (int i = 1; i < a.length; i++) if (!Boolean.TRUE.equals(eval(a[i], f, zoom))) return false;
                return true;
            case "any":
                for (int i = 1; i < a.length; i++) if (Boolean.TRUE.equals(eval(a[i], f, zoom))) return true;
                return false;
            default:
                throw new IllegalArgumentException("Expression operator not supported by the stand-in: " + op);
        }
    }

    private static Object primitive(JsonPrimitive p) {
        return p.isBoolean() ? p.getAsBoolean() : p.isNumber() ? p.getAsNumber() : p.getAsString();
    }

    private static boolean same(Object x, Object y) {
        if (x instanceof Number && y instanceof Number) return ((Number) x).doubleValue() == ((Number) y).doubleValue();
        return Objects.equals(x, y);
    }
}
