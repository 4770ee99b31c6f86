/*
 * Builds a 256-entry indexed palette for the emulated machine and a 65536-entry table giving, for
 * each pair of palette indices, the index of the color nearest their average. Averages and
 * distances are taken in linear light: gammaTable raises 0..255 intensities to the power 2.2 and
 * recGammaTable maps them back. getBK2010ColorModel builds the color model, the palette bytes and
 * the mix table together on first call, so getBK2010Palette and getBKColorMixLUT only see filled
 * arrays after it. A 3-3-2 bit color model is built separately on demand, and main writes the
 * palette and mix table as PNG images.
 */
package bk2010.gui;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Color definitions and manipulations for emulated machines.
 * 
 */
public final class Palette {
	static boolean verbose = false;

	/**
	 * Entries 0..RENDER_CODES-1 are copied unchanged into the first palette slots, so each BK_
	 * constant below is both an index here and a palette index.
	 */
	static final int[] baseColors = {
			0x000000, 0x0000C0, 0x00C000, 0x00C0C0,
			0xC00000, 0xC000C0, 0xC0C000, 0xC0C0C0,
			0x909090, 0x0000FF, 0x00FF00, 0x00FFFF,
			0xFF0000, 0xFF00FF, 0xFFFF00, 0xFFFFFF,

			0xC00000, //16
			0x900000,
			0xC0FF00,
			0x90FF00,
			0xC000FF,
			0x9000FF, //21

			0xFFB000, //22
			0xDADAFF, //23
			0x20FF20, //24
	}; 

	static public final byte
	BK_BLACK = 0, BK_BLUE=9, BK_GREEN=10, BK_RED=12, BK_YELLOW=14,
	BK_MAGENTA=13, BK_CYAN=11, BK_WHITE=15, BK_MIDRED=16, BK_DARKRED=17,
	BK_YELLOWGREEN=18, BK_LIGHTGREEN=19, BK_VIOLET=20, BK_DARKVIOLET=21,
	BK_LIGHTGRAY=7, BK_DARKGRAY=8, BK_AMBER=22, BK_BLUISHWHITE=23,
	BK_TERMINALGREEN=24;

	/**
	 * Only base colors below MIX_CODES are mixed pairwise with reuse tolerance; RENDER_CODES is
	 * the count of base colors placed in the palette.
	 */
	private static final int MIX_CODES = 22;
	private static final int RENDER_CODES = 25;

	private static IndexColorModel bk2010ColorModel, bgr233model;
	private static byte[] bk2010Palette;
	private static byte[] pal64;
	private static byte[] colorMixLUT;
	private static final double gamma = 2.2, recGamma = 1/gamma;
	private static final int[] gammaTable, recGammaTable;
	/**
	 * Expands a 2-bit channel level to 8 bits, e.g. level 2 gives 0xaa.
	 */
	static int[] remap2to8 = {0, 0x55, 0xaa, 0xff};
	
	static {
		gammaTable = new int[256];
		recGammaTable = new int[256];
		calcGammaTables();
	}

	/**
	 * Index i holds one color in its low byte and the other in its high byte, e.g. i=0x0C03 pairs
	 * x=3 with y=12. With skipPredefined, nonzero entries set earlier are kept and only zero
	 * entries are recomputed.
	 */
	private static void computeColorMixLUT(boolean skipPredefined) {
		for (int i=0; i<colorMixLUT.length; i++) {
			if (skipPredefined && colorMixLUT[i] != 0) continue;
			int x = i & 0xff, y = (i>>8) &0xff;
			if (x != y) {
				int rv = gammaTable[bk2010Palette[x*3] & 0xff],
						gv = gammaTable[bk2010Palette[x*3 + 1] & 0xff],
						bv = gammaTable[bk2010Palette[x*3 + 2] & 0xff];
				rv = (rv + gammaTable[bk2010Palette[y*3] & 0xff]) >> 1;
				gv = (gv + gammaTable[bk2010Palette[y*3 + 1] & 0xff]) >> 1;
				bv = (bv + gammaTable[bk2010Palette[y*3 + 2] & 0xff]) >> 1;
				// A full scan of all 256 palette slots; the strict comparison keeps the lowest
				// index on ties.
				int bestdist = Integer.MAX_VALUE, best = 0;
				for (int j=0; j<256; j++) {
					int rt = gammaTable[bk2010Palette[j*3] & 0xff] - rv,
							gt = gammaTable[bk2010Palette[j*3 + 1] & 0xff] - gv,
							bt = gammaTable[bk2010Palette[j*3 + 2] & 0xff] - bv;
					int sqdist = rt*rt + gt*gt + bt*bt;
					if (sqdist < bestdist) {
						bestdist = sqdist;
						best = j;
					}
				}
				colorMixLUT[i] = (byte) best;
			} else {
				// A color mixed with itself is itself.
				colorMixLUT[i] = (byte) x;
			}
		}
	}

	/**
	 * Returns the index below limit with the smallest squared linear-light distance not above
	 * maxDiff, or -1 if none qualifies; maxDiff 0 demands an exact match.
	 */
	private static int findBestColor(int r, int g, int b, byte[] rt, byte[] gt, byte[] bt, int limit, int maxDiff) {
		int bestDiff = Integer.MAX_VALUE, bestC = -1;
		for (int ci=0; ci < limit; ci++) {
			int dr = gammaTable[rt[ci] & 0xff] - r;
			int dg = gammaTable[gt[ci] & 0xff] - g;
			int db = gammaTable[bt[ci] & 0xff] - b;
			int diff = dr*dr + dg*dg + db*db;
			if (diff <= maxDiff && diff < bestDiff) {
				bestDiff = diff;
				bestC = ci;
			}
		}
		if (verbose && bestC >= 0)
			System.out.println("Reused color "+bestC+":"+(int)Math.sqrt(bestDiff));
		return bestC;
	}

	/**
	 * Алгоритм заполнения:
	 * <br>Сначала записываются базовые цвета. Они попадают в цветовую таблицу безусловно.
	 *     Их позиции в этой таблице фиксированы -- от 0 до RENDER_CODES-1.
	 * <br>Далее для каждого из 64 кодов с двумя битами на канал в массив pal64 заносится
	 *     номер точно совпадающего цвета таблицы, а при его отсутствии в таблицу
	 *     добавляется новый цвет.
	 * <br>Затем попарно смешиваются первые MIX_CODES базовых цветов: если в таблице есть цвет,
	 *     близкий к их среднему, в соответствующую ячейку colorMixLUT заносится его номер,
	 *     иначе в таблицу добавляется новый цвет.
	 * <br>Оставшиеся ячейки colorMixLUT заполняются номерами цветов, ближайших к среднему.
	 */
	private static void computeBK2010ColorModel() {
		colorMixLUT = new byte[65536];
		pal64 = new byte[64];
		byte[] r = new byte[256], g=new byte[256], b=new byte[256];
		int count = 0;
		// After this loop count is 25, the first free palette slot.
		for (int i=0; i < RENDER_CODES; i++, count++) {
			int color = baseColors[i];
			r[i] = (byte) (color>>16);
			g[i] = (byte) (color>>8);
			b[i] = (byte) (color);
		}
		for (int i=0; i<pal64.length; i++) {
			// Bits 2-3 select red, 4-5 green and 0-1 blue; e.g. i=0x2D gives red 0xff, green 0xaa,
			// blue 0x55.
			int nr = remap2to8[(i>>2) & 3],
					ng = remap2to8[(i>>4) & 3],
					nb = remap2to8[i & 3];
			int ci = findBestColor(nr, ng, nb, r, g, b, count, 0);
			if (ci >= 0) {
				pal64[i] = (byte) ci;
			} else {
				pal64[i] = (byte) count;
				r[count] = (byte) recGammaTable[nr];
				g[count] = (byte) recGammaTable[ng];
				b[count] = (byte) recGammaTable[nb];
				count++;
			}
		}
		// Diagonal entries map each index to itself; entry 0 already holds black.
		for (int i=1; i<256; i++) colorMixLUT[i + (i<<8)] = (byte) i;
		// Смешиваем попарно первые MIX_CODES базовых цветов
		for (int i=1; i<MIX_CODES; i++) {
			for (int j=0; j<i; j++) {
				int ca = baseColors[i], cb = baseColors[j];
				int ra = (ca >> 16) & 0xff, ga = (ca >> 8) & 0xff, ba = ca & 0xff;
				int rb = (cb >> 16) & 0xff, gb = (cb >> 8) & 0xff, bb = cb & 0xff;
				// Shift binds tighter than the mask, so this is (sum>>1)&0xff; half of two values
				// up to 255 never exceeds 255.
				int rm = (gammaTable[ra] + gammaTable[rb]) >> 1 & 0xff;
				int gm = (gammaTable[ga] + gammaTable[gb]) >> 1 & 0xff;
				int bm = (gammaTable[ba] + gammaTable[bb]) >> 1 & 0xff;
				// A tolerance of 10 in squared distance lets a near-average color already in the
				// table be reused instead of adding a slot.
				int ci = findBestColor(rm, gm, bm, r, g, b, count, 10);
				if (ci >= 0) {
					// Both orderings are written, keeping the table symmetric.
					colorMixLUT[i + (j<<8)] = (byte) ci;
					colorMixLUT[i*256 + j] = (byte) ci;
				} else {
					r[count] = (byte) recGammaTable[rm]; 
					g[count] = (byte) recGammaTable[gm]; 
					b[count] = (byte) recGammaTable[bm]; 
					colorMixLUT[i + (j<<8)] = (byte) count;
					colorMixLUT[i*256 + j] = (byte) count;
					count++;
				}
			}
		}
		// Slots past count stay zero, i.e. black.
		bk2010ColorModel = new IndexColorModel(8, 256, r, g, b);
		bk2010Palette = new byte[768];
		for (int j=0; j<256; j++) {
			bk2010Palette[j*3] = r[j];
			bk2010Palette[j*3 + 1] = g[j];
			bk2010Palette[j*3 + 2] = b[j];
		}
		// Fills only the pairs not set above, now that the full palette is known.
		computeColorMixLUT(true);
	}

	public static IndexColorModel getBK2010ColorModel() {
		if (bk2010ColorModel == null) computeBK2010ColorModel();
		return bk2010ColorModel;
	}

	public static byte[] getBK2010Palette() { 
		return Arrays.copyOf(bk2010Palette, 768);
	}

	/**
	 * Index bits 0-2 give red, 3-5 green and 6-7 blue; bits are repeated to fill 8 bits, e.g. red
	 * bits 111 become 0xe0, then 0xfc, then 0xff.
	 */
	public static IndexColorModel getBGR233Model() {
		if (bgr233model == null) {
			byte[] r = new byte[256], g=new byte[256], b=new byte[256];
			for (int i=0; i<256; i++) {
				int tmp = (i<<5)&0xe0;	tmp |= tmp>>3;	tmp |= tmp>>6;	r[i] = (byte) tmp;
				tmp = (i<<2)&0xe0;	tmp |= tmp>>3;	tmp |= tmp>>6;	g[i] = (byte) tmp;
				tmp = i&0xc0;	tmp |= tmp>>2;	tmp |= tmp>>4;	b[i] = (byte) tmp;
			}
			bgr233model = new IndexColorModel(8, 256, r, g, b);
		}
		return bgr233model;
	}

	public static byte[] getBKColorMixLUT() {
		return colorMixLUT;
	}

	private Palette() {
	}

	/**
	 * For i=128 the intensity is about 0.502, giving gammaTable 55 and recGammaTable 186; the
	 * casts truncate.
	 */
	private static void calcGammaTables() {
		for(int i=0; i<256; i++) {
			double intensity = (double)i/255;
			gammaTable[i] = (int)(255*Math.min(Math.pow(intensity, gamma), 1.0));
			recGammaTable[i] = (int)(255*Math.min(Math.pow(intensity, recGamma), 1.0));
		}
	}

	/**
	 * Failures are reported on standard output rather than thrown.
	 */
	private static void writePNG(BufferedImage img, String name) {
		try {
			if (!ImageIO.write(img, "PNG", new File(name)))
				System.out.printf("Could not write the palette -- no png writer\n");
		} catch (IOException e) {
			System.out.printf("Could not write the palette: %s\n", e.getMessage());
		}
	}

	public static void main(String[] args) {
		// Makes findBestColor print each reused color with its distance.
		verbose = true;
		computeBK2010ColorModel();
		BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		for (int x=0; x<256; x++) for (int y=0; y<256; y++) {
			// Draws 16x16-pixel swatches: the column block gives the low nibble and the row block
			// the high nibble of the palette index.
			int ci = x>>4 | y & 0xf0; ci *= 3;
			int rgb = (bk2010Palette[ci++] & 0xff) << 16 | (bk2010Palette[ci++] & 0xff) << 8 |
					(bk2010Palette[ci] & 0xff);
			img.setRGB(x, y, rgb);
		}
		writePNG(img, "palette.png");
		img = new BufferedImage(768, 768, BufferedImage.TYPE_INT_RGB);
		for (int x=0; x<768; x++) for (int y=0; y<768; y++) {
			// Each mix-table entry becomes a 3x3 block, with x giving the low byte and y the high
			// byte of the pair index.
			int ci = colorMixLUT[x/3 + y/3*256] & 0xff; ci *= 3;
			int rgb = (bk2010Palette[ci++] & 0xff) << 16 | (bk2010Palette[ci++] & 0xff) << 8 |
					(bk2010Palette[ci] & 0xff);
			img.setRGB(x, y, rgb);
		}
		writePNG(img, "colormix.png");
	}
}
