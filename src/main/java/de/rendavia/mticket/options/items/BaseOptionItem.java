package de.rendavia.mticket.options.items;

import android.content.Context;
import android.content.res.Resources;

import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.helper.ResourceUtils;
import de.rendavia.mticket.options.InfoOptionFragment;
import de.rendavia.mticket.session.MobileShopAuthType;

import java.util.Objects;

/**
 * OptionItem is the base object containing the general information of the option item
 */
public abstract class BaseOptionItem {

    /**
     * Filled from JSON. When a key is absent, icon stays "" and iconTint stays true.
     */
    protected String type;

    protected String requiredBackend;
    protected String icon = "";
    protected String text;
    protected String info;
    protected boolean iconTint = true;

    /**
     * Transient runtime state. These are set after parsing and never serialized.
     */
    private transient Context mContext;

    private transient InfoOptionFragment mFragment;
    private transient CharSequence mResolvedText;
    private transient CharSequence mResolvedInfo;

    /**
     * Will be called on one item of the group. This will be called in the Fragment so you can
     * start an activity or use anything there.
     */
    public abstract void onAction(InfoOptionFragment fragment);

    public void setOptionFragment(InfoOptionFragment fragment) {
        mFragment = fragment;
    }

    public InfoOptionFragment getOptionFragment() {
        return mFragment;
    }

    /**
     * The runtime class must match exactly, so items of different subclasses are never equal even
     * with the same fields.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;

        BaseOptionItem item = (BaseOptionItem) other;
        return Objects.equals(type, item.type) &&
                Objects.equals(text, item.text) &&
                Objects.equals(info,item.info) &&
                Objects.equals(icon, item.icon) &&
                Objects.equals(iconTint, item.iconTint) &&
                Objects.equals(requiredBackend, item.requiredBackend);
    }

    /**
     * Leaves out iconTint. This stays consistent with equals, since equal items still hash
     * equally.
     */
    @Override
    public int hashCode() {
        return Objects.hash(type, text, info, icon, requiredBackend);
    }

    /**
     * Sets the context to the Object.
     */
    public void setContext(final Context context) {
        mContext = context;
    }

    /**
     * Gets the current context of this Object.
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Gets the type of this OptionItem.
     */
    public String getType() {
        return type;
    }

    /**
     * Until this runs, getText and getInfo return the raw strings.
     */
    public void resolveTextAndInfo(Resources resources) {
        mResolvedText = ResourceUtils.resolveStringOrCopy(resources, text);
        mResolvedInfo = ResourceUtils.resolveStringOrCopy(resources, info);
    }

    public CharSequence getText() {
        return mResolvedText == null ? text : mResolvedText;
    }

    public CharSequence getInfo() {
        return mResolvedInfo == null ? info : mResolvedInfo;
    }

    /**
     * Gets the backendType which is required.
     */
    public String getRequiredBackend() {
        return requiredBackend;
    }

    /**
     * Sets the backendType which is required.
     */
    public void setRequiredBackend(final String requiredBackend) {
        this.requiredBackend = requiredBackend;
    }

    /**
     * Sets the icon to the item (if any icon available).
     */
    public void setIcon(final String icon) {
        this.icon = icon;
    }

    /**
     * Determines whether the icon should be tinted.
     */
    public boolean hasIconTint() {
        return iconTint;
    }

    /**
     * Gets the icon of this object (if any icon available).
     */
    public String getIcon() {
        return icon;
    }

    @Override
    public String toString() {
        return "BaseOptionItem{" +
                ", text=" + text +
                ", info=" + info +
                ", icon='" + icon + '\'' +
                '}';
    }

    /**
     * For a CheckBoxItem, you should return the current state of the checkbox.
     */
    public boolean getCheckboxState() {
        return false;
    }

    /**
     * Check if the licence is active for the item type specific backendType.
     */
    public abstract boolean isRequiredLicenceActive(Backend backend);

    /**
     * Is the given Item visible?
     */
    public boolean isVisible(MobileShopAuthType mobileShopAuthType) {

        return true;
    }

}
