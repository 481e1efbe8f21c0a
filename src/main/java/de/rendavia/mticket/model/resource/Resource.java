/*
 * Holds the metadata of one resource (identifier, two hashes, mime type, size and url) and
 * converts it between three forms: an Android parcel, JSON through the shared Gson instance, and
 * the mobile service DTO. Instances are filled once through a constructor or Gson and then only
 * read, as there are no setters. The Parcel constructor and writeToParcel must handle the fields
 * in the same order. Android rebuilds instances from a parcel through CREATOR.
 */
package de.rendavia.mticket.model.resource;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mobileservice.sync.dto.MobileServiceResourceDto;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.model.BaseModel;

public class Resource extends BaseModel implements Parcelable
{

    /**
     * Identifier of the resource.
     */
    private String identifier;

    /**
     * Hash of the resource.
     */
    private String hash;

    /**
     * Resource mime type (e.g. text/css).
     */
    private String mime_type;

    /**
     * Size of the resource.
     */
    private int size;

    /**
     * Url of the resource.
     */
    private String url;

    /**
     * Hash of the resource content.
     */
    private String resource_hash;

    public Resource()
    {
    }

    public Resource( final String identifier, final String hash, final String mimeType, final int size, final String url, final String resourceHash )
    {
        this.identifier = identifier;
        this.hash = hash;
        this.mime_type = mimeType;
        this.size = size;
        this.url = url;
        this.resource_hash = resourceHash;
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public String getHash()
    {
        return hash;
    }

    public String getMimeType()
    {
        return mime_type;
    }

    public int getSize()
    {
        return size;
    }

    public String getUrl()
    {
        return url;
    }

    public String getResourceHash()
    {
        return resource_hash;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: three strings, the int
     * size, then two more strings. Reordering either side shifts every later value into the wrong
     * field.
     */
    public Resource( Parcel in )
    {
        identifier = in.readString();
        hash = in.readString();
        mime_type = in.readString();
        size = in.readInt();
        url = in.readString();
        resource_hash = in.readString();
    }

    @Override
    public int describeContents()
    {
        // Zero means the parcel carries no file descriptors, since every field is a string or an
        // int.
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        dest.writeString( identifier );
        dest.writeString( hash );
        dest.writeString( mime_type );
        dest.writeInt( size );
        dest.writeString( url );
        dest.writeString( resource_hash );
    }

    /**
     * Android requires this public static field for Parcelable types; it calls createFromParcel to
     * restore one resource and newArray to build typed arrays.
     */
    public static final Creator<Resource> CREATOR = new Creator<Resource>()
    {
        @Override
        public Resource createFromParcel( Parcel in )
        {
            return new Resource( in );
        }

        @Override
        public Resource[] newArray( int size )
        {
            return new Resource[ size ];
        }
    };

    public static String toJson( Resource resource )
    {
        // Passing Resource.class makes Gson serialize by the declared type rather than by the
        // runtime class of the argument.
        return GsonUtils.getGson().toJson( resource, Resource.class );
    }

    public static Resource fromJson( String json )
    {
        // Keys absent from the JSON leave their fields at Java defaults, which is null for the
        // strings and 0 for size.
        return GsonUtils.getGson().fromJson( json, Resource.class );
    }

    public static Resource fromMobileServiceResourceDto( MobileServiceResourceDto dto )
    {
        // Copies the DTO getters one to one, in the constructor's argument order; a null dto
        // throws NullPointerException.
        return new Resource( dto.getIdentifier(), dto.getHash(), dto.getMimeType(), dto.getSize(), dto.getUrl(), dto.getResourceHash() );
    }

    @Override
    public String toString()
    {
        return "Resource{" +
                "identifier='" + identifier + '\'' +
                ", hash='" + hash + '\'' +
                ", mime_type='" + mime_type + '\'' +
                ", size=" + size +
                ", url='" + url + '\'' +
                ", resource_hash='" + resource_hash + '\'' +
                "} " + super.toString();
    }
}
