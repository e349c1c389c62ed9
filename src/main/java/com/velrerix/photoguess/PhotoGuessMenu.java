/*
 * Builds and runs every menu screen of the game on one implicit List that each show method wipes
 * and refills with localized rows, optional icons and the commands that screen needs. Most show
 * methods end by making the list current and calling MainController.changeState, which sets
 * MainController.state to the value that commandAction switches on. commandAction reads the
 * selected row or its label, stores the row in that screen's remembered index, updates the shared
 * GameSession from game.getGameSession(), and moves the controller to its next state. The static
 * fields of MainController (state, backState, resumeState, the icons, hasMessagePart) are the
 * state that this class shares with the rest of the game.
 */
package com.velrerix.photoguess;

import com.siemens.mp.resource.Resource;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import com.velrerix.framework.utils.LocalizedStrings;

/**
 * One reusable implicit List that every menu screen redraws in place. commandAction tells screens
 * apart only by MainController.state, so each show method must set the state that its case in
 * commandAction expects.
 */
public class PhotoGuessMenu extends List implements CommandListener {
    /**
     * Set once by the constructor; supplies the Display, the GameSession and the game canvas used
     * by every screen.
     */
    private MainController game = null;

    /**
     * Main menu row, restored by showMainMenu and written by case 7 on Select; Back resets it to
     * 0.
     */
    private byte mainIndex = 0;
    /**
     * In-game menu row, restored by showGameMenu and written by case 67.
     */
    private byte startIndex = 0;

    private byte savedIndex = 0;
    /**
     * Written by case 32 and restored by showDifficultyMenu.
     */
    private byte difficultyIndex = 0;
    /**
     * Shared by the folder-browsing cases 151, 258 and 357, each of which writes it and clears it
     * on Back.
     */
    private byte pageIndex = 0;
    /**
     * Restored by showHighScoreMenu and written by case 38.
     */
    private byte typeIndex = 0;
    /**
     * Restored by showSourceMenu and written by case 248.
     */
    private byte photoIndex = 0;
    /**
     * Restored by showBluetoothMenu and written by case 34.
     */
    private byte settingIndex = 0;
    private byte unusedIndex = 0;
    /**
     * Written by case 100.
     */
    private byte photoListIndex = 0;
    /**
     * Restored by showScreenshotMenu and written by case 138.
     */
    private byte helpIndex = 0;
    /**
     * Restored by showExtrasMenu and written by case 110.
     */
    private byte extrasIndex = 0;


    // Menu
    private com.siemens.mp.lcdui.Command cmdOk;
    /**
     * These Siemens commands take the center-key glyph as an extra argument; the plain MIDP
     * commands below take none.
     */
    private com.siemens.mp.lcdui.Command cmdYes;
    private com.siemens.mp.lcdui.Command cmdChangePicture;
    /**
     * The center-key glyph is passed to the cmdOk, cmdYes and cmdChangePicture commands so those
     * labels show it on the device.
     */
    private static final char centerKeyIcon =
            Resource.getCenterKeyIcon(1);
    private Command cmdNo;
    private Command cmdBack;
    private Command cmdDelete;
    private Command cmdAdd;
    private Command cmdEdit;
    private Command cmdPreview;
    private Command cmdHelp;


    /**
     * Creates each Command once so that show methods and clearCommands can add and remove the same
     * instances, and commandAction can compare them with ==.
     */
    public PhotoGuessMenu(MainController game) {
        // A null title and the IMPLICIT type mean that pressing select on a row sends
        // List.SELECT_COMMAND to commandAction.
        super(null, Choice.IMPLICIT);

        try {
            this.game = game;
            // This object is the only listener, so commandAction receives every command from every
            // screen.
            this.setCommandListener(this);
            cmdOk =
                    new com.siemens.mp.lcdui.Command(LocalizedStrings.getString(16),
                                Command.OK, 1, centerKeyIcon);
            cmdYes =
                    new com.siemens.mp.lcdui.Command(LocalizedStrings.getString(34),
                                Command.OK, 1, centerKeyIcon);
            cmdNo =
                    new Command(LocalizedStrings.getString(35), Command.OK,
                                2);
            // Back has an empty label and is placed by its BACK type.
            cmdBack = new Command("", Command.BACK, 2);
            cmdChangePicture =
                    new com.siemens.mp.lcdui.Command(LocalizedStrings.getString(15), Command.SCREEN,
                                1, centerKeyIcon);
            cmdAdd =
                    new Command(LocalizedStrings.getString(52), Command.SCREEN, 2);
            cmdDelete =
                    new Command(LocalizedStrings.getString(94), Command.SCREEN, 1);
            cmdEdit =
                    new Command(LocalizedStrings.getString(61), Command.SCREEN, 2);
            cmdHelp =
                    new Command(LocalizedStrings.getString(5), Command.SCREEN, 2);
            cmdPreview =
                    new Command(LocalizedStrings.getString(107),
                                Command.SCREEN, 1);

            // Added once here. clearCommands never removes it, so it stays on every screen, and a
            // later addCommand with this same instance has no effect under MIDP.
            this.addCommand(cmdBack);
        } catch (Exception e) {
        }
    }

    /**
     * Shows eight fixed rows. Case 7 routes them by label, not by position, so the append order
     * can change without breaking the routing.
     */
    public void showMainMenu() {
        this.deleteAll();
        clearCommands();
        this.setTitle(LocalizedStrings.getString(0));
        setHeadlineIcon(MainController.guessIcon);
        this.append(LocalizedStrings.getString(1), MainController.continueIcon);
        this.append(LocalizedStrings.getString(2), MainController.multiPlayerIcon);
        this.append(LocalizedStrings.getString(3), MainController.singlePlayerIcon);
        this.append(LocalizedStrings.getString(4), MainController.highscoreIcon);
        this.append(LocalizedStrings.getString(7), MainController.settingsIcon);
        this.append(LocalizedStrings.getString(5), MainController.helpIcon);

        this.append(LocalizedStrings.getString(6), MainController.aboutIcon);

        this.append(LocalizedStrings.getString(8), MainController.quitIcon);

        // The saved index must stay below the entry count, eight here, or setSelectedIndex throws.
        this.setSelectedIndex(mainIndex, true);

        // Display menu
        game.getDisplay().setCurrent(this);
        // Sets state 7, which case 7 in commandAction handles. The list is already current at this
        // point.
        MainController.changeState((short) 7, (short) 6);
    }

    /**
     * The number of rows depends on the session. For example, gameType 2 without hasMessagePart
     * gives Continue, Save, Settings and Quit, four rows. Because of this, case 67 matches labels
     * and not indices.
     */
    public void showGameMenu() {
        this.deleteAll();
        clearCommands();
        this.setTitle(LocalizedStrings.getString(0));
        setHeadlineIcon(MainController.guessIcon);

        this.append(LocalizedStrings.getString(1), MainController.continueIcon);
        if(game.getGameSession().gameType==1)
            this.append(LocalizedStrings.getString(215), MainController.restartIcon);
        if (game.getGameSession().gameType==2)
            this.append(LocalizedStrings.getString(76), MainController.saveIcon);
        this.append(LocalizedStrings.getString(7), MainController.settingsIcon);
        if(MainController.hasMessagePart)
            this.append(LocalizedStrings.getString(88),MainController.showFriendIcon);
        this.append(LocalizedStrings.getString(8), MainController.quitIcon);


        // startIndex comes from the last visit. It must be below this visit's row count or
        // setSelectedIndex throws.
        this.setSelectedIndex(startIndex, true);
        // backState is set before the state change, so whatever reacts to the change can already
        // see it.
        MainController.backState=66;

        // Display menu
        MainController.changeState((short) 67, (short) 66);
        game.getDisplay().setCurrent(this);
    }

    /**
     * Fixed rows 0 and 1 come first and saved set names start at index 2. Case 27 relies on this
     * layout: Edit and Delete act only on indices above 1.
     */
    public void showSavedList() {
        try {
            this.deleteAll();
            clearCommands();
            this.setTitle(LocalizedStrings.getString(47));
            setHeadlineIcon(MainController.singlePlayerIcon);

            this.append(LocalizedStrings.getString(48), null);
            this.append(LocalizedStrings.getString(49), null);

            // With no saved names, clearCommands has already removed Delete and Edit, so an empty
            // list offers only the two fixed rows and Back.
            if (!game.getGameSession().setNames.isEmpty()) {
                // Contains some items
                this.addCommand(cmdDelete);
                this.addCommand(cmdEdit);

                // Saved name i ends up at row i + 2, which is why case 27 treats every row above 1
                // as a saved set.
                for (int i = 0; i < game.getGameSession().setNames.size(); i++) {
                    this.append((String)game.getGameSession().setNames.elementAt(i),
                                null);
                }
            }
            // No selection is restored here; the list opens wherever the platform leaves it after
            // deleteAll and the appends.
            MainController.changeState((short) 27, (short) 26);
            game.getDisplay().setCurrent(this);

        } catch (Exception e) {
        }
    }

    /**
     * The second row exists only when ScreenshotManager.lastName equals "Screenshot.jpg". Without
     * it the screen has three rows, so case 138 routes by label.
     */
    public void showScreenshotMenu() {
        this.deleteAll();
        setHeadlineIcon(MainController.showFriendIcon);
        this.setTitle(LocalizedStrings.getString(65));
        clearCommands();

        this.append(LocalizedStrings.getString(89), null);

        if (ScreenshotManager.lastName.equals("Screenshot.jpg"))
            this.append(LocalizedStrings.getString(93), null);

        this.append(LocalizedStrings.getString(94), null);
        this.append(LocalizedStrings.getString(95), null);

        // helpIndex must be below the current row count, which is three or four here.
        this.setSelectedIndex(helpIndex, true);

        // Display menu
        MainController.changeState((short) 138, (short) 137);
        game.getDisplay().setCurrent(this);
    }

    /**
     * cmdBack, cmdYes and cmdNo are left out on purpose. Back stays on every screen.
     */
    private void clearCommands() {
        // Under MIDP, removing a command that is not on the screen does nothing, so every show
        // method can call this whatever the previous screen added.
        this.removeCommand(cmdOk);
        this.removeCommand(cmdChangePicture);
        this.removeCommand(cmdAdd);
        this.removeCommand(cmdDelete);
        this.removeCommand(cmdEdit);
        this.removeCommand(cmdPreview);
        this.removeCommand(cmdHelp);


    }

    /**
     * Delegates to the Siemens static call, which takes this displayable and the image to show in
     * its title area.
     */
    public void setHeadlineIcon(Image img) {
        com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, img);
    }

    /**
     * The three rows map in order to levels 0, 1 and 2 through the label checks in case 32.
     * Calling clearCommands after the appends works because commands and rows are independent.
     */
    public void showDifficultyMenu() {

        this.deleteAll();
        this.setTitle(LocalizedStrings.getString(43));
        setHeadlineIcon(MainController.singlePlayerIcon);
        this.append(LocalizedStrings.getString(44), null);
        this.append(LocalizedStrings.getString(45), null);
        this.append(LocalizedStrings.getString(46), null);

        this.setSelectedIndex(difficultyIndex, true);
        clearCommands();
        // cmdBack is already on the screen, so this call changes nothing.
        this.addCommand(cmdBack);
        // Display menu
        MainController.changeState((short) 32, (short) 31);
        game.getDisplay().setCurrent(this);
    }



    /**
     * Row 0 leads to state 304 and row 1 to 294, both chosen by position in case 34. cmdHelp is
     * the only extra command.
     */
    public void showBluetoothMenu() {
        this.deleteAll();
        this.setTitle(LocalizedStrings.getString(128));
        setHeadlineIcon(MainController.multiPlayerIcon);
        clearCommands();
        this.addCommand(cmdHelp);

        this.append(LocalizedStrings.getString(129), MainController.createIcon);
        this.append(LocalizedStrings.getString(130), MainController.joinIcon);
        this.setSelectedIndex(settingIndex, true);

        // Display menu
        MainController.changeState((short) 34, (short) 33);
        game.getDisplay().setCurrent(this);
    }

    /**
     * No clearCommands or changeState here, so the commands and the state the caller left stay in
     * place. Case 38 is the handler that records typeIndex.
     */
    public void showHighScoreMenu() {

        this.deleteAll();
        this.setTitle(LocalizedStrings.getString(4));
        setHeadlineIcon(MainController.highscoreIcon);

        this.append(LocalizedStrings.getString(144), null);

        // Without hasMessagePart there is one row, and a typeIndex of 1 would then make
        // setSelectedIndex throw.
        if (MainController.hasMessagePart)
            this.append(LocalizedStrings.getString(143), null);

        this.setSelectedIndex(typeIndex, true);

        // Display menu
        game.getDisplay().setCurrent(this);
    }

    /**
     * Also leaves the state unchanged. Case 248 reads these two rows by position: 0 gives a fixed
     * camera path, 1 browses picturesDir.
     */
    public void showSourceMenu() {

        this.deleteAll();
        clearCommands();
        setHeadlineIcon(MainController.sendPhotoIcon);
        this.setTitle(LocalizedStrings.getString(70));
        this.append(LocalizedStrings.getString(73), MainController.cameraIcon);
        this.append(LocalizedStrings.getString(209), MainController.filesystemIcon);

        this.setSelectedIndex(photoIndex, true);

        // Display menu
        game.getDisplay().setCurrent(this);

    }



    /**
     * The first row is optional while Quit is always present, so case 110 routes by label.
     */
    public void showExtrasMenu() {
        this.deleteAll();
        clearCommands();
        this.setTitle(LocalizedStrings.getString(65));
        setHeadlineIcon(MainController.guessIcon);

        if (MainController.hasMessagePart) {
            this.append(LocalizedStrings.getString(70), MainController.sendPhotoIcon);
        }

        this.append(LocalizedStrings.getString(8),MainController.quitIcon);


        this.setSelectedIndex(extrasIndex, true);

        // Display menu
        MainController.changeState((short) 110, (short) 109);
        game.getDisplay().setCurrent(this);

    }



    /**
     * Dispatches on MainController.state rather than on the displayable, since every screen is
     * this same list. Any exception is swallowed at the end, so a failing case stops where it
     * threw; it keeps any changeState or session update that already ran.
     */
    public void commandAction(Command command, Displayable displayable) {
        int index = -1;
        String prompt = null;

        try {
            // States at or below -38 are ignored entirely, and no remembered index is touched.
            if (MainController.state <= -38)
                return;


            // On an empty list this is -1. The cases that then call getString(-1) throw into the
            // final catch, so their Back commands do nothing either.
            index = this.getSelectedIndex();

            switch (MainController.state) {
                case 7:
                    // Leaving the main menu resets most remembered rows so sub-screens open at the
                    // top. mainIndex, startIndex, savedIndex and difficultyIndex are kept.
                    pageIndex = 0;
                    typeIndex = 0;
                    photoIndex = 0;
                    settingIndex = 0;
                    unusedIndex = 0;
                    photoListIndex = 0;
                    helpIndex = 0;
                    extrasIndex = 0;

                    // The label is read before the command is checked, so it is also read for
                    // Back.
                    prompt = this.getString(this.getSelectedIndex());

                    if (command == List.SELECT_COMMAND) {
                        mainIndex = (byte) this.getSelectedIndex();

                        // This matches by label, so two entries with the same localized text would
                        // both take the first branch.
                        if (LocalizedStrings.getString(1).equals(prompt)) {
                            MainController.changeState((short) 17, (short) 7);
                        } else if (LocalizedStrings.getString(2).equals(prompt)) {
                            MainController.changeState((short) 33, (short) 7);
                        } else if (LocalizedStrings.getString(3).equals(prompt)) {
                            MainController.changeState((short) 28, (short) 7);
                        } else if (LocalizedStrings.getString(4).equals(prompt)) {
                            MainController.changeState((short) 29, (short) 7);
                        } else if (LocalizedStrings.getString(7).equals(prompt)) {
                            MainController.changeState((short) 8, (short) 7);
                        } else if (LocalizedStrings.getString(5).equals(prompt)) {
                            MainController.changeState((short) 11, (short) 7);
                        } else if (LocalizedStrings.getString(6).equals(prompt)) {
                            MainController.changeState((short) 13, (short) 7);
                        } else if (LocalizedStrings.getString(8).equals(prompt)) {
                            MainController.changeState((short) 15, (short) 7);
                        }

                    } else if (command == cmdBack) {
                        mainIndex = (byte) 0;
                        // Back is handled like the Quit row, state 15, except that it also resets
                        // mainIndex to 0.
                        MainController.changeState((short) 15, (short) 7);
                    }

                    break;
                case 10:
                    // Either command moves to state 6; the selected row is not read.
                    if(command==cmdOk||command==cmdBack)
                      MainController.changeState((short) 6, (short) 10);
                    break;
                case 27:
                    // Recorded for every command, then reset to 0 by Back, Edit and Delete.
                    savedIndex = (byte) this.getSelectedIndex();
                    if (command == cmdBack) {
                        savedIndex = 0;
                        MainController.changeState((short) 31, (short) 27);
                    } else if (command == List.SELECT_COMMAND) {
                        if (this.getSelectedIndex() == 0) {
                            // Row 0 is gated by a cap: with 15 or more saved sets it goes to state
                            // 372, otherwise to 95. For example, 14 sets goes to 95 and 15 sets
                            // goes to 372.
                            if (game.getGameSession().getSavedSets().size() >= 15)
                                MainController.changeState((short) 372, (short) 27);
                            else
                                MainController.changeState((short) 95, (short) 27);
                        } else if (this.getSelectedIndex() == 1) {
                            // Row 1 uses its own label as the set name and always plays in
                            // modeEasy.
                            game.getGameSession().setSetName(this.getString(this.getSelectedIndex()));
                            game.getGameSession().setSetType(GameConstants.modeEasy);
                            MainController.changeState((short) 20, (short) 27);
                        } else {
                            String temp1 = this.getString(this.getSelectedIndex());
                            game.getGameSession().setSetName(this.getString(this.getSelectedIndex()));
                            // A saved set must pass hasEnoughImages before it is played in
                            // modeHard. Otherwise backState 26 is set and state 162 follows.
                            if (!game.getGameSession().hasEnoughImages()) {
                                MainController.backState = 26;
                                MainController.changeState((short) 162, (short) 27);
                            } else {
                                game.getGameSession().setSetType(GameConstants.modeHard);
                                MainController.changeState((short) 20, (short) 27);
                            }
                        }
                    } else if (command == cmdEdit) {
                        savedIndex = (byte) 0;
                        if (this.getSelectedIndex() > 1) {
                            // Can't remove these
                            game.getGameSession().setSetName(this.
                                    getString(this
                                            .getSelectedIndex()));

                            // The set name is stored before the state change, so the state that
                            // follows can read the chosen set.
                            MainController.changeState((short) 199, (short) 27);
                        }
                    } else if (command == cmdDelete) {
                        savedIndex = (byte) 0;
                        if (this.getSelectedIndex() > 1) {
                            // Can't create a new game
                            // from these
                            game.getGameSession().
                                    setSetName(this.getString(this.getSelectedIndex()));
                            MainController.changeState((short) 164, (short) 27);
                        }
                    }
                    break;
                case 32:
                    // For example, selecting the label of string 45 sets level 1. The next state
                    // is 26 if at least one saved set exists and 159 if none do.
                    difficultyIndex = (byte) this.getSelectedIndex();
                    prompt = this.getString(this.getSelectedIndex());

                    if (command == List.SELECT_COMMAND) {
                        if (LocalizedStrings.getString(44).equals(prompt)) {
                            game.getGameSession().setLevel((byte) 0);
                        } else if (LocalizedStrings.getString(45).equals(
                                prompt)) {
                            game.getGameSession().setLevel((byte) 1);
                        } else if (LocalizedStrings.getString(46).equals(
                                prompt)) {
                            game.getGameSession().setLevel((byte) 2);
                        }

                        if ((game.getGameSession().getSavedSets()).size() > 0) {
                            MainController.changeState((short) 26, (short) 32);
                        } else {
                            MainController.changeState((short) 159, (short) 32);
                        }
                    } else if (command == cmdBack) {
                        difficultyIndex = 0;
                        MainController.changeState((short) 6, (short) 32);
                    }
                    break;
                case 34:
                    // Uses the index read once at the top instead of asking the list again.
                    settingIndex = (byte) index;
                    if (command == List.SELECT_COMMAND) {
                        switch (index) {
                            case 0:
                                MainController.changeState((short) 304, (short) 34);
                                break;
                            case 1:
                                MainController.changeState((short) 294, (short) 34);
                                break;
                        }
                    } else if (command == cmdBack) {
                        MainController.changeState((short) 6, (short) 34);
                        // Here the index is reset after the state change; the other cases reset it
                        // before.
                        settingIndex = (byte) 0;
                    } else if (command == cmdHelp) {
                        MainController.changeState((short) 360, (short) 34);
                    }
                    break;
                case 38:
                    typeIndex = (byte) this.getSelectedIndex();

                    if (command == List.SELECT_COMMAND) {
                        switch (this.getSelectedIndex()) {
                            case 0:
                                MainController.changeState((short) 56, (short) 38);
                                break;
                            case 1:
                                // Row 1 uses a fixed resource path as the current photo before
                                // moving to state 74.
                                game.getGameSession().setCurrentPath("/res/splash.png");
                                MainController.changeState((short) 74, (short) 38);
                                break;

                        }
                    }  else if (command == cmdBack) {
                        typeIndex = 0;
                        MainController.changeState((short) 55, (short) 38);
                    }
                    break;
                case 67:

                    startIndex = (byte) this.getSelectedIndex();

                    prompt = this.getString(this.getSelectedIndex());

                    // Back and the Continue row both put the canvas back on screen before
                    // restoring resumeState.
                    if (command == cmdBack) {
                        startIndex=0;
                        game.getDisplay().setCurrent(game.getCanvas());
                        MainController.changeState(MainController.resumeState, (short) 67);
                    } else if (command == List.SELECT_COMMAND) {
                        if (prompt.equals(LocalizedStrings.getString(1))) {
                            game.getDisplay().setCurrent(game.getCanvas());
                            MainController.changeState(MainController.resumeState, (short) 67);
                        } else if (prompt.equals(LocalizedStrings.getString(215))) {
                            // Restart with a complete session just resumes. An incomplete session
                            // goes to state 338 instead.
                            if(game.getGameSession().isComplete())
                            {
                                game.getDisplay().setCurrent(game.getCanvas());
                                MainController.changeState(MainController.resumeState, (short) 67);
                             }
                            else
                                MainController.changeState((short) 338, (short) 67);
                        }
                        else if (prompt.equals(LocalizedStrings.getString(76))) {
                            MainController.changeState((short) 61, (short) 67);
                        } else if (prompt.equals(LocalizedStrings.getString(7))) {
                            MainController.changeState((short) 9, (short) 67);
                        } else if (prompt.equals(LocalizedStrings.getString(88))) {
                            MainController.changeState((short) 123, (short) 67);
                        } else if (prompt.equals(LocalizedStrings.getString(8))) {
                            MainController.changeState((short) 68, (short) 67);
                        }
                    }

                    break;

                case 100:
                    photoListIndex = (byte) this.getSelectedIndex();
                    if (command == List.SELECT_COMMAND) {
                        // Row 0 is the add row that showPhotoList inserts, so photo i sits at row
                        // i + 1; this is why both lookups below subtract 1.
                        if (this.getSelectedIndex() == 0) {
                            // Get new image
                            game.getGameSession().setFolder(GameConstants.picturesDir);
                            MainController.changeState((short) 101, (short) 100);
                        } else {
                            game.getGameSession().setCurrentPath((String) game.getGameSession().getPhotos().elementAt(this.getSelectedIndex() - 1));
                            MainController.changeState((short) 201, (short) 100);
                        }
                    } else if (command == cmdBack) {
                        photoListIndex = 0;

                        // Compares the photo count with half the cell count of level 0, using
                        // integer division. For example, 3 columns by 3 rows gives 9 / 2 = 4, so
                        // three photos lead to state 157 and four lead to 154.
                        if (game.getGameSession().getPhotos().size() <
                            (GameConstants.levelTable[0][GameConstants.levelColumns] * GameConstants.levelTable[0][GameConstants.levelRows] / 2))
                            MainController.changeState((short) 157, (short) 100);

                        else
                            MainController.changeState((short) 154, (short) 100);

                    } else if (command == cmdDelete) {
                        photoListIndex = 0;
                        // Row 0 is not a photo, so Delete ignores it.
                        if (this.getSelectedIndex() != 0) {
                            game.getGameSession().setCurrentPath((String) game.getGameSession().getPhotos().elementAt(this.getSelectedIndex() - 1));
                            MainController.changeState((short) 104, (short) 100);
                        }
                    }
                    break;

                case 110:
                    extrasIndex = (byte) this.getSelectedIndex();
                    prompt = this.getString(this.getSelectedIndex());
                    if (command == List.SELECT_COMMAND) {
                        // Back and the Quit row both lead to state 113; only Back clears
                        // extrasIndex.
                        if (LocalizedStrings.getString(70).equals(prompt)) {
                            MainController.changeState((short) 247, (short) 110);
                        } else if (LocalizedStrings.getString(8).equals(
                                prompt)) {
                            MainController.changeState((short) 113, (short) 110);
                        }
                    } else if (command == cmdBack) {

                        extrasIndex = (byte) 0;
                        MainController.changeState((short) 113, (short) 110);
                    }
                    break;

                case 138:
                    // The label is read before helpIndex, and the optional second row makes
                    // positions unreliable, which is why routing compares labels.
                    prompt = this.getString(this.getSelectedIndex());
                    helpIndex = (byte) this.getSelectedIndex();

                    if (command == List.SELECT_COMMAND) {
                        if (LocalizedStrings.getString(89).equals(prompt)) {
                            MainController.changeState((short) 88, (short) 138);
                        } else if (LocalizedStrings.getString(93).equals(prompt)) {
                            MainController.changeState((short) 142, (short) 138);
                        } else if (LocalizedStrings.getString(94).equals(prompt)) {
                            MainController.changeState((short) 206, (short) 138);
                        } else if (LocalizedStrings.getString(95).equals(prompt)) {
                            MainController.changeState((short) 213, (short) 138);
                        }
                    } else if (command == cmdBack) {
                        helpIndex = (byte) 0;
                        MainController.changeState((short) 117, (short) 138);
                    }
                    break;

                case 151:
                    pageIndex = (byte) this.getSelectedIndex();
                    if (command == cmdBack) {
                        pageIndex = 0;
                        // When browsing has returned to picturesDir, Back goes to state 99.
                        // Otherwise it calls setFolderFromConnection and lists again under state
                        // 101, the same state Select uses after entering the chosen row.
                        if (game.getGameSession().getFolder().equals(GameConstants.picturesDir)) {
                            game.getGameSession().setFolder(GameConstants.picturesDir);
                            MainController.changeState((short) 99, (short) 151);
                        } else {

                            game.getGameSession().setFolderFromConnection();
                            MainController.changeState((short) 101, (short) 151);
                        }
                    } else if (command == List.SELECT_COMMAND) {
                        game.getGameSession().setFolder(this.getString(this.getSelectedIndex()));
                        MainController.changeState((short) 101, (short) 151);
                    }
                    break;


                case 248:
                    photoIndex = (byte) this.getSelectedIndex();
                    if (command == List.SELECT_COMMAND) {
                        // Both rows are handled by position, which matches the two fixed rows of
                        // showSourceMenu.
                        switch (this.getSelectedIndex()) {
                            case 0:
                                game.getGameSession().setCurrentPath("0:/Pictures/Myphoto.jpg");
                                MainController.changeState((short) 235, (short) 248);
                                break;
                            case 1:
                                game.getGameSession().setFolder(GameConstants.picturesDir);
                                MainController.changeState((short) 251, (short) 248);
                                break;
                        }
                    }  else if (command == cmdBack) {
                        photoIndex = 0;
                        MainController.changeState((short) 109, (short) 248);
                    }
                    break;

                case 258:

                    // Follows the same pattern as case 151 with its own target states, but here
                    // the folder field is assigned directly instead of through setFolder.
                    pageIndex = (byte) this.getSelectedIndex();
                    if (command == cmdBack) {
                        pageIndex = 0;
                        if (game.getGameSession().getFolder().equals(GameConstants.picturesDir)) {
                            game.getGameSession().folder = GameConstants.picturesDir;
                            MainController.changeState((short) 247, (short) 258);
                        } else {

                            game.getGameSession().setFolderFromConnection();
                            MainController.changeState((short) 251, (short) 258);
                        }
                    } else if (command == List.SELECT_COMMAND) {
                        game.getGameSession().setFolder(this.getString(this.getSelectedIndex()));
                        MainController.changeState((short) 251, (short) 258);
                    }

                    break;

                case 264:
                    // Maps a row label to a .png name. For example, "splash.jpg" becomes "splash"
                    // and then "splash.png"; a label outside the three checks just gets ".png"
                    // added to its full text.
                    String name = this.getString(this.getSelectedIndex());
                    // Wallpaper entries are stored as .png resources
                    if (name.equals("wallpaper1.jpg"))
                        name = "wallpaper1";
                    if (name.equals("wallpaper2.jpg"))
                        name = "wallpaper2";
                    if (name.equals("splash.jpg"))
                        name = "splash";

                    name = name.concat(".png");

                    if (command == List.SELECT_COMMAND) {
                        // Select stores both the .png name and the original row label. Preview
                        // stores only the .png name, and Back returns to 275 without changing
                        // either.
                        game.getGameSession().setFolder(name);
                        game.getGameSession().setSaveName(this.getString(this.getSelectedIndex()));
                        MainController.changeState((short) 267, (short) 264);
                    } else if (command == cmdBack) {
                        MainController.changeState((short) 275, (short) 264);
                    } else if (command == cmdPreview) {
                        game.getGameSession().setFolder(name);
                        MainController.changeState((short) 290, (short) 264);
                    }

                    break;
                case 266:
                    // The two checks are separate ifs, but a command can match at most one of
                    // them.
                    if (command == List.SELECT_COMMAND) {
                        game.getGameSession().setFolder(this.getString(this.getSelectedIndex()));
                        MainController.changeState((short) 270, (short) 266);
                    }
                    if (command == cmdBack) {
                        MainController.changeState((short) 275, (short) 266);
                    }
                    break;

                case 276:
                    prompt = this.getString(this.getSelectedIndex());

                    if (command == List.SELECT_COMMAND) {
                        // Row 172 leads to state 263 and row 171 to 265, the values that
                        // showWallpaperList and showRingtoneList pass as their second argument.
                        if (LocalizedStrings.getString(172).equals(prompt)) {
                            MainController.changeState((short) 263, (short) 276);
                        } else if (LocalizedStrings.getString(171).equals(prompt)) {
                            MainController.changeState((short) 265, (short) 276);
                        }
                    } else if (command == cmdBack) {
                        MainController.changeState((short) 107, (short) 276);
                    }
                    break;

                case 296:
                    // The selected row is not read in this case; Select always leads to state 299.
                    if (command == List.SELECT_COMMAND) {
                        MainController.changeState((short) 299, (short) 296);
                    } else if (command == cmdBack) {
                        MainController.changeState((short) 33, (short) 296);
                    }
                    break;

                case 357:
                    // Follows the same Back and Select pattern as cases 151 and 258, with target
                    // states 74 and 354.
                    pageIndex = (byte) this.getSelectedIndex();

                    if (command == cmdBack) {
                        pageIndex = 0;
                        if (game.getGameSession().getFolder().equals(GameConstants.picturesDir)) {
                            game.getGameSession().folder = GameConstants.picturesDir;
                            MainController.changeState((short) 74, (short) 357);
                        } else {

                            game.getGameSession().setFolderFromConnection();
                            MainController.changeState((short) 354, (short) 357);
                        }
                    } else if (command == List.SELECT_COMMAND) {
                        game.getGameSession().setFolder(this.getString(this.getSelectedIndex()));
                        MainController.changeState((short) 354, (short) 357);
                    }
                    break;

            }
        } catch (Exception e) {

        }
    }


    /**
     * Row 0 is the add entry and photo i is inserted at i + 1, which is the layout case 100 relies
     * on. The title is the current set name, and no earlier selection is restored.
     */
    public void showPhotoList() {
        String s = null;

        try {
            this.deleteAll();

            this.setTitle(game.getGameSession().getSetName());
            setHeadlineIcon(MainController.singlePlayerIcon);
            clearCommands();

            this.insert(0, LocalizedStrings.getString(52), null);

            if (game.getGameSession().getPhotos().size() > 0) {
                // Has some elements
                this.addCommand(cmdDelete);

                for (int i = 0; i < game.getGameSession().getPhotos().size(); i++) {
                    s = (String) game.getGameSession().getPhotos().elementAt(i);
                    // Only the text after the last '/' is shown. For example, "0:/Pictures/a.jpg"
                    // shows as "a.jpg", and a path with no '/' gives lastIndexOf -1, so the whole
                    // string is shown.
                    this.insert(i+1,s.substring(s.lastIndexOf('/') + 1), null);
                }
            }
            // Display list
            game.getDisplay().setCurrent(this);
            // State 100 is set after the list is current.
            MainController.changeState((short) 100, (short) 99);

        } catch (Exception e) {
        }
    }

    public void showAlbum() {
        String p=null;
        try {
            // The list is made current before it is rebuilt.
            game.getDisplay().setCurrent(this);

            this.deleteAll();

            // The title depends on the state at the moment of the call, since this method never
            // changes the state. Callers in state 257 or 356 get string 209, and all others get
            // string 52.
            boolean f =(MainController.state==257||MainController.state==356);
             if(f)
                this.setTitle(LocalizedStrings.getString(209));
            else
               this.setTitle(LocalizedStrings.getString(52));
            clearCommands();

            Vector vec=game.getGameSession().getFileList();

            // Entries are appended exactly as getFileList returns them, so the folder-browsing
            // cases pass these same strings to setFolder.
            for(int j=0;j<vec.size();j++)
            {
             p=(String)vec.elementAt(j);
             this.append(p,null);
            }
        } catch (Exception e) {

        }
    }

    /**
     * The two rows become states 263 and 265 through the label checks in case 276.
     */
    public void showBonusMenu() {

        this.deleteAll();
        clearCommands();
        setHeadlineIcon(MainController.guessIcon);

        this.setTitle(LocalizedStrings.getString(79));
        this.append(LocalizedStrings.getString(172), null);
        this.append(LocalizedStrings.getString(171), null);

        // Display menu
        game.getDisplay().setCurrent(this);
        MainController.changeState((short) 276, (short) 275);
    }

    /**
     * The three fixed labels are exactly those that case 264 turns into .png names.
     */
    public void showWallpaperList() {
        this.deleteAll();
        clearCommands();
        setHeadlineIcon(MainController.guessIcon);
        this.setTitle(LocalizedStrings.getString(172));

        this.append("wallpaper1.jpg", null);
        this.append("wallpaper2.jpg", null);
        this.append("splash.jpg", null);
        // cmdPreview is added only on this screen, and case 264 handles it.
        this.addCommand(cmdPreview);

        // Display menu
        game.getDisplay().setCurrent(this);

        MainController.changeState((short) 264, (short) 263);
    }

    public void showRingtoneList() {
        this.deleteAll();
        clearCommands();
        setHeadlineIcon(MainController.guessIcon);

        this.setTitle(LocalizedStrings.getString(173));
        // The only row; case 266 passes this label unchanged to setFolder.
        this.append("harptone.mid", null);

        // Display menu
        game.getDisplay().setCurrent(this);

        MainController.changeState((short) 266, (short) 265);
    }

    public void showPlayerList() {

        try {
            clearCommands();
            this.deleteAll();
            setHeadlineIcon(MainController.multiPlayerIcon);
            this.setTitle(LocalizedStrings.getString(188));

            // Lists the service names from the Bluetooth client, one row per name, in the client's
            // order.
            Vector records = MainController.bluetoothClient.getServiceNames();

            int size = records.size();
            for (int i = 0; i < size; i++)
                this.append((String) records.elementAt(i), null);

            this.addCommand(cmdBack);
            MainController.changeState((short) 296, (short) 295);
            game.getDisplay().setCurrent(this);


        } catch (Exception e) {
            // Any failure while building the list, such as getServiceNames throwing, leads to
            // state 297 instead of 296. setCurrent may not have run, so the list may not be on
            // screen.
            MainController.changeState((short) 297, (short) 295);
        }
    }

}
