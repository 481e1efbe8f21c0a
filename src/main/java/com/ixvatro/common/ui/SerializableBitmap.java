/*
 * Lets a Bitmap go through Java serialization by writing it as a length-prefixed block of PNG
 * bytes and decoding it back on read.
 */
package com.ixvatro.common.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Holds a Bitmap so that it can be serialized with its owner: the image is written as PNG bytes.
 */
public class SerializableBitmap implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The field is transient because Bitmap is not Serializable; writeObject and readObject carry
	 * it instead.
	 */
	private transient Bitmap bitmap;

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		if (bitmap == null) {
			// A length of -1 marks a null bitmap, and readObject treats any negative length as
			// null.
			out.writeInt(-1);
			return;
		}

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// PNG is lossless, so compress ignores the quality of 100.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
		out.writeInt(bytes.size());
		out.write(bytes.toByteArray());
	}

	private void readObject(ObjectInputStream in) throws IOException {
		int length = in.readInt();

		if (length < 0) {
			bitmap = null;
			return;
		}

		byte[] data = new byte[length];
		in.readFully(data);
		// decodeByteArray returns null when the bytes cannot be decoded.
		bitmap = BitmapFactory.decodeByteArray(data, 0, length);
	}
}
