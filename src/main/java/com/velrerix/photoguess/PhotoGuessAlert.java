/*
 * Runs the game's modal dialogs through one reused Alert whose handler is driven by the shared
 * MainController.state. Most show methods set the headline icon, title, text and command set, make
 * the alert current, and move the controller into a waiting state. commandAction then maps the
 * command pressed, together with that waiting state, to the next state. Some waits end by timer
 * methods instead, which do nothing until more than 2000 ms have elapsed. Multiplayer branches
 * also send messages through the game session. The back command is added once in the constructor
 * and stays on every dialog, so each case must treat it as one of its choices.
 */
package com.velrerix.photoguess;

import com.siemens.mp.lcdui.Command;
import com.siemens.mp.resource.Resource;

import java.util.Random;

import com.velrerix.framework.StateThread;
import com.velrerix.framework.utils.LocalizedStrings;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Shared alert that every dialog reuses. Each show method fills in icon, title, text and commands,
 * makes the alert current, and moves MainController into the state that commandAction then
 * handles. For example, showSaveScreenshotPrompt enters 143 and commandAction handles case 143.
 */
public class PhotoGuessAlert extends Alert implements CommandListener {
	
    /**
     * Controller that supplies the display, worker, canvas, game session and MIDlet, and holds
     * quitAfterSave and the screenshots store read by commandAction.
     */
    private MainController c;
    private Display display;
    private GameLoop worker;
    /**
     * Position in screenshots.strayFiles used by case 216. It persists between dialogs and is
     * reset to 0 only when the walk passes the last file.
     */
    public  int index = 0;
   
    /**
     * Labelled with localized string 16. It is added alone by the notice dialogs, so the cases for
     * those states accept it or back.
     */
    private Command okCommand;
    /**
     * Added together with secondaryCommand by the two-choice prompts. Most cases treat it as the
     * confirming choice.
     */
    private Command primaryCommand;
    /**
     * Has the BACK type, as cancelCommand does. Many cases route it to the same state as
     * cancelCommand.
     */
    private javax.microedition.lcdui.Command secondaryCommand;
    /**
     * Empty-labelled BACK command. clearCommands never removes it, so it is present on every
     * dialog shown by this alert.
     */
    private javax.microedition.lcdui.Command cancelCommand;
    /**
     * Shared icon character passed to the three labelled commands, all built in the constructor.
     */
    private static final char centerKeyIcon=Resource.getCenterKeyIcon(1);    
    
    public PhotoGuessAlert(MainController c){
    	
        // Starts without a title. Each show method sets its own title before the alert is made
        // current.
        super(null);
        
        // If any step here throws, the exception is ignored, and the fields assigned after that
        // point remain null.
        try {
        	
            this.c = c;
            
            display = c.getDisplay();
            
            worker = c.getWorker();
            
            // Priority 2 places it between the labelled screen commands (priority 1) and
            // secondaryCommand (priority 3).
            cancelCommand = new javax.microedition.lcdui.Command("",  javax.microedition.lcdui.Command.BACK, 2);
            primaryCommand = new Command(LocalizedStrings.getString(34), Command.SCREEN, 1, centerKeyIcon);
            okCommand = new Command(LocalizedStrings.getString(16), Command.SCREEN, 1, centerKeyIcon);
            secondaryCommand = new Command(LocalizedStrings.getString(35), Command.BACK, 3, centerKeyIcon);
            
            // The listener is set and the back command added only once here. Later dialogs change
            // only the removable commands through clearCommands.
            this.setCommandListener(this);
            addCommand(cancelCommand);
            
        } catch (Exception ex) {
            
        }
    }
    
    /**
     * Shows a two-choice dialog without changing state. commandAction will act on whatever state
     * the caller has already set.
     */
    public void showPrompt(String title, String message, Image icon) {
    	
    	com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, icon);
        
    	clearCommands();
        addCommand(primaryCommand);
        addCommand(secondaryCommand);
        
        setTitle(title);
        
        setString(message);
        
        display.setCurrent(this);
        
    }
    
    /**
     * Single-button version of showPrompt. It also leaves the state unchanged.
     */
    public void showInfo(String title, String message, Image icon) {
    	
    	com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, icon);
        
    	clearCommands();
        addCommand(okCommand);
        
        setTitle(title);
        
        setString(message);
        
        display.setCurrent(this);
        
    }
    
    /**
     * Commands are reset before the icon and text, and the state moves to 143 only after the alert
     * is current.
     */
    public void showSaveScreenshotPrompt() {
    	
    	clearCommands();
    	
    	addCommand(primaryCommand);
        addCommand(secondaryCommand);
        
        com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, MainController.saveIcon);
        
        setTitle(LocalizedStrings.getString(93));
        
        setString(LocalizedStrings.getString(98));
        
        display.setCurrent(this);
        
    	// Case 143 sends back or secondary to 117 and primary to 144.
    	MainController.changeState((short) 143, (short) 142);
    	
    }
    
    public void showDeleteScreenshotPrompt() {
    	
    	clearCommands();
    	
    	addCommand(primaryCommand);
        addCommand(secondaryCommand);
        
        com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, MainController.guessIcon);
        
        setTitle(LocalizedStrings.getString(94));
        
        setString(LocalizedStrings.getString(99));
        
        display.setCurrent(this);
        
    	// Case 207 sends primary to 145, and back or secondary to 117.
    	MainController.changeState((short) 207, (short) 206);
    	
    }
    
    public void showDeleteAllScreenshotsPrompt() {
    	
    	clearCommands();
    	
    	addCommand(primaryCommand);
        addCommand(secondaryCommand);
        
        com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, MainController.guessIcon);
        
        setTitle(LocalizedStrings.getString(95));
        
        setString(LocalizedStrings.getString(101));
        
        display.setCurrent(this);
        
    	// Case 214 sends primary to 148, and back or secondary to 117.
    	MainController.changeState((short) 214, (short) 213);
    	
    }
    
    /**
     * The caller's notice is placed in front of localized string 176. Case 216 then acts on the
     * file at index.
     */
    public void showStrayFilePrompt(String notice) {
    	
    	clearCommands();
        
        addCommand(primaryCommand);
        
        addCommand(secondaryCommand);
         
        com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, MainController.showFriendIcon);
        
        setTitle(LocalizedStrings.getString(94));
        
        setString(notice + LocalizedStrings.getString(176));
        
        display.setCurrent(this);
        
        MainController.changeState((short) 216, (short) 215);
    	
    }
	
	/**
	 * Dispatches on MainController.state, not on the displayable, because one alert serves all
	 * dialogs. Each case passes its own label as the second argument of changeState. A command
	 * that does not match a case's checks leaves the state unchanged.
	 */
	public void commandAction(javax.microedition.lcdui.Command command,
		Displayable displayable) {
		
	// An exception in any branch is swallowed. If it happens before changeState, the state stays
	// at the case label.
	try{
		
		switch (MainController.state) {

		case 16:

			// This case is the quit prompt set up by showExitPrompt. Back or secondary returns to
			// state 6, and primary exits the MIDlet.
			if (command == cancelCommand || command == secondaryCommand) {

				MainController.changeState((short) 6, (short) 16);

			} else if (command == primaryCommand) {

				c.getMidlet().quit();

			}

			break;

		// In single-button notice cases like this, ok and back are handled alike and lead to one
		// fixed state.
		case 23:

			if (command == cancelCommand || command == okCommand) {

				MainController.changeState((short) 6, (short) 23);

			}

			break;

		case 30:

			if (command == okCommand || command == cancelCommand) {

				MainController.changeState((short) 6, (short) 30);

			}

			break;

		case 35:

			if (command == okCommand || command == cancelCommand) {

				MainController.changeState((short) 6, (short) 35);

			}

			break;

		case 44:

			// Primary and secondary are ignored here, so only ok or back leave state 44.
			if (command != okCommand && command != cancelCommand) {

				break;

			}

			// initialized selects the target. When true the flow returns to 37, otherwise to 6.
			// Cases 48 and 54 use the same test.
			if (MainController.initialized)
				MainController.changeState((short) 37, (short) 44);
			else
				MainController.changeState((short) 6, (short) 44);

			break;

		case 48:
			
			// Only primary continues to 49. Both back choices reuse the initialized test for 37 or
			// 6.
			if (command == primaryCommand) {
           
				MainController.changeState((short) 49, (short) 48);
				
			} else if (command == secondaryCommand || command == cancelCommand) {

				if (MainController.initialized) {
					
					MainController.changeState((short) 37, (short) 48);
					
				} else {
					
					MainController.changeState((short) 6, (short) 48);
					
				}
			}
			
			break;

		case 54:
			
			if (command == okCommand || command == cancelCommand) {
				
				if (MainController.initialized) {
					
					MainController.changeState((short) 37, (short) 54);
					
				} else {
					
					MainController.changeState((short) 6, (short) 54);
					
				}
				
			}

			break;

		case 57:

			if (command == primaryCommand) {

				// The flag is set before the move to 39. Case 196 reaches 39 the same way but
				// clears the flag first.
				MainController.initialized = true;

				MainController.changeState((short) 39, (short) 57);

			} else if (command == secondaryCommand || command == cancelCommand) {

				MainController.changeState((short) 37, (short) 57);

			}

			break;

		case 64:

			if (command == cancelCommand || command == okCommand) {

				// A save from the game menu goes back to it (66); the save before quitting goes to 6.
				if (c.quitAfterSave == 0)
					MainController.changeState((short) 66, (short) 64);
				else
					MainController.changeState((short) 6, (short) 64);

			}

			break;

		case 69:
			
			// Any non-back command enters this block, but only primary acts. An ok press reaches
			// the break with no state change.
			if (command != cancelCommand && command != secondaryCommand) {
				
				if (command == primaryCommand) {
					
					// For resume states 324 or 327, message 2 is sent to the peer with no payload
					// before moving to 623. Those are the same two states that case 371 and
					// returnToGameAfterDelay choose from the turn.
					if (MainController.resumeState == 324 || MainController.resumeState == 327) {
						
						MainController.gameSession.sendMessage((byte) 2, null);	
					
					    MainController.changeState((short) 623, (short) 69);
						
					} else {
						// Resume state 25 releases the session without checking for changes.
						if (MainController.resumeState == 25) {
							
							c.releaseGameSession(false);
							
							System.gc();
							
							MainController.changeState((short) 6, (short) 69);
							
						} else {
							
							// A changed session goes to 70, which is the state showSaveConfirm
							// passes as the one it leaves. An unchanged session is released, a
							// collection is requested, and the flow returns to 6.
							if (c.getGameSession().hasChanged()) {
								
								MainController.changeState((short) 70, (short) 69);
								
							} else {
								
								c.releaseGameSession(false);
								
								System.gc();
								
								MainController.changeState((short) 6, (short) 69);
							
							}
						}
					}
				}
				
				break;
				
			} else if ( MainController.backState == 66 ) {
			  
				MainController.changeState((short) 66, (short) 69);
				
			} else {
			
				// The canvas is made current before the state change, so the resumed state starts
				// with the game screen showing.
				display.setCurrent(c.getCanvas());
				
				MainController.changeState(MainController.resumeState, (short) 69);
			
			}

			break;

		case 71:

			// This prompt gives each command its own target. Back goes to 66, primary to 61 and
			// secondary to 6.
			if (command == cancelCommand) {

				MainController.changeState((short) 66, (short) 71);

			} else if (command == primaryCommand) {

				MainController.changeState((short) 61, (short) 71);

			} else if (command == secondaryCommand) {

				MainController.changeState((short) 6, (short) 71);

			}

			break;
			
		case 105:

			if (command == cancelCommand || command == secondaryCommand) {
				
				MainController.changeState((short) 99, (short) 105);

			} else if (command == primaryCommand) {
				
				// The photo is removed only on primary, and both branches return to 99.
				c.getGameSession().removePhoto();
				
				MainController.changeState((short) 99, (short) 105);
			}

			break;

		case 112:

			if (command == okCommand || command == cancelCommand) {

				MainController.changeState((short) 76, (short) 112);

			}

			break;

		case 114:

			if (command == cancelCommand || command == secondaryCommand) {

				MainController.changeState((short) 109, (short) 114);

			} else if (command == primaryCommand) {

				// The comparison is strict. A score of 120 against a stored 100 preloads the
				// stored name and goes to 184, while 100 against 100 goes to 6.
				if (c.getGameSession().getScore() > HighScoreStore.score ) {
					
					PhotoGuessForm.nameField.setString(HighScoreStore.playerName);
					
					MainController.changeState((short) 184, (short) 114);
				}
				
				else {
				    
					MainController.changeState((short) 6, (short) 114);
				}
				
			}

			break;

		case 116:

			if (command == primaryCommand) {

				MainController.changeState((short) 78, (short) 116);

			}else if (command == secondaryCommand) {

				PhotoGuessForm.phoneField.setString("");
				
				PhotoGuessForm.subjectField.setString("");
				
				PhotoGuessForm.messageField.setString("");

				MainController.changeState((short) 172, (short) 116);

			} else if (command == cancelCommand) {

				MainController.changeState((short) 76, (short) 116);
			
			}

			break;

		case 134:

			if (command == cancelCommand || command == okCommand) {

				MainController.changeState((short) 65, (short) 134);

			}

			break;
					
		case 143:

			if (command == cancelCommand || command == secondaryCommand) {

				MainController.changeState((short) 117, (short) 143);

			} else if (command == primaryCommand) {

				MainController.changeState((short) 144, (short) 143);
				
			}

			break;

		case 153:

			// Example with a level-0 board of 5 columns and 3 rows: 5*3/2 gives 7 by integer
			// division. Six photos lead to 157, where showNotEnoughPhotosPrompt takes over; seven
			// or more lead to 154.
			if (command == cancelCommand || command == secondaryCommand) {

				// fewer photos than half of the level-0 board's tiles
				if (c.getGameSession().getPhotos().size() < GameConstants.levelTable[0][GameConstants.levelColumns] * GameConstants.levelTable[0][GameConstants.levelRows] / 2)
					MainController.changeState((short) 157, (short) 153);
				else
					MainController.changeState((short) 154, (short) 153);

			} else if (command == primaryCommand) {

				// The folder is set to the added photo's folder before the state change, so state
				// 101 lists that folder again.
				c.getGameSession().setFolderFromConnection();

				MainController.changeState((short) 101, (short) 153);
				
			}

			break;

		case 158:

			if (command == cancelCommand || command == secondaryCommand) {

				MainController.changeState((short) 154, (short) 158);

			} else if (command == primaryCommand) {

				// Primary points the session at GameConstants.picturesDir before going to 101.
				// Back or secondary go to 154, the same state case 153 uses when enough photos
				// exist.
				c.getGameSession().setFolder(GameConstants.picturesDir);

				MainController.changeState((short) 101, (short) 158);
				
			}

			break;

		case 163:

			if (command == cancelCommand || command == okCommand) {

				// The state returns to whatever backState holds. The caller must set it before
				// showing this notice.
				MainController.changeState(MainController.backState, (short) 163);

			}

			break;

		case 165:

			// This case answers showDeleteSetPrompt. Back leaves for 26 and primary proceeds to
			// 166.
			if (command == cancelCommand || command == secondaryCommand) {

				MainController.changeState((short) 26, (short) 165);

			}else if (command == primaryCommand) {

				MainController.changeState((short) 166, (short) 165);

			}

			break;

		case 169:

			if (command == primaryCommand) {

				MainController.changeState((short) 85, (short) 169);

			}else if (command == secondaryCommand) {

				// Secondary empties the phone, subject and message fields before moving to 174.
				// Case 116 does the same before 172.
				PhotoGuessForm.phoneField.setString("");
				
				PhotoGuessForm.subjectField.setString("");
				
				PhotoGuessForm.messageField.setString("");

				MainController.changeState((short) 174, (short) 169);

			} else if (command == cancelCommand) {

				MainController.changeState((short) 83, (short) 169);
			
			}

			break;
			
		case 171:

			if (command == primaryCommand) {

				MainController.changeState((short) 92, (short) 171);

			}else if (command == secondaryCommand || command == cancelCommand) {

				MainController.changeState((short) 176, (short) 171);

			} 

			break;

		case 173:

			if (command == okCommand || command == cancelCommand) {

				MainController.changeState((short) 37, (short) 173);

			}

			break;

		case 175:

			if (command == okCommand || command == cancelCommand) {

				MainController.changeState((short) 247, (short) 175);

			}

			break;

		case 177:

			if (command == okCommand || command == cancelCommand) {

				MainController.changeState((short) 127, (short) 177);

			}

			break;

		case 179:

			if (command == okCommand || command == cancelCommand) {

				MainController.changeState((short) 6, (short) 179);

			}

			break;

		case 181:

			if (command == okCommand || command == cancelCommand) {

				MainController.changeState((short) 247, (short) 181);

			}

			break;

		case 183:

			if (command == okCommand || command == cancelCommand) {

				MainController.changeState((short) 127, (short) 183);

			}

			break;

		case 190:

			if (command == okCommand || command == cancelCommand) {

				MainController.changeState((short) 83, (short) 190);

			}

			break;

		case 192:

			if (command == okCommand || command == cancelCommand) {

				MainController.changeState((short) 90, (short) 192);

			}

			break;

		case 193:

			if (command == okCommand || command == cancelCommand) {

				MainController.changeState((short) 109, (short) 193);

			}

			break;

		case 194:

			if (command == okCommand || command == cancelCommand) {

				MainController.changeState((short) 127, (short) 194);

			}

			break;

		case 196:

			if (command == primaryCommand) {

				// Mirror of case 57: primary clears initialized and goes to 39, and either back
				// command returns to 6.
				MainController.initialized = false;

				MainController.changeState((short) 39, (short) 196);

			} else if (command == secondaryCommand || command == cancelCommand) {

				MainController.changeState((short) 6, (short) 196);

			}

			break;

		case 198:

			if (command == cancelCommand || command == okCommand) {

				MainController.changeState((short) 95, (short) 198);

			}

			break;

		case 207:

			if (command == cancelCommand || command == secondaryCommand) {

				MainController.changeState((short) 117, (short) 207);

			} else if (command == primaryCommand) {

				MainController.changeState((short) 145, (short) 207);

			}

			break;

		case 214:

			if (command == cancelCommand || command == secondaryCommand) {

				MainController.changeState((short) 117, (short) 214);

			} else if (command == primaryCommand) {

				MainController.changeState((short) 148, (short) 214);

			}

			break;
			
		case 216:
			
			if (command == secondaryCommand) {
				
				// Walks forward through strayFiles. With 3 files and index 1, the check 2 <= 2
				// advances to index 2 and shows state 215 again. At index 2 it resets index to 0
				// and goes to 65. Only the two prompt commands are handled in this case.
				if (index+1 <= c.screenshots.strayFiles.size()-1) {
					
					++index;
					
					MainController.changeState((short) 215, (short) 216);
					
				} else {
					
					index = 0;
					
					MainController.changeState((short) 65, (short) 216);
					
				} 
			}
			
			if (command == primaryCommand) {
				
				// The file at the current index is deleted first, then the same advance-or-finish
				// step as secondary is applied.
				c.screenshots.deleteScreenshot( (String) c.screenshots.strayFiles.elementAt(index));
				
				if (index+1 <= c.screenshots.strayFiles.size()-1) {
					
					++index;
					
					MainController.changeState((short) 215, (short) 216);
					
				} else {
					
					index = 0;
					
					MainController.changeState((short) 65, (short) 216);
					
				} 
			}
			
			break;

		case 221:

			if (command == okCommand || command == cancelCommand) {

				MainController.changeState((short) 90, (short) 221);

			}

			break;

		case 224:

			if (command == okCommand || command == cancelCommand) {

				MainController.changeState((short) 127, (short) 224);

			}

			break;

		case 226:

			if (command == okCommand || command == cancelCommand) {

				MainController.changeState((short) 76, (short) 226);

			}

			break;

		case 228:

			if (command == okCommand || command == cancelCommand) {

				MainController.changeState((short) 83, (short) 228);

			}

			break;

		case 230:

			if (command == okCommand || command == cancelCommand) {

				PhotoGuessForm.nameField.setString("");

				MainController.changeState((short) 184, (short) 230);

			}

			break;

		case 232:

			if (command == okCommand || command == cancelCommand) {

				PhotoGuessForm.nameField.setString("");

				MainController.changeState((short) 55, (short) 232);

			}

			break;

		case 234:

			if (command == cancelCommand || command == okCommand) {

				MainController.changeState((short) 95, (short) 234);

			}

			break;

		case 262:

			if (command == okCommand || command == cancelCommand) {

				MainController.changeState((short) 247, (short) 262);

			}

			break;

		case 274:

			if (command == okCommand || command == cancelCommand) {

				MainController.changeState((short) 109, (short) 274);

			}

			break;

		case 282:

			if (command == cancelCommand || command == okCommand) {

				MainController.changeState((short) 283, (short) 282);

			}

			break;

		case 289:

			if (command == cancelCommand || command == okCommand) {

				MainController.changeState((short) 127, (short) 289);

			}

			break;
			
		case 293:

			if (command == primaryCommand) {

				// Primary builds the picture name from the canvas timestamp plus ".jpg". Secondary
				// uses a fixed name. Both then set the current path under the same folder prefix
				// and go to 259.
				GameCanvas.pictureName  = c.getCanvas().buildTimestamp().concat(".jpg");

				c.getGameSession().setCurrentPath("0:/Pictures/" + GameCanvas.pictureName);

				MainController.changeState((short) 259, (short) 293);

			} else if (command == secondaryCommand) {

				GameCanvas.pictureName = "Myphoto.jpg";

				c.getGameSession().setCurrentPath("0:/Pictures/" + GameCanvas.pictureName);

				MainController.changeState((short) 259, (short) 293);

			} else if (command == cancelCommand) {

				MainController.changeState((short) 247, (short) 293);
				
			}

			break;

		case 298:

			if (command == okCommand || command == cancelCommand) {

				MainController.changeState((short) 33, (short) 298);

			}

			break;

		case 302:

			if (command == okCommand || command == cancelCommand) {

				MainController.changeState((short) 33, (short) 302);

			}

			break;

		case 307:

			if (command == okCommand || command == cancelCommand) {

				MainController.changeState((short) 33, (short) 307);

			}

			break;

		case 319:

			if (command == primaryCommand) {

				// Both answers go to 317. Only the inviteAccepted flag records which choice was
				// made.
				c.getGameSession().inviteAccepted = true;

				MainController.changeState((short) 317, (short) 319);

			} else if (command == secondaryCommand || command == cancelCommand) {

				c.getGameSession().inviteAccepted = false;

				MainController.changeState((short) 317, (short) 319);

			}

			break;

		case 343:

			if (command == okCommand || command == cancelCommand) {

				MainController.changeState((short) 6, (short) 343);

			}

			break;

		case 344:

			if (command == okCommand || command == cancelCommand) {

				MainController.changeState((short) 6, (short) 344);

			}

			break;

		case 346:

			if (command == okCommand || command == cancelCommand) {

				MainController.changeState((short) 83, (short) 346);

			}

			break;

		case 349:

			if (command == primaryCommand) {

				MainController.changeState((short) 374, (short) 349);

			} else if (command == secondaryCommand || command == cancelCommand) {

				MainController.changeState((short) 55, (short) 349);

			}

			break;

		case 359:

			if (command == okCommand || command == cancelCommand) {

				MainController.changeState((short) 76, (short) 359);

			}

			break;

		case 363:

			if (command == okCommand || command == cancelCommand) {

				MainController.changeState((short) 6, (short) 363);

			}

			break;

		case 371: {

			// The payload for message 9 is [accepted flag, side assigned to the peer, tiles]. On
			// decline the side is 0.
			Object[] os = new Object[3];

			// The array is filled before sending message 9. On accept, slot 0 stays true.
			os[0] = new Boolean(true);

			if (command == primaryCommand) {

				c.getGameSession().initBoard();

				c.getGameSession().currentTask = new SelectionCommand(c);
				c.getGameSession().currentTask.setTitle(c.getGameSession().peerName);

				// The turn is picked from a clock-seeded Random. Math.abs(nextInt()) % 2 equal to
				// 0 gives turn 1, otherwise turn 2. For example, nextInt 7 gives 7 % 2 = 1, so
				// turn 2.
				os[0] = new Boolean(true);

				// randomly pick which side starts
				c.getGameSession().setTurn(Math.abs(new Random(System.currentTimeMillis()).nextInt()) % 2 == 0 ? (byte) 1 : (byte) 2);

				// The peer is sent the opposite side from the local turn. A local turn of 2 sends
				// 1, and a local turn of 1 sends 2.
				os[1] = new Byte(c.getGameSession().getTurn() == 1 ? (byte) 2 : (byte) 1);

				os[2] = c.getGameSession().tiles;

				c.getGameSession().sendMessage((byte) 9, os);

				MainController.changeState((short) 320, (short) 371);

			} else if (command == secondaryCommand || command == cancelCommand) {

				os[0] = new Boolean(false);

				os[1] = new Byte((byte) 0);

				os[2] = c.getGameSession().tiles;

				c.getGameSession().sendMessage((byte) 9, os);

				// On decline, the local turn chooses the play state: turn 1 goes to 324, any other
				// value to 327.
				if (c.getGameSession().getTurn() == 1)
					MainController.changeState((short) 324, (short) 371);
				else
					MainController.changeState((short) 327, (short) 371);

				// After the state change, the canvas is made current and the board is set to
				// TileBoard.stateIdle.
				display.setCurrent(c.getCanvas());

				c.getGameSession().setState(TileBoard.stateIdle);

			}

			break;
		}

		case 373:

			if (command == cancelCommand || command == okCommand) {

				MainController.changeState((short) 26, (short) 373);

			}

			break;

		case 377:

			if (command == okCommand || command == cancelCommand) {

				PhotoGuessForm.nameField.setString("");

				// The name field is cleared, then the flow returns to backState, which the
				// caller must have set.
				MainController.changeState(MainController.backState, (short) 377);

			}

			break;
			
		default:

			break;
		}
	
	} catch(Exception ex) {
		
	}

 }
	
	/**
	 * Enters 16, whose case quits the MIDlet on primary and returns to 6 on back or secondary.
	 */
	public void showExitPrompt() {
        
		try { 
			
	        com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, MainController.quitIcon);
	        setTitle(LocalizedStrings.getString(8));
	        setString(LocalizedStrings.getString(10));
	        clearCommands();
	        
	        addCommand(primaryCommand);
	        addCommand(secondaryCommand);
	        display.setCurrent(this);
	        
	        MainController.changeState((short) 16, (short) 15);
	        
		} catch (Exception ex) {
	        
		}
    }

     
     /**
      * Entered from state 70, which case 69 chooses when the session has changed. Case 71 then
      * decides among 66, 61 and 6.
      */
     public void showSaveConfirm() {
    	 
         com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, MainController.saveIcon);
         
         setTitle( LocalizedStrings.getString(93) );
         
         setString(LocalizedStrings.getString(184));
         
         clearCommands();
         addCommand(primaryCommand);
         addCommand(secondaryCommand);
         
         c.getDisplay().setCurrent(this);

         MainController.changeState((short) 71, (short) 70);
         
     }
     
     
     /**
      * Notice handled by case 224, which returns to 127 on ok or back.
      */
     public void showScreenshotSavedNotice() {
    	 
         com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, MainController.saveIcon);
         
         setTitle(LocalizedStrings.getString(93));
         
         setString(LocalizedStrings.getString(96));
         
         clearCommands();
         addCommand(okCommand);
         
         c.getDisplay().setCurrent(this);
         
         MainController.changeState((short) 224, (short) 222);
         
     }
     
     /**
      * The state moves to 289, whose case returns to 127.
      */
     public void showMmsTooLargeNotice() {
    	 
    	 com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, MainController.guessIcon);
    	 
         setTitle(LocalizedStrings.getString(117));
         
         setString(LocalizedStrings.getString(119));
         
         clearCommands();
         
         addCommand(okCommand);
         
         c.getDisplay().setCurrent(this);
         
         MainController.changeState((short) 289, (short) 288);
         
     }
     
     /**
      * Case 64 reads quitAfterSave to pick between 66 and 6.
      */
     public void showGameSavedNotice() {
    	 
    	 try {
    	     
    		 com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, MainController.saveIcon);
             
    		 setTitle(LocalizedStrings.getString(93));
             
    		 setString(LocalizedStrings.getString(185));
             
    		 clearCommands();
             addCommand(okCommand);
             
             c.getDisplay().setCurrent(this);
             
             MainController.changeState((short) 64, (short) 63);
           
    	 } catch (Exception ex) {
    		 
    	 }
     }
     
     /**
      * Case 23 returns to 6 on ok or back.
      */
     public void showNoSavedGameNotice() {
    	 
    	 try {
	         com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, MainController.continueIcon);
	         
	         setTitle(LocalizedStrings.getString(1));
	         
	         setString(LocalizedStrings.getString(179));
	             
	         clearCommands();
	         addCommand(okCommand);
	         
	         c.getDisplay().setCurrent(this);
	         
	         MainController.changeState((short) 23, (short) 19);
	         
    	 } catch(Exception ex) {
    	     
    	 }
     }
     
     
     /**
      * Case 134 returns to 65.
      */
     public void showNoScreenshotsNotice() {
    	 
    	 try {
    		 
	         com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, MainController.showFriendIcon);
	         
	         setTitle(LocalizedStrings.getString(117));
	        
	         setString(LocalizedStrings.getString(148));
	         
	         clearCommands();
	         addCommand(okCommand);
	         
	         c.getDisplay().setCurrent(this);
	         
	         MainController.changeState((short) 134, (short) 133);
	         
    	 } catch(Exception ex) {
    	 
    		 
    	 }
    	     	 
     }

     /**
      * Enters 69, where the resume, back and session-change logic of commandAction runs.
      */
     public void showQuitPrompt() {
    	 
    	 try { 
    	     	 
	         setTitle(LocalizedStrings.getString(8));
	         
	         com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, MainController.quitIcon);
	         
	         setString(LocalizedStrings.getString(11));
	         
	         clearCommands();
	         addCommand(primaryCommand);
	         addCommand(secondaryCommand);
	         
	         c.getDisplay().setCurrent(this);
	         
	         MainController.changeState((short) 69, (short) 68);
	         
    	 } catch(Exception ex) {
    	    
	     
    	 }
     }

	 /**
	  * Removes only the labelled commands and keeps cancelCommand. Each show method calls this
	  * before adding its own commands, so commands do not pile up across dialogs.
	  */
	 private void clearCommands() {
		 
         removeCommand(primaryCommand);
         removeCommand(secondaryCommand);
         removeCommand(secondaryCommand);
         removeCommand(okCommand);
         
     }
     
     /**
      * Case 105 removes the photo on primary, and either choice returns to 99.
      */
     public void showDeletePhotoPrompt() {
    	 
         com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, MainController.guessIcon);
        
         setTitle(LocalizedStrings.getString(94));
        
         setString(LocalizedStrings.getString(99));
         
         clearCommands();
         
         addCommand(primaryCommand);
         
         addCommand(secondaryCommand);
         
         c.getDisplay().setCurrent(this);
         
         MainController.changeState((short) 105, (short) 104);
     }
     
     /**
      * Case 153 reopens the photo folder on primary, or checks the photo count on back.
      */
     public void showPhotoAddedPrompt() {
    	 
         com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, MainController.guessIcon);
        
         setTitle(LocalizedStrings.getString(52));
        
         setString(LocalizedStrings.getString(57));
         
         clearCommands();
         
         addCommand(primaryCommand);
         
         addCommand(secondaryCommand);
         
         c.getDisplay().setCurrent(this);
         
         MainController.changeState((short) 153, (short) 152);
     }
     
     /**
      * The title is the current set name from the session. Case 158 follows.
      */
     public void showNotEnoughPhotosPrompt() {
    	 
         com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, MainController.guessIcon);
        
         setTitle(c.getGameSession().getSetName());
        
         setString(LocalizedStrings.getString(153));
         
         clearCommands();
         
         addCommand(primaryCommand);
         
         addCommand(secondaryCommand);
         
         c.getDisplay().setCurrent(this);
         
         MainController.changeState((short) 158, (short) 157);
         
     }
     
     /**
      * Case 163 returns to MainController.backState, which the caller must set before this notice
      * appears.
      */
     public void showTooFewReadablePhotosNotice() {
    	 
         com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, MainController.guessIcon);
        
         setTitle(c.getGameSession().getSetName());
        
         setString(LocalizedStrings.getString(62));
         
         clearCommands();
         
         addCommand(okCommand);
         
         c.getDisplay().setCurrent(this);
         
         MainController.changeState((short) 163, (short) 162);
     }
     
     /**
      * Uses the set name as title and enters 165.
      */
     public void showDeleteSetPrompt() {
    	 
         com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, MainController.guessIcon);
        
         setTitle(c.getGameSession().getSetName());
        
         setString(LocalizedStrings.getString( 99));
         
         clearCommands();
         
         addCommand(primaryCommand);
         
         addCommand(secondaryCommand);
         
         c.getDisplay().setCurrent(this);
         
         MainController.changeState((short) 165, (short) 164);
     }
     
     /**
      * Case 198 returns to 95, as case 234 does for showSetNameRequiredNotice.
      */
     public void showDuplicateSetNameNotice() {
    	 
         com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, MainController.guessIcon);
        
         setTitle(LocalizedStrings.getString(117));
        
         setString(LocalizedStrings.getString(154));
         
         clearCommands();
         
         addCommand(okCommand);
         
         c.getDisplay().setCurrent(this);
         
         MainController.changeState((short) 198, (short) 197);
     }
     
     public void showSetNameRequiredNotice() {
    	 
         com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, MainController.guessIcon);
        
         setTitle(LocalizedStrings.getString(117));
        
         setString(LocalizedStrings.getString(155));
         
         clearCommands();
         
         addCommand(okCommand);
         
         c.getDisplay().setCurrent(this);
         
         MainController.changeState((short) 234, (short) 233);
     }

     /**
      * Status -6 from StateThread selects string 165, and any other status selects 163. The state
      * is changed before the alert is made current.
      */
     public void showJoinErrorNotice() {
         clearCommands();
         addCommand(okCommand);
         com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this,
                 MainController.multiPlayerIcon);
         setTitle(LocalizedStrings.getString(146));
         if (StateThread.getStatus() == -6)
            setString(LocalizedStrings.getString(165));
         else
            setString(LocalizedStrings.getString(163));
         
         MainController.changeState((short) 302, (short) 301);
        
         display.setCurrent(this);
     }

     public void showHostErrorNotice() {
         // The failed server is dropped and a collection requested before the alert is built,
         // which frees memory for the dialog itself.
         MainController.bluetoothServer = null;
         System.gc();
         clearCommands();
         addCommand(okCommand);
         com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this,
                 MainController.multiPlayerIcon);
         setTitle(LocalizedStrings.getString(146));
         // Same message choice as showJoinErrorNotice, keyed on status -20. Case 307 then returns
         // to 33.
         if (StateThread.getStatus() == -20)
            setString(LocalizedStrings.getString(165));
         else
            setString(LocalizedStrings.getString(163));
        
         MainController.changeState((short) 307, (short) 306);
        
         display.setCurrent(this);
     }

     /**
      * Case 298 returns to 33 on ok or back.
      */
     public void showNoPlayerFoundNotice() {
         clearCommands();
         addCommand(okCommand);
         com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this,
                 MainController.multiPlayerIcon);
         setTitle(LocalizedStrings.getString(146));
         setString(LocalizedStrings.getString(139));
         
         MainController.changeState((short) 298, (short) 297);
        
         display.setCurrent(this);
     }

     /**
      * The session is shut down and the static reference cleared before the notice is built. No
      * labelled command is added, so only the back command remains, and commandAction has no case
      * for 315. The dialog leaves state 315 through closeIfDelayPassed.
      */
     public void showPeerDeclinedNotice() {
    	 
    	 c.getGameSession().shutdown();
    	 
    	 MainController.gameSession = null;
         
    	 System.gc();
         
    	 clearCommands();
        
    	 com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, MainController.multiPlayerIcon);
    	 setTitle(LocalizedStrings.getString(0));
    	 
         setString(LocalizedStrings.getString(125)); 

         MainController.changeState((short) 315, (short) 313);
        
         display.setCurrent(this);
     }

     /**
      * Does nothing until elapsedMillis exceeds 2000, so it has to be called repeatedly. A call at
      * 1500 changes nothing, while one at 2001 moves 315 to 623.
      */
     public void closeIfDelayPassed() {
    	 if (MainController.elapsedMillis() > 2000L) {
    		 MainController.changeState((short) 623, (short) 315);
    	 }
     }
     
     /**
      * Shows no labelled command and enters 316. closeAfterPause moves it on to 320.
      */
     public void showPeerAcceptedNotice() {

    	 clearCommands();
         com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, MainController.multiPlayerIcon);
         setTitle(LocalizedStrings.getString(0));
         setString(LocalizedStrings.getString(124));
         
         MainController.changeState((short) 316, (short) 314);
        
         display.setCurrent(this);
     }

     /**
      * Same 2000 ms threshold as closeIfDelayPassed, moving from 316 to 320.
      */
     public void closeAfterPause() {
    	 if (MainController.elapsedMillis() > 2000L) {
    		 MainController.changeState((short) 320, (short) 316); 
    	 }
     }

     
     /**
      * The text is read from the session's current task title before releaseGameSession runs. Case
      * 343 returns to 6.
      */
     void showPeerLeftNotice() {
         clearCommands();
         addCommand(okCommand);
         com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this,
                 MainController.guessIcon);
         setTitle(LocalizedStrings.getString(0));
         setString(c.getGameSession().currentTask.getTitle() + " " +  LocalizedStrings.getString(197));
         c.releaseGameSession(false);
         display.setCurrent(this);
         
         MainController.changeState((short) 343, (short) 342);
     }
     
     /**
      * Used for waiting state 320. It shows a text padded with blank lines and has no labelled
      * command.
      */
     public void showConnectionStatus() {
         try {
             // When the worker can be reset, the state moves to 321 at once. The waiting
             // screen below is still shown in both cases, and any exception from the readiness
             // check is ignored.
             if (worker.reset()) {
            	 MainController.changeState((short) 321, (short) 320);
             }
         }
         catch (Exception exception) {
         }
         clearCommands();
         setTitle(LocalizedStrings.getString(0));

        com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, MainController.multiPlayerIcon);
         
         setString("\n\n" + LocalizedStrings.getString(189) + "\n\n");
    
         display.setCurrent(this);
     }

    /**
     * takeResult is read once per call. Any negative value, and any value other than 4 or 5,
     * leaves state 321 unchanged. A result of 4 goes to 322 and 5 goes to 297.
     */
    public void checkGameResult() {
    	  
         byte result = worker.takeResult();
         
         if (result > -1) {
             if (result == 4) {
            	 
            	 MainController.changeState((short) 322, (short) 321);
            	 
             } else if (result == 5) {
            	 
            	 MainController.changeState((short) 297, (short) 321);
             }
         }
    }

    /**
     * The session is released first, and no headline icon is set. Case 344 returns to 6.
     */
    void showConnectionLostNotice() {
    	 
    	  c.releaseGameSession(false);
         
         clearCommands();
         
         addCommand(okCommand);
        
         setTitle(LocalizedStrings.getString(146));
        
         setString(LocalizedStrings.getString(167));
        
         MainController.changeState((short) 344, (short) 333);
         
         display.setCurrent(this);

     }
     
     /**
      * showInfo adds only the ok command, and commandAction has no case for 367. The dialog leaves
      * that state through closeIfDelayPassedSecond after more than 2000 ms.
      */
     public void showRestartAcceptedNotice() {
    	 
    	 showInfo(LocalizedStrings.getString(215), LocalizedStrings.getString(124), MainController.cameraIcon);
    	 
    	 MainController.changeState((short) 367, (short) 366);
      }
     
     /**
      * Same polling pattern as closeIfDelayPassed, moving 367 to 320.
      */
     public void closeIfDelayPassedSecond() {
    	 
    	 if (MainController.elapsedMillis() > 2000L) {
    		 
    		 MainController.changeState((short) 320, (short) 367);
    		 
    	 }
      }
     
     /**
      * After more than 2000 ms, turn 1 resumes at 324 and any other turn at 327. The board is then
      * set idle and the canvas shown.
      */
     public void returnToGameAfterDelay() {
    	 
    	 if (MainController.elapsedMillis() > 2000L) {
    		 
    		 if (c.getGameSession().getTurn() == 1)
    			 MainController.changeState((short) 324, (short) 369);
 			else
 				MainController.changeState((short) 327, (short) 369);
 		
    		 c.getGameSession().setState(TileBoard.stateIdle);
    		 
    		 display.setCurrent(c.getCanvas());
    		 
    	 }
      }
     
     /**
      * Joins two localized strings with a space. Case 373 returns to 26.
      */
     public void showSetLimitNotice() {
    	 
    	 com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, MainController.guessIcon);
         
    	 setTitle(LocalizedStrings.getString(117));
         
    	 setString(LocalizedStrings.getString(47) + " " + LocalizedStrings.getString(221));
         
    	 clearCommands();
         
    	 addCommand(okCommand);
         
         c.getDisplay().setCurrent(this);
         
         MainController.changeState((short) 373, (short) 372);
     }

    
}
