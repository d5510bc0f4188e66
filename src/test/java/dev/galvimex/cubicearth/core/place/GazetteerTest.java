/*
 * Tests Gazetteer, which reads tab-separated lines of name, region, latitude, longitude and rank.
 * It answers search with an ordered list of places up to a limit, and find with a single place or
 * null. The tests feed small in-memory lists as well as the bundled one. They cover match order,
 * the limit, a region given after a comma, folding of accents, case and punctuation, inputs that
 * match nothing, and lines that can't be read.
 */
package dev.galvimex.cubicearth.core.place;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Covers {@link Gazetteer}: search order and limit, the region filter, folding, misses and damaged lines. */
class GazetteerTest {

    private static Gazetteer read(String tsv) throws IOException {
        // The text is encoded as UTF-8 so that accented names reach read unchanged.
        return Gazetteer.read(new ByteArrayInputStream(tsv.getBytes(StandardCharsets.UTF_8)));
    }

    private static List<String> labels(List<Gazetteer.Place> places) {
        // A label is "name, region", or just the name when the region is empty.
        return places.stream().map(Gazetteer.Place::label).toList();
    }

    @Test
    void searchListsExactThenPrefixThenLaterWordAndStopsAtTheLimit() throws IOException {
        Gazetteer gazetteer = read("""
                New York\tUnited States\t40.71\t-74.00\t1
                Yorkton\tCanada\t51.21\t-102.46\t3
                York\tUnited Kingdom\t53.96\t-1.08\t2
                Yorktown\tUnited States\t37.24\t-76.51\t3
                Porkolt\tHungary\t47.0\t19.0\t4
                """);
        // The order is an exact match, then names that start with the query, then names where the
        // query starts a later word. New York comes last despite its rank of 1, so the kind of
        // match outranks the rank column. Porkolt only contains "ork" and doesn't match.
        assertEquals(List.of("York, United Kingdom", "Yorkton, Canada", "Yorktown, United States",
                "New York, United States"), labels(gazetteer.search("york", 10)));
        // With a limit of 2 the list is cut after the two best matches.
        assertEquals(List.of("York, United Kingdom", "Yorkton, Canada"), labels(gazetteer.search("York", 2)));
        // the middle of a word is no match
        assertEquals(List.of(), gazetteer.search("ork", 10));
        // find ignores case and returns the best match.
        assertEquals("York", gazetteer.find("YORK").name());
        // the bundled list keeps its own order among equal matches
        assertEquals(List.of("Paris, France", "Paris, United States"),
                labels(Gazetteer.bundled().search("Paris", 10)));
    }

    @Test
    void textAfterACommaNarrowsByRegion() {
        Gazetteer bundled = Gazetteer.bundled();
        // The text after the comma picks the region. "states" matches a later word of "United
        // States", and "argentina" ignores case and accents.
        assertEquals(List.of("Paris, United States"), labels(bundled.search("Paris, United States", 10)));
        assertEquals("United States", bundled.find("Cambridge, states").region());
        assertEquals("United Kingdom", bundled.find("Cambridge").region());
        assertEquals("Argentina", bundled.find("Cordoba, argentina").region());
        // A region that no place with that name has gives null, not a place from another region.
        assertNull(bundled.find("Paris, Japan"));
    }

    @Test
    void accentsCaseAndPunctuationFold() {
        Gazetteer bundled = Gazetteer.bundled();
        // Both Córdobas match the unaccented capitals and keep the bundled order.
        assertEquals(List.of("Córdoba, Spain", "Córdoba, Argentina"), labels(bundled.search("CORDOBA", 10)));
        assertEquals("Zürich", bundled.find("zurich").name());
        assertEquals("São Paulo", bundled.find("sao-paulo").name());
        assertEquals("Interlaken", bundled.find("  inter").name());
        // normalize lowercases, removes accents, turns hyphens into spaces, drops punctuation,
        // joins runs of spaces into one and trims both ends.
        assertEquals("rio de janeiro", Gazetteer.normalize("  Río-de  Janeiro! "));
    }

    @Test
    void findOfNothingIsNull() {
        Gazetteer bundled = Gazetteer.bundled();
        assertNull(bundled.find("Atlantis"));
        // Empty input, input that is only punctuation, and a region with no name all give null.
        assertNull(bundled.find(""));
        assertNull(bundled.find(" - "));
        assertNull(bundled.find(", France"));
    }

    @Test
    void readSkipsDamagedLines() throws IOException {
        // The damaged lines are a non-numeric latitude, a non-numeric rank, too few fields and a
        // blank line, and each is skipped. An empty region field is allowed.
        Gazetteer gazetteer = read("""
                Good\tRegion\t1.0\t2.0\t1
                Bad latitude\tRegion\tnorth\t2.0\t1
                Bad rank\tRegion\t1.0\t2.0\tfirst
                Short\tline\t1.0

                Also good\t\t3.0\t4.0\t2
                """);
        assertEquals(List.of("Good, Region", "Also good"), labels(gazetteer.all()));
        // "also" matches by prefix, and the fourth column is read as longitude.
        assertEquals(4.0, gazetteer.find("also").longitude());
    }
}
