package bk2010.preferences;

/** Color display modes */
public final class ColorModes
{
  /** Mode names, e.g. to fill 'Colors mode' Choice menu */
  public static final String[] modes= {"Monochrome","Color","Grayscale","Auto"};
        
  /** System-wide values for modes */
  public static final int[] values= {0,2,1,3};

  private ColorModes() {}  // prevent instantiating
}
