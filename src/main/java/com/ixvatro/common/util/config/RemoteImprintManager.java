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

/**
 * Keeps downloaded imprint HTML files in app-private storage in step with the remote list. The
 * list itself is persisted as JSON in the app preferences.
 */
public class RemoteImprintManager {
    private Context context;
    public final String REMOTE_SAVED_IMPRINT = "REMOTE_SAVED_IMPRINT";
    private ArrayList<RemoteImprint> remoteImprintToSave;
    private ArrayList<RemoteImprint> remoteImprintToUpdate;
    private ArrayList<RemoteImprint> removedRemoteImprints;
    private ArrayList<RemoteImprint> remoteImprintToKeep;

    public RemoteImprintManager(Context con) {
        this.context = con;
    }

    /**
     * Matching is by key, ignoring case. A newer stamp schedules a download and leaves the stored
     * entry in removedRemoteImprints, so its old file is deleted. An equal or older stamp keeps
     * the stored entry, including its downloaded flag. An unknown key is downloaded. Stored
     * entries that match nothing are deleted.
     */
    public void updateRemoteImprints(ArrayList<RemoteImprint> downloadedRemoteImprints) {
        this.remoteImprintToSave = new ArrayList<>();
        this.remoteImprintToUpdate = new ArrayList<>();
        this.remoteImprintToKeep = new ArrayList<>();
        this.removedRemoteImprints = loadStoredRemoteImprints();
        // Stored imprints that remain in removedRemoteImprints are deleted afterwards
        Iterator<RemoteImprint> it = downloadedRemoteImprints.iterator();
        while (it.hasNext()) {
            RemoteImprint nwpl = it.next();
            boolean isIn = false;
            Iterator<RemoteImprint> it2 = this.removedRemoteImprints.iterator();
            while (true) {
                if (it2.hasNext()) {
                    RemoteImprint rwpl = it2.next();
                    if (nwpl.key.equalsIgnoreCase(rwpl.key) && nwpl.modificationStamp > rwpl.modificationStamp) {
                        this.remoteImprintToSave.add(nwpl);
                        isIn = true;
                        break;
                    } else if (nwpl.key.equalsIgnoreCase(rwpl.key)) {
                        this.remoteImprintToKeep.add(rwpl);
                        // Removing from the list under iteration works only because the loop
                        // breaks right after. Advancing it2 again would throw
                        // ConcurrentModificationException.
                        this.removedRemoteImprints.remove(rwpl);
                        isIn = true;
                        break;
                    }
                } else {
                    break;
                }
            }
            if (!isIn) {
                this.remoteImprintToSave.add(nwpl);
            }
        }
        // Deletions run before downloads because both use key + ".html"; the reverse order would
        // delete a freshly downloaded file. execute() runs on AsyncTask's serial executor.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Iterator<RemoteImprint> it3 = RemoteImprintManager.this.removedRemoteImprints.iterator();
                while (it3.hasNext()) {
                    RemoteImprint rwpl2 = it3.next();
                    RemoteImprintManager.this.deleteImprintInterStorage(rwpl2.key);
                }
                ArrayList<RemoteImprint> impToRemove = new ArrayList<>();
                Iterator<RemoteImprint> it4 = RemoteImprintManager.this.remoteImprintToSave.iterator();
                while (it4.hasNext()) {
                    RemoteImprint nwpl2 = it4.next();
                    // An entry whose download fails is dropped from the saved list. For an updated
                    // imprint, the old file was already deleted above.
                    if (!RemoteImprintManager.this.DownloadHtml(nwpl2)) {
                        impToRemove.add(nwpl2);
                    }
                }
                Iterator<RemoteImprint> it5 = impToRemove.iterator();
                while (it5.hasNext()) {
                    RemoteImprint impToRem = it5.next();
                    RemoteImprintManager.this.remoteImprintToSave.remove(impToRem);
                }
                RemoteImprintManager.this.remoteImprintToSave.addAll(RemoteImprintManager.this.remoteImprintToKeep);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Persisted on the main thread after all downloads, so the list holds only kept
                // and successfully downloaded entries.
                RemoteImprintManager.this.saveRemoteImprints(RemoteImprintManager.this.remoteImprintToSave);
            }
        }.execute(new Void[0]);
    }

    private void saveRemoteImprints(ArrayList<RemoteImprint> networkPlans) {
        Gson gson = new Gson();
        String networkPlanJsonString = gson.toJson(networkPlans);
        ProfileManager.getInstance().setAppPreference("REMOTE_SAVED_IMPRINT", networkPlanJsonString);
    }

    private boolean DownloadHtml(RemoteImprint rwpl) {
        boolean success = false;
        FileOutputStream fileOutputStream = null;
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        try {
            // MODE_PRIVATE: the file is created, or overwritten, in the app's files directory.
            fileOutputStream = this.context.openFileOutput(rwpl.key + ".html", Context.MODE_PRIVATE);
            URL url = new URL(rwpl.downloadUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            inputStream = urlConnection.getInputStream();
            byte[] buffer = new byte[1024];
            while (true) {
                int bufferLength = inputStream.read(buffer);
                if (bufferLength <= 0) {
                    break;
                }
                fileOutputStream.write(buffer, 0, bufferLength);
            }
            fileOutputStream.close();
            success = true;
            // The flag is set only after the whole body was written. Any exception returns false.
            rwpl.setDownloaded(true);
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
        // A key containing a path separator is refused so that deletion stays inside the files
        // directory. False is also returned when no file existed.
        if (fileName.indexOf(File.separatorChar) >= 0) {
            return false;
        }
        File sdCardRoot = this.context.getFilesDir();
        File yourFile = new File(sdCardRoot, fileName);
        return yourFile.delete();
    }

    /**
     * Clears the downloaded flag and deletes the file, but keeps the entry in the stored list.
     */
    public void deleteRemoteImprintFromDevice(RemoteImprint remoteImprint) {
        ArrayList<RemoteImprint> networkPlans = loadStoredRemoteImprints();
        Iterator<RemoteImprint> it = networkPlans.iterator();
        while (it.hasNext()) {
            RemoteImprint rwpl = it.next();
            if (rwpl.key.equalsIgnoreCase(remoteImprint.key)) {
                rwpl.setDownloaded(false);
                deleteImprintInterStorage(remoteImprint.key);
                break;
            }
        }
        saveRemoteImprints(networkPlans);
    }

    public ArrayList<RemoteImprint> loadStoredRemoteImprints() {
        String networkPlanString = ProfileManager.getInstance().getAppPreference("REMOTE_SAVED_IMPRINT", "");
        // When nothing is stored yet, an empty list is returned, so a first update treats every
        // downloaded imprint as new.
        if ("".equalsIgnoreCase(networkPlanString)) {
            return new ArrayList<>();
        }
        Type type = new TypeToken<ArrayList<RemoteImprint>>() {
        }.getType();
        Gson gson = new Gson();
        return gson.fromJson(networkPlanString, type);
    }
}
