package com.velrerix.photoguess;

public class GameConstants {

  // game levels table
  public static final byte[][] levelTable = new byte[][] {
                                            {4, 3, 1, 5},
                                            {5, 4, 2, 6},
                                            {6, 5, 3, 7}
  };

  /**
   * The unit is not stated here.
   */
  public static int timeLimit = 1000;

  // state constants
  public static byte stateIdle = (byte)0;
  public static byte statePlaying = (byte)1;
  public static byte stateOver = (byte)2;
  public static byte stateWon = (byte)3;

  // select images mode constants
  public static byte modeEasy = (byte)1;
  public static byte modeHard = (byte)2;

  public static int maxPhotos = 5;
  public static int photosPerRow = 2;

  // sleep constant
  public static short delayMillis = 500;

  // path constant
  public static String picturesDir = "Pictures/";
  public static String rootPrefix = "0:/";
  public static String fileUrlPrefix = "file:///";

  // utility constants
  public static byte flagOff = (byte)0;
  public static byte flagOn = (byte)1;
}
