/*
 * Captures the game screen as JPEG files on drive 0: and keeps the list of saved captures in
 * PhotoView.entries. A single temp capture lives at
 * Pictures/PhotoGuess/Screenshots/temp/Screenshot.jpg and numbered ones at
 * Screenshots/PhotoGuess/PhotoGuess_N.jpg. scanScreenshots rebuilds the shared list with the temp
 * file first and numbered files sorted by N; saveScreenshot reads that list to pick the next N,
 * and deleteScreenshot renumbers the rest so N runs from 0 without gaps. Methods report 0 for
 * success and negative bytes for failure or cancellation, and most swallow exceptions.
 */
package com.velrerix.photoguess;

import com.siemens.mp.io.file.FileConnection;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScreenshotManager {

	/**
	 * Connection shared by every method that touches files; each reopens it per path and closes it
	 * in its finally block.
	 */
	FileConnection currentFile;
	public static String lastName = "";
	/**
	 * Set by saveScreenshot once a numbered capture is written; while true, scanScreenshots skips
	 * the temp folder.
	 */
	public static boolean tempCaptured = false;
	public static boolean captureReady = true;
	boolean dirty = false;
	/**
	 * Names in the numbered folder that are not PhotoGuess_*.jpg, collected by cleanUpFolders,
	 * which also sets dirty when any is found.
	 */
	public Vector strayFiles = new Vector();

	private MainController game = null;

	public ScreenshotManager(MainController game) {
		this.game = game;
	}

	/**
	 * Renders the game session into an off-screen image the size of the canvas and writes it over
	 * temp/Screenshot.jpg, refreshing the entry list first.
	 */
	public void saveTempScreenshot() {
		try {
			PhotoView.entries.removeAllElements();
			scanScreenshots();
			Image img = Image.createImage(
					game.getCanvas().getWidth(),
					game.getCanvas().getHeight());
			Graphics tmpGc = img.getGraphics();
			game.getGameSession().paint(tmpGc);
			// Anchor 3 is HCENTER | VCENTER.
			tmpGc.drawImage(img, game.getCanvas()
					.getWidth() / 2,
					game.getCanvas()
							.getHeight() / 2, 3);
			String[] folderList = new String[]{
					"Pictures/",
					"Pictures/PhotoGuess/",
					"Pictures/PhotoGuess/Screenshots/",
					"Pictures/PhotoGuess/Screenshots/temp/"};
			currentFile = (FileConnection)
					Connector.open("file:///0:/" + folderList[3]);
			// mkdir makes one level, so the chain is walked outermost first, creating only what is
			// missing.
			if (!currentFile.exists()) {
				for (int i = 0; i < folderList.length; i++) {
					currentFile.close();
					currentFile = (FileConnection)
							Connector.open("file:///0:/" + folderList[i]);
					if (!currentFile.exists()) {
						currentFile.mkdir();
					}
				}
			}
			FileConnection tmpFile = null;
			com.siemens.mp.lcdui.Image.
					writeImageToFile(img,
								"0:/Pictures/PhotoGuess/Screenshots/" +
								"temp/Screenshot.jpg",
								2);
		} catch (Exception ex) {
		} finally {
			try {
				currentFile.close();
				// Runs only if close succeeds, whether or not the write did.
				captureReady = false;
			} catch (Exception ex) {}
		}
	}

	/**
	 * Returns 0 when saved, -4 when a cancel was requested (it is confirmed instead), and -1
	 * on any other failure.
	 */
	public byte saveScreenshot() {
		byte result = -1;
		FileConnection tmpFile = null;
		int temp = -1;
		int actualTemp = -1;
		try {
			// The cancel flag is polled before capture, before painting and after writing; each
			// hit confirms the cancel and returns -4.
			if (game.getWorker().isCancelRequested()) {
				game.getWorker().confirmCancel();
				return -4;
			}
			PhotoView.entries.removeAllElements();
			scanScreenshots();
			Image img =
					Image.createImage(
							game.getCanvas().getWidth(),
							game.getCanvas().getHeight());
			Graphics tmpGc = img.getGraphics();
			if (game.getWorker().isCancelRequested()) {
				game.getWorker().confirmCancel();
				tmpFile = null;
				actualTemp = -1;
				return -4;
			}
			game.getGameSession().paint(tmpGc);

			tmpGc.drawImage(img,
					game.getCanvas().getWidth() / 2,
					game.getCanvas().getHeight() / 2,
					3);

			// Entries are sorted by number, so temp ends as the highest N: with PhotoGuess_0.jpg
			// and PhotoGuess_1.jpg listed it is 1 and the new file is PhotoGuess_2.jpg; with none
			// it stays -1, giving PhotoGuess_0.jpg. Index 11 skips the "PhotoGuess_" prefix.
			for (int i = 0; i < PhotoView.entries.size(); i++) {
				String fname = (String)PhotoView.entries.elementAt(i);
				if (!fname.startsWith("Screenshot")) {
					temp = Integer.parseInt(fname.substring(
								11, fname.indexOf(".")));
				}
			}
			String[] folderList = new String[]{
													 "PhotoGuess/",
													 "PhotoGuess/Screenshots/",
													 "PhotoGuess/Screenshots/PhotoGuess/"};
			// Ensures the numbered folder path exists before writing.
			for (int i = 0; i < folderList.length; i++) {
				currentFile = (FileConnection)
						Connector.open("file:///0:/Pictures/" + folderList[i]);
				if (!currentFile.exists()) {
					currentFile.mkdir();
				}
				currentFile.close();
			}
			com.siemens.mp.lcdui.Image.writeImageToFile(img,
			"0:/Pictures/PhotoGuess/Screenshots/PhotoGuess/PhotoGuess_" +
			(temp + 1) + ".jpg",
			2);

			// Hides the temp capture from later scans.
			tempCaptured = true;

			// A cancel after the write removes the new file and undoes tempCaptured, so the list
			// and folder are as before.
			if (game.getWorker().isCancelRequested()) {
				game.getWorker().confirmCancel();
				tmpFile = null;
				actualTemp = -1;
				img = null;
				tempCaptured = false;
				currentFile = (FileConnection)
						Connector.open("file:///0:/Pictures/PhotoGuess/Screenshots/" +
						"PhotoGuess/PhotoGuess_" + (temp + 1) + ".jpg");
				currentFile.delete();
				currentFile.close();
				return -4;
			}

			result = 0;
		} catch (Exception ex) {
			try{
				currentFile.close();
			} catch (Exception e) {}
		} finally {
			try {
				currentFile.close();
			} catch (Exception ex) {}
		}
		return result;
	}

	/**
	 * Returns the capture scaled to 80x80 when imgSize is 0 and 130x130 otherwise, or null if it
	 * cannot be read; names starting with "Screenshot" map to the temp file. The name is kept in
	 * lastName.
	 */
	public Image loadThumbnail(String imgName, int imgSize) {
		lastName = imgName;
		Image temp = null;
		int width = 0;
		int height = 0;
		try {
			if (imgSize == 0) {
				width = 80;
				height = 80;
			} else {
				width = 130;
				height = 130;
			}
			if (imgName.startsWith("Screenshot")) {
				temp = com.siemens.mp.lcdui.Image.
									createImageFromFile("0:/Pictures/"+
									"PhotoGuess/Screenshots/" +
									"temp/Screenshot.jpg",
									width,
									height);
			} else {
				temp = com.siemens.mp.lcdui.Image.
									createImageFromFile("0:/Pictures/"+
									"PhotoGuess/Screenshots/" +
									"PhotoGuess/" + imgName,
									width,
									height);

			}
		} catch (Exception ex) {
		}

		return temp;
	}

	public byte scanScreenshots() {
		byte result = -1;

		PhotoView.entries.removeAllElements();

		Vector vFiles = new Vector();
		vFiles.removeAllElements();
		Enumeration eFiles = null;
		String tempString = null;

		try {
			// The temp file is listed first so it sits at index 0, where sortByNumber and
			// renumberScreenshots expect it.
			if (!tempCaptured) {
				currentFile = (FileConnection)
								Connector.open(
								"file:///0:/Pictures/PhotoGuess/" +
								"Screenshots/temp/");
				eFiles = currentFile.list();
				while (eFiles.hasMoreElements()) {
					tempString = (String) eFiles.nextElement();
					if (tempString.endsWith(".jpg")) {
						if (tempString.startsWith("Screenshot")) {
							vFiles.addElement(tempString);
						}
					}
				}
				currentFile.close();
			}

			// Creates the numbered folder if absent before listing it.
			currentFile = (FileConnection)
							Connector.open(
							"file:///0:/Pictures/PhotoGuess/" +
							"Screenshots/PhotoGuess/");
			if (!currentFile.exists()) {
				currentFile.mkdir();
			}

			eFiles = currentFile.list();
			while (eFiles.hasMoreElements()) {
				tempString = (String) eFiles.nextElement();
				if (tempString.endsWith(".jpg")) {
					if (tempString.startsWith("PhotoGuess_")) {
						vFiles.addElement(tempString);
					}
				}
			}

			currentFile.close();

			if (vFiles.size() > 1) {
			vFiles = sortByNumber(vFiles);
			}

		} catch (Exception ex) {
			// On failure the list keeps whatever names were gathered and the result is -4.
			PhotoView.entries = vFiles;
			return 0-4;
		} finally {
			try {
				currentFile.close();
			} catch (Exception ex) {}
		}

		result = 0;
		PhotoView.entries = vFiles;
		vFiles = null;
		return result;
	}

	/**
	 * Bubble-sorts the vector in place, comparing numerically so PhotoGuess_2.jpg precedes
	 * PhotoGuess_10.jpg. Sorting starts after "Screenshot.jpg" when present; when absent indexOf
	 * gives -1 and it starts at 0.
	 */
	public Vector sortByNumber (Vector inVec) {
		int x = inVec.size();
		String temp1 = null;
		String temp2 = null;
		int tempInt = 0;
		for(int outer=1; outer<x; outer++) {
			for (int inner=inVec.indexOf("Screenshot.jpg")+1; inner<x-outer; inner++) {
				temp1 = (String) inVec.elementAt(inner);
				temp2 = (String) inVec.elementAt(inner+1);
				// the number follows the 11-character "PhotoGuess_" prefix
				if (Integer.parseInt(
									temp1.substring(
									11,
									temp1.indexOf(""+".")))
									>
									Integer.parseInt(
									temp2.substring(
									11,
									temp2.indexOf(""+".")))) {
					inVec.setElementAt((String)temp2, inner);
					inVec.setElementAt((String)temp1, inner+1);
				}
			}
		}
		return inVec;
	}

	/**
	 * Returns "name##path##size##date" for the temp file or a numbered capture, with the date from
	 * Date.toString(), or null when the connection cannot be opened.
	 */
	public String getFileInfo(String fileName) {
		String retVal = null;
		String separator = "##";
		long fileSize = 0;
		long fileDate = 0;
		try {
			if (fileName.startsWith("Screenshot")) {
				currentFile = (FileConnection)
								Connector.open(
								"file:///0:/Pictures/" +
								"PhotoGuess/Screenshots/" +
								"temp/Screenshot.jpg");
			} else {
				currentFile = (FileConnection)
								Connector.open(
								"file:///0:/Pictures/" +
								"PhotoGuess/Screenshots/" +
								"PhotoGuess/" + fileName + "");
			}
			retVal = currentFile.getName();
			String fullPath = currentFile.getPath();
			fileSize = currentFile.fileSize();
			fileDate = currentFile.lastModified();
			Long fileSizeStr = new Long(fileSize);
			Date fileDateStr = new Date(fileDate);
			retVal += separator +
						fullPath +
						separator +
						fileSizeStr.toString() +
						separator +
						fileDateStr.toString();
			int tempPos = retVal.indexOf(""+'#');
			tempPos = retVal.indexOf(""+'#', tempPos+2);
			tempPos = retVal.indexOf(""+'#', tempPos+2);

		} catch(Exception ex) {
		} finally {
			try {
				currentFile.close();
			} catch (Exception ex) {}
		}
		return retVal;
	}

	/**
	 * Deletes the temp file for the exact name "Screenshot.jpg", otherwise the named numbered
	 * file; a failure returns -4 without renumbering, a success renumbers the remaining captures.
	 */
	public byte deleteScreenshot(String fileName) {
		byte result = -1;
		long fileSize = 0;
		try {
			if (fileName.equals("Screenshot.jpg")) {
				currentFile = (FileConnection)
								Connector.open(
								"file:///0:/Pictures/PhotoGuess/" +
								"Screenshots/temp/Screenshot.jpg");
			} else {
				currentFile = (FileConnection)
								Connector.open(
								"file:///0:/Pictures/PhotoGuess/" +
								"Screenshots/PhotoGuess/" + fileName + "");
			}
			currentFile.delete();
			result = 0;
		} catch(Exception ex) {
			result = 0-4;
			return result;
		} finally {
			try {
				currentFile.close();
			} catch (Exception ex) {}
		}
		renumberScreenshots();
		return result;
	}

	/**
	 * Rescans and renames the numbered captures to consecutive numbers from 0 in sorted order,
	 * e.g. PhotoGuess_0, PhotoGuess_2, PhotoGuess_5 become 0, 1, 2.
	 */
	public void renumberScreenshots() {
		Vector temp = new Vector();
		scanScreenshots();
		temp = PhotoView.entries;
    int counter = 0;
    boolean tempPresent = false;
    byte indexer = 0;

    if (temp.size() == 0) {
      return;
    }

		// a listed temp screenshot comes first and is skipped
		if (((String) temp.elementAt(0)).startsWith("Screenshot")) {
      indexer = 1;
      tempPresent = true;
    } else {
    	indexer = 0;
      tempPresent = false;
    }

    // An exception stops the remaining renames and is swallowed.
    try {
    	for (int i = indexer; i < temp.size(); i++) {
    		currentFile = (FileConnection)
                      Connector.open(
                      "file:///0:/Pictures/PhotoGuess/" +
                      "Screenshots/PhotoGuess/" + temp.elementAt(i));
    		String newName;
    		if (tempPresent) {
          // i counts the temp entry at index 0, so the number is one less.
          newName = "PhotoGuess_" + (i-1) + ".jpg";
      	} else {
          newName = "PhotoGuess_" + i + ".jpg";

      	}
    		// A file that already has its number keeps its name: renaming onto an existing name fails.
    		if (!newName.equals(temp.elementAt(i))) {
          // Ascending order keeps targets free: each new number is at or below the old one, and an
          // earlier file holding that number has already been renamed down.
          currentFile.rename(newName);
    		}
    		currentFile.close();
      }
    } catch (Exception ex) {
    } finally {
      try {
    		currentFile.close();
      } catch (Exception ex) {}
    }
	}

	/**
	 * Deletes every PhotoGuess_*.jpg in the numbered folder and records other names in strayFiles,
	 * then deletes the temp capture if present; returns 0, or -4 on failure.
	 */
	public byte cleanUpFolders() {
		byte result = -1;
		FileConnection tmpFile = null;
		Vector dirList = new Vector();
		Enumeration eFiles = null;
		String tempString;
		try {
			currentFile = (FileConnection)
							Connector.open(
							"file:///0:/Pictures/PhotoGuess/" +
							"Screenshots/PhotoGuess/");
			if (!currentFile.exists()) {
				currentFile.mkdir();
			}
			eFiles = currentFile.list();
			while(eFiles.hasMoreElements()) {
				tempString = (String) eFiles.nextElement();
				dirList.addElement(tempString);
				currentFile.close();
			}
			strayFiles.removeAllElements();
			dirty = false;
			for (int i = 0; i < dirList.size(); i++) {
				tempString = (String) dirList.elementAt(i);
				// A name is stray unless it both starts with the prefix and ends in .jpg.
				if (!tempString.endsWith(".jpg")
            |
            !tempString.startsWith("PhotoGuess_")) {
					dirty = true;
					strayFiles.addElement(tempString);
				} else {
					currentFile = (FileConnection)
									Connector.open(
									"file:///0:/Pictures/" +
									"PhotoGuess/Screenshots/" +
									"PhotoGuess/" + tempString);
					currentFile.delete();
				}
				currentFile.close();
			}
			// The pieces join into the temp/Screenshot.jpg path.
			tmpFile = (FileConnection)
        					Connector.open("file:///0:/Pictures" +
        					"/PhotoGuess/Screenshots/temp/" + "Sc" +
        					"re" + "en" + "sh" + "ot.jpg");
			if (tmpFile.exists()) {
				tmpFile.delete();
			}
			tmpFile.close();
			tmpFile = null;
			result = 0;
		} catch (Exception ex) {
			result = 0-4;
		} finally {
			try {
				currentFile.close();
			} catch (Exception ex) {}
		}
		return result;
	}
}
