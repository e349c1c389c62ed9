/*
 * Draws the screenshot browser's list, detail and info screens and keeps their shared state in
 * statics: entries holds the screenshot names, index the selected one, and photo its loaded
 * thumbnail. loadImage rescans the folder into entries and loads the thumbnail for index, which
 * paintDetail then draws. paintList shows a localized help text, wrapped into lines once by the
 * constructor, six lines at a time from scrollOffset with a scroll thumb at scrollY. paintInfo
 * splits a '#'-separated file info string into a name, a size and wrapped details.
 */
package com.velrerix.photoguess;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import com.velrerix.framework.utils.LocalizedStrings;

public class PhotoView {
	private Image logo;
	ScreenshotManager menu;
	MainController app;
	/**
	 * Screenshot names refilled by each folder scan; static, so all instances and GameLoop's
	 * delete tasks share one list.
	 */
	public static Vector entries = new Vector();
	public Font font;
	/**
	 * Position in entries of the selected screenshot; GameLoop sets it back to 0 after deletes.
	 */
	public static int index = 0;
	/**
	 * scrollY is the thumb's y in paintList: 37 at the top, 146 at the bottom.
	 */
	public static int height, width, totalPages = 0, scrollOffset = 0,
			scrollY = 37;
	private Vector lines = new Vector();
	public static int lineCount = 0;
	private static StringBuffer buffer;
	private static Image photo;

	/**
	 * The canvas size is read once here, so later size changes are not seen; a missing logo image
	 * is ignored and leaves logo null.
	 */
	public PhotoView(MainController app1) {
		app = app1;
		menu = app1.screenshots;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,Font.SIZE_SMALL);
		height = app1.getCanvas().getHeight();// height of screen
		width = app1.getCanvas().getWidth();

		try {
			logo=Image.createImage("/res/CCicon.png");
		} catch (Exception e) {
			
		}
		buffer = new StringBuffer();
		buffer.delete(0, buffer.length());
		String str=LocalizedStrings.getString(147);
		buffer.append(str);
		// Wraps localized string 147 to width 100 with left offset 3; totalPages is then derived
		// from the line count.
		lines = wrapText(100, 3, 27, buffer.toString());
		lineCount = lines.size();
		totalPages = countPages(lineCount);
	}

	/**
	 * photo is cleared first so a failed load leaves no stale thumbnail; any exception, such as an
	 * index beyond the rescanned entries, gives -4, success gives 0.
	 */
	public byte loadImage() {
		byte b = -1;
		try {
			photo = null;
			entries.removeAllElements();
			menu.scanScreenshots();
			photo = menu.loadThumbnail((String) entries.elementAt(index), 0);
			b = 0;
		} catch (Exception e) {
			b = -4;
			System.out.println("Exception in retriving images " + e);
		}
		return b;
	}

	public void paintList(Graphics g) {
		// With 10 lines the thumb snaps to the bottom at scrollOffset 4 and to the top at 0; in
		// between scrollY keeps whatever value it last had.
		if (scrollOffset == lineCount - 6) {
			scrollY = 146;
		} else if (scrollOffset == 0) {
			scrollY = 37;
		}
		int yOffset = 50;
		g.setColor(0x0,0x0, 0x0);
		g.fillRect(0, 0,width, height);
		g.setColor(0xff9900);
		g.drawRect(5,5,	width - 20, height - 10);
		g.drawRect(120,		36,8,130);// sets scroll bar
		g.setColor(0xff9900);
		g.fillRect(120,	scrollY,8, 19);
		// sets heading
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD, 0));
		g.setColor(0xff9900);
		g.drawString(LocalizedStrings.getString(88),10, 15, Graphics.TOP| Graphics.LEFT);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD, Font.SIZE_SMALL));
		g.setColor(0xff9900);
		// draws text
		for (int i = scrollOffset; i < scrollOffset + 6; i++) {
			g.drawString((String) lines.elementAt(i), 10, yOffset,Graphics.TOP | Graphics.LEFT);
			yOffset += 20;
		}
		g.drawImage(MainController.triangleIcon,
				120, 165, Graphics.TOP | Graphics.LEFT);// draws arrow
		
	}

	public void paintDetail(Graphics g) {
		// Any exception, for example from an empty entries list, is swallowed and the rest of the
		// screen is not drawn.
		try {
			g.setColor(0x00, 0x00, 0x00);
			g.fillRect(0, 0, 132, 176);
			g.drawImage(photo, 25, 55,
					Graphics.TOP | Graphics.LEFT);
			g.setColor(0xffff00);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
					Font.SIZE_SMALL));// TITLE
			g.drawString(LocalizedStrings.getString(88), 27, 4,
					Graphics.TOP | Graphics.LEFT);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_SMALL));// FileName
			g.drawString((String) entries.elementAt(index),
					24, 22,
					Graphics.TOP | Graphics.LEFT);
			g.drawString(LocalizedStrings.getString(89), 3, 170,
					Graphics.LEFT | Graphics.BOTTOM);
			g.drawString(LocalizedStrings.getString(65), 129, 170,
					Graphics.RIGHT | Graphics.BOTTOM);

			// Draw up and down arrow
			g.drawImage(logo, 60, 158,
					Graphics.TOP | Graphics.LEFT);
			// The down arrow shows only when a later entry exists: with 3 entries, for index 0 and
			// 1.
			if (entries.size() > 1 && index < (entries.size() - 1))
			{
				g.drawImage(MainController.triangleIcon, 70, 147,
					Graphics.BOTTOM | Graphics.RIGHT);
			}
			// The up arrow is the same icon rotated 180 degrees and shows only past the first
			// entry.
			if (entries.size() > 0 && index > 0 && index < entries.size()) {
				Image i = Image.createImage(MainController.triangleIcon, 0, 0,
						MainController.triangleIcon.getWidth(),
						MainController.triangleIcon.getHeight(),
						Sprite.TRANS_ROT180);
				g.drawImage(i, 60, 45,
						Graphics.TOP | Graphics.LEFT);
			}

		} catch (Exception e) {
		}
	}

	public void paintInfo(Graphics g) {
		String lastMdl = null, photoName = null, notifyRequest = null;
		String bytes;
		String str;
		int endInd = 0, strInd = 0;
		Vector details;

		g.setColor(0,0,0); 
		g.fillRect(0, 0, 132, 176);

		g.setColor(0xe1e403);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_MEDIUM));
		g.drawString(LocalizedStrings.getString(90), 45, 10,
				Graphics.TOP | Graphics.LEFT);
		// the file info is split by '#': name, size and date follow each other
		str = menu.getFileInfo((String) entries.elementAt(index));
		// For "n# t# 512# d" the second '#' is at 4, so the size runs from 6 up to the '#' at 9
		// ("512") and the details start at 11 ("d"); the field between the first two '#' is not
		// shown, and one character after each '#' is skipped.
		strInd = str.indexOf("#");
		strInd = str.indexOf("#", strInd + 2);
		strInd += 2;
		endInd = str.indexOf("#", strInd);
		photoName = LocalizedStrings.getString(51).concat(
				str.substring(0, str.indexOf("#")));
		bytes = LocalizedStrings.getString(91).concat(
				": ").concat(str.substring(strInd, endInd));
		// The rest after the size is wrapped; its lines follow one another from y 107.
		details = wrapText(100, 3, 5, str.substring(endInd + 2));
		g.setColor(0xff9900);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_SMALL));
		photoName=LocalizedStrings.getString(51).concat(
		": ");
		notifyRequest=str.substring(0, str.indexOf("#"));
		g.drawString(photoName, 5, 30,
				Graphics.TOP | Graphics.LEFT);
		g.drawString(notifyRequest, 5, 47,
				Graphics.TOP | Graphics.LEFT);
		g.drawString(bytes + " " + "bytes", 5, 67,
				Graphics.TOP | Graphics.LEFT);
		// The first detail line follows label 92 at y 85; the loop below starts at 1 so it is not
		// drawn twice.
		lastMdl = LocalizedStrings.getString(92).concat(
				": ").concat((String) details.elementAt(0));
		g.drawString(lastMdl, 5, 85,
				Graphics.TOP | Graphics.LEFT);
		for (int i = 1; i < details.size(); i++)
			g.drawString((String) details.elementAt(i), 5, 92 + 15 * i,
					Graphics.TOP | Graphics.LEFT);
		g.setColor(0xe1e403);
		g.drawString(LocalizedStrings.getString(16), 124, 163,
				Graphics.RIGHT | Graphics.BOTTOM);

	}

	/**
	 * For more than six lines the result is totalLines - 6, the largest scrollOffset: with 10
	 * lines the inner loop runs 5 times, then 1 is taken off, giving 4; with six or fewer the
	 * outer loop never runs and -1 is returned.
	 */
	private int countPages(int totalLines) {
		int pageNo = 1, allotedLines = 6;
		int pagecnt = 0;
		while (pageNo <= totalLines - allotedLines) {
			for (int i = 6; i <= totalLines; i++) {
				pageNo++;
				pagecnt++;
			}
		}
		pagecnt -= 1;
		return pagecnt;
	}

	/**
	 * Splits S into lines whose summed character widths plus offset stay within canvasWidth,
	 * breaking at the last space seen or mid-word when the current line has none; an empty S gives
	 * one empty line, and on an exception the lines gathered so far are returned.
	 */
	public Vector wrapText(int canvasWidth, int offset,
			int offsetY, String S) {
		// Create an empty vector where each
		// item holds a line of text:
		Vector textLines = new Vector();

		try {
			int textHeight = this.font.getHeight();

			// Line-by-line and text scanning
			int lineWidth = 0, ind = 0;
			int x = offset;
			int y = offsetY;
			int startInd = 0, lastInd = 0;

			String text;
			int i;
			text = S;
			i = 0;

			while (i < text.length())
			{
				char ch = text.charAt(i);
				int cw = this.font.charWidth(ch);
				if (text.charAt(i) == ' ') {
					lastInd = i;
				}
				ind++;

				// break at the last space, or inside the word if there is none
				if ((lineWidth + cw + x) > canvasWidth) {
					String line;
					// No space since the line began: the line is cut just before the overflowing
					// character, which then starts the next line and is measured again.
					if (startInd > lastInd) {
						line = text.substring(startInd, ind - 1);
						lastInd = ind - 2;
					} else {
						line = text.substring(startInd, lastInd);
					}
					// set the strings into vector
					textLines.addElement(line);

					cw = 0;
					lineWidth = 0;
					// Scanning restarts just after the break point, so the space at the break is
					// dropped: the i++ below lands on that character.
					i = lastInd;

					startInd = i + 1;
					ind = startInd;
					y += textHeight + 4;

				}
				lineWidth += cw;
				i++;

			}
			// adding the last line
			String line;
			line = text.substring(startInd, i);
			textLines.addElement(line);

		}
		catch (Exception nll) {
		}
		return textLines;
	}

}
