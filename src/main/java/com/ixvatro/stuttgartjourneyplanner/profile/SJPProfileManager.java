/*
 * Profile manager that adds storage for favourites with line flags and an arrival flag, forwarding
 * each such call to a file helper. The helper is created only when persistent is true, so the
 * favourite methods expect a persistent instance. A shared instance is created on the first
 * getInstance call that takes a context.
 */
package com.ixvatro.stuttgartjourneyplanner.profile;

import android.content.Context;

import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.HashMap;

public class SJPProfileManager extends ProfileManager {
    private static SJPProfileManager instance;
    private SJPProfileFileHelper profileHelper = null;

    public SJPProfileManager(Context context, boolean persistent) {
        super(context, persistent);

        if (persistent) {
            this.profileHelper = new SJPProfileFileHelper(context, "profile");
            this.profileHelper.prepare();
        }
    }

    /*
    Returns the shared instance if one exists, otherwise a new non-persistent
    instance that is not stored as the shared one.
     */
    public static SJPProfileManager getInstance() {
        if (instance != null) {
            return instance;
        }
        return new SJPProfileManager(null, false);
    }

    /**
     * Only the first call's persistent flag counts. Later calls reuse the shared instance and only
     * fill in its context when it is null.
     */
    public static SJPProfileManager getInstance(Context context, boolean persistent) {
        if (instance == null) {
            instance = new SJPProfileManager(context, persistent);
        }

        if (instance.context == null) {
            instance.context = context;
        }

        return instance;
    }

    public static SJPProfileManager getInstance(Context context) {
        // Defaults to a persistent instance.
        return getInstance(context, true);
    }

    public void updateFavoriteOdvWithAdditionalInformation(Odv odv, String customName, HashMap<Line, Boolean> lines, boolean isArrival) {
        // Odvs tagged DONT_SAVE_IN_PROFILE are skipped without notice. Otherwise customName
        // becomes the label and the favourite is inserted or replaced.
        if (!odv.getTags().contains("DONT_SAVE_IN_PROFILE")) {
            SJPFavoriteOdv curOdv = new SJPFavoriteOdv(odv, lines, isArrival);
            curOdv.setLabel(customName);
            profileHelper.insertOrUpdateFavoriteOdvWithAdditionalInformation(curOdv);
        }
    }

    public void removeFavoriteOdvWithAdditionalInformation(SJPFavoriteOdv odv) {
        profileHelper.removeFavoriteOdvWithAdditionalInformation(odv);
    }

    public ArrayList<SJPFavoriteOdv> getFavoriteOdvsWithAdditionalInformation() {
        return profileHelper.getFavoriteOdvsWithAdditionalInformation();
    }

    @Override
    public void init() {

    }
}
