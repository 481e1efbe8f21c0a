/*
 * Holds one error entry of a storage response, parsed by Gson. The Expose annotations let a Gson
 * instance that excludes unannotated fields still include these four, and SerializedName fixes
 * each JSON key. data keeps the raw JSON object tree. Equality and hash code compare all four
 * fields by value.
 */
package de.rendavia.mticket.model.storage;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class StorageError
{
    @Expose
    @SerializedName("errorUid")
    private String errorUid;

    @Expose
    @SerializedName("errorCode")
    private String errorCode;

    /**
     * As an Object, ref receives whatever JSON value Gson finds, for example a Double for numbers
     * or a map for objects, and equals compares those forms.
     */
    @Expose
    @SerializedName("ref")
    private Object ref;

    @Expose
    @SerializedName("data")
    private JsonObject data;

    public StorageError()
    {
    }

    public StorageError( final String errorUid, final String errorCode, final Object ref,
                         final JsonObject data )
    {
        this.errorUid = errorUid;
        this.errorCode = errorCode;
        this.ref = ref;
        this.data = data;
    }

    public String getErrorUid()
    {
        return errorUid;
    }

    public void setErrorUid( String errorUid )
    {
        this.errorUid = errorUid;
    }

    public String getErrorCode()
    {
        return errorCode;
    }

    public void setErrorCode( String errorCode )
    {
        this.errorCode = errorCode;
    }

    public Object getRef()
    {
        return ref;
    }

    public void setRef( Object ref )
    {
        this.ref = ref;
    }

    public JsonObject getData()
    {
        return data;
    }

    public void setData( JsonObject data )
    {
        this.data = data;
    }

    @Override
    public String toString()
    {
        return "errorUid: " + errorUid + ", errorCode: " + errorCode + ", ref: " + ref + ", data: " + data;
    }

    @Override
    public boolean equals( final Object o )
    {
        if ( this == o ) {return true;}
        // The getClass test makes a subclass instance never equal a plain StorageError, which
        // keeps equals symmetric.
        if ( o == null || getClass() != o.getClass() ) {return false;}

        final StorageError that = ( StorageError ) o;
        return Objects.equals( errorUid, that.errorUid ) &&
                Objects.equals( errorCode, that.errorCode ) &&
                Objects.equals( ref, that.ref ) &&
                Objects.equals( data, that.data );
    }

    @Override
    public int hashCode()
    {
        // Uses the same four fields as equals, and Objects.hash accepts null ones.
        return Objects.hash( errorUid, errorCode, ref, data );
    }
}
