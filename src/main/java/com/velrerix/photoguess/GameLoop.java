/*
 * Runs the game's slow or blocking work on its own thread, which the constructor starts at once.
 * Each pass of the run loop sleeps, waits while idle, then reads the shared MainController.state
 * and picks at most one task for it; a task runs only when transition((byte) 1) returns true. Most
 * tasks call one controller service (settings, records, game session, server client, messaging,
 * canvas, screenshots or Bluetooth) and turn its status into transition 4 when it is 0 (3 when
 * closing the server connection) and into the failure transition 5 otherwise. Inputs come from
 * static PhotoGuessForm fields and statics such as HighScoreStore.score and PhotoView.index, which
 * the screens share.
 */
package com.velrerix.photoguess;

import java.util.Vector;

import javax.microedition.lcdui.List;

import com.velrerix.framework.StateThread;
import com.velrerix.framework.bt.BluetoothClient;
import com.velrerix.framework.io.MessageConnection2;

public class GameLoop extends StateThread {
	/**
	 * Controller that every task goes through; it is set once and never replaced.
	 */
	private MainController app = null;
	public static byte phase = 0;

	/**
	 * app is assigned before start() because the new thread may begin polling and calling tasks
	 * through app at once.
	 */
	public GameLoop(MainController controller) {
		app = controller;
		start();
	}

	/**
	 * The success transition needs both the settings load and the record store setup to return 0;
	 * a settings failure skips music, initialize() and the record store entirely.
	 */
	private void initStorage() throws Exception {
		status = app.getSettings().load();
		if (status == 0) {
			// A music failure is swallowed so that it cannot stop storage setup.
			try {
				if (app.getSettings().getValue((byte) 0))
					app.startMusic();
			} catch (Exception e) {
			}

			// Runs only once the settings have loaded with status 0, so the settings have been
			// read before it runs.
			app.initialize();
			status = app.getRecords().initStore();
			if (status == 0) {
				transition((byte) 4);
			} else {
				transition((byte) 5);
			}
		} else {
			transition((byte) 5);
		}
	}

	private void loadTileImages() throws Exception {
		status = app.getGameSession().loadTileImages();
		if (status == 0) {
			transition((byte) 4);
		} else {
			transition((byte) 5);
		}
	}

	private void startNewGame() throws Exception {
		status = app.getGameSession().startGame();
		if (status == 0) {
			transition((byte) 4);
		} else {
			transition((byte) 5);
		}
	}

	private void saveGame() throws Exception {
		status = app.getGameSession().saveSession();
		if (status == 0) {
			transition((byte) 4);
		} else {
			transition((byte) 5);
		}
	}

	/**
	 * The success transition needs the saved session and then its tile images to load with status
	 * 0; the images are loaded only after the session.
	 */
	private void loadSavedGame() throws Exception {
		status = app.getGameSession().loadTilesets();
		status = app.getGameSession().loadSession();
		if (status == 0) {
			status = app.getGameSession().loadTileImages();
			if (status == 0) {
				transition((byte) 4);
			} else {
				transition((byte) 5);
			}
		} else {
			transition((byte) 5);
		}

	}

	/**
	 * Stores HighScoreStore.score locally under the level text and the typed name, then registers
	 * that name with the server; the transition follows the registration status.
	 */
	private void saveScoreAndRegisterNick() {
		String paramName = PhotoGuessForm.nameField.getString();
		String s = PhotoGuessForm.levelItem.getText();
		status = app.getRecords().saveScore(s, HighScoreStore.score, paramName);
		status = app.getServerClient().registerNick(paramName);
		if (status == 0) {
			transition((byte) 4);
		} else {
			transition((byte) 5);
		}
	}

	/**
	 * Sends the same name field and HighScoreStore.score that saveScoreAndRegisterNick stores
	 * locally.
	 */
	private void submitScore() {
		int paramScore = HighScoreStore.score;
		String paramName = PhotoGuessForm.nameField.getString();
		status = app.getServerClient().submitScore(paramName, paramScore);
		if (status == 0) {
			transition((byte) 4);
		} else {
			transition((byte) 5);
		}
	}

	/**
	 * Unlike the other tasks, success here moves to transition 3 rather than 4.
	 */
	private void closeServerConnection() {
		status = app.getServerClient().closeConnection();
		if (status == 0) {
			transition((byte) 3);
		} else {
			transition((byte) 5);
		}
	}

	/**
	 * The body has three lines, each "label value" ending in '\n': the name field, the score item,
	 * then the free message; the subject field's text is passed as the first sendMms argument.
	 */
	private void sendHighScoreMms() {
		String paramSize = PhotoGuessForm.subjectField.getString();
		String s = new String(PhotoGuessForm.nameField.getLabel() + " "
				+ PhotoGuessForm.nameField.getString() + '\n');
		s += PhotoGuessForm.scoreItem.getLabel() + " "
				+ PhotoGuessForm.scoreItem.getText() + '\n';
		s += PhotoGuessForm.messageField.getString() + '\n';
		String file_url_tmp = app.getGameSession().getCurrentPath();
		// bundled resources are copied to a file before being attached
		if (file_url_tmp.startsWith("/res/")) {
			status = app.getMessaging().saveSplashImage(file_url_tmp);
			if (status == 0) {
				// The bundled image is attached from this fixed drive path rather than its
				// resource path.
				status = app.getMessaging().sendMms(paramSize, s, "file:///0:/Pictures/splash.jpg");
			} else {
				transition((byte) 5);
			}
		} else {
			status = app.getMessaging().sendMms(paramSize, s, "file:///" + file_url_tmp);
		}
		if (status == 0) {
			transition((byte) 4);
		} else {
			transition((byte) 5);
		}
	}

	private void sendPhoto() {
		String paramSize = PhotoGuessForm.subjectField.getString();
		String s = PhotoGuessForm.messageField.getString();
		status = app.getMessaging().sendMms(paramSize, s, "file:///" + app.getGameSession().getCurrentPath());
		if (status == 0) {
			transition((byte) 4);
		} else {
			transition((byte) 5);
		}
	}

	private void sendScreenshotMms() {
		String paramSize = PhotoGuessForm.subjectField.getString();
		String s = PhotoGuessForm.messageField.getString();
		// currentName and currentPath are joined in that order with no separator, so their order
		// decides the URL.
		String tmpPath = app.form.currentName + app.form.currentPath;
		tmpPath = "file://".concat(tmpPath);
		status = app.getMessaging().sendMms(paramSize, s, tmpPath);
		if (status == 0) {
			transition((byte) 4);
		} else {
			transition((byte) 5);
		}
	}

	/**
	 * Unlike saveScoreAndRegisterNick, the score comes from the game session and nothing is sent
	 * to the server.
	 */
	private void saveScore() {
		int paramScore = app.getGameSession().getScore();
		String paramName = PhotoGuessForm.nameField.getString();
		String s = PhotoGuessForm.levelItem.getText();
		status = app.getRecords().saveScore(s, paramScore, paramName);
		if (status == 0) {
			transition((byte) 4);
		} else {
			transition((byte) 5);
		}
	}

	/**
	 * Overwrites the stored record with an empty level, score 0 and an empty name; the name field
	 * is cleared whatever the store returns.
	 */
	private void resetHighScore() {
		status = app.getRecords().saveScore("", 0, "");
		PhotoGuessForm.nameField.setString("");
		if (status == 0) {
			transition((byte) 4);
		} else {
			transition((byte) 5);
		}
	}

	private void createCameraPlayer() {
		status = app.getCanvas().createPlayer();
		if (status == 0) {
			transition((byte) 4);
		} else {
			transition((byte) 5);
		}
	}

	private void captureSnapshot() {
		status = app.getCanvas().captureSnapshot();
		if (status == 0) {
			transition((byte) 4);
		} else {
			transition((byte) 5);
		}
	}

	private void saveCapturedImage() {
		status = app.getCanvas().saveImageToFile();
		if (status == 0) {
			transition((byte) 4);
		} else {
			transition((byte) 5);
		}
	}

	private void listJpegs() {
		status = app.getGameSession().listJpegs();
		if (status == 0) {
			transition((byte) 4);
		} else {
			transition((byte) 5);
		}
	}

	// polls the controller state and runs the task that belongs to it
	public void run() {
		// The loop keeps running until the state drops to -38 or below; a task that throws
		// reports failure (5) and the loop goes on with the next poll.
		while (MainController.state > -38) {
			try {
				// Sleeping at the top of each pass keeps the loop from spinning while the state is
				// unchanged.
				Thread.sleep(MainController.sleepMillis);
				waitWhileIdle();
				// The state is read once per pass; an unlisted state reaches default, runs nothing
				// and is polled again next pass.
				switch (MainController.state) {
				case 18:
					if (transition((byte) 1))
						loadSavedGame();
					break;
				case 21:
					if (transition((byte) 1))
						loadTileImages();
					break;
				case 40:
					if (transition((byte) 1))
						saveScoreAndRegisterNick();
					break;
				case 42:
					if (transition((byte) 1))
						submitScore();
					break;
				case 59:
					if (transition((byte) 1)) {
						// pauseMusic() is called whether saveSettings succeeded or failed.
						saveSettings();
						app.pauseMusic();
					}
					break;
				case 62:
					if (transition((byte) 1))
						saveGame();
					break;
				case 72:
					if (transition((byte) 1))
						createCameraPlayer();
					break;
				case 79:
					if (transition((byte) 1))
						sendHighScoreMms();
					break;
				case 86:
					if (transition((byte) 1))
						sendPhoto();
					break;
				case 93:
					if (transition((byte) 1))
						sendScreenshotMms();
					break;
				case 102:
					if (transition((byte) 1))
						listFolder();
					break;
				case 124:
					if (transition((byte) 1)) {
						// The temporary screenshot is saved only when a capture is pending, and
						// always before reloadSettings.
						if (ScreenshotManager.captureReady)
							app.getScreenshots().saveTempScreenshot();
						reloadSettings();
					}
					break;
				case 126:
					if (transition((byte) 1))
						saveShowAFriendSeen();
					break;
				case 128:
					if (transition((byte) 1))
						loadScreenshotThumbnail();
					break;
				// Both states run the same rescan.
				case 131:
				case 210:
					if (transition((byte) 1))
						rescanScreenshots();
					break;
				case 146:
					if (transition((byte) 1)) {
						deleteSelectedScreenshot();
						// The view goes back to entry 0 because the deleted entry's position may
						// no longer exist.
						PhotoView.index = 0;
					}
					break;
				case 149:
					if (transition((byte) 1)) {
						deleteAllScreenshots();
						PhotoView.index = 0;
					}
					break;
				case 155:
					if (transition((byte) 1))
						saveTileset();
					break;
				case 160:
					if (transition((byte) 1))
						loadTilesets();
					break;
				case 167:
					if (transition((byte) 1))
						deleteTileset();
					break;
				case 187:
					if (transition((byte) 1))
						saveScore();
					break;
				case 200:
					if (transition((byte) 1))
						loadTileset();
					break;
				case 204:
					if (transition((byte) 1))
						updateTileset();
					break;
				case 244:
					if (transition((byte) 1))
						captureSnapshot();
					break;
				case 252:
				case 355:
					if (transition((byte) 1))
						listJpegs();
					break;
				case 255:
					if (transition((byte) 1))
						closeServerConnection();
					break;
				case 260:
					if (transition((byte) 1))
						saveCapturedImage();
					break;
				case 268:
					if (transition((byte) 1))
						exportWallpaper();
					break;
				case 271:
					if (transition((byte) 1))
						exportRingtone();
					break;
				case 285:
					if (transition((byte) 1))
						saveScreenshot();
					break;
				case 295:
					// The controller's client is passed in; discovery and search both get this
					// thread.
					if (transition((byte) 1))
						discoverBluetoothServices(app.getBluetoothClient());
					break;
				case 300:
					if (transition((byte) 1))
						connectToSelectedDevice();
					break;
				case 305:
					// Passes this thread to the static Bluetooth server; no status is mapped here.
					if (transition((byte) 1))
						MainController.bluetoothServer.request(this, "YOUR_API_KEY");
					break;
				case 321:
					if (transition((byte) 1))
						startNewGame();
					break;
				case 347:
					if (transition((byte) 1))
						resetHighScore();
					break;
				case 501:
				case 503:
				case 506:
					if (transition((byte) 1))
						initStorage();
					break;
				case 616:
					if (transition((byte) 1)) {
						// The session is released before complete() is called.
						app.releaseGameSession(false);
						complete();
					}
					break;
				default:
					break;
				}
			} catch (Exception e) {
				transition((byte) 5);
			}
		}
	}

	private void saveSettings() {
		status = app.getSettings().save();
		if (status == 0) {
			transition((byte) 4);
		} else {
			transition((byte) 5);
		}
	}

	private void listFolder() {
		status = app.getGameSession().listFolder();
		if (status == 0) {
			transition((byte) 4);
		} else {
			transition((byte) 5);
		}
	}

	public void exportRingtone() {
		status = app.getGameSession().exportSound();
		if (status == 0) {
			transition((byte) 4);
		} else {
			transition((byte) 5);
		}
	}

	private void saveTileset() throws Exception {
		status = app.getGameSession().saveTileset();
		if (status == 0) {
			transition((byte) 4);
		} else {
			transition((byte) 5);
		}
	}

	private void loadTilesets() throws Exception {
		status = app.getGameSession().loadTilesets();
		if (status == 0) {
			transition((byte) 4);
		} else {
			transition((byte) 5);
		}
	}

	private void saveShowAFriendSeen() {
		status = app.getSettings().markShowAFriendSeen();
		if (status == 0) {
			transition((byte) 4);
		} else {
			transition((byte) 5);
		}
	}

	private void reloadSettings() {
		status = app.getSettings().load();
		if (status == 0) {
			transition((byte) 4);
		} else {
			transition((byte) 5);
		}
	}

	private void loadScreenshotThumbnail() {
		status = app.getPhotoView().loadImage();
		if (status == 0) {
			transition((byte) 4);
		} else {
			transition((byte) 5);
		}
	}

	/**
	 * entries is emptied before the scan so the scan rebuilds the list instead of adding to stale
	 * names.
	 */
	public void rescanScreenshots() {
		PhotoView.entries.removeAllElements();
		status = app.screenshots.scanScreenshots();
		if (status == 0) {
			transition((byte) 4);
		} else {
			transition((byte) 5);
		}
	}

	public void deleteSelectedScreenshot() {
		// Throws when entries is empty or index is out of range; the run loop catches that and
		// reports failure.
		status = app.screenshots.deleteScreenshot((String) PhotoView.entries.elementAt(PhotoView.index));
		// Reset right after the delete so no later read uses the removed entry's position.
		PhotoView.index = 0;
		if (status == 0) {
			transition((byte) 4);
		} else {
			transition((byte) 5);
		}

	}

	public void deleteAllScreenshots() {
		status = app.screenshots.cleanUpFolders();
		PhotoView.index = 0;
		if (status == 0) {
			transition((byte) 4);
		} else {
			transition((byte) 5);
		}
	}

	/**
	 * Reaches the session through the static MainController.gameSession rather than
	 * app.getGameSession().
	 */
	public void exportWallpaper() {
		status = MainController.gameSession.exportPicture();
		if (status == 0) {
			transition((byte) 4);
		} else {
			transition((byte) 5);
		}
	}

	private void updateTileset() throws Exception {
		status = app.getGameSession().updateTileset();
		if (status == 0) {
			transition((byte) 4);
		} else {
			transition((byte) 5);
		}
	}

	public void saveScreenshot() {
		status = app.screenshots.saveScreenshot();
		if (status == 0) {
			transition((byte) 4);
		} else {
			transition((byte) 5);
		}

	}

	private void deleteTileset() throws Exception {
		status = app.getGameSession().deleteTileset();
		if (status == 0) {
			transition((byte) 4);
		} else {
			transition((byte) 5);
		}
	}

	private void loadTileset() throws Exception {
		status = app.getGameSession().loadTileset();
		if (status == 0) {
			transition((byte) 4);
		} else {
			transition((byte) 5);
		}
	}

	/**
	 * Discovery runs first; if the thread is no longer running afterwards, the service search is
	 * skipped and complete() is not called.
	 */
	public void discoverBluetoothServices(BluetoothClient bluetoothClient) {
		bluetoothClient.discoverDevices(this);
		if (!isRunning())
			return;

		bluetoothClient.searchServices(this);
		complete();
	}

	/**
	 * Reads the menu's selected row, installs a new SelectionCommand titled with that row's text
	 * as the session's current task, then connects to the service record at the same index.
	 */
	public void connectToSelectedDevice() {
		BluetoothClient bluetoothClient = MainController.bluetoothClient;
		Vector serviceRecords = bluetoothClient.getServiceRecords();
		int i = ((List) MainController.menu).getSelectedIndex();
		app.getGameSession().currentTask = new SelectionCommand(app);
		app.getGameSession().currentTask.setTitle(((List) MainController.menu).getString(i));

		// If a cancel was requested by now, the session is released and the cancel confirmed
		// without connecting.
		if (isCancelRequested()) {
			app.releaseGameSession(false);
			confirmCancel();
			return;
		}

		// The row must be a real selection (-1 means none) and inside the record list: with 3
		// records, rows 0 to 2 connect and row 3 does nothing more.
		if (i != -1 && serviceRecords.size() != 0 && i < serviceRecords.size()) {
			bluetoothClient.connect(i, app.getGameSession(), this);
			// When connect leaves the thread in state 1, the client's connection is given to the
			// session and started with it.
			if (currentState() == 1) {
				MessageConnection2 messageConnection = app.getBluetoothClient().getConnection();
				MainController.gameSession.setConnection(messageConnection);
				int startResult = messageConnection.start(MainController.gameSession);
				// On a nonzero start result the connection is closed, close errors are ignored,
				// and fail(startResult) decides whether to return at once.
				if (startResult == 0) {
					complete();
				} else {
					try {
						messageConnection.close();
					} catch (Exception e) {
					}
					if (fail(startResult))
						return;
				}
				// Also reached after complete(), so confirmCancel runs on success too and whenever
				// fail returns false.
				confirmCancel();
			} else {
				// State 5 means the connect attempt failed: return without confirming a cancel.
				if (currentState() == 5)
					return;
				if (isCancelRequested())
					confirmCancel();
			}
		}
	}
}
