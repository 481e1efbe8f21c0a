/*
 * Builds a paged tour-search URL from the active profile's base URL and optional filters, sends
 * it, parses the JSON reply into Tour objects and reports the outcome to a listener. Call
 * applyFilter before start so that generateUrl sees the filters. start(pageIndex) marks the
 * request active and passes the URL to HttpRequest.request with this object as callback, and
 * onResponseReceived or onAborted clears the flag again. The tours list is shared state: each
 * response clears and refills it, so getTours shows only the latest page. After a successful
 * parse, a configured tracking URL pattern triggers an extra GET that reports the received tour
 * ids.
 */
package com.ixvatro.efa.http.outdooractive;

import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.outdooractive.Category;
import com.ixvatro.efa.basic.outdooractive.Region;
import com.ixvatro.efa.basic.outdooractive.Tour;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OutdoorActiveToursRequest extends HttpPostRequest implements IHttpListener {

    /**
     * -1 means no limit, and generateUrl then leaves the parameter out; any other value is
     * multiplied by 1000 for maxLength, so 5 becomes maxLength=5000.
     */
    private int maxDistanceFilter = -1;
    private int maxRiseFilter = -1;
    /**
     * applyFilter may set this to null; generateUrl treats null the same as an empty list and
     * sends no category parameter.
     */
    private ArrayList<Category> categoriesFilter = new ArrayList<>();
    private ArrayList<Region> regionsFilter = new ArrayList<>();
    /**
     * Sent as pageItems with every page request.
     */
    private int pageSize;
    /**
     * getTours returns this same list instance, so a caller holding it sees it cleared and
     * refilled when the next response arrives.
     */
    private ArrayList<Tour> tours = new ArrayList<>();
    private final IHttpListener listener;
    private static final String LOG_TAG = "OutdoorActiveToursRequest";


    /**
     * @param listener IHttpListener will be invoked with onResponseReceived
     * @param pageSize Number of Tours per Result
     */
    public OutdoorActiveToursRequest(IHttpListener listener, int pageSize) {
        this.pageSize = pageSize;
        this.listener = listener;
    }

    /**
     * Example: distance 5, rise -1, category ids 3 and 7, no regions gives
     * "...json?maxLength=5000&category=3,7&" before trimming, then
     * "...json?maxLength=5000&category=3,7&pageItems=20&pageIndex=2" for page size 20 and page 2.
     */
    public String generateUrl(int pageIndex) {

        String activeEfaKey = ProfileManager.getInstance().getActiveEfaKey();
        String baseUrl = AppConfig.getInstance().EfaConfigs.get(activeEfaKey).OutdoorActive_BaseUrl;
        String url = baseUrl + "/rrp.comm.outdooractive-tours.json?";


        // apply filter, if set
        if (this.maxDistanceFilter != -1)
            url += "maxLength=" + (this.maxDistanceFilter * 1000) + "&";

        if (this.maxRiseFilter != -1)
            url += "maxAscent=" + this.maxRiseFilter + "&";

        String categories = "";
        if (this.categoriesFilter != null && this.categoriesFilter.size() != 0) {
            categories += "category=";
            for (Category category : this.categoriesFilter) {
                // indexOf gives the first position of an equal element, so a comma goes before
                // every id except the first, giving "3,7" rather than ",3,7".
                if (this.categoriesFilter.indexOf(category) != 0) // only add the comma separator, if multiple categories are chosen
                    categories += ",";
                categories += category.getId();
            }
            url += categories + "&";
        }

        String regions = "";
        if (this.regionsFilter != null && this.regionsFilter.size() != 0) {
            regions += "region=";
            for (Region region : this.regionsFilter) {
                if (this.regionsFilter.indexOf(region) != 0) // only add the comma separator, if multiple regions are chosen
                    regions += ",";
                regions += region.getId();
            }
            // Regions are appended without a trailing "&"; the trim below only matters when an
            // earlier filter was the last one added.
            url += regions;
        }

        // remove the last &
        if (url.charAt(url.length()-1) == '&')
            url = url.substring(0, url.length()-1);

        url += "&pageItems=" + this.pageSize;

        url += "&pageIndex=" + pageIndex;

        return url;
    }

    public ArrayList<Tour> getTours() {
        return this.tours;
    }

    @Override
    public void onContentUpdate(HttpRequest source) {

    }

    @Override
    public void onAborted(HttpRequest source) {
        // Also reached from the JSON failure path in onResponseReceived with this request as
        // source; the listener is told before the active flag is cleared.
        Log.w(LOG_TAG, "onAborted: " + source.getReturnCode());
        if (listener != null) {
            listener.onAborted(source);
        }
        setActive(false);
    }

    @Override
    public void onResponseReceived(HttpRequest source) {
        InputStream responseStream = source.getInputStream();
        // The whole body is read into memory, and new String uses the platform default charset to
        // decode it.
        byte[] response = HttpRequest.readStreamToArray(responseStream);

        String jsonString = new String(response);

        // convert from JSON to objects

        tours.clear();

        try {
            JSONObject tempOutdoorActiveResponse = new JSONObject(jsonString);

            // without items no tour was found, or the response has an error
            if (tempOutdoorActiveResponse.has("items")) {

                JSONArray items = tempOutdoorActiveResponse.getJSONArray("items");

                // loop through all elements in items, and add one by one a tour
                for (int i = 0; i < items.length(); i++) {
                    // Each item must be a JSON object; the cast is not guarded.
                    JSONObject jsonTour = (JSONObject) items.get(i);
                    Tour tempTour = new Tour();



                    /*
                    Fill new object with data           */

                    if (jsonTour.has("id") && !jsonTour.isNull("id")) {
                        String id = jsonTour.optString("id", "");
                        tempTour.setId(id);
                    }

                    if (jsonTour.has("_id") && !jsonTour.isNull("_id")) {
                        String _id = jsonTour.optString("_id", "");
                        tempTour.set_id(_id);
                    }

                    if (jsonTour.has("title") && !jsonTour.isNull("title")) {
                        String title = jsonTour.optString("title", "");
                        tempTour.setTitle(title);
                    }

                    if (jsonTour.has("duration") && !jsonTour.isNull("duration")) {
                        int duration = jsonTour.optInt("duration", -1);
                        tempTour.setDuration(duration);
                    }

                    if (jsonTour.has("length") && !jsonTour.isNull("length")) {
                        int length = jsonTour.optInt("length", -1);
                        tempTour.setLength(length);
                    }

                    // Only the first image's id is kept; an empty array leaves the primary image
                    // unset, and a non-array value makes getJSONArray throw and fails the whole
                    // response.
                    if (jsonTour.has("primaryImage") && !jsonTour.isNull("primaryImage")) {

                        JSONArray primaryImages = jsonTour.getJSONArray("primaryImage");

                        if (primaryImages.length() != 0) {

                            JSONObject primaryImagesObject = primaryImages.getJSONObject(0);


                            if (primaryImagesObject.has("id") && !primaryImagesObject.isNull("id")) {
                                String imageId = primaryImagesObject.optString("id", "");
                                tempTour.setPrimaryImageId(imageId);
                            }

                        }

                    }

                    // Rating sub-scores follow the same rule: missing or null keys leave the Tour
                    // default, unconvertible values become -1.
                    if (jsonTour.has("rating") && !jsonTour.isNull("rating")) {
                        JSONObject ratings = jsonTour.getJSONObject("rating");

                        if (ratings.has("difficulty") && !ratings.isNull("difficulty")) {
                            int difficulty = ratings.optInt("difficulty", -1);
                            tempTour.setDifficulty(difficulty);
                        }

                        if (ratings.has("technique") && !ratings.isNull("technique")) {
                            int technique = ratings.optInt("technique", -1);
                            tempTour.setTechnique(technique);
                        }

                        if (ratings.has("qualityOfExperience") && !ratings.isNull("qualityOfExperience")) {
                            int qualityOfExperience = ratings.optInt("qualityOfExperience", -1);
                            tempTour.setQualityOfExperience(qualityOfExperience);
                        }

                        if (ratings.has("landscape") && !ratings.isNull("landscape")) {
                            int landscape = ratings.optInt("landscape", -1);
                            tempTour.setLandscape(landscape);
                        }

                        if (ratings.has("condition") && !ratings.isNull("condition")) {
                            int condition = ratings.optInt("condition", -1);
                            tempTour.setCondition(condition);
                        }


                    }

                    // Elevation values use the same present-and-not-null check with -1 for
                    // unconvertible numbers.
                    if (jsonTour.has("elevation") && !jsonTour.isNull("elevation")) {
                        JSONObject elevation = jsonTour.getJSONObject("elevation");

                        if (elevation.has("maxAltitude") && !elevation.isNull("maxAltitude")) {
                            int maxAltitude = elevation.optInt("maxAltitude", -1);
                            tempTour.setMaxAltitude(maxAltitude);
                        }

                        if (elevation.has("ascent") && !elevation.isNull("ascent")) {
                            int ascent = elevation.optInt("ascent", -1);
                            tempTour.setAscent(ascent);
                        }

                        if (elevation.has("descent") && !elevation.isNull("descent")) {
                            int descent = elevation.optInt("descent", -1);
                            tempTour.setDescent(descent);
                        }

                        if (elevation.has("minAltitude") && !elevation.isNull("minAltitude")) {
                            int minAltitude = elevation.optInt("minAltitude", -1);
                            tempTour.setMinAltitude(minAltitude);
                        }
                    }

                    /*
                    meta in JSON
                    */

                    if (jsonTour.has("meta") && !jsonTour.isNull("meta")) {
                        // meta.source supplies the source name, URL and logo image id, and
                        // meta.author the author; each nested object is read only if present and
                        // not null.
                        JSONObject meta = jsonTour.getJSONObject("meta");

                        if (meta.has("source") && !meta.isNull("source")) {
                            JSONObject metaSource = meta.getJSONObject("source");

                            if (metaSource.has("name") && !metaSource.isNull("name")) {
                                tempTour.setSourceName(metaSource.getString("name"));
                            }

                            if (metaSource.has("url") && !metaSource.isNull("url")) {
                                tempTour.setSourceUrl(metaSource.getString("url"));
                            }

                            if (metaSource.has("logo") && !metaSource.isNull("logo")) {
                                JSONObject logo = metaSource.getJSONObject("logo");

                                if (logo.has("id") && !logo.isNull("id")) {
                                    tempTour.setSourceLogoImageId(logo.getString("id"));
                                }

                            }

                        }

                        if (meta.has("author") && !meta.isNull("author")) {
                            tempTour.setAuthor(meta.getString("author"));
                        }


                    }

                    // A tour is added even when none of its fields matched, so the list length
                    // always equals the items length on success.
                    tours.add(tempTour);
                }
            }

        } catch (JSONException e) {
            // A parse failure reports an abort with this request as source and returns before the
            // listener's onResponseReceived and the tracking call.
            onAborted(this);
            e.printStackTrace();
            return;
        }

        // The listener runs while this request is still marked active; setActive(false) only
        // happens after tracking.
        if (listener != null)
            listener.onResponseReceived(this);

        if (AppConfig.getInstance().OutdoorActive_Tracking_Url_Pattern != null) {
            // some tracking is needed. a pattern is defined in the Config file

            // replace all wildcards that can be filled automatically
            String urlPattern = AppConfig.getInstance().OutdoorActive_Tracking_Url_Pattern;
            // Placeholders: <CONTEXT> becomes "teaser", <IDS> the tour ids joined by commas in
            // list order (empty when no tours), <KEY> the configured API key.
            if (urlPattern.contains("<CONTEXT>"))
                urlPattern = urlPattern.replace("<CONTEXT>", "teaser");

            if (urlPattern.contains("<IDS>")) {
                String ids = "";

                for (Tour tour : tours) {
                    // Same first-element check as in generateUrl: tours "a" and "b" give "a,b".
                    if (tours.indexOf(tour) != 0) // if not the first, a comma will be added
                        ids += ",";

                    ids += tour.getId();
                }

                urlPattern = urlPattern.replace("<IDS>", ids);
            }

            if (urlPattern.contains("<KEY>"))
                urlPattern = urlPattern.replace("<KEY>", AppConfig.getInstance().OutdoorActive_API_KEY);


            // The tracking GET is started without a listener here, so its outcome does not affect
            // this request or its listener.
            HttpGetRequest requestWithoutHandling = new HttpGetRequest();
            requestWithoutHandling.setBaseUrl(urlPattern);
            requestWithoutHandling.start();
        }
        setActive(false);
    }

    /**
     * The lists are stored by reference, so later changes to them by the caller show up in the
     * next generateUrl; pass -1 or null to disable a filter.
     */
    public void applyFilter(int maxDistanceFilter, int maxRiseFilter, ArrayList<Category> categoriesFilter, ArrayList<Region> regionsFilter) {
        this.maxDistanceFilter = maxDistanceFilter;
        this.maxRiseFilter = maxRiseFilter;
        this.categoriesFilter = categoriesFilter;
        this.regionsFilter = regionsFilter;
    }

    @Override
    public void start() {
        // The no-argument start always fetches the first page, index 0.
        start(0);
    }

    /**
     * The URL is built before the request is marked active, so filters must already be applied.
     */
    public void start(int pageIndex) {
        String url = generateUrl(pageIndex);
        setActive(true);
        HttpRequest.request(url, false, this);
    }
}
