package com.ixvatro.common.util;

import android.content.Context;
import android.graphics.Paint;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class TextHelper {
	
	public static final String RTL_MARK_UNICODE = "\u200F";
	
	/**
	 * Replaces German umlauts and ß with numeric HTML entities, and U+0080 with the euro sign
	 * entity &#8364;. s must not be null.
	 */
	public static String fixEncodingWorkaround(String s) {
		
		s = s.replace("\u00e4", "&#228;");
		s = s.replace("\u00f6", "&#246;");
		s = s.replace("\u00fc", "&#252;");
		s = s.replace("\u00c4", "&#196;");
		s = s.replace("\u00d6", "&#214;");
		s = s.replace("\u00dc", "&#220;");
		s = s.replace("\u00df", "&#223;");
		s = s.replace("\u0080", "&#8364;");
		
		return s;
	}
	
	public static boolean isHtmlLink(String text) {
		
		if(text == null)
			return false;
		
		if(text.startsWith("http://")
				|| text.startsWith("https://")
				|| text.startsWith("<a href=")) {
			
			return true;			
		}
		
		return false;
	}
	
	/**
	 * Returns null if the resource cannot be read. Bytes are decoded with the platform default
	 * charset, and the whole text is logged.
	 */
	public static String loadResToString(int id, Context ctx) {
		
		String text = null;
		
		try {
			InputStream is = ctx.getResources().openRawResource(id);

			byte[] b = new byte[4096];
			int read;

			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			while ((read = is.read(b)) != -1) {
				buffer.write(b, 0, read);
			}

			buffer.close();

			is.close();

			text = buffer.toString();

			Log.i("TextHelper", "ResourceUtils loaded resource to string:" +
					text);
		}catch(Exception e) {
			Log.e("TextHelper", "ResourceUtils failed to load resource to string", e);
		}
		
		return text;
	}
	
	/**
	 * Returns "" when the asset is missing or unreadable.
	 */
	public static String readAssetTextFile(Context ctx, String filename) {

		String result = "";

		try {
			// Get AssetManager, AssetManager located in framework interface package
			android.content.res.AssetManager manager = ctx.getAssets();

			// Open the text file
			InputStream open = manager.open(filename);

			result = readFully(open);
			open.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}
	
	/**
	 * Uses the platform default charset and leaves the stream open. On an IOException the lines
	 * read so far are returned.
	 */
	public static ArrayList<String> readByLine(InputStream inputStream) {
		
		ArrayList<String> lines = new ArrayList<String>();
		BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));

		try {
			String line;
			while((line = rd.readLine()) != null) {
				lines.add(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return lines;
	}
	
	/**
	 * Takes an inputstream, reads it completely and returns its lines.
	 * @param inputStream
	 * @param encoding				any possible Charset name.
	 * @return						A line-by-line list of all lines contained within the inputstream,
	 * 								without newline characters. 	
	 */
	public static ArrayList<String> readByLine(InputStream inputStream, String encoding) {
		BufferedReader rd;
		ArrayList<String> lines = new ArrayList<String>();

		try {
			// An unknown encoding name throws UnsupportedEncodingException, which is an
			// IOException, so the result is then an empty list.
			rd = new BufferedReader(new InputStreamReader(inputStream, encoding));

			String line;
			while((line = rd.readLine()) != null) {
				lines.add(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return lines;
	}

	/**
	 * Reads until end of stream or the first IOException and returns what was read. The stream is
	 * left open for the caller.
	 */
	public static String readFully(InputStream inputStream) {
		
		String result = "";
		
		int s = 0;
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        
        while (s != -1) {
            try {
				s = inputStream.read(buffer);
				if (s > 0) {
                    bytes.write(buffer, 0, s);
                }
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
        }
        
        result = bytes.toString();
        return result;
	}
	
	/* 
	 * Removes a trailing '$' and prefixes links starting with "www" with "http://"
	 */
	@Deprecated
	public static String rectifyLink(String link) {
		if(link == null)
			return "";
		
		if(link.endsWith("$")) {
			link = link.substring(0, link.length()-1);
		}
		
		if(link.startsWith("www")) {
			link = "http://" + link;
		}
		
		return link;
	}
	
	public static String stripHTML(String html) {
		
		if(html == null)
			return "";
		
		html = html.replaceAll("\\<[^>]*>","");
		// Removes everything from an '&' to the next ';'. So "a &amp; b" becomes "a  b", and "A &
		// B; C" becomes "A  C".
		html = html.replaceAll("\\&.*?\\;","");
		
		return html;
		
	}

	public static ArrayList<String> wrapText(String text, Paint textPaint, int textWidth) {
		return wrapText(text, textPaint, textWidth, false);
	}

	public static ArrayList<String> wrapText(String text, Paint textPaint, int textWidth, boolean reverse) {
		return wrapText(text, textPaint, textWidth, textWidth, reverse);
	}

	public static ArrayList<String> wrapText(String text, Paint textPaint, int firstLineWidth, int restWidth) {
		return wrapText(text, textPaint, firstLineWidth, restWidth, false);
	}

	/**
	 * Wraps a long String into multiple lines.
	 *          
	 * @param text 				The String that shall be wrapped
	 * @param textPaint 		The Paint's metrics will determine the results.
	 * @param firstLineWidth 	Defines the maximum width for wrapping the first line.
	 * @param restWidth 		Defines the maximum width for wrapping all following lines.
	 * @param reverse 			Processes the words of each line in reverse order.
	 * @return 					An ArrayList of Strings that shall be displayed on separate lines.
	 */
	public static ArrayList<String> wrapText(String text, Paint textPaint, int firstLineWidth, int restWidth, boolean reverse) {
		ArrayList<String> lines = new ArrayList<String>();

		if(text == null) return lines;
		
		// Split by line breaks
		String[] lineBreakParts = text.split("\n");
		
		for(int lineBreakIndex=0; lineBreakIndex < lineBreakParts.length; lineBreakIndex++) {
			
			// split the string on spaces
			String [] words = lineBreakParts[lineBreakIndex].split(" ");

			String currentLine = "";

			for(int i=0, currentWord; i < words.length; i++) {

				// lines spans all paragraphs, so only the very first output line uses
				// firstLineWidth.
				int wrapWidth = lines.size() == 0 ? firstLineWidth : restWidth;
				
				// choose the word index, from the end if reversed
				currentWord = reverse ? words.length - i - 1 : i;

				// check if it will fit with the current word added
				if(textPaint.measureText(currentLine  + ' ' + words[currentWord]) <= wrapWidth) { // check if we can squeeze the word into the line
					if (i != 0) {
						currentLine += ' ' + words[currentWord];
					} else {
						currentLine = words[currentWord];
					}
				} else { // we cannot fit in the word
					
					// this String doesnt fit to the line so we will try to split it
					if(words[currentWord].contains("-")) {
						String[] split = splitWord(textPaint, words[currentWord], "-", wrapWidth, (int)(textPaint.measureText(currentLine + ' ')));
						// add the first part of the split to this line
						lines.add(currentLine + ' ' + split[0]);
						// keep the rest and store it to work with it
						currentLine = split[1];
					} else if(words[currentWord].contains("/")) {
						String[] split = splitWord(textPaint, words[currentWord], "/", wrapWidth, (int)(textPaint.measureText(currentLine + ' ')));
						// add the first part of the split to this line
						lines.add(currentLine + ' ' + split[0]);
						// keep the rest and store it to work with it
						currentLine = split[1];
					} else {
						// Put out this line and work with a new one
						if(currentLine.length() > 0 || firstLineWidth != restWidth) {
							// unless there is just the gap between firstLine and restLines to close
							lines.add(currentLine);
						}
						currentLine = words[currentWord];
					}
				}
			}
			
			// A blank paragraph, as between the breaks in "a\n\nb", leaves currentLine empty and
			// produces no line.
			if(currentLine.length() > 0) { // the last line still needs to be added
				lines.add(currentLine);
			}
		}
		
		return lines;
	}
	
	/**
	 * Breaks a word into two Strings at the hyphens that fit the wrapWidth
	 *  
	 * @param paint					The Paint that would display the text		
	 * @param c						The String that needs to be split.
	 * @param hyphen				The characters that are used to detect a split-point.			
	 * @param wrapWidth				max. width (px) of the first part including the xShift.
	 * @param xShift				A starting offset in px. Given by the previous words length in x direction.
	 * @return						A String[] with two Strings that are either recombined to the 
	 * 								original String or treated as two Strings to display on a new line. 	
	 */
	protected static String[] splitWord(Paint paint, String c, String hyphen, int wrapWidth, int xShift) {
		// result[0] keeps the separator: "north-south" with room only for "north-" gives
		// {"north-", "south"}.
		String[] result = {"", ""};
		
		for(int j=0; j < hyphen.length(); j++) {
			String t = ""+hyphen.charAt(j);
			String text = c;

			// split however inclusive the strings that are devided.
			String[] split = text.split(t);
			
			if(split.length == 1) {
				
				// there were no more hypens.
				result[1] = text;
				
			} else if(split.length >= 2){

				int i = 0;
				// stop earlier to display the rest on a new line.
				while(xShift + paint.measureText(result[0]) + paint.measureText(split[i]+t) <= wrapWidth) {
					result[0] += split[i]+t;
					i++;
				}
				
				// add the rest so that it will be displayed on its own line
				for(; i < split.length; i++) {
					result[1] += split[i];
					if(i < split.length - 1)
						result[1] += t;
				}
				
			}
		}

		return result;
	}

	/**
	 * Splits the given String by a separator. The separator is not included in the
	 * resulting elements; with an RTL layout each element gets an RTL_MARK in front. 
	 * 
	 * @param text
	 * @param separator
	 * @return
	 */
	public static List<String> split(String text, String separator) {

		// List to store the splits
		List<String> split = new ArrayList<String>();
		// Trim white spaces from the ends
		text = text.trim();

		// text must not be null. The result always has at least one element, and "a,,b" gives "a",
		// "", "b".
		int lastIndex = 0;
		int index = text.indexOf(separator, lastIndex);
		while (index > -1) {

			if (AppConfig.getInstance().Layout_RTL) {
				split.add(RTL_MARK_UNICODE + text.substring(lastIndex, index));
			} else {
				split.add(text.substring(lastIndex, index));

			}
				
			// Advances by one character, so the parts are exact only for a single-character
			// separator.
			lastIndex = index + 1;
			index = text.indexOf(separator, lastIndex);
		}

		if(AppConfig.getInstance().Layout_RTL) {
		    split.add(RTL_MARK_UNICODE + text.substring(lastIndex));
        } else {
            split.add(text.substring(lastIndex));
        }

		return split;
	}

}
