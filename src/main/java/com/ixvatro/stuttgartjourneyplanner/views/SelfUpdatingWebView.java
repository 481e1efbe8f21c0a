/*
 * A WebView that prefers a locally cached copy of a remote page and refreshes that copy in the
 * background. The three-argument loadUrl sets the web and local roots, shows the local file if it
 * exists or else the remote URL, and always starts a DownloadAsyncTask. When that task saves a
 * newer copy, the view reloads from the file. Web, phone, mail and vvsmobil links leave as
 * intents, other URLs go through the same download step, and the back key stops before an
 * about:blank entry.
 */
package com.ixvatro.stuttgartjourneyplanner.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;

public class SelfUpdatingWebView extends WebView {

    /**
     * Both roots are set only by the three-argument loadUrl, which must run before startDownload
     * reads webRoot.
     */
    private File localRoot;
    private String webRoot;

    public SelfUpdatingWebView(Context context) {
        super(context);
        init();
    }

    public SelfUpdatingWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SelfUpdatingWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    public WebViewClient getWebViewClient() {
        return new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView webview, String url) {
                // Returning true keeps the WebView from loading the URL itself. Web, phone and
                // mail links go to whatever app handles the matching intent action.
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    getContext().startActivity(intent);
                    return true;
                } else if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    getContext().startActivity(intent);
                    return true;
                } else if (url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    getContext().startActivity(intent);
                    return true;
                } else if (url.startsWith("vvsmobil://")) {
                    final Context activity = getContext();
                    try {
                        Intent intent = new Intent();

                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        if (intent != null) {
                            // Clearing component and selector makes the parsed intent resolve by
                            // its action and data rather than by a class named in the URI.
                            intent.setComponent(null);
                            intent.setSelector(null);
                        }

                        if (intent != null) {
                            try {
                                activity.startActivity(intent);
                            } catch (Exception ex) {
                                SelfUpdatingWebView.this.goBack();
                            }
                        }
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                        SelfUpdatingWebView.this.goBack();
                    }
                    return true;
                }
                startDownload(url);
                return false;
            }
        };
    }

    public void startDownload(String webSitePath) {
        String sitePath = webRoot + webSitePath.substring(webSitePath.lastIndexOf("/") + 1, webSitePath.length());
        File sitePathLocal = new File(webSitePath.replace("file:///", ""));
        new DownloadAsyncTask(sitePath, sitePathLocal).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void init() {
        setWebViewClient(getWebViewClient());
        this.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down event is handled, so the key-up of the same press triggers no
                // second goBack.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (SelfUpdatingWebView.this.canGoBack()) {
                        WebBackForwardList list = SelfUpdatingWebView.this.copyBackForwardList();
                        // Returning false when the previous entry is about:blank leaves the back
                        // key to the usual handling outside this listener.
                        if (list.getCurrentIndex() > 0 && "about:blank".equals(list.getItemAtIndex(list.getCurrentIndex() - 1).getUrl())) {
                            return false; //there is no going back...
                        }
                        SelfUpdatingWebView.this.goBack();
                        return true;
                    }
                }
                return false;
            }
        });

        this.getSettings().setAllowFileAccess(true);
        this.getSettings().setAllowContentAccess(true);
    }

    public void loadUrl(String webPath, File local, String filename) {
        localRoot = local;
        webRoot = webPath.endsWith("/") ? webPath : webPath + "/";
        String webSitePath = webRoot + filename;
        File localSitePath = new File(localRoot + "/" + filename);
        if (localSitePath.exists()) {
            super.loadUrl("file:///" + localSitePath);
        } else {
            super.loadUrl(webSitePath);
        }
        // The refresh runs even when a local copy was just shown. Its result replaces the page
        // once the download succeeds.
        new DownloadAsyncTask(webSitePath, localSitePath).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Downloads one remote file to its local path on a thread-pool thread and reports whether the
     * file was replaced.
     */
    public class DownloadAsyncTask extends AsyncTask<Boolean, Boolean, Boolean> {

        private String sitePathWeb;
        private File sitePathLocal;

        public DownloadAsyncTask(String sitePathWeb, File sitePathLocal) {
            this.sitePathWeb = sitePathWeb;
            this.sitePathLocal = sitePathLocal;
        }

        @Override
        protected Boolean doInBackground(Boolean... args) {
            try {
                URL url = new URL(sitePathWeb);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                long lastmodiffile = sitePathLocal.lastModified();
                // File.lastModified is 0 for a missing file, and getLastModified is 0 without a
                // Last-Modified header. So a missing copy is fetched whenever the server answers
                // (0 > -10000), while a present copy is fetched only when the server time is later
                // than local time minus 10 s. For example, local 1,000,000 and server 995,000
                // downloads again.
                if(connection.getLastModified() > lastmodiffile - 10000) {
                    if(connection.getResponseCode() == 200) {
                        sitePathLocal.getParentFile().mkdirs();
                        // The body goes to a .tmp file first and replaces the real file only once
                        // complete, so a failed transfer leaves no partial data under the real
                        // name.
                        File tempFile = new File(sitePathLocal.getPath() + ".tmp");
                        InputStream input = connection.getInputStream();
                        FileOutputStream writer = null;
                        try {
                            writer = new FileOutputStream(tempFile);
                            byte[] buffer = new byte[4096];
                            int read;
                            while ((read = input.read(buffer)) != -1) {
                                writer.write(buffer, 0, read);
                            }
                            writer.flush();
                            writer.close();
                            writer = null;
                            sitePathLocal.delete();
                            // Only a successful rename returns true. Otherwise the finally block
                            // removes the temp file and the method returns false.
                            if (tempFile.renameTo(sitePathLocal)) {
                                connection.disconnect();
                                return true;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (writer != null) {
                                try {
                                    writer.close();
                                } catch (IOException ignored) {
                                }
                            }
                            try {
                                input.close();
                            } catch (IOException ignored) {
                            }
                            tempFile.delete();
                        }
                    }
                }
                connection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread and loads the fresh file through WebView's own single-argument
            // loadUrl.
            if(result) {
                SelfUpdatingWebView.super.loadUrl("file:///" + sitePathLocal);
            }
        }
    }
}
