/*
 * Requests line details through XML_LINESTOP_REQUEST with stopReqType=TTB for one line's EFA id.
 * start sends the URL with this object as listener. A response is parsed by
 * LineDetailResponseHandler into linesArray, and the outer listener is then notified with this
 * request. Aborts are retried through onAborted before the abort is passed on. Live updates
 * received through LiveUpdateListener are forwarded as content updates.
 */
package com.ixvatro.efa.http.linedetail;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;

public class LineDetailRequest extends HttpGetRequest implements IHttpListener, LiveUpdateListener {
    private final IHttpListener listener;
    private ArrayList<Line> linesArray = new ArrayList<Line>();
    private Line line;
    /**
     * Counts resends over the object's whole lifetime and is never reset.
     */
    private int retries = 0;

    public LineDetailRequest(Line aLine, IHttpListener aListener) {
        super(null);

        this.line = aLine;
        this.listener = aListener;
    }

    @Override
    public void onContentUpdate(HttpRequest anRequest) {

    }


    @Override
    public String generateUrl() {

        String activeEfaKey = ProfileManager.getInstance().getActiveEfaKey();
        //Determine prefix
        String prefix = AppConfig.getInstance().EfaConfigs.get(activeEfaKey).LineDetailRequest_BaseUrl;
        if (prefix == null)
            prefix = AppConfig.getInstance().EfaConfigs.get(activeEfaKey).BaseUrl;

        if (!prefix.endsWith("/")) {
            prefix = prefix + "/";
        }
        String myUrl = prefix + "XML_LINESTOP_REQUEST?";

        myUrl = myUrl + "stopReqType=TTB";

        // The "&" is added even without a line. Extra parameters get a further "&" only after a line.
        myUrl = myUrl + "&";

        if (line != null) {
            myUrl = myUrl + "line=" + line.getEfaLineID();
        }

        // The extra parameters are read from the LineFinderRequest configuration key. For example,
        // with no line and "a=b" the URL ends in "stopReqType=TTB&a=b"; with a line it ends in
        // "&line=ID&a=b".
        String append = AppConfig.getInstance().EfaConfigs.get(activeEfaKey).LineFinderRequest_AdditionalParameters;
        if (append != null) {
            myUrl = myUrl + (line != null ? "&" : "") + append;
        }

        // Only spaces are escaped; other characters pass through unchanged.
        myUrl = myUrl.replaceAll(" ", "%20");

        return myUrl;
    }


    @Override
    public void onAborted(final HttpRequest anRequest) {
        // retry up to three times before reporting the abort
        if (isActive() && retries < 3) {
            retries++;
            String url = generateUrl();
            setActive(true);
            HttpRequest.request(url, false, this);
        } else {
            // Copies the failed request's return code so a listener inspecting this request can
            // see it.
            setReturnCode(anRequest.getReturnCode());

            if (listener != null) {
                listener.onAborted(this);
            }
        }
    }


    @Override
    public void onResponseReceived(HttpRequest anRequest) {
        // Clearing first means a repeated response replaces the earlier lines instead of adding to
        // them.
        linesArray.clear();
        final LineDetailResponseHandler handler = new LineDetailResponseHandler(linesArray);

        byte[] content = HttpRequest.readStreamToArray(anRequest.getInputStream());

        HttpRequest.parseXmlResponse(content, handler);

        if (listener != null) {
            listener.onResponseReceived(this);
        }

    }


    @Override
    public void onContentUpdate(Object aThing, Object aWhat) {
        if (listener != null) {
            listener.onContentUpdate(this);
        }
    }


    @Override
    public void start() {
        String url = this.generateUrl();

        HttpRequest.request(url, false, this);

    }


    public ArrayList<Line> getLines() {
        synchronized (this.linesArray) {
            return linesArray;
        }
    }
}
