/*
 * A map point that adds an icon name to the fields serialized by GISObject. fromBytes and toBytes
 * must stay mirrored: after the base data come a two-byte length and then the name bytes in the
 * platform default charset.
 */
package com.ixvatro.efa.gis;

import com.ixvatro.offline.data.io.DataConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class GISPoint extends GISObject {

	@Override
	public void fromBytes(ByteArrayInputStream iS) {
		super.fromBytes(iS);
		byte[]buffer = new byte[8];
		DataConverter conv = DataConverter.getInstance();
		// The length is a WORD decoded by DataConverter; names of up to eight bytes reuse the
		// initial buffer.
		iS.read(buffer,0,2);
		int length = conv.getWORD(buffer, 0);
		// names longer than the initial buffer need a larger one
		if(length>buffer.length)
			buffer = new byte[length];
		iS.read(buffer,0,length);
		setStopBitmapName(new String(buffer,0,length));
	}

	@Override
	public void toBytes(ByteArrayOutputStream oS) throws IOException {
		super.toBytes(oS);
		DataConverter conv = DataConverter.getInstance();
		byte[] nameBytes = getStopBitmapName().getBytes();
		oS.write(conv.WORDToBytes(nameBytes.length));
		oS.write(nameBytes,0,nameBytes.length);
	}

	@Override
	public String toString() 
	{
		String contents = "Name:"+getName()+";ID:"+getID()+";Coords:"+getCenterCoordX()+","+getCenterCoordY()+","+getLevel()+
				";sortKey:"+getSortKey()+";zIndex:"+getzIndex()+";icon:'"+getStopBitmapName()+"'";
		
		if(this.getAttributes()!=null&&this.getAttributes().size()>0)
		{
			contents+=";Attributes:";
			for(String key:this.getAttributes().keySet())
			{
				contents+=key+"="+this.getAttributes().get(key)+",";
			}
		}
		return contents;
	}

	public void setStopBitmapName(String stopBitmapName) {
		this.stopBitmapName = stopBitmapName;
	}

	public String getStopBitmapName() {
		return stopBitmapName;
	}
	
	/**
	 * A new point starts with the point type and an empty name, ID and icon name.
	 */
	public GISPoint() {
		super();
		gisType = GisType.GIS_TYPE_POINT;
		setName("");
		setID("");
	}
	private String stopBitmapName = "";
}
