/*
 * Checked exception whose message tells why a storage name, key or value was rejected.
 */
package de.rendavia.mticket.model.storage;

public class StorageValidatorException extends Exception
{
    public StorageValidatorException( String message )
    {
        super( message );
    }
}
