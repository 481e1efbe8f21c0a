package de.rendavia.mticket.options;

import android.content.res.Resources;

import com.google.gson.annotations.SerializedName;

import de.rendavia.mticket.helper.ResourceUtils;
import de.rendavia.mticket.options.items.BaseOptionItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * OptionGroup contains the name and the items.
 */
public class OptionGroup {
    private static final String TAG = "OptionGroup";

    /**
     * Filled by Gson. Explicit JSON nulls can leave items null or holding null entries, which
     * getItems cleans up.
     */
    @SerializedName("name")
    private String name;

    @SerializedName("items")
    private List<BaseOptionItem> items = new ArrayList<>();

    /**
     * Transient, so Gson neither reads nor writes these.
     */
    private transient CharSequence mtResolvedName;
    private transient boolean mtItemsSanitized = false;

    public OptionGroup() {}

    /**
     * Until this runs, getName returns the raw name.
     */
    public void resolveName(final Resources resources) {
        mtResolvedName = ResourceUtils.resolveStringOrCopy(resources, name);
    }

    /**
     * Sets the name of the group.
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * Gets the raw name of the group. Do not use unless you have a good reason not to do so.
     */
    public String name() {
        return name;
    }

    /**
     * Gets the name of the group. May be a SpannedString with annotations resolved from
     * the referenced string resource.
     */
    public CharSequence getName() {
        return mtResolvedName == null ? name : mtResolvedName;
    }

    /**
     * Gets the items of the group, with null entries removed.
     */
    public List<BaseOptionItem> getItems() {
        // Sanitizes on the first call only. A null list becomes an immutable empty list, so adding
        // to it throws. removeIf needs a mutable list.
        List<BaseOptionItem> loc = items;
        if (!mtItemsSanitized) {
            if (loc == null) {
                loc = Collections.emptyList();
                items = loc;
            } else {
                loc.removeIf(Objects::isNull);
            }
            mtItemsSanitized = true;
        }
        return loc;
    }

    /**
     * Sets the items of the group.
     */
    public void setItems(final List<BaseOptionItem> items) {
        // Marks the list as sanitized, so it is returned unchanged, including any null entries.
        this.items = items;
        this.mtItemsSanitized = true;
    }

    /**
     * Compares the raw name and items, not the resolved name. hashCode uses the same two fields.
     */
    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (other instanceof OptionGroup) {
            OptionGroup otherAsOptionGroup = (OptionGroup) other;
            return Objects.equals(name, otherAsOptionGroup.name) &&
                    Objects.equals(items, otherAsOptionGroup.items);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (items != null ? items.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Calls getItems, so printing can sanitize the list as a side effect.
        return "OptionGroup{" +
                "header=" + name +
                " items=" + getItems() +
                '}';
    }

}
