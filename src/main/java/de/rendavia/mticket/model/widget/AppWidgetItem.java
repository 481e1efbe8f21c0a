/*
 * Represents one entry shown in an app widget: a product, a favorite or a personal topseller, with
 * display strings, a list position, a bit-flag state and a free-form data payload. fromCursor
 * builds an item from a database row. The caller decodes the stored object identifier by picking
 * the getter that matches the item. The payload is held either as a JsonObject or as its text
 * form, and each getter converts from the other form when first asked, then caches the result.
 */
package de.rendavia.mticket.model.widget;

import android.database.Cursor;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.model.BaseModel;
import de.rendavia.mticket.model.product.ProductIdentifier;

public class AppWidgetItem extends BaseModel {
    public static final int TYPE_PRODUCT = 1;
    public static final int TYPE_FAVORITE = 2;
    public static final int TYPE_PERSONAL_TOPSELLER = 3;

    private static final String TAG = AppWidgetItem.class.getSimpleName();

    private long mId;
    private int mPosition;
    private int mState;
    private int mType;

    private final String mObjectIdentifier;
    private String mPrice;
    private String mTitle;
    private String mSubtitle;

    /**
     * Only one of these two fields needs to be set. getDataJson and getDataString fill in the
     * missing form on first request and keep it, so later reads skip the conversion.
     */
    private JsonObject mDataJson;
    private String mDataString;

    public AppWidgetItem(long id, int position, int state, int type, String objectIdentifier, String price, String title, String subtitle) {
        mId = id;
        mPosition = position;
        mState = state;
        mType = type;
        mObjectIdentifier = objectIdentifier;
        mPrice = price;
        mTitle = title;
        mSubtitle = subtitle;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public int getPosition() {
        return mPosition;
    }

    public int getState() {
        return mState;
    }

    /**
     * State is a bit set, and this returns true if any bit of the argument is set. For example,
     * state 5 (binary 101) with flag 4 gives true and with flag 2 gives false; a mask of 6 gives
     * true because bit 4 matches.
     */
    public boolean hasStateFlag(int stateFlag) {
        return (mState & stateFlag) != 0;
    }

    public void addStateFlags(int stateFlags) {
        mState = mState | stateFlags;
    }

    /**
     * Clears only the given bits and keeps the rest; for example, state 7 with flag 2 removed
     * becomes 5.
     */
    public void removeStateFlags(int stateFlag) {
        mState = mState & ~stateFlag;
    }

    public int getType() {
        return mType;
    }

    public static AppWidgetItem fromCursor(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex("_ID"));
        int position = cursor.getInt(cursor.getColumnIndex("position"));
        int state = cursor.getInt(cursor.getColumnIndex("state"));
        int type = cursor.getInt(cursor.getColumnIndex("type"));
        String objectIdentifier = cursor.getString(cursor.getColumnIndex("object_identifier"));
        String price = cursor.getString(cursor.getColumnIndex("price"));
        String title = cursor.getString(cursor.getColumnIndex("title"));
        String subtitle = cursor.getString(cursor.getColumnIndex("subtitle"));
        String dataString = cursor.getString(cursor.getColumnIndex("data"));

        AppWidgetItem awi = new AppWidgetItem(id, position, state, type, objectIdentifier, price, title, subtitle);
        // The data column goes in as text, so it is parsed only if getDataJson is called later.
        awi.setDataString(dataString);

        return awi;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPrice() {
        return mPrice;
    }

    public void setPrice(String price) {
        mPrice = price;
    }

    /**
     * Treats the identifier as JSON text. The favorite and topseller getters below instead expect
     * a plain decimal number in the same field.
     */
    public ProductIdentifier getProductIdentifier() {
        return GsonUtils.getGson().fromJson(mObjectIdentifier, ProductIdentifier.class);
    }

    public long getFavoriteId() {
        // Long.parseLong throws NumberFormatException when the identifier is not a decimal number,
        // for example a JSON product identifier.
        return Long.parseLong(mObjectIdentifier);
    }

    public int getPersonalTopSellerId() {
        return Integer.parseInt(mObjectIdentifier);
    }

    public void setDataJson(JsonObject dataJson) {
        mDataJson = dataJson;
        mDataString = null;
    }

    public void setDataString(String dataString) {
        mDataJson = null;
        mDataString = dataString;
    }

    /**
     * Stores both forms exactly as given, without checking that they describe the same data.
     */
    public void setData(JsonObject dataJson, String dataString) {
        mDataJson = dataJson;
        mDataString = dataString;
    }

    public JsonObject getDataJson() {
        if (mDataJson == null && mDataString != null) {
            // Parses the text once and caches the object. JsonParser.parse throws on malformed
            // text, and the parsed value goes through GsonUtils.asObjectOrNull before it is kept.
            mDataJson = GsonUtils.asObjectOrNull(new JsonParser().parse(mDataString));
        }
        return mDataJson;
    }

    public String getDataString() {
        if (mDataString == null && !GsonUtils.isNull(mDataJson)) {
            // Serialises the cached object once and keeps the text, so repeated calls reuse the
            // same string.
            mDataString = mDataJson.toString();
        }
        return mDataString;
    }
}
