/*
 * Keeps the state of a pair-matching tile game and draws it: a byte array holding the values 0 to
 * tileCount/2-1, each on two cells, plus a cursor, a two-step flip, scoring and a grid painter.
 * Named photo sets live in one record store, one record per set holding its name and path list,
 * mirrored in savedSets and setNames. A single game session lives in a second store. Both are
 * written through one shared static DataOutputStream that every write resets first. Folder
 * browsing fills fileNames and adds picked photos to photoPaths, which loadTileImages turns into
 * tileImages indexed by tile value. For two-player play it listens on a MessageConnection2:
 * onMessage dispatches by message type, exchanges tile arrays and turns, and moves MainController
 * between numbered states, while synchronized state methods coordinate with the worker thread.
 */
package com.velrerix.photoguess;

import com.siemens.mp.io.file.FileConnection;
import com.velrerix.framework.StateThread;
import com.velrerix.framework.io.Message;
import com.velrerix.framework.io.MessageConnection2;
import com.velrerix.framework.io.MessageListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Runtime board
 * 
 */
public class TileBoard implements MessageListener
{
	private Image backgroundImage;
	private Image cellImage;
	private int rows, columns, cellWidth, cellHeight;
	/**
	 * Number of cells, columns * rows; several methods recompute it from the current level before
	 * use.
	 */
	public int tileCount;
	/**
	 * Linear index of the highlighted cell, 0 to tileCount-1; its row is cursor / columns.
	 */
	public int cursor=0;
	public int frameCount = 0;
	/**
	 * Value and index of the first card of the pair being picked; flipTile restores
	 * tiles[firstIndex] from firstValue on a mismatch.
	 */
	private int firstValue=0;
	private int secondValue=0;
	public int firstIndex=0;
	public int secondIndex=0;
	/**
	 * Index into tileImages of the card shown enlarged in the centre while revealing is set; -1
	 * shows nothing.
	 */
	public int revealedValue=0;
	/**
	 * True between the first and second pick of a pair; flipTile flips it once at the end of every
	 * call.
	 */
	private boolean firstFlipped=false;
	private boolean pending=false;
	private MainController app;
	private Random random;
	private Vector shuffled;
	private Vector photoPaths;
	Vector fileNames = new Vector();
	/**
	 * Maps a set name to a Vector whose element 0 is the Integer record id and element 1 is the
	 * Vector of photo paths.
	 */
	private Hashtable savedSets = new Hashtable();
	/**
	 * Set names in display order; saveTileset puts a new set at index 0.
	 */
	public Vector setNames = new Vector();
	public Vector setRecord = new Vector();
	/**
	 * Cell values; -1 marks a matched cell or the open first pick, which paint draws without a
	 * card back.
	 */
	public byte[] tiles=null;
	public byte[] spareTiles=null;
	/**
	 * Copy of tiles taken by the last saveSession or loadSession, compared by hasChanged.
	 */
	private byte[] savedTiles;
	private String currentPath;
	private byte resultCode;
	private boolean tilesChanged = false;
	public byte gameType = 0;
	private String setName;
	private byte setType;
	private final byte initialMode = 1;
	private final byte neutralMode = 0;
	public byte level = 0;
	public Vector tileImages = new Vector();
	public boolean revealing = false;
	public boolean matched;
	public boolean firstPicked;
	public boolean loaded = false;
	public boolean inviteAccepted;
	public Image tempImage;
	Image arrowImage;
	Image myTurnImage;
	Image peerTurnImage;
	/**
	 * Static, so the count of pairs and of moves are shared by every board object.
	 */
	public static int pairCount = 0;
	private final int cardsPerPair = 2;
	private int score;
	/**
	 * Best possible score; isComplete subtracts penalties from it.
	 */
	private int scoreLimit = 0;
	/**
	 * Counts second picks on non-empty cells, each one finishing a pair attempt.
	 */
	public static int moves = 0;
	public MessageConnection2 connection;
	private static RecordStore recordStore = null;
	/**
	 * Static buffer and stream shared by every save; each save calls reset first so an earlier
	 * record's bytes are not prefixed.
	 */
	private final static ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
	private final static DataOutputStream outStream = new DataOutputStream(outBuffer);
	private byte[] recordBytes = null;
	private ByteArrayInputStream inBuffer = null;
	private DataInputStream inStream = null;
	private final String sessionStoreName = "pgGameSessionRS";
	private final String tilesetStoreName = "pgTilesetRS";
	private RecordEnumeration recordEnum = null;
	FileConnection fileConn;
	/**
	 * Starts at the pictures directory, which listFolder and listJpegs treat as the point to open
	 * a fresh connection.
	 */
	public String folder = GameConstants.picturesDir;
	private String imageName = GameConstants.picturesDir;
	private String saveName;
	int recordId = 0;
	public String peerName = null;
	private boolean folderMode = false;
	/**
	 * turn flips with toggleTurn, while startingTurn keeps the value set by setTurn.
	 */
	private byte startingTurn;
	private byte turn;
	public RequestQueue task;
	public RequestQueue currentTask;
	/**
	 * State codes of the board's own handshake with the worker thread, read and written only
	 * through the synchronized accessors.
	 */
	public static byte stateIdle = 1;
	public static byte stateBusy = 2;
	public static byte stateWait = 3;
	public static byte stateDone = 4;
	public static byte stateStopped = 5;
	private byte state;

	/**
	 * Loads the board background, card back and arrow images from the JAR resources, then creates
	 * the Random used by shuffleTiles and the RequestQueue kept in task.
	 */
	public TileBoard(MainController app)
	{
		this.app = app;

		try
		{
			backgroundImage = Image.createImage("/res/3.png");
			cellImage = Image.createImage("/res/4.png");
			arrowImage = Image.createImage("/res/triangle.png");
			random = new Random();
			task = new RequestQueue(app);
		}

		catch (IOException ioe)
		{
		}
	}

	/**
	 * Sizes the board for the current level from GameConstants.levelTable and shuffles a fresh
	 * tiles array; call setLevel first. For example, if the table gives 4 columns and 3 rows,
	 * tileCount is 12 and the values 0 to 5 appear twice each.
	 */
	public void initBoard()
	{
		columns = GameConstants.levelTable[level][GameConstants.levelColumns];
		rows = GameConstants.levelTable[level][GameConstants.levelRows];
		tileCount = columns * rows;
		tiles = new byte[tileCount];
		shuffleTiles();

	}

	public void setGameType(byte mode)
	{
		this.gameType = mode;
	}

	public void setLevel(byte level)
	{
		this.level = level;
	}

	public byte getLevel()
	{
		return level;
	}

	public void setSetName(String setName)
	{
		this.setName = setName;
		photoPaths = new Vector();
	}

	public void setSetType(byte setType)
	{
		this.setType = setType;
	}

	public String getSetName()
	{
		return this.setName;
	}

	/**
	 * Loads the tile images of the current set.
	 */
	public byte loadTileImages()
	{
		try
		{

			// Only a board that loadSession did not restore is rebuilt here, with a new shuffle,
			// moves set back to 0 and a new scoreLimit; a restored session keeps the tiles, moves
			// and scoreLimit it read.
			if (!this.loaded)
			{
				columns = GameConstants.levelTable[level][GameConstants.levelColumns];
				rows = GameConstants.levelTable[level][GameConstants.levelRows];
				tileCount = columns * rows;
				tiles = new byte[tileCount];
				moves = 0;
				shuffleTiles();

				// Takes the stored path list of the chosen set, when savedSets knows that set
				// name.
				if (savedSets.size() > 0 && savedSets.containsKey(setName))
				{
					photoPaths = ((Vector) ((Vector) savedSets.get(setName))
							.elementAt(1));
				}

				// With the tile preview (option 3) off, the allowance doubles: scoreLimit is the level
				// factor times scoreBase times 2.
				if (app.getSettings().getValue((byte) 3))
				{
					scoreLimit = GameConstants.levelTable[level][GameConstants.levelScoreFactor]
							* GameConstants.scoreBase;
				}

				else
				{
					scoreLimit = GameConstants.levelTable[level][GameConstants.levelScoreFactor]
							* GameConstants.scoreBase * 2;
				}
			}

			// Runs on every call, restored or not, because paint needs cell sizes and isComplete
			// needs pairCount.
			pairCount = tileCount / 2;
			cellWidth = app.getCanvas().getWidth() / columns;
			cellHeight = app.getCanvas().getHeight() / rows;

			if (tileImages.size() > 0)
			{
				tileImages.removeAllElements();
			}

			// Built-in sets load /res/data/0.png up to (tileCount/2 - 1).png, so image i matches
			// tile value i.
			if (setType == GameConstants.modeEasy) //hardcoded tiles.
			{
				for (int i = 0; i < tileCount / 2; i++)
				{
					tempImage = Image.createImage("/res/data/" + i + ".png");
					tileImages.insertElementAt(tempImage, i);
				}
				return 0;
			}

			else
			{
				if (savedSets.size() > 0 && savedSets.containsKey(setName))
				{
					photoPaths = ((Vector) ((Vector) savedSets.get(setName))
							.elementAt(1));
				}

				// i counts the images loaded and j walks the paths. An unreadable photo advances
				// only j. For example, with 6 pairs and 7 paths where path 2 fails, paths 0, 1 and
				// 3 to 6 become images 0 to 5. Running out of paths first ends with -7, and an
				// empty path list returns 0 with no images.
				int i = 0, j = 0;

				if (photoPaths.size() > 0)
				{
					while (tileImages.size() < tileCount / 2) //only load the first half of the tiles cuz the other half are duplicates.
					{
						try
						{
							//create a smaller image to load and resize to thumbnail:
							try
							{
								tempImage = com.siemens.mp.lcdui.Image
										.createImageFromFile(
												(String) photoPaths
														.elementAt(j), 80, 100);
							}

							catch (ArrayIndexOutOfBoundsException e)
							{
								return -7;
							}

							tileImages.insertElementAt(tempImage, i);
							i++;
							j++;
						}

						catch (IOException e)
						{
							// skip a photo that cannot be read
							j++;
						}
					}
				}

				return 0;
			}
		}

		catch (Exception e)
		{
		}

		// Reached only when an unexpected exception is caught above.
		return -4;
	}

	public void paint(Graphics graphics)
	{
		graphics.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);

		// Cell i sits at column i % columns and row i / columns; with 4 columns, cell 6 is column
		// 2, row 1, so its left edge is 2 * cellWidth.
		for (int i = 0; i < tileCount; i++)
		{
			int x = i % columns;
			int y = (i - x) / columns;
			x = x * cellWidth;
			y *= cellHeight;

			// The cursor cell gets two black outlines, 1 and 2 pixels outside the card image,
			// centred in the cell.
			if (i == cursor)
			{
				graphics.setColor(0);
				graphics.drawRect(x + cellWidth / 2 - (cellImage.getWidth())
						/ 2 - 1, y + cellHeight / 2
						- (cellImage.getHeight()) / 2 - 1,
						cellImage.getWidth() + 2, cellImage.getHeight() + 2);
				graphics.drawRect(x + cellWidth / 2 - (cellImage.getWidth())
						/ 2 - 2, y + cellHeight / 2
						- (cellImage.getHeight()) / 2 - 2,
						cellImage.getWidth() + 4, cellImage.getHeight() + 4);
				graphics.setColor(0xFFFFFF);
			}
			
			if(tiles[i]!=-1)
			{
				graphics.drawImage(cellImage, x + cellWidth / 2, y + cellHeight
						/ 2, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		
		
		// The picked card is drawn over the grid at the centre of the background.
		if(revealing && revealedValue!=-1)
		{
			graphics.drawImage((Image) tileImages.elementAt(revealedValue),
					backgroundImage.getWidth() / 2, backgroundImage.getHeight()
							/ 2, Graphics.VCENTER | Graphics.HCENTER);
		}
		
		graphics.drawImage(arrowImage, backgroundImage.getWidth() - 7,
				backgroundImage.getHeight() - 4, Graphics.VCENTER
						| Graphics.HCENTER);
		// In two-player games (gameType 1) a turn marker is drawn; myTurnImage and peerTurnImage
		// are loaded by startGame, so it must run first.
		if (gameType == 1)
		{
			if (getTurn() == 1)
			{
				graphics.drawImage(myTurnImage, backgroundImage.getWidth() - 10,
						10, Graphics.VCENTER | Graphics.HCENTER);
			}

			else
			{
				graphics.drawImage(peerTurnImage,
						backgroundImage.getWidth() - 10, 10,
						Graphics.VCENTER | Graphics.HCENTER);
			}
		}

		
	}

	public void moveCursor(int direction)
	{
		// Any cursor move hides the enlarged card.
		revealing = false;

		switch (direction)
		{
		case -62: // right
			// Left and right move along the linear index and so wrap between rows: with 4 columns,
			// moving right from cell 3 lands on cell 4, the first cell of the next row.
			if (cursor < tileCount - 1)
			{
				cursor++;
			}
			break;

		case -61: // left
			if (cursor > 0)
			{
				cursor--;
			}
			break;

		case -60: // down
			// Up and down move by a whole row and only when another row exists in that direction.
			if ((int) cursor / columns < rows - 1)
			{
				cursor += columns;
			}
			break;

		case -59: // up
			if ((int) cursor / columns > 0)
			{
				cursor -= columns;
			}
			break;

		default:
			break;
		}
	}

	public boolean isComplete() 
	{
		// Any cell not yet -1 means play goes on, and nothing is reset.
		for (int i = 0; i < tileCount; i++)
		{
			if (tiles[i] != -1)
			{
				return false;
			}
		}
		
		// Each pair needs at least one move, so every move beyond pairCount costs cardsPerPair (2)
		// points. For example, scoreLimit 100, 6 pairs and 9 moves give 100 - 3 * 2 = 94.
		score = scoreLimit - ((moves - pairCount) * cardsPerPair);
		revealing = false;
		revealedValue = -1; 
		cursor = 0;
		return true;
	}

	public void flipTile()
	{
		//first time.
		revealing = true;
		
		// Picking an empty cell sets firstFlipped to the value the final toggle will undo, so the
		// pick is ignored and the board keeps waiting for the same step.
		if (!firstFlipped)
		{
			if (tiles[cursor] == -1)
			{
				firstFlipped = true;
				revealedValue = -1;
				
			}

			else
			{
				// The first card is hidden from the grid at once, so picking the same cell again
				// lands in the empty-cell branch of the second step.
				firstValue = tiles[cursor];
				firstIndex = cursor;
				revealedValue = firstValue;
				tiles[cursor] = -1;
			}
		}

		else
		//second time.
		{
			if (tiles[cursor] == -1)
			{
				firstFlipped = false;
				revealedValue = -1;
			}

			else
			{
				// A second pick on a non-empty cell always counts as a move, match or not.
				moves++;
				secondValue = tiles[cursor];
				secondIndex = cursor;
				revealedValue = secondValue;

				// On a match both cells end at -1 (the first already is). On a mismatch only the
				// first card goes back, since the second was never removed.
				if (firstValue == secondValue)
				{
					try
					{
						// Setting 2 enables vibration on a match; the catch covers phones that
						// cannot vibrate.
						if (app.getSettings().getValue((byte) 2))
						{
							app.getDisplay().vibrate(GameConstants.vibrateMillis);
						}
					}

					catch (Exception e)
					{
					} //vibration may not be supported by the phone.

					tiles[cursor] = -1;
					matched = true;
				}

				else
				{
					tiles[firstIndex] = (byte) firstValue;
					matched = false;
				}
			}
		}

		firstFlipped = !firstFlipped;
	}

	public int getScore()
	{
		return score;
	}

	/**
	 * Session record layout, which loadSession reads in the same order: byte 1 (valid marker),
	 * gameType, level, setType, tileCount tile bytes, int moves, UTF setName, int cursor, int
	 * scoreLimit. It is always stored as record 1.
	 */
	public byte saveSession()
	{
		int err = 0;

		try
		{
			outBuffer.reset();
			recordStore = RecordStore.openRecordStore(sessionStoreName, true);

			outStream.write(1);
			outStream.write(gameType);
			outStream.write(level);
			outStream.write(setType);

			// The snapshot is taken before the open first card is put back, so it matches the
			// in-memory board that hasChanged later compares.
			if (savedTiles == null || savedTiles.length != tileCount)
			{
				savedTiles = new byte[tileCount];
			}

			for (int i = 0; i < tileCount; i++)
			{
				savedTiles[i] = tiles[i]; //save current tiles for comparison before exiting
			}

			//if first tile flipped but not second.
			if (firstFlipped)
			{
				tiles[firstIndex] = (byte) firstValue;
			}

			outStream.write(tiles);
			outStream.writeInt(moves);
			outStream.writeUTF(setName);
			outStream.writeInt(cursor);
			outStream.writeInt(scoreLimit);

			recordBytes = outBuffer.toByteArray();

			// The first save adds the record; later saves overwrite record 1.
			if (recordStore.getNumRecords() == 0)
			{
				recordStore.addRecord(recordBytes, 0, recordBytes.length);
			}

			else
			{
				recordStore.setRecord(1, recordBytes, 0, recordBytes.length);
			}

			outBuffer.flush();
			outStream.flush();
		}

		catch (IOException ioe)
		{
			err = -4;
		}

		catch (RecordStoreFullException e)
		{
			err = -4;
		}

		catch (RecordStoreNotFoundException e)
		{
			err = -4;
		}

		catch (RecordStoreException e)
		{
			err = -4;
		}

		catch (Exception e)
		{
			err = -4;
		}

		finally
		{
			try
			{
				recordStore.closeRecordStore();
				recordBytes = null;

				// The open first card is hidden again so play continues where it was.
				if (firstFlipped)
				{
					tiles[firstIndex] = -1;
				}
			}

			catch (Exception e)
			{
			}
		} //must reset this value cuz we need it for comparison later.

		return (byte) err;
	}

	public byte loadSession()
	{
		// Set before reading, so a following loadTileImages keeps whatever this call restores.
		this.loaded = true;

		try
		{
			recordStore = RecordStore.openRecordStore(sessionStoreName, true);

			if (recordStore != null && recordStore.getNumRecords() > 0)
			{
				recordBytes = (byte[]) recordStore.getRecord(1); //retrieve the stored session.
				inBuffer = new ByteArrayInputStream(recordBytes);
				inStream = new DataInputStream(inBuffer);

				// A first byte other than 1 means no usable session, and -5 is returned.
				if (inStream.readByte() == 1) //Valid session code.
				{
					gameType = inStream.readByte();
					level = inStream.readByte();
					setType = inStream.readByte();

					// Grid size is not stored; it is derived from the restored level, and exactly
					// tileCount tile bytes follow.
					columns = GameConstants.levelTable[level][GameConstants.levelColumns];
					rows = GameConstants.levelTable[level][GameConstants.levelRows];
					tileCount = columns * rows;
					tiles = new byte[tileCount];
					inStream.read(tiles, 0, tileCount);
					if (savedTiles == null || savedTiles.length != tileCount)
					{
						savedTiles = new byte[tileCount];
					}

					for (int i = 0; i < tileCount; i++)
					{
						savedTiles[i] = tiles[i]; //save current tiles for comparison before exiting
					}

					moves = inStream.readInt();
					setName = inStream.readUTF();
					cursor = inStream.readInt();
					scoreLimit = inStream.readInt();

					if (setType == GameConstants.modeEasy) //hardcoded tiles.
					{
						resultCode = 0;
					}

					else
					{
						// Photo sets need savedSets filled by loadTilesets first; an unknown set
						// name gives -5.
						if (savedSets.containsKey(setName))
						{
							if (hasEnoughImages())
							{

								resultCode = 0;
							}

							else
							{
								// The record is replaced by a single 0 byte so later loads fail
								// the marker check; the caller gets -7.
								outBuffer.reset();
								outStream.writeByte(0);
								recordBytes = outBuffer.toByteArray();
								recordStore.setRecord(1, recordBytes, 0,
										recordBytes.length);
								resultCode = -7;
							}
						}

						else
						{
							resultCode = -5;
						}
					}
				}

				else
				{
					resultCode = -5;
				}
			}

			else
			{
				resultCode = -5;
			}
		}

		catch (Exception e)
		{
			resultCode = -5;
		}

		finally
		{
			try
			{
				recordStore.closeRecordStore();
				inStream = null;
				inBuffer = null;
			}

			catch (Exception e)
			{
			}
		}

		return resultCode;
	}

	/**
	 * Randomize tiles thereby changing the tiles array
	 */
	public void shuffleTiles()
	{
		// Draws random positions and keeps only new ones until all tileCount positions are
		// collected in random order. Then each value z is written to the next two positions. For
		// example, tileCount 4 and order [2, 0, 3, 1] give tiles[2] = tiles[0] = 0 and tiles[3] =
		// tiles[1] = 1.
		shuffled = new Vector();

		while (shuffled.size() < tileCount)
		{
			int newRandom = random.nextInt(tileCount);

			if (!shuffled.contains(new Integer(newRandom)))
			{
				shuffled.addElement(new Integer(newRandom));
			}
		}

		int w = 0;

		for (int z = 0; z < tileCount / 2; z++)
		{
			tiles[((Integer) shuffled.elementAt(w)).intValue()] = (byte) z;
			tiles[((Integer) shuffled.elementAt(++w)).intValue()] = (byte) z;
			w++;
		}
	}

	public boolean earnsBonus() //true once the score is within the top band below the limit.
	{
		// For example, if scoreLimit is 100, bonusExtraMoves is 3 and pointsPerExtraMove is 2, a
		// score of 94 or more earns the bonus.
		if (score >= scoreLimit - (GameConstants.bonusExtraMoves * GameConstants.pointsPerExtraMove))
		{
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * Add a photo to a tileset
	 */
	public void addPhoto(String path)
	{
		// A path already in the set is ignored; photoPaths must exist, which setSetName or the
		// loaders ensure.
		if (!photoPaths.contains(path))
		{
			photoPaths.addElement(path);
		}
	}

	public Vector getPhotos()
	{
		return photoPaths;
	}

	public Hashtable getSavedSets()
	{
		return savedSets;
	}

	public void setCurrentPath(String path)
	{
		this.currentPath = path;
	}

	public Image loadCurrentImage()
	{
		try
		{
			// Loads the photo at currentPath with the same 80 and 100 arguments used for tiles;
			// returns null if it cannot be read.
			tempImage = com.siemens.mp.lcdui.Image.createImageFromFile(this.currentPath, 80, 100);
		}

		catch (IOException e)
		{
			return null;
		}

		return tempImage;
	}

	public String getCurrentPath()
	{
		return currentPath;
	}

	public void removePhoto()
	{
		// Changes only the in-memory list; updateTileset also removes currentPath and writes the
		// record.
		if (photoPaths.size() > 0 && photoPaths.contains(this.currentPath))
		{
			photoPaths.removeElement(this.currentPath);
		}
	}

	/**
	 * Change the current folder to point to a photo directory on the phone's
	 * file system
	 */
	public void setFolder(String folder)
	{
		// imageName is also the resource name used by exportPicture and exportSound.
		this.imageName = folder;
		this.folder = folder;
	}

	public String getFolder()
	{
		return folder;
	}

	public byte listFolder()
	{
		try
		{
			// Outside the pictures directory an open connection is moved to the new folder.
			// Otherwise any old connection is closed and a new one opened from the URL prefix,
			// root prefix and folder.
			if (!folder.equals(GameConstants.picturesDir)
					&& fileConn != null)
			{
				fileConn.setFileConnection(folder);
			}

			else
			{
				if (fileConn != null)
				{
					fileConn.close();
				}

				fileConn = (FileConnection) Connector
				.open(GameConstants.fileUrlPrefix
						+ GameConstants.rootPrefix
						+ folder);
			}

			// A missing folder is created, so listing an empty new folder succeeds.
			if (!fileConn.exists())
			{
				fileConn.mkdir();

			}

			if (fileConn.isDirectory())
			{
				String fileName;
				folderMode = true;
				Enumeration enumCombo = fileConn.list();

				// The list is rebuilt on each call: subfolder entries, which end in '/', and .jpg
				// or .png files.
				if (fileNames.size() > 0)
				{
					fileNames.removeAllElements();

				}

				while (enumCombo.hasMoreElements())
				{
					fileName = (String) enumCombo.nextElement();

					if (fileName.endsWith("/"))
					{
						fileNames.addElement(fileName.substring(0, fileName
								.indexOf("/") + 1));
					}

					if (fileName.endsWith(".jpg") || fileName.endsWith(".png"))
					{
						fileNames.addElement(fileName);
					}
				}
			}

			else
			{
				// When the connection points at a file, that file is taken as the pick: its path
				// without the first character plus its name becomes currentPath and is added to
				// the set, and the connection is closed.
				folderMode = false;
				String path = fileConn.getPath();
				this
						.setCurrentPath(path.substring(1)
								+ fileConn.getName());
				this.addPhoto(path.substring(1)
						+ fileConn.getName());
				fileConn.close();
			}
		}

		catch (Exception e)
		{
			return -4;
		}

		return 0;
	}

	/**
	 * Same walk as listFolder, but lists only .jpg files, and a picked file only becomes
	 * currentPath without being added to the set.
	 */
	public byte listJpegs()
	{
		try
		{
			if (!folder.equals(GameConstants.picturesDir)
					&& fileConn != null)
			{
				fileConn.setFileConnection(folder);
			}

			else
			{
				if (fileConn != null)
				{
					fileConn.close();
				}

				fileConn = (FileConnection) Connector
				.open(GameConstants.fileUrlPrefix
						+ GameConstants.rootPrefix
						+ folder);
			}

			if (!fileConn.exists())
			{
				fileConn.mkdir();
			}

			if (fileConn.isDirectory())
			{
				String fileName;
				folderMode = true;
				Enumeration enumCombo = fileConn.list();

				if (fileNames.size() > 0)
				{
					fileNames.removeAllElements();

				}

				while (enumCombo.hasMoreElements())
				{
					fileName = (String) enumCombo.nextElement();

					if (fileName.endsWith("/"))
					{
						fileNames.addElement(fileName.substring(0, fileName
								.indexOf("/") + 1));
					}

					if (fileName.endsWith(".jpg"))
					{
						fileNames.addElement(fileName);
					}
				}
			}

			else
			{
				folderMode = false;
				String path = fileConn.getPath();
				this
						.setCurrentPath(path.substring(1)
								+ fileConn.getName());
				fileConn.close();
			}
		}

		catch (Exception e)
		{
			return -4;
		}

		return 0;
	}

	public Vector getFileList()
	{
		return this.fileNames;
	}

	public boolean isFolderMode()
	{
		return this.folderMode;
	}

	public void setFolderFromConnection() throws IOException
	{
		// Keeps the connection path without its first four characters as the folder, then drops
		// the connection so the next listing opens a fresh one.
		this.folder = fileConn.getPath().substring(4);
		this.fileConn.close();
		this.fileConn = null;

	}

	/**
	 * Check if a set has enough images to be loaded
	 */
	public boolean hasEnoughImages()
	{
		// setName must be a key of savedSets; that set's paths replace photoPaths. Every path is
		// opened and readable ones are counted. A level of 12 tiles needs at least 6 readable
		// photos.
		columns = GameConstants.levelTable[level][GameConstants.levelColumns];
		rows = GameConstants.levelTable[level][GameConstants.levelRows];
		tileCount = columns * rows;
		int imageCount = 0;
		photoPaths = (Vector) ((Vector) savedSets.get(setName)).elementAt(1); //reload this set.

		if (photoPaths.size() > 0)
		{
			for (int j = 0; j < photoPaths.size(); j++)
			{
				try
				{
					tempImage = com.siemens.mp.lcdui.Image.createImageFromFile(
							(String) photoPaths.elementAt(j), 80, 100);
					imageCount++;

				}

				catch (IOException e)
				{
					// unreadable photos are not counted
				}
			}
		}

		if (imageCount < tileCount / 2)
		{
			return false;
		} else
		{
			return true;
		}
	}

	public byte saveTileset()
	{
		int err = 0;

		try
		{
			// Record layout: UTF set name, int path count, then each path as UTF; loadTilesets and
			// loadTileset read it in that order.
			outBuffer.reset();
			recordStore = RecordStore.openRecordStore(tilesetStoreName, true);
			outStream.writeUTF(setName);
			outStream.writeInt(photoPaths.size());

			for (int i = 0; i < photoPaths.size(); i++)
			{
				outStream.writeUTF((String) photoPaths.elementAt(i));
			}

			recordBytes = outBuffer.toByteArray();

			if (savedSets.containsKey(setName)) //update
			{
				recordId = ((Integer) ((Vector) savedSets.get(setName))
						.elementAt(0)).intValue();
				recordStore.setRecord(recordId, recordBytes, 0,
						recordBytes.length);
			}

			else //add
			{
				// The id is read before addRecord, so it is the id the new record receives and the
				// one kept in savedSets.
				recordId = recordStore.getNextRecordID();
				recordStore.addRecord(recordBytes, 0, recordBytes.length);

				// too many sets: drop the one with the lowest record id
				if (savedSets.size() >= 15)
				{
					// Scans for the smallest record id, which is the oldest set. min starts at the
					// new id, so the new set is never picked. For example, ids 3, 5 and 9 with new
					// id 20 delete record 3.
					Enumeration e = savedSets.keys();
					String key = null;
					String k = null;
					int min = recordId;
					int n;

					while (e.hasMoreElements())
					{
						k = (String) e.nextElement();
						n = ((Integer) ((Vector) savedSets.get(k))
								.elementAt(0)).intValue();

						if (n > min)
						{
							continue;
						}

						key = k;
						min = n;
					}

					savedSets.remove(key);
					setNames.removeElement(key);
					recordStore.deleteRecord(min);
				}

				setNames.insertElementAt(setName, 0);
			}

			// The in-memory entry holds the same photoPaths Vector object, so later edits to
			// photoPaths show up in savedSets.
			setRecord = new Vector();
			setRecord.insertElementAt(new Integer(recordId), 0);
			setRecord.insertElementAt(photoPaths, 1);
			savedSets.put(setName, setRecord);
			outBuffer.flush();
			outStream.flush();
		}

		catch (IOException ioe)
		{
			err = -4;
		}

		catch (RecordStoreFullException e)
		{
			err = -4;
		}

		catch (RecordStoreNotFoundException e)
		{
			err = -4;
		}

		catch (RecordStoreException e)
		{
			err = -4;
		}

		catch (Exception e)
		{
			err = -4;
		}

		finally
		{
			try
			{
				recordStore.closeRecordStore();
				inBuffer.close();
				inStream.close();
				recordBytes = null;
			}

			catch (Exception e)
			{
			}
		}

		return (byte) err;
	}

	public byte exportPicture()
	{
		Image image = null;
		// Falls back to the "0:/" root when the system pictures folder does not exist.
		String folder = System
				.getProperty("com.siemens.mp.systemfolder.pictures")
				+ "/";

		try
		{
			fileConn = (FileConnection) Connector.open("file:///"
					+ System.getProperty("com.siemens.mp.systemfolder.pictures")
					+ "/");

			if (!fileConn.exists())
			{
				folder = "0:/";
			}

			fileConn.close();

			image = Image.createImage("/res/" + imageName);

			// Everything from the first '.' of imageName is replaced with ".jpg"; for example
			// "a.png" becomes "a.jpg". The picture itself is written under saveName.
			imageName = imageName.substring(0, imageName.indexOf("."));
			imageName = imageName.concat(".jpg");
			com.siemens.mp.lcdui.Image.writeImageToFile(image, folder + saveName,
					2);

			return 0;
		}

		catch(Exception e)
		{ 
			System.out.println ("Exception in "+e);
		}
		return -4;
	}

	public void setSaveName(String name)
	{
		this.saveName = name;
	}

	public byte exportSound()
	{
		// Copies the resource named by imageName into the ringing-tone folder (or "0:/" if that
		// folder is missing), keeping the same name and creating the file when absent.
		String folder = System
				.getProperty("com.siemens.mp.systemfolder.ringingtone")
				+ "/";

		try
		{
			InputStream fileStream = null;
			byte[] token = null;
			String path = "/res/" + imageName;
			fileStream = this.getClass()
					.getResourceAsStream(path);
			OutputStream folderStream = null;
			fileConn = (FileConnection) Connector.open("file:///" + folder);

			if (!fileConn.exists())
			{
				folder = "0:/";
			}

			fileConn.close();
			fileConn = (FileConnection) Connector
			.open("file:///"
					+ folder
					+ imageName,
					Connector.READ_WRITE);

			if (!fileConn.exists())
			{
				fileConn.create();
			}

			folderStream = fileConn.openOutputStream();
			int i = 0;

			// Copies the resource in blocks until its end.
			token = new byte[1024];
			while ((i = fileStream.read(token, 0, token.length)) > 0)
			{
				folderStream.write(token, 0, i);
			}

			fileStream.close();
			fileConn.close();
			folderStream.close();
			return 0;
		}

		catch (Exception e)
		{
		}

		return -4;
	}

	public byte loadTilesets()
	{
		try
		{
			recordStore = RecordStore.openRecordStore(tilesetStoreName, true);

			if (recordStore != null && recordStore.getNumRecords() > 0)
			{
				if (recordEnum != null)
				{
					recordEnum.reset();
				}

				// Rebuilds savedSets and setNames from every record in the store. setNames follows
				// enumeration order, and setName ends as the last set read.
				recordEnum = recordStore.enumerateRecords(null, null, false);

				if (!savedSets.isEmpty())
				{
					savedSets.clear();
				}

				int i = 0;
				int count = 0;

				if (!setNames.isEmpty())
				{
					setNames.removeAllElements();
				}

				while (recordEnum.hasNextElement())
				{
					photoPaths = new Vector();
					setRecord = new Vector();
					recordId = recordEnum.nextRecordId();
					recordBytes = recordStore.getRecord(recordId);
					inBuffer = new ByteArrayInputStream(recordBytes);
					inStream = new DataInputStream(inBuffer);
					this.setName = inStream.readUTF();

					count = inStream.readInt();

					for (int j = 0; j < count; j++)
					{
						photoPaths.addElement(inStream.readUTF());
					}

					setRecord.insertElementAt(new Integer(recordId), 0);
					setRecord.insertElementAt(photoPaths, 1);
					savedSets.put(setName, setRecord);
					setNames.insertElementAt(setName, i++);
					// resultCode is set only when records exist; an empty store returns whatever
					// value it held before.
					resultCode = 0;
				}
			}
		}

		catch (IOException ioe)
		{
			return -4;
		}

		catch (RecordStoreFullException e)
		{
			return -3;
		}

		catch (RecordStoreNotFoundException e)
		{
			return -2;
		}

		catch (RecordStoreException e)
		{
			return -1;
		}

		finally
		{
			try
			{
				recordStore.closeRecordStore();
				inStream = null;
				inBuffer = null;
			} catch (RecordStoreNotOpenException e)
			{
				// A failed close returns -4, replacing the value computed above.
				return -4;
			} catch (RecordStoreException e)
			{
				return -4;
			}

			recordBytes = null;

		}

		return resultCode;
	}

	public byte updateTileset()
	{
		try
		{
			// currentPath leaves the set before the record is rewritten, so the stored list and
			// the in-memory entry both drop it.
			if (photoPaths.size() > 0 && photoPaths.contains(this.currentPath))
			{
				photoPaths.removeElement(this.currentPath);
			}

			recordStore = RecordStore.openRecordStore(tilesetStoreName, true);

			if (recordStore != null && recordStore.getNumRecords() > 0)
			{
				if (savedSets.containsKey(setName))
				{
					recordId = ((Integer) ((Vector) savedSets.get(setName))
							.elementAt(0)).intValue();
					outBuffer.reset();
					outStream.writeUTF(setName);
					outStream.writeInt(photoPaths.size());

					for (int i = 0; i < photoPaths.size(); i++)
					{
						outStream.writeUTF((String) photoPaths.elementAt(i));
					}

					recordBytes = outBuffer.toByteArray();
					recordStore.setRecord(recordId, recordBytes, 0,
							recordBytes.length);
				}

				((Vector) savedSets.get(setName)).setElementAt(photoPaths, 1);
				resultCode = 0;
			}
		}

		catch (IOException ioe)
		{
			return -4;
		}

		catch (RecordStoreFullException e)
		{
			return -3;
		}

		catch (RecordStoreNotFoundException e)
		{
			return -2;
		}

		catch (RecordStoreException e)
		{
			return -1;
		}

		finally
		{
			try
			{
				recordStore.closeRecordStore();

			} catch (RecordStoreNotOpenException e)
			{
			} catch (RecordStoreException e)
			{
			}

			recordBytes = null;
		}

		return resultCode;
	}

	public byte deleteTileset()
	{
		try
		{
			recordStore = RecordStore.openRecordStore(tilesetStoreName, true);

			// An unknown set name changes nothing and still returns 0.
			if (savedSets.containsKey(setName))
			{
				recordId = ((Integer) ((Vector) savedSets.get(setName))
						.elementAt(0)).intValue();
				recordStore.deleteRecord(recordId);
				savedSets.remove(setName);
				setNames.removeElement(setName);
			}

			resultCode = 0;
		}

		catch (RecordStoreFullException e)
		{
			return -3;
		}

		catch (RecordStoreNotFoundException e)
		{
			return -2;
		}

		catch (RecordStoreException e)
		{
			return -1;
		}

		finally
		{
			try
			{
				recordStore.closeRecordStore();

			} catch (RecordStoreNotOpenException e)
			{
			} catch (RecordStoreException e1)
			{
			}

			recordBytes = null;
		}

		return resultCode;
	}

	/**
	 * Load the photo list of the current tileset
	 */
	public byte loadTileset()
	{
		try
		{
			recordStore = RecordStore.openRecordStore(tilesetStoreName, true);

			if (recordStore != null && recordStore.getNumRecords() > 0)
			{
				photoPaths = new Vector();

				if (inBuffer != null)
				{
					inBuffer.reset();
				}

				// Reloads the paths of setName into a fresh photoPaths, skipping the stored name;
				// an unknown set name leaves the list empty.
				if (savedSets.containsKey(setName))
				{
					recordId = ((Integer) ((Vector) savedSets.get(setName))
							.elementAt(0)).intValue();
					recordBytes = recordStore.getRecord(recordId);
					inBuffer = new ByteArrayInputStream(recordBytes);
					inStream = new DataInputStream(inBuffer);
					inStream.readUTF();
					int i = 0;
					int c = inStream.readInt();

					for (i = 0; i < c; i++)
					{
						photoPaths.addElement(inStream.readUTF());
					}

				}

				resultCode = 0;
			}
		}

		catch (IOException ioe)
		{
			return -4;
		}

		catch (RecordStoreFullException e)
		{
			return -3;
		}

		catch (RecordStoreNotFoundException e)
		{
			return -2;
		}

		catch (RecordStoreException e)
		{
			return -1;
		}

		catch (Exception e)
		{
		}

		finally
		{
			try
			{
				recordStore.closeRecordStore();
				inBuffer.close();
				inStream.close();
				recordBytes = null;
			}

			catch (RecordStoreNotOpenException e)
			{
			} catch (RecordStoreException e)
			{
			} catch (IOException e)
			{
				e.printStackTrace();
			} catch (Exception e)
			{
			}
		}

		return resultCode;
	}

	/**
	 * Determine if the sequence of tiles has changed from what was previously
	 * saved. Returns a boolean
	 */
	public boolean hasChanged()
	{
		// A null snapshot counts as changed for a non-empty board; any exception during the scan
		// keeps the result found so far.
		tilesChanged = false;
		try
		{
			for (int i = 0; i < tiles.length; i++)
			{
				if (savedTiles == null || (tiles[i] != savedTiles[i]))
				{
					tilesChanged = true;
					break;
				}
			}
		} catch (Exception e)
		{
		}
		return tilesChanged;
	}

	public void paintPreview(Graphics graphics)
	{
		// Each call shows the card under the cursor and then steps right, so repeated calls walk
		// the whole board once.
		revealing=true;
		revealedValue=tiles[cursor];
		paint(graphics);
		moveCursor(-62); //traverse tiles one at a time
		frameCount++;
	}
	
	public boolean isPreviewDone()
	{
		// frameCount is not reset here. With 12 tiles this is true after 13 paints; the cursor
		// cannot pass cell 11, so the last card is shown twice.
		if(frameCount>tileCount)
		{
			cursor=0;
			revealing = false;
			revealedValue = -1;
			return true;
		}
		
		else
		{
			return false;
		}
	}

	public void resetCursor()
	{
		cursor=0;
		revealing=false;
		revealedValue=-1;
	}


	public void setConnection(MessageConnection2 connection)
	{
		this.connection = connection;
	}

	public boolean hasNoConnection()
	{
		if (connection == null)
		{
			return true;
		}
		return false;
	}

	public void onError(int message)
	{
		// After shutdown no state change is made; otherwise the worker is brought to idle and the
		// controller moves to state 333.
		if (this.getState() != stateStopped)
		{
			waitForState((short) 333);
		}
	}

	public void onMessage(Message message)
	{
		switch (message.getType())
		{
		case 1:
			// Body is [String title, Byte turn], acted on only in controller state 310. The title
			// becomes peerName, and setTurn sets both the current and the starting turn.
			if (MainController.state == 310)
			{
				this.currentTask = new SelectionCommand(app);
				Object[] temp = (Object[]) message.getBody();
				this.currentTask.setTitle((String) temp[0]);
				this.peerName = this.currentTask.getTitle();
				this.setTurn(((Byte) temp[1]).byteValue());
				MainController
				.changeState((short) 318,
						(short) 310);

			}
			break;

		case 2:
			if (this.getState() != stateStopped)
			{
				waitForState((short) 342);
			}
			break;

		case 3:
			// isComplete is checked first; on a finished board it also resets the cursor and
			// computes the score, and this message does nothing more.
			if (!this.isComplete())
			{
				// claimDone turns idle into done and reports the state, so each branch below
				// handles done, wait, or a busy worker.
				byte state = this.claimDone();

				if (state == stateDone)
				{
					waitForState((short) 370);
				}

				else if (state == stateWait)
				{
					if (this.getStartingTurn() == 2)
					{
						// Tries moving to state 370 from 365, then 364, then 339, stopping at the
						// first change that succeeds.
						if (!MainController.changeState((short) 370,
								(short) 365))
						{
							if (!MainController.changeState(
									(short) 370,
									(short) 364))
							{
								MainController.changeState(
										(short) 370,
										(short) 339);
							}
						}

						this.setState(stateDone);
					}
				}

				else
				{
					if (this.state == stateBusy)
					{
						// Polls every 20 ms until the worker task marks the board idle, then moves
						// to state 370 from the current controller state.
						while (this.getState() != stateIdle) //wait for workerthread to indicate its task is completed:
						{
							try
							{
								Thread.sleep(20);
							} catch (Exception e)
							{
							}
						}

						MainController.changeState((short) 370,
								MainController.state);
						this.setState(stateDone);
					}
				}
			} break;

		case 4:
			if (MainController.state == 312)
			{
				this.columns = GameConstants.levelTable[this.level][GameConstants.levelColumns];
				this.rows = GameConstants.levelTable[this.level][GameConstants.levelRows];
				this.tileCount = this.columns * this.rows;
				// Body is [Boolean accepted, byte[] tiles], acted on only in state 312. Refusal
				// moves to 313; acceptance adopts the sent board and moves to 314.
				Object[] temp = (Object[]) message.getBody();

				if (!((Boolean) temp[0]).booleanValue())
				{
					MainController
					.changeState((short) 313,
							(short) 312);
				}

				else
				{
					this.peerName = currentTask.getTitle();
					this.tiles = (byte[]) temp[1];
					MainController
					.changeState((short) 314,
							(short) 312);
				}
			}
			break;

		case 9:
			{
				// Body is [Boolean accepted, Byte turn, byte[] tiles]. Acceptance adopts the turn
				// and board and moves from 365 to 366; refusal moves to 368.
				Object[] temp = (Object[]) message.getBody();
				Boolean b = (Boolean) temp[0];

				if (b.booleanValue())
				{
					this.currentTask = new SelectionCommand(app);
					this.currentTask.setTitle(this.peerName);
					this.setTurn(((Byte) temp[1]).byteValue());
					this.tiles = (byte[]) temp[2];
					MainController.changeState((short) 366,
							(short) 365);
				}

				else
				{
					MainController.changeState((short) 368,
							(short) 365);
				}
			}
			break;

		case 6:
			{
				// Body is [Byte result, byte[] tiles]. The info goes to the current
				// SelectionCommand, and a result of 2 sets matched and adopts the sent board.
				Object[] info = (Object[]) message.getBody();
				((SelectionCommand) currentTask).push(info);

				if (((Byte) info[0]).byteValue() == 2)
				{
					app.getGameSession().matched = true;
					app.getGameSession().tiles = (byte[]) info[1];

					if (isComplete())
					{
						// A finished board switches to state 327 unless the controller is already
						// in 327, 331 or 332.
						if ((MainController.state != 327)
								&& (MainController.state != 331)
								&& (MainController.state != 332))
						{
							this.app.getDisplay().setCurrent(app.getCanvas());
							this.setState(stateIdle);

							if (MainController.changeState(
									(short) 327,
									MainController.state))
							{
							}
						}
					}
				}

				else
				{
					app.getGameSession().matched = false;
				}
			}
			break;

		case 8:
			columns = GameConstants.levelTable[this.level][GameConstants.levelColumns];
			rows = GameConstants.levelTable[this.level][GameConstants.levelRows];
			tileCount = columns * rows;
			// Body is [Boolean, byte[]]. The board is copied only in the listed states, with a
			// true flag, and while the local task index is below currentTask's. The flag goes to
			// currentTask in every case.
			Object[] data = (Object[]) message.getBody();
			Boolean sevenWins = (Boolean) data[0];

			if (((MainController.state == 327)
					|| (MainController.state == 324)
					|| (MainController.state == 341)
					|| (MainController.state == 340)
					|| (MainController.state == 334)
					|| (MainController.state == 335)) && sevenWins.booleanValue())
			{
				if (!(app.getGameSession().task.getIndex() >= app.getGameSession().currentTask
						.getIndex()))
				{
					tiles = new byte[tileCount];

					for (int i = 0; i < tileCount; i++)
					{
						tiles[i] = ((byte[]) data[1])[i];
					}
				}
			}

			((SelectionCommand) currentTask).setPayload(sevenWins);

			break;

		default:
			break;
		}
	}

	/**
	 * Shuffles a new board and sends it over the connection, then switches
	 * the controller to the next state.
	 */
	public void startNewGame()
	{
		// Sends message type 4 with [inviteAccepted, tiles], the body that case 4 of onMessage
		// reads on the other side; connection must be set.
		Object[] temp = new Object[2];
		temp[0] = new Boolean(this.inviteAccepted);
		columns = GameConstants.levelTable[this.level][GameConstants.levelColumns];
		rows = GameConstants.levelTable[this.level][GameConstants.levelRows];
		tileCount = columns * rows;
		this.tiles = new byte[tileCount];
		this.shuffleTiles();
		temp[1] = tiles;
		Message msg = new Message((byte) 4, temp);
		this.connection.send(msg);

		// Without acceptance the selection is dropped, the canvas is shown and the controller
		// moves from 317 to 623; with it, from 317 to 320.
		if (!inviteAccepted)
		{
			this.currentTask = null;
			app.getDisplay().setCurrent(app.getCanvas());
			MainController.changeState((short) 623,
					(short) 317);
		}

		else
		{
			MainController.changeState((short) 320,
					(short) 317);
		}
	}

	public void sendTileCopy()
	{
		Object[] temp = new Object[2];
		temp[0] = new Boolean(true);

		// When the local task is ahead of currentTask, a new board is shuffled before sending.
		if (app.getGameSession().task.getIndex() > app.getGameSession().currentTask
				.getIndex())
		{
			this.initBoard();
		}

		// Sends a separate copy with the flag true, so the receiver's case 8 may adopt the board.
		temp[1] = new byte[tileCount];

		for (int i = 0; i < tileCount; i++)
		{
			((byte[]) temp[1])[i] = this.tiles[i];
		}

		Message msg = new Message((byte) 8, temp);
		this.connection.send(msg);
	}

	public void sendTiles()
	{
		Object[] temp = new Object[2];
		// The flag is false, so the receiver's case 8 only passes the flag on and keeps its own
		// tiles.
		temp[0] = new Boolean(false);
		temp[1] = this.tiles;

		Message msg = new Message((byte) 8, temp);
		this.connection.send(msg);
	}

	public void sendMessage(byte code, Object data)
	{
		Message msg = new Message(code, data);
		this.connection.send(msg);
	}

	public void setTurn(byte mode)
	{
		// Both fields take the value, so this is where the starting turn checked in onMessage is
		// fixed.
		this.turn = mode;
		this.startingTurn = mode;
	}

	public byte getStartingTurn()
	{
		return this.startingTurn;
	}

	/**
	 * Only turn toggles. startingTurn keeps the value from setTurn, which onMessage
	 * checks later.
	 */
	public void toggleTurn()
	{
		if (turn == 1)
		{
			turn = 2;
		}

		else
		{
			turn = 1;
		}
	}

	public byte getTurn()
	{
		return this.turn;
	}

	/**
	 * Start a new game
	 */
	public byte startGame()
	{
		try
		{
			// Clears any pick in progress and returns the board to idle, and empties the request
			// queue.
			revealedValue = -1;
			cursor = 0;
			revealing = false;
			firstFlipped = false;
			firstPicked = false;
			this.setState(stateIdle);

			if (task != null)
			{
				task.reset();
			}

			// Cancellation is checked at three points; each releases what was loaded so far,
			// confirms the cancel to the worker and returns -4.
			if (app.getWorker().isCancelRequested())
			{
				app.getWorker().confirmCancel();
				return -4;
			}

			myTurnImage = Image.createImage("/res/green.png");
			peerTurnImage = Image.createImage("/res/red.png");

			// columns and rows must already be set by initBoard, loadTileImages, loadSession or
			// onMessage, since the cell sizes divide by them.
			cellWidth = app.getCanvas().getWidth() / columns;
			cellHeight = app.getCanvas().getHeight() / rows;
			
			if (tileImages.size() > 0)
			{
				tileImages.removeAllElements();
			}

			if (app.getWorker().isCancelRequested())
			{
				myTurnImage = null;
				peerTurnImage = null;
				app.getWorker().confirmCancel();
				return -4;
			}

			// Only the built-in set's images are loaded here.
			if (setType == GameConstants.modeEasy) //hardcoded tiles.
			{
				for (int i = 0; i < tileCount / 2; i++)
				{
					tempImage = Image.createImage("/res/data/" + i + ".png");
					tileImages.insertElementAt(tempImage, i);
				}
			}

			if (app.getWorker().isCancelRequested())
			{
				myTurnImage = null;
				peerTurnImage = null;

				if (tileImages.size() > 0)
				{
					tileImages.removeAllElements();
				}

				tempImage = null;
				app.getWorker().confirmCancel();
				return -4;
			}

		}

		catch (Exception e)
		{
			return -4;
		}

		return 0;
	}

	/**
	 * Did the player just make a match?
	 */
	public boolean wasLastMatch()
	{
		return this.matched;
	}

	/**
	 * Has the first tile of a pair been picked?
	 */
	public boolean isFirstPicked()
	{
		if (firstPicked)
		{
			return true;
		}

		return false;
	}

	public void setFirstPicked(boolean b)
	{
		this.firstPicked = b;
	}

	public synchronized void setState(byte newState)
	{
		this.state = newState;
	}

	public synchronized byte getState()
	{
		return this.state;
	}

	/**
	 * Checking idle, moving to busy and popping the task happen under one lock, so only one caller
	 * can start a task.
	 */
	public synchronized boolean tryStart(RequestQueue task)
	{
		if (getState() != stateIdle)
		{
			return false;
		}
		this.setState(stateBusy);
		task.pop();
		return true;
	}

	public synchronized void markIdle()
	{
		this.setState(stateIdle);
	}

	/**
	 * Enters the wait state only from idle; otherwise returns false and leaves the state as it
	 * was.
	 */
	public synchronized boolean tryBeginWait()
	{
		if (getState() != stateIdle)
		{
			return false;
		}
		setState(stateWait);
		return true;
	}

	public synchronized byte claimDone()
	{
		// For example, idle returns done, while busy or wait are returned unchanged for the caller
		// to handle.
		if (this.state == stateIdle)
		{
			this.setState(stateDone);
		}

		return this.state;
	}

	public void waitForState(short state)
	{
		// Holding the worker's monitor, an idle worker lets the controller switch to the target
		// state. Otherwise the worker is asked to cancel, the lock is released and the check
		// repeats every 100 ms.
		StateThread thread = this.app.getWorker();

		while (true)
		{
			synchronized (thread)
			{
				if (thread.isIdle())
				{
					MainController.changeState(state, MainController.state);
					break;
				}

				thread.cancel();
			}

			try
			{
				Thread.sleep(100);
			}

			catch (Exception e)
			{
			}
		}

		// After the switch the worker is told to cancel, its cancel is confirmed and its result is
		// taken, in that order.
		thread.cancel();
		thread.confirmCancel();
		thread.takeResult();
	}

	public void shutdown()
	{
		// The stopped state is set before the connection closes, so onError and message type 2 no
		// longer change the controller state.
		this.setState(stateStopped);
		if (connection != null)
		{
			connection.close();
			connection = null;
		}
	}

}
