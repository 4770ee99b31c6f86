package bk2010.preferences;

/** AY-3-8910 choices: 0 attaches no chips */
public final class AYModes
{
  public static final String[] modes= {"Off","On"};

  private AYModes() {}  // prevent instantiating
}
