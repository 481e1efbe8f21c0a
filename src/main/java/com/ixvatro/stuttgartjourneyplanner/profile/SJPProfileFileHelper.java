/*
 * Stores each favourite as two XML files sharing one timestamp name. The base favourite goes in
 * the inherited favourites directory and its extra data in a separate additional-information
 * directory. prepare must run before any other call, because it sets that directory. Saving
 * deletes the file containsInDir finds in each directory and writes new ones. Removal deletes the
 * base file and the extra file with the same name. Loading reads the base files in sorted order
 * and attaches extra data whose file name matches.
 */
package com.ixvatro.stuttgartjourneyplanner.profile;

import android.content.Context;

import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.profile.ProfileFileHelper;

import java.io.File;
import java.util.ArrayList;

public class SJPProfileFileHelper extends ProfileFileHelper {
    private File odvFavouritesAdditionalInformationDir;

    private SJPEFAXmlSerializer sjpEfaXmlSerializer = new SJPEFAXmlSerializer();

    public SJPProfileFileHelper(Context context, String profileName) {
        super(context, profileName);
    }

    public void insertOrUpdateFavoriteOdvWithAdditionalInformation(SJPFavoriteOdv curFavoriteOdv) {
        // One timestamp name serves both files, so loading and removal can pair them by name
        // alone.
        String favoriteFileName = System.currentTimeMillis() + ".xml";

        File fav = containsInDir(curFavoriteOdv, odvFavoritesDir);

        if (fav != null) {
            fav.delete();
        }

        fav = new File(odvFavoritesDir, favoriteFileName);

        XmlElement favXml = sjpEfaXmlSerializer.toXml(curFavoriteOdv, "favorite");

        writeToFile(favXml, fav);
        fav = containsInDir(curFavoriteOdv, odvFavouritesAdditionalInformationDir);
        if (fav != null) {
            fav.delete();
        }

        fav = new File(odvFavouritesAdditionalInformationDir, favoriteFileName);

        XmlElement favAdditionalXml = sjpEfaXmlSerializer.toXml(curFavoriteOdv.additionalInformation);

        writeToFile(favAdditionalXml, fav);
    }

    public void removeFavoriteOdvWithAdditionalInformation(SJPFavoriteOdv curFavoriteOdv) {
        File fav = containsInDir(curFavoriteOdv, odvFavoritesDir);

        if (fav != null && fav.exists()) {
            fav.delete();

            // Pairing is by file name. The extra file is deleted only when a base file was found.
            File additionalWithSameName = new File(odvFavouritesAdditionalInformationDir, fav.getName());

            if (additionalWithSameName.exists()) {
                additionalWithSameName.delete();
            }
        }
    }

    @Override
    public void prepare() {
        super.prepare();

        // baseDir comes from the parent's prepare, so super.prepare must run first.
        odvFavouritesAdditionalInformationDir = new File(baseDir, "odv_favorites_additional_information");

        if (!odvFavouritesAdditionalInformationDir.exists()) {
            odvFavouritesAdditionalInformationDir.mkdirs();
        }
    }

    public ArrayList<SJPFavoriteOdv> getFavoriteOdvsWithAdditionalInformation() {
        ArrayList<SJPFavoriteOdv> result = new ArrayList<SJPFavoriteOdv>();
        ArrayList<String> favFileNames = super.getFilenamesSorted(odvFavoritesDir);

        for (String curFavFileName : favFileNames) {
            SJPFavoriteOdv curFavoriteOdv = new SJPFavoriteOdv();
            XmlElement curElement = readXmlElement(new File(odvFavoritesDir, curFavFileName));
            sjpEfaXmlSerializer.fromXml(curElement, curFavoriteOdv);
            // Every loaded favourite is marked pinned.
            curFavoriteOdv.setPinned(true);

            // The extra directory is listed again for each favourite. A favourite with no
            // same-named extra file keeps the empty holder from the default constructor.
            ArrayList<String> favAdditionalFileNames = super.getFilenamesSorted(odvFavouritesAdditionalInformationDir);

            if (favAdditionalFileNames.contains(curFavFileName)) {
                XmlElement additionalInformationElement = readXmlElement(new File(odvFavouritesAdditionalInformationDir, curFavFileName));
                sjpEfaXmlSerializer.fromXml(additionalInformationElement, curFavoriteOdv.additionalInformation);
            }

            result.add(curFavoriteOdv);
        }

        return result;
    }
}
