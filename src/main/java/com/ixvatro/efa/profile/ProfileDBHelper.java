/*
 * Persists a user's locations and trips in SQLite. Each Odv is stored once in the Odvs table, and
 * four tables refer to it by row id: favourite locations, favourite trips, recently used locations
 * and recently used trips. Writers first resolve an Odv through insertOdv, which reuses an
 * existing row when getOdvRowId finds one, so equal locations share a row. Each clear, remove and
 * trim method ends with cleanUpUnusedOdvs, which deletes Odv rows that none of the four tables
 * still references. Recent entries carry a text timestamp used for ordering, and most failures are
 * caught and turned into -1, false, null or a shorter list.
 */
package com.ixvatro.efa.profile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.ViaPoint;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProfileDBHelper extends MDVDBHelper{
	
	/**
	 * Shared location table; the other four tables hold its ROWID, either in column odv or in
	 * columns origin and destination.
	 */
	private final static String ODV_TABLE="Odvs";
	private final static String FAVORITE_TRIP_TABLE="FavoriteTrips";
	private final static String FAVORITE_ODV_TABLE="FavoriteOdvs";	
	private final static String LAST_TRIP_TABLE="LastTrips";
	private final static String LAST_ODV_TABLE="LastOdvs";
	
	/**
	 * Gson target type for the JSON array of via locations read in getLastTrips; the anonymous
	 * TypeToken subclass keeps the generic argument that erasure would otherwise drop.
	 */
	private static final Type VIA_LIST_TYPE = new TypeToken<List<Odv>>() {}.getType();
	
	/**
	 * Timestamps are fixed-width text with the largest unit first, so ORDER BY last_used_timestamp
	 * in text order matches time order; resolution is one second, so two uses within the same
	 * second tie.
	 */
	private final DateFormat dateFormatter=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Takes a database path and reports whether it can be opened read-only; any exception, such as
	 * a missing file, gives false, and the test handle is closed straight away.
	 */
	static public boolean isDBExisting(String dbname)	{
		
		SQLiteDatabase database=null;
		
		try	{
			database = SQLiteDatabase.openDatabase(dbname, null, SQLiteDatabase.OPEN_READONLY);
			database.close();
		}catch(Exception e)	{
			return false;
		}
		
		return true;
	}
	
	public ProfileDBHelper(Context context,String name, int version)	{
		
		super(context, name, version);
	}
	
	/**
	 * For each Odv row, runs up to four lookups (LastOdvs, FavoriteOdvs, then LastTrips and
	 * FavoriteTrips as origin or destination) and deletes the row only when none of them finds a
	 * reference; the first hit skips to the next row. An exception ends the sweep silently,
	 * leaving the remaining rows untouched.
	 */
	protected void cleanUpUnusedOdvs()	{
		
		Cursor cursorOdvs=null,cursorTmp=null;
		long odvid;
		
		try{
			cursorOdvs=database.rawQuery("SELECT ROWID FROM "+ODV_TABLE,null);
			while( cursorOdvs.moveToNext()){
				odvid=cursorOdvs.getLong(0);
				
				// Each cursor is closed before the variable is reused for the next query, so the
				// finally block only has to close the last one still open.
				cursorTmp=database.rawQuery("SELECT ROWID FROM "+LAST_ODV_TABLE+" WHERE odv="+odvid,null);
				if( cursorTmp.moveToFirst()){
					cursorTmp.close();
					continue;
				}
				cursorTmp.close();
				
				cursorTmp=database.rawQuery("SELECT ROWID FROM "+FAVORITE_ODV_TABLE+" WHERE odv="+odvid,null);
				if( cursorTmp.moveToFirst()){
					cursorTmp.close();
					continue;
				}
				cursorTmp.close();
				
				cursorTmp=database.rawQuery("SELECT ROWID FROM "+LAST_TRIP_TABLE+" WHERE origin="+odvid+" OR destination="+odvid,null);
				if( cursorTmp.moveToFirst()){
					cursorTmp.close();
					continue;
				}
				cursorTmp.close();
				
				cursorTmp=database.rawQuery("SELECT ROWID FROM "+FAVORITE_TRIP_TABLE+" WHERE origin="+odvid+" OR destination="+odvid,null);
				if( cursorTmp.moveToFirst()){
					cursorTmp.close();
					continue;
				}
				cursorTmp.close();
				
				// if we're here the odv is not used in last or favorites and can be removed
				String[] whereParams={""+odvid};
				database.delete(ODV_TABLE,"ROWID=?",whereParams);
			}
		}catch(Exception e){
		}finally{
			if( cursorOdvs != null)
				cursorOdvs.close();
			if( cursorTmp != null)
				cursorTmp.close();
		}		
	}
	
	/**
	 * Each clear method empties one reference table and then sweeps the Odvs table, because rows
	 * referenced only from that table have just become orphans. A failed DELETE is printed and the
	 * sweep still runs.
	 */
	public void clearFavoriteOdvs(){
		
		try{
			database.execSQL("DELETE FROM "+FAVORITE_ODV_TABLE);
		}catch(Exception e){System.out.println( e.toString());}
		
		cleanUpUnusedOdvs();
	}
	
	public void clearFavoriteTrips(){
		
		try{
			database.execSQL("DELETE FROM "+FAVORITE_TRIP_TABLE);
		}catch(Exception e){System.out.println( e.toString());}
		
		cleanUpUnusedOdvs();
	}
	
	public void clearLastOdvs(){
		
		try{
			database.execSQL("DELETE FROM "+LAST_ODV_TABLE);
		}catch(Exception e){System.out.println( e.toString());}
		
		cleanUpUnusedOdvs();
	}
	
	public void clearLastTrips(){
		
		try{
			database.execSQL("DELETE FROM "+LAST_TRIP_TABLE);
		}catch(Exception e){System.out.println( e.toString());}
		
		cleanUpUnusedOdvs();
	}
	
	/**
	 * Resolves the Odv to its row id first; an Odv that was never stored gives -1, which matches
	 * no favourite, so the result is false. Query errors also give false.
	 */
	public boolean containsFavoriteOdv(Odv odv){
		
		long odvid=getOdvRowId( odv);
		
		Cursor cursor=null;
		
	    try	{
	    	String req=
	    	" SELECT ROWID" + " FROM "+FAVORITE_ODV_TABLE+
	    	" WHERE"+" odv=" + odvid;
	    	
	    	cursor=database.rawQuery(req,null);
	    	
	    	if( cursor.moveToFirst())
	    		return true;
		}catch(Exception e){
			
		}finally{
			if( cursor!=null)
				cursor.close();
		}
	    
	    return false;
	}
	
	/**
	 * Both ends must match in the given direction: a favourite stored as A to B is not found when
	 * asked for B to A. If either end is not stored, its id is -1 and the result is false.
	 */
	public boolean containsFavoriteTrip(Connection connection){
		
		long origid=getOdvRowId( connection.getOrigin());
		long destid=getOdvRowId( connection.getDestination());
		
		Cursor cursor=null;
		
	    try	{
	    	String req=
	    	" SELECT ROWID" + " FROM "+FAVORITE_TRIP_TABLE+
	    	" WHERE"+" origin=" + origid+" AND destination="+destid;
	    	
	    	cursor=database.rawQuery(req,null);
	    	
	    	if( cursor.moveToFirst())
	    		return true;
		}catch(Exception e){
			
		}finally{
			if( cursor!=null)
				cursor.close();
		}
	    
	    return false;
	}
	
	/**
	 * Reads one Odv row into a FavoriteOdv without a label; returns null when no row has that id
	 * or reading fails. Column indices come from getColumnIndex, so the order of the SELECT list
	 * does not matter.
	 */
	protected FavoriteOdv getFavoriteOdv(long rowid){
		
		Cursor cursor=null;
		FavoriteOdv favoriteOdv=null;
		
		int col_type,col_name,col_id,col_place,col_stateless;
		int col_coord_x,col_coord_y,col_omc;
		
		try	{
			
			String whereParams[]={""+rowid};
			
			cursor=database.rawQuery("SELECT odv_type, name, id, place_name, stateless," +
					" coord_X, coord_Y, omc, placeID " +" from "+ODV_TABLE+" WHERE ROWID=?",whereParams);	
			
			if (cursor.moveToFirst())	{
	    		col_type=cursor.getColumnIndex("odv_type");
	    		col_name=cursor.getColumnIndex("name");
	    		col_id=cursor.getColumnIndex("id");
	    		col_place=cursor.getColumnIndex("place_name");
	    		col_stateless=cursor.getColumnIndex("stateless");
	    		col_coord_x=cursor.getColumnIndex("coord_X");
	    		col_coord_y=cursor.getColumnIndex("coord_Y");
	    		col_omc=cursor.getColumnIndex("omc");
	    		int col_placeid=cursor.getColumnIndex("placeID");
	    		
	    		favoriteOdv=new FavoriteOdv();
	    		
    			favoriteOdv.setType(cursor.getString(col_type));
    			favoriteOdv.setName(cursor.getString(col_name));
    			favoriteOdv.setID(cursor.getString(col_id));
    			favoriteOdv.setPlaceName(cursor.getString(col_place));
    			favoriteOdv.setStatelessID(cursor.getString(col_stateless));
    			favoriteOdv.setCoordX(cursor.getDouble(col_coord_x));
    			favoriteOdv.setCoordY(cursor.getDouble(col_coord_y));
    			favoriteOdv.setOmc(cursor.getInt(col_omc));
    			favoriteOdv.setPlaceID(cursor.getInt(col_placeid));
    			
			}
		}catch(Exception e){
			e.printStackTrace();
			favoriteOdv=null;
		}finally{
			if (cursor != null)
				cursor.close();
		}
		
		return favoriteOdv;
	}
	
	/**
	 * Returns favourite locations with no ORDER BY, so the order is whatever SQLite yields; each
	 * is filled from the Odvs table through getFavoriteOdv and labelled with the name column of
	 * FavoriteOdvs. On an error the list built so far is returned.
	 */
	public ArrayList<FavoriteOdv> getFavoriteOdvs(){
		
		Cursor cursor=null;
		long odvid;
		String label;
		ArrayList<FavoriteOdv> odvlist=new ArrayList<FavoriteOdv>();
		FavoriteOdv fav_odv;
		
	    try	{			
	    	String req="SELECT odv, name FROM "+FAVORITE_ODV_TABLE;
	    	
	    	cursor=database.rawQuery(req,null);
	    	
	    	while( cursor.moveToNext()){
	    		
	    		odvid=cursor.getLong(0);
				label=cursor.getString(1);
				
	    		fav_odv=getFavoriteOdv(odvid);
	    		
	    		fav_odv.setLabel(label);
	    		odvlist.add( fav_odv);
	    	}		    	
	    	
		}catch(Exception e){
			e.printStackTrace();
		}finally	{
			if (cursor != null)
				cursor.close();
		}
		
		return odvlist;
	}
	
	/**
	 * Builds each favourite trip from its two Odv row ids and its stored label; no via points are
	 * passed, and the ends come from getOdv, so an Odv row that cannot be read gives a null end.
	 */
	public ArrayList<FavoriteConnection> getFavoriteTrips(){
		
		ArrayList<FavoriteConnection> conlist=new ArrayList<FavoriteConnection>();
		Cursor cursor=null;
		long origid,destid;
		Odv origin,destination;
		String label;
		
	    try	{			
	    	String req="SELECT origin, destination, name FROM "+FAVORITE_TRIP_TABLE;
	    	
	    	cursor=database.rawQuery(req,null);
	    	
	    	while( cursor.moveToNext()){
	    		
	    		origid=cursor.getLong(0);
				destid=cursor.getLong(1);
				label=cursor.getString(2);
				
				origin=getOdv(origid);
				destination=getOdv(destid);
								
	    		conlist.add(new FavoriteConnection( origin, destination,null, label));
	    	}		    	
	    	
		}catch(Exception e){
			e.printStackTrace();
		}finally	{
			if (cursor != null)
				cursor.close();
		}
		
		return conlist;
	}
	
	/**
	 * Returns recent locations newest first. When the config flag for suppressing the current
	 * location is on, entries of type current_position are left out of the result but stay in the
	 * table.
	 */
	public ArrayList<Odv> getLastOdvs(){
		
		Cursor cursor=null;
		long odvid;
		ArrayList<Odv> odvlist=new ArrayList<Odv>();
		
	    try	{			
	    	String req="SELECT odv, last_used_timestamp FROM "+LAST_ODV_TABLE+" ORDER BY last_used_timestamp DESC";
	    	
	    	cursor=database.rawQuery(req,null);
	    	
	    	while( cursor.moveToNext()){
	    		
	    		odvid=cursor.getLong(0);
				
				Odv odv=getOdv(odvid);
				if( AppConfig.getInstance().OdvSuggest_SuppressCurrentLocationInLastOdvs
						&& odv.getType().equals("current_position"))
					continue;
	    		odvlist.add( odv);
	    	}		    	
	    	
		}catch(Exception e){
			e.printStackTrace();
		}finally	{
			if (cursor != null)
				cursor.close();
		}
		
		return odvlist;
	}
	
	/**
	 * Returns recent trips newest first. The vias of each trip are looked up in the history
	 * preferences under that trip's LastTrips ROWID as a string, so row 7 reads key "7".
	 */
	public ArrayList<Connection> getLastTrips(){
		
		ArrayList<Connection> conlist=new ArrayList<Connection>();
		Cursor cursor=null;
		long origid,destid;
		Odv origin,destination;
		
	    String historyViasJson;			
		
	    try	{			
	    	String req="SELECT origin, destination, last_used_timestamp, ROWID FROM "+LAST_TRIP_TABLE+" ORDER BY last_used_timestamp DESC";
	    	
	    	cursor=database.rawQuery(req,null);
	    	
	    	while( cursor.moveToNext()){
	    		
	    		origid=cursor.getLong(0);
				destid=cursor.getLong(1);
				
				origin=getOdv(origid);
				destination=getOdv(destid);
				
				long rowID = cursor.getLong(3);
				
				// the via points of a trip are stored as JSON in the history preferences, keyed by row id
				historyViasJson = ProfileManager.getInstance().getHistoryPreferences().getString(String.valueOf(rowID), null);
				
				// Gson returns null for a null JSON string, so a trip with no stored vias gets an
				// empty list instead of failing in the loop below.
				List<Odv> odvViaList = new Gson().fromJson(historyViasJson, VIA_LIST_TYPE);
				if (odvViaList == null)
					odvViaList = new ArrayList<Odv>();
				List<ViaPoint> viaList = new ArrayList<ViaPoint>();
				
				for (Odv odv : odvViaList) {
					// Each stored via location is wrapped as a ViaPoint with 0 as the second
					// argument.
					viaList.add(new ViaPoint(odv, 0));
				}
				
	    		conlist.add(new Connection(origin,destination, viaList));
	    	}	    	
	    	
		}catch(Exception e){
			e.printStackTrace();
		}finally	{
			if (cursor != null)
				cursor.close();
		}
		
		return conlist;
	}
	
	/**
	 * Same read as getFavoriteOdv but yields a plain Odv; null when the id matches no row, which
	 * includes the id -1.
	 */
	protected Odv getOdv(long rowid){
		
		Cursor cursor=null;
		Odv odv=null;
		
		int col_type,col_name,col_id,col_place,col_stateless;
		int col_coord_x,col_coord_y,col_omc;
		
		try	{
			
			String whereParams[]={""+rowid};
			
			cursor=database.rawQuery("SELECT odv_type, name, id, place_name, stateless," +
					" coord_X, coord_Y, omc, placeID" +" from "+ODV_TABLE+" WHERE ROWID=?",whereParams);	
			
			if (cursor.moveToFirst())	{
	    		col_type=cursor.getColumnIndex("odv_type");
	    		col_name=cursor.getColumnIndex("name");
	    		col_id=cursor.getColumnIndex("id");
	    		col_place=cursor.getColumnIndex("place_name");
	    		col_stateless=cursor.getColumnIndex("stateless");
	    		col_coord_x=cursor.getColumnIndex("coord_X");
	    		col_coord_y=cursor.getColumnIndex("coord_Y");
	    		col_omc=cursor.getColumnIndex("omc");
	    		int col_placeid=cursor.getColumnIndex("placeID");
	    		
	    		odv=new Odv();
	    		
    			odv.setType(cursor.getString(col_type));
    			odv.setName(cursor.getString(col_name));
    			odv.setID(cursor.getString(col_id));
    			odv.setPlaceName(cursor.getString(col_place));
    			odv.setStatelessID(cursor.getString(col_stateless));
    			odv.setCoordX(cursor.getDouble(col_coord_x));
    			odv.setCoordY(cursor.getDouble(col_coord_y));
    			odv.setOmc(cursor.getInt(col_omc));
    			odv.setPlaceID(cursor.getInt(col_placeid));
    			
			}
		}catch(Exception e){
			e.printStackTrace();
			odv=null;
		}finally{
			if (cursor != null)
				cursor.close();
		}
		
		return odv;
	}
	
	/**
	 * Finds the stored row for an Odv by type, id, name, place name, omc and placeID. Coordinates
	 * and the stateless id take no part, so two Odvs that differ only there resolve to the same
	 * row. A null place name is matched as an empty string, the same value insertOdv stores for
	 * it.
	 */
	public long getOdvRowId(Odv odv){
		
		Cursor cursor=null;
		
		// All values are bound as strings; id, omc and placeID are turned into text by string
		// concatenation before binding.
		String whereParams[]={ odv.getType(),""+odv.getID(),odv.getName(),
				odv.getPlaceName()==null ? "":odv.getPlaceName(),""+odv.getOmc()
				,""+odv.getPlaceID()};
		
	    try	{
	    	String req="SELECT ROWID FROM "+
	    	ODV_TABLE+
	    	" WHERE"+
	    	" odv_type=?"+
	    	" AND id=?"+
	    	" AND name=?"+
	    	" AND place_name=?"+
	    	" AND omc=?"+
	    	" AND placeID=?";	    	
	    	
	    	cursor=database.rawQuery(req,whereParams);
	    	
	    	// When several rows qualify, only the first one returned is used.
	    	if( cursor.moveToFirst()){
	    		return cursor.getLong(0);
	    	}	    	
		}catch(Exception e){
			e.printStackTrace();
		}finally	{
			if( cursor != null)
				cursor.close();
		}
		
		// no row id found
		return -1;
	}
	
	/**
	 * inserts an Odv if it does not exist yet
	 * @param odv
	 * @return odv id or -1 if the operation did not succeed
	 */
	protected long insertOdv(Odv odv){
				
		// Returning the existing id keeps one row per location, which lets the reference tables
		// and cleanUpUnusedOdvs work with plain row ids.
		long rowid=getOdvRowId(odv);
		
		if( rowid!=-1)
			return rowid;
		
		// coordinates are only stored for odvs from the configured map,
		// therefore the origin map of a odv has to be taken into account
		double coordX=odv.getCoordX(),coordY=odv.getCoordY();
		
		// Example: an Odv whose map name differs from AppConfig Map_Name is stored with
		// coordinates -1 and -1, while one from the configured map keeps its own values.
		String defaultMapName=AppConfig.getInstance().Map_Name;
		if( !odv.getMapName().equals( defaultMapName)){
			coordX=-1;
			coordY=-1;
		}
		
		ContentValues values=new ContentValues();
		
		values.put("odv_type",odv.getType());		
		values.put("id",odv.getID());
		values.put("name",odv.getName());
		// Null place name and stateless id are stored as empty strings, so getOdvRowId can match
		// the place name later with a bound empty string.
		values.put("place_name",odv.getPlaceName()==null ? "":odv.getPlaceName());
		values.put("stateless",odv.getStatelessID()==null ? "":odv.getStatelessID());
		values.put("coord_X",coordX);
		values.put("coord_Y",coordY);
		values.put("omc",odv.getOmc());
		values.put("placeID",odv.getPlaceID());
		
		// place_name is the null-column hack argument, which SQLite uses only when the values are
		// empty.
		long id=database.insert(ODV_TABLE,"place_name", values);
		
		Log.d("ProfileDBHelper","insert odv: "+odv.getFullName()+" id: "+id);
		
		return id;
	}
	
	/**
	 * Adds a favourite location or renames it. The Odv is stored or found first; then an existing
	 * FavoriteOdvs row for it gets the new label, otherwise a new row is inserted. Returns the
	 * favourite's row id, or -1 on failure.
	 */
	public long insertOrUpdateFavoriteOdv(Odv odv,String label){
		
		long odvid;
		
		Cursor cursorFav=null;
		long id=-1;
		boolean rowExists=false;
	    try
	    {	    	
	    	odvid=insertOdv(odv);
	    	
	    	String whereParams[]={""+odvid};
	    	
	    	cursorFav=database.rawQuery("SELECT ROWID from "+FAVORITE_ODV_TABLE+" WHERE odv=?",whereParams);
	    	
	    	if( cursorFav.moveToFirst()){
	    		id=cursorFav.getLong(0);
	    		rowExists=true;
	    	}
	    		    	
	    	ContentValues values=new ContentValues();
	    	
	    	if( rowExists){
	    		// update
	    		values.put("name",label);
	    		
	    		// The update targets the ROWID read above, so only that favourite row is
	    		// relabelled.
	    		database.update(FAVORITE_ODV_TABLE,values,"ROWID = "+id,null);	    		
	    	}
	    	else{
	    		// insert
	    		values.put("odv",odvid);
		    	values.put("name",label);
		    	
		    	id=database.insert(FAVORITE_ODV_TABLE,"name", values);
	    	}	    	
	    }catch(Exception e){
	    	e.printStackTrace();
	    }finally{
	    	if (cursorFav != null)
	    		cursorFav.close();
	    }
	    
	    return id;
	}
	
	/**
	 * Same pattern as insertOrUpdateFavoriteOdv, keyed by the ordered pair of origin and
	 * destination ids; both Odvs are stored first, even if writing the trip then fails.
	 */
	public long insertOrUpdateFavoriteTrip(Odv origin,Odv destination,String label){
		
		long origid,destid;
		
		Cursor cursorFav=null;
		long id=-1;
		boolean rowExists=false;
	    try
	    {	    	
			origid=insertOdv(origin);
			destid=insertOdv(destination);
	    	
	    	String whereParams[]={""+origid,""+destid};
	    	
	    	cursorFav=database.rawQuery("SELECT ROWID from "+FAVORITE_TRIP_TABLE+" WHERE origin=? AND destination=?",whereParams);
	    	
	    	if( cursorFav.moveToFirst()){
	    		id=cursorFav.getLong(0);
	    		rowExists=true;
	    	}
	    		    	
	    	ContentValues values=new ContentValues();
	    	
	    	if( rowExists){
	    		// update
	    		values.put("name",label);		    		
	    		database.update(FAVORITE_TRIP_TABLE,values,"ROWID = "+id,null);
	    	}
	    	else{
	    		// insert		    	
		    	values.put("origin",origid);
		    	values.put("destination",destid);
		    	values.put("name",label);
		    	
		    	id=database.insert(FAVORITE_TRIP_TABLE,"name", values);	    		
	    	}	    	
	    }catch(Exception e){
	    	e.printStackTrace();
	    }finally{
	    	if (cursorFav != null)
	    		cursorFav.close();
	    }
	    
	    return id;				
	}
	
	/**
	 * Marks a location as just used. An existing LastOdvs row gets a fresh timestamp; otherwise a
	 * row is added. The table is not trimmed here; removeExcessiveLastOdvs does that.
	 */
	public long insertOrUpdateLastOdv(Odv odv){
		
		long odvid;
		
		Cursor cursorLast=null;
		long id=-1;
		boolean rowExists=false;
		
	    try	{	    	
	    	odvid=insertOdv(odv);
	    	
	    	String whereParams[]={""+odvid};
	    	
	    	cursorLast=database.rawQuery("SELECT ROWID from "+LAST_ODV_TABLE+" WHERE odv=?",whereParams);
	    	
	    	if( cursorLast.moveToFirst()){
	    		id=cursorLast.getLong(0);
	    		rowExists=true;
	    	}
	    		    	
	    	ContentValues values=new ContentValues();
	    	
	    	if( rowExists){
	    		// update	    		
	    		
	    		values.put("last_used_timestamp",dateFormatter.format(new Date( System.currentTimeMillis())));
	    		database.update(LAST_ODV_TABLE,values,"ROWID = "+id,null);	    		
	    	}
	    	else{
	    		// insert
	    		values.put("odv",odvid);
		    	values.put("last_used_timestamp",dateFormatter.format(new Date( System.currentTimeMillis())));
		    	
		    	id=database.insert(LAST_ODV_TABLE,"last_used_timestamp", values);
	    	}	    	
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if (cursorLast != null)
				cursorLast.close();
		}
		
		return id;
	}
	
	/**
	 * Runs the two Odv inserts and the trip upsert in one transaction, so a failure also undoes
	 * any Odv rows created by this call.
	 */
	public long insertOrUpdateLastTrip(Odv origin,Odv destination){
		
		long origid,destid;
		
		Cursor cursorLast=null;
		long id=-1;
		boolean rowExists=false;
		
	    try	{
	    	database.beginTransaction();
	    	
	    	origid=insertOdv(origin);
	    	destid=insertOdv(destination);
	    	    	
	    	String whereParams[]={""+origid,""+destid};
	    	
	    	cursorLast=database.rawQuery("SELECT ROWID from "+LAST_TRIP_TABLE+" WHERE origin=? AND destination=?",whereParams);
	    	
	    	if( cursorLast.moveToFirst()){
	    		id=cursorLast.getLong(0);
	    		rowExists=true;
	    	}
	    		    	
	    	ContentValues values=new ContentValues();
	    	
	    	if( rowExists){
	    		// update	    	
	    		
	    		values.put("last_used_timestamp",dateFormatter.format(new Date( System.currentTimeMillis())));
	    		database.update(LAST_TRIP_TABLE,values,"ROWID = "+id,null);
	    	}
	    	else{
	    		// insert
		    	values.put("origin",origid);
		    	values.put("destination",destid);
		    	values.put("last_used_timestamp",dateFormatter.format(new Date( System.currentTimeMillis())));
		    	
		    	id=database.insert(LAST_TRIP_TABLE,"last_used_timestamp", values);
		    	
		    	Log.d("ProfileDBHelper","inserting last trip: "+id
		    			+" originID "+origid+" destinationID "+destid);
	    	}
	    	
	    	// Ending here commits; if anything above throws, setTransactionSuccessful is skipped
	    	// and the endTransaction in finally rolls the work back.
	    	database.setTransactionSuccessful();
	    	database.endTransaction();
	    }catch(Exception e){
	    	e.printStackTrace();
	    }finally{
	    	if (cursorLast != null)
	    		cursorLast.close();
	    	if( database.inTransaction())
	    		database.endTransaction();
	    }
	    
	    return id;
	}
	
	
	/**
	 * Looks the ends up through insertOdv rather than getOdvRowId, so checking an unknown location
	 * also stores it in the Odvs table, where it stays until the next cleanUpUnusedOdvs.
	 */
	public boolean isLastTrip(Odv origin,Odv destination){
		
		long origid,destid;
		
		Cursor cursorLast=null;
		
	    try	{
	    	
	    	origid=insertOdv(origin);
	    	destid=insertOdv(destination);
	    	    	
	    	String whereParams[]={""+origid,""+destid};
	    	
	    	cursorLast=database.rawQuery("SELECT ROWID from "+LAST_TRIP_TABLE+" WHERE origin=? AND destination=?",whereParams);
	    	
	    	if( cursorLast.moveToFirst())
	    		return true;
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if (cursorLast != null)
				cursorLast.close();
		}
		
		return false;
	}
	
	/**
	 * Keeps the maxCount newest recent locations. Example: with 12 rows and maxCount 10, positions
	 * 10 and 11 of the newest-first cursor, the two oldest, are deleted in one transaction; with
	 * 10 rows or fewer nothing changes.
	 */
	public void removeExcessiveLastOdvs( int maxCount){
		
		Cursor cursorLast=null;		
		try{
	    	String req="SELECT odv, last_used_timestamp FROM "+LAST_ODV_TABLE+" ORDER BY last_used_timestamp DESC";
	    	
	    	cursorLast=database.rawQuery(req,null);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		try{			
			cursorLast.moveToFirst();
	    	
			int count=cursorLast.getCount();
			if( count > maxCount){
				database.beginTransaction();
				
				for( int i=maxCount;i<count;i++){
					cursorLast.moveToPosition( i);
		    		long odvID=cursorLast.getLong(0);
		    		
		    		// Deleting by odv rather than by ROWID matches a single entry, since
		    		// insertOrUpdateLastOdv updates an existing row instead of adding a second one
		    		// for the same odv.
		    		String sqlCleanUp="DELETE FROM "+LAST_ODV_TABLE+" WHERE odv="+odvID;
		    		
		    		database.execSQL( sqlCleanUp);
				}
				
				database.setTransactionSuccessful();
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// Without setTransactionSuccessful, as after an exception, this endTransaction rolls
			// back every delete made in the loop.
			if( database.inTransaction())
				database.endTransaction();
			if (cursorLast != null)
				cursorLast.close();
		}
		 
		// now clean up the table ODVs of orphaned entries
		cleanUpUnusedOdvs();
	}
	
	/**
	 * Keeps the maxCount newest recent trips by walking the oldest-first cursor from its start.
	 * Example: 12 rows and maxCount 10 gives two passes, deleting the rows at positions 0 and 1.
	 */
	public void removeExcessiveLastTrips( int maxCount){
		
		Cursor cursorLast=null;		
		try{
	    	String req="SELECT ROWID, last_used_timestamp FROM "+LAST_TRIP_TABLE+" ORDER BY last_used_timestamp ASC";
	    	
	    	cursorLast=database.rawQuery(req,null);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		try{			
			cursorLast.moveToFirst();
	    	
			int count=cursorLast.getCount();
			if( count > maxCount){
				database.beginTransaction();
				
				// rows are ordered oldest first, so the first (count - maxCount) rows are removed
				for( int i=maxCount;i<count;i++){
					// The loop counter only sets how many rows go; the cursor position, moved
					// forward after each delete, picks which row.
					long tripID=cursorLast.getLong(0);
		    		
		    		String sqlCleanUp="DELETE FROM "+LAST_TRIP_TABLE+" WHERE ROWID="+tripID;
		    		
		    		database.execSQL( sqlCleanUp);
		    		
		    		cursorLast.moveToNext();
				}
				
				database.setTransactionSuccessful();
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if( database!=null &&  database.inTransaction())
				database.endTransaction();
			if (cursorLast != null)
				cursorLast.close();
		}
		 
		// now clean up the table ODVs of orphaned entries
		cleanUpUnusedOdvs();
	}
	
	/**
	 * Removes the favourite entry for this location, if there is one, then sweeps orphaned Odvs;
	 * the Odv row itself survives when recent lists or trips still use it.
	 */
	public void removeFavoriteOdv( Odv odv){
		
		long rowID=getOdvRowId( odv);
		
		Cursor cursor=null;
		
		try{
			String req="SELECT ROWID FROM "+FAVORITE_ODV_TABLE+" WHERE odv="+rowID;
			
			cursor=database.rawQuery(req,null);
			
			if( cursor.moveToFirst()){
				long lastID=cursor.getLong(0);
				
				req="DELETE FROM "+FAVORITE_ODV_TABLE+" WHERE ROWID="+lastID;
				database.execSQL(req);
			}
		}catch(Exception e){			
		}finally{			
			if( cursor!=null)	cursor.close();
		}
		
		// delete the odv from ODV_TABLE if not referenced in other tables
		cleanUpUnusedOdvs();
	}
	
	/**
	 * Only the favourite stored in this exact origin-to-destination order is removed; failures are
	 * ignored and the sweep still runs.
	 */
	public void removeFavoriteTrip( Connection trip){
		
		long originID=getOdvRowId( trip.getOrigin());
		long destinationID=getOdvRowId( trip.getDestination());
		
		Cursor cursor=null;
		
		try{
			String req="SELECT ROWID FROM "+FAVORITE_TRIP_TABLE+" WHERE origin="+originID+" AND destination="+destinationID;
			
			cursor=database.rawQuery(req,null);
			
			if( cursor.moveToFirst())
			{
				long lastID=cursor.getLong(0);
				
				req="DELETE FROM "+FAVORITE_TRIP_TABLE+" WHERE ROWID="+lastID;
				database.execSQL(req);
			}
		}catch(Exception e){			
		}finally{			
			if( cursor!=null)	cursor.close();
		}
		
		// delete the odv from ODV_TABLE if not referenced in other tables
		cleanUpUnusedOdvs();
	}
	
	/**
	 * Removes the recent entry for this location; an Odv that was never stored gives id -1, so
	 * nothing matches and only the sweep runs.
	 */
	public void removeLastOdv( Odv odv){
		
		long odvID=getOdvRowId( odv);		
		
		Cursor cursor=null;
		
		try{
			String req="SELECT ROWID FROM "+LAST_ODV_TABLE+" WHERE odv="+odvID;
			
			cursor=database.rawQuery(req,null);
			
			if( cursor.moveToFirst()){
				long lastID=cursor.getLong(0);
				
				req="DELETE FROM "+LAST_ODV_TABLE+" WHERE ROWID="+lastID;
				database.execSQL(req);
			}
		}catch(Exception e){			
		}finally{			
			if( cursor!=null)	cursor.close();
		}
		
		// delete the odv from ODV_TABLE if not referenced in other tables
		cleanUpUnusedOdvs();
	}
	
	/**
	 * Drops one recent trip matched by its ordered ends. Its via JSON in the history preferences
	 * is not touched here.
	 */
	public void removeLastTrip( Connection trip){
		
		long originID=getOdvRowId( trip.getOrigin());
		long destinationID=getOdvRowId( trip.getDestination());
		
		Cursor cursor=null;
		
		try{
			String req="SELECT ROWID FROM "+LAST_TRIP_TABLE+" WHERE origin="+originID+" AND destination="+destinationID;
			
			cursor=database.rawQuery(req,null);
			
			if( cursor.moveToFirst())
			{
				long tripID=cursor.getLong(0);
				
				req="DELETE FROM "+LAST_TRIP_TABLE+" WHERE ROWID="+tripID;
				database.execSQL(req);
			}
		}catch(Exception e){			
		}finally{			
			if( cursor!=null)	cursor.close();
		}
		
		// delete the odv from ODV_TABLE if not referenced in other tables
		cleanUpUnusedOdvs();
	}
	
	/**
	 * Empties FavoriteOdvs and re-adds each entry with its label through
	 * insertOrUpdateFavoriteOdv; a location listed twice ends up with the later label. No sweep
	 * runs, so Odvs referenced only by dropped favourites stay until a later cleanUpUnusedOdvs.
	 */
	public void replaceFavoriteOdvs( ArrayList<FavoriteOdv> favoriteOdvList){
		
		try{
			
			database.delete( FAVORITE_ODV_TABLE, null, null);
			
			for( FavoriteOdv favodv : favoriteOdvList)
			{
				insertOrUpdateFavoriteOdv( favodv, favodv.getLabel());
			}
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Same replacement for favourite trips: a trip listed twice keeps the later label, and no
	 * sweep of the Odvs table runs here either.
	 */
	public void replaceFavoriteTrips( ArrayList<FavoriteConnection> favTrips){
		
		try{
			
			database.delete(FAVORITE_TRIP_TABLE, null, null);
			
			for(FavoriteConnection favtrip : favTrips)
			{
				insertOrUpdateFavoriteTrip( favtrip.getOrigin(), favtrip.getDestination(), favtrip.getLabel());
			}
		}catch(Exception e){
			
		}
	}
}
