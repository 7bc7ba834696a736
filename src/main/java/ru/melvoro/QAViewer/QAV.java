package ru.melvoro.QAViewer;

import java.awt.Graphics;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

public class QAV {

	public static class LAYER {
		public int id, x, y, zoom;
	}

	public static class FRAME {
		public LAYER[] layer = new LAYER[8];
	}

	// The file as it was read; SaveQAV writes it back with the new tile numbers.
	public byte[] oldFile;
	// The file's name without ".qav", and its folder ending in a separator.
	public String filename, dirname;
	public int nFrames, ticksPerFrame, x, y;
	public FRAME[] frame;

	public QAV(File file) {
		try {
			oldFile = Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		filename = file.getName().replaceFirst("(?i)\\.qav$", "");
		dirname = file.getAbsoluteFile().getParent() + File.separator;
		ByteBuffer bb = ByteBuffer.wrap(oldFile).order(ByteOrder.LITTLE_ENDIAN);
		nFrames = bb.getInt(8);
		ticksPerFrame = bb.getInt(12);
		x = bb.getInt(20);
		y = bb.getInt(24);
		frame = new FRAME[nFrames];
		for (int i = 0; i < nFrames; i++) {
			frame[i] = new FRAME();
			for (int l = 0; l < 8; l++) {
				LAYER layer = frame[i].layer[l] = new LAYER();
				bb.position(layerpos(i, l));
				layer.id = bb.getInt();
				layer.x = bb.getInt();
				layer.y = bb.getInt();
				layer.zoom = bb.getInt();
			}
		}
	}

	// A 36-byte header, then frames of 12 bytes and 8 layers of 24 bytes each.
	private static int layerpos(int i, int l) {
		return 36 + i * 204 + 12 + l * 24;
	}

	public void Preload() {
		for (int i = 0; i < nFrames; i++)
			for (int l = 0; l < 8; l++)
				Engine.loadtile(frame[i].layer[l].id);
	}

	public void Draw(int ticks, int x, int y) {
		// The picture's own pixels, cleared to black before the layers are drawn.
		int[] pixels = ((DataBufferInt) QAViewer.bf.getRaster().getDataBuffer()).getData();
		Arrays.fill(pixels, 0);
		FRAME f = frame[ticks / ticksPerFrame];
		for (int l = 0; l < 8; l++)
			if (f.layer[l].id != 0)
				drawlayer(pixels, f.layer[l], this.x + f.layer[l].x + x, this.y + f.layer[l].y + y);
		Graphics g = Engine.canvas.getGraphics();
		if (g != null) {
			g.drawImage(QAViewer.bf, 0, 0, null);
			g.dispose();
		}
	}

	// The tile's centre, moved by its picanm offsets, lands on (sx, sy), scaled by zoom / 65536.
	private static void drawlayer(int[] pixels, LAYER layer, int sx, int sy) {
		int tile = layer.id;
		byte[] pic = Engine.waloff[tile];
		if (pic == null)
			return;
		int sizx = Engine.tilesizx[tile], sizy = Engine.tilesizy[tile];
		double scale = layer.zoom / 65536.0;
		double left = sx - ((sizx >> 1) + (byte) (Engine.picanm[tile] >> 8)) * scale;
		double top = sy - ((sizy >> 1) + (byte) (Engine.picanm[tile] >> 16)) * scale;
		int x0 = Math.max(0, (int) Math.ceil(left)), x1 = Math.min(320, (int) Math.ceil(left + sizx * scale));
		int y0 = Math.max(0, (int) Math.ceil(top)), y1 = Math.min(200, (int) Math.ceil(top + sizy * scale));
		for (int px = x0; px < x1; px++) {
			int tx = Math.min(sizx - 1, (int) ((px - left) / scale));
			for (int py = y0; py < y1; py++) {
				int index = pic[tx * sizy + Math.min(sizy - 1, (int) ((py - top) / scale))] & 0xFF;
				if (index != 255)
					pixels[py * 320 + px] = Engine.palette[index];
			}
		}
	}

	// Writes the file as it was read, with each layer's tile number replaced by its id.
	public void SaveQAV(String name) {
		byte[] buf = oldFile.clone();
		ByteBuffer bb = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < nFrames; i++)
			for (int l = 0; l < 8; l++)
				bb.putInt(layerpos(i, l), frame[i].layer[l].id);
		int fil = Compat.Bopen(name, "rw");
		Compat.Bwrite(fil, buf, buf.length);
		Compat.Bclose(fil);
	}
}
