/*
 * Checks the property name lists of two pairs of SharedPropertyNames adapters. Each adapter gives
 * its names, the spellings it also accepts, and a map from each accepted spelling to the property
 * name. For the first pair, hyphenated spellings map to camel-case names and a name with no other
 * spelling maps to itself. The CSV adapters are expected to accept no spellings beyond their own
 * names.
 */
package com.melnodor.sb.operator.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SharedPropertyNamesTest {
    @Test
    void adaptersListTheirPropertiesAndResolveAlternateNames() {
        SharedPropertyNames.SBD2SBDInput input = new SharedPropertyNames.SBD2SBDInput();
        Map<String, String> map = input.getAlternateNameMap();
        assertEquals("ReconnectInterval", map.get("reconnect-interval"));
        assertEquals("FilterExpression3", map.get("filter-expression3"));
        assertEquals("UpStreamHost", map.get("UpStreamHost"));
        assertNull(map.get("FilterExpression3"), "a name with another spelling is found by that spelling");
        assertEquals(input.getPropertyNames().size(), input.getNames().size());
        // Counting through a HashSet drops repeated names, so the expected count is of distinct
        // names.
        assertEquals(45, new HashSet<>(input.getNames()).size());

        assertEquals("EnqueueBufferSize", new SharedPropertyNames.SBD2SBDOutput().getAlternateNameMap().get("enqueue-buffer-size"));
        assertTrue(new SharedPropertyNames.SBD2SBDOutput().getAlternateNames().contains("max-enqueue-buffer-size"));
        assertFalse(new SharedPropertyNames.SBD2SBDOutput().getNames().contains("max-enqueue-buffer-size"));
    }

    @Test
    void csvAdaptersHaveNoOtherSpellings() {
        // Raw List arrays are used because Java cannot create an array of List<String>, which
        // makes each pair an unchecked conversion.
        for (List<String>[] lists : List.of(
            new List[] {new SharedPropertyNames.CSVReader().getNames(), new SharedPropertyNames.CSVReader().getAlternateNames()},
            new List[] {new SharedPropertyNames.CSVWriter().getNames(), new SharedPropertyNames.CSVWriter().getAlternateNames()})) {
            assertEquals(new HashSet<>(lists[0]), new HashSet<>(lists[1]));
            assertTrue(lists[0].contains("logLevel"));
        }
        assertEquals("FileName", new SharedPropertyNames.CSVWriter().getAlternateNameMap().get("FileName"));
    }
}
