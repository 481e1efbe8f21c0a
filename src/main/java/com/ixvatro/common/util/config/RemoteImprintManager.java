/*
 * Synchronises a freshly downloaded list of imprints with the list kept as JSON in an app
 * preference, fetching the HTML of new or changed imprints into app-private files and deleting the
 * files of imprints that are no longer listed. updateRemoteImprints sorts entries into save, keep
 * and remove lists on the calling thread. An AsyncTask then deletes and downloads in the
 * background, and onPostExecute writes the merged list back on the main thread. The list fields
 * are reassigned on every call and read by the task that call starts.
 */
package com.ixvatro.common.util.config;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixvatro.common.util.RemoteImprint;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

public class RemoteImprintManager {
    private Context context;
    /**
     * Preference key of the stored JSON list; the methods below pass the same literal directly.
     */
    public final String REMOTE_SAVED_IMPRINT = "REMOTE_SAVED_IMPRINT";
    private ArrayList<RemoteImprint> remoteImprintToSave;
    private ArrayList<RemoteImprint> remoteImprintToUpdate;
    private ArrayList<RemoteImprint> removedRemoteImprints;
    private ArrayList<RemoteImprint> remoteImprintToKeep;

    public RemoteImprintManager(Context con) {
        this.context = con;
    }

    /**
     * Example: stored [A stamp 5, B stamp 3] and downloaded [A 7, B 3, C 1]. A is newer and goes
     * to the save list but stays in the remove list; B matches and is kept; C is unknown and
     * saved. Only A remains in the remove list, so its old file is deleted and then downloaded
     * again. Keys are compared without regard to letter case.
     */
    public void updateRemoteImprints(ArrayList<RemoteImprint> downloadedRemoteImprints) {
        this.remoteImprintToSave = new ArrayList<>();
        this.remoteImprintToUpdate = new ArrayList<>();
        this.remoteImprintToKeep = new ArrayList<>();
        this.removedRemoteImprints = loadStoredRemoteImprints();
        // Stored imprints that remain in removedRemoteImprints are deleted afterwards
        Iterator<RemoteImprint> it = downloadedRemoteImprints.iterator();
        while (it.hasNext()) {
            RemoteImprint downloaded = it.next();
            boolean isIn = false;
            Iterator<RemoteImprint> storedIt = this.removedRemoteImprints.iterator();
            while (true) {
                if (storedIt.hasNext()) {
                    RemoteImprint stored = storedIt.next();
                    // A downloaded imprint that is not newer, including an older one, falls to the
                    // next branch and keeps the stored entry unchanged.
                    if (downloaded.key.equalsIgnoreCase(stored.key) && downloaded.modificationStamp > stored.modificationStamp) {
                        this.remoteImprintToSave.add(downloaded);
                        isIn = true;
                        break;
                    } else if (downloaded.key.equalsIgnoreCase(stored.key)) {
                        this.remoteImprintToKeep.add(stored);
                        // Removing from the list under iteration works only because the loop
                        // breaks right after. Advancing storedIt again would throw
                        // ConcurrentModificationException.
                        this.removedRemoteImprints.remove(stored);
                        isIn = true;
                        break;
                    }
                } else {
                    break;
                }
            }
            if (!isIn) {
                this.remoteImprintToSave.add(downloaded);
            }
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Deletion runs before the downloads; in the reverse order, an updated imprint's
                // new file would be deleted again because its key is still in the remove list.
                Iterator<RemoteImprint> removedIt = RemoteImprintManager.this.removedRemoteImprints.iterator();
                while (removedIt.hasNext()) {
                    RemoteImprint removed = removedIt.next();
                    RemoteImprintManager.this.deleteImprintInterStorage(removed.key);
                }
                ArrayList<RemoteImprint> impToRemove = new ArrayList<>();
                Iterator<RemoteImprint> toSaveIt = RemoteImprintManager.this.remoteImprintToSave.iterator();
                while (toSaveIt.hasNext()) {
                    RemoteImprint toSave = toSaveIt.next();
                    // Failed downloads are gathered first and removed after the loop, since
                    // removing inside the iteration would break the iterator.
                    if (!RemoteImprintManager.this.DownloadHtml(toSave)) {
                        impToRemove.add(toSave);
                    }
                }
                Iterator<RemoteImprint> toRemoveIt = impToRemove.iterator();
                while (toRemoveIt.hasNext()) {
                    RemoteImprint impToRem = toRemoveIt.next();
                    RemoteImprintManager.this.remoteImprintToSave.remove(impToRem);
                }
                // The saved list is the successful downloads plus the unchanged kept entries. A
                // new imprint whose download failed is not stored, so the next update finds no
                // match for it and tries again.
                RemoteImprintManager.this.remoteImprintToSave.addAll(RemoteImprintManager.this.remoteImprintToKeep);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                RemoteImprintManager.this.saveRemoteImprints(RemoteImprintManager.this.remoteImprintToSave);
            }
        }.execute(new Void[0]);
    }

    private void saveRemoteImprints(ArrayList<RemoteImprint> imprints) {
        Gson gson = new Gson();
        String imprintJsonString = gson.toJson(imprints);
        ProfileManager.getInstance().setAppPreference("REMOTE_SAVED_IMPRINT", imprintJsonString);
    }

    /**
     * Streams the GET response into "<key>.html" in 1 KB chunks and marks the imprint as
     * downloaded only after the whole body is written. Any exception, such as a bad URL, an HTTP
     * error or an I/O failure, returns false. The finally block closes both streams and
     * disconnects on every path.
     */
    private boolean DownloadHtml(RemoteImprint imprint) {
        boolean success = false;
        FileOutputStream fileOutputStream = null;
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        try {
            // MODE_PRIVATE: the file is created, or overwritten, in the app's files directory.
            fileOutputStream = this.context.openFileOutput(imprint.key + ".html", Context.MODE_PRIVATE);
            URL url = new URL(imprint.downloadUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            inputStream = urlConnection.getInputStream();
            byte[] buffer = new byte[1024];
            while (true) {
                int bufferLength = inputStream.read(buffer);
                // read returns -1 at the end of the stream, which stops the loop.
                if (bufferLength <= 0) {
                    break;
                }
                fileOutputStream.write(buffer, 0, bufferLength);
            }
            fileOutputStream.close();
            success = true;
            imprint.setDownloaded(true);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return success;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    private boolean deleteImprintInterStorage(String key) {
        String fileName = key + ".html";
        // A key containing the path separator is refused with false, so the name can only refer to
        // a file directly in the files directory.
        if (fileName.indexOf(File.separatorChar) >= 0) {
            return false;
        }
        File sdCardRoot = this.context.getFilesDir();
        File yourFile = new File(sdCardRoot, fileName);
        return yourFile.delete();
    }

    /**
     * Keeps the stored entry but marks it not downloaded and removes its HTML file; the list is
     * saved again even when no key matches.
     */
    public void deleteRemoteImprintFromDevice(RemoteImprint remoteImprint) {
        ArrayList<RemoteImprint> imprints = loadStoredRemoteImprints();
        Iterator<RemoteImprint> it = imprints.iterator();
        while (it.hasNext()) {
            RemoteImprint stored = it.next();
            if (stored.key.equalsIgnoreCase(remoteImprint.key)) {
                stored.setDownloaded(false);
                deleteImprintInterStorage(remoteImprint.key);
                break;
            }
        }
        saveRemoteImprints(imprints);
    }

    /**
     * A missing or empty preference gives a new empty list; otherwise the TypeToken gives Gson the
     * element type, so the JSON is read back as RemoteImprint objects.
     */
    public ArrayList<RemoteImprint> loadStoredRemoteImprints() {
        String imprintString = ProfileManager.getInstance().getAppPreference("REMOTE_SAVED_IMPRINT", "");
        if ("".equalsIgnoreCase(imprintString)) {
            return new ArrayList<>();
        }
        Type type = new TypeToken<ArrayList<RemoteImprint>>() {
        }.getType();
        Gson gson = new Gson();
        return gson.fromJson(imprintString, type);
    }
}
