/*
 * Loads offline timetable records from classpath resources under dataDir only when a caller asks
 * for them. Index files map each record id to the number of the data file that holds it, and each
 * load method opens that numbered file, deserializes entries one after another until the requested
 * key turns up, and puts the match into a table the caller passes in. initFromPermanentStorage
 * must run first to fill those registries and the caller's helper tables and restriction list. All
 * reading goes through readNext, which keeps its cursor state in fields shared by every load. For
 * that reason each scan calls resetStreamReader before touching a new stream.
 */
package com.ixvatro.offline.data.dynamicLoading;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.AssignedStop;
import com.ixvatro.offline.data.ConnectionInfo;
import com.ixvatro.offline.data.Direction;
import com.ixvatro.offline.data.FirstDepartures;
import com.ixvatro.offline.data.IJPDataSerializable;
import com.ixvatro.offline.data.JourneyPatternTime;
import com.ixvatro.offline.data.Line;
import com.ixvatro.offline.data.LineConnection;
import com.ixvatro.offline.data.Note;
import com.ixvatro.offline.data.NoteIndex;
import com.ixvatro.offline.data.Place;
import com.ixvatro.offline.data.ServiceRestrictions;
import com.ixvatro.offline.data.Stop;
import com.ixvatro.offline.data.io.DataConverter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public class FileDynamicLoader implements IDynamicLoader {
   private final String dataDir;

   /**
    * These maps are filled from six-byte index records and map an Integer record id to the Short
    * number of the data file holding it. stopsRegistry works the same way.
    */
   HashMap assignedStopsRegistry = new HashMap();
   HashMap connectionInfosRegistry = new HashMap();
   /**
    * Each of these registries is filled from four-byte index records and is indexed by a short
    * record id, returning the data file number or -1.
    */
   ShortRegistry directionRegistry = new ShortRegistry();
   IntegerRegistry firstDeparturesRegistry = new IntegerRegistry();
   ShortRegistry journeyPatternRegistry = new ShortRegistry();
   ShortRegistry lineConnectionsRegistry = new ShortRegistry();
   ShortRegistry lineRegistry = new ShortRegistry();
   ShortRegistry noteIndexRegistry = new ShortRegistry();
   ShortRegistry noteRegistry = new ShortRegistry();
   ShortRegistry placeRegistry = new ShortRegistry();
   ShortRegistry poiRegistry = new ShortRegistry();
   HashMap serviceRestrictionsRegistry = new HashMap();
   HashMap stopsRegistry = new HashMap();

   /**
    * An array indexed by record id whose slots hold the number of the data file containing that
    * record. It grows in steps of at least 1024 slots.
    */
   public class IntegerRegistry {
      private int[] keys = new int[1024];
      private int size = 0;

      /**
       * Every element of the list must be an Integer, or the cast throws ClassCastException.
       */
      public void add(int iRecordID, ArrayList iIndices) {
         for (int i = 0; i < iIndices.size(); i++) {
            this.add(iRecordID, ((Integer) iIndices.get(i)).intValue());
         }
      }

      /**
       * iIndex selects the slot and iRecordID is the value stored in it. size counts calls, not
       * distinct slots, so adding to the same slot twice counts it twice. A negative index throws
       * ArrayIndexOutOfBoundsException.
       */
      public void add(int iRecordID, int iIndex) {
         if (iIndex >= this.keys.length) {
            this.enlargeTo(iIndex + 1);
         }

         this.keys[iIndex] = iRecordID;
         this.size++;
      }

      public void clear() {
         this.keys = new int[1024];
         this.size = 0;
      }

      private void enlargeTo(int iSize) {
         // Small growth is rounded up to one more 1024-slot block. With 1024 slots and a request
         // for 1500, 1500 - 1024 = 476 < 1024, so the array becomes 2048. A request for 5000 gives
         // exactly 5000.
         if (iSize - this.keys.length < 1024) {
            iSize = this.keys.length + 1024;
         }

         int[] lNewKeys = new int[iSize];
         System.arraycopy(this.keys, 0, lNewKeys, 0, this.keys.length);

         // Only the newly added tail is marked -1; the copied part keeps its values.
         for (int i = this.keys.length; i < iSize; i++) {
            lNewKeys[i] = -1;
         }

         this.keys = lNewKeys;
      }

      public float getFilledPercentage() {
         // For example, 512 adds into 1024 slots gives 50.0; duplicate adds raise this figure too.
         return 100.0F * this.size / this.keys.length;
      }

      public int getRecordID(int iIndex) {
         // Indices outside the array report -1 instead of throwing.
         return iIndex < 0 || iIndex >= this.keys.length ? -1 : this.keys[iIndex];
      }

      public int size() {
         return this.size;
      }
   }

   /**
    * Same scheme as IntegerRegistry but with short slots, and every slot starts at -1 so unset ids
    * read as "no file".
    */
   public class ShortRegistry {
      private short[] keys = newKeys();
      private int size = 0;

      public void add(int iRecordID, ArrayList iIndices) {
         for (int i = 0; i < iIndices.size(); i++) {
            // Every element of the list must be a Short.
            this.add(iRecordID, ((Short) iIndices.get(i)).shortValue());
         }
      }

      public void add(int iRecordID, short iIndex) {
         if (iIndex >= this.keys.length) {
            this.enlargeTo(iIndex + 1);
         }

         // The stored value is narrowed to short, so a file number above 32767 wraps to a negative
         // value.
         this.keys[iIndex] = (short)iRecordID;
         this.size++;
      }

      public void clear() {
         this.keys = newKeys();
         this.size = 0;
      }

      private short[] newKeys() {
         short[] lKeys = new short[1024];
         Arrays.fill(lKeys, (short) -1);
         return lKeys;
      }

      private void enlargeTo(int iSize) {
         if (iSize - this.keys.length < 1024) {
            iSize = this.keys.length + 1024;
         }

         short[] lNewKeys = new short[iSize];
         System.arraycopy(this.keys, 0, lNewKeys, 0, this.keys.length);

         for (int i = this.keys.length; i < iSize; i++) {
            lNewKeys[i] = -1;
         }

         this.keys = lNewKeys;
      }

      public float getFilledPercentage() {
         return 100.0F * this.size / this.keys.length;
      }

      public int getRecordID(int iIndex) {
         // The short widens to int with its sign, so a stored -1 comes back as -1.
         return iIndex < 0 || iIndex >= this.keys.length ? -1 : this.keys[iIndex];
      }

      public int size() {
         return this.size;
      }
   }

   /**
    * Starts true so that the first readNext call fills the buffer from its stream.
    */
   private boolean isReaderReset = true;
   /**
    * Index of the last byte in readBuffer that holds stream data; readNext stops once readIndex
    * passes it.
    */
   private int lastValidDataIndex = 0;
   /**
    * Records where the entry currently being deserialized began.
    */
   private int previousReadIndex = 0;
   /**
    * Shared by every read. A single serialized entry must fit in these 20000 bytes, or readNext
    * throws.
    */
   private final byte[] readBuffer = new byte[10000 * 2];
   private int readIndex = 0;

   public FileDynamicLoader(String iDataDir) {
      this.dataDir = iDataDir;
   }

   @Override
   public int getAssignedStopsCount() {
      return this.assignedStopsRegistry.size();
   }

   @Override
   public int getConnectionInfoCount() {
      return this.connectionInfosRegistry.size();
   }

   @Override
   public int getDirectionsCount() {
      return this.directionRegistry.size();
   }

   @Override
   public int getFirstDeparturesCount() {
      return this.firstDeparturesRegistry.size();
   }

   @Override
   public ArrayList<Integer> getFirstDepartureIDSForLine(short iLineID) {
      return null;
   }

   @Override
   public ArrayList<Integer> getFirstDeparturesForServiceRestrictions(short[] iServiceIDs, short iLineID) {
      //lineID lookup currently not used/supported!
      return null;
   }

   public void fillHelperTables(Hashtable iServiceRestrictionsHelpTable, Hashtable iFirstDeparturesHelpTable) {
      String lFileExtension = "firstDepartures_";
      // Class.getResourceAsStream resolves the path against String's package unless it begins with
      // a slash, and it returns null when the resource is missing.
      InputStream lStream = "".getClass().getResourceAsStream(this.dataDir + lFileExtension + 0 + ".efaoffline");
      // One object is reused for every record, because only its lineID, id and
      // serviceRestrictionID values are copied out.
      FirstDepartures lFirstDeparture = new FirstDepartures();

      long lTime = System.currentTimeMillis();
      int lCount = 0;
      int lIndex = 0;
      // Visits firstDepartures_0, firstDepartures_1 and so on, stopping at the first file number
      // with no resource.
      while (lStream != null) {
         try {

            // The first file is read without a reset here, so this relies on the caller having
            // reset the reader, as initFromPermanentStorage does. Later files are reset at the
            // bottom of the loop.
            while (this.readNext(lStream, lFirstDeparture)) {
               lCount++;

               // Groups departure ids by line, in file order, in a list per line.
               Short lLineIDKey = new Short(lFirstDeparture.lineID);
               if (!iFirstDeparturesHelpTable.containsKey(lLineIDKey)) {
                  iFirstDeparturesHelpTable.put(lLineIDKey, new ArrayList());
               }
               ((ArrayList) iFirstDeparturesHelpTable.get(lLineIDKey)).add(new Integer(lFirstDeparture.id)); // <-- store the id of the firstDeparture

               // Maps each service restriction to a lineID-to-id map. A later departure with the
               // same restriction and line replaces the earlier id.
               Short lServiceIDKey = new Short(lFirstDeparture.serviceRestrictionID);
               if (iServiceRestrictionsHelpTable.containsKey(lServiceIDKey)) {
                  HashMap lServiceRestrictionHashtable = (HashMap) iServiceRestrictionsHelpTable.get(lServiceIDKey);
                  lServiceRestrictionHashtable.put(new Short(lFirstDeparture.lineID), new Integer(lFirstDeparture.id)); // <-- store the id of the firstDeparture
               }
               else {
                  HashMap lNewServiceRestrictionHashtable = new HashMap();
                  lNewServiceRestrictionHashtable.put(new Short(lFirstDeparture.lineID), new Integer(lFirstDeparture.id)); // <-- store the id of the firstDeparture
                  iServiceRestrictionsHelpTable.put(lServiceIDKey, lNewServiceRestrictionHashtable);
               }
            }
         }
         catch (MobileOfflineJPException e) {
            // A decode failure ends only the current file; the outer loop still goes on to the
            // next file number.
            e.printStackTrace();
         }
         closeStream(lStream);
         // The pre-increment moves to the next file number before building the path.
         lStream = "".getClass().getResourceAsStream(this.dataDir + lFileExtension + ++lIndex + ".efaoffline"); // <-- try reading data from next file ...
         // Without this reset, readNext would keep parsing the previous file's bytes instead of
         // refilling from the new stream.
         resetStreamReader();
      }

      System.out.println("Reading " + lCount + " first departures took " + (System.currentTimeMillis() - lTime) + "ms.");

   }

   /**
    * Reads noteIndex_0, noteIndex_1 and so on into the table keyed by getKey. It returns at the
    * first missing file and stops after any file that throws.
    */
   protected void fillNoteIndex(Hashtable iNoteIndexHelpTable) {
      NoteIndex lNextNoteIndex = new NoteIndex();
      boolean lStreamProblem = false;

      int lIndex = 0;
      while (!lStreamProblem) {
         String lFilePath = this.dataDir + "noteIndex_" + lIndex + ".efaoffline";
         // Resets before opening each file, so every file starts with a fresh buffer fill.
         resetStreamReader();
         InputStream lStream = "".getClass().getResourceAsStream(lFilePath);
         if (lStream == null) {
            return;
         }
         boolean lEOS = false;

         while (!lEOS) {
            try {
               if (this.readNext(lStream, lNextNoteIndex)) {
                  iNoteIndexHelpTable.put(lNextNoteIndex.getKey(), lNextNoteIndex);
                  // A fresh object is needed because the stored instance stays referenced by the
                  // table.
                  lNextNoteIndex = new NoteIndex();
               }
               else {
                  lEOS = true;
               }
            }
            catch (Exception e) {
               lEOS = true;
               // Any exception ends both the current file and the loop over further files.
               lStreamProblem = true;
            }
         }
         lIndex++;
      }

   }

   /**
    * Index format: six bytes per record, with the first four decoded by getDWORD as the record id
    * and the last two by getWORD as the data file number.
    */
   protected void fillRegistry(HashMap iRegistry, String iFileName) {
      byte[] lEntry = new byte[6]; //id has 4 bytes, file ID has two ...
      InputStream lFile = "".getClass().getResourceAsStream(iFileName);

      int lRead = 0;
      while (lRead > -1) {
         try {
            // If the resource is missing, lFile is null and this throws NullPointerException. The
            // handler below reports it and returns with the registry unchanged.
            lRead = lFile.read(lEntry);
            // A read that returns fewer than six bytes adds nothing; the loop ends when read
            // returns -1.
            if (lRead == lEntry.length) {
               int id = (int) DataConverter.getInstance().getDWORD(lEntry, 0);
               short fileID = (short) DataConverter.getInstance().getWORD(lEntry, 4);
               iRegistry.put(new Integer(id), new Short(fileID));
            }
         }
         catch (Exception e) {
            System.out.println("Error filling registry for from '" + iFileName + "'!");
            closeStream(lFile);
            return;
         }
      }

      closeStream(lFile);
      System.out.println("'" + iFileName + "' has " + (iRegistry.size()) + " entries.");
   }

   protected void fillRegistry(IntegerRegistry iRegistry, String iFileName) {
      byte[] lEntry = new byte[6]; //id has 4 bytes, file ID has two ...
      InputStream lFile = "".getClass().getResourceAsStream(iFileName);

      int lRead = 0;
      while (lRead > -1) {
         try {
            lRead = lFile.read(lEntry);
            if (lRead == lEntry.length) {
               int id = (int) DataConverter.getInstance().getDWORD(lEntry, 0);
               short fileID = (short) DataConverter.getInstance().getWORD(lEntry, 4);
               // The four-byte id becomes the array index, so the largest id read sets how far the
               // registry grows.
               iRegistry.add(fileID, id);
            }
         }
         catch (Exception e) {
            System.out.println("Error filling registry for from '" + iFileName + "'!");
            break;
         }
      }

      closeStream(lFile);
      System.out.println("'" + iFileName + "' has " + (iRegistry.size()) + " entries.");
   }

   protected void fillRegistry(ShortRegistry iRegistry, String iFileName) {
      // Index format: four bytes per record, the record id followed by its data file number, each
      // decoded by getWORD.
      byte[] lEntry = new byte[4]; //id and file ID have two bytes each ...
      InputStream lFile = "".getClass().getResourceAsStream(iFileName);

      // This overload checks for a missing resource up front and leaves the registry empty.
      if (lFile == null) {
         System.out.println("File '" + iFileName + "' not given.");
         return;
      }

      int lRead = 0;
      while (lRead > -1) {
         try {
            lRead = lFile.read(lEntry);
            if (lRead == lEntry.length) {
               short id = (short) DataConverter.getInstance().getWORD(lEntry, 0);
               short fileID = (short) DataConverter.getInstance().getWORD(lEntry, 2);
               // The id is the slot and the file number is the value stored there.
               iRegistry.add(fileID, id);
            }
         }
         catch (Exception e) {
            System.out.println("Error filling registry for from '" + iFileName + "'!");
            // On error the loop stops, but the stream is still closed and the entry count is still
            // printed below.
            break;
         }
      }
      closeStream(lFile);
      System.out.println("'" + iFileName + "' has " + (iRegistry.size()) + " entries.");
   }

   protected void fillServiceRestrictions(Vector iServiceRestrictionsList) {
      InputStream lStream = "".getClass().getResourceAsStream(this.dataDir + "serviceRestrictions.efaoffline");

      try {
         // Skips the 12-byte header, which loadParameters decodes as three four-byte values. These
         // bytes land in readBuffer, but the first readNext after a reset overwrites them.
         lStream.read(this.readBuffer, 0, 12); //TODO get rid of magic number!
         ServiceRestrictions lNextServRest = new ServiceRestrictions();

         while (this.readNext(lStream, lNextServRest)) {
            iServiceRestrictionsList.addElement(lNextServRest);
            // A fresh object is needed because the Vector keeps a reference to each added one.
            lNextServRest = new ServiceRestrictions();
         }
      }
      catch (Exception e) {
         e.printStackTrace();
      }
      finally {
         if (lStream != null) {
            try {
               lStream.close();
            }
            catch (IOException e) {

            }
         }
      }
   }

   @Override
   public int getJourneyPatternCount() {
      return this.journeyPatternRegistry.size();
   }

   @Override
   public String getLastError() {
      return null;
   }

   @Override
   public int getLineConnectionCount() {
      return this.lineConnectionsRegistry.size();
   }

   @Override
   public int getLineCount() {
      return this.lineRegistry.size();
   }

   @Override
   public int getNoteCount() {
      return this.noteRegistry.size();
   }

   @Override
   public int getNoteIndexCount() {
      return this.noteIndexRegistry.size();
   }

   @Override
   public int getPlaceCount() {
      return this.placeRegistry.size();
   }

   @Override
   public int getServiceRestrictionCount() {
      return this.serviceRestrictionsRegistry.size();
   }

   @Override
   public int getStopConnectionCount() {
      return 0;
   }

   @Override
   public int getStopCount() {
      return this.stopsRegistry.size();
   }

   @Override
   public boolean importData(String iPath, Hashtable iPropertiesTable) {
      return true;
   }

   @Override
   public boolean initFromPermanentStorage(Hashtable iRestrictionsHelpTable, Hashtable iFirstDepartureHelpTable, Vector aList, Hashtable iNoteIndexHelpTable) {
      try {

         // Registries come first, because the load methods look up file numbers in them.
         this.fillRegistry(this.assignedStopsRegistry, this.dataDir + "assignedStops.index");
         this.fillRegistry(this.connectionInfosRegistry, this.dataDir + "connectionInfos.index");
         this.fillRegistry(this.directionRegistry, this.dataDir + "directions.index");
         this.fillRegistry(this.firstDeparturesRegistry, this.dataDir + "firstDepartures.index");
         this.fillRegistry(this.journeyPatternRegistry, this.dataDir + "journeyPatternTimes.index");
         this.fillRegistry(this.lineConnectionsRegistry, this.dataDir + "lineConnections.index");
         this.fillRegistry(this.lineRegistry, this.dataDir + "lines.index");
         this.fillRegistry(this.noteIndexRegistry, this.dataDir + "noteIndex.index");
         this.fillRegistry(this.noteRegistry, this.dataDir + "notes.index");
         this.fillRegistry(this.placeRegistry, this.dataDir + "places.index");
         this.fillRegistry(this.poiRegistry, this.dataDir + "pois.index");
         this.fillRegistry(this.stopsRegistry, this.dataDir + "stops.index");

         // Each of the following steps reads a different stream through the shared buffer, so the
         // reader is reset before each one.
         this.resetStreamReader();

         this.fillServiceRestrictions(aList);

         this.resetStreamReader();

         this.fillHelperTables(iRestrictionsHelpTable, iFirstDepartureHelpTable);

         this.resetStreamReader();

         this.fillNoteIndex(iNoteIndexHelpTable);
      }
      catch (Exception e) {

      }

      return true;
   }

   @Override
   public void loadAssignedStops(Integer iIndex, Hashtable aHashtable) {
      if (iIndex == null) {
         return;
      }

      // The key must be an Integer, because fillRegistry stores Integer keys, and a Short of the
      // same value would not match.
      Short lFileID = (Short) this.assignedStopsRegistry.get(iIndex);

      if (lFileID == null) {
         return;
      }

      AssignedStop nextAssignedStop = new AssignedStop();
      String fileName = this.dataDir + "assignedStops_" + lFileID + ".efaoffline";
      // The reset is required before loadEntry so that its readNext refills the buffer from the
      // new file.
      this.resetStreamReader();
      this.loadEntry(fileName, iIndex, nextAssignedStop, aHashtable);
   }

   @Override
   public void loadConnectionInfos(Integer iIndex, Hashtable aHashtable) {
      if (iIndex == null) {
         return;
      }

      Short lFileID = (Short) this.connectionInfosRegistry.get(iIndex);

      if (lFileID == null) {
         return;
      }

      ConnectionInfo lNextInfo = new ConnectionInfo();
      String lFilePrefix = "connectionInfos_";
      this.resetStreamReader();
      InputStream lStream = "".getClass().getResourceAsStream(this.dataDir + lFilePrefix + lFileID + ".efaoffline");

      // Reuses an existing list, so calling twice for the same key appends the matches again.
      ArrayList lInfoList = aHashtable.containsKey(iIndex) ? (ArrayList) aHashtable.get(iIndex) : new ArrayList();
      aHashtable.put(iIndex, lInfoList); //make sure this one is in there, even in case that no infos were found ...

      boolean lEndOfStream = false;
      while (!lEndOfStream) {
         try {
            // Scans the whole file, because several infos can share a key. A non-matching entry is
            // overwritten by the next read; a new object is created only after one has been
            // stored.
            if (this.readNext(lStream, lNextInfo)) {
               if (lNextInfo.getKey().equals(iIndex)) {
                  lInfoList.add(lNextInfo);
                  lNextInfo = new ConnectionInfo();
               }
            }
            else {
               lEndOfStream = true;
            }
         }
         catch (Exception e) {
            System.out.println("[FileDynamicLoader] Error loading entry '" + iIndex + "' in file '" + this.dataDir + lFilePrefix + lFileID + ".efaoffline" + "':");
            e.printStackTrace();
            lEndOfStream = true;
         }
      }
   }

   @Override
   public Direction loadDirections(short iDirection, Hashtable aDirectionsTable) {
      // A narrowed -1 stays -1, so an unregistered direction returns null here.
      short lFileIndex = (short) this.directionRegistry.getRecordID(iDirection);
      if (lFileIndex < 0) {
         return null;
      }

      Direction lDirection = new Direction();
      this.resetStreamReader();
      // The key is wrapped as a Short, so the entry's getKey must return a Short for equals to
      // match.
      this.loadEntry(this.dataDir + "directions_" + lFileIndex + ".efaoffline", new Short(iDirection), lDirection, aDirectionsTable);
      // The object comes back even if no entry matched. Only its presence in aDirectionsTable
      // shows that it was found, and otherwise it holds whatever was last deserialized into it.
      return lDirection;
   }

   /**
    * Linear scan that stores the first entry whose key equals iKey and then stops. iEntry is
    * overwritten by each deserialize, so after a miss it holds the last entry read.
    */
   protected void loadEntry(String iFileName, Object iKey, IJPDataSerializable iEntry, Hashtable aTable) {
      // TODO: init buffer to proper buffer size ...
      InputStream lStream = "".getClass().getResourceAsStream(iFileName);
      boolean lEndOfStream = false;
      while (!lEndOfStream) {
         try {
            if (this.readNext(lStream, iEntry)) {
               // equals between different wrapper classes is false even for equal numbers, so iKey
               // must be the same type that getKey returns.
               if (iEntry.getKey().equals(iKey)) { //just compare first item
                  aTable.put(iKey, iEntry);
                  lEndOfStream = true;
               }
            }
            else {
               lEndOfStream = true;
            }
         }
         catch (Exception e) {
            System.out.println("[FileDynamicLoader] Error loading entry '" + iKey + "' in file '" + iFileName + "':");
            e.printStackTrace();
            lEndOfStream = true;
         }
      }
      closeStream(lStream);
   }

   @Override
   public void loadFirstDepartures(Integer iIndex, Hashtable aFirstDeparturesHelpTable, Hashtable aFirstDeparturesTable) {
      if (iIndex == null) {
         return; // TODO: provide logging/error support?!
      }

      // An id outside the registry's array reports -1 and returns early.
      int lFileID = this.firstDeparturesRegistry.getRecordID(iIndex);
      if (lFileID < 0) {
         return;
      }

      FirstDepartures lNextFirstDeparturesEntry = new FirstDepartures();

      String lFilePrefix = "firstDepartures_";
      this.resetStreamReader();
      InputStream lStream = "".getClass().getResourceAsStream(this.dataDir + lFilePrefix + lFileID + ".efaoffline");

      // Unboxes once so the loop compares primitive ints.
      int lSearchedFirstDeparturesID = iIndex;
      boolean lEndOfStream = false;
      while (!lEndOfStream) {
         try {
            if (this.readNext(lStream, lNextFirstDeparturesEntry)) {
               // Matches on the id field rather than getKey, so the Integer argument is compared
               // by value.
               if (lNextFirstDeparturesEntry.id == lSearchedFirstDeparturesID) { //just compare first item
                  aFirstDeparturesTable.put(iIndex, lNextFirstDeparturesEntry);
                  closeStream(lStream);
                  return; //entry found ... attempt to load it is done;
               }
            }
            else {
               lEndOfStream = true;
            }
         }
         catch (Exception e) {
            System.out.println("[FileDynamicLoader] Error loading entry '" + iIndex + "' in file '" + this.dataDir + lFilePrefix + lFileID + ".efaoffline" + "':");
            e.printStackTrace();
            lEndOfStream = true;
         }
      }
      closeStream(lStream);
   }

   @Override
   public void loadJourneyPatternTimes(Short iIndex, Hashtable aHashtable) {
      if (iIndex == null) return;

      // Journey pattern ids are looked up as shorts, so the Short argument is unboxed before the
      // lookup.
      int lFileID = this.journeyPatternRegistry.getRecordID(iIndex.shortValue());
      if (lFileID < 0) {
         // TODO: provide logging/error support?!
         return;
      }
      JourneyPatternTime lNextJourneyPatternTime = new JourneyPatternTime();

      String lFilePrefix = "journeyPatternTimes_";
      this.resetStreamReader();
      short lSearchedID = iIndex.shortValue();
      InputStream lStream = "".getClass().getResourceAsStream(this.dataDir + lFilePrefix + lFileID + ".efaoffline");

      boolean lEndOfStream = false;
      while (!lEndOfStream) {
         try {
            if (this.readNext(lStream, lNextJourneyPatternTime)) {
               // Stops at the first entry whose id matches; the rest of the file is not read.
               if (lNextJourneyPatternTime.id == lSearchedID) { //just compare first item
                  aHashtable.put(iIndex, lNextJourneyPatternTime);
                  return; //entry found ... attempt to load it is done;
               }
            }
            else {
               lEndOfStream = true;
            }
         }
         catch (Exception e) {
            System.out.println("[FileDynamicLoader] Error loading entry '" + iIndex + "' in file '" + this.dataDir + lFilePrefix + lFileID + ".efaoffline" + "':");
            e.printStackTrace();
            lEndOfStream = true;
         }
      }
   }

   @Override
   public void loadLineConnections(Short iIndex, Hashtable aHashtable) {
      if (iIndex == null) return;

      // Same short-registry lookup as for directions, with -1 meaning no data file.
      short lFileID = (short) this.lineConnectionsRegistry.getRecordID(iIndex.shortValue());
      if (lFileID < 0) {
         return;
      }

      LineConnection lRef = new LineConnection();
      this.resetStreamReader();
      // iIndex is passed as a Short, so it only matches entries whose getKey returns a Short.
      this.loadEntry(this.dataDir + "lineConnections_" + lFileID + ".efaoffline", iIndex, lRef, aHashtable);
   }

   @Override
   public void loadLines(Short iIndex, Hashtable aTable) {
      if (iIndex == null) return;

      // A narrowed -1 stays -1, so an unregistered line returns without opening a file.
      short lFileID = (short) this.lineRegistry.getRecordID(iIndex.shortValue());
      if (lFileID < 0) {
         return;
      }

      Line lLine = new Line();

      String lFilePrefix = "lines_";
      this.resetStreamReader();
      short lSearchedID = iIndex.shortValue();
      InputStream lStream = "".getClass().getResourceAsStream(this.dataDir + lFilePrefix + lFileID + ".efaoffline");

      boolean lEndOfStream = false;
      while (!lEndOfStream) {
         try {
            if (this.readNext(lStream, lLine)) {
               // The same Line object is overwritten by each read until its id matches; only then
               // is it put in the table.
               if (lLine.id == lSearchedID) {
                  aTable.put(iIndex, lLine);
                  return; //entry found ... attempt to load it is done;
               }
            }
            else {
               lEndOfStream = true;
            }
         }
         catch (Exception e) {
            System.out.println("[FileDynamicLoader] Error loading entry '" + iIndex + "' in file '" + this.dataDir + lFilePrefix + lFileID + ".efaoffline" + "':");
            e.printStackTrace();
            lEndOfStream = true;
         }
      }
   }

   @Override
   public void loadNoteIndices(Short iIndex, Hashtable aHashtable) {
      if (iIndex == null) return;

      // Looks up the data file number in the note index registry; -1 means no file.
      short lFileID = (short) this.noteIndexRegistry.getRecordID(iIndex.shortValue());
      if (lFileID < 0) {
         return;
      }

      NoteIndex iNoteIndex = new NoteIndex();
      this.resetStreamReader();
      // Unlike fillNoteIndex, this reads only the one file that the registry names.
      this.loadEntry(this.dataDir + "noteIndex_" + (lFileID) + ".efaoffline", iIndex, iNoteIndex, aHashtable);
   }

   @Override
   public Note loadNotes(Short iIndex, Hashtable aNotesTable) {
      if (iIndex == null) return null;

      // A narrowed -1 stays -1, so an unregistered note returns null.
      short lFileID = (short) this.noteRegistry.getRecordID(iIndex.shortValue());
      if (lFileID < 0) {
         return null;
      }

      Note lNote = new Note();
      this.resetStreamReader();
      this.loadEntry(this.dataDir + "notes_" + lFileID + ".efaoffline", iIndex, lNote, aNotesTable);
      // As with loadDirections, the returned Note is only meaningful if aNotesTable now holds it.
      return lNote;
   }

   @Override
   public HashMap loadParameters() {
      HashMap lValueMapping = new HashMap();
      byte[] lBuffer = new byte[4];
      // Reads the same serviceRestrictions header that fillServiceRestrictions skips: three
      // consecutive four-byte values.
      InputStream lStream = "".getClass().getResourceAsStream(this.dataDir + "serviceRestrictions.efaoffline");
      try {
         lStream.read(lBuffer);
         int lFirstDay = (int) DataConverter.getInstance().getDWORD(lBuffer, 0);
         lStream.read(lBuffer);
         int lFirstValidDay = (int) DataConverter.getInstance().getDWORD(lBuffer, 0);
         lStream.read(lBuffer);
         int lLastValidDay = (int) DataConverter.getInstance().getDWORD(lBuffer, 0);

         // The values are stored as decimal strings, and all three puts happen only after all
         // three reads succeed.
         lValueMapping.put("firstDay", "" + lFirstDay);
         lValueMapping.put("firstValidDay", "" + lFirstValidDay);
         lValueMapping.put("lastValidDay", "" + lLastValidDay);

      }
      catch (IOException e) {
         // After an IOException the map is returned empty, because every put comes after the
         // reads.
         e.printStackTrace();
      }
      finally {
         closeStream(lStream);
      }
      return lValueMapping;
   }

   @Override
   public Place loadPlaces(Short iIndex, Hashtable aTable) {
      if (iIndex == null) return null;

      // An id outside the registry, or an empty slot, gives -1 and a null result.
      int lFileID = this.placeRegistry.getRecordID(iIndex.shortValue());
      if (lFileID < 0) {
         // TODO: provide logging/error support?!
         return null;
      }

      Place lPlace = new Place();
      this.resetStreamReader();
      this.loadEntry(this.dataDir + "places_" + lFileID + ".efaoffline", iIndex, lPlace, aTable);
      // The returned Place is only meaningful if aTable now holds it.
      return lPlace;
   }

   @Override
   public void loadPOIs(Short iIndex, Hashtable aHashtable) {

   }

   @Override
   public void loadStopConnections(Integer iIndex, Hashtable aHashtable) {

   }

   @Override
   public void loadStops(Integer iIndex, Hashtable aTable) {
      if (iIndex == null) return;

      // HashMap lookup with Integer keys; a null result means the id is not in stops.index.
      Short lFileID = (Short) this.stopsRegistry.get(iIndex);
      if (lFileID == null) {
         // TODO: provide logging/error support?!
         return;
      }
      Stop lStop = new Stop();

      String lFilePrefix = "stops_";
      this.resetStreamReader();
      // Unboxes once so each Stop id is compared as a primitive int.
      int lSearchedID = iIndex;
      InputStream lStream = "".getClass().getResourceAsStream(this.dataDir + lFilePrefix + lFileID + ".efaoffline");

      boolean lEndOfStream = false;
      while (!lEndOfStream) {
         try {
            if (this.readNext(lStream, lStop)) {
               if (lStop.id == lSearchedID) {
                  aTable.put(iIndex, lStop);
                  closeStream(lStream);
                  return; //entry found ... attempt to load it is done;
               }
            }
            else {
               lEndOfStream = true;
            }
         }
         catch (MobileOfflineJPException e) {
            e.printStackTrace();
            lEndOfStream = true;
         }
      }
      closeStream(lStream);
   }

   @Override
   public void saveParameters(Hashtable iParamaters) {
      // not needed currently ... TODO: remove

   }

   /**
    * Returns false at end of data, otherwise deserializes one entry into iTarget. When an entry is
    * cut off at the end of the buffer, it moves the unread tail to the front, tops the buffer up
    * from the stream and retries. It is synchronized with resetStreamReader because both work on
    * the same cursor fields.
    */
   protected synchronized boolean readNext(InputStream iStream, IJPDataSerializable iTarget) throws MobileOfflineJPException {
      //check if there is any data left ...
      if (this.isReaderReset) {
         try {
            // readFully returns -1 on an empty stream, which makes lastValidDataIndex -2, so the
            // check below returns false.
            this.lastValidDataIndex = readFully(iStream, 0, this.readBuffer.length) - 1;
         }
         catch (IOException e) {
            // TODO Manage exception
            e.printStackTrace();
         }
         this.isReaderReset = false;
      }


      if (this.readIndex > this.lastValidDataIndex) return false; // <-- reached end of stream ...

      //If we arrive here there was data left ... start reading ...
      while (true) { //left once an entry is deserialized or no more data can be read ...
         this.previousReadIndex = this.readIndex;
         try {
            // deserialize returns the offset just past the entry it consumed. On failure readIndex
            // is unchanged and still marks the start of the incomplete entry.
            this.readIndex = iTarget.deserialize(this.readBuffer, this.readIndex);
            break;
         }
         catch (MobileOfflineJPException e) {
            // An entry that fails to decode from offset 0 cannot fit even in a full buffer, so
            // reading more would not help.
            if (this.readIndex == 0) { //buffer too small in principle, cannot recover through reading more data...
               throw new MobileOfflineJPException("Reading from stream failed: The buffer is not yet read at all but the data cannot be deserialized!");
            }

            // For example, with 20000 bytes and readIndex 19950, the last 50 bytes move to offsets
            // 0 to 49.
            for (int i = this.readIndex; i < this.readBuffer.length; i++) { //copy down the valid portion add end of buffer ...
               this.readBuffer[i - this.readIndex] = this.readBuffer[i];
            }

            int lRead;
            try {
               // Fills the readIndex bytes freed behind the moved tail, starting at offset length
               // - readIndex.
               lRead = readFully(iStream, this.readBuffer.length - this.readIndex, this.readIndex);
               if (lRead <= 0) {
                  return false;
               }
               else {
                  // Continuing the example, if 300 bytes arrive, the valid data ends at 50 + 300 -
                  // 1 = 349.
                  this.lastValidDataIndex = this.readBuffer.length - this.readIndex + lRead - 1;
               }
            }
            catch (IOException e1) {
               throw new MobileOfflineJPException(e1.getMessage());
            }
            // Decoding restarts at the moved partial entry, now at offset 0.
            this.readIndex = 0;
            if (this.lastValidDataIndex < 0) {
               return false;
            }
         }

      }

      return true;
   }

   /**
    * Must run before reading a new stream; otherwise readNext keeps parsing the previous stream's
    * buffered bytes.
    */
   protected synchronized void resetStreamReader() {
      this.readIndex = 0;
      this.previousReadIndex = 0;
      // Keeps the end-of-data check in readNext from firing before the refill sets the real end.
      this.lastValidDataIndex = this.readBuffer.length - 1;
      this.isReaderReset = true;
   }

   /**
    * Loops because InputStream.read may return fewer bytes than requested. It returns the bytes
    * read, which can be fewer than iLength at end of stream, or -1 if none were read.
    */
   private int readFully(InputStream iStream, int iOffset, int iLength) throws IOException {
      int lTotal = 0;
      while (lTotal < iLength) {
         int lRead = iStream.read(this.readBuffer, iOffset + lTotal, iLength - lTotal);
         if (lRead < 0) {
            break;
         }
         lTotal += lRead;
      }
      return lTotal == 0 ? -1 : lTotal;
   }

   /**
    * Accepts a null stream and ignores errors from close.
    */
   private static void closeStream(InputStream iStream) {
      if (iStream != null) {
         try {
            iStream.close();
         }
         catch (IOException e) {

         }
      }
   }
}
