/*
 * Each method returns at once and answers later through its callback: a value or throwable for
 * reads, saved or rejected values for saves, a count or status for deletes.
 */
package de.rendavia.mticket.peer.storage;

import de.rendavia.mticket.model.storage.Storage;
import de.rendavia.mticket.model.storage.StorageItem;

import java.util.List;

/**
 * Callback access to the customer storages for the library's Java entry points.
 */
public interface StorageRepositoryWrapper {

    void get(String storageName, GetStorageCallback<Storage> callback);

    void getItem(String storageName, String key, GetStorageCallback<StorageItem> callback);

    void save(String storageName, List<StorageItem> items, SaveStorageCallback<List<StorageItem>> callback);

    void saveItem(String storageName, StorageItem item, SaveStorageCallback<StorageItem> callback);

    void delete(String storageName, String key, DeleteStorageCallback callback);
}
