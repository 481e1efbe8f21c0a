/*
 * Copies a set of binary offline timetable files into SQLite tables, then serves single records
 * back by ID so callers can fill their own Hashtables on demand. importData reads each file whole
 * and walks it record by record: each deserialize call fills a reused object and returns the next
 * offset, and the object's fields are written as rows, with one transaction per file. The later
 * load methods query those tables by key, rebuild the objects, and put them into the Hashtable
 * they are passed. The three validity day numbers from the service restriction file header are
 * kept in SharedPreferences and handed back by loadParameters. All reads and writes share the one
 * database handle opened in the constructor, so importData must have run before any load method
 * can find rows.
 */
package com.ixvatro.offline.data.dynamicLoading;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvatro.common.sqlite.SQLiteHelper;
import com.ixvatro.offline.data.AssignedStop;
import com.ixvatro.offline.data.ConnectionInfo;
import com.ixvatro.offline.data.Direction;
import com.ixvatro.offline.data.FirstDepartures;
import com.ixvatro.offline.data.JourneyPatternTime;
import com.ixvatro.offline.data.Line;
import com.ixvatro.offline.data.LineConnection;
import com.ixvatro.offline.data.Note;
import com.ixvatro.offline.data.NoteIndex;
import com.ixvatro.offline.data.POI;
import com.ixvatro.offline.data.Place;
import com.ixvatro.offline.data.ServiceRestrictions;
import com.ixvatro.offline.data.Stop;
import com.ixvatro.offline.data.io.DataConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Loads data from a SQLite database
 * 
 */
public class SQliteDynamicLoader implements IDynamicLoader{

	/**
	 * The context
	 */
	private final Context context;
	
	/**
	 * The database
	 */
	private final SQLiteDatabase db;

	/**
	 * The current version number
	 */
	private final int currentVersion = 1;

	/**
	 * The name of the database
	 */
	private final String databaseName = "offline_data";


	/**
	 * The name of the {@link Direction} table
	 */
	private static final String DIRECTION_TABLE = "Direction";

	/**
	 * The name of the {@link FirstDepartures} table
	 */
	private static final String FIRSTDEPARTURES_TABLE = "FirstDepartures";

	/**
	 * The name of the FirstDeparturesLaunch table
	 */
	private static final String FIRSTDEPARTURESLAUNCH_TABLE = "FirstDeparturesLaunch";

	/**
	 * The name of the {@link JourneyPatternTime} table
	 */
	private static final String JOURNEYPATTERN_PARTIALROUTESTEP_TABLE = "JourneyPatternPartialRouteStep";

	/**
	 * The name of the JourneyPatternPartialRoute table
	 */
	private static final String JOURNEYPATTERN_PARTIALROUTE_TABLE = "JourneyPatternPartialRoute";

	/**
	 * The name of the {@link Line} table
	 */
	private static final String LINE_TABLE = "Line";

	/**
	 * The name of the {@link LineConnection} table
	 */
	private static final String LINECONNECTION_TABLE = "LineConnectionInterchange";

	/**
	 * The note table
	 */
	private static final String NOTE_TABLE = "Note";
	
	/**
	 * The place table
	 */
	private static final String PLACE_TABLE = "Place";

	/**
	 * The name of the {@link Stop} table
	 */
	private static final String STOP_TABLE = "Stop";
	
	/**
	 * The name of the {@link ServiceRestrictions} table
	 */
	private static final String SERVICERESTRICTION_TABLE = "ServiceRestriction";

	/**
	 * The name of the {@link Stop#servingLines} table
	 */
	private static final String SERVINGLINES_TABLE = "ServingLine";

	/**
	 * The preferences key
	 */
	private static final String PREFERENCES_KEY = "SQliteDynamicLoaderPReferences";

	/**
	 * Contains an assigned stop per id
	 */
	LastAccessRestrictedHashtable<Integer, AssignedStop> assignedStops = new LastAccessRestrictedHashtable<Integer, AssignedStop>();

	/**
	 * Contains the connections between two stations
	 */
	LastAccessRestrictedHashtable<Integer, ConnectionInfo> connectionInfos = new LastAccessRestrictedHashtable<Integer, ConnectionInfo>();

	/**
	 * All directions
	 */
	LastAccessRestrictedHashtable<Short , Direction> directions = new LastAccessRestrictedHashtable<Short , Direction>();

	/**
	 * All first departures
	 */
	LastAccessRestrictedHashtable<Integer, FirstDepartures> firstDepartures = new LastAccessRestrictedHashtable<Integer, FirstDepartures>();

	/**
	 * All journey pattern times
	 */
	LastAccessRestrictedHashtable<Short, JourneyPatternTime> journeyPatterns = new LastAccessRestrictedHashtable<Short, JourneyPatternTime>();

	/**
	 * All line connections
	 */
	LastAccessRestrictedHashtable<Short, LineConnection> lineConnections = new LastAccessRestrictedHashtable<Short, LineConnection>();

	/**
	 * Line ID's to the ids of the associated first departures
	 */
	HashMap<Short,ArrayList<Integer>> lineIDToFirstDepartures = 
		new HashMap<Short,ArrayList<Integer>>();

	/**
	 * All lines
	 */
	LastAccessRestrictedHashtable<Short, Line> lines = new LastAccessRestrictedHashtable<Short, Line>();

	/**
	 * All note indices
	 */
	LastAccessRestrictedHashtable<Short, NoteIndex> noteIndex = new LastAccessRestrictedHashtable<Short, NoteIndex>();

	/**
	 * All notes
	 */
	LastAccessRestrictedHashtable<Short, Note> notes = new LastAccessRestrictedHashtable<Short, Note>();

	/**
	 * The generic parameters
	 */
	private final HashMap params = new HashMap();

	/**
	 * All places
	 */
	LastAccessRestrictedHashtable<Short, Place> places = new LastAccessRestrictedHashtable<Short, Place>();

	/**
	 * All POIs 
	 */
	LastAccessRestrictedHashtable<Short, POI> pois = new LastAccessRestrictedHashtable<Short, POI>();

	/**
	 * The preferences holding the validity parameters of the imported data
	 */
	private SharedPreferences prefs = null;

	/**
	 * The last occurred error
	 */
	private String lastError;

	/**
	 * All stops
	 */
	LastAccessRestrictedHashtable<Integer, Stop> stops = new LastAccessRestrictedHashtable<Integer, Stop>();


	/**
	 * Creates a new database loader
	 * @param context the context
	 */
	public SQliteDynamicLoader(Context context){

		// The context is kept because importData needs it to read the binary files.
		this.context = context;
		// The validity day numbers written by importData and read by loadParameters live in this
		// private preferences file, so they last as long as the database rows do.
		prefs = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);

		// The handle is opened once and is final, so every import, count and lookup below runs on
		// this same connection.
		db = SQLiteHelper.openAndUpdateDatabase(context,databaseName,currentVersion);
	}

	/**
	 * Gets the number of assignedstops in the storage
	 */
	public int getAssignedStopsCount() {
		return assignedStops.size();
	}

	/**
	 * Gets the number of connection infos in the storage
	 */
	public int getConnectionInfoCount() {
		return connectionInfos.size();
	}

	/**
	 * Gets the number of directions in the storage
	 */
	public int getDirectionsCount() {
		return directions.size();
	}

	/**
	 * Gets the ids of the first departures cached for the given line
	 */
	public ArrayList<Integer> getFirstDepartureIDSForLine(short lineID) {
		// Returns only what getFirstDeparturesForServiceRestrictions stored for this line, so the
		// result is null until that method has run for the line.
		return lineIDToFirstDepartures.get(lineID);
	}

	/**
	 * Gets the number of first departures in the storage
	 */
	public int getFirstDeparturesCount() {
		return firstDepartures.size();
	}

	public ArrayList<Integer> getFirstDeparturesForServiceRestrictions(
			short[] serviceRestrictions, short lineID) {

		ArrayList<Integer> firstDepsIds = new ArrayList<Integer>();

		Cursor c = null;
		try {
			String[] params = new String[2];
			for (int j = 0; j < serviceRestrictions.length; j++) {

				// The one params array is reused, so both slots are set again on every pass before
				// the query binds them.
				params[0] = ""+serviceRestrictions[j];
				params[1] = ""+lineID;
				c = db.rawQuery("SELECT * FROM "+FIRSTDEPARTURES_TABLE+" WHERE serviceRestrictionID=? AND lineID=?",params);

				while(c.moveToNext()){
					// Only the first column of each matching row is collected.
					firstDepsIds.add(c.getInt(0));
				}
				// Each cursor is closed before c is reassigned on the next pass; the finally block
				// covers the last cursor or one left open by an exception.
				c.close();
			}
		}catch(Exception e){e.printStackTrace();}
		finally{
			if(c!=null)c.close();
		}

		lineIDToFirstDepartures.put(lineID, firstDepsIds);
		return firstDepsIds;
	}

	/**
	 * Gets the number of journey pattern times in the storage
	 */
	public int getJourneyPatternCount() {
		return journeyPatterns.size();
	}

	/**
	 * Gets the last error
	 */
	public String getLastError() {
		return lastError;
	}

	/**
	 * Gets the number of line connections in the storage
	 */
	public int getLineConnectionCount() {
		return lineConnections.size();
	}

	/**
	 * Gets the number of lines in the storage
	 */
	public int getLineCount() {
		return lines.size();
	}

	/**
	 * Gets the number of notes in the storage
	 */
	public int getNoteCount() {
		return notes.size();
	}

	/**
	 * Gets the number of note indices in the storage
	 */
	public int getNoteIndexCount() {
		return noteIndex.size();
	}

	/**
	 * Gets the number of places in the storage
	 */
	public int getPlaceCount() {
		return places.size();
	}

	/**
	 * Gets the number of stops in the storage
	 */
	public int getStopCount() {
		// Unlike the other counts, this one asks the database rather than a cached map, so it
		// reflects what importData has stored; initFromPermanentStorage relies on this.
		return getTableCount(STOP_TABLE);
	}

	/**
	 * Gets the count of a table
	 * @param tablename the name of the table
	 * @return the number of entries
	 */
	protected int getTableCount(String tablename){
		int count = 0;
		// The table name is joined into the SQL because bind arguments can only stand for values,
		// not identifiers; every caller here passes one of the table constants.
		String preparedStatement = "SELECT COUNT(*) FROM "+tablename;
		Cursor c = null;
		try {
			c = db.rawQuery(preparedStatement, null);
			while(c.moveToNext()){
				// COUNT(*) yields exactly one row, so the loop stores that single value; on any
				// error the method returns 0.
				count = c.getInt(0);
			}

		}catch(Exception e){e.printStackTrace();}
		finally{
			if(c!=null)c.close();
		}

		return count;
	}

	/**
	 * Imports nine files in a fixed order, each as its own transaction: directions, first
	 * departures, journey pattern times, lines, line connections, notes, places, stops and service
	 * restrictions. filePath is used as a prefix, so it must end with the separator the file names
	 * need. If one step throws, lastError gets that step's prefix and false is returned at once.
	 * Steps that finished earlier stay committed, and later files are not read.
	 */
	public boolean importData(String filePath, Hashtable wayPoints) {

		byte[] directionBytes = DataConverter.getInstance().readBinaryFileAndroid(context, filePath+"directions.efaoffline");

		//start the transaction
		db.beginTransaction();
		try{
			// One Direction is reused for the whole file; each deserialize call overwrites its
			// fields before they are copied into fresh ContentValues.
			Direction d = new Direction();
			int bufferPos = 0;

			// The loop ends only because deserialize returns an offset past the record it read; an
			// empty file inserts nothing and still commits.
			while(bufferPos < directionBytes.length){

				bufferPos = d.deserialize(directionBytes, bufferPos);
				ContentValues values = new ContentValues();
				values.put("ID", d.id);
				values.put("description",d.description);
				// SQLiteDatabase.insert reports a failed row by returning -1 rather than throwing,
				// so a rejected row does not end the transaction. The second argument only matters
				// when values is empty.
				db.insert(DIRECTION_TABLE, "name", values);
			}
			db.setTransactionSuccessful();
		}catch(Exception e){
			e.printStackTrace();
			lastError = "Directions: "+e.toString();
			return false;
		}finally{
			db.endTransaction();
		}

		//first departures
		byte[] firstDepartureBytes = DataConverter.getInstance().readBinaryFileAndroid(context, filePath+"firstDepartures.efaoffline");
		db.beginTransaction();
		try{
			FirstDepartures f = new FirstDepartures();
			int bufferPos = 0;

			while(bufferPos < firstDepartureBytes.length){

				bufferPos = f.deserialize(firstDepartureBytes, bufferPos);
				ContentValues values = new ContentValues();
				values.put("ID", f.id);
				values.put("lineID",f.lineID);
				values.put("serviceRestrictionID",f.serviceRestrictionID);
				// Each header row gets its launches as child rows keyed by firstDeparturesID. The
				// launches' array order is not stored, and loadFirstDepartures sorts them by
				// depTime instead.
				db.insert(FIRSTDEPARTURES_TABLE, "lineID", values);

				for (int j = 0; j < f.launches.length; j++) {
					values = new ContentValues();
					values.put("firstDeparturesID",f.id);
					values.put("depTime", f.launches[j].depTime);
					values.put("journeyPatternID", f.launches[j].journeyPatternID); 
					db.insert(FIRSTDEPARTURESLAUNCH_TABLE, "depTime", values);
				}

			}
			db.setTransactionSuccessful();
		}catch(Exception e){
			e.printStackTrace();
			lastError = "FirstDepartures: "+e.toString();
			return false;
		}finally{
			db.endTransaction();
		}

		byte[] journeyPatternTimeBytes = DataConverter.getInstance().readBinaryFileAndroid(context, filePath+"journeyPatternTimes.efaoffline");

		//start the transaction
		db.beginTransaction();
		try{
			JourneyPatternTime j = new JourneyPatternTime();
			int bufferPos = 0;

			while(bufferPos < journeyPatternTimeBytes.length){

				bufferPos = j.deserialize(journeyPatternTimeBytes, bufferPos);

				for (int i = 0; i < j.partialRoutes.length; i++) {

					ContentValues values = new ContentValues();
					values.put("journeyPatternID", j.id);
					// The route's position i is saved so loadJourneyPatternTimes can rebuild the
					// routes in the same order by sorting on it.
					values.put("sequenceIndex", i);
					values.put("directionID",j.partialRoutes[i].directionId);
					values.put("noteIndexID", j.partialRoutes[i].noteIndexID);
					db.insert(JOURNEYPATTERN_PARTIALROUTE_TABLE, "journeyPatternID", values);

					// The stops, duration and waitDuration arrays are read at the same index, so
					// they must be the same length for each partial route. Each step is keyed by
					// pattern, route position and step position; loadJourneyPatternTimes searches
					// on this key.
					for (int stepIt = 0; stepIt < j.partialRoutes[i].stops.length; stepIt++) {
						values = new ContentValues();
						values.put("journeyPatternID", j.id);
						values.put("partialTripSequenceIndex", i);
						values.put("sequenceIndex", stepIt);
						values.put("duration", j.partialRoutes[i].duration[stepIt]);
						values.put("waitDuration", j.partialRoutes[i].waitDuration[stepIt]);
						values.put("stop", j.partialRoutes[i].stops[stepIt]);
						db.insert(JOURNEYPATTERN_PARTIALROUTESTEP_TABLE, "journeyPatternID", values);
					}
				}
			}
			db.setTransactionSuccessful();
		}catch(Exception e){
			e.printStackTrace();
			lastError = "JourneyPatterns: "+e.toString();
			return false;
		}finally{
			db.endTransaction();
		}

		//lines
		byte[] lineBytes = DataConverter.getInstance().readBinaryFileAndroid(context, filePath+"lines.efaoffline");
		db.beginTransaction();
		try{
			Line l = new Line();
			int bufferPos = 0;

			while(bufferPos < lineBytes.length){
				bufferPos = l.deserialize(lineBytes, bufferPos);

				ContentValues values = new ContentValues();
				values.put("ID", l.id);
				values.put("name",l.name);
				values.put("motType", l.motType);
				values.put("vmIndex", l.vmIndex);
				values.put("overallSRID", l.overallServiceRestrictionID);
				db.insert(LINE_TABLE, "name", values);
			}

			db.setTransactionSuccessful();
		}catch(Exception e){
			e.printStackTrace();
			lastError = "Lines: "+e.toString();
			return false;
		}finally{
			db.endTransaction();
		}

		//load the line connections
		byte[] lineConnectionBytes = DataConverter.getInstance().readBinaryFileAndroid(context, filePath+"lineConnections.efaoffline");
		db.beginTransaction();
		try{
			LineConnection l = new LineConnection();
			int bufferPos = 0;

			while(bufferPos < lineConnectionBytes.length){
				bufferPos = l.deserialize(lineConnectionBytes, bufferPos);

				for (int i = 0; i < l.interchanges.length; i++) {

					ContentValues values = new ContentValues();
					values.put("sourceLineID", l.sourceLineID);
					values.put("fromStopID",l.interchanges[i].fromStopID);
					values.put("toStopID",l.interchanges[i].toStopID);
					values.put("targetLineID",l.interchanges[i].targetLineID);
					// The column names here must match the table schema, while loadLineConnections
					// reads these values back by column position, in this same order.
					values.put("intercahngeTime", l.interchanges[i].interchangeTime);
					values.put("serviceRestrictionID", l.interchanges[i].serviceRestrictionID);
					db.insert(LINECONNECTION_TABLE, "sourceLineID", values);
				}
			}
			db.setTransactionSuccessful();
		}catch(Exception e){
			e.printStackTrace();
			lastError = "LineConnections: "+e.toString();
			return false;
		}finally{
			db.endTransaction();
		}

		//notes
		byte[] noteBytes = DataConverter.getInstance().readBinaryFileAndroid(context, filePath+"notes.efaoffline");
		db.beginTransaction();
		try{
			Note n = new Note();
			int bufferPos = 0;

			while(bufferPos < noteBytes.length){
				bufferPos = n.deserialize(noteBytes, bufferPos);
				ContentValues values = new ContentValues();
				values.put("ID", n.id);
				values.put("content",n.text);
				values.put("contentType",n.contentType);
				db.insert(NOTE_TABLE, "content", values);
			}

			db.setTransactionSuccessful();
		}catch(Exception e){
			e.printStackTrace();
			lastError = "Notes: "+e.toString();
			return false;
		}finally{
			db.endTransaction();
		}

		//places
		byte[] placeBytes = DataConverter.getInstance().readBinaryFileAndroid(context, filePath+"places.efaoffline");
		db.beginTransaction();
		try{
			Place p = new Place();
			int bufferPos = 0;

			while(bufferPos < placeBytes.length){
				bufferPos = p.deserialize(placeBytes, bufferPos);

				ContentValues values = new ContentValues();
				values.put("ID", p.id);
				values.put("name",p.name);
				db.insert(PLACE_TABLE, "name", values);
			}

			db.setTransactionSuccessful();
		}catch(Exception e){
			e.printStackTrace();
			lastError = "Places: "+e.toString();
			return false;
		}finally{
			db.endTransaction();
		}

		//stops
		byte[] stopBytes = DataConverter.getInstance().readBinaryFileAndroid(context, filePath+"stops.efaoffline");
		db.beginTransaction();
		try{
			Stop l = new Stop();
			int bufferPos = 0;

			while(bufferPos < stopBytes.length){
				bufferPos = l.deserialize(stopBytes, bufferPos);

				ContentValues values = new ContentValues();
				values.put("ID", l.id);
				values.put("name",l.name);
				values.put("placeID",l.placeId);
				values.put("coord_X",l.realX);
				values.put("coord_Y",l.realY);
				db.insert(STOP_TABLE, "name", values);

				// Each serving line of a stop becomes its own row in the serving line table;
				// loadStops gathers them again by stopID.
				for (int i = 0; i < l.servingLines.length; i++) {
					values = new ContentValues();
					values.put("stopID",l.id);
					values.put("lineID",l.servingLines[i]);
					db.insert(SERVINGLINES_TABLE, "stopID", values);
				}
			}
			db.setTransactionSuccessful();
		}catch(Exception e){
			e.printStackTrace();
			lastError = "Stops: "+e.toString();
			return false;
		}finally{
			db.endTransaction();
		}

		//service restrictions
		byte[] serviceRestrictionBytes = DataConverter.getInstance().readBinaryFileAndroid(context, filePath+"serviceRestrictions.efaoffline");
		// The service restriction file starts with a 12-byte header of three 4-byte values at
		// offsets 0, 4 and 8. They are saved to preferences before the transaction starts, so they
		// remain saved even if the record import below fails.
		int firstDay = (int)DataConverter.getInstance().getDWORD(serviceRestrictionBytes, 0);
		prefs.edit().putInt("firstDay", firstDay).commit();

		int firstValidDay = (int)DataConverter.getInstance().getDWORD(serviceRestrictionBytes, 4);
		prefs.edit().putInt("firstValidDay", firstValidDay).commit();

		int lastValidDay = (int)DataConverter.getInstance().getDWORD(serviceRestrictionBytes, 8);
		prefs.edit().putInt("lastValidDay", lastValidDay).commit();

		db.beginTransaction();
		try{
			ServiceRestrictions s = new ServiceRestrictions();
			// Records start right after the 12-byte header, so for example the first deserialize
			// reads from offset 12.
			int bufferPos = 12;

			while(bufferPos < serviceRestrictionBytes.length){
				bufferPos = s.deserialize(serviceRestrictionBytes, bufferPos);
				for (int i = 0; i < s.validity.length; i++) {

					ContentValues values = new ContentValues();
					values.put("ID",s.id);
					// One row is written per validity entry, and sequenceNumber keeps their order;
					// initFromPermanentStorage sorts on ID and then sequenceNumber to rebuild each
					// array.
					values.put("sequenceNumber",i);	
					values.put("validity",s.validity[i]);
					db.insert(SERVICERESTRICTION_TABLE, "ID", values);
				}
			}
			db.setTransactionSuccessful();
		}catch(Exception e){
			e.printStackTrace();
			lastError = "ServiceRestrictions: "+e.toString();
			return false;
		}finally{
			db.endTransaction();
		}

		/* Create the appropriate indexes */
		String s = 
			"CREATE UNIQUE INDEX IF NOT EXISTS idx_"+DIRECTION_TABLE+"_ID ON "+DIRECTION_TABLE+" (ID);"+
			"CREATE UNIQUE INDEX IF NOT EXISTS idx_"+FIRSTDEPARTURES_TABLE+"_ID ON "+FIRSTDEPARTURES_TABLE+" (ID);"+
			"CREATE INDEX IF NOT EXISTS idx_"+FIRSTDEPARTURESLAUNCH_TABLE+"_FDID ON "+FIRSTDEPARTURESLAUNCH_TABLE+" (firstDeparturesID);"+
			"CREATE INDEX IF NOT EXISTS idx_"+JOURNEYPATTERN_PARTIALROUTE_TABLE+"_JPID ON "+JOURNEYPATTERN_PARTIALROUTE_TABLE+" (journeyPatternID);"+
			"CREATE INDEX IF NOT EXISTS idx_"+JOURNEYPATTERN_PARTIALROUTESTEP_TABLE+"_JPID ON "+JOURNEYPATTERN_PARTIALROUTESTEP_TABLE+" (journeyPatternID,partialTripSequenceIndex,sequenceIndex);"+
			"CREATE UNIQUE INDEX IF NOT EXISTS idx_"+LINE_TABLE+"_ID ON "+LINE_TABLE+" (ID);"+
			"CREATE UNIQUE INDEX IF NOT EXISTS idx_"+NOTE_TABLE+"_ID ON "+NOTE_TABLE+" (ID);"+
			"CREATE UNIQUE INDEX IF NOT EXISTS idx_NoteIndex_ID ON NoteIndex (ID);"+
			"CREATE UNIQUE INDEX IF NOT EXISTS idx_"+PLACE_TABLE+"_ID ON "+PLACE_TABLE+" (ID);"+
			"CREATE UNIQUE INDEX IF NOT EXISTS idx_"+STOP_TABLE+"_ID ON "+STOP_TABLE+" (ID);"+
			"CREATE UNIQUE INDEX IF NOT EXISTS idx_"+SERVICERESTRICTION_TABLE+"_ID ON "+SERVICERESTRICTION_TABLE+" (ID,sequenceNumber);";


		// The indexes are built after all inserts, and they match the lookups the load methods
		// run. IF NOT EXISTS lets a repeated import skip indexes that already exist. A UNIQUE
		// index cannot be built on a table that holds duplicate keys.
		SQLiteHelper.executeStatements(db, s);

		// True means every file step committed; what the index statements produce does not change
		// the result.
		return true;
	}

	/**
	 * Rebuilds every ServiceRestrictions from the database and adds them to the given Vector; the
	 * other tables passed in are not filled here. Rows sorted by ID and then sequenceNumber keep
	 * each restriction's entries together, and a change of ID closes the previous object. For
	 * example, rows (3,0,a), (3,1,b), (5,0,c) give restriction 3 with validity [a,b], flushed when
	 * ID 5 appears, then restriction 5 with [c], flushed after the loop.
	 */
	public boolean initFromPermanentStorage(Hashtable directions, Hashtable firstDepartures, Vector serviceRestrictions, Hashtable wayPoints) {

		Cursor c = null;
		// lastError is cleared here, but an exception below is only printed, so it leaves
		// lastError empty.
		lastError = "";
		try{

			c = db.rawQuery("SELECT * FROM "+SERVICERESTRICTION_TABLE+" ORDER BY ID, sequenceNumber ASC", null);

			ServiceRestrictions sr = null;
			ArrayList<Integer> validity = new ArrayList<Integer>();
			// Starting at -1 makes the first row always differ from lastReadID, so the first
			// restriction object is created at once.
			short lastReadID = -1;
			while(c.moveToNext()){

				short currID = c.getShort(0);
				if(lastReadID!=currID){
					if(sr != null){
						sr.validity = new int[validity.size()];
						for (int j = 0; j < sr.validity.length; j++) {
							sr.validity[j] = validity.get(j);
						}
						serviceRestrictions.add(sr);
						validity.clear();
					}
					sr = new ServiceRestrictions();
					sr.id = currID;
				}
				// Column 0 is read as the ID and column 2 as the validity value, matching the
				// order in which importData adds them.
				validity.add(c.getInt(2));
				lastReadID = currID;
			}

			// The last restriction has no following ID change to close it, so it is flushed here.
			if(sr != null){
				sr.validity = new int[validity.size()];
				for (int j = 0; j < sr.validity.length; j++) {
					sr.validity[j] = validity.get(j);
				}
				serviceRestrictions.add(sr);
				validity.clear();
			}

		}catch(Exception e){e.printStackTrace();}
		finally{
			if(c!=null)c.close();
		}
		// Success means only that the Stop table holds rows; an error while reading restrictions
		// does not change the result.
		return getStopCount()>0;
	}

	/**
	 * Looks up one direction by ID, puts it into the given table under the requested id, and
	 * returns it. It returns null when no row matches or the query throws; in that case the table
	 * is unchanged.
	 */
	public Direction loadDirections(short id, Hashtable directions) {
		Cursor c = null;
		try{
			String [] params = new String[]{""+id};
			c = db.rawQuery("SELECT * FROM "+DIRECTION_TABLE+" WHERE ID=?", params);
			while(c.moveToNext()){
				Direction d = new Direction();
				d.id = c.getShort(0);
				d.description = c.getString(1);
				directions.put(id, d);
				return d;
			}
		}catch(Exception e){e.printStackTrace();}
		finally{
			if(c!=null)c.close();
		}
		return null;
	}

	public void loadFirstDepartures(Integer ID, Hashtable serviceRestrictions,
			Hashtable firstDepartures) {
		//read by id
		Cursor c = null;
		try{
			String [] params = new String[]{""+ID};
			c = db.rawQuery("SELECT * FROM "+FIRSTDEPARTURES_TABLE+" WHERE ID=?", params);

			//prepare the appropriate object
			while(c.moveToNext()){
				FirstDepartures f = new FirstDepartures();
				f.id = c.getInt(0);
				f.lineID = c.getShort(1);
				f.serviceRestrictionID = c.getShort(2);

				//fill the additional caches
				Short srID = new Short(f.serviceRestrictionID);
				if(serviceRestrictions.containsKey(srID)){
					HashMap map = (HashMap) serviceRestrictions.get(srID);
					map.put(new Short(f.lineID), new Integer(f.id));
				}else{
					HashMap map = new HashMap();
					map.put(new Short(f.lineID),new Integer(f.id));
					serviceRestrictions.put(srID, map);
				}

				//fetch all launches of the first departures
				ArrayList<FirstDepartures.TripLaunch> tripl = new ArrayList<FirstDepartures.TripLaunch>();

				// Launches come back sorted by depTime, so the rebuilt array is in departure order
				// whatever order the file held them in.
				Cursor launchCursor = db.rawQuery(
						"SELECT * FROM "+FIRSTDEPARTURESLAUNCH_TABLE+" WHERE firstDeparturesID=? ORDER BY depTime ASC",new String[]{""+f.id});

				while(launchCursor.moveToNext()){
					FirstDepartures.TripLaunch t = f.new TripLaunch();
					// Columns 1 and 2 are read as depTime and journeyPatternID, matching the order
					// in which importData adds them after firstDeparturesID.
					t.depTime = launchCursor.getShort(1);
					t.journeyPatternID = launchCursor.getShort(2);
					tripl.add(t);
				}

				launchCursor.close();
				f.launches = tripl.toArray(f.launches);
				firstDepartures.put(ID, f);
				// Only the first matching row is used; the unique index on ID allows at most one
				// anyway.
				break;
			}
		}catch(Exception e){e.printStackTrace();}
		finally{
			if(c!=null)c.close();
		}
	}

	/**
	 * Rebuilds one journey pattern from its partial route rows and, for each route, its step rows,
	 * both sorted by their sequence index. A JourneyPatternTime is put into the table even when no
	 * rows match, and then it has an empty route list.
	 */
	public void loadJourneyPatternTimes(Short journeyPatternID, Hashtable journeyPatternTimes) {
		//read by journey pattern id
		Cursor c = null;
		try{

			c = db.rawQuery("SELECT * FROM "+JOURNEYPATTERN_PARTIALROUTE_TABLE+" WHERE journeyPatternID=? ORDER BY sequenceIndex ASC",new String[]{""+journeyPatternID});
			
			JourneyPatternTime jp = new JourneyPatternTime();
			ArrayList<JourneyPatternTime.PartialRoute> allPartialRoutes = new ArrayList<JourneyPatternTime.PartialRoute>();
			while(c.moveToNext()){
				// The ID is taken from the rows, so it stays at its default when the pattern has
				// no routes.
				jp.id = c.getShort(0);
				// prepare the appropriate object
				JourneyPatternTime.PartialRoute pr = jp.new PartialRoute();
				int sequenceIndex = c.getInt(1);
				pr.directionId = c.getShort(2);
				pr.noteIndexID = c.getShort(3);

				// fetch all steps of the partial route
				Cursor stepCursor = db.rawQuery(
						"SELECT * FROM "+JOURNEYPATTERN_PARTIALROUTESTEP_TABLE+" WHERE journeyPatternID=? AND partialTripSequenceIndex=? ORDER BY sequenceIndex ASC"
						,new String[]{""+jp.id,""+sequenceIndex});

				ArrayList<Byte> durations = new ArrayList<Byte>();
				ArrayList<Byte> waitDurations = new ArrayList<Byte>();
				ArrayList<Integer> stops = new ArrayList<Integer>();
				while(stepCursor.moveToNext()){
					// Durations are narrowed to byte, so stored values must lie in -128..127; 200,
					// for example, would come back as -56.
					durations.add(new Byte((byte)stepCursor.getShort(3)));
					waitDurations.add(new Byte((byte)stepCursor.getShort(4)));
					stops.add(stepCursor.getInt(5));
				}
				stepCursor.close();

				pr.duration = new byte[durations.size()];
				for (int i = 0; i < durations.size(); i++) {
					pr.duration[i] = durations.get(i).byteValue();
				}

				pr.waitDuration = new byte[waitDurations.size()];
				for (int i = 0; i < waitDurations.size(); i++) {
					pr.waitDuration[i] = waitDurations.get(i).byteValue();
				}

				pr.stops= new int[stops.size()];
				for (int i = 0; i < stops.size(); i++) {
					pr.stops[i] = stops.get(i).intValue();
				}

				allPartialRoutes.add(pr);
			}

			//convert the list of partial routes
			jp.partialRoutes = allPartialRoutes.toArray(jp.partialRoutes);

			journeyPatternTimes.put(journeyPatternID, jp);

		}catch(Exception e){e.printStackTrace();}
		finally{
			if(c!=null)c.close();
		}
	}

	/**
	 * Groups every interchange of one source line into a single LineConnection. The inner do-while
	 * starts on the row the outer loop just moved to and reads until the cursor runs out. So the
	 * outer loop body runs at most once; three rows, for example, give one object with three
	 * interchanges. When no row matches, nothing is put into the table.
	 */
	public void loadLineConnections(Short id, Hashtable lineConnections) {

		Cursor c = null;
		try{

			c = db.rawQuery("SELECT * FROM "+LINECONNECTION_TABLE+" WHERE sourceLineID=?",new String[]{""+id});

			while(c.moveToNext()){

				//prepare the appropriate object
				short sourceLineID = c.getShort(0);

				LineConnection lc = new LineConnection();
				lc.sourceLineID = sourceLineID;

				//fetch all connections of the line connection
				ArrayList<LineConnection.Interchange> allInterchanges = new ArrayList<LineConnection.Interchange>();
				do {
					LineConnection.Interchange ic = lc.new Interchange();
					ic.fromStopID = c.getInt(1);
					ic.toStopID = c.getInt(2);
					ic.targetLineID = c.getShort(3);
					// Columns 1 to 5 are read by position and narrowed to the field types;
					// interchange time must fit a byte.
					ic.interchangeTime = (byte) c.getInt(4);
					ic.serviceRestrictionID = (short) c.getInt(5);
					allInterchanges.add(ic);
				} while (c.moveToNext());

				lc.interchanges = new LineConnection.Interchange[allInterchanges.size()];
				allInterchanges.toArray(lc.interchanges);

				lineConnections.put(id, lc);
			}
		}catch(Exception e){e.printStackTrace();}
		finally{
			if(c!=null)c.close();	
		}
	}

	/**
	 * Loads one line by ID into the given table, using only the first row; when nothing matches or
	 * the query throws, the table is unchanged.
	 */
	public void loadLines(Short id, Hashtable lines) {
		Cursor c = null;
		try{

			c = db.rawQuery("SELECT * FROM "+LINE_TABLE+" WHERE ID=?", new String[]{""+id});

			while(c.moveToNext()){
				//prepare the appropriate object
				Line l = new Line();
				l.id = c.getShort(0);
				l.name = c.getString(1);
				l.motType = (byte) c.getInt(2);
				l.vmIndex = (byte) c.getInt(3);
				l.overallServiceRestrictionID = c.getShort(4);
				lines.put(id, l);
				break;
			}

		}catch(Exception e){e.printStackTrace();}
		finally{
			if(c!=null)c.close();
		}
	}

	/**
	 * Returns the note it also stores under id, or null when there is no row or the query throws.
	 */
	public Note loadNotes(Short id, Hashtable notes) {
		Cursor c = null;
		try{
			c = db.rawQuery("SELECT * FROM "+NOTE_TABLE+" WHERE ID=?", new String[]{""+id});

			while(c.moveToNext()){
				Note n = new Note();
				n.id = c.getShort(0);
				n.text = c.getString(1);
				n.contentType = (byte) c.getInt(2);
				notes.put(id, n);
				return n;
			}

		}catch(Exception e){e.printStackTrace();}
		finally{
			if(c!=null)c.close();
		}
		return null;
	}

	/**
	 * Turns the three stored day numbers into strings, using 0 for any value not yet imported. The
	 * same params map is cleared and refilled on every call, so a map returned earlier shows the
	 * new values too.
	 */
	public HashMap loadParameters() {

		int firstDay = (int)prefs.getInt("firstDay", 0);
		int firstValidDay = (int)prefs.getInt("firstValidDay", 0);
		int lastValidDay = (int)prefs.getInt("lastValidDay", 0);

		params.clear();
		
		params.put("firstDay",""+firstDay);
		params.put("firstValidDay", ""+firstValidDay);
		params.put("lastValidDay",""+lastValidDay);

		return params;
	}

	/**
	 * Returns the place it also stores under id, or null when there is no row or the query throws.
	 */
	public Place loadPlaces(Short id, Hashtable places) {
		Cursor c = null;
		try{
			c = db.rawQuery("SELECT * FROM "+PLACE_TABLE+" WHERE ID=?", new String[]{""+id});

			while(c.moveToNext()){
				Place p = new Place();
				p.id = c.getShort(0);
				p.name = c.getString(1);
				places.put(id, p);
				return p;
			}

		}catch(Exception e){e.printStackTrace();}
		finally{
			if(c!=null)c.close();
		}

		return null;
	}

	/**
	 * Loads one stop and its serving line IDs. The stop is put into the table before its serving
	 * lines are attached; because the same object is updated, the table ends up holding the
	 * complete stop. If the serving line query throws, the stop stays in the table without serving
	 * lines.
	 */
	public void loadStops(Integer id, Hashtable stops) {
		//read by id
		Cursor c = null;
		try{
			c = db.rawQuery("SELECT * FROM "+STOP_TABLE+" WHERE ID=?", new String[]{""+id});

			while(c.moveToNext()){

				//prepare the appropriate object
				Stop s = new Stop();
				s.id = c.getInt(0);
				s.name = c.getString(1);
				s.placeId = c.getShort(2);
				s.realX = c.getInt(3);
				s.realY = c.getInt(4);

				stops.put(id, s);

				//fetch all serving lines of the stop
				ArrayList<Short> lineIDs = new ArrayList<Short>();
				Cursor servingLineCursor  = db.rawQuery("SELECT * FROM "+SERVINGLINES_TABLE+" WHERE stopID=?", new String[]{""+s.id});

				while(servingLineCursor.moveToNext()){
					// Column 1 of each serving line row is read as the line ID; the order of
					// serving lines follows the query's row order, as no ORDER BY is given.
					lineIDs.add(servingLineCursor.getShort(1));
				}
				servingLineCursor.close();
				s.servingLines = new short[lineIDs.size()];
				for (int i = 0; i < lineIDs.size(); i++) {
					s.servingLines[i] = lineIDs.get(i);
				}
			}

		}catch(Exception e){e.printStackTrace();}
		finally{
			if(c!=null)c.close();
		}
	}

	@Override
	public int getServiceRestrictionCount() {
		// Returns a constant 0; restrictions reach callers only through initFromPermanentStorage.
		return 0;
	}

	@Override
	public int getStopConnectionCount() {
		return 0;
	}

	/**
	 * The load methods from here on leave the passed Hashtable unchanged.
	 */
	@Override
	public void loadAssignedStops(Integer id, Hashtable assignedStops) {
	}

	@Override
	public void loadConnectionInfos(Integer id, Hashtable connectionInfos) {
	}

	@Override
	public void loadNoteIndices(Short id, Hashtable hashtable) {
		//do nothing
	}

	@Override
	public void loadPOIs(Short id, Hashtable POIs) {
		//do nothing
	}

	@Override
	public void loadStopConnections(Integer id, Hashtable stopConnections) {
		//do nothing
	}

	/**
	 * Nothing is stored here; the day parameters come only from importData, through the
	 * preferences.
	 */
	@Override
	public void saveParameters(Hashtable parameters) {
	}

}
