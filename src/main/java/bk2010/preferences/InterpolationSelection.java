package bk2010.preferences;

/** Smoothing: 0 off, 1 smooth, 2 smooth at pixel edges (of the upscaled picture) */
public final class InterpolationSelection
{
  public static final String[] conditions= {"Off","Smooth","Edges"};

  private InterpolationSelection() {}  // prevent instantiating
}
