package de.rendavia.mticket.model.storage;

import java.util.regex.Pattern;

public class StorageValidator
{

    private StorageValidator()
    {

    }

    /**
     * Validation method for the input name of the storage.
     *
     * @param name - Name that should be validated
     * @throws StorageValidatorException - exception on absence of matching
     */
    static public void validateStorageName( String name ) throws StorageValidatorException
    {
        // Lowercase letter runs joined by single underscores: "ticket_data" passes; "_abc",
        // "ab__cd" and "abc1" fail. Length 3 to 50 is checked separately.
        final Pattern namePattern = Pattern.compile( "^[a-z]+(_[a-z]+)*$" );
        // A null name throws NullPointerException here, not StorageValidatorException.
        if ( name.length() < 3 || name.length() > 50 || !namePattern.matcher( name ).matches() )
        {
            throw new StorageValidatorException(
                    "The Storage name has a minimum length of 3 characters and a maximum length of 50 characters. " +
                            "The name has to match the following pattern: " + namePattern.pattern() );
        }
    }

    /**
     * Validation method for the input key of the storage.
     *
     * @param key - Key that should be validated
     * @throws StorageValidatorException - exception on absence of matching
     */
    static public void validateStorageKey( String key ) throws StorageValidatorException
    {
        // Lowercase letters and digits, with one or more underscores or hyphens only between runs:
        // "a1-_b2" passes, "-abc" and "abc_" fail.
        final Pattern keyPattern = Pattern.compile( "^[a-z0-9]+(?:[_-]+[a-z0-9]+)*$" );
        if ( key.length() < 3 || key.length() > 50 || !keyPattern.matcher( key ).matches() )
        {
            throw new StorageValidatorException(
                    "The Storage key has a minimum length of 3 characters and a maximum length of 50 characters." +
                            "The key has to match the following pattern: " + keyPattern.pattern() );
        }
    }

    /**
     * Validation method for the input value of the storage.
     *
     * @param value - Value that should be validated
     * @throws StorageValidatorException - exception on absence of matching
     */
    static public void validateStorageValue( String value ) throws StorageValidatorException
    {
        // length() counts UTF-16 chars, so the limit is 1024 chars, not bytes; a null value throws
        // NullPointerException.
        if ( value.length() > 1024 )
        {
            throw new StorageValidatorException(
                    "The value has a maximum length of 1024 characters. The provided value is " + value.length() + " long." );
        }
    }

}
