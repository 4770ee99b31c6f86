package bk2010.preferences;

/** Covox choices, as BaseBK001x.setCovoxMode takes them */
public final class CovoxModes
{
  public static final String[] modes= {"Off","Plain","Smart","Loopback"};

  private CovoxModes() {}  // prevent instantiating
}
