/*
 * A LinearLayout entry that refers to either a TurnInstruction or a PartialTrip, using a string
 * tag to record which one is live. Setting one clears the other, and the getter and comparer both
 * use the tag to pick the stored object.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.widget.LinearLayout;

import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.TurnInstruction;

class TripStripeEntryView extends LinearLayout
{
	private final String TYPE_PARTIALTRIP = "PARTIAL_TRIP";
	private final String TYPE_TURNINSTRUCTION = "TURNINSTRUCTION";
	
	/**
	 * Tag naming the live field. It is null until setReferencedObject accepts an object, and both
	 * the getter and the comparer dereference it, so that call must come first.
	 */
	private String referencedObjectType;
	private TurnInstruction turninstruction;
	private PartialTrip partialTrip;
	
	public TripStripeEntryView(Context context) {
        super(context);
    }
	
	public Object getReferencedObject()
	{
		if (referencedObjectType.equals(TYPE_TURNINSTRUCTION))
		{
			return this.turninstruction;
		}
		else if (referencedObjectType.equals(TYPE_PARTIALTRIP))
		{
			return this.partialTrip;
		}
		
		return null;
	}
	
	/**
	 * Any argument that is neither type, including null, leaves the previous reference and tag
	 * unchanged.
	 */
	public void setReferencedObject(Object referencedObject)
	{
		if (referencedObject instanceof TurnInstruction)
		{
			this.referencedObjectType = TYPE_TURNINSTRUCTION;
        	this.turninstruction = (TurnInstruction)referencedObject;
        	this.partialTrip = null;
        	
		}
        else if (referencedObject instanceof PartialTrip)
        {
        	this.referencedObjectType = TYPE_PARTIALTRIP;
            this.partialTrip = (PartialTrip)referencedObject;
            this.turninstruction = null;
        }
	}

	/**
	 * Returns false when the argument is of the other kind or of an unrelated type. When the kinds
	 * match it returns equals on the stored object.
	 */
	public boolean compareReferencedObject(Object object)
	{
		if (object instanceof TurnInstruction)
		{
			if (referencedObjectType.equals(TYPE_PARTIALTRIP)) return false;

			return this.turninstruction.equals((TurnInstruction)object);
		}
		else if (object instanceof PartialTrip)
		{
			if (referencedObjectType.equals(TYPE_TURNINSTRUCTION)) return false;
			
			return this.partialTrip.equals((PartialTrip)object);
		}
		return false;
	}
}
