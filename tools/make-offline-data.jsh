// Writes the offline timetable (src/main/assets/offline/*.efaoffline) with the records' own
// serialize(): one place, four stops, two lines running every day of 2026 to 2030.
// Run from the tree's root with the compiled app classes and android-all on the class path:
//   jshell --class-path app/target/classes:<android-all.jar> tools/make-offline-data.jsh
import com.ixvatro.offline.data.*;
import com.ixvatro.offline.data.io.DataConverter;
import java.io.*;
import java.util.*;

String dir = "src/main/assets/offline/";
new File(dir).mkdirs();
void write(String name, List<? extends IJPDataSerializable> records, byte[] header) throws IOException {
    try (FileOutputStream out = new FileOutputStream(dir + name)) {
        if (header != null) out.write(header);
        for (IJPDataSerializable r : records) out.write(r.serialize());
    }
}
Stop stop(int id, String name, int x, int y, short... lines) {
    Stop s = new Stop(); s.id = id; s.name = name; s.placeId = 1; s.realX = x; s.realY = y;
    for (short l : lines) s.addServingLine(l);
    return s;
}
Line line(short id, String name, byte vmIndex) { Line l = new Line(id, name); l.vmIndex = vmIndex; l.overallServiceRestrictionID = 1; return l; }
JourneyPatternTime pattern(short id, short direction, int[] stops, int[] minutes) {
    JourneyPatternTime jpt = new JourneyPatternTime();
    jpt.id = id;
    JourneyPatternTime.PartialRoute pr = jpt.new PartialRoute();
    pr.directionId = direction; pr.noteIndexID = -1; pr.stops = stops;
    pr.duration = new byte[stops.length]; pr.waitDuration = new byte[stops.length];
    for (int i = 0; i < minutes.length; i++) pr.duration[i] = (byte) minutes[i];
    jpt.addPartialRoute(pr);
    return jpt;
}
FirstDepartures launches(int id, short lineID, short pattern, int everyMinutes) {
    FirstDepartures fd = new FirstDepartures();
    fd.id = id; fd.serviceRestrictionID = 1; fd.lineID = lineID;
    List<FirstDepartures.TripLaunch> list = new ArrayList<>();
    for (int m = 5 * 60; m < 24 * 60; m += everyMinutes) {
        FirstDepartures.TripLaunch tl = fd.new TripLaunch();
        tl.depTime = (short) (m / 60 * 100 + m % 60); tl.journeyPatternID = pattern;
        list.add(tl);
    }
    fd.launches = list.toArray(new FirstDepartures.TripLaunch[0]);
    return fd;
}

Place place = new Place(); place.id = 1; place.name = "Stuttgart";
List<Stop> stops = List.of(
    stop(1, "Hauptbahnhof", 3513300, 5404600, (short) 1, (short) 2),
    stop(2, "Schlossplatz", 3513700, 5404100, (short) 1),
    stop(3, "Charlottenplatz", 3514000, 5403600, (short) 1),
    stop(4, "Stadtmitte", 3512900, 5403500, (short) 2));
write("places.efaoffline", List.of(place), null);
write("stops.efaoffline", stops, null);
write("lines.efaoffline", List.of(line((short) 1, "U1", (byte) 3), line((short) 2, "S1", (byte) 2)), null);
write("directions.efaoffline", List.of(new Direction((short) 1, "Charlottenplatz"), new Direction((short) 2, "Stadtmitte")), null);
write("journeyPatternTimes.efaoffline", List.of(
    pattern((short) 1, (short) 1, new int[] {1, 2, 3}, new int[] {3, 4, 0}),
    pattern((short) 2, (short) 2, new int[] {1, 4}, new int[] {5, 0})), null);
write("firstDepartures.efaoffline", List.of(launches(1, (short) 1, (short) 1, 15), launches(2, (short) 2, (short) 2, 30)), null);

// three dates (first day, first and last valid day), then one day mask per month from the first day
ServiceRestrictions everyDay = new ServiceRestrictions();
everyDay.id = 1;
everyDay.validity = new int[60];
Arrays.fill(everyDay.validity, -1);
ByteArrayOutputStream header = new ByteArrayOutputStream();
for (long date : new long[] {20260101, 20260101, 20301231}) header.write(DataConverter.getInstance().DWORDToBytes(date));
write("serviceRestrictions.efaoffline", List.of(everyDay), header.toByteArray());
for (String empty : List.of("notes", "noteIndex", "pois", "lineConnections", "stopConnections", "connectionInfos", "assignedStops"))
    write(empty + ".efaoffline", List.of(), null);

// stop name index: the DWORD count, then per trigram its length byte, bytes, WORD count and DWORD stop IDs
TreeMap<String, TreeSet<Integer>> trigrams = new TreeMap<>();
for (Stop s : stops)
    for (String word : s.name.toUpperCase().split(" ")) {
        String w = "_" + word;
        for (int i = 0; i + 3 <= w.length(); i++) trigrams.computeIfAbsent(w.substring(i, i + 3), k -> new TreeSet<>()).add(s.id);
    }
try (FileOutputStream out = new FileOutputStream(dir + "index.efaoffline")) {
    DataConverter c = DataConverter.getInstance();
    out.write(c.DWORDToBytes(trigrams.size()));
    for (Map.Entry<String, TreeSet<Integer>> e : trigrams.entrySet()) {
        byte[] gram = e.getKey().getBytes(DataManager.DATA_ENCODING);
        out.write(gram.length);
        out.write(gram);
        out.write(c.WORDToBytes(e.getValue().size()));
        for (int id : e.getValue()) out.write(c.DWORDToBytes(id));
    }
}
/exit
