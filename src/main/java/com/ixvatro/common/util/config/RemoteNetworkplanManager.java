/*
 * Keeps locally stored network plans in step with a downloaded list, using the same classification
 * as the imprint manager but storing a PDF and a PNG thumbnail per plan. A plan's PDF is fetched
 * automatically only when its download type is "AUTO", and a stored "AUTO" choice carries over to
 * a newer version of the plan. Thumbnails are fetched for every plan that is saved.
 * downloadNetworkPlan fetches a single PDF on demand, then marks the stored entry as downloaded
 * and "AUTO" and reports the outcome to a listener. The plan list lives as JSON in an app
 * preference and is read and written through loadStoredNetworkPlans and saveNetworkPlans.
 */
package com.ixvatro.common.util.config;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.util.NetworkPlan;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

public class RemoteNetworkplanManager {
    private Context context;
    private ArrayList<NetworkPlan> networkPlansToKeep;
    private ArrayList<NetworkPlan> networkPlansToSave;
    private ArrayList<NetworkPlan> networkPlansToUpdate;
    private ArrayList<NetworkPlan> removedNetworkPlans;
    /**
     * Preference key of the stored JSON list; the methods below pass the same literal directly.
     */
    public final String REMOTE_SAVED_NETWORK_PLANS = "REMOTE_SAVED_NETWORK_PLANS";

    public RemoteNetworkplanManager(Context con) {
        this.context = con;
    }

    /**
     * Example: stored P (type AUTO, stamp 2) and downloaded P (stamp 4, type from the server). P
     * goes to the save list with type AUTO and also stays in the remove list, so its old PDF and
     * thumbnail are deleted and then fetched again. A new plan whose type is not AUTO is saved
     * with only its thumbnail.
     */
    public void updateNetworkPlans(ArrayList<NetworkPlan> downloadedNetworkPlans) {
        this.networkPlansToSave = new ArrayList<>();
        this.networkPlansToUpdate = new ArrayList<>();
        this.networkPlansToKeep = new ArrayList<>();
        this.removedNetworkPlans = loadStoredNetworkPlans();
        Log.d("NETWORK PLAN", "Network plans check started ... ");
        // Stored plans that remain in removedNetworkPlans are deleted afterwards
        Iterator<NetworkPlan> it = downloadedNetworkPlans.iterator();
        while (it.hasNext()) {
            NetworkPlan nwpl = it.next();
            boolean isIn = false;
            Iterator<NetworkPlan> removedIt = this.removedNetworkPlans.iterator();
            while (true) {
                if (removedIt.hasNext()) {
                    NetworkPlan rwpl = removedIt.next();
                    if (nwpl.key.equalsIgnoreCase(rwpl.key) && nwpl.modificationStamp > rwpl.modificationStamp) {
                        // Carrying AUTO over keeps a plan the user has downloaded current across
                        // updates; otherwise the type parsed from the server's download element is
                        // kept.
                        if ("AUTO".equals(rwpl.getDownloadType())) {
                            nwpl.setDownloadType("AUTO");
                            this.networkPlansToSave.add(nwpl);
                        } else {
                            this.networkPlansToSave.add(nwpl);
                        }
                        Log.d("NETWORK PLAN", "NetworkPlan needs update " + nwpl.key);
                        isIn = true;
                        break;
                    } else if (nwpl.key.equalsIgnoreCase(rwpl.key)) {
                        this.networkPlansToKeep.add(rwpl);
                        // Safe only because the loop breaks right after. Advancing removedIt after the
                        // remove would throw ConcurrentModificationException.
                        this.removedNetworkPlans.remove(rwpl);
                        isIn = true;
                        break;
                    }
                } else {
                    break;
                }
            }
            if (!isIn) {
                Log.d("NETWORK PLAN", "NetworkPlan doesnt exist " + nwpl.key);
                this.networkPlansToSave.add(nwpl);
            }
        }
        Log.d("NETWORK PLAN", "Network plans check finished! ");
        // Runs on THREAD_POOL_EXECUTOR, so this task can run in parallel with other AsyncTasks
        // rather than waiting in the default serial queue used by execute.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Deleting before downloading matters because an updated plan's key is still in
                // the remove list; in the reverse order the new files would be removed.
                Iterator<NetworkPlan> removedIt = RemoteNetworkplanManager.this.removedNetworkPlans.iterator();
                while (removedIt.hasNext()) {
                    NetworkPlan rwpl = removedIt.next();
                    RemoteNetworkplanManager.this.deletePdfFromInterStorage(rwpl.key);
                    RemoteNetworkplanManager.this.deleteThumbnailFromInterStorage(rwpl.key);
                }
                ArrayList<NetworkPlan> pdfToRemove = new ArrayList<>();
                Iterator<NetworkPlan> toSaveIt = RemoteNetworkplanManager.this.networkPlansToSave.iterator();
                while (toSaveIt.hasNext()) {
                    NetworkPlan nwpl = toSaveIt.next();
                    // Only AUTO plans download their PDF, and a failed PDF drops the plan from the
                    // save list. Plans of any other type are never dropped here.
                    if ("AUTO".equals(nwpl.getDownloadType()) && !RemoteNetworkplanManager.this.DownloadPdf(nwpl)) {
                        pdfToRemove.add(nwpl);
                    }
                    // The thumbnail is fetched for every plan in the list, and its result does not
                    // affect which plans are saved.
                    RemoteNetworkplanManager.this.DownloadThumbnail(nwpl);
                    Log.d("NETWORK PLAN", "downloading " + nwpl.key);
                }
                Iterator<NetworkPlan> toRemoveIt = pdfToRemove.iterator();
                while (toRemoveIt.hasNext()) {
                    NetworkPlan pdfToRem = toRemoveIt.next();
                    RemoteNetworkplanManager.this.networkPlansToSave.remove(pdfToRem);
                }
                // The saved list becomes the surviving updated and new plans followed by the
                // unchanged kept ones.
                RemoteNetworkplanManager.this.networkPlansToSave.addAll(RemoteNetworkplanManager.this.networkPlansToKeep);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                RemoteNetworkplanManager.this.saveNetworkPlans(RemoteNetworkplanManager.this.networkPlansToSave);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public ArrayList<NetworkPlan> loadStoredNetworkPlans() {
        String networkPlanString = ProfileManager.getInstance().getAppPreference("REMOTE_SAVED_NETWORK_PLANS", "");
        if ("".equalsIgnoreCase(networkPlanString)) {
            return new ArrayList<>();
        }
        Type type = new TypeToken<ArrayList<NetworkPlan>>() {
        }.getType();
        Gson gson = new Gson();
        return gson.fromJson(networkPlanString, type);
    }

    /**
     * Downloads one plan's PDF in the background. onPostExecute runs on the main thread: on
     * success it reloads the stored list, flags the matching key as downloaded and AUTO, saves,
     * and calls downloadComplete; otherwise it calls downloadFailed. If the key is not in the
     * stored list, the list is saved unchanged and downloadComplete is still called.
     */
    public void downloadNetworkPlan(final NetworkPlan plan, final RemoteNetworkPlanDownloadProgressListener listener) {
        new AsyncTask<Void, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean success = false;
                try {
                    FileOutputStream fileOutputStream = RemoteNetworkplanManager.this.context.openFileOutput(plan.key + ".pdf", Context.MODE_PRIVATE);
                    URL url = new URL(plan.downloadUrl);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.connect();
                    urlConnection.getContentLength();
                    InputStream inputStream = urlConnection.getInputStream();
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
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return success;
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                listener.setProgress(values[0].intValue());
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result.booleanValue()) {
                    ArrayList<NetworkPlan> networkPlans = RemoteNetworkplanManager.this.loadStoredNetworkPlans();
                    Iterator<NetworkPlan> it = networkPlans.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        NetworkPlan rwpl = it.next();
                        if (rwpl.key.equalsIgnoreCase(plan.key)) {
                            rwpl.setDownloaded(true);
                            // Setting AUTO makes later runs of updateNetworkPlans download newer
                            // versions of this plan automatically.
                            rwpl.setDownloadType("AUTO");
                            break;
                        }
                    }
                    RemoteNetworkplanManager.this.saveNetworkPlans(networkPlans);
                    listener.downloadComplete();
                    return;
                }
                listener.downloadFailed();
            }
        }.execute(new Void[0]);
    }

    /**
     * Callbacks for downloadNetworkPlan; downloadComplete and downloadFailed are invoked from
     * onPostExecute on the main thread.
     */
    public interface RemoteNetworkPlanDownloadProgressListener {
        void downloadComplete();

        void downloadFailed();

        void setProgress(int progress);
    }

    private void saveNetworkPlans(ArrayList<NetworkPlan> networkPlans) {
        Gson gson = new Gson();
        String networkPlanJsonString = gson.toJson(networkPlans);
        ProfileManager.getInstance().setAppPreference("REMOTE_SAVED_NETWORK_PLANS", networkPlanJsonString);
    }

    private File readPdfFromInternalStorage(String key) {
        String internalStoringPath = this.context.getFilesDir() + "/" + key + ".pdf";
        return new File(internalStoringPath);
    }

    private boolean deletePdfFromInterStorage(String key) {
        String fileName = key + ".pdf";
        // A key containing the path separator is refused with false, so only files directly in the
        // files directory can be deleted.
        if (fileName.indexOf(File.separatorChar) >= 0) {
            return false;
        }
        File sdCardRoot = this.context.getFilesDir();
        File yourFile = new File(sdCardRoot, fileName);
        return yourFile.delete();
    }

    private boolean deleteThumbnailFromInterStorage(String key) {
        String fileName = key + ".png";
        if (fileName.indexOf(File.separatorChar) >= 0) {
            return false;
        }
        File sdCardRoot = this.context.getFilesDir();
        File yourFile = new File(sdCardRoot, fileName);
        return yourFile.delete();
    }

    /**
     * The entry stays in the stored list, marked not downloaded but typed AUTO, and its PDF and
     * thumbnail files are deleted; the list is saved even when no key matches.
     */
    public void deleteNetworkPlanFromDevice(NetworkPlan networkFromDevice) {
        ArrayList<NetworkPlan> networkPlans = loadStoredNetworkPlans();
        Iterator<NetworkPlan> it = networkPlans.iterator();
        while (it.hasNext()) {
            NetworkPlan rwpl = it.next();
            if (rwpl.key.equalsIgnoreCase(networkFromDevice.key)) {
                rwpl.setDownloaded(false);
                rwpl.setDownloadType("AUTO");
                deletePdfFromInterStorage(networkFromDevice.key);
                deleteThumbnailFromInterStorage(networkFromDevice.key);
                break;
            }
        }
        saveNetworkPlans(networkPlans);
    }

    /**
     * Writes the GET response to "<key>.pdf" in 1 KB chunks and marks the plan as downloaded only
     * after the full body is written; any exception returns false.
     */
    private boolean DownloadPdf(NetworkPlan rwpl) {
        boolean success = false;
        try {
            // MODE_PRIVATE overwrites an existing PDF with the same key.
            FileOutputStream fileOutputStream = this.context.openFileOutput(rwpl.key + ".pdf", Context.MODE_PRIVATE);
            URL url = new URL(rwpl.downloadUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            InputStream inputStream = urlConnection.getInputStream();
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
            rwpl.setDownloaded(true);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return success;
        }
    }

    /**
     * Writes the image at thumbnailUrl to "<key>.png" in the files directory, overwriting an
     * existing file, while updateNetworkPlans ignores the returned value.
     */
    private boolean DownloadThumbnail(NetworkPlan rwpl) {
        boolean success = false;
        try {
            FileOutputStream fileOutputStream = this.context.openFileOutput(rwpl.key + ".png", Context.MODE_PRIVATE);
            URL url = new URL(rwpl.thumbnailUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            InputStream inputStream = urlConnection.getInputStream();
            byte[] buffer = new byte[1024];
            while (true) {
                int bufferLength = inputStream.read(buffer);
                if (bufferLength <= 0) {
                    break;
                }
                fileOutputStream.write(buffer, 0, bufferLength);
            }
            fileOutputStream.close();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return success;
        }
    }
}
