package com.ixvatro.common.mapGL;

import android.graphics.Bitmap;

import com.ixvatro.common.map.tiles.MdvTileStorageFormatter;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;

import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads map tiles by their key (row_column_zoomlevel) from the tile server in the background and
 * hands each one, with the map coordinate of its corner, to the listener.
 */
public class TileManager {

	public interface TileListener {
		void onTileLoaded(String key, Bitmap tile, Odv coord);
	}

	private final MdvTileStorageFormatter formatter;
	private final TileListener listener;
	private final HashSet<String> requested = new HashSet<>();
	private final ExecutorService loader = Executors.newSingleThreadExecutor();

	public TileManager(String baseUrl, String extension, TileListener listener) {
		formatter = new MdvTileStorageFormatter(baseUrl, 100, extension);
		this.listener = listener;
	}

	public void getTile(final String key, final Odv coord) {
		synchronized (requested) {
			if (!requested.add(key))
				return;
		}
		loader.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap tile = ImageHelper.loadBitmap(formatter.generateUrl(key));
				if (tile != null)
					listener.onTileLoaded(key, tile, coord);
				synchronized (requested) {
					requested.remove(key);
				}
			}
		});
	}
}
