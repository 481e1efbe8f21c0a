/*
 * Builds a lookup from map name to MdvCoordinateDefinition once, when the class loads, by parsing
 * a fixed table of brace-wrapped, comma-separated strings. The static block calls init, which
 * takes the table from getCoordinateDefinitions, empties the shared map and parses each entry into
 * the seven constructor values. getMDVCoordinateDefinition only reads that map. If one entry fails
 * to parse, the error is logged and the loop stops, and only the entries stored before it stay
 * available.
 */
package com.ixvatro.efa.util.coords.definition;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MdvCoordinateDefinitionHelper {

    /**
     * Shared state: only init writes it and the getter reads it. Keys match the table's names
     * exactly.
     */
    private static HashMap<String, MdvCoordinateDefinition> mdvCoordinateDefinitionMap = new HashMap<>();

    static {
        init();
    }

    /**
     * Returns null for any unknown name, for a null name, and for names that init never reached
     * because of an earlier parse failure. The key match is case-sensitive.
     */
    public static MdvCoordinateDefinition getMDVCoordinateDefinition(String mapName) {
        if (mdvCoordinateDefinitionMap.containsKey(mapName)) {
            return mdvCoordinateDefinitionMap.get(mapName);
        } else {
            return null;
        }
    }

    private static void init() {
        try {

            HashMap<String, String> mdvLibCoordinateDefinitions = getCoordinateDefinitions();

            // Clearing makes a repeated call replace the stored entries rather than merge with
            // them. At class load the map is still empty.
            if (!mdvCoordinateDefinitionMap.isEmpty()) {
                mdvCoordinateDefinitionMap.clear();
            }

            for (Map.Entry<String, String> entry : mdvLibCoordinateDefinitions.entrySet()) {
                String mapName = entry.getKey();
                String definition = entry.getValue();
                // Format: {ellipsoid, transformation, projection, xOffset, yOffset, xFactor, yFactor}
                int startIndex = definition.indexOf('{') + 1;
                // Fields are sliced between delimiters: the first starts just after the brace and
                // ends at the next comma. For "{WGS_1984, NONE, ...}", startIndex is 1 and the
                // comma is at 9, giving "WGS_1984". The next field then starts at 11, giving
                // "NONE".
                int endIndex = definition.indexOf(',', startIndex);
                String ellipsoid = definition.substring(startIndex, endIndex);
                // Adding 2 skips the comma and exactly one space. An entry with no space or two
                // spaces after a comma would give a shifted string field.
                startIndex = endIndex + 2;
                endIndex = definition.indexOf(',', startIndex);
                String transformation = definition.substring(startIndex, endIndex);
                startIndex = endIndex + 2;
                endIndex = definition.indexOf(',', startIndex);
                String projection = definition.substring(startIndex, endIndex);
                startIndex = endIndex + 2;
                endIndex = definition.indexOf(',', startIndex);
                String strXOffset = definition.substring(startIndex, endIndex);
                // Double.parseDouble ignores surrounding whitespace, but a malformed number throws
                // NumberFormatException.
                double xOffset = Double.parseDouble(strXOffset);
                startIndex = endIndex + 2;
                endIndex = definition.indexOf(',', startIndex);
                String strYOffset = definition.substring(startIndex, endIndex);
                double yOffset = Double.parseDouble(strYOffset);
                startIndex = endIndex + 2;
                endIndex = definition.indexOf(',', startIndex);
                String strXFactor = definition.substring(startIndex, endIndex);
                double xFactor = Double.parseDouble(strXFactor);
                startIndex = endIndex + 2;
                // The last field ends at the closing brace instead of a comma.
                endIndex = definition.indexOf('}', startIndex);
                String strYFactor = definition.substring(startIndex, endIndex);
                double yFactor = Double.parseDouble(strYFactor);

                // The seven values are passed in the same order the string lists them.
                MdvCoordinateDefinition mdvCoordinateDefinition = new MdvCoordinateDefinition(ellipsoid, transformation, projection, xOffset, yOffset, xFactor, yFactor);
                mdvCoordinateDefinitionMap.put(mapName, mdvCoordinateDefinition);
            }

        } catch (IllegalArgumentException e) {
            // NumberFormatException is an IllegalArgumentException and lands here. A missing comma
            // makes indexOf return -1, and the resulting StringIndexOutOfBoundsException falls to
            // the general handler below. In both cases the exception is logged instead of
            // rethrown, so the class still loads.
            Log.e("CoordTrans", "Importing mdv coordinate definitions failed.");
        } catch (Exception e) {
            Log.e("CoordTrans", "Could not load mdv coordinate definitions!");
        }
    }

    /**
     * Every value must keep the layout the parser expects: braces, seven fields, and a single
     * space after each comma. A new HashMap is returned on each call, so init gets its own copy.
     */
    private static HashMap<String, String> getCoordinateDefinitions() {
        HashMap<String, String> mdvLibCoordinateDefinitions = new HashMap<>();

        // This entry and the next share the same ellipsoid, transformation and projection and
        // differ only in their factors.
        mdvLibCoordinateDefinitions.put("WGS_1984",                "{WGS_1984, NONE, GEOGRAPHICAL, 0.0, 0.0, 1000000.0, 1000000.0}");
        mdvLibCoordinateDefinitions.put("WGS84[DD.ddddd]",         "{WGS_1984, NONE, GEOGRAPHICAL, 0.0, 0.0, 1.0, 1.0}");
        mdvLibCoordinateDefinitions.put("MRCV",                    "{WGS_1984_TO_EPSG3757, NONE, EPSG3857, 0.0, -12000000.0, 1.0, -1.0}");
        mdvLibCoordinateDefinitions.put("GIP1",                    "{BESSEL_1841, WGS84_TO_BESSEL_1841_AUSTRIA_MGI_1, OEBMNM34, 0.0, -6000000.0, 1.0, -1.0}");
        mdvLibCoordinateDefinitions.put("VVTT",                    "{BESSEL_1841, WGS84_TO_BESSEL_1841_AUSTRIA_MGI_1, OEBMNM28, 0.0, -1000000.0, 1.0, -1.0}");
        mdvLibCoordinateDefinitions.put("STVH",                    "{BESSEL_1841, WGS84_TO_BESSEL_1841_AUSTRIA_MGI_1, OEBMNM34, 0.0, -1000000.0, 1.0, -1.0}");
        // The only entry here with a nonzero x offset.
        mdvLibCoordinateDefinitions.put("GDAV",                    "{WGS_1984, NONE, UTM55S, 4000000.0, -10000000.0, 1.0, -1.0}");
        mdvLibCoordinateDefinitions.put("MVTT",                    "{BESSEL_1841, BESSEL_1841_TO_WGS84_GERMANY_2, GAKR4, 0.0, -6160000.0, 1.0, -1.0}");
        mdvLibCoordinateDefinitions.put("NBWT",                    "{BESSEL_1841, BESSEL_1841_TO_WGS84_GERMANY_2, GAKR3, 0.0, -6160000.0, 1.0, -1.0}");
        mdvLibCoordinateDefinitions.put("NAV2",                    "{BESSEL_1841, BESSEL_1841_TO_WGS84_GERMANY_2, GAKR2, 0.0, -6160000.0, 1.0, -1.0}");
        mdvLibCoordinateDefinitions.put("NAV3",                    "{BESSEL_1841, BESSEL_1841_TO_WGS84_GERMANY_2, GAKR3, 0.0, -6160000.0, 1.0, -1.0}");
        mdvLibCoordinateDefinitions.put("NAV4",                    "{BESSEL_1841, BESSEL_1841_TO_WGS84_GERMANY_2, GAKR4, 0.0, -6160000.0, 1.0, -1.0}");
        mdvLibCoordinateDefinitions.put("NAV5",                    "{BESSEL_1841, BESSEL_1841_TO_WGS84_GERMANY_2, GAKR5, 0.0, -6160000.0, 1.0, -1.0}");
        mdvLibCoordinateDefinitions.put("TFLV",                    "{AIRY_1830_GREAT_BRITAIN, WGS84_TO_OSGB36_GREAT_BRITAIN_1, OSGB, 0.0, -1000000.0, 1.0, -1.0}");
        mdvLibCoordinateDefinitions.put("ITMR",                    "{GRS_80, NONE, ITM, 0.0, -1000000.0, 1.0, -1.0}");
        mdvLibCoordinateDefinitions.put("CCGV",                    "{WGS_1984, NONE, UTM16N, 0.0, -5000000.0, 1.0, -1.0}");
        mdvLibCoordinateDefinitions.put("MTCV",                    "{WGS_1984, NONE, UTM10N, 0.0, -5000000.0, 1.0, -1.0}");
        mdvLibCoordinateDefinitions.put("DMGV",                    "{WGS_1984, NONE, DMLT, 0.0, -4000000.0, 1.0, -1.0}");

        // The returned table holds raw strings; init turns them into objects, and nothing else in
        // these files reads this table.
        return mdvLibCoordinateDefinitions;
    }

}
