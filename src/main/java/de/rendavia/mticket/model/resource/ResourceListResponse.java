package de.rendavia.mticket.model.resource;

import de.rendavia.mticket.model.BaseModel;

import java.util.List;

/**
 * Class for parsing a resource list response.
 */
public class ResourceListResponse extends BaseModel {

    /**
     * List of resources.
     */
    private List<Resource> resources;

    /**
     * Hash of the complete resources list.
     */
    private String hash;

    public List<Resource> getResources() {
        return resources;
    }

    /**
     * Hash of the whole list, separate from each resource's own hash.
     */
    public String getHash() {
        return hash;
    }
}
