package ru.melvoro.QAViewer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EngineTest {

	@Test
	public void loadpicsReadsEveryArtFileAndLoadtileReadsColumns() {
		// The working directory is stubs/, as when the program is started there.
		Engine.loadpics("TILES000.ART");
		assertEquals(16, Engine.tilesizx[1]);
		assertEquals(8, Engine.tilesizx[3]);
		assertEquals(4, Engine.tilesizy[3]);
		assertEquals(4 << 8 | 0xFE << 16, Engine.picanm[3]);
		assertEquals(32, Engine.tilesizx[256]); // from TILES001.ART
		assertEquals(4, Engine.tilesizy[257]);

		// Tile 3 is blue (3) on its left half and yellow (4) on its right; pixels go column by column.
		Engine.loadtile(3);
		assertEquals(32, Engine.waloff[3].length);
		assertEquals(3, Engine.waloff[3][3 * 4 + 3]);
		assertEquals(4, Engine.waloff[3][4 * 4]);
		// Tile 257 follows tile 256 in its file: pixel (x, y) is 64 + x * 4 + y.
		Engine.loadtile(257);
		assertEquals(64 + 2 * 4 + 1, Engine.waloff[257][2 * 4 + 1]);
	}
}
