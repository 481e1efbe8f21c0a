/*
 * Lazily created singleton that holds the timetables.xml asset parsed into a map from timetable
 * number to URL. The constructor parses the asset at once through TimetableXmlParser, and
 * getTimetableMap hands out that same live map.
 */
package com.ixvatro.efa.http.timetable;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.xml.sax.SAXException;

public class TimetableXmlMap {

    private static TimetableXmlMap instance;

    private final HashMap<String, String> timetableMap = new HashMap<>();

    private Context context;

    /**
     * Only the Context from the first call is kept; later arguments are ignored.
     */
    public static TimetableXmlMap getInstance(Context context) {

        if(instance == null)
        {
            instance = new TimetableXmlMap(context);
        }
        return instance;
    }

    private TimetableXmlMap()
    {}

    private TimetableXmlMap(Context context)
    {
        this.context = context;
        init();
    }

    public HashMap<String, String> getTimetableMap()
    {
        return timetableMap;
    }

    /**
     * Parse errors are only printed, which leaves any entries read before the failure in the map;
     * calling init again re-parses, because the parser clears the map at document start.
     */
    public void init()
    {
        AssetManager assetManager = this.context.getAssets();
        try (InputStream stream = assetManager.open("timetables.xml")) {
            TimetableXmlParser timetableXmlParser = new TimetableXmlParser(timetableMap);
            android.util.Xml.parse(stream, Xml.Encoding.UTF_8, timetableXmlParser);
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
