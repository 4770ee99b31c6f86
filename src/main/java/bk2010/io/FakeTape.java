package bk2010.io;

import bk2010.hardware.bus.QBusProxy;
import bk2010.hardware.bus.QBusReadDTO;
import bk2010.hardware.cpu.K1801VM1;
import bk2010.preferences.PathStrings;
import bk2010.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/** This class contains methods that emulate (or rather, fake) 
 * reading and writing files on a magnetic tape for BK-0010 and BK-11M.
 * Tape requests are described by a parameter block in emulated memory;
 * they are fulfilled by reading and writing ".bin" files on the host.
 * <br>Memory is accessed through the QBusProxy class, so this works with
 * any QBusProxy-compatible hardware interface.
 */
public final class FakeTape {
  /** Reads the tape parameter block and fulfills read/write requests
   * by reading/writing binary files in the binary files folder.
   * @param machine reference to QBus of the BK computer
   * @param regs contents of CPU registers; PC and SP are updated on return
   * @param is11M whether the tape request comes from BK-11M or BK-0010
   */
  public static void fakeTape(QBusProxy machine, short regs[], boolean is11M) {
    short paramWAddress, bytesNumber, addr;
    // parameter block address is passed in R0 (BK-11M) or R1 (BK-0010)
    paramWAddress = (is11M ? regs[0] : regs[1]);

    QBusReadDTO res = new QBusReadDTO();
    
    Log.verbose("\nTape access with parameter block at %06o\n", paramWAddress&0xFFFF);
    // write 04 to the status byte (fixed address 42 on BK-11M)
    machine.writeByte((short)(is11M ? 42 : paramWAddress + 1), (byte) 4);
    if (!machine.readByte(paramWAddress, res)) return;

    if (res.getInt() == (is11M ? 1 : 3)) { //READ cycle
      // file name is stored in the parameter block at offset +6
      String fnameBase = extractFilename(machine, (short)(paramWAddress + 6));
      if (!machine.readWord(((short)(paramWAddress+2)), res, false)) return;
      addr = res.value;
      
      Log.verbose("Reading file %s at address %08o\n", PathStrings.binFilesPath+fnameBase, addr&0xFFFF);
      try {
        bytesNumber = loadFile(machine, addr, fnameBase);
        if (is11M) {
          // update parameter block with actual load addr and processed bytes count
          machine.writeWord ((short)(paramWAddress + 24), readAddr);
          machine.writeWord ((short)(paramWAddress + 26), bytesNumber);
        } else {
          // update parameter block with actual load addr and processed bytes count
          machine.writeWord ((short)(paramWAddress + 22), readAddr);
          machine.writeWord ((short)(paramWAddress + 24), bytesNumber);
          // also store load addr and bytes count in system cells 0264 and 0266
          machine.writeWord((short)180, readAddr);
          machine.writeWord((short)182, bytesNumber);
        }
        // copy file name, padding it with spaces after the terminating zero
        boolean skip=false;
        for(int i=0; i<16; i++) {
          if (!machine.readByte((short)(paramWAddress+6+i), res)) return;
          byte value = (byte) res.value;
          if (skip || value == 0) { skip=true; value = 32; }
          machine.writeByte((short)(paramWAddress+(is11M ? 28 : 26)+i), value);
        }
        // write operation's result into the status byte set above:
        machine.writeByte((short)(is11M ? 42 : paramWAddress + 1), (byte)0);
      } catch (FileNotFoundException e) {
        Log.warning("File %s is not found", PathStrings.binFilesPath+fnameBase+".bin");      
      } catch (IOException e) {
        Log.warning("Unexpected error while reading file %s", PathStrings.binFilesPath+fnameBase+".bin");
      }
    } else if (res.getInt() == (is11M ? 0 : 2)) { //WRITE cycle
      if (!machine.readWord(((short)(paramWAddress+2)), res, false)) return;
      addr = res.value;
      if (!machine.readWord(((short)(paramWAddress+4)), res, false)) return;
      bytesNumber = res.value;
      String fname = PathStrings.binFilesPath; 
      fname += extractFilename(machine, ((short)(paramWAddress+6)));
      fname += ".bin";
      Log.verbose("\nSaving file %s from address %08o with length %08o\n", fname, addr, bytesNumber);    
      try {
        final FileOutputStream output = new FileOutputStream(fname);
        output.write(addr&255);
        output.write((addr>>8)&255); 
        output.write(bytesNumber&255);
        output.write((bytesNumber>>8)&255);
        for(int i=0; i<(bytesNumber&0xFFFF); i++) {
          machine.readByte(addr++, res);
          output.write(res.getInt());
        }
        output.close();
        machine.writeByte((short)(is11M ? 42 : paramWAddress + 1), (byte)0);
      } catch (FileNotFoundException e) {
        Log.error("Unable to open file %s for writing", fname);
      } catch (IOException e) {
        Log.error("Unexpected error while writing file %s", fname);
      }
    }
    //write return address to PC and adjust SP
    machine.readWord(regs[K1801VM1.SP],res, false); regs[K1801VM1.PC] = res.value;
    regs[K1801VM1.SP] += 2;
  }

  /** Load address used by the last loadFile() call */
  static short readAddr;
  
  /** 
   * Reads up to 16 bytes at given address and converts them into a file name,
   * e.g. 'ALLA' becomes 'alla'.
   * @param machine reference to QBus of the BK computer
   * @param address where file name byte array starts
   * @return filename without extension, or null if memory can't be read
   */
  public static String extractFilename(QBusProxy machine, short address) {
    final StringBuilder text = new StringBuilder(21);
    final QBusReadDTO res = new QBusReadDTO();
    // filenames on emulated tape are 16 bytes max, zero-terminated if shorter
    for(int i=0; i<16; i++) {
      if (!machine.readByte((short)(address+i), res)) return null;
      int j=res.getInt();      
      if (j==0) break; // filename end
      j &= 127; 
      if (j<32 || j==63 || j==42 || j==34 || j==58 || j==47 || 
          j==92 || j==39 || j==44 || j==59) j=95; // underscore instead of illegal chars
      else if (j>='A' && j<='Z') j+=32; // lowercase
      text.append((char) j);
    }
    return text.toString().trim();
  }

  /** Loads binary file for corresponding BASIC operator.
   *  @param machine reference to QBus of the BK computer
   *  @param addr read destination address or zero
   *        if the address stored in the file is to be used
   *  @param fileNameBase file's name without extension
   *  @return number of bytes given in the file header
   */
  public static short loadFile(QBusProxy machine, short addr, String fileNameBase) 
      throws IOException {
    FileInputStream input;
    try {
      input=new FileInputStream(PathStrings.binFilesPath + fileNameBase+".bin");
    } catch (FileNotFoundException e) {
      try {
        // another approach: maybe file name is spelled (on tape) in capitals only
        input = new FileInputStream(PathStrings.binFilesPath+fileNameBase.toUpperCase()+".BIN");
      } catch (FileNotFoundException ee) {
        // another approach - maybe user needs file from full filename
        input=new FileInputStream(fileNameBase);
      }  
    }
    short bytesNumber=0;
    // first two bytes are target address
    if (addr==0) addr = (short)(input.read() | (input.read()<<8));
    else {input.read();input.read();}
    readAddr = addr;
    // next 2 bytes are # of bytes
    bytesNumber = (short)(input.read() | (input.read()<<8));
    // now read the file byte by byte and write to given addr
    for(int i=0; i<(bytesNumber&0xFFFF); i++) machine.writeByte((short)(addr+i),(byte)input.read());
    if (input.read()!=-1) Log.warning("WARNING: file %s.bin is longer than it's header says; it may be corrupted", fileNameBase);
    input.close();
    return bytesNumber;
  }  
  
  
  /** Forces loading of a binary executable into RAM
   * just like this file was loaded from emulated tape 
   * @param machine reference to QBus of the BK computer
   * @param fname pathname to read binary from, or a bare name to look up in the binary files folder
   * @param is11M whether the machine is BK-11M or BK-0010
   * @return loading address of file (or '-1' if errors)
   */
  public static int forceLoad(QBusProxy machine, String fname, boolean is11M) {
    Log.l("\nForced loading of binary file %s\n",fname);
    int addr=-1;
    try {
      FileInputStream input;
      try {
        input=new FileInputStream(fname);
      } catch (FileNotFoundException e) {
        // a path was given explicitly, don't look elsewhere
        if (fname.indexOf(File.separatorChar) >= 0 || fname.indexOf('/')>=0) throw e;
        // try upper-case name in the binary files folder
        fname=PathStrings.binFilesPath+fname.toUpperCase()+".BIN";
        input=new FileInputStream(fname);
      }    
      short bytesNumber=0;
      // first two bytes are target address
      addr = (short)(input.read() | (input.read()<<8));
      // next 2 bytes are # of bytes
      bytesNumber = (short)(input.read() | (input.read()<<8));
      // now read the file byte by byte and write to given addr
      for(int i=0; i<(bytesNumber&0xFFFF); i++) machine.writeByte((short)(addr+i),(byte)input.read());
      if (input.read()!=-1) Log.warning("File %s is longer than it's header says; it may be corrupted", fname);
      input.close();
      // modify loading params memory cells when in BK-0010
      if (!is11M) {
        machine.writeWord((short)180, (short)addr);
        machine.writeWord((short)182, bytesNumber);
      }
    } catch (FileNotFoundException e) {
      Log.warning("File %s not found", fname);
    } catch (IOException e) {
      Log.error("Unexpected error while reading file %s (%s)", fname, e.getMessage());
      addr=-1;
    }
    return addr;
  }  
  
}
