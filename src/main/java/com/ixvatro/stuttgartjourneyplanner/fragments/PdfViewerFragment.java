/*
 * Resolves a PDF from the fragment arguments, fetches it when needed and hands it to an external
 * viewer app rather than rendering it. initLayout takes the first source present: a network plan
 * stored in the app files dir under its key, a given File, a stop's map link chosen by the MapType
 * argument, or a URL. Downloads run on a plain background thread and write into files/pdf or the
 * files dir. They then call showPdfFromFile, which posts to the UI thread, pops this fragment and
 * starts the viewer through a FileProvider URI. Missing viewers and failed plan downloads store a
 * string resource id under NetworkPlanError in GlobalDataManager.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.content.FileProvider;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.NetworkPlan;
import com.ixvatro.efa.basic.Link;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerAppConfig;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

public class PdfViewerFragment extends SJPFragment {
    /**
     * Values of the MapType argument. STOP_MAP picks a link whose URL lacks me_plaene and whose
     * label is not RM; STOP_MAP_LIMITED_MOBILITY picks one whose URL contains me_plaene.
     */
    public static final String STOP_MAP = "STOP_MAP";
    public static final String STOP_MAP_LIMITED_MOBILITY = "STOP_MAP_LIMITED_MOBILITY";
    private RelativeLayout rootView;
    private int selection;
    private File baseDir;
    /**
     * Sent as the Cookie request header by downloadFromUrl whenever it is non-null.
     */
    protected String cookie;

    private String url = "";
    /**
     * Page counters that feed only the action bar title and the next/previous menu items.
     */
    private int pageIndex;
    private int pageCount;
    private String mFilePath;
    private String stopMapType;
    private Odv stop;
    private NetworkPlan netPlan;
    private File file;
    /**
     * File name used when a relative URL is downloaded; onCreate replaces it with the FileName
     * argument plus .pdf when that key is present.
     */
    private String fileName="trial.pdf";

    /**
     * Runs from onCreateView, so the source is resolved each time the view is created; the
     * branches are tried in a fixed order and only the first match runs.
     */
    private void initLayout() {
        // The cached plan file is not checked here: if it is absent and a viewer exists,
        // showPdfFromFile sees no file and starts DownloadNetworkPlanPdf.
        if (netPlan != null && !netPlan.key.isEmpty()) {
            String appPath = getActivity().getFilesDir()+"/";
            String mFilePath = appPath + netPlan.key + ".pdf";
            File pdfFile = new File(mFilePath);
            showPdfFromFile(pdfFile);
        }
        else if (file != null){
            showPdfFromFile(file);
        }
        else if (stop != null && stop.getLinks() != null)
        {
            String mapUrl = "";
            for (Link link: stop.getLinks()
                    ) {
                // The first matching link wins; a relative link URL gets the stop map base URL
                // prepended, and a URL that already contains it is kept as it is.
                if (STOP_MAP.equals(stopMapType) && !link.getUrl().contains("me_plaene") && !"RM".equals(link.getLabel())) {
                    mapUrl = link.getUrl();
                    if (!mapUrl.contains(AppConfig.getInstance().Map_StopMapBaseURL))
                        mapUrl = AppConfig.getInstance().Map_StopMapBaseURL + mapUrl;
                    break;
                }
                else if (STOP_MAP_LIMITED_MOBILITY.equals(stopMapType) && link.getUrl().contains("me_plaene")) {
                    mapUrl = link.getUrl();
                    if (!mapUrl.contains(AppConfig.getInstance().Map_StopMapBaseURL))
                        mapUrl = AppConfig.getInstance().Map_StopMapBaseURL + mapUrl;
                    break;
                }
            }
            // With no matching link nothing is downloaded. A slash in the stop name becomes a
            // space because File(baseDir, filename) would treat it as a subdirectory, so a name
            // like A/B is saved as A B.pdf.
            if (!mapUrl.isEmpty()) {
                String filename = stop.getNameWithoutPlatform().replace("/", " ") + ".pdf";
                downloadFromUrl(mapUrl, filename);
            }
        }
        else if (url != null && !url.isEmpty()){
            // A complete PDF URL keeps its last path segment as file name, e.g. one ending in
            // /plans/line1.pdf is stored as line1.pdf; any other URL is treated as relative to the
            // stop map base and saved under fileName.
            if (url.startsWith("http") && url.endsWith("pdf")){
                //in this case the url is complete
                String[] splittedUrl = url.split("/");
                String filename = splittedUrl[splittedUrl.length - 1];
                downloadFromUrl(url, filename);
            }
            else {
                if (!url.contains(AppConfig.getInstance().Map_StopMapBaseURL)) {
                    url = AppConfig.getInstance().Map_StopMapBaseURL + url;
                }

                if (!url.isEmpty()) {
                    downloadFromUrl(url, fileName);
                }
            }
        }
    }

    /**
     * Copies pdfFile into pdfDirectory as pdfName.pdf in one FileChannel transfer. Returns null
     * only when the directory is missing and a single-level mkdir fails; a FileNotFoundException
     * is printed and the target File is still returned, while other IOExceptions propagate after
     * both channels are closed in finally.
     */
    private File exportFile(File pdfFile, File pdfDirectory, String pdfName) throws IOException {
        if (!pdfDirectory.exists()) {
            if (!pdfDirectory.mkdir()) {
                return null;
            }
        }

        File newPdfFile = new File(pdfDirectory.getPath() + File.separator + pdfName + ".pdf");

        //use FileChannel
        FileChannel srcChannel = null;
        FileChannel dstChannel = null;
        try {
            srcChannel = new FileInputStream(pdfFile).getChannel();
            dstChannel = new FileOutputStream(newPdfFile).getChannel();
            srcChannel.transferTo(0, srcChannel.size(), dstChannel);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (srcChannel != null) srcChannel.close();
            if (dstChannel != null) dstChannel.close();
        }

        return newPdfFile;
    }

    /**
     * The title is the plan key when one is set, otherwise a page counter such as 2/5;
     * invalidating the options menu makes onCreateOptionsMenu check pageCount again.
     */
    public void updateActionbar() {
        String title;
        if (netPlan != null && !"".equals(netPlan.key))
            title = netPlan.key;
        else
            title = pageIndex + "/" + pageCount;

        getActivity().supportInvalidateOptionsMenu();

        if ((mainActivity != null)) {
            mainActivity.setActionBarTitle(title);
            mainActivity.hideProgressDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Keys missing from the arguments leave null or 0, which initLayout treats as an absent
        // source.
        if (getArguments() != null) {
            selection = getArguments().getInt("Selection");
            stop = (Odv) getArguments().getSerializable("Stop");
            netPlan = (NetworkPlan) getArguments().getSerializable("NetPlan");
            stopMapType = getArguments().getString("MapType");
            url = getArguments().getString("Url");
            file = (File) getArguments().getSerializable("File");
            if (getArguments().containsKey("FileName"))
                fileName = getArguments().getString("FileName") + ".pdf";
        }
        // Target directory for downloadFromUrl, created on the download thread if it does not
        // exist yet.
        baseDir = new File(getActivity().getFilesDir(), "pdf");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The next/previous items appear only for a document with more than one page that is not a
        // network plan.
        if (pageCount > 1 && (netPlan==null || "".equals(netPlan.key)))
            inflater.inflate(R.menu.info_detail, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_pdf_viewer, container, false);
        initLayout();
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        if (id == R.id.action_info_next) {
            // Keeps pageIndex within 1..pageCount: with pageCount 3, next from 3 and previous from
            // 1 are ignored. Only the title changes, and the item is still passed to the
            // superclass, whose result is returned.
            if (pageIndex + 1 <= pageCount) {
                pageIndex += 1;
                String title = pageIndex + "/" + pageCount;
                ((StuttgartJourneyPlannerMainActivity) getActivity()).setActionBarTitle(title);
            }
        } else if (id == R.id.action_info_prev) {
            if (pageIndex - 1 > 0) {
                pageIndex -= 1;
                String title = pageIndex + "/" + pageCount;
                ((StuttgartJourneyPlannerMainActivity) getActivity()).setActionBarTitle(title);
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Runs on a background thread. It writes the plan to the app-private files dir as "<key>.pdf",
     * the same path initLayout checks. Any failure removes the partly written file, stores the
     * error string id under "NetworkPlanError" and goes back on the UI thread.
     */
    private void DownloadNetworkPlanPdf(NetworkPlan netPlan) {

        // Shown before the thread starts; both the success and the failure paths below hide it
        // again.
        mainActivity.showProgressDialog();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // The file is opened before connecting, so a failed connection leaves an empty
                    // file behind; the catch block deletes it by the same name.
                    FileOutputStream output = context.openFileOutput(netPlan.key + ".pdf", context.MODE_PRIVATE);

                    URL downloadUrl = new URL(netPlan.downloadUrl);
                    HttpURLConnection connection = (HttpURLConnection)downloadUrl.openConnection();
                    connection.setRequestMethod("GET");
                    connection.connect();
                    InputStream input = connection.getInputStream();

                    byte[] buffer = new byte[1024];

                    int bytesRead = 0;
                    // Copies in 1 KB chunks until read returns -1 at end of stream.
                    while ((bytesRead = input.read(buffer)) > 0) {
                        output.write(buffer, 0, bytesRead);
                    }
                    output.close();
                    // The plan is marked downloaded only after the whole body is written and the
                    // stream closed.
                    netPlan.setDownloaded(true);

                    String appPath = getActivity().getFilesDir()+"/";
                    String mFilePath = appPath + netPlan.key + ".pdf";
                    File pdfFile = new File(mFilePath);

                    mainActivity.hideProgressDialog();
                    // isAdded covers the user leaving during the download; showPdfFromFile posts
                    // its own work to the UI thread.
                    if (pdfFile.isFile() && isAdded()) {
                        showPdfFromFile(pdfFile);
                    } else {
                        if (getActivity() != null) {
                            GlobalDataManager.getInstance().saveGlobalValue("NetworkPlanError", R.string.network_plan_cannot_find_file);
                            // onBackPressed has to run on the UI thread, hence the post from this
                            // background thread.
                            getActivity().runOnUiThread(getActivity()::onBackPressed);
                        }
                    }
                } catch (Exception e) {
                    context.deleteFile(netPlan.key + ".pdf");
                    mainActivity.hideProgressDialog();
                    if (getActivity() != null) {
                        GlobalDataManager.getInstance().saveGlobalValue("NetworkPlanError", R.string.network_plan_cannot_find_file);
                        getActivity().runOnUiThread(getActivity()::onBackPressed);
                    }
                    e.printStackTrace();
                }
            }
        };

        Thread downloadThread = new Thread(runnable);
        downloadThread.start();
    }

    /**
     * Fetches url on a new thread into baseDir/filename and then opens it. outputFile is set
     * before connecting, so after a failed connection showPdfFromFile still runs and finds no
     * file; with no netPlan it just goes back.
     */
    protected void downloadFromUrl(final String url, final String filename) {
        mainActivity.showProgressDialog();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                File outputFile = null;
                try {
                    if(!baseDir.exists())
                    {
                        baseDir.mkdirs();
                    }
                    URL downloadUrl = new URL(url);

                    outputFile = new File(baseDir, filename);
                    long startTime = System.currentTimeMillis();
                    MDVLogger.d("PdfViewFragment", "Download begining");
                    MDVLogger.d("PdfViewFragment", "Download url:" + downloadUrl);
                    MDVLogger.d("PdfViewFragment", "Downloaded file name:" + filename);
                    /* Open a connection to that URL. */
                    HttpURLConnection httpURLConnection = (HttpURLConnection) downloadUrl.openConnection();
                    if (cookie != null) {
                        httpURLConnection.setRequestProperty("Cookie", cookie);
                    }
                    /* Define InputStreams to read from the URLConnection. */
                    InputStream inputStream = httpURLConnection.getInputStream();
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                    /* Read bytes to the Buffer until there is nothing more to read(-1). */
                    ByteArrayBuffer baf = new ByteArrayBuffer(5000);
                    int current = 0;
                    while ((current = bufferedInputStream.read()) != -1)
                    {
                        baf.append((byte)current);
                    }
                    /* Write the bytes read to the output file. */
                    FileOutputStream fos = new FileOutputStream(outputFile);
                    fos.write(baf.toByteArray());
                    fos.flush();
                    fos.close();
                    MDVLogger.d("PdfViewFragment", "Downloaded in" + (System.currentTimeMillis() - startTime) + "ms");
                } catch (Exception e) {
                    MDVLogger.e("PdfViewFragment", "Error: " + e);
                }

                // Skips the viewer when the fragment was removed while the download ran.
                if (outputFile != null && isAdded()) {
                    showPdfFromFile(outputFile);
                }
            }
        };

        Thread downloadThread = new Thread(runnable);
        downloadThread.start();
    }

    /**
     * True when any installed activity handles VIEW for application/pdf, or otherwise when one
     * named package is installed.
     */
    private boolean isPDFViewerAvailable(){
        PackageManager packageManager = getActivity().getPackageManager();
        Intent testIntent = new Intent(Intent.ACTION_VIEW);
        testIntent.setType("application/pdf");
        List<ResolveInfo> list = packageManager.queryIntentActivities(testIntent, 0);
        int listSize = list.size();
        boolean hasGoogleDocs = appInstalledOrNot("com.google.android.apps.docs");
        if (listSize > 0 || hasGoogleDocs)
        {
            return true;
        }
        else{
            return false;
        }
    }

    protected void showPdfFromFile(final File pdfFile){
        /* Open the Pdf document in an external viewer app. */
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    boolean isPDFViewerAvailable = isPDFViewerAvailable();
                    // File and viewer present: open it. No file but a viewer present: download the
                    // network plan, or, with no plan, go back from the failed download. No viewer:
                    // store the error and go back.
                    if (pdfFile.isFile() && isPDFViewerAvailable) {
                        // This fragment is popped before the viewer starts, so it is not left on
                        // screen behind the viewer.
                        mainActivity.hideProgressDialog();
                        getActivity().onBackPressed();
                        try {
                            // The file lies in app-private storage, so it is shared as a
                            // FileProvider content URI with a read grant rather than as a file
                            // path.
                            Uri pdfUri = FileProvider.getUriForFile(getContext(), StuttgartJourneyPlannerAppConfig.getInstance().ProviderAuthority, pdfFile);
                            Intent intent = new Intent(Intent.ACTION_VIEW) ;
                            intent.setDataAndType(pdfUri, "application/pdf");
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(intent);;
                        } catch (ActivityNotFoundException e) {
                            mainActivity.hideProgressDialog();
                            GlobalDataManager.getInstance().saveGlobalValue("NetworkPlanError", R.string.network_plan_cannot_find_pdf_viewer);
                        }
                    } else if (!pdfFile.isFile() && isPDFViewerAvailable) {
                        // DownloadNetworkPlanPdf calls back into this method only when the file
                        // exists, so a plan that still cannot be found ends in its own error path
                        // instead of looping.
                        if (netPlan != null) {
                            DownloadNetworkPlanPdf(netPlan);
                        } else {
                            mainActivity.hideProgressDialog();
                            getActivity().onBackPressed();
                        }
                    } else {
                        mainActivity.hideProgressDialog();
                        GlobalDataManager.getInstance().saveGlobalValue("NetworkPlanError", R.string.network_plan_cannot_find_pdf_viewer);
                        getActivity().onBackPressed();
                    }
                }
            });
        }
    }

    /**
     * Returns true when getPackageInfo finds the package; a NameNotFoundException means it is not
     * installed.
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager pm = getContext().getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed ;
    }
}
