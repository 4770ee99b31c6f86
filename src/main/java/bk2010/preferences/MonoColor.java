package bk2010.preferences;

import bk2010.gui.Palette;

/** Colours of the monochrome mode */
public final class MonoColor
{
  public static final String[] colors= {"White","Green","Amber"};

  /** Palette codes for BaseBK001x.setMonochromeColor */
  public static final byte[] values= {Palette.BK_WHITE, Palette.BK_TERMINALGREEN, Palette.BK_AMBER};

  private MonoColor() {}  // prevent instantiating
}
