/*
 * Emulates the machine's memory and I/O bus: one short array holds all RAM and ROM images, and a
 * table of 32 pages of 2 KB plus readable, writable and special bitmasks turns 16-bit bus
 * addresses into word offsets in that array. The model setters, 11M writes to 0xFFCE and the SMK
 * control path rebuild the table. Reads and writes check the table first, then the attached
 * plugins in attach order, then built-in registers such as the tape/keyboard port, the I/O port at
 * 0xFFCC, scroll and palette, and finally the superclass. Both write paths first call
 * updateRaster, which uses the time source's cycle count to turn newly scanned video memory into
 * palette-indexed pixels, so setTimeSource and setRaster must run before the first write. The
 * sound renderer, synths and tape reader are optional and checked for null before use.
 */
package bk2010.hardware;

import bk2010.HeartbeatListener;
import bk2010.hardware.bus.QBusObserver;
import bk2010.hardware.bus.QBusProxy;
import bk2010.hardware.bus.QBusReadDTO;
import bk2010.hardware.bus.QBusSlave;
import bk2010.hardware.bus.registers.CPUTimer;
import bk2010.hardware.bus.registers.Keyboard;
import bk2010.hardware.bus.registers.SystemRegs;
import bk2010.io.Joystick;
import bk2010.io.Mouse;
import bk2010.preferences.PathStrings;
import bk2010.sound.AY8910;
import bk2010.sound.SoundRenderer;
import bk2010.sound.WaveReader;
import bk2010.util.BootLog;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
 * BK-001x base emulation assembly class
 */
public final class BaseBK001x extends QBusProxy implements BKMemorySelector {

	/**
	 * Byte length of the readable part of the 0xE000 slot when BASIC is mapped: 0x4000 + 0x1F80 =
	 * 0x5F80 bytes, the full 24448-byte BASIC image placed from the 0xA000 slot on.
	 */
	protected static final int LEN_ROMBASIC10_160 = 0x1F80;
	
	protected static final int LEN_ROMFDD_160 = 0x1000;
	
	protected static final int WLEN_SMK512 = 0x040000;
	
	protected static final int WLEN_1K = 0x200;
	
	/**
	 * Words in one 8 KB long slot, which is four 2 KB pages of 0x400 words.
	 */
	protected static final int WLEN_8K = 0x1000;
	
	/**
	 * Offsets here are word indices into memory: RAM fills 0x00000–0x0FFFF as eight 16 KB pages of
	 * 0x2000 words, ROM images follow from 0x10000, and the 512 KB SMK area runs from OF_SMK to
	 * OF_MEMSIZE.
	 */
	protected static final int OF_RAMB10_120 = 0x04000;
	
	protected static final int OF_RAMB10_140 = 0x05000;
	
	protected static final int OF_ROMB10_100 = 0x10000;
	
	protected static final int OF_ROMBASIC10_120 = 0x11000;
	
	protected static final int OF_ROMBASIC10_140 = 0x12000;
	
	protected static final int OF_ROMBASIC10_160 = 0x13000;
	
	protected static final int OF_ROMB11M_140 = 0x14000;
	
	protected static final int OF_ROMB11M_120 = 0x15000;
		
	protected static final int OF_ROMBASIC11M_1_100 = 0x16000;
	
	protected static final int OF_ROMBASIC11M_0_100 = 0x17000;
	
	protected static final int OF_ROMEXT = 0x19000;
	
	protected static final int OF_SMK = 0x1A000;
	
	protected static final int OF_MEMSIZE = 0x5A000;
	
	/**
	 * Words are little-endian as readRom builds them; the byte write paths patch one half of a
	 * word.
	 */
	protected short memory[] = new short[OF_MEMSIZE];
	
	/**
	 * A bus address selects its page with addr >> 11 and its word within the page with (addr &
	 * 0x7FF) >> 1; 8 << 2 gives 32 pages covering 64 KB.
	 */
	protected static final int MMAP_PAGE_SCALE_BITS = 2;
	
	protected static final int MMAP_PAGE_ADDR_BITS = 11;
	
	protected static final int MMAP_PAGE_MASK = 0x07FF;
	
	protected static final int MMAP_PAGES = 8 << MMAP_PAGE_SCALE_BITS;
	
	/**
	 * Word offset in memory of each page's first word.
	 */
	protected int mMap[] = new int[MMAP_PAGES];
	
	/**
	 * Bit n set when page n can be read from memory; pageMasks gives the four bits of one long
	 * slot.
	 */
	protected int mmapReadable;
				
	protected int mmapWriteable;
	
	/**
	 * Pages with a bit set take the slow write path through palette, plugins and registers.
	 * mapLongPage is the only writer and always leaves bit 31 (0xF800–0xFFFF) set, so after
	 * construction only that page is special.
	 */
	protected int mmapSpecial;
	
	/**
	 * Byte count from 0xE000 up to which the top slot is backed by memory; addresses below 0xE000
	 * always pass this test, and those at or above 0xE000 plus this length are not served from
	 * memory.
	 */
	protected int page160length;
	
	/**
	 * Last value written to the 0xFFCE system register; every path that stores it forces bit 3,
	 * which peekWord echoes back.
	 */
	protected short syswritereg = 0;
	
	/**
	 * Last value given to doClassic11MMap, replayed by setSMKMode before it overlays its own
	 * slots.
	 */
	protected short sysmmapreg = 0;
	
	protected short iowritereg = 0;
	
	protected short ioreadreg = 0;
	
	protected static final short MOUSE_RESET_BIT = 0x0008;
	
	protected short scrollReg = 0;
	
	/**
	 * Bit 14 set disables the timer (see timerEnabled); on 11M, bit 15 clear moves the screen base
	 * and bits 8–11 pick the colour palette.
	 */
	protected short paletteReg = 0x4000;
	
	public static final int VM_1BIT = 0;
	public static final int VM_GRAY = 1;
	public static final int VM_RGB = 2;
	public static final int VM_AUTO = 3;
	
	protected static final int VM_LAST = VM_RGB;
	
	/**
	 * Index of the modePaletteMaps entry used outside 11M colour: 0 monochrome, 1 gray, 2 the
	 * first colour palette.
	 */
	protected int videoMode = VM_RGB;
	
	protected boolean forceGray = false;
	
	protected boolean is11M = false;
	
	protected boolean is11SMK = false;
	
	protected boolean disableSlot100 = false;
			
	protected int frameCounter = 0;
	
	/**
	 * Order matters: reads, writes and interrupt polls use the first plugin whose range or
	 * interrupt matches.
	 */
	protected List<QBusSlave> plugins = new ArrayList<QBusSlave>();
	
	protected List<QBusObserver> observers = new ArrayList<QBusObserver>();
	
	public final Keyboard keyboard = new Keyboard();

	public final Joystick joystick = new Joystick();
	
	public final Mouse mouse;
		
	public final CPUTimer timer = new CPUTimer();
	
	public final SystemRegs sregs = new SystemRegs();
	
	private SoundRenderer srend;
	
	private AY8910 synthA, synthB;
	
	private WaveReader tapeRdr;
	
	/**
	 * Cycles accumulated since the last tape sample advance, kept below TAPE_SPEED between reads.
	 */
	private int tapeDelay = 0;
	
	private long lastTape = 0;
	
	/**
	 * CPU cycles per tape sample.
	 */
	private static final int TAPE_SPEED = 272;
	
	private boolean covoxEnabled;
	
	private boolean covoxSmart;
	
	private boolean covoxByte;
	
	private boolean ioLoopback;
	
	/**
	 * Loads a ROM image as little-endian byte pairs into memory from word offset addr; length is
	 * in bytes. A failure to open or read ends the process with exit code 510 or 511.
	 */
	void readRom(String name, int addr, int length) {
		String romPath = PathStrings.romsPath + name;
		
		BootLog.l("Loading ROM file %s", romPath);
		
		// E.g. 24448 bytes become 12224 words; an odd count reads one extra byte.
		length = (length + 1) >> 1;

		try {
			FileInputStream stream = new FileInputStream(romPath);
			
			// read() returns -1 past end of file, so a short file fills the rest with 0xFF bytes
			// rather than failing.
			for ( int i = 0; i < length; i++ )
				memory[addr++] = (short)((stream.read() & 255) | ((stream.read() & 255) << 8));
			
			stream.close();
		}
		catch (FileNotFoundException e) {
			BootLog.l("Cannot find ROM file %s; %s", name, e.getMessage());
			System.exit(510);
		}
		catch (IOException e) {
			BootLog.l("Cannot access ROM file %s; %s", name, e.getMessage());
			System.exit(511);
		}
	}
	
	/**
	 * Four page bits per long slot: slot n covers pages 4n to 4n+3.
	 */
	protected static final int[] pageMasks = new int[] {
		0x0000000F, 0x000000F0, 0x00000F00, 0x0000F000,
		0x000F0000, 0x00F00000, 0x0F000000, 0xF0000000
	};
	
	public static final int SMK_EN_MASK = 0x06;
	
	public static final int SMK_PAGE0_BIT = 10;
	
	public static final int SMK_PAGE1_BIT = 2;
	
	public static final int SMK_PAGE2_BIT = 3;
	
	public static final int SMK_PAGE3_BIT = 0;
	
	/**
	 * Points long slot 0–7 at consecutive pages from word offset offset and marks it readable plus
	 * writable or read-only. E.g. mapLongPage(4, 0x10000, false) sets mMap[16..19] to 0x10000,
	 * 0x10400, 0x10800, 0x10C00 and clears write bits 16–19.
	 */
	protected void mapLongPage(int longSlot, int offset, boolean writeable) {
		longSlot <<= MMAP_PAGE_SCALE_BITS;
		
		int pages = 1 << MMAP_PAGE_SCALE_BITS;
		
		// offsets are in words, pages are in bytes
		for ( int i = 0; i < pages; i++, offset += (MMAP_PAGE_MASK + 1) >> 1 )
			mMap[i + longSlot] = offset;
		
		int pageMask = pageMasks[longSlot >> MMAP_PAGE_SCALE_BITS];
		
		mmapReadable |= pageMask;
		if ( writeable )
			mmapWriteable |= pageMask;
		else
			mmapWriteable &= ~pageMask;
		// Setting bit 31 after the clear keeps the register page special even when slot 7 is
		// remapped.
		mmapSpecial = (mmapSpecial & ~pageMask) | 0x80000000;
	}
	
	/**
	 * Applies the 11M memory-map word, saved in sysmmapreg for setSMKMode to replay. Bits 12–14
	 * pick the RAM page for slots 2–3 (0x4000–0x7FFF). Unless setSMKMode owns slot 4, bits 0, 1, 3
	 * and 4 pick a ROM for slots 4–5, or, with all four clear, bits 8–10 pick a RAM page there.
	 */
	void doClassic11MMap(short data)
	{
		sysmmapreg = data;

		if ( !disableSlot100 ) {
			int romSel = data & 0x1B;
			
			if ( romSel != 0 ) {
				if ( (romSel & 1) != 0 ) {
					mapLongPage(4, OF_ROMBASIC11M_0_100, false);
					// 6 << 14 is word 0x18000, the second 8 KB of bas11m_0.rom, which the
					// constructor loads as 16 KB at 0x17000.
					mapLongPage(5, 6 << 14, false);
				}
				else if ( (romSel & 2) != 0 ) {
					mapLongPage(4, OF_ROMBASIC11M_1_100, false);
					mapLongPage(5, OF_ROMB11M_120, false);
				} else {
					// Only bits 3 or 4 set: slots 4–5 become neither readable nor writable.
					mmapReadable &= ~(pageMasks[4] | pageMasks[5]);
					mmapWriteable &= ~(pageMasks[4] | pageMasks[5]);
				}
			} else {
				int ramSel = (data >> 8) & 7;
				// Each RAM page is 0x2000 words (16 KB); the XOR reorders selectors, e.g. 6 gives
				// offset 0, 0 gives 0xC000 and 7 gives 0x2000.
				int ramAddr = (ramSel ^ 6) << 13;
 				mapLongPage(4, ramAddr, true);
 				mapLongPage(5, ramAddr + WLEN_8K, true);
			}
		}

		{
			int ramSel = (data >> 12) & 7;
			
			int ramAddr = (ramSel ^ 6) << 13;
			
			mapLongPage(2, ramAddr, true);
			mapLongPage(3, ramAddr + WLEN_8K, true);
		}
	}
	
	/**
	 * Load ROM images and initialize memory mapping
	 */
	public BaseBK001x(Mouse mouse, boolean useSMKROM) {
		this.mouse = mouse;
		
		// BASIC is the default model. The loop below then fills the first 16384 words (the RAM
		// under slots 0–3) with 0x0000 and 0xFFFF alternating per word, with the phase flipping
		// every 128 words: word 0 is 0, word 1 is 0xFFFF and word 128 is 0xFFFF.
		setBASIC10Model();

		// preload memory pattern
		for ( int i = 0; i < 16384; i++ )
			memory[i] = (short)((((i >> 7) ^ i) & 1) == 1 ? 0x0000FFFF : 0);

		// Load ROM file(s)
		readRom("monit10.rom", OF_ROMB10_100, 8192);
		// Sizes are in bytes: 24448 is the BASIC image spanning slots 5–7, and WLEN_8K<<1 is 8 KB.
		readRom("basic10.rom", OF_ROMBASIC10_120, 24448);
		readRom("b11m_bos.rom", OF_ROMB11M_140, WLEN_8K<<1);
		readRom("b11m_ext.rom", OF_ROMB11M_120, WLEN_8K<<1);
		readRom("bas11m_0.rom", OF_ROMBASIC11M_0_100, WLEN_8K<<2);
		readRom("bas11m_1.rom", OF_ROMBASIC11M_1_100, WLEN_8K<<1);
		
		// Either image goes in the extension slot, and both are read as WLEN_8K = 0x1000 bytes,
		// i.e. 4 KB.
		if ( useSMKROM )
			readRom("smk512.rom", OF_ROMEXT, WLEN_8K );
		else
			readRom("fdd.rom", OF_ROMEXT, WLEN_8K);

		// Built-in register plugins are added first, so they win over anything attached later at
		// overlapping addresses.
		plugins.add(keyboard);

		plugins.add(timer);
		
		plugins.add(sregs);
	}

	public void setSynths(AY8910 synthA, AY8910 synthB) {
		this.synthA = synthA;
		this.synthB = synthB;
	}
	
	public void setTapeReader(WaveReader rdr) {
		tapeRdr = rdr;
	}
	
	/**
	 * Set BK-0010 memory mapping model 
	 */
	@Override
	public void setBase10Model()
	{
		// Slots 0–3 map the first 32 KB of RAM and slot 4 the monitor ROM; slots 5–7 keep their
		// old table entries but lose read access below.
		is11M = false;
		mapLongPage(0, 0, true);
		mapLongPage(1, WLEN_8K, true);
		mapLongPage(2, WLEN_8K * 2, true);
		mapLongPage(3, WLEN_8K * 3, true);
		mapLongPage(4, OF_ROMB10_100, false);
		
		// slots 5-7 are not readable
		mmapReadable &= 0x000FFFFF;
	}
	
	/**
	 * Set BK-0010.01 memory mapping model (disk ROM, no BASIC)
	 */
	@Override
	public void setFDD10Model()
	{
		setBase10Model();
		// Word offsets 0x4000 and 0x5000 are RAM just past the first 32 KB, made writable slots
		// 5–6.
		mapLongPage(5, OF_RAMB10_120, true); 
		mapLongPage(6, OF_RAMB10_140, true);
		mapLongPage(7, OF_ROMEXT, false);

		// Only the first 4 KB of the 0xE000 slot is memory; from 0xF000 up, accesses are not
		// served from memory.
		page160length = LEN_ROMFDD_160;
	}
	
	/**
	 * Set BK-0010.01 memory mapping model (BASIC ROM)
	 */
	@Override
	public void setBASIC10Model()
	{
		setBase10Model();
		mapLongPage(5, OF_ROMBASIC10_120, false);
		mapLongPage(6, OF_ROMBASIC10_140, false);
		mapLongPage(7, OF_ROMBASIC10_160, false);
		
		// 0160 page is ROM too
		mmapReadable |= 0x80000000;
		
		page160length = LEN_ROMBASIC10_160;
	}
	
	/**
	 * Set BK-0011M FDD memory model
	 */
	public void setFDD11MModel() {
		// Every slot is remapped and made readable: RAM at word offsets 0, 0x1000, 0xC000 and
		// 0x8000 for slots 0–5, then the 11M system ROM and the extension ROM.
		is11M = true;

		mapLongPage(0, 0, true);
		mapLongPage(1, WLEN_8K, true);
		int addr = 0xC000;
		mapLongPage(2, addr, true);
		mapLongPage(3, addr + WLEN_8K, true);
		addr = 0x8000;
		mapLongPage(4, addr, true);
		mapLongPage(5, addr + WLEN_8K, true);
		mapLongPage(6, OF_ROMB11M_140, false);
		mapLongPage(7, OF_ROMEXT, false);	

		page160length = LEN_ROMFDD_160;
	}
	
	public void setSMK11Model() {
		setFDD11MModel();
		
		is11SMK = true;
		
		// 0x0070 selects SMK mode 7 ((0x70 >> 4) & 7) with segment 0; force skips the arming
		// sequence.
		setSMKMode((short)0x0070, true);
	}
	
	boolean smkCREnabled = false;
	
	short oldSMKCR = 0;
	
	/**
	 * Handles a write to the SMK control register. Unless forced, a write whose low nibble is 6
	 * only arms the register; each later write is applied, and one whose low nibble is not 6 also
	 * disarms it. E.g. 0x0006 arms with no remap, then 0x0046 remaps to mode 4 and stays armed.
	 * Returns false for non-SMK models and for an ignored write.
	 */
	protected boolean setSMKMode(short data, boolean force) {
		if ( !is11SMK )
			return false;
		
		boolean doUpdate = force;
		if ( !force ) {
			if ( !smkCREnabled ) {
				if ( (data & 0x0F) == 0x06 ) {
					smkCREnabled = true;
					return true;
				}
				else {
					return false;
				}
			}
			
			if ( (data & 0x0F) != 0x06 ) {
				smkCREnabled = false;
			}
			
			doUpdate = true;
		}
		
		oldSMKCR = data;
		
		if ( !doUpdate )
			return false;
		
		// Clearing the flag lets doClassic11MMap restore slots 2–5 from sysmmapreg before the mode
		// below overlays them; modes that take slot 4 set it again, so later 0xFFCE writes leave
		// slots 4–5 alone.
		disableSlot100 = false;
		
		// set up non-100 slots
		doClassic11MMap(sysmmapreg);
		
		
		// Segment index 0–15 from bits 0, 2, 3 and bit 10 moved to bit 1, each step 1 << 14 =
		// 0x4000 words (32 KB) past 106496 = OF_SMK, so index 15 ends at OF_MEMSIZE. E.g. data
		// 0x0404 gives index 4 | 2 = 6, so seg = 0x1A000 + 0x18000 = 0x32000.
		int seg = 0;
		
		seg |= data & 0x000D;
		seg |= (data >> 9) & 2;
		
		seg = 106496 + (seg<<14);
		
		// 0x2000 - 512 = 0x1E00 bytes, so 0xFE00 and up stay registers; mode 7 widens this to the
		// full 8 KB.
		page160length = ((WLEN_8K<<1)-512);
		
		// The top 4 KB of the segment (word 0x3800 into it), mapped at 0xF000–0xFFFF only by modes
		// 3 and 6, which break out of the switch.
		int page170ofs = seg + (WLEN_8K * 3 + (WLEN_8K>>1));
		
		// Mode from bits 4–6. Modes 0 and 2 share one layout, the segment's upper 16 KB at 0xC000,
		// and return before the 0xF000 mapping.
		switch ( ((data >> 4) & 7) ) {
		case 0:
			mapLongPage(6, seg + (WLEN_8K<<1), true);
			mapLongPage(7, seg + (WLEN_8K + (WLEN_8K<<1)), true);
			return true;
		case 1:
			mapLongPage(4, seg + (WLEN_8K<<1), true);
			mapLongPage(5, seg + (WLEN_8K + (WLEN_8K<<1)), true);
			mapLongPage(6, seg + 0, true);
			mapLongPage(7, seg + WLEN_8K, true);
			disableSlot100 = true;
			return true;
		case 2:
			mapLongPage(6, seg + (WLEN_8K<<1), true);
			mapLongPage(7, seg + (WLEN_8K + (WLEN_8K<<1)), true);
			return true;
		case 3:
			// Mode 3 puts the segment's second and third 8 KB at 0xA000 and 0xC000 and the
			// extension ROM at 0xE000, whose top 4 KB is replaced below; slot 4 is unmapped.
			mapLongPage(5, seg + WLEN_8K, true);
			mapLongPage(6, seg + (WLEN_8K<<1), true);
			mapLongPage(7, OF_ROMEXT, false);
			
			// reset slot 100
			mmapReadable &= ~pageMasks[4];
			mmapWriteable &= ~pageMasks[4];
			
			disableSlot100 = true;
			break;
		case 4:
			// Mode 4 maps all 32 KB of the segment from 0x8000 but leaves 0x8000–0x9FFF read-only;
			// mode 5 is the same layout with that slot writable.
			mapLongPage(4, seg + 0, true);
			mapLongPage(5, seg + WLEN_8K, true);
			mapLongPage(6, seg + (WLEN_8K<<1), true);
			mapLongPage(7, seg + (WLEN_8K + (WLEN_8K<<1)), true);
			disableSlot100 = true;

			// slot 100 is read-only
			mmapWriteable &= ~pageMasks[4];
			return true;
		case 5:
			mapLongPage(4, seg + 0, true);
			mapLongPage(5, seg + WLEN_8K, true);
			mapLongPage(6, seg + (WLEN_8K<<1), true);
			mapLongPage(7, seg + (WLEN_8K + (WLEN_8K<<1)), true);
			disableSlot100 = true;
			return true;
		case 6:
			// populate slots 140 and 160
			mapLongPage(6, OF_ROMB11M_140, false);
			mapLongPage(7, OF_ROMEXT, false);
			break;
		case 7:
			// In mode 7 the whole 0xE000 slot counts as memory, and pages 30–31 copy pages 28–29,
			// so 0xF000–0xFFFF mirrors the first 4 KB of the extension ROM, readable but not
			// writable.
			page160length = (WLEN_8K<<1);
			
			mapLongPage(5, seg + (WLEN_8K + (WLEN_8K<<1)), true);
			mapLongPage(6, seg + 0, true);
			mapLongPage(7, OF_ROMEXT, false);
			
			// move pages
			mMap[30] = mMap[28];
			mMap[31] = mMap[29];
			disableSlot100 = true;
			
			mmapReadable |= 0xC0000000;
			// reset slot 100
			mmapReadable &= ~pageMasks[4];
			mmapWriteable &= ~pageMasks[4];
			return true;
		default:;
		}
		
		// map slot 170 if we got so far

		mMap[30] = page170ofs;
		mMap[31] = page170ofs + ((MMAP_PAGE_MASK + 1) >> 1);
		
		mmapReadable |= 0xC0000000;
		mmapWriteable |= 0xC0000000;
		
		return true;
	}
	
	/**
	 * For SMK, bit 2 clear gives true; plain 11M returns true. On 0010, bits 2–3 pick the model:
	 * 0x8 base, 0xC BASIC (the only false result), anything else the disk ROM layout.
	 */
	@Override
	public boolean setMemoryModelByFDCBits(short data) {
		if ( is11SMK ) {
			setSMKMode(data, false);
			
			return (data & 4) == 0;
		}
		
		if ( is11M )
			return true;
		
		boolean isReadable = true;

		// direct model change
		switch ( data & 0x000C ) {
		case 0x8:
			setBase10Model();
			break;
		case 0xC:
			setBASIC10Model();
			isReadable = false;
			break;
		default:
			setFDD10Model();
		}
		
		return isReadable;
	}
	
	public void attach(QBusSlave plugin) {
		plugins.add(plugin);
	}
	
	public void addObserver(QBusObserver observer) {
		observers.add(observer);
	}
	
	public void removeObserver(QBusObserver observer) {
		observers.remove(observer);
	}
	
	boolean oldMouseReset = false;
	
	/**
	 * Any value with bit 3 set discards pending mouse movement through consumeMove.
	 */
	protected void checkMouseReset(int data) {
		boolean newReset = (data & MOUSE_RESET_BIT) != 0;
		
		if ( newReset )
			mouse.consumeMove();
		
		oldMouseReset = newReset;
	}
	
	/**
	 * Returns the unsigned word, or -1 when nothing here answers; the only side effect is
	 * advancing the tape reader on a 0xFFCE read. Memory answers only on a readable page below
	 * 0xE000 + page160length.
	 */
	@Override
	public int peekWord(int addr) {
		addr &= 0xFFFF;
		
		int page = (addr >> MMAP_PAGE_ADDR_BITS);
		int pageMask = 1 << page;
		
		int mapped = mMap[page] + ((addr & MMAP_PAGE_MASK) >> 1);
		
		if ((mmapSpecial & pageMask) == 0 && addr < 0xE000+page160length && (mmapReadable & pageMask) != 0)
			return memory[mapped] & 0x0000FFFF;
		
		if ((mmapReadable & pageMask) != 0 && addr < 0xE000+page160length)
			return memory[mapped] & 0x0000FFFF;

		// System port: bit 5 follows the tape sample, bit 6 is set while no key is down, fixed
		// model bits are added, and bit 3 echoes syswritereg.
		if (((addr & ~1) == 0xffce)) {
			// Bit 5 starts set and is ANDed with the sample; without a tape reader it stays set.
			int tape = 32;
			
			if ( tapeRdr != null ) {
				long cyc = ts.getCycles();
				long delta = cyc - lastTape;
				
				// With bit 7 of syswritereg set, elapsed cycles count as zero, so the tape does
				// not advance.
				if ( (syswritereg & 0x0080) != 0 )
					delta = 0;
				
				lastTape = cyc;
				
				// Elapsed cycles build up in tapeDelay, and each 272 advance one sample; e.g.
				// tapeDelay 100 and delta 500 make 600, giving two advances and leaving tapeDelay
				// 56.
				if ( (delta + tapeDelay) < TAPE_SPEED ) {
					tapeDelay += delta;
					tape &= tapeRdr.lastSample();
				} else {
					// A gap of 100000 samples or more drops the backlog and takes only the next
					// sample.
					if ( delta < 100000L * TAPE_SPEED ) {
						tapeDelay += delta;
						while ( tapeDelay >= TAPE_SPEED ) {
							tapeRdr.nextSample();
							tapeDelay -= TAPE_SPEED;
						}
						tape &= tapeRdr.lastSample();
					} else {
						tapeDelay = 0;
						tape &= tapeRdr.nextSample();
					}
				}
			}
			
			// bit 6 is set while no key is pressed
			if (!keyboard.getKeyDown())
				tape |= 64;
			
			if ( is11M )
				tape |= 0xC080;
			else
				tape |= 0x8090;

			tape |= syswritereg & 8;

			return tape;
		}
		
		if (((addr & ~1) == 0xffb4)) 
			return scrollReg;
			
		return -1;
	}
	
	/**
	 * Observers see access type 2 for an opcode fetch and 1 for data. The peekWord value, or
	 * 0xFFFF when it returned -1, stays in result for a plugin to override.
	 */
	@Override
	public boolean readWord(int addr, QBusReadDTO result, boolean opcode) {
		addr &= 0xFFFF;
		
		// notify with specific access type
		for ( QBusObserver observer : observers )
			observer.memoryAccessNotification(addr, opcode ? 2 : 1, 0);
		
		int read = peekWord(addr);
	
		boolean replied = read >= 0;
		
		result.value = (short)read;

		for ( QBusSlave plugin : plugins ) {
			int base = plugin.getBaseAddress() & 0xFFFF;
			
			// Only the first plugin whose word range covers addr is asked, and the search stops
			// there even if it does not answer.
			if ( base <= addr && ((addr - base) >> 1) < plugin.getNumWords() ) {
				replied |= plugin.readWord(addr, result, false);
				break;
			}
		}

		if (((addr & ~1) == 0xffcc)) {
			// The input port always answers, with the three sources ORed in (onto 0 where nothing
			// else answered, not onto the -1 of peekWord).
			result.value = (short)((replied ? result.value : 0) | ioreadreg | joystick.getIO() | mouse.getIO());
			return true;
		}
		
		if ( replied )
			return true;
		
		return super.readWord(addr, result, opcode);
	}
	
	/**
	 * The byte sits in its own lane of data: the low byte for an even address, the high byte for
	 * an odd one. Observers get type 3. Non-special pages store the byte or pass the write to the
	 * superclass; the register page tries palette, plugins, memory and then each register.
	 */
	@Override
	public boolean writeByteAsWord(int addr, short data) {
		addr &= 0xFFFF;
		
		int page = (addr >> MMAP_PAGE_ADDR_BITS);
		int pageMask = 1 << page;
		
		int mapped = mMap[page] + ((addr & MMAP_PAGE_MASK) >> 1);

		for ( QBusObserver observer : observers )
			observer.memoryAccessNotification(addr, 3, data);

		updateRaster();
		
		if ( (mmapSpecial & pageMask) == 0 ) {
			if ( addr < 0xE000+page160length && (mmapWriteable & pageMask) != 0 ) {
				if ( (addr & 1) == 0 )
					memory[mapped] = (short)((memory[mapped] & 0xFF00) | (data & 0xFF));
				else
					memory[mapped] = (short)((memory[mapped] & 0xFF) | (data & 0xFF00));
				return true;
			}
			
			return super.writeWord(addr, data);
		}
		
		// On 11M the palette register takes the whole data value, whichever lane is addressed.
		if ( is11M && (addr & 0xFFFE) == 0xFFB2 ) {
			paletteReg = data;
			return true;
		}

		for ( QBusSlave plugin : plugins ) {
			int base = plugin.getBaseAddress() & 0xFFFF;
			
			if ( base <= addr && ((addr - base) >> 1) < plugin.getNumWords() )
				return plugin.writeByteAsWord(addr, data);
		}
		
		if ( (mmapWriteable & pageMask) != 0 && addr < 0xE000+page160length) {
			if ( (addr & 1) == 0 )
				memory[mapped] = (short)((memory[mapped] & 0xFF00) | (data & 0xFF));
			else
				memory[mapped] = (short)((memory[mapped] & 0xFF) | (data & 0xFF00));
			return true;
		}
		
		// Only an even-address byte write checks the mouse reset bit.
		if ( addr == 0xFFCC ) {
			checkMouseReset(data);
		}
		
		if ( (addr & 0xFFFE) == 0xFFCC ) {
			// With loopback, the written byte also becomes what reads of 0xFFCC return, through
			// ioreadreg.
			if ( ioLoopback ) {
				if ( (addr & 1) != 0 )
					ioreadreg = (short)((ioreadreg & 0xFF) | (data & 0xFF00));
				else
					ioreadreg = (short)((ioreadreg & 0xFF00) | (data & 0xFF));
			}
			
			// Low-byte writes feed sound: the renderer catches up first, then covox and synth A
			// get the byte, synth A's copy inverted.
			if ( (addr & 1) == 0 ) {
				if ( srend != null ) {
					srend.catchUp();
					if ( covoxEnabled ) {
						if ( covoxSmart ) {
							// Smart covox skips an output when the byte differs from the last one
							// only in bit 3, or when the previous port write was a word write;
							// covoxByte records that this write was a byte.
							if ( ((iowritereg ^ data) & 0xFF) != 8 ) {
								if ( covoxByte )
									srend.updateCovox(data);
							}
							covoxByte = true;
						} else {
							srend.updateCovox(data);
						}
					}
					
					if ( synthA != null )
						synthA.writeReg((byte)~data);
				}

				iowritereg = (short)((iowritereg & 0xFF00) | (data & 0xFF));
			} else {
				iowritereg = (short)((iowritereg & 0xFF) | (data & 0xFF00));
			}
			
			return true;
		}
		
		if ( addr == 0xFFCE ) {
			// Low byte of the system register, with bit 3 forced; bit 6 goes to the renderer's
			// updateBit.
			syswritereg = (short)((syswritereg & 0xFF00) | (data & 0xFF) | 8);
			if ( srend != null )
				srend.updateBit((data&0x40));
			return true;
		}
		
		if ( addr == 0xFFCF ) {
			// High byte; bit 3 is forced here too.
			syswritereg = (short)((syswritereg & 0x00FF) | (data & 0xFF00) | 8);
			return true;
		}
		
		if ( (addr & 0xFFFE) == 0xFFB4 ) {
			// The & 0x2FF then keeps only bits 0–7 and 9 of the result.
			int mask = (addr & 1) != 0 ? 0xFF00 : 0x00FF;
			// The written byte replaces its lane; the other byte is kept.
			scrollReg = (short)(((data & mask) | (scrollReg & ~mask)) & 0x2FF);
			return true;
		}
		
		return super.writeByteAsWord(addr, data);
	}
	
	/**
	 * Same page checks as writeByteAsWord, with observer type 0. On the register page a word can
	 * both land in memory and drive a register; wasWritten only keeps the superclass from also
	 * getting it.
	 */
	@Override
	public boolean writeWord(int addr, short data) {
		addr &= 0xFFFF;
		
		int page = (addr >> MMAP_PAGE_ADDR_BITS);
		int pageMask = 1 << page;
		
		int mapped = mMap[page] + ((addr & MMAP_PAGE_MASK) >> 1);
		
		for ( QBusObserver observer : observers )
			observer.memoryAccessNotification(addr, 0, data);
		
		updateRaster();
		
		if ((mmapSpecial & pageMask) == 0) {
			if (addr < 0xE000+page160length && (mmapWriteable & pageMask) != 0) {
				memory[mapped] = data;
				return true;
			}
			
			return super.writeWord(addr, data);
		}

		if ( is11M && (addr & 0xFFFE) == 0xFFB2 ) {
			paletteReg = data;
			return true;
		}

		for ( QBusSlave plugin : plugins ) {
			int base = plugin.getBaseAddress() & 0xFFFF;
			
			if ( base <= addr && ((addr - base) >> 1) < plugin.getNumWords() )
				return plugin.writeWord(addr, data);
		}
		
		boolean wasWritten = false;
		if (addr < 0xE000 + page160length && (mmapWriteable & pageMask) != 0) {
			memory[mapped] = data;
			wasWritten = true;
		}
		
		// Word writes to the I/O port: loopback copies the whole word, the mouse bit is checked,
		// and synth A gets the inverted low byte as its register index.
		if ((addr & 0xFFFE) == 0xFFCC) {
			if ( ioLoopback )
				ioreadreg = data;  
			checkMouseReset(data);
			if ( srend != null ) {
				if ( covoxEnabled ) {
					if ( covoxSmart ) {
						// Mirror of the byte rule: a word write reaches covox only if the previous
						// port write was also a word and the change is not bit 3 alone.
						if ( ((iowritereg ^ data) & 0xFF) != 8 ) {
							if ( !covoxByte )
								srend.updateCovox(data);
						}
						covoxByte = false;
					} else {
						srend.updateCovox(data);
					}
				}
				
				if ( synthA != null )
					synthA.setRegIndex(~data & 0xFF);
			}
			
			iowritereg = data;
			
			return true;
		}
		
		if ((addr & 0xFFFE) == 0xFFCE) {
			// On 11M, a word with bit 11 set is a memory-map command and leaves syswritereg
			// untouched; any other word replaces syswritereg with bit 3 forced.
			if ( is11M && (data & 0x0800) != 0 )
				doClassic11MMap(data);
			else {
				syswritereg = (short)(data | 8);
				if ( srend != null )
					srend.updateBit((data&0x40));
			}
			return true;
		}

		if ( (addr & 0xFFFE) == 0xFFB4 ) {
			scrollReg = (short)(data & 0x2FF);
			return true;
		}
		
		if ( !wasWritten )
			return super.writeWord(addr, data);
		
		return true;
	}

	@Override
	public int getBaseAddress() {
		return 0;
	}

	@Override
	public int getNumWords() {
		// 0x8000 words, the whole 64 KB from base 0.
		return 0x4000*2;
	}

	@Override
	public boolean gotInterrupt() {
		for ( QBusSlave plugin : plugins ) {
			if ( plugin.gotInterrupt() )
				return true;
		}
		return false;
	}
	
	@Override
	public byte interruptVector() {
		// Plugins are polled in attach order, and the first pending one supplies the vector; -1
		// when none is pending.
		for ( QBusSlave plugin : plugins ) {
			if ( plugin.gotInterrupt() )
				return plugin.interruptVector();
		}
	
		return -1;
	}

	public void coldReset() {
		// SMK models get their power-on mode 7 layout back before plugins and synths reset; other
		// models keep the current map.
		if ( is11SMK )
			setSMK11Model();
		reset();
	}
	
	@Override
	public void reset() {
		for ( QBusSlave plugin : plugins )
			plugin.reset();
		if ( synthA != null )
			synthA.reset();
		if ( synthB != null )
			synthB.reset();
	}
	
	public boolean timerEnabled() {
		// Bit 14 of paletteReg clear enables the timer, so the initial 0x4000 starts with it
		// disabled.
		if ( (paletteReg & 0x4000) == 0 )
			return true;
		return false;
	}
	
	public boolean stopKeyEnabled() {
		// Bit 12 of syswritereg clear enables the stop key.
		if ( (syswritereg & 0x1000) == 0 )
			return true;
		return false;
	}
		
	public void setSoundRenderer(SoundRenderer sr) {
		srend = sr;
	}
	
	/**
	 * 1 is plain covox, 2 smart (see the port write paths), 3 plain with port loopback; any other
	 * value clears only covoxEnabled, leaving covoxSmart and ioLoopback as they were.
	 */
	public void setCovoxMode(int mode) {
		switch ( mode ) {
		case 1:
			covoxSmart = false;
			covoxEnabled = true;
			ioLoopback = false;
			break;
		case 2:
			covoxSmart = true;
			covoxEnabled = true;
			ioLoopback = false;
			break;
		case 3:
			covoxSmart = false;
			covoxEnabled = true;
			ioLoopback = true;
			break;
		default:
			covoxEnabled = false;
		}
	}
	
	/**
	 * 11M toggles between RGB and 1-bit; 0010 steps through 1-bit, gray, RGB and back to 1-bit.
	 */
	public void cycleVideomodes() {
		forceGray = false;
		
		if ( is11M )
			videoMode = videoMode == VM_RGB ? VM_1BIT : VM_RGB;
		else
			videoMode = videoMode >= VM_RGB ? VM_1BIT : videoMode + 1;
		
		updateRaster();
	}
	
	public void setColorMode(int mode) {
		forceGray = false;
		
		videoMode = mode;
		
		updateRaster();
	}
	
	public void forceGray() {
		forceGray = true;
		videoMode = VM_GRAY;
		updateRaster();
	}
	
	public void forceMono() {
		forceGray = false;
		videoMode = VM_1BIT;
		updateRaster();
	}
	
	/**
	 *  Modern video-related elements 
	 */
	
	private static final byte BC_LGRAY = 0x7;

	private static final byte BC_DGRAY = 0x8;
	
	private static final byte BC_BLACK = 0x0;
	
	private static final byte BC_BLUE = 0x9;

	private static final byte BC_GREEN = 0xA;
	
	private static final byte BC_RED = 0xC;
	
	private static final byte BC_YELLOW = 0xE;
	
	private static final byte BC_MAGENTA = 0xD;

	private static final byte BC_CYAN = 0xB;
	
	private static final byte BC_WHITE = 0xF;
	
	private static final byte BC_MRED = 0x10;
	
	private static final byte BC_DRED = 0x11;
	
	private static final byte BC_YG = 0x12;
	
	private static final byte BC_LG = 0x13;
	
	private static final byte BC_VIOLET = 0x14;
	
	private static final byte BC_DARKVIOLET = 0x15;	
	
	/**
	 * Entry 1 of modePaletteMaps: two-bit pixel values as gray levels.
	 */
	private static final byte[] monoColorMap = {
		/* 00 - 0x0 */ BC_BLACK, /* 01 - 0x8 */ BC_DGRAY, /* 10 - 0x7 */ BC_LGRAY, /* 11 - 0xF */ BC_WHITE
	};
	
	/**
	 * Sixteen 4-colour palettes, one per row of four; row i becomes modePaletteMaps entry 2 + i,
	 * chosen by palette bits 8–11 on 11M.
	 */
	private static final byte[] fullColorMap = {
		BC_BLACK, BC_BLUE, BC_GREEN, BC_RED,
		BC_BLACK, BC_YELLOW, BC_MAGENTA, BC_RED,
		BC_BLACK, BC_CYAN, BC_BLUE, BC_MAGENTA,
		BC_BLACK, BC_GREEN, BC_CYAN, BC_YELLOW,
		
		BC_BLACK, BC_MAGENTA, BC_CYAN, BC_WHITE,
		BC_BLACK, BC_WHITE, BC_WHITE, BC_WHITE,
		
		BC_BLACK, BC_MRED, BC_DRED, BC_RED,
		BC_BLACK, BC_YG, BC_LG, BC_YELLOW,
		
		BC_BLACK, BC_VIOLET, BC_DARKVIOLET, BC_MAGENTA,
		BC_BLACK, BC_LG, BC_DARKVIOLET, BC_DRED,

		BC_BLACK, BC_YG, BC_VIOLET, BC_MRED,
		BC_BLACK, BC_CYAN, BC_YELLOW, BC_RED,

		BC_BLACK, BC_RED, BC_GREEN, BC_CYAN,
		BC_BLACK, BC_CYAN, BC_YELLOW, BC_WHITE,

		BC_BLACK, BC_YELLOW, BC_GREEN, BC_WHITE,
		BC_BLACK, BC_CYAN, BC_GREEN, BC_WHITE
	};

	/**
	 * 18 entries: 0 monochrome, 1 gray, 2–17 colour palettes.
	 */
	private static final int MPM_COUNT = 0x12;
	
	private static final int MPM_PPS = 0x8;
	
	private static final int MPM_PPS_BITS = 3;
	
	private static final int MPM_SIZE = 0x100;
	
	/**
	 * For each entry and each byte value, the 8 raster bytes that byte expands to: 18 × 256 × 8 =
	 * 36864 bytes, indexed by entry * 2048 + byte * 8.
	 */
	private static final byte[] modePaletteMaps = new byte[MPM_COUNT*MPM_SIZE*MPM_PPS];

	static {
		// The table is static, so a later setMonochromeColor call rewrites entry 0 for all
		// instances.
		setMonochromeColor(BC_WHITE);
		fillMPMEntry(1, monoColorMap, 0);
		for ( int i = 0; i < 16; i++ )
			fillMPMEntry(2+i, fullColorMap, 4*i);
	}
	
	/**
	 * Raster mimics real BK's image source
	 * Size = 48 * 320
	 */
	protected byte raster[];
	
	protected static final int RS_WIDTH = 48;
	
	protected static final int RS_SIZE = RS_WIDTH * 320;
	
	protected static final int RS_ADDRSYNC = 13440;
	
	protected static final int RS_TOPBLANK = 40;
	
	protected static final int RS_LEFTBLANK = 12;
	
	TimeSource ts;
	
	/**
	 * cpw is cycles per word period, cpl per line, cpf per frame.
	 */
	int cpw;
	
	int cpl;
	
	int cpf;

	long lastCycles;
	
	long lastFullFrame;
	
	// end position of last update
	int lastBeamPos;
	
	// video position copied past video memory
	int lastVidPos;
	
	// subcounter in CPU cycles between 8-pixel blocks
	int lastSubPos;
	
	int scrollPos;
	
	public void setRaster(byte[] aRaster) {
		raster = aRaster;
		lastVidPos = 0;
	}
	
	public void setTimeSource(TimeSource ts, int freq) {
		this.ts = ts;
		// E.g. freq 3000000 gives cpw 4, cpl 192 and cpf 61440. freq must be at least 750000 so
		// that cpw is not zero, since updateRaster divides by it.
		cpw = freq / 750000;
		cpl  = cpw * 48;
		cpf = cpw * (320 * 48); 
		
		lastCycles = lastFullFrame = ts.getCycles();
		lastBeamPos = 0;
		lastSubPos = 0;
		lastVidPos = 0;
		// Scroll latch: the low byte of scrollReg plus 40 lines, modulo 256, times 32 words per
		// line; scrollReg 0 starts reading at word 1280, and scrollReg 216 at word 0.
		scrollPos = ((scrollReg+40)&255)*32;
	}
	
	/**
	 * Update raster content according to palette & like
	 * 	 
	 * @return false
	 */
	public boolean updateRaster() {
		// Elapsed cycles plus the leftover sub-word cycles become word periods of beam movement;
		// the video words passed are converted, and the remainder is kept in lastSubPos.
		long cycles = ts.getCycles();
		long step = cycles - lastCycles + lastSubPos;
		int newBeamPos, newVidPos;
	
		// Less than one word period: nothing changes, not even lastCycles, so the cycles keep
		// accumulating.
		if ( step < cpw )
			return false;
		
		// A frame or more has elapsed: whole frames are counted and the rest of the screen is
		// drawn at once.
		if ( step >= cpf ) {
			frameCounter += step / cpf;
			step = step % cpf;
			lastSubPos = (int)step % cpw;
			newBeamPos = lastBeamPos + (int)step / cpw;
			newVidPos = 0x2000;
		} else {
			lastSubPos = (int)step % cpw;
			newBeamPos = lastBeamPos + (int)step / cpw;
			
			// convert beam pos into memory ref
			int y = newBeamPos / RS_WIDTH;
			int x = newBeamPos % RS_WIDTH;
			
			y = Math.max(y - RS_TOPBLANK, 0);
			x = Math.max(Math.min(x - RS_LEFTBLANK, 31), 0);
			
			newVidPos = Math.min(x + y * 32, 0x2000);
		}

		// HW scroll can be performed only on sync area ...
		if ( (lastBeamPos < RS_ADDRSYNC && newBeamPos >= RS_ADDRSYNC) || lastBeamPos > newBeamPos ) {
			scrollPos = ((scrollReg+40)&255)*32;
		}

		lastBeamPos = newBeamPos;

		if ( newVidPos > lastVidPos ) {
			// Screen base in words: 0x2000 (byte 0x4000), or word 0xE000, another RAM page, on 11M
			// with palette bit 15 clear.
			int base = is11M && (paletteReg & 0x8000) == 0 ? 0xE000 : 0x2000;
			int src = (scrollPos + lastVidPos) & 0x1FFF;
			int dst = lastVidPos * MPM_PPS * 2;
	
			// With bit 9 of scrollReg clear, copying stops at 64 lines (2048 words), and the rest
			// of the range is zero-filled below.
			int limit = (scrollReg & 0x0200) == 0 ? 8*8 : 32*8;
			
			// 11M colour picks entry 2 + palette bits 8–11; otherwise the video mode itself is the
			// entry.
			int cmap = is11M && videoMode == VM_RGB ? VM_RGB+((paletteReg>>8)&0xF) : videoMode;
			
			cmap *= MPM_SIZE * MPM_PPS;
			
			limit = Math.min(limit * 32, newVidPos) - lastVidPos;
			
			lastVidPos += limit;
			
			while ( limit-- > 0 ) {
				// Each word yields 16 raster bytes, low byte first; src wraps within the 8192-word
				// screen, so scrolled reads wrap around.
				int s = memory[base + src++] & 0x0000FFFF;
				
				System.arraycopy(modePaletteMaps, cmap + ((s & 0xFF) << MPM_PPS_BITS), raster, dst, MPM_PPS);
				dst += MPM_PPS;
				System.arraycopy(modePaletteMaps, cmap + (s >> 8 << MPM_PPS_BITS), raster, dst, MPM_PPS);
				dst += MPM_PPS;
				src &= 0x1FFF;
			}
		}

		// Any part of the range not copied becomes colour 0.
		if ( lastVidPos < newVidPos ) {
			Arrays.fill(raster, lastVidPos * 16, newVidPos * 16, (byte)0);		
			lastVidPos = newVidPos;
		}
		
		lastCycles = cycles;
		
		// Wrapping the beam resets the video position, so the next frame copies from word 0 again.
		if ( lastBeamPos >= RS_SIZE ) {
			frameCounter += lastBeamPos / RS_SIZE;
			lastBeamPos %= RS_SIZE;
			lastVidPos = 0;
		}
		
		return false;
	}
	
	public int getFrameCounter() {
		return frameCounter;
	}
	
	/*
	 * Standard Java helpers
	 */
	
	private static void fillMPMEntry(int ofs, byte cmap[], int mapofs) {
		// Each entry spans 2048 bytes. A byte's 2-bit fields are read from the low bits up and
		// each is written twice, e.g. byte 0x1B with monoColorMap gives white, white, light gray,
		// light gray, dark gray, dark gray, black, black.
		ofs *= MPM_SIZE * MPM_PPS;
		
		// each 2-bit color index covers two pixels
		for ( int i = 0; i < 256; i++ ) {
			for ( int j = 0; j < 8; j += 2 ) {
				byte col = cmap[((i >> j) & 3) + mapofs]; 
				modePaletteMaps[ofs++] = col;
				modePaletteMaps[ofs++] = col;
			}
		}
	}
	
	public static void setMonochromeColor(byte monoColor) {
		for ( int i = 0; i < 256; i++ ) {
			for ( int j = 0; j < 8; j++ ) {
				// Entry 0: bit j of each byte, lowest first, becomes pixel j in the given colour,
				// or 0.
				modePaletteMaps[(i << MPM_PPS_BITS) + j] = ((i >> j) & 1) != 0 ? monoColor : 0;
			}
		}		
	}

	/**
	 * Returns a new list of the plugins that implement HeartbeatListener, in attach order.
	 */
	public List<HeartbeatListener> getHeartbeatListeners() {
		ArrayList<HeartbeatListener> result = new ArrayList<HeartbeatListener>();
		
	    for (QBusSlave slave : plugins) {
	      if (slave instanceof HeartbeatListener) {
	        result.add((HeartbeatListener) slave);
	      }
	    }
		
		return result;
	}
}
