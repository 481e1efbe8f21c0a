/*
 * Keeps one process-wide lookup from date strings to day types, filled from a semicolon-separated
 * calendar file fetched over HTTP from a configured URL. downloadAndLoadCalendarFile writes the
 * response to app-private storage and then parses that file into the map. getDateType only reads
 * the map, so lookups made before loading, or after a failed load, fall back to REGULAR. The
 * single instance keeps the context it was first created with.
 */
package com.ixvatro.efa.mentzticketing;

import android.content.Context;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MentzTicketingDateTypeHelper {
    private final String LOG_TAG="MentzTicketingDateTypeHelper";
    /**
     * Filled only by loadCalendarFile and never cleared, so a later load adds or overwrites
     * entries rather than replacing the whole set.
     */
    private Map<String,MentzTicketingDateType> dateTypeMap = new HashMap<String,MentzTicketingDateType>();
    private Context context;
    /**
     * Produces the text form the file's first column must use: a four-digit year, two-digit month
     * and two-digit day joined by hyphens. Keys written in any other form never match.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Set only after an HTTP 200 download, so a failed attempt lets the next call try again.
     */
    private boolean isDownloaded=false;
    private static MentzTicketingDateTypeHelper instance=null;

    private MentzTicketingDateTypeHelper(Context context) {
        this.context=context;
    }

    /**
     * Creates the instance on first use; the context passed on later calls is ignored.
     */
    public static MentzTicketingDateTypeHelper getInstance(Context context) {
        if (instance==null) {
            instance=new MentzTicketingDateTypeHelper(context);
        }
        return instance;
    }

    /**
     * downloads the efacalendar file, saves it locally and loads it
     */
    public void downloadAndLoadCalendarFile() {
        // Without a configured URL neither the download nor the load runs, so the map stays as it
        // is.
        if ( AppConfig.getInstance().MentzTicketing_EfaCalendarUrl == null) {
            return;
        }
        if ( isDownloaded == false ) {
            int responseCode=0;
            try {
                MDVLogger.d(LOG_TAG,"Downloading efacalendar file");
                HttpURLConnection conn = (HttpURLConnection) new URL(AppConfig.getInstance().MentzTicketing_EfaCalendarUrl).openConnection();
                conn.setRequestMethod("GET");
                conn.connect();
                responseCode = conn.getResponseCode();
                if(responseCode == HttpURLConnection.HTTP_OK){
                    InputStream in = conn.getInputStream();
                    FileOutputStream outStream = null;
                    try {
                        outStream = context.openFileOutput("efadatetypecalendar.csv", Context.MODE_PRIVATE);
                        byte[] buffer = new byte[1024];
                        int len1 = 0;
                        // Copies the body in 1024-byte chunks into the private file, replacing any
                        // earlier copy because the file is not opened for appending.
                        while ((len1 = in.read(buffer)) > 0) {
                            outStream.write(buffer, 0, len1);
                        }
                    } finally {
                        // The nested finally closes the input stream and disconnects even when
                        // closing the output stream throws.
                        try {
                            if (outStream != null) {
                                outStream.close();
                            }
                        } finally {
                            in.close();
                            conn.disconnect();
                        }
                    }
                    MDVLogger.d(LOG_TAG,"efacalendar file downloaded");
                    isDownloaded=true;
                } else {
                    MDVLogger.w(LOG_TAG,"efacalendar file download error. ReturnCode=" + responseCode);
                }
            } catch (Exception e) {
                MDVLogger.w(LOG_TAG,"efacalendar file download error. ReturnCode=" + responseCode,e);
            }
            // Runs whether or not the download succeeded, so a file saved by an earlier successful
            // run is still parsed when the network fails.
            loadCalendarFile();
        } else {
            MDVLogger.d(LOG_TAG,"efacalendar file already downloaded and loaded");

        }
    }

    /**
     * loads the local efacalendar file into a hashmap
     */
    private void loadCalendarFile() {
        MDVLogger.d(LOG_TAG,"load efacalendar file");
        File calendarFile = new File(context.getFilesDir(), "efadatetypecalendar.csv");
        if (!calendarFile.exists()) {
            return;
        }
        FileInputStream fileInputStream = null;
        DataInputStream dataInputStream = null;
        BufferedReader reader = null;
        try {
            fileInputStream = new FileInputStream(calendarFile);
            dataInputStream = new DataInputStream(fileInputStream);
            reader = new BufferedReader(new InputStreamReader(dataInputStream, "UTF-8"));
            String line;
            // Each line is read as key;code, where code 1, 2 or 3 selects REGULAR, SATURDAY or
            // SUNDAY_OR_HOLIDAY, so a line ending in ;2 maps its key to SATURDAY. Other codes are
            // skipped. A line with no semicolon makes parts[1] throw, which ends the loop through
            // the catch below.
            while ((line=reader.readLine()) != null) {
                String[] parts = line.split(";");
                MentzTicketingDateType dateType=null;
                switch (parts[1]) {
                    case "1":
                        dateType=MentzTicketingDateType.REGULAR;
                        break;
                    case "2":
                        dateType=MentzTicketingDateType.SATURDAY;
                        break;
                    case "3":
                        dateType=MentzTicketingDateType.SUNDAY_OR_HOLIDAY;
                        break;
                }
                // Dropping unknown codes here keeps null values out of the map, which getDateType
                // relies on when it calls toString on the result.
                if ( dateType != null) {
                    dateTypeMap.put(parts[0],dateType);
                }
            }
            MDVLogger.d(LOG_TAG,"efacalendar file loaded");
        } catch (Exception e) {
            // a broken or unreadable file keeps the entries loaded so far
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {}
            }
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (IOException e) {}
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {}
            }
        }
    }


    /**
     * returns the datetype for the given dateKey
     *
     * @param dateKey the date as string
     * @return the datetype, REGULAR if none is known
     */
    public MentzTicketingDateType getDateType(String dateKey) {
        MentzTicketingDateType dateType = MentzTicketingDateType.REGULAR;
        // A null key, which the Date overload passes when formatting fails, skips the map and
        // yields the default.
        if (dateKey != null && dateTypeMap.containsKey(dateKey)) {
            dateType = dateTypeMap.get(dateKey);
            MDVLogger.d(LOG_TAG,"datetype for " + dateKey + "=" + dateType.toString());
        } else {
            MDVLogger.d(LOG_TAG, "no datetype for " + dateKey + ". returning " + dateType.toString());
        }
        return dateType;
    }

    /**
     * returns the datetype for the given date
     *
     * @param date the date
     * @return the datetype, REGULAR if none is known
     */
    public MentzTicketingDateType getDateType(Date date){
        String dateKey=null;
        try {
            // Formatting a null date throws, leaving dateKey null so the lookup returns REGULAR.
            dateKey=dateFormat.format(date);
        } catch (Exception e) {
        }
        return getDateType(dateKey);
    }

    public enum MentzTicketingDateType {
        REGULAR,
        SATURDAY,
        SUNDAY_OR_HOLIDAY
    }

}
