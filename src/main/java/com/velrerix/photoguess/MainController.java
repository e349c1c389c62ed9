/*
 * Runs the whole application as a polled state machine: a background thread started by the
 * constructor reads the static state value, runs the action for that state, then sleeps
 * sleepMillis, until the state drops to -38 or lower. Transitions in this class go through
 * changeState, which switches only if the state still equals the value the caller expects, so a
 * stale request is ignored. dispatchResult turns a worker's result byte into the next state under
 * the same guard. initialize builds the screens, board and icons that most state actions use. The
 * class also takes incoming connection streams and runs the background music player.
 */
package com.velrerix.photoguess;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import com.velrerix.framework.Settings;
import com.velrerix.framework.bt.BluetoothClient;
import com.velrerix.framework.bt.BluetoothServer;
import com.velrerix.framework.io.ConnectionListener;
import com.velrerix.framework.io.MessageConnection2;
import com.velrerix.framework.utils.LocalizedStrings;

public class MainController implements Runnable, ConnectionListener {
    /**
     * Starts at -1000, a value no case in run matches; case 66 sets it to 66 just before the game
     * menu is shown. Public and static, so other classes can read and write it without a
     * controller reference.
     */
    public static short backState = -1000;
    /**
     * Starts at -1000 like backState; it is public and static and is never written anywhere in
     * this class.
     */
    public static short resumeState = -1000;
    /**
     * Current state, read by run on every pass. It starts at 0, which no case matches, but the
     * constructor moves it to 500 before the loop thread starts, so the first pass runs case 500.
     * Any value of -38 or below ends the loop. This class writes it only through changeState.
     */
    public static short state = 0;
    /**
     * Pause after each pass of run, in milliseconds. At 30 the loop makes at most about 33 passes
     * a second (1000 / 30), fewer when an action takes time, so polling states such as key
     * handlers run at that rate.
     */
    public static int sleepMillis = 30;
    /**
     * Owning MIDlet, stored by the constructor and used there to get the Display.
     */
    public static AppMIDlet midlet;
    /**
     * Display for the MIDlet; states 283, 322 and 623 put the canvas on it directly.
     */
    private static Display display;
    /**
     * Thread that runs this controller's run loop; created and started as the constructor's last
     * step.
     */
    public Thread gameThread = null;
    /**
     * Background worker shared by the whole class. requestState and state 623 move on only when
     * its reset() returns true, dispatchResult reads its result byte, and run resets and joins it
     * once the loop ends.
     */
    public static GameLoop worker = null;
    GameCanvas canvas;
    Settings settings;
    PhotoView photoView;
    ScreenshotManager screenshots;
    /**
     * Current game board, static and shared, and possibly null: state 6 drops it,
     * releaseGameSession shuts it down and clears it, and states 17, 28, 33 and 37 create a new
     * one when they find none. States that call it with no check, such as 106, 277, 317 or 322,
     * need an earlier state to have set it.
     */
    public static TileBoard gameSession;
    /**
     * Returned by getBluetoothClient; not assigned anywhere in this class.
     */
    public static BluetoothClient bluetoothClient;
    /**
     * Shared server endpoint; closeBluetoothServer closes it and clears the field.
     */
    public static BluetoothServer bluetoothServer;
    /**
     * Score store built in initialize and handed out by getRecords.
     */
    private HighScoreStore records;
    private ServerClient serverClient;
    /**
     * Created in initialize only when the vendor message-part class was found, so it stays null on
     * devices without it and getMessaging then returns null.
     */
    public MediaSender messaging;
    /**
     * Menu and dialog icons. All of them except triangleIcon are loaded in initialize, so they
     * stay null until it has run.
     */
    public static Image startIcon;
    public static Image quitIcon;
    public static Image guessIcon;
    public static Image aboutIcon;
    public static Image helpIcon;
    public static Image settingsIcon;
    public static Image highscoreIcon;
    public static Image filesystemIcon;
    public static Image singlePlayerIcon;
    public static Image multiPlayerIcon;
    public static Image continueIcon;
    public static Image saveIcon;
    public static Image showFriendIcon;
    public static Image cameraIcon;
    public static Image sendPhotoIcon;
    public static Image joinIcon;
    public static Image createIcon;
    public static Image restartIcon;
    /**
     * Loaded in the constructor rather than in initialize, so it is set before the run thread
     * starts.
     */
    public static Image triangleIcon;
    /**
     * Time in milliseconds of the last successful changeState; elapsedMillis measures from it.
     */
    public static long startTime;
    /**
     * Menu screens, built in initialize. Case 6 calls it to show the main menu, so initialize must
     * have run before the state reaches 6.
     */
    public static PhotoGuessMenu menu;
    private OptionsScreen optionsScreen;
    public PhotoGuessForm form;
    private PhotoGuessAlert dialogs;
    private LocalizedStrings resourceLoader;
    /**
     * Public flag cleared in state 283 right after the canvas is made current.
     */
    public boolean screenDirty;
    public static boolean initialized = false;
    /**
     * Byte flag: 0 after initialize and whenever state 66 shows the game menu, 1 once state 70 has
     * shown the save confirmation.
     */
    public byte quitAfterSave;
    /**
     * Background music player, null when none is loaded. startMusic replaces it and stopMusic
     * closes and clears it.
     */
    private Player player;
    /**
     * Read in state 623: only while it is true can that state move on to 616. Not set in this
     * class.
     */
    public static boolean connectionClosed;
    /**
     * Set by initialize from whether the JSR-82 LocalDevice class can be loaded.
     */
    public static boolean hasBluetooth;
    /**
     * Set by initialize from whether the vendor message-part class can be loaded; decides whether
     * messaging is created.
     */
    public static boolean hasMessagePart;
    /**
     * Read only in startMusic, so setting it does not stop a player that is already playing.
     */
    public boolean muted = false;

    /**
     * Builds the worker, canvas and settings, moves the state from 0 to 500, then starts the loop
     * thread. initialize builds everything else and is not called from here.
     */
    public MainController(AppMIDlet midlet) throws Exception {
        try {
            this.midlet = midlet;
            // The worker must exist before the thread starts, because the loop and requestState
            // call it.
            this.worker = new GameLoop(this);
            this.display = Display.getDisplay(midlet);
            this.canvas = new GameCanvas(this);
            this.settings = new Settings();
            // Guarded by 0, the initial state, so on a fresh class this succeeds and stamps
            // startTime. Doing it before the thread starts means the first pass runs 500 instead
            // of idling on 0.
            this.changeState((short) 500, (short) 0);
            triangleIcon = Image.createImage("/res/triangle.png");
            // Started last so every field assigned above is already set when run first reads them.
            this.gameThread = new Thread(this);
            this.gameThread.start();
        } catch (Exception e) {

        }
    }

    /**
     * Loads the remaining icons and builds the screens, board, stores and network helpers, each
     * given this controller. Nothing in this class calls it, and states such as 6, 8 or 11
     * dereference fields it assigns, so it must have run before the state machine reaches them.
     */
    public void initialize() throws Exception {
        try {
            // resourceLoader keeps the instance from getInstance; run itself reads every dialog
            // text through the static getString.
            this.resourceLoader = LocalizedStrings.getInstance();
            try {
                // Set true first and cleared in the catch: Class.forName throws
                // ClassNotFoundException when the JSR-82 API is absent, so the flag ends up true
                // only if the class loads.
                hasBluetooth = true;
                Class.forName("javax.bluetooth.LocalDevice");
            } catch (Exception e) {
                hasBluetooth = false;
            }

            try {
                // Same probe for a vendor message-part class; on devices without it the flag is
                // false and messaging is never created.
                hasMessagePart = true;
                Class.forName("com.siemens.mp.wireless.messaging.MessagePart");
            } catch (Exception e) {
                hasMessagePart = false;
            }

            // Each createImage throws if its resource is missing, which jumps to the catch and
            // leaves every later icon, screen and helper unassigned.
            startIcon = Image.createImage("/res/start.png");
            quitIcon = Image.createImage("/res/quit.png");
            aboutIcon = Image.createImage("/res/about.png");
            helpIcon = Image.createImage("/res/help.png");
            settingsIcon = Image.createImage("/res/settings.png");
            highscoreIcon = Image.createImage("/res/highscore.png");
            guessIcon = Image.createImage("/res/guess.png");
            filesystemIcon = Image.createImage("/res/filesystem.png");
            multiPlayerIcon = Image.createImage("/res/iconMultiPlayer.png");
            singlePlayerIcon = Image.createImage("/res/iconSinglePlayer.png");
            continueIcon = Image.createImage("/res/continue.png");
            saveIcon = Image.createImage("/res/save.png");
            showFriendIcon = Image.createImage("/res/showafriend.png");
            cameraIcon = Image.createImage("/res/camera.png");
            sendPhotoIcon = Image.createImage("/res/send-photo.png");
            joinIcon = Image.createImage("/res/joinIcon.png");
            createIcon = Image.createImage("/res/createIcon.png");
            restartIcon = Image.createImage("/res/restartIcon.png");
            // Built only after every icon has loaded; each receives this controller.
            this.menu = new PhotoGuessMenu(this);
            this.optionsScreen = new OptionsScreen(this);
            this.form = new PhotoGuessForm(this);
            this.dialogs = new PhotoGuessAlert(this);
            // A fresh board is made here, so gameSession is not null right after initialize; later
            // states can still drop it.
            this.gameSession = new TileBoard(this);
            this.records = new HighScoreStore();
            this.serverClient = new ServerClient(this);
            this.screenshots = new ScreenshotManager(this);
            this.photoView = new PhotoView(this);

            // Guarded by the probe above; without the vendor class, messaging stays null.
            if (hasMessagePart) {
                this.messaging = new MediaSender();
            }

            this.quitAfterSave = 0;
        } catch (Exception e) {
            // Moves to -38, which ends run's loop, but only if the state is exactly 5 at that
            // moment. From any other state, for example 500 during start-up, the guard fails and
            // the exception is only printed.
            changeState((short) -38, (short) 5);
            System.out.println("Exception here in controller init " + e);
        }
    }

    public Settings getSettings() {
        return this.settings;
    }

    public GameLoop getWorker() {
        return this.worker;
    }

    public Display getDisplay() {
        return this.display;
    }

    public AppMIDlet getMidlet() {
        return this.midlet;
    }

    /**
     * Can return null, since state 6 and releaseGameSession clear the board.
     */
    public TileBoard getGameSession() {
        return this.gameSession;
    }

    public HighScoreStore getRecords() {
        return this.records;
    }

    public ServerClient getServerClient() {
        return this.serverClient;
    }

    public MediaSender getMessaging() {
        return this.messaging;
    }

    public PhotoView getPhotoView() {
        return this.photoView;
    }

    public ScreenshotManager getScreenshots() {
        return this.screenshots;
    }

    public GameCanvas getCanvas() {
        return this.canvas;
    }

    public BluetoothClient getBluetoothClient() {
        return this.bluetoothClient;
    }

    // State machine loop: each state runs its action; most actions advance the state via changeState.
    public void run() {
        // An exception thrown by any state action lands in the catch at the end, which prints it
        // and leaves run for good, so the worker reset and join after the loop do not run.
        try {

            // Any state of -38 or lower ends the loop. A state with no case, such as 44, falls to
            // default and each pass only sleeps, which is how the loop waits for user input.
            while (state > -38) {
                switch (state) {
                    // Drops the board before the main menu so a later game builds a fresh one;
                    // System.gc only requests a collection.
                    case 6: {
                        if (this.gameSession != null) {
                            this.gameSession = null;
                            System.gc();
                        }

                        this.menu.showMainMenu();
                        break;
                    }

                    // States 8 and 9 show the same options menu with the flag true or false. Like
                    // most cases, the action runs again on every pass for as long as the state
                    // stays the same.
                    case 8: {
                        this.optionsScreen.showMenu(true);
                        break;
                    }

                    case 9:

                        this.optionsScreen.showMenu(false);
                        break;
                    case 11: {
                        this.form.showHelp();
                        break;
                    }

                    case 13: {
                        this.form.showAbout();
                        break;
                    }

                    case 15: {
                        this.dialogs.showExitPrompt();
                        break;
                    }

                    // Creates a board only if none exists, so resuming keeps the current one;
                    // states 28, 33 and 37 follow the same rule.
                    case 17: {
                        if (this.gameSession == null) {
                            this.gameSession = new TileBoard(this);
                        }

                        this.canvas.startResumeGame();
                        break;
                    }

                    case 18: {
                        this.canvas.onResumeGameResult();
                        break;
                    }

                    case 19: {
                        this.dialogs.showNoSavedGameNotice();
                        break;
                    }

                    case 20: {
                        this.canvas.startNewGame();
                        break;
                    }

                    case 21: {
                        this.canvas.onNewGameLoaded();
                        break;
                    }

                    // Game key handling runs on every pass, roughly every 30 ms plus the time the
                    // action takes, for as long as the state stays 22.
                    case 22: {
                        this.canvas.handleGameKeys();
                        break;
                    }

                    case 24: {
                        this.canvas.showScoreScreen();
                        break;
                    }

                    case 25: {
                        this.canvas.handleScoreScreenKeys();
                        break;
                    }

                    case 26: {
                        this.menu.showSavedList();
                        break;
                    }

                    // Sets game type 2 and hands over to 31, guarded by 28, so the difficulty menu
                    // appears on the next pass.
                    case 28: {
                        if (this.gameSession == null) {
                            this.gameSession = new TileBoard(this);
                        }

                        this.gameSession.setGameType((byte) 2);
                        changeState((short) 31, (short) 28);
                        break;
                    }

                    // With no positive score an info dialog is shown and the loop parks on 30,
                    // which has no case; otherwise the name field is prefilled with the stored
                    // player name and state 55 opens the score form. A score of exactly 0 takes
                    // the first branch.
                    case 29: {
                        if (HighScoreStore.score <= 0) {
                            this.dialogs.showInfo(LocalizedStrings.getString(4), LocalizedStrings.getString(150), highscoreIcon);
                            changeState((short) 30, (short) 29);
                        } else {
                            PhotoGuessForm.nameField.setString(HighScoreStore.playerName);
                            changeState((short) 55, (short) 29);
                        }

                        break;
                    }

                    case 31: {
                        this.menu.showDifficultyMenu();
                        break;
                    }

                    // Prepares a two-player board with type 1, level 2, easy mode and the idle
                    // state, then picks who moves first before showing the Bluetooth menu. onError
                    // also lands here.
                    case 33: {
                        if (this.gameSession == null) {
                            this.gameSession = new TileBoard(this);
                        }

                        this.gameSession.setGameType((byte) 1);
                        this.gameSession.setLevel((byte) 2);
                        this.gameSession.setSetType(GameConstants.modeEasy);
                        this.gameSession.setState(TileBoard.stateIdle);
                        // Picks the first turn, 1 or 2, at random, each with about even odds. Math.abs of
                        // Integer.MIN_VALUE stays negative, but its remainder by 2 is still 0, so
                        // the result is always 1 or 2.
                        this.gameSession.setTurn((byte) (Math.abs(new Random(System.currentTimeMillis()).nextInt()) % 2 == 0 ? 1 : 2));
                        this.menu.showBluetoothMenu();
                        break;
                    }

                    case 37: {
                        if (this.gameSession == null) {
                            this.gameSession = new TileBoard(this);
                        }

                        this.menu.showHighScoreMenu();
                        changeState((short) 38, (short) 37);
                        break;
                    }

                    // Nothing in run moves 39 to 40; that step comes from outside this method, as
                    // with the other start and result pairs such as 41 and 42, or 61 and 62.
                    case 39: {
                        this.canvas.startRegisterNick();
                        break;
                    }

                    case 40: {
                        this.canvas.onRegisterNickResult();
                        break;
                    }

                    case 41: {
                        this.canvas.startSubmitScore();
                        break;
                    }

                    case 42: {
                        this.canvas.onSubmitScoreResult();
                        break;
                    }

                    // Pattern used by many cases: show a dialog or form once, then move to the
                    // next number, which has no case, so the loop idles there until something else
                    // changes the state. Here 43 shows the info and parks on 44.
                    case 43: {
                        this.dialogs.showInfo(LocalizedStrings.getString(146), LocalizedStrings.getString(40), highscoreIcon);
                        changeState((short) 44, (short) 43);
                        break;
                    }

                    case 45: {
                        this.form.showBestScores();
                        changeState((short) 46, (short) 45);
                        break;
                    }

                    // The message is two localized texts joined with a full stop and a space
                    // between them.
                    case 47: {
                        this.dialogs.showPrompt(LocalizedStrings.getString(4), LocalizedStrings.getString(31).concat(". ").concat(LocalizedStrings.getString(32)), highscoreIcon);
                        changeState((short) 48, (short) 47);
                        break;
                    }

                    case 49: {
                        this.form.showNickSubmit();
                        changeState((short) 50, (short) 49);
                        break;
                    }

                    case 51: {
                        this.form.showNamePrompt();
                        changeState((short) 52, (short) 51);
                        break;
                    }

                    case 53: {
                        this.dialogs.showInfo(LocalizedStrings.getString(4), LocalizedStrings.getString(142), highscoreIcon);
                        changeState((short) 54, (short) 53);
                        break;
                    }

                    // Shows the score form and parks on 36, which has no case; state 29 is one way
                    // in.
                    case 55: {
                        this.form.showScoreSubmit();
                        changeState((short) 36, (short) 55);
                        break;
                    }

                    case 56: {
                        this.dialogs.showPrompt(LocalizedStrings.getString(4), LocalizedStrings.getString(78), highscoreIcon);
                        changeState((short) 57, (short) 56);
                        break;
                    }

                    case 58: {
                        this.optionsScreen.saveOptions();
                        break;
                    }

                    case 59: {
                        this.optionsScreen.handleStatus();
                        break;
                    }

                    // Unlike the parking dialogs, this one goes straight on to 6, so the main menu
                    // state runs on the very next pass.
                    case 60: {
                        this.dialogs.showInfo(LocalizedStrings.getString(13), LocalizedStrings.getString(146), settingsIcon);
                        changeState((short) 6, (short) 60);
                        break;
                    }

                    case 61: {
                        this.canvas.startSaveGame();
                        break;
                    }

                    case 62: {
                        this.canvas.onSaveGameResult();
                        break;
                    }

                    case 63: {
                        this.dialogs.showGameSavedNotice();
                        break;
                    }

                    // Pure redirect: 65 only moves to 66, so the game menu is shown on the next
                    // pass. States 129 and 136 reach the game menu the same way through 65.
                    case 65: {
                        changeState((short) 66, (short) 65);
                        break;
                    }

                    case 66: {
                        this.quitAfterSave = 0;
                        this.backState = 66;
                        this.menu.showGameMenu();
                        break;
                    }

                    case 68: {
                        this.dialogs.showQuitPrompt();
                        break;
                    }

                    // The dialog is shown again and the flag set again on every pass while the
                    // state stays 70.
                    case 70: {
                        this.dialogs.showSaveConfirm();
                        this.quitAfterSave = 1;
                        break;
                    }

                    case 72: {
                        this.canvas.onOpenCameraResult();
                        break;
                    }

                    case 73: {
                        this.canvas.handleViewfinderKeys();
                        break;
                    }

                    // Opens the MMS editor on the board's current path and parks on 75; 81 does
                    // the same but parks on 82, and 88 uses a photo list entry instead.
                    case 74: {
                        this.form.showMmsEditor(this.gameSession.getCurrentPath());
                        changeState((short) 75, (short) 74);
                        break;
                    }

                    case 76: {
                        this.form.showSendDetails();
                        changeState((short) 77, (short) 76);
                        break;
                    }

                    case 78: {
                        this.form.returnToCanvas();
                        break;
                    }

                    // Runs on every pass while the state stays 79; states 86 and 93 call the same
                    // method.
                    case 79: {
                        this.form.handleSendStatus();
                        break;
                    }

                    case 80: {
                        this.dialogs.showInfo(LocalizedStrings.getString(145), LocalizedStrings.getString(112), highscoreIcon);
                        changeState((short) 35, (short) 80);
                        break;
                    }

                    case 81: {
                        this.form.showMmsEditor(this.gameSession.getCurrentPath());
                        changeState((short) 82, (short) 81);
                        break;
                    }

                    case 83: {
                        this.form.showFileSendDetails();
                        changeState((short) 84, (short) 83);
                        break;
                    }

                    // Unlike 78 and 92, this return to the canvas moves on by itself to 86, where
                    // the send status is then handled on each pass.
                    case 85: {
                        this.form.returnToCanvas();
                        changeState((short) 86, (short) 85);
                        break;
                    }

                    case 86: {
                        this.form.handleSendStatus();
                        break;
                    }

                    case 87: {
                        this.dialogs.showInfo(LocalizedStrings.getString(145), LocalizedStrings.getString(112), sendPhotoIcon);
                        changeState((short) 193, (short) 87);
                        break;
                    }

                    // Reads the entry at PhotoView.index from the static entries vector. The index
                    // must be in range, or elementAt throws and run ends through its outer catch.
                    case 88: {
                        String entry = (String) PhotoView.entries.elementAt(PhotoView.index);
                        this.form.showMmsEditor(entry);
                        changeState((short) 89, (short) 88);
                        break;
                    }

                    case 90: {
                        this.form.showEntrySendDetails();
                        changeState((short) 91, (short) 90);
                        break;
                    }

                    case 92: {
                        this.form.returnToCanvas();
                        break;
                    }

                    case 93: {
                        this.form.handleSendStatus();
                        break;
                    }

                    case 94: {
                        this.dialogs.showInfo(LocalizedStrings.getString(145), LocalizedStrings.getString(112), showFriendIcon);
                        changeState((short) 194, (short) 94);
                        break;
                    }

                    case 95: {
                        this.form.showSetNamePrompt();
                        break;
                    }

                    case 99: {
                        this.menu.showPhotoList();
                        break;
                    }

                    case 101: {
                        this.canvas.startListFolder();
                        break;
                    }

                    case 102: {
                        this.canvas.onListFolderResult();
                        break;
                    }

                    // Shows the album and parks on 151; states 257 and 356 do the same but park on
                    // 258 and 357.
                    case 103: {
                        this.menu.showAlbum();
                        changeState((short) 151, (short) 103);
                        break;
                    }

                    case 104: {
                        this.dialogs.showDeletePhotoPrompt();
                        break;
                    }

                    // Branches on the board: with a bonus earned, 107 offers it, otherwise 109
                    // shows the extras menu. Both moves are guarded by 106.
                    case 106: {
                        if (this.gameSession.earnsBonus()) {
                            changeState((short) 107, (short) 106);
                        } else {
                            changeState((short) 109, (short) 106);
                        }

                        break;
                    }

                    case 107: {
                        this.form.showBonusOffer();
                        break;
                    }

                    case 109: {
                        this.menu.showExtrasMenu();
                        break;
                    }

                    case 111: {
                        this.dialogs.showInfo(LocalizedStrings.getString(145), LocalizedStrings.getString(108), highscoreIcon);
                        changeState((short) 112, (short) 111);
                        break;
                    }

                    case 113: {
                        this.dialogs.showPrompt(LocalizedStrings.getString(8), LocalizedStrings.getString(11), quitIcon);
                        changeState((short) 114, (short) 113);
                        break;
                    }

                    case 115: {
                        this.dialogs.showPrompt(LocalizedStrings.getString(145), LocalizedStrings.getString(109), highscoreIcon);
                        changeState((short) 116, (short) 115);
                        break;
                    }

                    case 117: {
                        this.canvas.onRefreshView();
                        break;
                    }

                    case 118: {
                        this.canvas.onNavigateList();
                        break;
                    }

                    // The flag picks the route: false goes to 125, true to 130. The canvas is
                    // repainted in the same pass either way.
                    case 119: {
                        if (!this.settings.showafriendFlag) {
                            changeState((short) 125, (short) 119);
                        } else {
                            changeState((short) 130, (short) 119);
                        }

                        this.canvas.repaintIfNeeded();
                        break;
                    }

                    case 121: {
                        this.canvas.handleIntroScrollKeys();
                        break;
                    }

                    case 123: {
                        this.canvas.startShowFriend();
                        break;
                    }

                    case 124: {
                        this.canvas.onShowFriendReady();
                        break;
                    }

                    case 125: {
                        this.canvas.startMarkIntroSeen();
                        break;
                    }

                    case 126: {
                        this.canvas.onIntroSeenSaved();
                        break;
                    }

                    case 127: {
                        this.canvas.startLoadScreenshot();
                        break;
                    }

                    case 128: {
                        this.canvas.onLoadScreenshotResult();
                        break;
                    }

                    case 129: {
                        this.dialogs.showInfo(LocalizedStrings.getString(146), LocalizedStrings.getString(40), showFriendIcon);
                        changeState((short) 65, (short) 129);
                        break;
                    }

                    // Two state numbers share each action here and in the next two cases (130 and
                    // 209, 131 and 210, 132 and 211), so the screenshot scan runs the same steps
                    // from both entry routes.
                    case 130:
                    case 209: {
                        this.canvas.startScanScreenshots();
                        break;
                    }

                    case 131:
                    case 210: {
                        this.canvas.onScanScreenshotsResult();
                        break;
                    }

                    case 132:
                    case 211: {
                        this.canvas.onScreenshotsScanned();
                        break;
                    }

                    case 133: {
                        this.dialogs.showNoScreenshotsNotice();
                        break;
                    }

                    case 135: {
                        this.canvas.repaintIfNeeded();
                        break;
                    }

                    // Two-step redirect: 136 goes to 65, which goes to 66 on the following pass,
                    // so the game menu appears two passes later.
                    case 136: {
                        changeState((short) 65, (short) 136);
                        break;
                    }

                    case 137: {
                        this.menu.showScreenshotMenu();
                        break;
                    }

                    case 142: {
                        this.dialogs.showSaveScreenshotPrompt();
                        break;
                    }

                    case 144: {
                        this.canvas.onSaveScreenshotConfirmed();
                        break;
                    }

                    case 145: {
                        this.canvas.startDeleteScreenshot();
                        break;
                    }

                    case 146: {
                        this.canvas.onDeleteScreenshotResult();
                        break;
                    }

                    case 148: {
                        this.canvas.startDeleteAllScreenshots();
                        break;
                    }

                    case 149: {
                        this.canvas.onDeleteAllScreenshotsResult();
                        break;
                    }

                    case 150: {
                        this.canvas.onDeleteAllScreenshotsDone();
                        break;
                    }

                    case 152: {
                        this.dialogs.showPhotoAddedPrompt();
                        break;
                    }

                    case 154: {
                        this.canvas.startSaveSet();
                        break;
                    }

                    case 155: {
                        this.canvas.onSaveSetResult();
                        break;
                    }

                    case 157: {
                        this.dialogs.showNotEnoughPhotosPrompt();
                        break;
                    }

                    case 159: {
                        this.canvas.startLoadSets();
                        break;
                    }

                    case 160: {
                        this.canvas.onLoadSetsResult();
                        break;
                    }

                    case 162: {
                        this.dialogs.showTooFewReadablePhotosNotice();
                        break;
                    }

                    case 164: {
                        this.dialogs.showDeleteSetPrompt();
                        break;
                    }

                    case 166: {
                        this.canvas.startDeleteSet();
                        break;
                    }

                    case 167: {
                        this.canvas.onDeleteSetResult();
                        break;
                    }

                    // Same prompt texts as state 115 with a different icon; 170 uses a third icon,
                    // and the info cases after it pair texts and icons the same way.
                    case 168: {
                        this.dialogs.showPrompt(LocalizedStrings.getString(145), LocalizedStrings.getString(109), sendPhotoIcon);
                        changeState((short) 169, (short) 168);
                        break;
                    }

                    case 170: {
                        this.dialogs.showPrompt(LocalizedStrings.getString(145), LocalizedStrings.getString(109), showFriendIcon);
                        changeState((short) 171, (short) 170);
                        break;
                    }

                    case 172: {
                        this.dialogs.showInfo(LocalizedStrings.getString(145), LocalizedStrings.getString(113), highscoreIcon);
                        changeState((short) 173, (short) 172);
                        break;
                    }

                    case 174: {
                        this.dialogs.showInfo(LocalizedStrings.getString(145), LocalizedStrings.getString(113), sendPhotoIcon);
                        changeState((short) 175, (short) 174);
                        break;
                    }

                    case 176: {
                        this.dialogs.showInfo(LocalizedStrings.getString(145), LocalizedStrings.getString(113), showFriendIcon);
                        changeState((short) 177, (short) 176);
                        break;
                    }

                    case 178: {
                        this.dialogs.showInfo(LocalizedStrings.getString(145), LocalizedStrings.getString(116), highscoreIcon);
                        changeState((short) 179, (short) 178);
                        break;
                    }

                    case 180: {
                        this.dialogs.showInfo(LocalizedStrings.getString(145), LocalizedStrings.getString(116), sendPhotoIcon);
                        changeState((short) 181, (short) 180);
                        break;
                    }

                    case 182: {
                        this.dialogs.showInfo(LocalizedStrings.getString(145), LocalizedStrings.getString(116), highscoreIcon);
                        changeState((short) 183, (short) 182);
                        break;
                    }

                    // Shows the level result form and parks on 185, which has no case.
                    case 184: {
                        this.form.showLevelResult();
                        changeState((short) 185, (short) 184);
                        break;
                    }

                    case 186: {
                        this.form.continueTransfer();
                        break;
                    }

                    case 187: {
                        this.form.handleTransferStatus();
                        break;
                    }

                    case 189: {
                        this.dialogs.showInfo(LocalizedStrings.getString(145), LocalizedStrings.getString(108), highscoreIcon);
                        changeState((short) 190, (short) 189);
                        break;
                    }

                    case 191: {
                        this.dialogs.showInfo(LocalizedStrings.getString(145), LocalizedStrings.getString(108), showFriendIcon);
                        changeState((short) 192, (short) 191);
                        break;
                    }

                    // After this info the state moves straight to 127, so loading a screenshot
                    // starts on the next pass; state 287 takes the same route.
                    case 194: {
                        this.dialogs.showInfo(LocalizedStrings.getString(145), LocalizedStrings.getString(112), showFriendIcon);
                        changeState((short) 127, (short) 194);
                        break;
                    }

                    case 195: {
                        this.dialogs.showPrompt(LocalizedStrings.getString(4), LocalizedStrings.getString(78), highscoreIcon);
                        changeState((short) 196, (short) 195);
                        break;
                    }

                    case 197: {
                        this.dialogs.showDuplicateSetNameNotice();
                        break;
                    }

                    case 199: {
                        this.canvas.startLoadSetPhotos();
                        break;
                    }

                    case 200: {
                        this.canvas.onLoadSetPhotosResult();
                        break;
                    }

                    case 201: {
                        this.form.showCurrentImage();
                        break;
                    }

                    case 203: {
                        this.canvas.startRemovePhotoFromSet();
                        break;
                    }

                    case 204: {
                        this.canvas.onRemovePhotoFromSetResult();
                        break;
                    }

                    case 206: {
                        this.dialogs.showDeleteScreenshotPrompt();
                        break;
                    }

                    case 213: {
                        this.dialogs.showDeleteAllScreenshotsPrompt();
                        break;
                    }

                    // Shows the stray file at dialogs.index only while that index is inside the
                    // list. Example: with 3 stray files, indexes 0 to 2 are shown and 3 shows
                    // nothing; with an empty list size() - 1 is -1, so nothing is shown. Either
                    // way the state is left as it was.
                    case 215: {
                        if (this.dialogs.index <= this.screenshots.strayFiles.size() - 1) {
                            this.dialogs.showStrayFilePrompt((String) this.screenshots.strayFiles.elementAt(this.dialogs.index));
                        }

                        break;
                    }

                    case 217: {
                        this.canvas.onIdle();
                        break;
                    }

                    case 218: {
                        this.canvas.repaintIfNeeded();
                        break;
                    }

                    case 219: {
                        this.canvas.onSettingsShow();
                        break;
                    }

                    case 220: {
                        this.dialogs.showInfo(LocalizedStrings.getString(145), LocalizedStrings.getString(114), showFriendIcon);
                        changeState((short) 221, (short) 220);
                        break;
                    }

                    case 222: {
                        this.dialogs.showScreenshotSavedNotice();
                        break;
                    }

                    case 225: {
                        this.dialogs.showInfo(LocalizedStrings.getString(145), LocalizedStrings.getString(114), highscoreIcon);
                        changeState((short) 226, (short) 225);
                        break;
                    }

                    case 227: {
                        this.dialogs.showInfo(LocalizedStrings.getString(145), LocalizedStrings.getString(114), sendPhotoIcon);
                        changeState((short) 228, (short) 227);
                        break;
                    }

                    case 229: {
                        this.dialogs.showInfo(LocalizedStrings.getString(117), LocalizedStrings.getString(33), highscoreIcon);
                        changeState((short) 230, (short) 229);
                        break;
                    }

                    case 231: {
                        this.dialogs.showInfo(LocalizedStrings.getString(117), LocalizedStrings.getString(33), highscoreIcon);
                        changeState((short) 232, (short) 231);
                        break;
                    }

                    case 233: {
                        this.dialogs.showSetNameRequiredNotice();
                        break;
                    }

                    case 235: {
                        this.canvas.startOpenCamera();
                        break;
                    }

                    // Shows the preview and parks on 280; states 278 and 352 show the same preview
                    // but park on 279 and 353.
                    case 236: {
                        this.form.showPreview();
                        changeState((short) 280, (short) 236);
                        break;
                    }

                    case 243: {
                        this.canvas.startTakeSnapshot();
                        break;
                    }

                    case 244: {
                        this.canvas.onSnapshotResult();
                        break;
                    }

                    // Starts the camera and moves straight to 73, where the viewfinder keys are
                    // handled on every pass.
                    case 246: {
                        this.canvas.startCamera();
                        changeState((short) 73, (short) 246);
                        break;
                    }

                    case 247: {
                        this.menu.showSourceMenu();
                        changeState((short) 248, (short) 247);
                        break;
                    }

                    case 251: {
                        this.canvas.startListJpegs();
                        break;
                    }

                    case 252: {
                        this.canvas.onListJpegsResult();
                        break;
                    }

                    // 255 and 256 call the canvas to cancel a score request and then react to it;
                    // neither changes state in run.
                    case 255: {
                        this.canvas.cancelScoreRequest();
                        break;
                    }

                    case 256: {
                        this.canvas.onScoreRequestCancelled();
                        break;
                    }

                    case 257: {
                        this.menu.showAlbum();
                        changeState((short) 258, (short) 257);
                        break;
                    }

                    case 259: {
                        this.canvas.startSavePhoto();
                        break;
                    }

                    case 260: {
                        this.canvas.onSavePhotoResult();
                        break;
                    }

                    case 261: {
                        this.dialogs.showInfo(LocalizedStrings.getString(146), LocalizedStrings.getString(74), cameraIcon);
                        changeState((short) 262, (short) 261);
                        break;
                    }

                    case 263: {
                        this.menu.showWallpaperList();
                        break;
                    }

                    case 265: {
                        this.menu.showRingtoneList();
                        break;
                    }

                    case 267: {
                        this.canvas.startExportWallpaper();
                        break;
                    }

                    case 268: {
                        this.canvas.onExportWallpaperResult();
                        break;
                    }

                    case 270: {
                        this.canvas.startExportRingtone();
                        break;
                    }

                    case 271: {
                        this.canvas.onExportRingtoneResult();
                        break;
                    }

                    case 273: {
                        this.dialogs.showInfo(LocalizedStrings.getString(79), LocalizedStrings.getString(175), guessIcon);
                        changeState((short) 274, (short) 273);
                        break;
                    }

                    case 275: {
                        this.menu.showBonusMenu();
                        break;
                    }

                    case 277: {
                        // Delay comes from the level table: a level entry of 5 in the preview time
                        // column gives 5 * 100 = 500 ms. getLevel() must be a valid row index, and
                        // gameSession must not be null here.
                        Thread.sleep(GameConstants.levelTable[this.getGameSession().getLevel()][GameConstants.levelPreviewTime] * 100);
                        // With the example level delay of 500 ms, this pass lasts about 530 ms
                        // once the loop's own 30 ms sleep is added.
                        this.canvas.handleTilePreview();
                        break;
                    }

                    case 278: {
                        this.form.showPreview();
                        changeState((short) 279, (short) 278);
                        break;
                    }

                    case 281: {
                        this.dialogs.showInfo(LocalizedStrings.getString(107), LocalizedStrings.getString(186), guessIcon);
                        changeState((short) 282, (short) 281);
                        break;
                    }

                    // Puts the canvas on screen and clears screenDirty, then goes to 277, where
                    // the tile preview waits out its level delay.
                    case 283: {
                        this.display.setCurrent(this.canvas);
                        this.screenDirty = false;
                        changeState((short) 277, (short) 283);
                        break;
                    }

                    case 284: {
                        this.canvas.startSaveScreenshot();
                        break;
                    }

                    case 285: {
                        this.canvas.onSaveScreenshotResult();
                        break;
                    }

                    // Redirect: 286 moves to 222, whose screenshot-saved notice shows on the next
                    // pass.
                    case 286: {
                        changeState((short) 222, (short) 286);
                        break;
                    }

                    case 287: {
                        this.dialogs.showInfo(LocalizedStrings.getString(110), LocalizedStrings.getString(110), showFriendIcon);
                        changeState((short) 127, (short) 287);
                        break;
                    }

                    case 288: {
                        this.dialogs.showMmsTooLargeNotice();
                        break;
                    }

                    case 290: {
                        this.form.showWallpaperPreview();
                        break;
                    }

                    case 292: {
                        this.dialogs.showPrompt(LocalizedStrings.getString(71), LocalizedStrings.getString(177), sendPhotoIcon);
                        changeState((short) 293, (short) 292);
                        break;
                    }

                    // The join and host steps from here to 312 each call one canvas or dialog
                    // method per pass; none of them changes state in run.
                    case 294: {
                        this.canvas.startPlayerSearch();
                        break;
                    }

                    case 295: {
                        this.canvas.onPlayerSearchResult();
                        break;
                    }

                    case 297: {
                        this.dialogs.showNoPlayerFoundNotice();
                        break;
                    }

                    case 299: {
                        this.canvas.startJoin();
                        break;
                    }

                    case 300: {
                        this.canvas.onJoinResult();
                        break;
                    }

                    case 301: {
                        this.dialogs.showJoinErrorNotice();
                        break;
                    }

                    case 303: {
                        this.canvas.onEnterSelect();
                        break;
                    }

                    case 304: {
                        this.canvas.startHosting();
                        break;
                    }

                    case 305: {
                        this.canvas.onHostStartResult();
                        break;
                    }

                    case 306: {
                        this.dialogs.showHostErrorNotice();
                        break;
                    }

                    case 309: {
                        this.canvas.stopHosting();
                        break;
                    }

                    case 310: {
                        this.canvas.handleHostWaitKeys();
                        break;
                    }

                    case 311: {
                        this.canvas.sendJoinRequest();
                        break;
                    }

                    case 312: {
                        this.canvas.handleWaitForHostKeys();
                        break;
                    }

                    case 313: {
                        this.dialogs.showPeerDeclinedNotice();
                        break;
                    }

                    case 314: {
                        this.dialogs.showPeerAcceptedNotice();
                        break;
                    }

                    // States 315, 316 and 367 call their dialog method on every pass for as long
                    // as the state holds.
                    case 315: {
                        this.dialogs.closeIfDelayPassed();
                        break;
                    }

                    case 316: {
                        this.dialogs.closeAfterPause();
                        break;
                    }

                    case 317: {
                        this.gameSession.startNewGame();
                        break;
                    }

                    // The prompt text is the current task's title, a space, string 200, a blank
                    // line and string 134; currentTask must be set or the call throws.
                    case 318: {
                        this.dialogs.showPrompt(LocalizedStrings.getString(0), this.gameSession.currentTask.getTitle() + " " + LocalizedStrings.getString(200) + "\n\n" + LocalizedStrings.getString(134), multiPlayerIcon);
                        changeState((short) 319, (short) 318);
                        break;
                    }

                    case 320: {
                        this.dialogs.showConnectionStatus();
                        break;
                    }

                    case 321: {
                        this.dialogs.checkGameResult();
                        break;
                    }

                    // Puts the canvas on screen, then picks the turn handler: turn 1 goes to 324,
                    // any other value to 327. Example: after state 33 draws turn 2, this sends the
                    // loop to 327.
                    case 322: {
                        this.display.setCurrent(this.canvas);
                        if (this.gameSession.getTurn() == 1) {
                            changeState((short) 324, (short) 322);
                        } else {
                            changeState((short) 327, (short) 322);
                        }

                        break;
                    }

                    // States 324 and 327 each run their turn handler on every pass until the state
                    // changes.
                    case 324: {
                        this.canvas.handleLocalTurn();
                        break;
                    }

                    case 327: {
                        this.canvas.handleRemoteTurn();
                        break;
                    }

                    case 329: {
                        this.canvas.checkLocalPair();
                        break;
                    }

                    case 330: {
                        this.canvas.showLocalPairResult();
                        break;
                    }

                    case 331: {
                        this.canvas.checkRemotePair();
                        break;
                    }

                    case 332: {
                        this.canvas.showRemotePairResult();
                        break;
                    }

                    case 333: {
                        this.dialogs.showConnectionLostNotice();
                        break;
                    }

                    case 334: {
                        this.form.showPlayAgainPrompt();
                        break;
                    }

                    case 338: {
                        this.form.showRestartPrompt();
                        break;
                    }

                    case 340: {
                        this.canvas.onPlayAgainAnswer();
                        break;
                    }

                    case 341: {
                        this.canvas.waitForPeerPlayAgainAnswer();
                        break;
                    }

                    case 342: {
                        this.dialogs.showPeerLeftNotice();
                        break;
                    }

                    case 345: {
                        this.dialogs.showInfo(LocalizedStrings.getString(117), LocalizedStrings.getString(119), sendPhotoIcon);
                        changeState((short) 346, (short) 345);
                        break;
                    }

                    case 347: {
                        this.form.handleSyncStatus();
                        break;
                    }

                    case 348: {
                        this.dialogs.showPrompt(LocalizedStrings.getString(4), LocalizedStrings.getString(214), highscoreIcon);
                        changeState((short) 349, (short) 348);
                        break;
                    }

                    case 350: {
                        this.form.showSubmitHelp();
                        changeState((short) 351, (short) 350);
                        break;
                    }

                    case 352: {
                        this.form.showPreview();
                        changeState((short) 353, (short) 352);
                        break;
                    }

                    case 354: {
                        this.canvas.startListJpegs();
                        break;
                    }

                    case 355: {
                        this.canvas.onListJpegsResult();
                        break;
                    }

                    case 356: {
                        this.menu.showAlbum();
                        changeState((short) 357, (short) 356);
                        break;
                    }

                    case 358: {
                        this.dialogs.showInfo(LocalizedStrings.getString(117), LocalizedStrings.getString(119), highscoreIcon);
                        changeState((short) 359, (short) 358);
                        break;
                    }

                    case 360: {
                        this.form.showBluetoothHelp();
                        break;
                    }

                    case 362: {
                        this.dialogs.showInfo(LocalizedStrings.getString(146), LocalizedStrings.getString(163), guessIcon);
                        changeState((short) 363, (short) 362);
                        break;
                    }

                    case 364: {
                        this.canvas.sendRestartRequest();
                        break;
                    }

                    case 365: {
                        this.canvas.onRefresh();
                        break;
                    }

                    case 366: {
                        this.dialogs.showRestartAcceptedNotice();
                        break;
                    }

                    case 367: {
                        this.dialogs.closeIfDelayPassedSecond();
                        break;
                    }

                    case 368: {
                        this.dialogs.showInfo(LocalizedStrings.getString(215), LocalizedStrings.getString(125), restartIcon);
                        changeState((short) 369, (short) 368);
                        break;
                    }

                    case 369: {
                        this.dialogs.returnToGameAfterDelay();
                        break;
                    }

                    case 370: {
                        this.dialogs.showPrompt(LocalizedStrings.getString(215), LocalizedStrings.getString(218), restartIcon);
                        changeState((short) 371, (short) 370);
                        break;
                    }

                    case 372: {
                        this.dialogs.showSetLimitNotice();
                        break;
                    }

                    case 374: {
                        this.form.continueSync();
                        break;
                    }

                    case 376: {
                        this.dialogs.showInfo(LocalizedStrings.getString(117), LocalizedStrings.getString(33), highscoreIcon);
                        changeState((short) 377, (short) 376);
                        break;
                    }

                    // Start-up sequence entered from the constructor: 500 enters the canvas and
                    // 501 to 506 each call one canvas step; run itself moves between none of them.
                    case 500: {
                        this.canvas.enterCanvas();
                        break;
                    }

                    case 501: {
                        this.canvas.onFirstLogoLoading();
                        break;
                    }

                    case 502: {
                        this.canvas.onFirstLogoLoaded();
                        break;
                    }

                    case 503: {
                        this.canvas.onSecondLogoLoading();
                        break;
                    }

                    case 504: {
                        this.canvas.onSecondLogoLoaded();
                        break;
                    }

                    case 505: {
                        this.canvas.onTitleSplashLoaded();
                        break;
                    }

                    case 506: {
                        this.canvas.onTitleSplashLoading();
                        break;
                    }

                    case 616: {
                        this.canvas.onEnterHomeAlt();
                        break;
                    }

                    // Makes the canvas current only when it is not already, then repaints it.
                    case 623: {
                        if (this.display.getCurrent() != this.canvas) {
                            getDisplay().setCurrent(this.canvas);
                        }

                        this.canvas.repaintIfNeeded();
                        // Only moves on once the peer has closed and the worker reset succeeds;
                        // otherwise the canvas keeps being repainted on the next pass.
                        if (connectionClosed && this.worker.reset()) {
                            changeState((short) 616, (short) 623);
                        }

                        break;
                    }

                    default:
                        break;

                }

                // Runs after every pass, idle ones included, so a larger sleepMillis slows every
                // polling state.
                Thread.sleep(sleepMillis);
            }

            // Once the state is -38 or lower, the worker is reset and this thread waits for it to
            // finish.
            this.worker.reset();
            this.worker.join();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Called by changeState on each switch, so startTime marks when the current state began.
     */
    public static void recordStartTime() {
        startTime = System.currentTimeMillis();
    }

    /**
     * Milliseconds since the current state began. Example: a switch at 10000 and a call at 10250
     * gives 250.
     */
    public static long elapsedMillis() {
        return System.currentTimeMillis() - startTime;
    }

    // Switches to newState only while the current state is still whenIs.
    static synchronized boolean changeState(short newState, short whenIs) {
        // The lock is the class itself, so the compare and the write cannot interleave with
        // another changeState. Example: with state 68, changeState(70, 68) switches and returns
        // true; a second changeState(69, 68) then finds 70 and returns false.
        if (whenIs == state) {
            state = newState;
            // startTime is restamped only on a real switch, so elapsedMillis keeps counting across
            // failed calls.
            recordStartTime();
            return true;
        }
        return false;
    }

    /**
     * Changes state only after worker.reset() reports true; when it returns false nothing happens,
     * and whether changeState succeeded is not reported to the caller.
     */
    public static void requestState(short newState, short expectedState) {
        if (worker.reset()) {
            changeState(newState, expectedState);
        }
    }

    /**
     * Ignores code and moves to 33 from whatever the current state is, so the two-player board is
     * set up again and the Bluetooth menu shown. The guard value is read before changeState takes
     * its lock, so a change by another thread in between makes the call fail.
     */
    public void onError(int code) {
        changeState((short) 33, state);
    }

    public void onConnection(MessageConnection2 stream) {
        int transferState = -99;
        // A stream that fails to start (with no game session, too) is closed. In state 310 a
        // started stream is the game's; in every other state the peer is sent message 2 and the
        // state moves to 623.
        if (state == 310) {
            // A start result of 0 counts as success; any other value closes the stream and leaves
            // the board's connection as it was.
            if (stream.start(this.gameSession) == 0) {
                this.gameSession.setConnection(stream);
            } else {
                stream.close();
            }
        } else {
            // The stream is attached to the board before message 2 goes out. The guard again uses
            // the current state, read just before the call.
            if (stream.start(this.gameSession) == 0) {
                this.gameSession.setConnection(stream);
                this.gameSession.sendMessage((byte) 2, null);
                changeState((short) 623, state);
            } else {
                stream.close();
            }
        }

    }

    /**
     * Maps the worker's task result to a follow-up state, all guarded by fromState: result 4 goes
     * to doneState, 5 to failedState and 3 to cancelledState. Passing -38 for failedState or
     * cancelledState disables that branch.
     * A negative result, or any other code, leaves the state unchanged.
     */
    public static void dispatchResult(short fromState, short doneState, short failedState, short cancelledState) {
        // takeResult is read once per call and the codes are checked in the order 4, 3, 5.
        // Example: dispatchResult(18, 19, 20, -38) with result 5 moves 18 to 20, while result 3
        // does nothing because -38 turns the cancelled branch off.
        byte result = worker.takeResult();
        if (result > -1) {
            // doneState has no -38 check, so passing -38 there would end the run loop on success.
            if (result == 4) {
                changeState(doneState, fromState);
            } else if (cancelledState != -38 && result == 3) {
                changeState(cancelledState, fromState);
            } else if (failedState != -38 && result == 5) {
                changeState(failedState, fromState);
            }

        }
    }

    public void startMusic() {
        try {
            // Music starts only while the canvas is shown, after a player from an earlier start is
            // closed. When muted, a player is still created but never started, so stopMusic still
            // clears it.
            if (((Displayable) this.canvas).isShown()) {
                stopMusic();
                // Loads the MIDI resource from the JAR path shown. If creation throws, the catch
                // leaves player null, since stopMusic has just cleared it.
                this.player = Manager.createPlayer("/res/foto piano.mid");
                if (!this.muted) {
                    // prefetch acquires the player's resources before start begins playback.
                    this.player.prefetch();
                    this.player.start();
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Stops and closes the current player, then clears the field even when none existed, so a
     * second call does nothing.
     */
    public void stopMusic() {
        try {
            if (this.player != null) {
                this.player.stop();
                this.player.close();
            }

            this.player = null;
        } catch (Exception e) {

        }
    }

    public void pauseMusic() {
        try {
            // Stops playback only when setting 0 reads false and a player exists. The player is
            // not closed, so under the Mobile Media API a later start resumes where it stopped.
            // Any exception is caught and dropped.
            if (!this.settings.getValue((byte) 0) && this.player != null) {
                this.player.stop();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Synchronized on this controller, so two calls on it cannot both shut the same board down;
     * the second finds null.
     */
    public synchronized void releaseGameSession(boolean notifyPeer) {
        if (this.gameSession != null) {
            // Message 2 is sent to the peer only when notifyPeer is true and the current task is a
            // SelectionCommand. The session is then shut down and cleared either way.
            if (this.gameSession.currentTask instanceof SelectionCommand && notifyPeer) {
                this.gameSession.sendMessage((byte) 2, null);
            }

            // shutdown runs whether or not the peer was told. Clearing the field lets states 17,
            // 28, 33 and 37 build a new board later.
            this.gameSession.shutdown();
            this.gameSession = null;
        }

    }

    /**
     * Closes the shared server and clears the field, so a second call finds null and does nothing.
     */
    public static void closeBluetoothServer() {
        if (bluetoothServer != null) {
            bluetoothServer.close();
            bluetoothServer = null;
        }

    }
}
