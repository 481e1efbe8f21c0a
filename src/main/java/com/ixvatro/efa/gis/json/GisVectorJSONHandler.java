/*
 * Base handler holding the abort flag and optional live listener that GeoJSONHandler reuses. It
 * also stream-parses a compact format with Jackson. The root is an array of objects with keys t
 * (type), l (name), c (coordinate text) and a (an array of k/v attribute pairs). Each object
 * becomes a Street when t is STREETNAME and an Area otherwise, with its route read by
 * Route.parseRoute. Its ID is the SHA-1 hex of type;name;coords. Objects go to the list and then
 * to the listener, one at a time as they finish.
 */
package com.ixvatro.efa.gis.json;

import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.gis.Area;
import com.ixvatro.efa.gis.GISObject;
import com.ixvatro.efa.gis.Street;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GisVectorJSONHandler
{
	private LiveUpdateListener liveListener;
	/**
	 * Starts true and is cleared only by abort, and nothing shown sets it back.
	 */
	private boolean isActive = true;

	public void abort()
	{
		isActive = false;
	}

	/**
	 * May be null, so every caller checks before use.
	 */
	protected LiveUpdateListener getLiveListener()
	{
		return liveListener;
	}

	public boolean isActive()
	{
		return isActive;
	}

	protected void parse(ArrayList<GISObject> gisObjects, JsonParser parser) throws IOException, JsonParseException
	{
		String currentName;

		MessageDigest md;
		try
		{
			// One digest serves all objects, and digest() resets it after each hash, so IDs do not
			// depend on earlier objects.
			md = MessageDigest.getInstance("SHA-1");
		}
		catch (NoSuchAlgorithmException e1)
		{
			e1.printStackTrace();
			return;
		}

		// Move to begin of root array
		parser.nextToken();

		// Loop throught all elements of main array
		while (isActive && parser.nextToken() != JsonToken.END_ARRAY)
		{
			GISObject gisObject = new Area();
			String id, type = null, name = null, coords = null;
			HashMap<String, String> attributes = new HashMap<String, String>();

			// Parse one single object
			while (parser.nextToken() != JsonToken.END_OBJECT)
			{
				currentName = parser.getCurrentName();

				// Moves to the value, so getText returns the value, not the field name.
				parser.nextToken();
				if (currentName.equals("t"))
					type = parser.getText();
				if (currentName.equals("l"))
				{
					name = parser.getText();
					// A JSON null label reads as the text "null", and so does the string "null";
					// both become an empty name.
					if (name.equals("null"))
						name = "";
				}
				if (currentName.equals("c"))
					coords = parser.getText();

				// Attributes array is a little bit different
				if (currentName.equals("a"))
				{
					// A v is stored under the most recent k, so k must come before v within a
					// pair.
					String key = null;

					// Just loop throught them
					while (parser.nextToken() != JsonToken.END_ARRAY)
					{
						// Special structure!
						while (parser.nextToken() != JsonToken.END_OBJECT)
						{
							currentName = parser.getCurrentName();

							parser.nextToken();
							if (currentName.equals("k"))
								key = parser.getText();
							if (currentName.equals("v"))
								attributes.put(key, parser.getText());
						}
					}
				}
			}

			// Set type
			if (type.equals("STREETNAME"))
			{
				gisObject = new Street();
				Street street = (Street) gisObject;
				street.setRoute(new Route());
				Route.parseRoute(street.getRoute(), coords, 0);
			}
			else
			{
				gisObject = new Area();
				Area area = (Area) gisObject;
				area.setRoute(new Route());
				Route.parseRoute(area.getRoute(), coords, 0);
			}

			// Finally generate ID
			String idSrc = "" + type + ";" + name + ";" + coords;
			// getBytes uses the platform default charset.
			md.update(idSrc.getBytes());
			byte[] hash = md.digest();
			StringBuilder hex = new StringBuilder();
			for (byte b : hash)
				hex.append(String.format("%02x", b & 0xff));
			id = hex.toString();

			// Set basic name and ID
			gisObject.setID(id);
			gisObject.setName(name);

			// Add all attributes
			gisObject.getAttributes().putAll(attributes);

			gisObjects.add(gisObject);
			if (liveListener != null)
				liveListener.onContentUpdate(this, gisObject);
		}
	}

	public void parseResponse(byte[] in, ArrayList<GISObject> gisObjects)
	{
		try
		{
			// Any failure is rethrown as a RuntimeException after its stack trace is printed.
			parse(gisObjects, new JsonFactory().createJsonParser(in));
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
			throw new RuntimeException(e1);
		}
	}

	public void parseResponse(InputStream in, ArrayList<GISObject> gisObjects)
	{
		try
		{
			parse(gisObjects, new JsonFactory().createJsonParser(in));
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
			// The request running this parse turns the throw into a parsing error instead of a success.
			throw new RuntimeException(e1);
		}
	}

	/**
	 * Must be set before parsing for the per-object callbacks to fire.
	 */
	public void setLiveListener(LiveUpdateListener liveListener)
	{
		this.liveListener = liveListener;
	}
}
