/*
 * Loads map vector objects (streets, areas and points) for a visible area one square tile at a
 * time, trying the in-memory block cache first, then a file cache, then the network. A visible box
 * is cut into tiles whose size is the configured step for the zoom level. Each tile centre gives a
 * key such as "15_5500_1000" that names both the cached GISBlock and its .bin file. Network
 * requests are queued in insertion order and run one at a time: loadGISObjects starts the first,
 * and onResponseReceived stores the result, writes the file and starts the next. A 128-key history
 * evicts the least recently used blocks from memory.
 */
package com.ixvatro.efa.gis;

import android.os.AsyncTask;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.common.util.storage.ICache;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.gis.json.GISVectorJSONRequest;
import com.ixvatro.efa.gis.json.GisVectorWFSRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class GISObjectManager implements LiveUpdateListener, IHttpListener{
	/**
	 * Keys of every tile with a request pending or running, so a tile already queued is skipped;
	 * entries are removed as responses arrive or requests abort.
	 */
	private final LinkedHashMap<String,HttpGetRequest>controlRequestsLinkedHashMap = new LinkedHashMap<String, HttpGetRequest>();
	/**
	 * Requests not yet started, in the order they were queued; the first entry is always the next
	 * one started.
	 */
	private final LinkedHashMap<String,HttpGetRequest>requestsToSendLinkedHashMap = new LinkedHashMap<String, HttpGetRequest>();
	/**
	 * One manager per AppConfig Map_Name, so each map keeps its own block cache and file cache.
	 */
	private static HashMap<String,GISObjectManager> instance = new HashMap<String, GISObjectManager>();
	public static GISObjectManager getInstance(){
		String mapKey = AppConfig.getInstance().Map_Name;
		// A manager is created the first time each Map_Name is requested and reused for later
		// calls with that name.
		if(!instance.containsKey(mapKey)){
			GISObjectManager gisManager = new GISObjectManager(mapKey);
			instance.put(mapKey,gisManager);
		}
		
		return instance.get(mapKey);
	}
	/**
	 * Creates this map's file cache with the configured expiration and keeps the instance returned
	 * by registerCache, which all later reads and writes go through.
	 */
	private GISObjectManager(String mapKey)
	{
		 gisStorage = new GISDataCache(mapKey,AppConfig.getInstance().Map_GIS_DataCacheExpirationDuration);
		 gisStorage = ExternalStorageManager.getInstance().registerCache(this.gisStorage);
		 ExternalStorageManager.getInstance().initCache(this.gisStorage);
		 
	}
	/**
	 * Picks the tile size for a zoom level from GIS_Zoomlevel_DiscreteSteps: the level's own entry
	 * if present, else the entry of the first key in iteration order that is larger, else the
	 * entry of the last key visited. With keys 10, 14, 18 in that order, level 12 takes the step
	 * of 14 and level 20 the step of 18.
	 */
	protected static int getDiscreetStepForZoomlevel(int zoomlevel)
	{
		if (AppConfig.getInstance().GIS_Zoomlevel_DiscreteSteps.containsKey(zoomlevel))
			return AppConfig.getInstance().GIS_Zoomlevel_DiscreteSteps.get(zoomlevel);
		for (Integer i : AppConfig.getInstance().GIS_Zoomlevel_DiscreteSteps.keySet())
		{
			if(i>zoomlevel)
			{
				return AppConfig.getInstance().GIS_Zoomlevel_DiscreteSteps.get(i);
			}
		}
		int tempZoomlevel = -1;
		for (Integer i : AppConfig.getInstance().GIS_Zoomlevel_DiscreteSteps.keySet())
		{
			if(i>zoomlevel)
			{
				return AppConfig.getInstance().GIS_Zoomlevel_DiscreteSteps.get(tempZoomlevel);
			}
			tempZoomlevel=i;
		}
		return AppConfig.getInstance().GIS_Zoomlevel_DiscreteSteps.get(tempZoomlevel);
	}
	/**
	 * Snaps a coordinate down to a multiple of the current zoom level's step by truncating the
	 * quotient, so step 500 turns 1234.7 into 1000; negative values truncate toward zero, so
	 * -1234.7 becomes -1000.
	 */
	protected double normalize(double coord){
		return (double)(int)(coord/getDiscreetStepForZoomlevel(zoomlevel))*getDiscreetStepForZoomlevel(zoomlevel);
	}


	/**
	 * Makes the same choice as getDiscreetStepForZoomlevel but returns the chosen key, so with
	 * keys 10, 14, 18 the levels 11 to 14 all get the key prefix 14.
	 */
	private static int keyBasedOnDiscreteSteps(int zoomlevel)
	{
		if (AppConfig.getInstance().GIS_Zoomlevel_DiscreteSteps.containsKey(zoomlevel))
			return zoomlevel;
		for (Integer i : AppConfig.getInstance().GIS_Zoomlevel_DiscreteSteps.keySet())
		{
			if(i>zoomlevel)
			{
				return i;
			}
		}
		int tempZoomlevel = -1;
		for (Integer i : AppConfig.getInstance().GIS_Zoomlevel_DiscreteSteps.keySet())
		{
			if(i>zoomlevel)
			{
				return tempZoomlevel;
			}
			tempZoomlevel=i;
		}
		return tempZoomlevel;
	}
	/**
	 * Builds the tile key as zoomKey_y_x, with y before x: coordinates are truncated to int and
	 * snapped to the step, so with step 500 at key 15 the point (1234.7, 5678) gives
	 * "15_5500_1000".
	 */
	public static String getDataKey(Odv odv,int _zoomlevel)
	{
		int xCoord = (int)odv.getCoordX();
		int yCoord= (int)odv.getCoordY();
		xCoord = (xCoord/getDiscreetStepForZoomlevel(_zoomlevel))*getDiscreetStepForZoomlevel(_zoomlevel);
		yCoord = (yCoord/getDiscreetStepForZoomlevel(_zoomlevel))*getDiscreetStepForZoomlevel(_zoomlevel);
		return 	keyBasedOnDiscreteSteps(_zoomlevel)+"_"+yCoord+"_"+xCoord;
	}
	public ArrayList<GISObject> getObjects(){
		return null;
	}
	
	private GISObjectUpdateListener listener;
	private int zoomlevel;
	private String areaDrawClasses = null;
	
	/**
	 * Keys ordered from least to most recently used.
	 */
	private final List<String> cacheHistory = new LinkedList<String>();
    /**
     * Files that an AsyncTask is still reading, so a tile requested again before its load finishes
     * is not read twice.
     */
    private ArrayList<String> filesBeingLoaded = new ArrayList<String>();

	protected void updateKey(String dataKey)
	{
		// cleanup cache from oldest items
		if(cacheHistory.contains(dataKey))
			cacheHistory.remove(dataKey);
		cacheHistory.add(dataKey);
		// Beyond 128 keys the oldest is dropped from both the history and the memory cache; its
		// .bin file is not touched, so the tile can be read from disk again.
		while(cacheHistory.size()>128)
		{
			String keyToDelte = cacheHistory.get(0);
			synchronized(gisCache){ gisCache.remove(keyToDelte); }
			cacheHistory.remove(keyToDelte);
		}
	}
	
	/**
	 * Sets the listener and zoom level first, because updateActiveCenters and normalize read the
	 * zoomlevel field. Each tile is then resolved: a memory hit is delivered at once, a file hit
	 * is read on a background task, and otherwise a network request is queued if the tile centre
	 * is not -1.
	 */
	public synchronized void loadGISObjects(double minCoordX,double minCoordY,double maxCoordX,double maxCoordY,int _zoomlevel , final GISObjectUpdateListener _listener)
	{
		
		listener = _listener;
		zoomlevel = _zoomlevel;
		
		requests.clear();
		// These locals shadow the fields of the same names, so the values set through
		// setLineDrawClasses and setAreaDrawClasses are not used here.
		String lineDrawClasses = GISHelper.getIndoorLineDrawClassIDs();
		String areaDrawClasses = GISHelper.getIndoorAreaDrawClassIDs();
		/*
		 * check if there are data items we already have for specified location and zoomlevel and show them
		 */
		/*
		 * Create request for new items.
		 */
		updateActiveCenters(minCoordX,minCoordY,maxCoordX,maxCoordY);
		activeKeys.clear();
		for (final Odv odv : activeCenters)
		{
			final String key = GISObjectManager.getDataKey(odv, zoomlevel);
			activeKeys.add(key);
			final String filename = getFilePathForKey(key); 
			// A memory hit is used only when a listener exists; without one, the tile falls
			// through to the file or network branch.
			if(listener!=null && gisCache.containsKey(key))
			{
				final GISBlock gisBlock =gisCache.get(key);
				// The listener sees the key with its zoom part rewritten to the current level; the
				// stored key is restored right after the call.
				gisBlock.setKey(createCustomKeyFromZoomlevel(this.zoomlevel, key));
				listener.onNewGISObjects(gisBlock);
				gisBlock.setKey(key);
				updateKey(key);
			}
			else if(gisStorage.inCache(filename))
			{
				// Skips a file whose load is still running from an earlier call.
				if(!filesBeingLoaded.contains(filename))
				{
					filesBeingLoaded.add(filename);
					new AsyncTask<Void, Void, Boolean>() {



						@Override
						protected Boolean doInBackground(Void... params) {
							try{
								long startTime = System.currentTimeMillis();
								byte[] bytes = gisStorage.loadFile(filename);
								ByteArrayInputStream iS = new ByteArrayInputStream(bytes);
								GISObject gisObject;
								try{
									// Reads objects until readObject returns null and adds each
									// one to the tile's block; an exception stops the reading but
									// keeps the objects already added.
									do{
										gisObject = GISObject.readObject(iS);
										if(gisObject!=null)
											addGISObjectToBlock(key,gisObject);
								 }while(gisObject!=null);           
							  } catch(Exception e){ 
								  e.printStackTrace();
							  }
								MDVLogger.v("GIS", " GIS deserilization took "	+ (System.currentTimeMillis()-startTime)	+ "ms.");
							}catch(Exception e){
								e.printStackTrace();
								try {
								gisStorage.removeFile(filename);
								return false;}
								catch(IOException ie){ie.printStackTrace();}
							}
							return true;
						}

						@Override
						protected void onPostExecute(Boolean result)
						{
							// Runs on the UI thread after loading; the listener is notified even
							// after a failure, and notifyListenersAboutObjects skips a tile that
							// has no block.
							filesBeingLoaded.remove(filename);
							notifyListenersAboutObjects(key);
							if(result){
							updateKey(key);}
						}
					}.execute();
				}
			}
			else if(odv.getCoordX()!=-1 && odv.getCoordY()!=-1)
			{
				int discreetStep = getDiscreetStepForZoomlevel(zoomlevel); // this one gives the size of the shown map square. so we assume that goal point is in the middle of the square.
				HttpGetRequest getGISobjectsRequest;
				if(requestType.equals("EFA_GIS")){
					// The request covers the tile square around its centre, with a side of one
					// step; with step 500 and centre 1250, the x range is 1000 to 1500.
					getGISobjectsRequest = new GISVectorJSONRequest(key, odv.getCoordX()-discreetStep/2, odv.getCoordY()-discreetStep/2, odv.getCoordX()+discreetStep/2, odv.getCoordY()+discreetStep/2,lineDrawClasses,areaDrawClasses,this);
					getGISobjectsRequest.setLiveListener(this);
				}
				else{
					getGISobjectsRequest = new GisVectorWFSRequest(key, odv.getCoordX()-discreetStep/2, odv.getCoordY()-discreetStep/2, odv.getCoordX()+discreetStep/2, odv.getCoordY()+discreetStep/2,this);
					// scale is passed on only at zoom levels listed in
					// GIS_Zoomlevel_ScaleUsingLevels.
					if(AppConfig.getInstance().GIS_Zoomlevel_ScaleUsingLevels.contains(this.zoomlevel)){
						((GisVectorWFSRequest)getGISobjectsRequest).scale = this.scale;
					}
					getGISobjectsRequest.setLiveListener(this);
				}

				
				// A tile that is already pending is not queued twice, but its key still moves up
				// in the history.
				if(!controlRequestsLinkedHashMap.containsKey(key)){
					controlRequestsLinkedHashMap.put(key, getGISobjectsRequest);
					requestsToSendLinkedHashMap.put(key, getGISobjectsRequest);}
				updateKey(key); 
			}
		}
       HttpGetRequest getRequest = null;
       String firstFoundKey=null;
       // Only one request runs at a time; the later ones are started one by one from
       // onResponseReceived.
       if(runningRequest==null && requestsToSendLinkedHashMap.keySet().size()>0){
    	   firstFoundKey = requestsToSendLinkedHashMap.keySet().iterator().next();
    	   getRequest = requestsToSendLinkedHashMap.get(firstFoundKey);
    	   requestsToSendLinkedHashMap.remove(firstFoundKey);
    	   runningRequest = getRequest;
    	   runningRequest.start();
    	   }

	}

	
	/**
	 * Drops every pending request and aborts the running one; the next loadGISObjects call queues
	 * tiles again, because the pending keys are cleared as well.
	 */
	public void abortRequests(){
		requestsToSendLinkedHashMap.clear();
		controlRequestsLinkedHashMap.clear();
		
		if(this.runningRequest!=null) this.runningRequest.abort();
		this.runningRequest = null;
	}
	/**
	 * Turns a centre and half-widths into a box; a box edge equal to exactly -1 stops the load,
	 * matching the -1 check on tile centres.
	 */
	public void loadGISObjects(Odv _centralPoint, double rangeX,double rangeY,int _zoomlevel , final GISObjectUpdateListener _listener)
	{
		double minCoordX = _centralPoint.getCoordX()-rangeX;
		double minCoordY = _centralPoint.getCoordY()-rangeY;
		double maxCoordX = _centralPoint.getCoordX()+rangeX;
		double maxCoordY = _centralPoint.getCoordY()+rangeY;
		
		if(minCoordX==-1 || minCoordY==-1 || maxCoordX==-1||maxCoordY==-1)return;
		loadGISObjects(minCoordX, minCoordY, maxCoordX, maxCoordY, _zoomlevel, _listener);
	}
	
	/**
	 * Loads the area, then hands the listener the keys of every tile now covered.
	 */
	public void setActiveArea(double minCoordX,double minCoordY,double maxCoordX,double maxCoordY, int _zoomlevel , final GISObjectUpdateListener _listener)
	{		
		loadGISObjects(minCoordX, minCoordY, maxCoordX, maxCoordY, _zoomlevel, _listener);
		if(listener!=null)
		 listener.onActiveKeysUpdated(activeKeys);
	}
	public void setActiveArea(Odv _centralPoint, double rangeX,double rangeY,int _zoomlevel , final GISObjectUpdateListener _listener)
	{		
		loadGISObjects(_centralPoint,rangeX, rangeY, _zoomlevel, _listener);
		if(listener!=null)
			 listener.onActiveKeysUpdated(activeKeys);
	}
	
	private static final int MIN_ZOOMLEVEL = 0;
	private static final int MAX_ZOOMLEVEL = 99;
	

	/**
	 * Replaces the zoom part of a zoom_y_x data key with one built from the given level and
	 * GIS_Zoomlevel_Offset, keeping y and x.
	 */
	protected String createCustomKeyFromZoomlevel(int _toZoomlevel,String _dataKey)
	{
		String [] parts = _dataKey.split("_");
		return _toZoomlevel+AppConfig.getInstance().GIS_Zoomlevel_Offset+"_"+parts[1]+"_"+parts[2];
	}
	

	/**
	 * Fills activeCenters with the centre of every tile touching the box. With step 500, x from
	 * 1200 to 2300 snaps to 1000 and 2000+500, which gives three columns centred at 1250, 1750 and
	 * 2250; rows work the same way in y. zoomlevel must be set before this is called.
	 */
	protected synchronized void updateActiveCenters(double minCoordX,double minCoordY,double maxCoordX,double maxCoordY) 
	{
		activeCenters.clear();
		int discreetStep = getDiscreetStepForZoomlevel(zoomlevel);

		double startX = normalize(minCoordX);
		double startY = normalize(minCoordY);
		double maxX = normalize(maxCoordX)+discreetStep;
		double maxY = normalize(maxCoordY)+discreetStep;
		int xTiles = (int) ((maxX-startX)/discreetStep);
		int yTiles = (int) ((maxY-startY)/discreetStep);
		for(int x=0; x<xTiles; x++){
			for(int y=0;y<yTiles;y++)
			{
				Odv odv = new Odv();
				odv.setCoords(startX+x*discreetStep+discreetStep/2,startY+y*discreetStep+discreetStep/2);
				activeCenters.add(odv);
			}
		}
	}

	/**
	 * Maps "15_5500_1000" to "15/5500/15_5500_1000.bin", which groups files by zoom key and then
	 * by row.
	 */
	protected String getFilePathForKey(String key)
	{ 	
		String [] parts = key.split("_");
		return parts[0]+"/"+parts[1]+"/"+key+".bin";
	}
	/**
	 * Tile blocks in memory, keyed by data key; the add methods lock it, and updateKey removes
	 * evicted keys under the same lock.
	 */
	private final HashMap<String,GISBlock>gisCache = new HashMap<String,GISBlock>();
 	private final ArrayList<Odv> activeCenters = new ArrayList<Odv>();
 	private final ArrayList<String> activeKeys = new ArrayList<String>();
	private ICache gisStorage = null;
	
	/**
	 * Sends the tile's block to the listener with the same temporary key rewrite used for a memory
	 * hit in loadGISObjects.
	 */
	protected void notifyListenersAboutObjects(String key)
	{
		if(listener!=null)
		{
		GISBlock gisBlock =gisCache.get(key);
		if(gisBlock!=null)
		{
			gisBlock.setKey(createCustomKeyFromZoomlevel(this.zoomlevel, key));
			listener.onNewGISObjects(gisBlock);
			gisBlock.setKey(key);
		}}
	}
	

	public interface GISObjectUpdateListener
	{
		public void onNewGISObjects(GISBlock gisBlock);
		public void onActiveKeysUpdated(ArrayList<String> newKeys);
		public void dataSetChange();
	}
	
	private String lineDrawClasses = null;

	/**
	 * Each add method creates the tile's block on first use and adds an object only if the block
	 * does not already contain it, returning true when it was added; it locks the cache first and
	 * then the block's list.
	 */
	protected boolean addPoint(String key,GISPoint point)
	{
		synchronized(gisCache)
		{
			GISBlock gisBlock = gisCache.get(key);
			if(gisBlock==null)
			{
				gisBlock = new GISBlock(key);
				gisCache.put(key, gisBlock);
			}
			synchronized(gisBlock.getPoints())
			{
				if(!gisBlock.containsPoint(point))
				{
					gisBlock.addGISPoint(point);
					return true;
				}
			}
		}
		return false;
	}
	protected boolean addArea(String key,Area area)
	{
		synchronized(gisCache)
		{
			GISBlock gisBlock = gisCache.get(key);
			if(gisBlock==null)
			{
			 gisBlock = new GISBlock(key);
			 gisCache.put(key, gisBlock);
			}
			synchronized(gisBlock.getAreas())
			{
				if(!gisBlock.containsArea(area))
				{
					gisBlock.addArea(area);
					return true;
				}
			}
		}
		return false;
	}
	
	protected synchronized boolean addStreet(String key,Street street)
	{	
		synchronized(gisCache)
		{
			GISBlock gisBlock = gisCache.get(key);
			if(gisBlock==null)
			{
			 gisBlock = new GISBlock(key);
			 gisCache.put(key, gisBlock);
			}
			
			synchronized(gisBlock.getStreets())
			{
				if(!gisBlock.containsStreet(street))
				{
					gisBlock.addStreet(street);
					return true;
				}
			}
		}
		return false;		
	}
	public String getLineDrawClasses() {
		return lineDrawClasses;
	}
	public String getAreaDrawClasses() {
		return areaDrawClasses;
	}
	public void setLineDrawClasses(String lineDrawClasses) {
		this.lineDrawClasses = lineDrawClasses;
	}
	public void setAreaDrawClasses(String areaDrawClasses) {
		this.areaDrawClasses = areaDrawClasses;
	}
	/**
	 * Returns the first point with this name found across all blocks; if several tiles hold the
	 * name, the one found follows HashMap iteration order.
	 */
	public GISPoint getPoint(String pointName)
	{
		for (GISBlock gisBlock:gisCache.values())
		{
			GISPoint point = gisBlock.getPointByName(pointName);
			if(point!=null)return point;
		}
		return null;
	}
	private final ArrayList<HttpGetRequest> requests = new ArrayList<HttpGetRequest>();
	private HttpGetRequest runningRequest;
	private String requestType = "EFA_WFS";
	/**
	 * Copied into WFS requests at the zoom levels listed in GIS_Zoomlevel_ScaleUsingLevels; it
	 * stays -1 until set.
	 */
	public double scale = -1;
	@Override
	public void onContentUpdate(HttpRequest request) {
		
	}
	
	/**
	 * Sorts a decoded object into its tile block by type; objects of any other type are ignored.
	 */
	public void addGISObjectToBlock( String key,  Object object){
		if(object instanceof Street){
			addStreet(key,(Street)object);}
		else if(object instanceof Area){
			addArea(key,(Area)object);
		}else if(object instanceof GISPoint){
			addPoint(key,(GISPoint)object);
		}
	}

	/**
	 * Stores a finished response: WFS matches are added to the tile's block, the listener is
	 * notified, and the whole block is written to the tile's file as areas, then streets, then
	 * points. A missing block is written as an empty one. The next queued request then starts.
	 */
	@Override
	public void onResponseReceived(HttpRequest _request) {
		String key=null;
		if(_request instanceof GISVectorJSONRequest)
		{	
			key = ((GISVectorJSONRequest)_request).getKey();
		}else if(_request instanceof GisVectorWFSRequest)
		{
			key = ((GisVectorWFSRequest)_request).getKey();
			GisVectorWFSRequest gisRequest = ((GisVectorWFSRequest)_request);
			for(int i=0; i<gisRequest.getFoundMatches().size();i++){
				this.addGISObjectToBlock(key, gisRequest.getFoundMatches().get(i));
			}
		}
		if(key!=null)
		{
			notifyListenersAboutObjects(key);
			try
			{
				GISBlock gisBlock = gisCache.get(key);
				if(gisBlock==null) gisBlock = new GISBlock(key);
				ByteArrayOutputStream oS = new ByteArrayOutputStream();
				for(int i=0;i<gisBlock.getAreas().size();i++)
				{
					gisBlock.getAreas().get(i).toBytes(oS);
				}
				for(int i=0;i<gisBlock.getStreets().size();i++)
				{
					gisBlock.getStreets().get(i).toBytes(oS);
				}
				for(int i=0;i<gisBlock.getPoints().size();i++)
				{
					gisBlock.getPoints().get(i).toBytes(oS);
				}
				String path = getFilePathForKey(key);
				gisStorage.writeFile(path,oS.toByteArray());
			}catch(IOException e)
			{
				e.printStackTrace();
			}
			
			//since this request is over, remove from the request pool and execute next if any
			if(runningRequest==_request) runningRequest = null;
			// The next request is started only while at least one key is still recorded as
			// pending.
			if(controlRequestsLinkedHashMap.keySet().size()>0){
				controlRequestsLinkedHashMap.remove(key);
				if(requestsToSendLinkedHashMap.keySet().size()>0){
				String nextRequestKey = requestsToSendLinkedHashMap.keySet().iterator().next();
				HttpGetRequest nextRequest = requestsToSendLinkedHashMap.get(nextRequestKey);
				requestsToSendLinkedHashMap.remove(nextRequestKey);
				runningRequest = nextRequest;
				nextRequest.start();}
				}
		}
		
	}

	/**
	 * Clears the pending mark for the aborted tile; no next request is started here, so the queue
	 * resumes at the next loadGISObjects call.
	 */
	@Override
	public void onAborted(HttpRequest request) {
		String key = ((GisVectorWFSRequest)request).getKey();
		if(controlRequestsLinkedHashMap.keySet().size()>0){
			controlRequestsLinkedHashMap.remove(key);}
		if(runningRequest==request) runningRequest = null;
		
	}

	@Override
	public void onContentUpdate(Object sender, Object content) {
		
	}

	public void dataSetChanged() {
		if (listener != null)
			listener.dataSetChange();
	}

}
