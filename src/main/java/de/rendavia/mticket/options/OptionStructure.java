/*
 * Top-level options container mapped by Gson. It holds vu, instance and language strings plus the
 * list of option groups, under the serialized names given on each field. The groups can be
 * replaced as a whole or appended one at a time or in bulk.
 */
package de.rendavia.mticket.options;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Contains a list of {@link OptionGroup}. This is a wrapper to have groups on the root level.
 */
public class OptionStructure {
    @SerializedName("vu")
    private String vu;

    @SerializedName("instance")
    private String instance;

    @SerializedName("language")
    private String language;

    /**
     * Starts as an empty mutable list. If the JSON holds an explicit "groups": null, Gson stores
     * null here. The add methods need a non-null list that accepts additions.
     */
    @SerializedName("groups")
    private List<OptionGroup> groups = new ArrayList<>();

    public void setVU(String vu) {
        this.vu = vu;
    }

    public String getVU() {
        return vu;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }

    public String getInstance() {
        return instance;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }

    public List<OptionGroup> getOptionGroups() {
        return groups;
    }

    public void replaceOptionGroups(final List<OptionGroup> groups) {
        // Keeps the caller's list by reference, without copying it. Later changes the caller makes
        // show up here, and an unmodifiable list would make addOptionGroup fail.
        this.groups = groups;
    }

    public void addOptionGroup(final OptionGroup supportGroup) {
        groups.add(supportGroup);
    }

    public void addAllOptionGroups(final Collection<OptionGroup> supportGroups) {
        groups.addAll(supportGroups);
    }

    @Override
    public String toString() {
        return "OptionStructure{" +
                "vu='" + vu + '\'' +
                ", instance='" + instance + '\'' +
                ", language='" + language + '\'' +
                ", groups=" + groups +
                '}';
    }

}
