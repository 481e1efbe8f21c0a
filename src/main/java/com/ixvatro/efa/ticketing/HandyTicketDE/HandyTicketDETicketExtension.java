/*
 * Holds the HandyTicketDE-specific data attached to a Ticket. HandyTicketDEStorage uses the
 * primary key to delete rows and the barcode and security feature pair to find rows, and it
 * persists the description as well. equals and hashCode agree on the same eight fields: barcode,
 * dayCode, media, primaryKey, securityFeature, signature, ticketID and ticketInspectorCode.
 * Neither description nor purchaseRequestPayload affects equality.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE;

import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.ticketing.TicketExtension;

public class HandyTicketDETicketExtension extends TicketExtension
{
    /**
     * This is 0 until HandyTicketDEStorage sets it after an insert, a lookup or a load; it
     * identifies the row used for deletion.
     */
    private long primaryKey;
    
    /**
     * Together with barcode, this forms the pair that HandyTicketDEStorage uses to detect a ticket
     * already in the database.
     */
    String securityFeature = null;
    String barcode = null;    
    
    String ticketInspectorCode = null;
    String media = null;        
    String dayCode = null;
    String ticketID = null;
    String signature = null;
    
    // not persisted in the DB
    XmlElement purchaseRequestPayload = null;
    
    public String getSecurityFeature()
    {
        return securityFeature;
    }

    public String getSignature()
    {
        return signature;
    }

    public void setSignature(String signature)
    {
        this.signature = signature;
    }

    public void setSecurityFeature(String securityFeature)
    {
        this.securityFeature = securityFeature;
    }

    public String getBarcode()
    {
        return barcode;
    }

    public void setBarcode(String barcode)
    {
        this.barcode = barcode;
    }

    public String getTicketInspectorCode()
    {
        return ticketInspectorCode;
    }

    public void setTicketInspectorCode(String ticketInspectorCode)
    {
        this.ticketInspectorCode = ticketInspectorCode;
    }
    
    public String getMedia()
    {
        return media;
    }

    public void setMedia(String media)
    {
        this.media = media;
    }

    public String getDayCode()
    {
        return dayCode;
    }

    public void setDayCode(String dayCode)
    {
        this.dayCode = dayCode;
    }
    
    public String getTicketID()
    {
        return ticketID;
    }

    public void setTicketID(String ticketID)
    {
        this.ticketID = ticketID;
    }

    public long getPrimaryKey()
    {
        return primaryKey;
    }

    public void setPrimaryKey(long primaryKey)
    {
        this.primaryKey = primaryKey;
    }

    public XmlElement getPurchaseRequestPayload()
    {
        return purchaseRequestPayload;
    }

    public void setPurchaseRequestPayload(XmlElement purchaseRequestPayload)
    {
        this.purchaseRequestPayload = purchaseRequestPayload;
    }
    
    /**
     * This value is persisted by HandyTicketDEStorage but is ignored by equals and hashCode, so
     * two extensions that differ only in description are equal.
     */
    private String description;

    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
        {
            return true;
        }
        
        if(obj == null)
        {
            return false;
        }
        
        // getClass is used instead of instanceof, so an instance of a subclass never equals an
        // instance of this class.
        if(getClass() != obj.getClass())
        {
            return false;
        }
        
        HandyTicketDETicketExtension other = (HandyTicketDETicketExtension)obj;
        
        // Each String field follows the same pattern: two nulls match, a null against a non-null
        // does not, and otherwise String.equals decides.
        if(barcode == null)
        {
            if(other.barcode != null)
            {
                return false;
            }
        }
        else if(!barcode.equals(other.barcode))
        {
            return false;
        }
        
        if(dayCode == null)
        {
            if(other.dayCode != null)
            {
                return false;
            }
        }
        else if(!dayCode.equals(other.dayCode))
        {
            return false;
        }
        
        if(media == null)
        {
            if(other.media != null)
            {
                return false;
            }
        }
        else if(!media.equals(other.media))
        {
            return false;
        }
        
        // Two extensions with identical codes but different primary keys are therefore unequal, as
        // happens with one unsaved extension (key 0) and one loaded from the database.
        if(primaryKey != other.primaryKey)
        {
            return false;
        }
        
        if(securityFeature == null)
        {
            if(other.securityFeature != null)
            {
                return false;
            }
        }
        else if(!securityFeature.equals(other.securityFeature))
        {
            return false;
        }
        
        if(signature == null)
        {
            if(other.signature != null)
            {
                return false;
            }
        }
        else if(!signature.equals(other.signature))
        {
            return false;
        }
        
        if(ticketID == null)
        {
            if(other.ticketID != null)
            {
                return false;
            }
        }
        else if(!ticketID.equals(other.ticketID))
        {
            return false;
        }
        
        if(ticketInspectorCode == null)
        {
            if(other.ticketInspectorCode != null)
            {
                return false;
            }
        }
        else if(!ticketInspectorCode.equals(other.ticketInspectorCode))
        {
            return false;
        }
        
        return true;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Each field is folded in as 31 * result + fieldHash, with 0 standing for null, in the
        // same field order that equals checks.
        result = prime * result + ((barcode == null) ? 0 : barcode.hashCode());
        result = prime * result + ((dayCode == null) ? 0 : dayCode.hashCode());
        result = prime * result + ((media == null) ? 0 : media.hashCode());
        // The long is folded into an int by XORing its high and low halves. For example, key 5
        // gives 5, and key 2^32 gives (2^32 ^ 1) cast to int, which is 1.
        result = prime * result + (int)(primaryKey ^ (primaryKey >>> 32));
        result = prime * result + ((securityFeature == null) ? 0 : securityFeature.hashCode());
        result = prime * result + ((signature == null) ? 0 : signature.hashCode());
        result = prime * result + ((ticketID == null) ? 0 : ticketID.hashCode());
        result = prime * result + ((ticketInspectorCode == null) ? 0 : ticketInspectorCode.hashCode());
        return result;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }
    
    public String getDescription()
    {
        return this.description;
    }
}
