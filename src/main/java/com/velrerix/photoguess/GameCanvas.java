package com.velrerix.photoguess;

import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.lcdui.Canvas;
import com.siemens.mp.resource.Resource;

import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import com.velrerix.framework.StateThread;
import com.velrerix.framework.bt.BluetoothClient;
import com.velrerix.framework.bt.BluetoothServer;
import com.velrerix.framework.io.MessageConnection2;
import com.velrerix.framework.utils.LocalizedStrings;

public class GameCanvas extends Canvas implements CommandListener {

   /**
    * Starts as a large bold system font, but drawWaitScreen swaps it for the small bold font, and
    * paint sets it on every frame, so after the first wait screen every paint state draws with the
    * small font.
    */
   Font titleFont;
   /**
    * Small bold font; wrapText measures character widths with it and drawWaitScreen draws the
    * footer string with it.
    */
   Font smallFont;
   /**
    * Cleared by repaintIfNeeded before it paints and by hideNotify; set again by showNotify and in
    * paint's finally block. A new frame is requested only after the previous paint has run.
    */
   boolean needsRepaint;
   /**
    * False until the first enterCanvas call has made this canvas current; later calls take the
    * other branch.
    */
   private boolean entered;
   int width;
   int height;
   int secondaryKey;
   /**
    * Key code of the last event taken by dequeueKey, whatever its type. Handlers compare it with
    * key codes and set it back to -38, the value this class uses for "no key".
    */
   int pendingKey;
   /**
    * Fixed once in the static block from Resource.getCenterKeyIcon(2); startCamera puts it on the
    * centre key of the viewfinder.
    */
   private static final char centerIcon;
   /**
    * Millisecond limits for the three splash phases, compared against elapsedMillis() plus
    * lastTime; all three are 3000 from the static block.
    */
   static short timeoutFirst;
   static short timeoutSecond;
   static short timeoutThird;
   private MainController engine;
   private GameLoop worker;
   private ScreenshotManager options;
   Display display;
   Image splashImage;
   /**
    * Static timestamp taken from MainController.elapsedMillis(). Splash loading states store it so
    * the loaded states can add it to the current value; delete and load results store it for the
    * states that follow.
    */
   public static long lastTime;
   /**
    * Right edge of the growing progress bar in drawWaitScreen: starts at 22, grows by 10 per frame
    * and wraps back to 22 on reaching 112. barY is the bar's top edge.
    */
   int barX;
   int barY;
   int backgroundColor;
   int menuIndex;
   int barColor;
   int fontHeight;
   /**
    * JPEG or image bytes captured by captureSnapshot; saveImageToFile decodes them and sets the
    * field back to null in every case.
    */
   byte[] snapshotData;
   /**
    * File name appended to the picture folder path by saveImageToFile.
    */
   public static String pictureName;
   /**
    * Camera player and its VideoControl, built by createPlayer. Every camera exit path stops,
    * closes and sets both back to null, so a new capture needs createPlayer again.
    */
   Player player;
   VideoControl videoControl;
   private int retryCount;
   /**
    * Shared static list of wrapped text lines; paint rebuilds it on every frame of the message
    * wait screens.
    */
   private static Vector listLines;
   private int lineY;
   /**
    * Direction key code waiting to be applied by moveCursor, or -38 when none is waiting.
    */
   private byte queuedKey;
   public Command okCommand;
   /**
    * Remembers a status 4 seen on an earlier call, so onNewGameLoaded and onDeleteSetResult can
    * still move on once the 3000 ms minimum has passed.
    */
   private boolean holdFlag;
   public Image bufferImage;
   Object[] slots;
   /**
    * Milliseconds after which a revealed pair is hidden again and the turn passes; 3000 from the
    * static block.
    */
   public static int waitLimit;
   /**
    * Ring buffer storage: key codes and their event types (0 press, 1 release, 2 repeat) in
    * parallel arrays indexed by readIndex and writeIndex.
    */
   int[] keyCodes;
   byte[] keyTypes;
   /**
    * Read and write positions in the ring buffer; equal positions mean the buffer is empty.
    */
   byte readIndex;
   byte writeIndex;
   /**
    * Handshake flags for waitForKeyDrain: busy makes enqueueKey and dequeueKey skip their work,
    * while queuing and reading show that one of them is running so the drain can wait for it.
    */
   boolean busy;
   boolean queuing;
   boolean reading;
   /**
    * Event type returned by the last dequeueKey call. Handlers act only when it is 0, the type
    * keyPressed enqueues, so repeats, releases and the empty value 3 are consumed without effect.
    */
   int stateResult;
   boolean dirty;

   /**
    * Sets up the ring buffer, fonts, screen size, off-screen image, the splash logo and the
    * wait-screen colours. The outer catch swallows any failure, leaving later fields at their
    * defaults.
    */
   public GameCanvas(MainController eng) throws Exception {
      super();
      this.needsRepaint = true;
      this.snapshotData = null;
      this.player = null;
      this.videoControl = null;
      this.retryCount = 0;
      // -38 marks "no queued direction"; handleGameKeys and handleLocalTurn test for it before
      // moving the cursor.
      this.queuedKey = -38;
      this.okCommand = null;
      this.holdFlag = false;
      // 15 slots hold at most 14 events, because enqueueKey keeps one slot free.
      this.slots = new Object[3];
      this.keyCodes = new int[15];
      this.keyTypes = new byte[15];
      this.busy = false;
      this.queuing = false;
      this.reading = false;
      this.dirty = false;
      try {
         // Full-screen mode hides the title and command bar; startCamera turns it off for the
         // viewfinder, and every camera exit turns it back on.
         this.setFullScreenMode(true);
         this.engine = eng;
         this.worker = eng.getWorker();
         this.display = eng.getDisplay();
         // MIDP font constants: face 0 is system, style 1 is bold, size 16 is large and size 8 is
         // small.
         this.titleFont = Font.getFont(0, 1, 16);
         this.smallFont = Font.getFont(0, 1, 8);
         this.width = this.getWidth();
         this.height = this.getHeight();
         this.pendingKey = -38;
         this.secondaryKey = -38;
         this.options = new ScreenshotManager(eng);
         // Mutable image with the canvas's own width and height.
         this.bufferImage = Image.createImage(this.width, this.height);

         // A missing logo leaves splashImage null without failing the constructor; paint's states
         // 500, 501, 503 and 506 skip drawing when it is null.
         try {
            this.splashImage = Image.createImage("/res/siemens.png");
         } catch (Exception e) {
            ;
         }

         // Start of the progress bar and the fill colours used by drawWaitScreen for the
         // background and the bar frame.
         this.barX = 22;
         this.barY = 130;
         this.backgroundColor = 10053375;
         this.menuIndex = 0;
         // First text line of the wait screen sits one eighth of the way down.
         this.lineY = this.height / 8;
         this.barColor = 10079487;
      } catch (Exception e) {
         ;
      }

   }

   /**
    * The viewfinder's OK command moves from 73 to 243, the same change the centre key makes in
    * handleViewfinderKeys.
    */
   public void commandAction(Command cmd, Displayable disp) {
      if(cmd == this.okCommand) {
         MainController.changeState((short)243, (short)73);
      }

   }

   /**
    * Clears the flag before painting, and serviceRepaints() waits until paint has run. paint's
    * finally block sets the flag again, so each call yields at most one frame. Any exception is
    * swallowed.
    */
   void repaintIfNeeded() {
      try {
         if(this.needsRepaint) {
            this.needsRepaint = false;
            this.repaint();
            this.serviceRepaints();
         }
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Makes this canvas current once and, once it is shown (the loop's first task starts the music
    * only then), starts the splash sequence with the 500 to 501 change when the loop's reset()
    * reports true. A second setCurrent queued before the first is handled would hide the canvas.
    */
   void enterCanvas() {
      if(!this.entered) {
         this.entered = true;
         this.display.setCurrent(this);
      } else if(this.isShown() && this.worker.reset()) {
         MainController.changeState((short)501, (short)500);
      }

      this.repaintIfNeeded();
   }

   /**
    * Splash step 501. A task result of 4 or 5 moves on at once. Otherwise, after timeoutFirst
    * ms, it moves to 503 and loads the next logo. The logo is loaded only when that state change
    * took effect.
    */
   void onFirstLogoLoading() {
      byte status = this.worker.takeResult();
      // Stored on every call so that, after status 4 moves to 502, onFirstLogoLoaded adds this
      // value to its own elapsed time.
      lastTime = MainController.elapsedMillis();
      if(status == 4) {
         MainController.changeState((short)502, (short)501);
      } else if(status == 5) {
         MainController.changeState((short)5, (short)501);
      } else if(lastTime > (long)timeoutFirst) {
         // Drops any key read earlier so it cannot act in the next state.
         this.pendingKey = -38;
         if(MainController.changeState((short)503, (short)501)) {
            try {
               this.splashImage = Image.createImage("/res/velrerix.png");
            } catch (Exception e) {
               ;
            }
         }
      }

      this.repaintIfNeeded();
   }

   /**
    * Leaves for 503 once elapsedMillis() plus the lastTime stored in 501 exceeds timeoutFirst.
    * With lastTime 1200 and elapsed 1900, 3100 > 3000, so the second logo loads. The logo loads
    * only when changeState returns true.
    */
   void onFirstLogoLoaded() {
      if(MainController.elapsedMillis() + lastTime > (long)timeoutFirst) {
         this.pendingKey = -38;
         if(MainController.changeState((short)503, (short)502)) {
            try {
               this.splashImage = Image.createImage("/res/velrerix.png");
            } catch (Exception e) {
               ;
            }
         }
      } else {
         // Until then a press of -4 jumps to 6 and -12 to 15. waitForKeyDrain empties the queue
         // first, so other keys pressed during the logo cannot act in the new state.
         this.stateResult = this.dequeueKey();
         if(this.stateResult == 0) {
            if(this.pendingKey == -4) {
               this.pendingKey = -38;
               this.waitForKeyDrain();
               MainController.changeState((short)6, (short)502);
            } else if(this.pendingKey == -12) {
               this.pendingKey = -38;
               this.waitForKeyDrain();
               MainController.changeState((short)15, (short)502);
            }
         }
      }

      this.repaintIfNeeded();
   }

   /**
    * Unlike state 501, this state also moves on when the worker reports idle, and the move to 504
    * does not load splash.png; only the two routes into 506 load it.
    */
   void onSecondLogoLoading() {
      byte status = this.worker.takeResult();
      // Stored for onSecondLogoLoaded, which adds it to its own elapsed time.
      lastTime = MainController.elapsedMillis();
      if(status == 4 || this.worker.isIdle()) {
         this.pendingKey = -38;
         MainController.changeState((short)504, (short)503);
      } else if(status == 5) {
         MainController.changeState((short)5, (short)503);
      } else if(lastTime > (long)timeoutSecond) {
         this.pendingKey = -38;
         if(MainController.changeState((short)506, (short)503)) {
            try {
               this.splashImage = Image.createImage("/res/splash.png");
            } catch (Exception e) {
               ;
            }
         }
      }

      this.repaintIfNeeded();
   }

   /**
    * Same timing and key rules as onFirstLogoLoaded, using timeoutSecond and state 504, with
    * splash.png loaded for 506.
    */
   void onSecondLogoLoaded() {
      if(MainController.elapsedMillis() + lastTime > (long)timeoutSecond) {
         this.pendingKey = -38;
         if(MainController.changeState((short)506, (short)504)) {
            try {
               this.splashImage = Image.createImage("/res/splash.png");
            } catch (Exception e) {
               ;
            }
         }
      } else {
         this.stateResult = this.dequeueKey();
         if(this.stateResult == 0) {
            if(this.pendingKey == -4) {
               this.pendingKey = -38;
               this.waitForKeyDrain();
               MainController.changeState((short)6, (short)504);
            } else if(this.pendingKey == -12) {
               this.pendingKey = -38;
               this.waitForKeyDrain();
               MainController.changeState((short)15, (short)504);
            }
         }
      }

      this.repaintIfNeeded();
   }

   /**
    * Accepts status -1 as well, unlike the result handlers that test > -1. A status other than 4
    * moves on only when isIdle() is true; for example -1 with an idle worker goes to 505, while -1
    * with a busy worker waits.
    */
   void onTitleSplashLoading() {
      byte status = this.worker.takeResult();
      if(status >= -1) {
         if(status != 4 && !this.worker.isIdle()) {
            if(status == 5) {
               MainController.changeState((short)5, (short)506);
            }
         } else {
            // Stored so onTitleSplashLoaded can time timeoutThird from this point.
            lastTime = MainController.elapsedMillis();
            MainController.changeState((short)505, (short)506);
         }
      }

      this.repaintIfNeeded();
   }

   /**
    * Last splash step: times out to 6 after timeoutThird, or a press of -4 goes to 6 and -12 to
    * 15, in both cases after draining the key queue.
    */
   void onTitleSplashLoaded() {
      if(MainController.elapsedMillis() + lastTime > (long)timeoutThird) {
         this.pendingKey = -38;
         this.waitForKeyDrain();
         MainController.changeState((short)6, (short)505);
      } else {
         this.stateResult = this.dequeueKey();
         if(this.stateResult == 0) {
            if(this.pendingKey == -4) {
               this.pendingKey = -38;
               this.waitForKeyDrain();
               MainController.changeState((short)6, (short)505);
            } else if(this.pendingKey == -12) {
               this.pendingKey = -38;
               this.waitForKeyDrain();
               MainController.changeState((short)15, (short)505);
            }
         }
      }

      // Cleared on every call, so a key code left by a release or repeat event is not carried into
      // the next call.
      this.pendingKey = -38;
      this.repaintIfNeeded();
   }

   /**
    * Start half of the export pair: only a true reset() moves from 270 to 271, where paint shows
    * the wait screen and onExportRingtoneResult polls.
    */
   public void startExportRingtone() {
      if(this.worker.reset()) {
         MainController.changeState((short)271, (short)270);
      }

      this.display.setCurrent(this);
   }

   /**
    * Only status 4 moves on, to 273; any other status leaves state 271 so polling continues.
    */
   public void onExportRingtoneResult() {
      byte status = this.worker.takeResult();
      if(status > -1) {
         if(status == 4) {
            MainController.changeState((short)273, (short)271);
         }
      }

      this.repaintIfNeeded();
   }

   /**
    * Makes the canvas current before starting the task, unlike most start methods, which switch
    * after the reset.
    */
   public void startRegisterNick() {
      this.display.setCurrent(this);
      if(this.worker.reset()) {
         MainController.changeState((short)40, (short)39);
      }

   }

   /**
    * Status 5 picks a follow-up screen from StateThread.status: 1 to 47, 2 to 51, 3 to 53, 4 to
    * 43. Any other value stays in 40. This method does not repaint; paint's case 40 draws the wait
    * screen and reads cancel keys.
    */
   public void onRegisterNickResult() {
      byte status = this.worker.takeResult();
      if(status > -1) {
         if(status == 4) {
            MainController.changeState((short)41, (short)40);
         } else if(status == 5) {
            switch(StateThread.status) {
            case 1:
               MainController.changeState((short)47, (short)40);
               break;
            case 2:
               MainController.changeState((short)51, (short)40);
               break;
            case 3:
               MainController.changeState((short)53, (short)40);
               break;
            case 4:
               MainController.changeState((short)43, (short)40);
            }
         }
      }

   }

   /**
    * Moves from 41 to 42 only when reset() succeeds; otherwise state 41 stays and the call
    * repeats.
    */
   public void startSubmitScore() {
      if(this.worker.reset()) {
         MainController.changeState((short)42, (short)41);
      }

   }

   /**
    * Status 4 goes to 45 and status 5 to 43; other values keep polling in 42.
    */
   public void onSubmitScoreResult() {
      byte status = this.worker.takeResult();
      if(status > -1) {
         if(status == 4) {
            MainController.changeState((short)45, (short)42);
         } else if(status == 5) {
            MainController.changeState((short)43, (short)42);
         }
      }

   }

   /**
    * Uses worker.cancel() rather than reset(); state 255 is entered from paint when a cancel key
    * is pressed in 40, 42 or while idle.
    */
   public void cancelScoreRequest() {
      if(this.worker.cancel()) {
         MainController.changeState((short)256, (short)255);
      }

   }

   /**
    * Statuses 3, 4 and 5 all lead to the same place: 37 once MainController.initialized is set, 6
    * before that. Other statuses keep polling in 256.
    */
   public void onScoreRequestCancelled() {
      byte status = this.worker.takeResult();
      if(status > -1) {
         if(status == 3) {
            if(MainController.initialized) {
               MainController.changeState((short)37, (short)256);
            } else {
               MainController.changeState((short)6, (short)256);
            }
         } else if(status == 5) {
            if(MainController.initialized) {
               MainController.changeState((short)37, (short)256);
            } else {
               MainController.changeState((short)6, (short)256);
            }
         } else if(status == 4) {
            if(MainController.initialized) {
               MainController.changeState((short)37, (short)256);
            } else {
               MainController.changeState((short)6, (short)256);
            }
         }
      }

   }

   /**
    * Switches to this canvas after requesting 17 to 18, so the wait screen of state 18 is drawn
    * here.
    */
   public void startResumeGame() {
      if(this.worker.reset()) {
         MainController.changeState((short)18, (short)17);
      }

      this.display.setCurrent(this);
   }

   /**
    * Status 5 splits on StateThread.getStatus(): -5 goes to 19, while -7 sets backState to 6
    * before going to 162. Other codes leave state 18 unchanged. Exceptions are swallowed so the
    * poll can repeat.
    */
   public void onResumeGameResult() {
      try {
         byte status = this.worker.takeResult();
         if(status > -1) {
            if(status == 4) {
               MainController.changeState((short)22, (short)18);
            } else if(status == 5) {
               if(StateThread.getStatus() == -5) {
                  MainController.changeState((short)19, (short)18);
               } else if(StateThread.getStatus() == -7) {
                  MainController.backState = 6;
                  MainController.changeState((short)162, (short)18);
               }
            }
         }
      } catch (Exception e) {
         ;
      }

      this.repaintIfNeeded();
   }

   /**
    * Moves from 123 to 124, which paint shows as a wait screen; onShowFriendReady moves to 119 on
    * status 4.
    */
   public void startShowFriend() {
      if(this.worker.reset()) {
         MainController.changeState((short)124, (short)123);
      }

      this.display.setCurrent(this);
   }

   public void onShowFriendReady() {
      byte status = this.worker.takeResult();
      if(status > -1) {
         if(status == 4) {
            MainController.changeState((short)119, (short)124);
         }
      }

      this.repaintIfNeeded();
   }

   /**
    * Moves from 125 to 126; onIntroSeenSaved then opens the scrolling list in state 121.
    */
   public void startMarkIntroSeen() {
      if(this.worker.reset()) {
         MainController.changeState((short)126, (short)125);
      }

      this.repaintIfNeeded();
   }

   public void onIntroSeenSaved() {
      byte status = this.worker.takeResult();
      if(status > -1) {
         if(status == 4) {
            MainController.changeState((short)121, (short)126);
         }
      }

      this.repaintIfNeeded();
   }

   /**
    * Scroll handler for the list in state 121. -4 resets PhotoView.index and opens 127, -12 goes
    * to 65, and the two down and up codes (or number keys 8 and 2) move the scroll thumb.
    */
   public void handleIntroScrollKeys() {
      this.stateResult = this.dequeueKey();
      if(this.stateResult == 0) {
         int step;
         double exactStep;
         switch(this.pendingKey) {
         case -4:
            this.pendingKey = -38;
            this.secondaryKey = -38;
            PhotoView.index = 0;
            MainController.changeState((short)127, (short)121);
            break;
         case -60:
         case 56:
            this.pendingKey = -38;
            this.secondaryKey = -38;
            // Scrolling down stops once scrollOffset reaches lineCount - 6.
            if(PhotoView.scrollOffset >= PhotoView.lineCount - 6) {
               return;
            }

            // Spreads a 110-pixel track over totalPages, which must be above 0 or the integer
            // division throws. The integer step is rounded up when the remainder is above one
            // half: 3 pages give 36.67, above 36.5, so 37; 4 pages give exactly 27.5, so 27.
            exactStep = 110.0D / (double)PhotoView.totalPages;
            step = 110 / PhotoView.totalPages;
            if(exactStep > (double)step + 0.5D) {
               PhotoView.scrollY += step + 1;
            } else {
               PhotoView.scrollY += step;
            }

            ++PhotoView.scrollOffset;
            break;
         case -59:
         case 50:
            // Scrolling up stops once the thumb is at y 37 or above.
            if(PhotoView.scrollY <= 37) {
               return;
            }

            exactStep = 110.0D / (double)PhotoView.totalPages;
            step = 110 / PhotoView.totalPages;
            if(exactStep > (double)step + 0.5D) {
               PhotoView.scrollY -= step + 1;
            } else {
               PhotoView.scrollY -= step;
            }

            --PhotoView.scrollOffset;
            this.pendingKey = -38;
            this.secondaryKey = -38;
            break;
         case -12:
            this.pendingKey = -38;
            this.secondaryKey = -38;
            MainController.changeState((short)65, (short)121);
         }
      }

      this.repaintIfNeeded();
   }

   /**
    * Moves from 127 to 128 only when reset() succeeds; the return value of changeState is not
    * used.
    */
   public void startLoadScreenshot() {
      if(this.worker.reset()) {
         if(MainController.changeState((short)128, (short)127)) {
            ;
         }
      }

   }

   /**
    * Status 4 goes to 117 and stores lastTime; paint draws the detail view once in 117 and moves
    * on to 118. Status 5 goes to 129.
    */
   public void onLoadScreenshotResult() {
      byte status = this.worker.takeResult();
      if(status > -1) {
         if(status == 4) {
            if(MainController.changeState((short)117, (short)128)) {
               ;
            }

            lastTime = MainController.elapsedMillis();
         } else if(status == 5) {
            MainController.changeState((short)129, (short)128);
         }
      }

   }

   /**
    * Both state changes are requested in turn; the second is requested whatever the first returns.
    */
   public void startScanScreenshots() {
      if(this.worker.reset()) {
         if(!MainController.changeState((short)131, (short)130)) {
            ;
         }

         MainController.changeState((short)210, (short)209);
      }

      this.repaintIfNeeded();
   }

   public void onScanScreenshotsResult() {
      byte status = this.worker.takeResult();
      if(status > -1) {
         if(status == 4) {
            // With &&, the 210 to 211 change is requested only when the 131 to 132 change returns
            // false.
            if(!MainController.changeState((short)132, (short)131) && MainController.changeState((short)211, (short)210)) {
               ;
            }
         }
      }

      this.repaintIfNeeded();
   }

   /**
    * Resets the list position, then with no entries requests 132 to 133, and, through ||, 211 to
    * 65 only if that returned false. With entries it requests 132 to 127, or 211 to 127 if the
    * first returned false.
    */
   public void onScreenshotsScanned() {
      PhotoView.index = 0;
      if(PhotoView.entries.size() == 0) {
         if(MainController.changeState((short)133, (short)132) || !MainController.changeState((short)65, (short)211)) {
            ;
         }
      } else {
         if(MainController.changeState((short)127, (short)132) || MainController.changeState((short)127, (short)211)) {
            ;
         }
      }

   }

   /**
    * Clears both key fields and calls setCurrent only when another Displayable is current, so
    * repeated calls do not keep switching the display.
    */
   public void onRefreshView() {
      this.pendingKey = -38;
      this.secondaryKey = -38;
      if(this.display.getCurrent() != this) {
         this.display.setCurrent(this);
      }

      this.repaintIfNeeded();
   }

   /**
    * Detail-view keys. -60 and -59 step PhotoView.index within 0 and size - 1 and re-enter 127 to
    * load the new entry; at either end the key is dropped without a state change.
    */
   public void onNavigateList() {
      this.stateResult = this.dequeueKey();
      if(this.stateResult == 0) {
         switch(this.pendingKey) {
         case -60:
            if(PhotoView.index < PhotoView.entries.size() - 1) {
               ++PhotoView.index;
               MainController.changeState((short)127, (short)118);
            }

            this.pendingKey = -38;
            break;
         case -59:
            if(PhotoView.index > 0) {
               --PhotoView.index;
               MainController.changeState((short)127, (short)118);
            }

            this.pendingKey = -38;
            break;
         case -38:
            this.repaintIfNeeded();
            break;
         // -26 opens the info view 217, -12 goes to 65, -4 to 137 and -1 to 88.
         case -26:
            MainController.changeState((short)217, (short)118);
            this.pendingKey = -38;
            break;
         case -12:
            MainController.changeState((short)65, (short)118);
            this.pendingKey = -38;
            break;
         case -4:
            MainController.changeState((short)137, (short)118);
            this.pendingKey = -38;
            break;
         case -1:
            MainController.changeState((short)88, (short)118);
            this.pendingKey = -38;
         }
      }

   }

   /**
    * Closes any Bluetooth server and clears holdFlag before the new task starts, so a status 4
    * from an earlier task cannot release the loading screen early.
    */
   void startNewGame() {
      MainController.closeBluetoothServer();
      this.holdFlag = false;

      try {
         if(this.worker.reset()) {
            MainController.changeState((short)21, (short)20);
         }
      } catch (Exception e) {
         ;
      }

      this.display.setCurrent(this);
   }

   public void startExportWallpaper() {
      if(this.worker.reset()) {
         MainController.changeState((short)268, (short)267);
      }

      this.display.setCurrent(this);
   }

   public void onExportWallpaperResult() {
      byte status = this.worker.takeResult();
      if(status > -1) {
         if(status == 4) {
            MainController.changeState((short)273, (short)268);
         }
      }

      this.repaintIfNeeded();
   }

   /**
    * Moves on only when a status 4 has been seen and elapsedMillis() is above 3000, so the loading
    * screen shows for at least that long. Settings value 3 picks 281 over 22.
    */
   void onNewGameLoaded() {
      try {
         byte status = this.worker.takeResult();
         if(status > -1 && status == 4) {
            this.holdFlag = true;
         }

         if(MainController.elapsedMillis() > 3000L && this.holdFlag) {
            if(this.engine.getSettings().getValue((byte)3)) {
               this.pendingKey = -38;
               this.waitForKeyDrain();
               MainController.changeState((short)281, (short)21);
            } else {
               this.pendingKey = -38;
               this.waitForKeyDrain();
               MainController.changeState((short)22, (short)21);
            }
         }

         this.repaintIfNeeded();
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Confirmation from 144 goes to 284, which paint shows as a wait screen until
    * startSaveScreenshot runs.
    */
   public void onSaveScreenshotConfirmed() {
      MainController.changeState((short)284, (short)144);
   }

   public void onIdle() {
      this.repaintIfNeeded();
   }

   public void startSaveScreenshot() {
      if(this.worker.reset()) {
         MainController.changeState((short)285, (short)284);
      }

      this.display.setCurrent(this);
   }

   /**
    * The two checks are independent ifs: status 4 returns to 127 and status 5 goes to 287.
    */
   void onSaveScreenshotResult() {
      byte status = this.worker.takeResult();
      if(status > -1) {
         if(status == 4) {
            MainController.changeState((short)127, (short)285);
         }

         if(status == 5) {
            MainController.changeState((short)287, (short)285);
         }
      }

      this.repaintIfNeeded();
   }

   /**
    * Key handler for the single-player board in state 22. It reads one event, applies any
    * direction, repaints, then checks for completion, so the final board is drawn before leaving
    * for 24.
    */
   public void handleGameKeys() {
      this.stateResult = this.dequeueKey();
      if(this.stateResult == 0) {
         switch(this.pendingKey) {
         // Number keys 6, 4, 8 and 2 have MIDP codes 54, 52, 56 and 50; each is folded onto the
         // matching negative code so both key sets move the cursor the same way.
         case -62:
         case 54:
            this.queuedKey = -62;
            this.pendingKey = -38;
            break;
         case -61:
         case 52:
            this.queuedKey = -61;
            this.pendingKey = -38;
            break;
         case -60:
         case 56:
            this.queuedKey = -60;
            this.pendingKey = -38;
            break;
         case -59:
         case 50:
            this.queuedKey = -59;
            this.pendingKey = -38;
            break;
         // Centre code -26 and number key 5 (code 53) flip the tile under the cursor.
         case -26:
         case 53:
            this.engine.getGameSession().flipTile();
            this.pendingKey = -38;
            break;
         case -12:
            // Stores 22 as resumeState and backState before going to 68.
            MainController.resumeState = 22;
            MainController.backState = 22;
            MainController.changeState((short)68, (short)22);
            this.pendingKey = -38;
            break;
         case -4:
            MainController.resumeState = 22;
            // Arms the screenshot flags before state 135; paint moves 135 straight on to 136 on
            // its next frame.
            ScreenshotManager.tempCaptured = false;
            ScreenshotManager.captureReady = true;
            MainController.changeState((short)135, (short)22);
            this.pendingKey = -38;
         }
      }

      if(this.queuedKey != -38) {
         this.engine.getGameSession().moveCursor(this.queuedKey);
         this.queuedKey = -38;
      }

      this.repaintIfNeeded();
      if(this.engine.getGameSession().isComplete()) {
         MainController.changeState((short)24, (short)22);
      }

   }

   /**
    * Local turn in state 324. A pending request in the session's task queue is handled first, and
    * only when the queue is empty are keys read.
    */
   public void handleLocalTurn() {
      this.repaintIfNeeded();
      RequestQueue ns = this.engine.getGameSession().task;
      if(ns.peek() != null) {
         // A false tryStart leaves the request queued and ends this call, so it is retried on the
         // next one.
         if(!this.engine.getGameSession().tryStart(ns)) {
            return;
         }

         // When a first tile was already picked, the pending request is a second pick, so the pair
         // check in 329 takes over; otherwise the request is popped and the board goes back to
         // TileBoard.stateIdle.
         if(this.engine.getGameSession().isFirstPicked()) {
            this.engine.getGameSession().setFirstPicked(false);
            MainController.changeState((short)329, (short)324);
         } else {
            ns.pop();
            this.engine.getGameSession().setState(TileBoard.stateIdle);
         }
      } else {
         this.stateResult = this.dequeueKey();
         if(this.stateResult == 0) {
            switch(this.pendingKey) {
            case -62:
            case 54:
               this.queuedKey = -62;
               this.pendingKey = -38;
               break;
            case -61:
            case 52:
               this.queuedKey = -61;
               this.pendingKey = -38;
               break;
            case -60:
            case 56:
               this.queuedKey = -60;
               this.pendingKey = -38;
               break;
            case -59:
            case 50:
               this.queuedKey = -59;
               this.pendingKey = -38;
               break;
            case -26:
            case 53:
               // Tile selection works only on my turn (1). A slot holding -1 is empty: in that case,
               // centre clears selecting mode instead of flipping a tile.
               if(this.engine.getGameSession().getTurn() == 1) {
                  if(this.engine.getGameSession().isFirstPicked()) {
                     if(this.engine.getGameSession().tiles[this.engine.getGameSession().cursor] != -1) {
                        // Builds a 3-slot request holding the turn and the tiles array, with the
                        // third slot left null. The push is picked up at the top of a later call,
                        // which then moves to 329.
                        Object[] args = new Object[3];
                        args[0] = new Byte(this.engine.getGameSession().getTurn());
                        args[1] = this.engine.getGameSession().tiles;
                        ns.push(args);
                     }
                  } else if(this.engine.getGameSession().tiles[this.engine.getGameSession().cursor] == -1) {
                     this.engine.getGameSession().setFirstPicked(false);
                  } else {
                     this.engine.getGameSession().setFirstPicked(true);
                     this.engine.getGameSession().flipTile();
                  }
               }

               this.pendingKey = -38;
               break;
            case -12:
               MainController.resumeState = 324;
               MainController.backState = 324;
               MainController.changeState((short)68, (short)324);
               this.pendingKey = -38;
               break;
            case -4:
               MainController.resumeState = 324;
               ScreenshotManager.tempCaptured = false;
               ScreenshotManager.captureReady = true;
               // Clears revealedValue before leaving for the screenshot flow in 135.
               this.engine.getGameSession().revealedValue = -1;
               MainController.changeState((short)135, (short)324);
               this.pendingKey = -38;
            }
         }

         // Cursor moves are applied only on my turn (1). Otherwise the recorded direction stays in
         // queuedKey.
         if(this.engine.getGameSession().getTurn() == 1 && this.queuedKey != -38) {
            this.engine.getGameSession().moveCursor(this.queuedKey);
            this.queuedKey = -38;
         }

      }
   }

   /**
    * Toggles the turn when the current task is not ready, then always moves from 329 to the result
    * display in 330.
    */
   public void checkLocalPair() {
      if(!this.engine.getGameSession().currentTask.isReady()) {
         this.engine.getGameSession().toggleTurn();
      }

      MainController.changeState((short)330, (short)329);
   }

   /**
    * Result of a local pick. A match advances the task counter, vibrates when setting 2 is on, and
    * goes to 334 when the board is complete or back to 324 for another pick. Without a match the
    * pair stays shown until waitLimit ms have passed, then the turn passes to 327.
    */
   public void showLocalPairResult() {
      this.repaintIfNeeded();

      try {
         if(this.engine.getGameSession().wasLastMatch()) {
            this.engine.getGameSession().task.advance();
            if(this.engine.getSettings().getValue((byte)0)) {
               ;
            }

            if(this.engine.getSettings().getValue((byte)2)) {
               this.engine.getDisplay().vibrate(GameConstants.vibrateMillis);
            }

            if(this.engine.getGameSession().isComplete()) {
               if(this.engine.getGameSession().task.getIndex() > this.engine.getGameSession().currentTask.getIndex()) {
                  ;
               }

               MainController.changeState((short)334, (short)330);
               this.engine.getGameSession().markIdle();
            } else {
               MainController.changeState((short)324, (short)330);
               this.engine.getGameSession().markIdle();
            }

            this.engine.getGameSession().markIdle();
         } else {
            if(this.engine.getSettings().getValue((byte)0)) {
               ;
            }

            if(MainController.elapsedMillis() > (long)waitLimit) {
               MainController.changeState((short)327, (short)330);
               this.engine.getGameSession().markIdle();
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Opponent's turn in state 327. Once waitLimit ms have passed, the revealed tile is hidden. Any
    * key other than the two soft keys is discarded.
    */
   public void handleRemoteTurn() {
      if(MainController.elapsedMillis() > (long)waitLimit) {
         this.engine.getGameSession().revealing = false;
      }

      this.repaintIfNeeded();
      // currentTask must be a SelectionCommand, or the cast throws; the cast value is then used
      // through its RequestQueue type.
      RequestQueue ls = (SelectionCommand)this.engine.getGameSession().currentTask;
      if(ls.peek() != null) {
         if(!this.engine.getGameSession().tryStart(ls)) {
            return;
         }

         // A started remote request moves on to the pair check in 331.
         MainController.changeState((short)331, (short)327);
      } else {
         this.stateResult = this.dequeueKey();
         if(this.stateResult == 0) {
            switch(this.pendingKey) {
            case -12:
               MainController.resumeState = 327;
               MainController.backState = 327;
               MainController.changeState((short)68, (short)327);
               this.pendingKey = -38;
               break;
            case -4:
               MainController.resumeState = 327;
               ScreenshotManager.tempCaptured = false;
               ScreenshotManager.captureReady = true;
               // Unlike the local turn, -4 here goes to 65 rather than to the screenshot state
               // 135, although it sets the same screenshot flags.
               MainController.changeState((short)65, (short)327);
               this.pendingKey = -38;
               break;
            default:
               this.pendingKey = -38;
            }
         }
      }

   }

   /**
    * Mirror of checkLocalPair that tests session.task instead of currentTask, then moves from 331
    * to 332.
    */
   public void checkRemotePair() {
      if(!this.engine.getGameSession().task.isReady()) {
         this.engine.getGameSession().toggleTurn();
      }

      MainController.changeState((short)332, (short)331);
   }

   /**
    * Result of a remote pick. A match advances currentTask and goes to 334 on a complete board or
    * back to 327. Without a match the board moves to the local turn 324 once waitLimit ms have
    * passed.
    */
   public void showRemotePairResult() {
      this.repaintIfNeeded();

      try {
         if(this.engine.getGameSession().wasLastMatch()) {
            this.engine.getGameSession().currentTask.advance();
            if(this.engine.getSettings().getValue((byte)0)) {
               ;
            }

            if(this.engine.getSettings().getValue((byte)2)) {
               this.engine.getDisplay().vibrate(GameConstants.vibrateMillis);
            }

            if(this.engine.getGameSession().isComplete()) {
               if(this.engine.getGameSession().task.getIndex() > this.engine.getGameSession().currentTask.getIndex()) {
                  ;
               }

               MainController.changeState((short)334, (short)332);
               this.engine.getGameSession().markIdle();
            } else {
               MainController.changeState((short)327, (short)332);
               this.engine.getGameSession().markIdle();
            }
         } else {
            if(this.engine.getSettings().getValue((byte)0)) {
               ;
            }

            if(MainController.elapsedMillis() > (long)waitLimit) {
               MainController.changeState((short)324, (short)332);
               this.engine.getGameSession().markIdle();
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Marks the screen dirty on every tick so state 277 repaints its preview. Leaves for state 22
    * on -12 or when the preview is done.
    */
   public void handleTilePreview() {
      this.engine.screenDirty = true;
      this.stateResult = this.dequeueKey();
      if(this.stateResult == 0) {
         switch(this.pendingKey) {
         case -12:
            // resetCursor runs before leaving for 22 on -12; the automatic exit when the preview
            // is done does not call it.
            this.engine.getGameSession().resetCursor();
            MainController.changeState((short)22, (short)277);
            this.pendingKey = -38;
         }
      }

      this.repaintIfNeeded();
      if(this.engine.getGameSession().isPreviewDone()) {
         MainController.changeState((short)22, (short)277);
      }

   }

   /**
    * Moves from 61 to 62; onSaveGameResult goes to 63 on status 4.
    */
   public void startSaveGame() {
      if(this.worker.reset()) {
         MainController.changeState((short)62, (short)61);
      }

      this.display.setCurrent(this);
   }

   /**
    * Only status 4 leaves state 62. Exceptions are swallowed so polling can continue on the next
    * call.
    */
   public void onSaveGameResult() {
      try {
         byte status = this.worker.takeResult();
         if(status > -1) {
            if(status == 4) {
               MainController.changeState((short)63, (short)62);
            }
         }

         this.repaintIfNeeded();
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Draws three localized lines at x 15 and y 40, 55 and 70, the last one being the score
    * followed by string 68, then the triangle icon centred 10 pixels inside the bottom-right
    * corner (anchor 3 is HCENTER|VCENTER).
    */
   private void drawScoreScreen(Graphics g) {
      try {
         this.setFullScreenMode(true);
         g.setColor(16777215);
         g.fillRect(0, 0, this.getWidth(), this.getHeight());
         // MIDP setColor(int) ignores the high byte, so only the low 24 bits of this value give
         // the colour.
         g.setColor(-143178497);
         g.drawString(LocalizedStrings.getString(80), 15, 40, 0);
         g.drawString(LocalizedStrings.getString(67), 15, 55, 0);
         int score = this.engine.getGameSession().getScore();
         String str = new StringBuffer().append(score).append(" ").append(LocalizedStrings.getString(68)).toString();
         g.drawString(str, 15, 70, 0);
         g.drawImage(MainController.triangleIcon, this.width - 10, this.height - 10, 3);
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Moves from 145 to 146; the result goes to 209 on status 4, which rescans the screenshots, or
    * to 208 on status 5.
    */
   public void startDeleteScreenshot() {
      if(this.worker.reset()) {
         MainController.changeState((short)146, (short)145);
      }

   }

   public void onDeleteScreenshotResult() {
      byte status = this.worker.takeResult();
      if(status > -1) {
         if(status == 4) {
            MainController.changeState((short)209, (short)146);
            // The timestamp is taken after the state change to 209.
            lastTime = MainController.elapsedMillis();
         } else if(status == 5) {
            MainController.changeState((short)208, (short)146);
         }
      }

   }

   /**
    * Moves from 148 to 149; onDeleteAllScreenshotsResult goes to 150 on status 4 or 208 on status
    * 5.
    */
   public void startDeleteAllScreenshots() {
      if(this.worker.reset()) {
         MainController.changeState((short)149, (short)148);
      }

   }

   public void onDeleteAllScreenshotsResult() {
      byte status = this.worker.takeResult();
      if(status > -1) {
         if(status == 4) {
            MainController.changeState((short)150, (short)149);
            lastTime = MainController.elapsedMillis();
         } else if(status == 5) {
            MainController.changeState((short)208, (short)149);
         }
      }

   }

   /**
    * Picks 215 while engine.screenshots.dirty is set, otherwise 65.
    */
   public void onDeleteAllScreenshotsDone() {
      if(this.engine.screenshots.dirty) {
         MainController.changeState((short)215, (short)150);
      } else {
         MainController.changeState((short)65, (short)150);
      }

   }

   /**
    * Makes the canvas current and moves from 24 to 25 in one call; paint draws the score screen in
    * both states.
    */
   public void showScoreScreen() {
      this.display.setCurrent(this);
      MainController.changeState((short)25, (short)24);
   }

   /**
    * On the score screen, -26 or -4 goes to 106, and -12 stores 25 as resumeState and backState
    * before going to 68.
    */
   public void handleScoreScreenKeys() {
      this.stateResult = this.dequeueKey();
      if(this.stateResult == 0) {
         switch(this.pendingKey) {
         case -26:
         case -4:
            MainController.changeState((short)106, (short)25);
            this.pendingKey = -38;
            break;
         case -12:
            MainController.resumeState = 25;
            MainController.backState = 25;
            MainController.changeState((short)68, (short)25);
            this.pendingKey = -38;
         }
      }

      this.repaintIfNeeded();
   }

   /**
    * Synchronized paint that draws only for states above -38 and only while the canvas is shown.
    * Some cases also change state or read keys, so painting moves the state machine forward.
    */
   public synchronized void paint(Graphics g) {
      try {
         if(MainController.state > -38) {
            if(this.isShown()) {
               // Clip and font are reset on every frame, so a previous state's drawing settings
               // cannot leak into this one.
               g.setClip(0, 0, this.width, this.height);
               g.setFont(this.titleFont);
               switch(MainController.state) {
               case 17:
               case 18:
               case 20:
               case 21:
               case 61:
               case 62:
               case 101:
               case 102:
               case 119:
               case 123:
               case 124:
               case 125:
               case 126:
               case 130:
               case 131:
               case 154:
               case 155:
               case 159:
               case 160:
               case 166:
               case 167:
               case 251:
               case 252:
               case 284:
               case 285:
               case 340:
               case 354:
               case 355:
                  this.drawWaitScreen(g, null, false);
                  break;
               case 22:
                  this.engine.getGameSession().paint(g);
                  break;
               case 24:
               case 25:
                  this.drawScoreScreen(g);
                  break;
               case 39:
               case 40:
               case 41:
               case 42:
                  // States 39 to 42 read keys during paint. A -12 or -4 press cancels to 255 only
                  // from 40 or 42; in 39 and 41 the key is consumed and dropped.
                  this.stateResult = this.dequeueKey();
                  if(this.stateResult == 0) {
                     switch(this.pendingKey) {
                     case -12:
                     case -4:
                        switch(MainController.state) {
                        case 40:
                           MainController.changeState((short)255, (short)40);
                           this.pendingKey = -38;
                           break;
                        case 42:
                           MainController.changeState((short)255, (short)42);
                           this.pendingKey = -38;
                        }
                     }
                  }

                  this.drawWaitScreen(g, null, true);
                  break;
               case 72:
               case 235:
               case 259:
               case 260:
               case 267:
               case 268:
               case 270:
               case 271:
                  this.drawWaitScreen(g, null, false);
                  break;
               case 78:
               case 79:
               case 85:
               case 86:
               case 92:
               case 93:
                  this.drawWaitScreen(g, null, false);
                  break;
               // 117 draws the detail view once and moves to 118, which keeps drawing it; 135 and
               // 217 likewise advance on their first frame.
               case 117:
                  this.engine.getPhotoView().paintDetail(g);
                  MainController.changeState((short)118, (short)117);
                  break;
               case 118:
                  this.engine.getPhotoView().paintDetail(g);
                  break;
               case 121:
                  this.engine.getPhotoView().paintList(g);
                  break;
               case 135:
                  MainController.changeState((short)136, (short)135);
                  break;
               case 217:
                  this.engine.photoView.paintInfo(g);
                  MainController.changeState((short)218, (short)217);
                  break;
               case 218:
                  // Any of the listed keys closes the info view and returns to 127; other keys are
                  // consumed and dropped.
                  this.stateResult = this.dequeueKey();
                  if(this.stateResult == 0) {
                     switch(this.pendingKey) {
                     case -62:
                     case -61:
                     case -26:
                     case -12:
                     case -4:
                     case -1:
                        MainController.changeState((short)127, (short)218);
                        this.pendingKey = -38;
                     }
                  }
                  break;
               case 246:
                  this.drawBackground(g);
                  break;
               case 255:
                  // Cancel screen: -12 or -4 goes to 6.
                  this.stateResult = this.dequeueKey();
                  if(this.stateResult == 0) {
                     switch(this.pendingKey) {
                     case -12:
                     case -4:
                        MainController.changeState((short)6, (short)255);
                        this.pendingKey = -38;
                     }
                  }
                  break;
               case 277:
                  // The preview is drawn only while engine.screenDirty is set; handleTilePreview
                  // sets it on every call.
                  if(this.engine.screenDirty) {
                     this.engine.getGameSession().paintPreview(g);
                  }
                  break;
               case 294:
               case 295:
                  // Each frame wraps the message again at width 90 with margin 5 and replaces the
                  // shared listLines vector; the old contents are cleared first.
                  if(listLines.size() > 0) {
                     listLines.removeAllElements();
                  }

                  listLines = this.wrapText(90, 5, LocalizedStrings.getString(138));
                  this.drawWaitScreen(g, listLines, true);
                  break;
               case 299:
               case 300:
                  if(listLines.size() > 0) {
                     listLines.removeAllElements();
                  }

                  listLines = this.wrapText(90, 5, LocalizedStrings.getString(137));
                  this.drawWaitScreen(g, listLines, false);
                  break;
               case 304:
               case 305:
               case 310:
                  if(listLines.size() > 0) {
                     listLines.removeAllElements();
                  }

                  listLines = this.wrapText(90, 5, LocalizedStrings.getString(140));
                  this.drawWaitScreen(g, listLines, true);
                  break;
               case 311:
               case 312:
                  if(listLines.size() > 0) {
                     listLines.removeAllElements();
                  }

                  listLines = this.wrapText(90, 5, LocalizedStrings.getString(137));
                  this.drawWaitScreen(g, listLines, true);
                  break;
               case 324:
               case 327:
               case 329:
               case 330:
               case 331:
               case 332:
                  this.engine.getGameSession().paint(g);
                  break;
               case 341:
                  if(listLines.size() > 0) {
                     listLines.removeAllElements();
                  }

                  listLines = this.wrapText(90, 5, LocalizedStrings.getString(137));
                  this.drawWaitScreen(g, listLines, true);
                  break;
               case 364:
               case 365:
                  if(listLines.size() > 0) {
                     listLines.removeAllElements();
                  }

                  listLines = this.wrapText(90, 5, LocalizedStrings.getString(137));
                  this.drawWaitScreen(g, listLines, false);
                  break;
               // Splash states centre the current logo. The loaded states 502, 504 and 505, whose
               // handlers accept keys, also draw the triangle icon at the fixed point (122, 170).
               case 500:
               case 501:
               case 503:
               case 506:
                  if(this.splashImage != null) {
                     g.drawImage(this.splashImage, this.width / 2, this.height / 2, 3);
                  }
                  break;
               case 502:
               case 504:
               case 505:
                  g.drawImage(this.splashImage, this.width / 2, this.height / 2, 3);
                  g.drawImage(MainController.triangleIcon, 122, 170, 3);
                  break;
               case 616:
               case 623:
                  this.drawWaitScreen(g, null, false);
                  break;
               default:
                  break;
               }
            }
         }
      } catch (Exception e) {
         // Both the catch and the finally block set the flag, so the next repaintIfNeeded call
         // paints again even after a failed frame.
         this.needsRepaint = true;
         return;
      } finally {
         this.needsRepaint = true;
      }

   }

   /**
    * Fills the whole screen with the colour drawScoreScreen uses as its background; paint uses it
    * for state 246 before the viewfinder appears.
    */
   public void drawBackground(Graphics g) {
      g.setColor(16777215);
      g.fillRect(0, 0, this.width, this.height);
   }

   /**
    * Press (0), repeat (2) and release (1) events all go to the queue; when the queue is full or
    * being drained, the event is dropped silently.
    */
   public void keyPressed(int keyCode) {
      if(!this.enqueueKey(keyCode, (byte)0)) {
         ;
      }
   }

   public void keyRepeated(int keyCode) {
      if(!this.enqueueKey(keyCode, (byte)2)) {
         ;
      }
   }

   public void keyReleased(int keyCode) {
      if(!this.enqueueKey(keyCode, (byte)1)) {
         ;
      }
   }

   // Ring buffer of 15 key events; one slot stays free to tell full from empty.
   private boolean enqueueKey(int key, byte type) {
      // queuing stays raised for the whole call, so waitForKeyDrain cannot reset the indices part
      // way through a write.
      this.queuing = true;
      boolean queued = false;
      if(!this.busy) {
         // next wraps at 15: with writeIndex 14 and readIndex 0, next is 0, equal to readIndex, so
         // the buffer counts as full and the key is dropped.
         byte next = (byte)((this.writeIndex + 1) % 15);
         if(next != this.readIndex) {
            this.keyCodes[this.writeIndex] = key;
            this.keyTypes[this.writeIndex] = type;
            this.writeIndex = next;
            queued = true;
         }
      }

      this.queuing = false;
      return queued;
   }

   // Returns the event type of the next queued key, or 3 when nothing is queued.
   public byte dequeueKey() {
      // reading stays raised for the whole call for the same reason. pendingKey is overwritten for
      // every event type, so a release also leaves its code there.
      this.reading = true;
      byte keyType = 3;
      if(!this.busy && this.readIndex != this.writeIndex) {
         this.pendingKey = this.keyCodes[this.readIndex];
         keyType = this.keyTypes[this.readIndex];
         this.readIndex = (byte)((this.readIndex + 1) % 15);
      }

      this.reading = false;
      return keyType;
   }

   /**
    * Raises busy and yields until no enqueue or dequeue is running, then sets both indices to 0,
    * discarding every queued event. Handlers call it before leaving a screen, so keys pressed on
    * the old screen cannot act on the new one.
    */
   public void waitForKeyDrain() {
      do {
         this.busy = true;
         Thread.yield();
      } while(this.reading || this.queuing);

      this.writeIndex = this.readIndex = 0;
      this.busy = false;
   }

   /**
    * Moves from 101 to 102; onListFolderResult then goes to 103 in folder mode, otherwise to 152.
    */
   public void startListFolder() {
      if(this.worker.reset()) {
         MainController.changeState((short)102, (short)101);
      }

      this.display.setCurrent(this);
   }

   public void onListFolderResult() {
      byte status = this.worker.takeResult();
      if(status > -1) {
         if(status == 4) {
            if(this.engine.getGameSession().isFolderMode()) {
               MainController.changeState((short)103, (short)102);
            } else {
               MainController.changeState((short)152, (short)102);
            }
         }
      }

      this.repaintIfNeeded();
   }

   /**
    * Moves from 154 to 155; status 4 returns to 26.
    */
   public void startSaveSet() {
      if(this.worker.reset()) {
         MainController.changeState((short)155, (short)154);
      }

      this.display.setCurrent(this);
   }

   public void onSaveSetResult() {
      byte status = this.worker.takeResult();
      if(status > -1) {
         if(status == 4) {
            MainController.changeState((short)26, (short)155);
         }
      }

      this.repaintIfNeeded();
   }

   /**
    * Moves from 159 to 160; statuses 4 and 5 both return to 26.
    */
   public void startLoadSets() {
      if(this.worker.reset()) {
         MainController.changeState((short)160, (short)159);
      }

      this.display.setCurrent(this);
   }

   public void onLoadSetsResult() {
      byte status = this.worker.takeResult();
      if(status > -1) {
         if(status == 4) {
            MainController.changeState((short)26, (short)160);
         } else if(status == 5) {
            MainController.changeState((short)26, (short)160);
         }
      }

      this.repaintIfNeeded();
   }

   /**
    * Closes any Bluetooth server and clears holdFlag so that only a status 4 from this delete
    * releases the wait.
    */
   public void startDeleteSet() {
      MainController.closeBluetoothServer();
      this.holdFlag = false;
      if(this.worker.reset()) {
         MainController.changeState((short)167, (short)166);
      }

      this.display.setCurrent(this);
   }

   /**
    * Status 5 leaves for 26 at once. Status 4 only sets holdFlag, and the move to 26 waits until
    * elapsedMillis() is above 3000.
    */
   public void onDeleteSetResult() {
      byte status = this.worker.takeResult();
      if(status > -1) {
         if(status == 4) {
            this.holdFlag = true;
         } else if(status == 5) {
            this.holdFlag = false;
            MainController.changeState((short)26, (short)167);
         }
      }

      if(MainController.elapsedMillis() > 3000L && this.holdFlag) {
         MainController.changeState((short)26, (short)167);
      }

      this.repaintIfNeeded();
   }

   /**
    * Moves from 203 to 204; status 4 goes to 99.
    */
   public void startRemovePhotoFromSet() {
      if(this.worker.reset()) {
         MainController.changeState((short)204, (short)203);
      }

      this.display.setCurrent(this);
   }

   public void onRemovePhotoFromSetResult() {
      byte status = this.worker.takeResult();
      if(status > -1) {
         if(status == 4) {
            MainController.changeState((short)99, (short)204);
         }
      }

      this.repaintIfNeeded();
   }

   /**
    * Moves from 235 to 72, not to the next number; onOpenCameraResult polls in 72.
    */
   public void startOpenCamera() {
      if(this.worker.reset()) {
         MainController.changeState((short)72, (short)235);
      }

      this.display.setCurrent(this);
   }

   /**
    * Status 4 opens the viewfinder in 246. Status 5 stops and closes the player, removes the OK
    * command and goes back to full screen before state 261.
    */
   public void onOpenCameraResult() {
      byte status = this.worker.takeResult();
      if(status > -1) {
         if(status == 4) {
            MainController.changeState((short)246, (short)72);
         } else if(status == 5) {
            try {
               this.player.stop();
               this.player.close();
               this.videoControl = null;
               this.player = null;
            } catch (Exception e) {
               ;
            }

            this.removeCommand(this.okCommand);
            this.setFullScreenMode(true);
            MainController.changeState((short)261, (short)72);
         }
      }

      this.repaintIfNeeded();
   }

   /**
    * Leaves full-screen mode so the title and the OK command show, puts the video inside this
    * canvas (mode 1 is USE_DIRECT_VIDEO), starts it and adds the command. Any failure tears the
    * camera down and moves from 246 to 261.
    */
   public void startCamera() {
      try {
         this.setFullScreenMode(false);
         this.videoControl.initDisplayMode(1, this);
         // Centres the video: x is half the canvas width minus half the video width, so a 132-wide
         // canvas and 128-wide video give x = 66 - 64 = 2.
         this.videoControl.setDisplayLocation(this.getWidth() / 2 - this.videoControl.getDisplayWidth() / 2, this.getHeight() / 2 - this.videoControl.getDisplayHeight() / 2);
         this.videoControl.setDisplaySize(this.videoControl.getDisplayWidth(), this.videoControl.getDisplayHeight());
         this.player.start();
         this.videoControl.setVisible(true);
         com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, MainController.cameraIcon);
         this.setTitle(LocalizedStrings.getString(73));
         this.setCenterKeyIcon(centerIcon);
         // Command type 1 is Command.SCREEN with priority 4; commandAction compares against this
         // field, so it must be set before the listener fires.
         this.okCommand = new Command(LocalizedStrings.getString(71), 1, 4);
         this.addCommand(this.okCommand);
         this.setCommandListener(this);
      } catch (Exception e) {
         try {
            this.player.stop();
            this.player.close();
            this.videoControl = null;
            this.player = null;
         } catch (Exception ignored) {
            ;
         }

         this.removeCommand(this.okCommand);
         this.setFullScreenMode(true);
         MainController.changeState((short)261, (short)246);
         e.printStackTrace();
      }

   }

   /**
    * In the viewfinder, centre or key 5 moves from 73 to 243 to take the picture. -12 hides and
    * stops the video, closes the player, restores full screen and goes to 247.
    */
   public void handleViewfinderKeys() {
      this.stateResult = this.dequeueKey();
      if(this.stateResult == 0) {
         switch(this.pendingKey) {
         case -26:
         case 53:
            MainController.changeState((short)243, (short)73);
            this.pendingKey = -38;
            break;
         case -12:
            this.videoControl.setVisible(false);

            // A failing stop() is ignored so the player is still closed and released.
            try {
               this.player.stop();
            } catch (Exception e) {
               ;
            }

            this.player.close();
            this.videoControl = null;
            this.player = null;
            this.removeCommand(this.okCommand);
            this.setFullScreenMode(true);
            MainController.changeState((short)247, (short)73);
            this.pendingKey = -38;
            System.gc();
         }
      }

   }

   /**
    * Returns 0 when the player is prefetched and its VideoControl fetched, or 6 on any exception.
    * An existing player is reused rather than created again.
    */
   public synchronized byte createPlayer() {
      byte result = 0;

      try {
         if(this.player == null) {
            this.player = Manager.createPlayer("capture://video");
         }

         this.player.prefetch();
         // 300 is Player.PREFETCHED
         while(this.player.getState() != 300) {
            try {
               Thread.sleep(20L);
            } catch (InterruptedException e) {
               ;
            }
         }

         this.videoControl = (VideoControl)this.player.getControl("VideoControl");
      } catch (Exception e) {
         result = 6;
      }

      return result;
   }

   /**
    * Moves from 243 to 244; onSnapshotResult then polls for the capture task.
    */
   public void startTakeSnapshot() {
      if(this.worker.reset()) {
         MainController.changeState((short)244, (short)243);
      }

   }

   // Builds a DDMMYY_HHMMSS stamp from Date.toString().
   public String buildTimestamp() {
      // Date.toString() has the fixed layout "EEE MMM dd HH:mm:ss zzz yyyy": characters 4 to 6
      // hold the month name, 8 to 9 the day, 11 to 12, 14 to 15 and 17 to 18 the time, and the
      // last two the year's final digits.
      byte fieldCount = 5;
      byte step = 1;
      Date now = new Date(System.currentTimeMillis());
      StringBuffer parts = new StringBuffer();
      String dateStr = now.toString();
      String month = dateStr.substring(4, 7);
      parts.append(dateStr.substring(8, 10));
      // A month name that matches none of the twelve adds nothing, so the stamp comes out two
      // characters shorter.
      if(month.toLowerCase().indexOf("jan") != -1) {
         parts.append("01");
      } else if(month.toLowerCase().indexOf("feb") != -1) {
         parts.append("02");
      } else if(month.toLowerCase().indexOf("mar") != -1) {
         parts.append("03");
      } else if(month.toLowerCase().indexOf("apr") != -1) {
         parts.append("04");
      } else if(month.toLowerCase().indexOf("may") != -1) {
         parts.append("05");
      } else if(month.toLowerCase().indexOf("jun") != -1) {
         parts.append("06");
      } else if(month.toLowerCase().indexOf("jul") != -1) {
         parts.append("07");
      } else if(month.toLowerCase().indexOf("aug") != -1) {
         parts.append("08");
      } else if(month.toLowerCase().indexOf("sep") != -1) {
         parts.append("09");
      } else if(month.toLowerCase().indexOf("oct") != -1) {
         parts.append("10");
      } else if(month.toLowerCase().indexOf("nov") != -1) {
         parts.append("11");
      } else if(month.toLowerCase().indexOf("dec") != -1) {
         parts.append("12");
      }

      String date = dateStr.substring(dateStr.length() - 2, dateStr.length());
      parts.append(date);
      parts.append("_").append(dateStr.substring(11, 13)).append(dateStr.substring(14, 16)).append(dateStr.substring(17, 19));
      return parts.toString();
   }

   /**
    * Status 4 goes to 292. Status 5 releases the camera, removes the OK command and restores full
    * screen before going to 261.
    */
   public void onSnapshotResult() {
      byte status = this.worker.takeResult();
      if(status > -1) {
         if(status == 4) {
            MainController.changeState((short)292, (short)244);
         } else if(status == 5) {
            try {
               this.player.stop();
               this.player.close();
               this.videoControl = null;
               this.player = null;
            } catch (Exception e) {
               ;
            }

            this.removeCommand(this.okCommand);
            this.setFullScreenMode(true);
            MainController.changeState((short)261, (short)244);
         }
      }

      this.repaintIfNeeded();
   }

   /**
    * Returns 0 when there is no player or the snapshot succeeded, and 6 when getSnapshot or close
    * throws. getSnapshot(null) asks for the default encoding.
    */
   protected byte captureSnapshot() {
      byte result = 0;
      if(this.player != null) {
         try {
            System.gc();
            this.snapshotData = this.videoControl.getSnapshot((String)null);
            this.player.close();
         } catch (Exception e) {
            result = 6;
         } finally {
            // Runs on success and on failure, so after this call the player and control are always
            // null and a new capture needs createPlayer.
            try {
               this.player.close();
            } catch (Exception e) {
               ;
            }

            this.videoControl = null;
            this.player = null;
            this.removeCommand(this.okCommand);
            System.gc();
         }
      }

      return result;
   }

   /**
    * Restores full screen, shows the canvas and paints once before the save task starts in 260.
    */
   public void startSavePhoto() {
      this.setFullScreenMode(true);
      this.display.setCurrent(this);
      this.repaintIfNeeded();
      if(this.worker.reset()) {
         MainController.changeState((short)260, (short)259);
      }

   }

   /**
    * Status 4 goes to 81. Status 5 releases the camera the same way as the other camera failures
    * and goes to 261.
    */
   public void onSavePhotoResult() {
      byte status = this.worker.takeResult();
      if(status > -1) {
         if(status == 4) {
            MainController.changeState((short)81, (short)260);
         } else if(status == 5) {
            try {
               this.player.stop();
               this.player.close();
               this.videoControl = null;
               this.player = null;
            } catch (Exception e) {
               ;
            }

            this.removeCommand(this.okCommand);
            this.setFullScreenMode(true);
            MainController.changeState((short)261, (short)260);
         }
      }

      this.repaintIfNeeded();
   }

   /**
    * Writes the captured bytes as an image file and returns 0, or 6 on any exception, including a
    * null snapshotData. The finally block clears snapshotData before either return.
    */
   protected byte saveImageToFile() {
      byte result = 0;
      Image auxImage = null;
      String target = new StringBuffer().append("0:/Pictures/").append(pictureName).toString();

      try {
         this.setFullScreenMode(true);
         // Checks the folder named by the com.siemens.mp.systemfolder.pictures property; when it
         // does not exist the file goes to the root of drive 0 instead of 0:/Pictures/.
         FileConnection fc = (FileConnection)Connector.open(new StringBuffer().append("file:///").append(System.getProperty("com.siemens.mp.systemfolder.pictures")).append("/").toString());
         if(!fc.exists()) {
            target = new StringBuffer().append("0:/").append(pictureName).toString();
         }

         fc.close();
         Image snapshot = Image.createImage(this.snapshotData, 0, this.snapshotData.length);
         com.siemens.mp.lcdui.Image.writeImageToFile(snapshot, target, 2);
      } catch (Exception e) {
         result = 6;
         return result;
      } finally {
         this.snapshotData = null;
         System.gc();
      }

      return result;
   }

   /**
    * Moves from 199 to 200; status 4 goes to 99 and status 5 to 26.
    */
   public void startLoadSetPhotos() {
      if(this.worker.reset()) {
         MainController.changeState((short)200, (short)199);
      }

      this.display.setCurrent(this);
   }

   public void onLoadSetPhotosResult() {
      byte status = this.worker.takeResult();
      if(status > -1) {
         if(status == 4) {
            MainController.changeState((short)99, (short)200);
         } else if(status == 5) {
            MainController.changeState((short)26, (short)200);
         }
      }

      this.repaintIfNeeded();
   }

   /**
    * Requests 251 to 252, and only if that returns false, 354 to 355.
    */
   public void startListJpegs() {
      if(this.worker.reset()) {
         if(!MainController.changeState((short)252, (short)251)) {
            MainController.changeState((short)355, (short)354);
         }
      }

      this.display.setCurrent(this);
   }

   /**
    * On status 4, folder mode tries 252 to 257 and falls back to 355 to 356; otherwise it tries
    * 252 to 81 and falls back to 355 to 74.
    */
   public void onListJpegsResult() {
      byte status = this.worker.takeResult();
      if(status > -1) {
         if(status == 4) {
            if(this.engine.getGameSession().isFolderMode()) {
               if(!MainController.changeState((short)257, (short)252)) {
                  MainController.changeState((short)356, (short)355);
               }
            } else if(!MainController.changeState((short)81, (short)252)) {
               MainController.changeState((short)74, (short)355);
            }
         }
      }

      this.repaintIfNeeded();
   }

   /**
    * Makes this canvas current and moves from 219 to the game board in 22.
    */
   public void onSettingsShow() {
      this.engine.getDisplay().setCurrent(this);
      MainController.changeState((short)22, (short)219);
   }

   /**
    * A server that is already running skips straight to 310. Otherwise a new server is started: a
    * failure goes to 306 and returns before setCurrent, and success requests 305.
    */
   void startHosting() {
      if(MainController.bluetoothServer != null && BluetoothServer.isRunning()) {
         MainController.changeState((short)310, (short)304);
      } else {
         try {
            MainController.bluetoothServer = BluetoothServer.start(this.engine);
         } catch (Exception e) {
            MainController.changeState((short)306, (short)304);
            return;
         }

         MainController.requestState((short)305, (short)304);
      }

      this.display.setCurrent(this);
   }

   /**
    * -12 or -4 cancels the worker, then the states 305, 310, 306 and 309 are handed to
    * MainController.dispatchResult, which makes any state change.
    */
   void onHostStartResult() {
      this.stateResult = this.dequeueKey();
      if(this.stateResult == 0) {
         switch(this.pendingKey) {
         case -12:
         case -4:
            this.worker.cancel();
            this.pendingKey = -38;
         }
      }

      MainController.dispatchResult((short)305, (short)310, (short)306, (short)309);
      this.repaintIfNeeded();
   }

   /**
    * Closes the Bluetooth server and moves from 309 to 33.
    */
   void stopHosting() {
      this.repaintIfNeeded();
      MainController.closeBluetoothServer();
      MainController.changeState((short)33, (short)309);
   }

   /**
    * Shows the canvas and requests 300 through MainController.requestState; onJoinResult follows
    * the outcome.
    */
   void startJoin() {
      this.display.setCurrent(this);
      MainController.requestState((short)300, (short)299);
   }

   /**
    * Hands 300, 311, 301 and 33 to dispatchResult, then lets -12 or -4 cancel the worker.
    */
   void onJoinResult() {
      this.repaintIfNeeded();
      MainController.dispatchResult((short)300, (short)311, (short)301, (short)33);
      this.stateResult = this.dequeueKey();
      if(this.stateResult == 0) {
         switch(this.pendingKey) {
         case -12:
         case -4:
            this.worker.cancel();
            this.pendingKey = -38;
         }
      }

   }

   /**
    * Creates the Bluetooth client only once and keeps it in MainController.bluetoothClient; a
    * failing constructor moves from 294 to 297.
    */
   void startPlayerSearch() {
      try {
         if(MainController.bluetoothClient == null) {
            MainController.bluetoothClient = new BluetoothClient(this.engine);
         }
      } catch (Exception e) {
         MainController.changeState((short)297, (short)294);
      }

      MainController.requestState((short)295, (short)294);
      this.display.setCurrent(this);
   }

   /**
    * Status 4 with no service names, or an exception while reading them, goes to 297; with names,
    * the menu shows the player list. Status 5 also goes to 297, and status 3 goes to 33.
    */
   public void onPlayerSearchResult() {
      byte status = this.worker.takeResult();
      if(status > -1) {
         if(status == 4) {
            try {
               if(MainController.bluetoothClient.getServiceNames().size() < 1) {
                  MainController.changeState((short)297, (short)295);
               } else {
                  MainController.menu.showPlayerList();
               }
            } catch (Exception e) {
               MainController.changeState((short)297, (short)295);
            }
         } else if(status == 5) {
            MainController.changeState((short)297, (short)295);
         } else if(status == 3) {
            MainController.changeState((short)33, (short)295);
         }
      }

      this.stateResult = this.dequeueKey();
      if(this.stateResult == 0) {
         switch(this.pendingKey) {
         case -12:
         case -4:
            this.worker.cancel();
            this.pendingKey = -38;
         }
      }

      this.repaintIfNeeded();
   }

   /**
    * Repaints and requests a garbage collection before moving from 303 to 33.
    */
   void onEnterSelect() {
      this.repaintIfNeeded();
      System.gc();
      MainController.changeState((short)33, (short)303);
   }

   /**
    * Hands the session's connection to the game and sends the player name with a mode byte: 2 for
    * turn 1, 1 otherwise.
    */
   void sendJoinRequest() {
      this.repaintIfNeeded();
      MessageConnection2 conn = this.engine.getBluetoothClient().getConnection();
      this.engine.getGameSession().setConnection(conn);
      Object[] pkt = new Object[]{this.engine.getBluetoothClient().getName(), new Byte(this.engine.getGameSession().getTurn() == 1?(byte)2:1)};
      this.engine.getGameSession().sendMessage((byte)1, pkt);
      // After the join message is sent, the client waits in 312.
      MainController.changeState((short)312, (short)311);
   }

   /**
    * Cancelling releases the game session and returns to 6, using the current state as the source,
    * so it works in whichever state calls it.
    */
   void handleWaitForHostKeys() {
      this.repaintIfNeeded();
      this.stateResult = this.dequeueKey();
      if(this.stateResult == 0) {
         switch(this.pendingKey) {
         case -12:
         case -4:
            this.engine.releaseGameSession(true);
            MainController.changeState((short)6, MainController.state);
            this.pendingKey = -38;
         }
      }

   }

   /**
    * With no connection yet it returns to 309. Otherwise it tells the peer with message type 2,
    * when a session exists, and goes to 623.
    */
   public void handleHostWaitKeys() {
      this.stateResult = this.dequeueKey();
      if(this.stateResult == 0) {
         switch(this.pendingKey) {
         case -12:
         case -4:
            if(this.engine.getGameSession().hasNoConnection()) {
               MainController.changeState((short)309, (short)310);
            } else {
               if(MainController.gameSession != null) {
                  MainController.gameSession.sendMessage((byte)2, null);
               }

               MainController.changeState((short)623, (short)310);
            }

            this.pendingKey = -38;
         }
      }

      this.repaintIfNeeded();
   }

   /**
    * Clearing needsRepaint stops repaintIfNeeded from painting while hidden. Music is stopped only
    * in splash states 501 to 504 and 506.
    */
   protected void hideNotify() {
      this.needsRepaint = false;
      this.engine.muted = true;
      if(MainController.state == 501 || MainController.state == 502 || MainController.state == 503 || MainController.state == 504 || MainController.state == 506) {
         this.engine.stopMusic();
      }

   }

   /**
    * Unmutes and re-arms painting once the canvas is visible again.
    */
   protected void showNotify() {
      this.needsRepaint = true;
      this.engine.muted = false;
   }

   /**
    * The payload of session.task must be a Boolean, or the cast throws. true with a
    * SelectionCommand sends a copy of the tiles and waits in 341; true otherwise makes no change.
    * false sends the tiles when currentTask is a SelectionCommand, then releases the session and
    * returns to 6.
    */
   void onPlayAgainAnswer() {
      this.repaintIfNeeded();
      RequestQueue ns = this.engine.getGameSession().currentTask;
      Object payload = this.engine.getGameSession().task.takePayload();
      if(((Boolean)payload).booleanValue()) {
         if(ns instanceof SelectionCommand) {
            this.engine.getGameSession().sendTileCopy();
            MainController.changeState((short)341, (short)340);
         }
      } else {
         if(ns instanceof SelectionCommand) {
            this.engine.getGameSession().sendTiles();
         }

         this.engine.releaseGameSession(true);
         MainController.changeState((short)6, (short)340);
      }

   }

   /**
    * A null result means the remote answer has not arrived yet. True starts a fresh
    * SelectionCommand with the same peer name, and false goes to 342.
    */
   void waitForPeerPlayAgainAnswer() {
      this.repaintIfNeeded();
      SelectionCommand selection = (SelectionCommand)this.engine.getGameSession().currentTask;
      Object result = selection.takePayload();
      if(result != null) {
         if(!((Boolean)result).booleanValue()) {
            MainController.changeState((short)342, (short)341);
         } else {
            this.engine.getGameSession().currentTask = new SelectionCommand(this.engine);
            this.engine.getGameSession().currentTask.setTitle(this.engine.getGameSession().peerName);
            MainController.changeState((short)320, (short)341);
         }
      }

      // Cancelling while waiting releases the session and goes to 6 from the current state.
      this.stateResult = this.dequeueKey();
      if(this.stateResult == 0) {
         switch(this.pendingKey) {
         case -12:
         case -4:
            this.engine.releaseGameSession(true);
            MainController.changeState((short)6, MainController.state);
            this.pendingKey = -38;
         }
      }

      this.repaintIfNeeded();
   }

   /**
    * Sends message type 3 with no body and waits in 365, which paint shows as a wait screen.
    */
   public void sendRestartRequest() {
      this.engine.getGameSession().sendMessage((byte)3, null);
      MainController.changeState((short)365, (short)364);
      this.display.setCurrent(this);
   }

   public void onRefresh() {
      this.repaintIfNeeded();
   }

   /**
    * Draws a full-screen wait screen: background, optional wrapped lines, the localized waiting
    * text, an optional footer and a progress bar that gains one block per call.
    */
   public void drawWaitScreen(Graphics g, Vector lines, boolean footer) {
      // Wraps the bar: at barX 102 the loop draws 9 blocks from x 22 to 102, barX becomes 112, and
      // the next call resets it to 22 for a single block.
      if(this.barX == 112) {
         this.barX = 22;
      }

      g.setColor(this.backgroundColor);
      g.fillRect(0, 0, this.width, this.height);
      g.setColor(0, 0, 0);
      // Replaces titleFont for good; paint sets titleFont at the start of every frame, so later
      // frames also use this small bold font.
      this.titleFont = Font.getFont(0, 1, 8);
      g.setFont(this.titleFont);
      if(lines != null) {
         this.barY = 130;
         int lcount = lines.size();
         // Lines start one eighth of the way down and are spaced 16 pixels apart; anchor 20 is
         // TOP|LEFT. Once y passes 96 it resets, so with height 176 lines sit at 22, 38, 54, 70
         // and 86, and a sixth line is drawn again at 22.
         this.lineY = this.height / 8;

         for(int i = 0; i < lcount; ++i) {
            if(this.lineY > 96) {
               this.lineY = this.height / 8;
            }

            g.drawString((String)lines.elementAt(i), 20, this.lineY, 20);
            this.lineY += 16;
         }

         g.drawString(LocalizedStrings.getString(38), 30, this.height / 2 + 20, 20);
      } else {
         g.drawString(LocalizedStrings.getString(38), 30, this.height / 2 - 30, 20);
         this.barY = 80;
      }

      if(footer) {
         this.fontHeight = this.smallFont.getSize();
         g.setFont(this.smallFont);
         // The footer sits at two thirds of the width and 5 pixels above the small font's height
         // from the bottom.
         g.drawString(LocalizedStrings.getString(41), this.width - this.width / 3, this.height - (this.fontHeight + 5), 0);
      }

      g.setColor(this.barColor);
      // The frame is 92 by 10 pixels. With text it is fixed at y 129 and the blocks at barY 130.
      // Without text the frame is at height/2 - 9 and the blocks at y 80, which line up only when
      // height/2 - 9 is 79, for example with height 176.
      if(lines != null) {
         g.fillRect(20, 129, 92, 10);
      } else {
         g.fillRect(20, this.height / 2 - 9, 92, 10);
      }

      g.setColor(0, 0, 0);

      // progress bar: one more block each frame
      for(int x = 22; x < this.barX + 10; x += 10) {
         g.fillRect(x, this.barY, 8, 8);
      }

      this.barX += 10;
   }

   // Splits text into lines no wider than vLine (minus lblX), breaking at spaces where possible.
   public Vector wrapText(int vLine, int lblX, String text) {
      Vector textVector = new Vector();

      try {
         int offsetX = 0;
         int offsetY = 0;
         int lines = 0;
         int start = 0;
         int lineWidth = 0;
         int lastSpace = 0;
         int count = 0;
         String tempStr = "init";

         int i;
         for(i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);
            int charWidth = this.smallFont.charWidth(ch);
            if(text.charAt(i) == 32) {
               lastSpace = i;
            }

            // count always equals i + 1 here, so count - 1 in the hard-break branch is the index
            // of the character that overflowed.
            ++count;
            lineWidth += charWidth;
            if(lineWidth + lblX > vLine) {
               // When start is past lastSpace, the line is cut just before the overflowing
               // character and lastSpace is set to count - 2, so the scan restarts at that
               // character. Otherwise the line ends before the space, and the space is skipped.
               if(start > lastSpace) {
                  tempStr = text.substring(start, count - 1);
                  lastSpace = count - 2;
               } else {
                  tempStr = text.substring(start, lastSpace);
               }

               textVector.addElement(tempStr);
               lineWidth = 0;
               // The scan restarts just after the break point, normally the space: the loop's ++i
               // lands on that character.
               i = lastSpace;
               start = lastSpace + 1;
               count = start;
            }
         }

         // The rest of the text after the last break becomes the final line; an empty text gives
         // one empty string. Any exception returns the lines gathered so far.
         tempStr = text.substring(start, i);
         textVector.addElement(tempStr);
         return textVector;
      } catch (Exception e) {
         return textVector;
      }
   }

   /**
    * Shows the canvas only when needed, then hands 616 and 33 to dispatchResult, with -38 for the
    * two other states.
    */
   void onEnterHomeAlt() {
      if(this.display.getCurrent() != this) {
         this.display.setCurrent(this);
      }

      MainController.dispatchResult((short)616, (short)33, (short)-38, (short)-38);
      this.repaintIfNeeded();
   }

   static {
      // Static setup: the centre-key icon, 3000 ms for each splash phase and for waitLimit, and
      // the shared line vector used by paint.
      centerIcon = Resource.getCenterKeyIcon(2);
      timeoutFirst = 3000;
      timeoutSecond = 3000;
      timeoutThird = 3000;
      listLines = new Vector();
      waitLimit = 3000;
   }
}
