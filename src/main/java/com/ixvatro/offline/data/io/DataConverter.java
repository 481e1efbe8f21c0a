package com.ixvatro.offline.data.io;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Lazily created single instance with little-endian byte conversion helpers. A DWORD is four bytes
 * and a WORD is two, low byte first.
 */
public class DataConverter {
	// Instance:
	private static DataConverter instance = null;
	
	// 
	// Static functions:
	// 
	
	// Returns an instance of this class:
	public static DataConverter getInstance() {
		if (instance == null)
			instance = new DataConverter();
		
		return instance;
	}
	
	// 
	// Public methods:
	// 
	
	private DataConverter() {
		
	}
	
	/*
	 * Converts a given DWORD (long) to a four byte
	 * array (converts unsigned).
	 */
	public byte[] DWORDToBytes(long p_long) {
		byte[] bytes;
		
		bytes = new byte[4]; // Contains several bytes
		
		// Low byte first: 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}. Bits above 31 are dropped.
		bytes[0] = (byte)(p_long & 0xFF);
		bytes[1] = (byte)((p_long >> 8) & 0xFF);
		bytes[2] = (byte)((p_long >> 16) & 0xFF);
		bytes[3] = (byte)((p_long >> 24) & 0xFF);
		
		return bytes;
	}
	
	/*
	 * Returns a DWORD from four bytes in the given byte array.
	 */ 
	public long getDWORD(byte[] byteArray, int startPos) { 
        long resLong;
		
        resLong = 0;
        
		// The & 0xFF mask stops sign extension of each byte, so 0xFF contributes 255, not -1.
		resLong |= (long)(byteArray[startPos]&0xFF); 
		resLong |= (long)((byteArray[startPos+1]&0xFF)<<8); 
		resLong |= (long)((byteArray[startPos+2]&0xFF)<<16); 
		resLong |= ((long)(byteArray[startPos+3]&0xFF))<<24; 
		
		return resLong; 
    } 	
	
	/*
	 * Returns a WORD from two bytes in the given byte array.
	 */ 
	public int getWORD(byte[] byteArray, int startPos) { 
        int resWord;
		
        resWord = 0;
        
        // The result lies in 0..65535. For example, {0x34, 0x12} gives 0x1234 = 4660.
        resWord |= byteArray[startPos]&0xFF; 
		resWord |= (byteArray[startPos+1]&0xFF)<<8; 
		
		return resWord; 
    } 	

	/*
	 * Returns a signed WORD from two bytes in the given byte array.
	 */ 
	public int getSignedWORD(byte[] byteArray, int startPos) { 
        int resWord;
		int i;
		
        resWord = 0;
		
		// Copies bit by bit: the first byte fills bits 0-7 and the second fills bits 8-15. Bit 15
		// is the sign, so {0xFF, 0xFF} gives -1.
		for (i = 0; i < 8; i++)
		{
			if ((byteArray[startPos] & (1 << i)) != 0)
			{
				resWord |= (1 << i);
			}
		}
        
		for (i = 0; i < 8; i++)
		{
			if ((byteArray[startPos+1] & (1 << i)) != 0)
			{
				resWord |= (1 << (i + 8));
			}
		}
		
		return (short) resWord; 		
    } 	
	
	
	/*
	 * Returns a sub array from the given byte array.
	 * If the length of the byte array is leaser
	 * than startPos + length, one 
	 * will get an array index out of bounds exception.
	 */ 
	public byte[] getSubArray(byte[] byteArray, int startPos, int length) { 
        byte[] resArray;
		int i,j;
        
		// A length of 0 returns an empty array. A negative length throws
		// NegativeArraySizeException.
		resArray = new byte[length];
		j = 0;
		for (i = startPos; i < startPos+length; i++) {
			resArray[j] = byteArray[i];
			j++;
		}
		
		return resArray; 
    } 	
	
	/*
	 * Insert as array of bytes into another array
	 * at the given location. If the inserted array
	 * does not fit into the other one, one gets an
	 * index out of bounds exception.
	 */ 
	public void insertIntoArray(byte[] src, byte[] dest, int destStartPos) {
		// System.arraycopy checks the bounds before copying, so a src that does not fit leaves
		// dest unchanged.
		System.arraycopy(src, 0, dest, destStartPos, src.length);
	}
	
	/*
	 * Insert as array of bytes into another array
	 * at the given location. If the inserted array
	 * does not fit into the other one, one gets an
	 * index out of bounds exception.
	 */ 
	public void insertIntoArray(byte[] src, int srcStartPos, int length, byte[] dest, int destStartPos) {
		int pos1, pos2, k;

		pos1 = srcStartPos;
		pos2 = destStartPos;

		// k only counts the copied bytes; pos1 and pos2 do the indexing. Bytes are copied one at a
		// time, so a dest that is too small is partly written before the exception.
		for (k = srcStartPos; k < srcStartPos+length; k++) {
			dest[pos2] = src[pos1];
			pos1++;		
			pos2++;
		}
	}

	/*
	 * Loads an binary data file into RAM. Delegates to the Android implementation.
	 */
	public byte[] readBinaryFile(Context context, String fileName) {
		return readBinaryFileAndroid(context, fileName);
	}

	/**
	 * Returns a byte array with the contents of a given file (specified by its file name (with relative path)).
	 * If the file does not exist, an empty array will be returned.
	 * This method should be used on Android.
	 */
	public byte[] readBinaryFileAndroid(Context context, String fileName) { 
        DataInputStream inputStream;
        InputStream input = null;
        byte[] buffer;
        byte[] output;
        int readBytes;
        int numBytes;
        boolean finished;
        int i;
		
        numBytes = 0;
        try { 
            // Opens the file from the app's assets, not the file system.
            input = context.getAssets().open(fileName);
            inputStream = new DataInputStream(new BufferedInputStream(input));
            // The buffer starts at 100000 bytes and grows by 100000 whenever it fills. A
            // 250000-byte asset ends in a 300000-byte buffer and is trimmed to 250000 below.
            buffer = new byte[100000];
            finished = false;
            readBytes = 0;
            // numBytes starts at 0 so the loop is entered. read() returning -1 ends it.
            while (!finished && numBytes != -1) {
                try {
                    numBytes = inputStream.read(buffer, readBytes, buffer.length - readBytes);
                    if (numBytes > 0) {
                        readBytes += numBytes;
                    }

                    // Growing here is needed: with a full buffer the next read asks for 0 bytes,
                    // returns 0 and never reaches -1.
                    if (readBytes >= buffer.length) {
                        byte[] tmp;

                        tmp = new byte[buffer.length + 100000];
                        for (i = 0; i < buffer.length; i++)
                        {
                            tmp[i] = buffer[i];
                        }
                        buffer = tmp;
                    }
                } catch (EOFException e) {
                    finished = true;
                }
            }

            // Build a fitting result:
            output = new byte[readBytes];
            for (i = 0; i < readBytes; i++)
                output[i] = buffer[i];
        }  catch(Exception ioe) {
            Log.e("OfflineJP", "Error reading binary file: " +ioe.toString());
            Log.e("OfflineJP", "Error: Could not read file '" + fileName + "'!");
            return new byte[0];
        } finally {
            if (input != null) {
                try { input.close(); } catch (Exception closeError) { }
            }
        }
		return output; 
    }
	
	/*
	 * Returns a byte array read from a given resource (specified by its file name).
	 */
	public byte[] readBinaryFileME(String p_fileName) { 
        InputStream inputStream = null;
        byte[] buffer;
        byte[] output;
        int readBytes;
        int numBytes;
        boolean finished;
        int i;
		
        numBytes = 0;
		try {
            // Returns null for a missing resource, which is answered with an empty array below.
            inputStream = p_fileName.getClass().getResourceAsStream(p_fileName);

            if (inputStream == null) { // File does not exist!
                return new byte[0];
            }

			buffer = new byte[100000];
			finished = false;
			readBytes = 0;
			while( !finished && numBytes != -1 ) {
				try {
					numBytes = inputStream.read(buffer, readBytes, buffer.length - readBytes);
					if (numBytes > 0) {
						readBytes += numBytes;
						
						if (readBytes >= buffer.length) {
							byte[] tmp;
							
							tmp = new byte[buffer.length + 50000];
							for (i = 0; i < buffer.length; i++) 
							{
								tmp[i] = buffer[i];
							}
							buffer = tmp;
						}					
					} 
				} 
				catch (EOFException e) {
					finished = true;
				}
			}
			
			// Build a fitting result:
			output = new byte[readBytes];
			for (i = 0; i < readBytes; i++) 
				output[i] = buffer[i];
		} 
        catch(Exception ioe) {
            ioe.printStackTrace();
            // Unlike the other readers, this one returns null on a read error.
            output = null;
        } finally {
            if (inputStream != null) {
                try { inputStream.close(); } catch (Exception closeError) { }
            }
        }
		return output; 
    } 
	
	/*
	 * Returns a byte array read from a given file (specified by its file name).
	 */
	public byte[] readBinaryFileSE(String p_fileName) { 
		DataInputStream dataInputStream = null;
        byte[] buffer;
        byte[] output = null;
        int currPos;
        boolean finished;
        int i;
		
		try {
            // Reads one byte per call and grows the buffer by 1024 bytes. The EOFException thrown
            // by readByte() at the end of the file is the normal exit from the loop.
            dataInputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(p_fileName)));
			buffer = new byte[1024];
			finished = false;
			currPos = 0;
			while( !finished ) {
				try {
					buffer[currPos] = dataInputStream.readByte();
                    currPos++;
					if (currPos >= buffer.length) {
						byte[] tmp;						
					
						tmp = new byte[buffer.length + 1024];
						for (i = 0; i < buffer.length; i++) 
						{
							tmp[i] = buffer[i];
						}
						buffer = tmp;
					}
				}
				catch (EOFException e) { // The whole file was read:
					finished = true;
					
					// Create a fitting result:
					output = new byte[currPos];
					for (i = 0; i < currPos; i++) 
						output[i] = buffer[i];
					
					buffer = null;
				}
			}
		} catch(Exception ioe) { 
			// Any failure other than end of file, such as a missing file, returns an empty array.
			System.err.println("Error reading binary file: "+ioe.toString()); 
			System.out.println("Error: Could not read file '"+p_fileName+"'!");
			return new byte[0];
		} finally {
			if (dataInputStream != null) {
				try { dataInputStream.close(); } catch (Exception closeError) { }
			}
		}
		return output; 
    } 
	
	/*
	 * Converts a given signed WORD (integer) to a two byte
	 * array (converts unsigned).
	 */
	public byte[] signedWORDToBytes(int p_int) {
		byte[] bytes;
		int i;
		
		bytes = new byte[2]; // Contais 2 bytes
		bytes[0] = 0;
		bytes[1] = 0;
		
		// Write the low byte:
		for (i = 0; i < 8; i++) {
			// Only bits 0-15 are kept. For example, -1 gives {0xFF, 0xFF} and 0x12345 gives {0x45,
			// 0x23}.
			if ((p_int & (1 << i)) != 0) {
				bytes[0] |= (1<<i);
			}
		}
		// Write the high byte:
		for (i = 0; i < 8; i++) {
			if ((p_int & (1 << (i + 8))) != 0) {
				bytes[1] |= (1<<i);
			}
		}
		
		return bytes;
	}
	
	/*
	 * Converts a given WORD (integer) to a two byte
	 * array (converts unsigned).
	 */
	public byte[] WORDToBytes(int p_int) {
		byte[] bytes;
		
		bytes = new byte[2]; // Contais 2 bytes
		// Only the low 16 bits are kept. For example, 300 gives {0x2C, 0x01}.
		bytes[0] = (byte)(p_int & 0xff);
		bytes[1] = (byte)((p_int >> 8) & 0xff);
	
		return bytes;
	}
	
	/**
	 * Converts a byte to an unsigned one, returned as an integer.
	 * @param byteVal Any byte (either signed or unsigned)
	 * @return An unsigned byte.
	 */
	public int getUnsignedByte(int byteVal) {
		// Keeps the low 8 bits only. For example, -1 gives 255 and 0x1FF gives 255.
		return byteVal & 0xFF;
	}
}
