package bk2010.preferences;

/** Main window sizes; above index 1 the picture is upscaled to 1024x768 first */
public final class WindowSizes
{
  public static final String[] modes= {"512x256","512x384","640x480","768x576","800x600",
      "1024x768","1280x960","1600x1200"};

  public static final int[][] sizes= {{512,256},{512,384},{640,480},{768,576},{800,600},
      {1024,768},{1280,960},{1600,1200}};

  private WindowSizes() {}  // prevent instantiating
}
