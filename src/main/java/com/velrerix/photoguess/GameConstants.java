package com.velrerix.photoguess;

public class GameConstants {

  // game levels table
  public static final byte[][] levelTable = new byte[][] {
                                            {4, 3, 1, 5},
                                            {5, 4, 2, 6},
                                            {6, 5, 3, 7}
  };

  // a level's score factor times this is its best score
  public static int scoreBase = 1000;

  // levelTable columns
  public static byte levelColumns = 0;
  public static byte levelRows = 1;
  public static byte levelScoreFactor = 2;
  public static byte levelPreviewTime = 3;

  // select images mode constants
  public static byte modeEasy = 1;
  public static byte modeHard = 2;

  public static int bonusExtraMoves = 5;
  public static int pointsPerExtraMove = 2;

  // vibration on a match
  public static short vibrateMillis = 500;

  // path constant
  public static String picturesDir = "Pictures/";
  public static String rootPrefix = "0:/";
  public static String fileUrlPrefix = "file:///";

  // utility constants
  public static byte flagOff = 0;
  public static byte flagOn = 1;
}
