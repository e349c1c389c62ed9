/*
 * Shows the game settings as a multiple-choice list with one checkbox per boolean setting, three
 * normally and a fourth in extended mode, and writes the checkbox states back to the shared
 * Settings. showMenu fills and displays the list and records extendedMode, which saveOptions and
 * handleStatus read later, so showMenu must run before them. Neither command saves directly; both
 * only ask MainController for a state change. saveOptions stores the values and, when the worker
 * reset succeeds, changes state again. handleStatus maps the worker's result code to the next
 * state.
 */
package com.velrerix.photoguess;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import com.velrerix.framework.Settings;
import com.velrerix.framework.utils.LocalizedStrings;

public class OptionsScreen  extends List implements CommandListener {
    private MainController game = null; 
    private GameLoop worker; 
    private Command okCommand, backCommand;
 	Settings options;
    public boolean extendedMode;
    
    public OptionsScreen(MainController game) {
        // The title is null here; showMenu sets the localized title each time the list is shown.
        super(null, List.MULTIPLE);
        this.game = game;
        this.worker = game.getWorker();
        okCommand = new Command("OK", Command.OK, 2);
        backCommand = new Command("", Command.BACK, 2);
        setCommandListener(this);
        options = game.getSettings();
    }

    public void showMenu(boolean extended) {
        try {
        	extendedMode = extended;
            // Clears earlier items so repeated calls don't pile up entries; re-adding the commands
            // below has no effect in MIDP when they are already on the screen.
            deleteAll();
            setTitle(LocalizedStrings.getString(7));
            com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, MainController.settingsIcon);
    		append(LocalizedStrings.getString(13), null);
    		append(LocalizedStrings.getString(12), null);
    		append(LocalizedStrings.getString(14), null);
            if (extended) {
            	append(LocalizedStrings.getString(107), null);
            }
    		// Checkbox i mirrors setting i, so the items must be appended first; index 3 exists
    		// only in extended mode, hence the second guard.
    		setSelectedIndex(0,options.getValue((byte) 0));
    		setSelectedIndex(1,options.getValue((byte) 1));
    		setSelectedIndex(2,options.getValue((byte) 2));
            if (extended) {
            	setSelectedIndex(3,options.getValue((byte) 3));
            }
 	        addCommand(okCommand);
            addCommand(backCommand);
            game.getDisplay().setCurrent(this);
            // Both branches pass 10 as the first argument, the value commandAction compares
            // MainController.state with; only the second argument depends on the mode.
            if (extended) {
            	MainController.changeState((short) 10, (short) 8);
            }
            else {
            	MainController.changeState((short) 10, (short) 9);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    public void saveOptions() {
        try {
        	if (isSelected(0)) {
        		options.setValue((byte) 0, (byte) 1);
            } else {
        		options.setValue((byte) 0, (byte) 0);
            }
        	if (isSelected(1)) {
        		options.setValue((byte) 1, (byte) 1);
        	} else {
        		options.setValue((byte) 1, (byte) 0);
        	}
          	if (isSelected(2)) {
        		options.setValue((byte) 2, (byte) 1);
        	} else {
        		options.setValue((byte) 2, (byte) 0);
        	}
        	if (extendedMode) {
              	if (isSelected(3)) {
            		options.setValue((byte) 3, (byte) 1);
            	} else {
            		options.setValue((byte) 3, (byte) 0);
            	}
        	} else {
        		// Without the fourth checkbox, setting 3 is rewritten with its own current value
        		// (true stays 1), so all four settings are stored on every save.
        		if (options.getValue((byte) 3)) {
        			options.setValue((byte) 3, (byte) 1);
        		} else {
                	options.setValue((byte) 3, (byte) 0);
        		}
        	}
        	// A state change follows only when worker.reset() returns true; an exception is
        	// swallowed, and any settings written before it stay written.
        	if (worker.reset())
            {
                MainController.changeState((short) 59, (short) 58);
            }
        } catch (Exception ex) {    
        }
    }
     
    public void handleStatus()
    {
        byte status = worker.takeResult();
        // Only codes 4 and 5 lead to a state change; other codes at or above -1, and all codes
        // below -1, are ignored.
        if (status>=-1)
        {
            if (status == 4) {
            	if (extendedMode) {
            		MainController.changeState((short) 6, (short) 59);
            	} else {
            		MainController.changeState((short) 66, (short) 59);
    			}
            } else
            if (status == 5) {
                MainController.changeState((short) 60, (short) 59);
            }
            
        }
    }

    public void commandAction(Command c, Displayable d) {
        // Commands are ignored unless the state is 10; OK and Back both make the same state 58
        // request.
        if ((MainController.state == 10)) {
            if ( (c == okCommand) || (c == backCommand) ) {
                MainController.changeState((short) 58, (short) 10);
            }
        }
    }
}
