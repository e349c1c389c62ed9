/*
 * MIDlet lifecycle: the constructor records the suite version, startApp builds the MainController
 * once, and destroyApp signals the controller and waits for its game thread before quit notifies
 * the platform.
 */
package com.velrerix.photoguess;

import javax.microedition.midlet.MIDlet;

public class AppMIDlet extends MIDlet {

  private MainController game = null;
  public static String version = null;

  public AppMIDlet() {
    try {
      version = getAppProperty("MIDlet-Version");
      // Text from "LG" on is cut, so "1.2LG" becomes "1.2"; a missing property throws here and is
      // swallowed.
      int lgIdx = version.indexOf("LG");
      if (lgIdx != -1) {
        version = version.substring(0, lgIdx);
      }
      com.siemens.ct.util.midp.logging.b.a("fine", "both");
    } catch (Exception ex) {
    }
  }

  public void startApp() {
    try {
      if (game == null) {
        game = new MainController(this);
      }
    } catch (Exception ex) {
      quit();
    }
  }

  public void pauseApp() {}

  public void destroyApp(boolean unconditional) {
    try {
      MainController.changeState((short) -38, MainController.state);
      if (game.gameThread != null) {
        game.gameThread.join();
      }
    } catch (Exception ex) {}
  }

  public void quit() {
    destroyApp(false);
    notifyDestroyed();
  }
}
