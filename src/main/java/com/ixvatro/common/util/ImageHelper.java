/*
 * Loads transit and other icons as Android bitmaps. Drawable resources are looked up by name under
 * the PACKAGE prefix, and bitmap results are cached in a static map that clearImage and
 * setSpecificBitmap also change. getLineIcon tries a fixed chain of resource names built from
 * line, network, branch and transport type, falling back to getMotIcon. Other helpers read bitmaps
 * from files or HTTP URLs, save them as PNG, and turn pixels grey in place.
 */
package com.ixvatro.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.VectorDrawable;
import android.util.Log;

import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.PartialTrip;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.apache.http.util.ByteArrayBuffer;

public class ImageHelper {
	/**
	 * Keyed by the normalized resource name, or by an alias from setSpecificBitmap; entries stay
	 * until clearImage removes them, and failed lookups are never stored.
	 */
	private static HashMap<String, Bitmap> images = new HashMap<String, Bitmap>();
	/**
	 * Prefix for every getIdentifier call, forming "PACKAGE:drawable/name"; changing it does not
	 * drop bitmaps already cached.
	 */
	public static String PACKAGE = "com.ixvatro.companion";

	/**
	 * The key is not normalized here, so it must be given as stored, with '_' in place of '-'.
	 */
	public static void clearImage(String name) {
		if (images.containsKey(name)) {
			images.remove(name);
		}
	}

	/**
	 * Works in place, so the bitmap must be mutable for setPixels to write the result back.
	 */
	public static void desaturateBitmap(Bitmap bitmap) {
		// set all colors to grey...
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(),
				bitmap.getHeight());
		for (int index = 0; index < pixels.length; index++) {
			int color = pixels[index];
			int redValue = (color & 0x00FF0000) >> 16;
			int greenValue = (color & 0x0000FF00) >> 8;
			int blueValue = (color & 0x000000FF);
			// Plain mean with integer division, e.g. 0xFF3060C0 gives (48 + 96 + 192) / 3 = 112,
			// so the pixel becomes 0xFF707070.
			int avg = (redValue + greenValue + blueValue) / 3;
			// Alpha is kept by its mask; adding the parts works because the four byte fields never
			// overlap.
			pixels[index] = (color & 0xFF000000) + (avg << 16) + (avg << 8) + (avg << 0);
		}
		bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(),
				bitmap.getHeight());
	}

	public static Bitmap getBitmap(Context ctx, String name) {
		// Normalized before the cache lookup so "a-b" and "a_b" share one entry.
		name = name.replaceAll("-", "_");
		if (images.containsKey(name)) {
			return images.get(name);
		}
		try {
			if (ctx.getResources() != null) {
				int id = ctx.getResources()
						.getIdentifier(PACKAGE + ":drawable/" + name, null, null);
				// An id of 0 means no drawable of that name; null is not cached, so each later
				// call repeats the lookup.
				if (id == 0) {
					return null;
				}
				try {
					// A drawable that is not a BitmapDrawable makes this cast throw, which the
					// outer catch logs before returning null.
					BitmapDrawable img = (BitmapDrawable) ctx.getResources()
							.getDrawable(id);
					if (img != null) {
						images.put(name, img.getBitmap());
						return img.getBitmap();
					} else {
						return null;
					}
				} catch (OutOfMemoryError ome) {
					return null;
				}

			} else {
				return null;
			}
		} catch (Exception e) {
			Log.w("ImageHelper", "Could not find image '" + name + "'.");
		}
		return null;
	}


	/**
	 * Return a vector drawable from resources.
	 *
	 * @param ctx
	 *            The context of the used group (Activity, BroadcastReceiver or
	 *            Application)
	 *
	 * @param name
	 *            The name of the resource e.g. "my_vec".
	 *            The suffix "_vec" is expected in order to identify the
	 *            Drawable as vector drawable.
	 *
	 * @return A vector Drawable or null if none could be found
	 */
	public static VectorDrawable getVectorDrawable(Context ctx, String name) {
        // Ensure that the naming convention is followed.
        if(!name.contains("_vec")) {
            // Only a warning; the test is contains, so "_vec" anywhere in the name passes, and the
            // lookup runs either way.
            Log.w("ImageHelper","Vector drawables should have a \"_vec\" suffix");
        }
        try {
		    // getDrawableId normalizes '-' to '_'; vector drawables are never put in the bitmap
		    // cache.
		    int id = getDrawableId(ctx,name);
		    if (id == 0) {
		    	return null;
		    }
		    try {
		        // A non-vector drawable makes this cast throw, caught below and returned as null.
		        return (VectorDrawable)ctx.getResources().getDrawable(id);
			} catch (OutOfMemoryError ome) {
				return null;
			}
		} catch (Exception e) {
			Log.w("ImageHelper", "Could not find vector drawable '" + name + "'.");
		}
		return null;
	}

    /**
     * Returns 0 when resources are null or the name is unknown, and callers treat 0 as not found.
     */
    public static int getDrawableId(Context ctx, String name) {
        int id = 0;
        name = name.replaceAll("-", "_");
        if(ctx.getResources()!=null)
        {
            id = ctx.getResources().getIdentifier(PACKAGE + ":drawable/" + name, null, null);
        }
        return id;
    }
	
	public static Bitmap getLineIcon(Context ctx, Line l) {
		// The line number takes precedence, and the name is used only when the number is null.
		return getLineIcon(ctx, l.getNumber()!=null?l.getNumber():l.getName(), l.getBranch(), l.getNet(), l.getMotType(), l.getSubMot());
	}

	public static Bitmap getLineIcon(Context ctx, PartialTrip p) {
		// No branch is passed, so step 3 of the strategy is skipped for partial trips.
		return getLineIcon(ctx, p.getLineName(), p.getLine().getNet(), p.getMot(), p.getSubMot());
	}

	public static Bitmap getLineIcon(Context ctx, String lineName, String net,	int motType, int subMot) {
		return getLineIcon(ctx, lineName, null, net, motType, subMot);
	}

	/**
	 * Icon resolution strategies.
	 * 
	 * @param ctx
	 * @param lineName
	 * @param branch
	 * @param net
	 * @param motType
	 * @param subMot
	 * @return
	 */
	public static Bitmap getLineIcon(Context ctx, String lineName, String branch, String net, int motType, int subMot) {

		/*
		 * Strategy
		 * 1. line_[name]_[mot] (lower case, ' ', '(', ')', '-' replaced by '_')
		 * 2. line_sev (only for SEV lines)
		 * 3. mot[mot]_[net]_branch[branch]
		 * 4. line_sev (only for SEV lines)
		 * 5. mot[mot]_[net]
		 * 6. mot[mot]_[submot]
		 * 7. mot[mot]
		 */
		
		//1
		if(lineName!=null)
		{
			// E.g. name "S 1(A)" and motType 3 give "line_s 1(a)_3", which the replacements turn
			// into "line_s_1_a__3".
			Bitmap l = getBitmap(ctx, ("line_" + lineName.toLowerCase() + "_" + motType).replace(' ', '_').replace('(', '_').replace(')', '_').replace('-', '_'));
			if(l!=null)
			{
				return l;
			}
		}
		if(lineName!=null)
		{
			// Trimmed and lower-cased, so " SEV " also selects the SEV icon.
			String lineNameTemp = "line_" + lineName.trim().toLowerCase(); 
			if(lineNameTemp.equals("line_sev"))
			{
				//2
				Bitmap l = getBitmap(ctx, lineNameTemp);
				if(l!=null)
				{
					return l;
				}
			}
		}
		if(branch!=null && net!=null)
		{
			//3
			Bitmap l = getBitmap(ctx, ("mot" + motType + "_" + net.toLowerCase() + "_branch" + branch).replace(' ', '_'));
			if(l!=null)
			{
				return l;
			}
		}
		if(lineName!=null)
		{
			String lineNameTemp = "line_" + lineName.trim().toLowerCase(); 
			if(lineNameTemp.equals("line_sev"))
			{
				//4
				Bitmap l = getBitmap(ctx,lineNameTemp);
				if(l!=null)
				{
					return l;
				}
			}
		}
		if(net!=null)
		{
			// Spaces are not replaced here, but getBitmap still turns '-' into '_'.
			Bitmap l = getBitmap(ctx, "mot" + motType + "_" + net.toLowerCase());
			if(l!=null)
			{
				return l;
			}
		}
		// A subMot of -1 skips this step.
		if(subMot!=-1)
		{
			Bitmap l = getBitmap(ctx, "mot" + motType + "_" + subMot);
			if(l!=null)
			{
				return l;
			}
		}
		// Last resort, and it returns null if "mot" plus the type number has no drawable either.
		return getMotIcon(ctx, motType);
	}

	public static Bitmap getMotIcon(Context ctx, int motType) {
		return getBitmap(ctx, "mot" + motType);
	}

	/**
	 * Returns null when the file cannot be opened or read, or when decodeByteArray cannot decode
	 * the bytes.
	 */
	public static Bitmap loadBitmap(File file) {
		Bitmap bm = null;
		FileInputStream fis = null;

		try {
			fis = new FileInputStream(file);
			BufferedInputStream bis = new BufferedInputStream(fis, 8190);
			ByteArrayBuffer baf = new ByteArrayBuffer(50);
			int current = 0;
			while ((current = bis.read()) != -1) {
				baf.append((byte) current);
			}
			byte[] data = baf.toByteArray();
			bm = BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// Closing the file stream is enough, because the buffered wrapper holds no other
				// resource.
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
			}
		}
		return bm;
	}
	
	public static Bitmap loadBitmap(String urlstr) {
		Bitmap result = null;      

		try {
			    // Retrieve image from the server
                URL url = new URL(urlstr);
                // Any failure, such as a malformed URL, a connection error or an HTTP error status
                // thrown by getInputStream, is printed and yields null.
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                conn.setDoInput(true);
                InputStream is = null;
                try {
                conn.connect();
                is = conn.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is, 8190);
                ByteArrayBuffer baf = new ByteArrayBuffer(50);
                int current = 0;
                while ((current = bis.read()) != -1) {
                        baf.append((byte) current);
                }
                byte[] data = baf.toByteArray();
                result = BitmapFactory.decodeByteArray(data, 0, data.length);
                } finally {
                        if (is != null) {
                                is.close();
                        }
                        conn.disconnect();
                }
        } catch (Exception e) {
                e.printStackTrace();
        }	
 
		return result;					
	}
	
	/**
	 * @param urlstr
	 * @param session_id value sent as "Cookie" request header
	 * @return
	 */
	public static Bitmap loadBitmap(String urlstr, String session_id) {
		Bitmap result = null;
	
		try {
		        // Retrieve image from the server
		        URL url = new URL(urlstr);
		
		        Log.d("ImageHelper", url.toString());
		        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		        // The value is sent unchanged as the whole Cookie header.
		        conn.setRequestProperty("Cookie", session_id);
		        conn.setDoInput(true);
		        InputStream is = null;
		        try {
		        conn.connect();
		        is = conn.getInputStream();
		        BufferedInputStream bis = new BufferedInputStream(is, 8190);
		        ByteArrayBuffer baf = new ByteArrayBuffer(50);
		        int current = 0;
		        while ((current = bis.read()) != -1) {
		                baf.append((byte) current);
		        }
		        byte[] data = baf.toByteArray();
		        result = BitmapFactory.decodeByteArray(data, 0, data.length);
		        } finally {
		                if (is != null) {
		                        is.close();
		                }
		                conn.disconnect();
		        }
		} catch (Exception e) {
	        e.printStackTrace();
		}	
	 
		return result;					
	}
	
	public static boolean saveBitmap(File file, Bitmap bm) {
		if (bm == null) {
			return false;
		}
		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(file);
			// PNG is lossless, so the quality of 100 is ignored; returning inside try still runs
			// finally to close the stream.
			if (bm.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
				return true;
			} else {
				return false;
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
			}
		}
		return false;
	}

	/**
	 * Assign a specific Resource Bitmap to a ID in ImageHelper that does not correspond to the Resource name.
	 * (e.g. 057 equals 57)  e.g:
	 * setSpecificBitmap(this.getApplicationContext(), "line_057", "line_57");
	 * will give any bitmaps going to requested as "line_057" the resource image "line_57" if it exists.
	 * 
	 * @param ctx   The Context (e.g. this.getApplicationContext())
	 * @param idname The ID-Bitmap name (e.g. line_057)
	 * @param resname The Resource-Bitmap name (e.g. line_57)
	 */
	public static void setSpecificBitmap(Context ctx, String idname, String resname)
	{
		// Registers the resource under an alias name. idname is stored unchanged, while getBitmap
		// turns '-' into '_' before looking it up, so an alias is found only when idname already
		// uses '_'.
		try {
			if (ctx.getResources() != null) {
				int id = ctx.getResources()
						.getIdentifier(PACKAGE + ":drawable/" + resname, null, null);
				if (id == 0) {
					// Logged at verbose level only, so it is silent at the default LOG_LEVEL.
					MDVLogger.v("ImageHelper", "Could not set specific Bitmap because it couldn't be found!");
					return;
				}
				BitmapDrawable img = (BitmapDrawable) ctx.getResources()
						.getDrawable(id);
				if (img != null) {
					images.put(idname, img.getBitmap());
				}
			}
			
		} catch (Exception e) {
			Log.w("ImageHelper", "Could not find image '" + idname + "'.");
		}
	}
	
}
