package bk2010.preferences;

import java.io.File;

/** Folders, relative to the working directory, that the emulator reads and writes */
public final class PathStrings
{
  /** ROM images */
  public static final String romsPath = "roms" + File.separator;
  /** BK binary files (.bin) for the fake tape and -bin */
  public static final String binFilesPath = "files" + File.separator;
  /** Floppy disk images */
  public static final String diskImagesPath = "disks" + File.separator;
  /** IDE hard disk images */
  public static final String hddImagesPath = "hdd" + File.separator;
  /** Tape sound files (.wav) */
  public static final String tapeImagesPath = "tapes" + File.separator;

  private PathStrings() {}  // prevent instantiating
}
