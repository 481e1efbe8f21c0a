/*
 * Pairs the storage entries of a response with its error entries. Either list stays null when the
 * no-arg constructor is used and nothing fills it. The public constructor stores the given lists
 * as they are, and toString prints them through their elements' own toString.
 */
package de.rendavia.mticket.model.storage;

import java.util.List;

public class StorageResponse
{
    private List<Storage> storage;
    private List<StorageError> errors;

    StorageResponse()
    {
    }

    public StorageResponse( final List<Storage> storage, final List<StorageError> errors )
    {
        this.errors = errors;
        this.storage = storage;
    }

    public List<StorageError> getErrors()
    {
        return errors;
    }

    public void setErrors( List<StorageError> errors )
    {
        this.errors = errors;
    }

    public List<Storage> getStorage()
    {
        return storage;
    }

    public void setStorage( List<Storage> storage )
    {
        this.storage = storage;
    }

    @Override
    public String toString()
    {
        return "StorageResponse{" +
                "storage=" + storage +
                ", errors=" + errors +
                '}';
    }
}
