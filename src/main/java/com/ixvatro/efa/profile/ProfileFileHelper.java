/*
 * Keeps a profile's recent and favorite stops, lines and trips as one XML file per entry, with a
 * separate subdirectory under the app's external files directory for each list. Files are named by
 * a millisecond timestamp, so sorting the names gives insertion order, and lists are read back
 * newest first. An insert scans the directory by deserializing every file and comparing it to the
 * new entry. It deletes any match and then writes a fresh file, which both removes duplicates and
 * moves the entry to the newest position. prepare must run first because it sets every directory
 * field.
 */
package com.ixvatro.efa.profile;

import android.content.Context;

import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.serializer.EFAXmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class ProfileFileHelper {

	protected File baseDir;

	protected final Context context;

	private final EFAXmlSerializer efaXmlSerializer;

	private File lineHistoryDir;

	protected File odvFavoritesDir;
	private File odvHistoryDir;

	private final String name;

	private File tripFavoritesDir;
	private File tripHistoryDir;

	public ProfileFileHelper(Context context, String name) {
		super();
		this.context = context;
		this.name = name;

		this.efaXmlSerializer = new EFAXmlSerializer();
	}

	/**
	 * Returns false if the argument is not a directory or if any single delete fails. Deletion
	 * continues past failures, so one stuck file does not stop the rest from being removed.
	 */
	protected boolean clearDirectory(File f) {
		if (!f.isDirectory()) {
			return false;
		} else {
			File[] files = f.listFiles();

			boolean success = true;

			for (File file : files) {
				if (!file.delete()) {
					success = false;
				}
			}

			return success;
		}
	}

	public void clearFavoriteOdvs() {
		clearDirectory(odvFavoritesDir);
	}

	public void clearFavoriteTrips() {
		clearDirectory(tripFavoritesDir);
	}

	public void clearLastLines() {
		clearDirectory(lineHistoryDir);
	}

	public void clearLastOdvs() {
		clearDirectory(odvHistoryDir);
	}

	public void clearLastTrips() {
		clearDirectory(tripHistoryDir);
	}

	public boolean containsFavoriteOdv(Odv odv) {
		return (containsInDir(odv, odvFavoritesDir) != null);
	}

	public boolean containsFavoriteTrip(Connection trip) {
		return (containsInDir(trip, tripFavoritesDir) != null);
	}

	/**
	 * Linear scan that parses each file into a fresh Connection and skips files that fail to
	 * parse. Returns the first file whose content equalsForEFA the argument, or null when nothing
	 * matches or the directory cannot be listed. Each lookup reads every file in the directory.
	 */
	protected File containsInDir(Connection trip, File odvHistoryDir) {
		File[] files = odvHistoryDir.listFiles();

		if (files != null) {
			for (File file : files) {
				Connection existingTrip = new Connection();

				XmlElement xmlElement = readXmlElement(file);
				if (xmlElement != null) {
					efaXmlSerializer.fromXml(xmlElement, existingTrip);
				} else {
					continue;
				}

				if (existingTrip.equalsForEFA(trip)) {
					return file;
				}
			}
		}

		return null;
	}

	/**
	 * Same scan as the Connection overload, deserializing into FavoriteConnection.
	 */
	protected File containsInDir(FavoriteConnection trip, File odvHistoryDir) {
		File[] files = odvHistoryDir.listFiles();

		if (files != null) {
			for (File file : files) {
				FavoriteConnection existingTrip = new FavoriteConnection();

				XmlElement xmlElement = readXmlElement(file);
				if (xmlElement != null) {
					efaXmlSerializer.fromXml(xmlElement, existingTrip);
				} else {
					continue;
				}

				if (existingTrip.equalsForEFA(trip)) {
					return file;
				}
			}
		}

		return null;
	}

	/**
	 * Same scan, deserializing into FavoriteOdv.
	 */
	protected File containsInDir(FavoriteOdv odv, File odvHistoryDir) {
		File[] files = odvHistoryDir.listFiles();

		if (files != null) {
			for (File file : files) {
				FavoriteOdv existingOdv = new FavoriteOdv();

				XmlElement xmlElement = readXmlElement(file);
				if (xmlElement != null) {
					efaXmlSerializer.fromXml(xmlElement, existingOdv);
				} else {
					continue;
				}

				if (existingOdv.equalsForEFA(odv)) {
					return file;
				}
			}
		}

		return null;
	}

	/**
	 * Same scan, but it compares with Line.equals, using the argument as the receiver.
	 */
	protected File containsInDir(Line line, File lineHistoryDir) {
		File[] files = lineHistoryDir.listFiles();

		if (files != null) {
			for (File file : files) {
				Line existingLine = new Line();

				XmlElement xmlElement = readXmlElement(file);
				if (xmlElement != null) {
					efaXmlSerializer.fromXml(xmlElement, existingLine);
				} else {
					continue;
				}

				if (line.equals(existingLine)) {
					return file;
				}
			}
		}

		return null;
	}

	/**
	 * Same scan, deserializing into Odv and matching with equalsForEFA.
	 */
	protected File containsInDir(Odv odv, File odvHistoryDir) {
		File[] files = odvHistoryDir.listFiles();

		if (files != null) {
			for (File file : files) {
				Odv existingOdv = new Odv();

				XmlElement xmlElement = readXmlElement(file);
				if (xmlElement != null) {
					efaXmlSerializer.fromXml(xmlElement, existingOdv);
				} else {
					continue;
				}

				if (existingOdv.equalsForEFA(odv)) {
					return file;
				}
			}
		}

		return null;
	}

	/**
	 * Each entry gets a name from the current time in iteration order, so the last item of each
	 * database list becomes the newest file. For example, database order A, B reads back from
	 * files as B, A.
	 */
	public void importFromDataBase(ProfileDBHelper dbHelper) {
		for (Odv odv : dbHelper.getLastOdvs()) {
			insertOrUpdateLastOdv(odv);
		}

		for (FavoriteOdv favoriteOdv : dbHelper.getFavoriteOdvs()) {
			insertOrUpdateFavoriteOdv(favoriteOdv);
		}

		for (Connection trip : dbHelper.getLastTrips()) {
			insertOrUpdateLastTrip(trip);
		}

		for (FavoriteConnection fTrip : dbHelper.getFavoriteTrips()) {
			insertOrUpdateFavoriteTrip(fTrip);
		}
	}

	public ArrayList<FavoriteOdv> getFavoriteOdvs() {
		ArrayList<FavoriteOdv> result = new ArrayList<>();

		for (XmlElement xmlElement : getXmlElementsInDir(odvFavoritesDir)) {
			FavoriteOdv odv = new FavoriteOdv();
			efaXmlSerializer.fromXml(xmlElement, odv);
			// Every favorite that is read back is marked pinned, whatever the file contains.
			odv.setPinned(true);
			result.add(odv);
		}

		return result;
	}

	public ArrayList<FavoriteConnection> getFavoriteTrips() {
		ArrayList<FavoriteConnection> result = new ArrayList<>();

		for (XmlElement xmlElement : getXmlElementsInDir(tripFavoritesDir)) {
			FavoriteConnection trip = new FavoriteConnection();
			efaXmlSerializer.fromXml(xmlElement, trip);
			result.add(trip);
		}

		return result;
	}

	/**
	 * Sorts names as strings. For timestamp names with the same number of digits, this is oldest
	 * first. Returns an empty list when dir.list yields null.
	 */
	protected ArrayList<String> getFilenamesSorted(File dir) {
		String[] files = dir.list();
		ArrayList<String> fileList = new ArrayList<>();

		if (files != null) {
			for (String s : files) {
				fileList.add(s);
			}

			Collections.sort(fileList);
		}

		return fileList;
	}

	public ArrayList<Line> getLastLines() {
		ArrayList<Line> result = new ArrayList<>();

		for (XmlElement xmlElement : getXmlElementsInDir(lineHistoryDir)) {
			Line line = new Line();
			efaXmlSerializer.fromXml(xmlElement, line);
			result.add(line);
		}

		return result;
	}

	public ArrayList<Odv> getLastOdvs() {
		ArrayList<Odv> result = new ArrayList<>();

		for (XmlElement xmlElement : getXmlElementsInDir(odvHistoryDir)) {
			Odv odv = new Odv();
			efaXmlSerializer.fromXml(xmlElement, odv);
			result.add(odv);
		}

		return result;
	}

	public ArrayList<Connection> getLastTrips() {
		ArrayList<Connection> result = new ArrayList<>();

		for (XmlElement xmlElement : getXmlElementsInDir(tripHistoryDir)) {
			Connection trip = new Connection();
			efaXmlSerializer.fromXml(xmlElement, trip);
			result.add(trip);
		}

		return result;
	}

	/**
	 * Files that cannot be parsed are dropped, so the result can be shorter than the directory
	 * listing.
	 */
	protected ArrayList<XmlElement> getXmlElementsInDir(File dir) {
		ArrayList<String> filenames = getFilenamesSorted(dir);
		ArrayList<XmlElement> result = new ArrayList<>();

		// newest files first
		for (int i = filenames.size() - 1; i >= 0; i--) {
			File file = new File(dir, filenames.get(i));
			XmlElement xmlElement = readXmlElement(file);
			if (xmlElement != null) {
				result.add(xmlElement);
			}
		}

		return result;
	}

	/**
	 * Deleting the match before writing gives the entry a new timestamp, so re-adding an existing
	 * favorite moves it to the front of getFavoriteOdvs.
	 */
	public void insertOrUpdateFavoriteOdv(FavoriteOdv odv) {
		File existing = containsInDir(odv, odvFavoritesDir);
		if (existing != null) {
			existing.delete();
		}

		File file = newEntryFile(odvFavoritesDir);
		writeToFile(efaXmlSerializer.toXml(odv, "favorite"), file);
	}

	public void insertOrUpdateFavoriteTrip(FavoriteConnection trip) {
		File existing = containsInDir(trip, tripFavoritesDir);
		if (existing != null) {
			existing.delete();
		}

		File file = newEntryFile(tripFavoritesDir);
		writeToFile(efaXmlSerializer.toXml(trip), file);
	}

	public void insertOrUpdateLastLine(Line line) {
		File existing = containsInDir(line, lineHistoryDir);
		if (existing != null) {
			existing.delete();
		}

		File file = newEntryFile(lineHistoryDir);
		writeToFile(efaXmlSerializer.toXml(line), file);
	}

	public void insertOrUpdateLastOdv(Odv odv) {
		File existing = containsInDir(odv, odvHistoryDir);
		if (existing != null) {
			existing.delete();
		}

		File file = newEntryFile(odvHistoryDir);
		// The second toXml argument differs from the favorites path, which passes "favorite" for
		// the same type.
		writeToFile(efaXmlSerializer.toXml(odv, "history"), file);
	}

	public void insertOrUpdateLastTrip(Connection trip) {
		File existing = containsInDir(trip, tripHistoryDir);
		if (existing != null) {
			existing.delete();
		}

		File file = newEntryFile(tripHistoryDir);
		writeToFile(efaXmlSerializer.toXml(trip), file);
	}

	public boolean isLastTrip(Connection trip) {
		return (containsInDir(trip, tripHistoryDir) != null);
	}

	/**
	 * Must run before any other method, since every directory field stays null until it is set
	 * here. The results of mkdirs are not checked.
	 */
	public void prepare() {
		baseDir = new File(context.getExternalFilesDir(null), name);
		if (!baseDir.exists()) {
			baseDir.mkdirs();
		}

		odvHistoryDir = new File(baseDir, "odv_history");
		if (!odvHistoryDir.exists()) {
			odvHistoryDir.mkdirs();
		}

		lineHistoryDir = new File(baseDir, "line_history");
		if (!lineHistoryDir.exists()) {
			lineHistoryDir.mkdirs();
		}

		tripHistoryDir = new File(baseDir, "trip_history");
		if (!tripHistoryDir.exists()) {
			tripHistoryDir.mkdirs();
		}

		odvFavoritesDir = new File(baseDir, "odv_favorites");
		if (!odvFavoritesDir.exists()) {
			odvFavoritesDir.mkdirs();
		}

		tripFavoritesDir = new File(baseDir, "trip_favorites");
		if (!tripFavoritesDir.exists()) {
			tripFavoritesDir.mkdirs();
		}

	}

	/**
	 * Returns null on any failure, and callers treat null as a file to skip. The stream is closed
	 * on every path.
	 */
	protected XmlElement readXmlElement(File file) {
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(file);
			return XmlElement.fromXmlString(inputStream);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	/**
	 * Starts at the current millisecond and counts up until the name is unused. For example, if
	 * 1000.xml exists it tries 1001.xml, so two inserts in the same millisecond still get
	 * distinct, ordered names.
	 */
	private File newEntryFile(File dir) {
		long time = System.currentTimeMillis();
		File file = new File(dir, time + ".xml");
		while (file.exists()) {
			time++;
			file = new File(dir, time + ".xml");
		}
		return file;
	}

	/**
	 * Deletes the oldest names so that at most i files remain. For example, with 7 files and i =
	 * 5, count is 2 and the first two sorted names are removed. When i is at least the file count,
	 * count is zero or negative and nothing is deleted.
	 */
	protected void removeExcessive(File dir, int i) {
		ArrayList<String> filenames = getFilenamesSorted(dir);

		int count = filenames.size() - i;

		for (int j = 0; j < count; j++) {
			File file = new File(dir, filenames.get(j));
			if (file.exists()) {
				file.delete();
			}
		}
	}

	public void removeExcessiveLastLines(int i) {
		removeExcessive(lineHistoryDir, i);
	}

	public void removeExcessiveLastOdvs(int i) {
		removeExcessive(odvHistoryDir, i);
	}

	public void removeExcessiveLastTrips(int i) {
		removeExcessive(tripHistoryDir, i);
	}

	public void removeFavoriteOdv(FavoriteOdv favoriteOdv) {
		// Only the first matching file is removed. Inserts keep at most one match, so this
		// normally clears the entry.
		File existing = containsInDir(favoriteOdv, odvFavoritesDir);
		if (existing != null && existing.exists()) {
			existing.delete();
		}
	}

	public void removeFavoriteOdv(Odv odv) {
		// Matches favorites through the Odv overload and its equalsForEFA comparison instead of
		// the FavoriteOdv one.
		File existing = containsInDir(odv, odvFavoritesDir);
		if (existing != null && existing.exists()) {
			existing.delete();
		}
	}

	public void removeFavoriteTrip(FavoriteConnection trip) {
		File existing = containsInDir(trip, tripFavoritesDir);
		if (existing != null && existing.exists()) {
			existing.delete();
		}
	}

	public void removeLastLine(Line line) {
		File existing = containsInDir(line, lineHistoryDir);
		if (existing != null && existing.exists()) {
			existing.delete();
		}
	}

	public void removeLastOdv(Odv odv) {
		File existing = containsInDir(odv, odvHistoryDir);
		if (existing != null && existing.exists()) {
			existing.delete();
		}
	}

	public void removeLastTrip(Connection trip) {
		File existing = containsInDir(trip, tripHistoryDir);
		if (existing != null && existing.exists()) {
			existing.delete();
		}
	}

	/**
	 * After clearing, entries are written in list order, so the last element gets the newest name
	 * and is read back first.
	 */
	public void replaceFavoriteOdvs(ArrayList<FavoriteOdv> odvs) {
		clearFavoriteOdvs();
		for (FavoriteOdv odv : odvs) {
			insertOrUpdateFavoriteOdv(odv);
		}
	}

	public void replaceFavoriteTrips(ArrayList<FavoriteConnection> trips) {
		clearFavoriteTrips();
		for (FavoriteConnection fConn : trips) {
			insertOrUpdateFavoriteTrip(fConn);
		}
	}

	/**
	 * Returns false only when opening or writing throws. A failure while closing is printed, and
	 * the method still returns true.
	 */
	protected boolean writeToFile(XmlElement xmlElement, File file) {
		FileWriter fileWriter = null;

		try {
			fileWriter = new FileWriter(file);
			fileWriter.write(xmlElement.toString());
		} catch (IOException e) {
			return false;
		} finally {
			if (fileWriter != null) {
				try {
					fileWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return true;
	}

}
