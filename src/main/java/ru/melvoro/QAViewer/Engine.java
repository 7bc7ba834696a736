package ru.melvoro.QAViewer;

import java.awt.Canvas;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Engine {

	public static final int MAXTILES = 6144;
	public static short[] tilesizx = new short[MAXTILES];
	public static short[] tilesizy = new short[MAXTILES];
	public static int[] picanm = new int[MAXTILES];
	// Pixels of a loaded tile, column by column; null until loadtile reads them.
	public static byte[][] waloff = new byte[MAXTILES][];
	// The ART file that holds each tile and where its pixels start in it.
	private static String[] tilefile = new String[MAXTILES];
	private static long[] tilepos = new long[MAXTILES];
	public static int[] palette = new int[256];
	public static Canvas canvas;

	// Reads the headers of TILES000.ART, TILES001.ART, ... until a file is missing.
	public static void loadpics(String filename) {
		for (int k = 0;; k++) {
			String name = filename.replace("000", String.format("%03d", k));
			try (RandomAccessFile fil = new RandomAccessFile(name, "r")) {
				ByteBuffer head = read(fil, 16);
				int localtilestart = head.getInt(8);
				int n = head.getInt(12) - localtilestart + 1;
				ByteBuffer info = read(fil, n * 8);
				long pos = 16 + n * 8;
				for (int i = 0; i < n; i++) {
					int tile = localtilestart + i;
					tilesizx[tile] = info.getShort(i * 2);
					tilesizy[tile] = info.getShort(n * 2 + i * 2);
					picanm[tile] = info.getInt(n * 4 + i * 4);
					tilefile[tile] = name;
					tilepos[tile] = pos;
					pos += tilesizx[tile] * tilesizy[tile];
				}
			} catch (IOException e) {
				return;
			}
		}
	}

	// Reads the pixels of a tile once; a tile that no ART file holds stays empty.
	public static void loadtile(int tilenum) {
		if (waloff[tilenum] != null || tilefile[tilenum] == null)
			return;
		try (RandomAccessFile fil = new RandomAccessFile(tilefile[tilenum], "r")) {
			fil.seek(tilepos[tilenum]);
			waloff[tilenum] = read(fil, tilesizx[tilenum] * tilesizy[tilenum]).array();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void init(Canvas c) {
		canvas = c;
		QAViewer.bf = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
		try {
			// 256 RGB triples of 6-bit values, scaled by 4 to 8 bits.
			byte[] pal = Files.readAllBytes(Paths.get("PALETTE.DAT"));
			for (int i = 0; i < 256; i++)
				palette[i] = (pal[i * 3] & 0xFF) << 18 | (pal[i * 3 + 1] & 0xFF) << 10 | (pal[i * 3 + 2] & 0xFF) << 2;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static ByteBuffer read(RandomAccessFile fil, int len) throws IOException {
		byte[] buf = new byte[len];
		fil.readFully(buf);
		return ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
	}
}
