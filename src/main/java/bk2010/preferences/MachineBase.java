package bk2010.preferences;

/** Machine models; Emulator picks the hardware by the substrings 11M, SMK, DISK and BASIC */
public final class MachineBase
{
  public static final String[] modes= {"BK-0010.01", "BK-0010.01 DISK", "BK-0010.01 DISK BASIC",
      "BK-0011M DISK", "BK-0011M SMK512"};

  private MachineBase() {}  // prevent instantiating
}
