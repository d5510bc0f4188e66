package dev.galvimex.cubicearth.core.place;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Searchable set of named places, read from a tab-separated list.
 */
public final class Gazetteer {

    public static final String RESOURCE = "/data/cubicearth/earth/places.tsv";

    /** A named location with a latitude, longitude, a rank and its normalized search key. */
    public record Place(String name, String region, double latitude, double longitude, int rank, String key) {
        public String label() {
            return region.isEmpty() ? name : name + ", " + region;
        }
    }

    private static volatile Gazetteer bundled;

    private final List<Place> places;

    private Gazetteer(List<Place> places) {
        this.places = places;
    }

    /** The gazetteer shipped with the mod, or an empty one if it cannot be read. */
    public static Gazetteer bundled() {
        Gazetteer g = bundled;
        if (g == null) {
            synchronized (Gazetteer.class) {
                g = bundled;
                if (g == null) {
                    try (InputStream in = Gazetteer.class.getResourceAsStream(RESOURCE)) {
                        g = in == null ? new Gazetteer(List.of()) : read(in);
                    } catch (IOException e) {
                        g = new Gazetteer(List.of());
                    }
                    bundled = g;
                }
            }
        }
        return g;
    }

    public static Gazetteer read(InputStream in) throws IOException {
        List<Place> out = new ArrayList<>(9_000);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            String[] f = line.split("\t");
            if (f.length < 5) continue;
            try {
                out.add(new Place(f[0], f[1], Double.parseDouble(f[2]), Double.parseDouble(f[3]),
                        Integer.parseInt(f[4]), normalize(f[0])));
            } catch (NumberFormatException ignored) {
                // a damaged line loses one place rather than the whole list
            }
        }
        return new Gazetteer(List.copyOf(out));
    }

    public int size() {
        return places.size();
    }

    public List<Place> all() {
        return places;
    }

    /**
     * Fold text to the form the search compares in: accents dropped, lower case, and every run of
     * other characters turned into a single space.
     */
    public static String normalize(String s) {
        String decomposed = Normalizer.normalize(s, Normalizer.Form.NFD);
        StringBuilder out = new StringBuilder(decomposed.length());
        boolean space = false;
        for (int i = 0; i < decomposed.length(); i++) {
            char ch = decomposed.charAt(i);
            if (Character.getType(ch) == Character.NON_SPACING_MARK) continue;
            if (Character.isLetterOrDigit(ch)) {
                if (space && out.length() > 0) out.append(' ');
                space = false;
                out.append(Character.toLowerCase(ch));
            } else {
                space = true;
            }
        }
        return out.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * The places matching {@code query}: exact name matches first, then names starting with it,
     * then names with a later word starting with it. A "Tromsø, Norway" style query also narrows
     * by the part after the comma, matched against the region.
     */
    public List<Place> search(String query, int limit) {
        String wanted = query;
        String in = "";
        int comma = wanted.indexOf(',');
        if (comma >= 0) {
            in = normalize(wanted.substring(comma + 1));
            wanted = wanted.substring(0, comma);
        }
        String key = normalize(wanted);
        if (key.isEmpty()) return List.of();

        List<Place> exact = new ArrayList<>();
        List<Place> startsWith = new ArrayList<>();
        List<Place> contains = new ArrayList<>();
        for (Place p : places) {
            if (!in.isEmpty() && !normalize(p.region()).contains(in)) continue;
            String name = p.key();
            if (name.equals(key)) exact.add(p);
            else if (name.startsWith(key)) startsWith.add(p);
            else if (name.contains(" " + key)) contains.add(p);
        }

        List<Place> out = new ArrayList<>(limit);
        for (List<Place> bucket : List.of(exact, startsWith, contains)) {
            for (Place p : bucket) {
                if (out.size() >= limit) return out;
                out.add(p);
            }
        }
        return out;
    }

    /** The best match for a query, or {@code null} if there is none. */
    public Place find(String query) {
        List<Place> hits = search(query, 1);
        return hits.isEmpty() ? null : hits.get(0);
    }
}
