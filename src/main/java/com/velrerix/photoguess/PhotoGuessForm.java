/*
 * Builds every screen of a photo-guessing game's dialogs on one reused MIDP form: help and about
 * pages, score and nickname entry, the top-score list, MMS message and recipient screens, set
 * naming, and yes/no prompts. Each show method empties the form with deleteAll and clearCommands,
 * appends that screen's items and commands, makes the form current and usually passes a state
 * number to MainController.changeState. Because one form serves all screens, the two commandAction
 * methods and keyEvent branch on MainController.state rather than on which screen built the form.
 * Values carry across screens through fields: nameField typed on one screen is read by
 * showBestScores, previewImage loaded by showMmsEditor is reused by showPreview, and fileSize set
 * by the send-detail screens is checked when Send is chosen. The three status handlers read a byte
 * result from the worker and pick the next state for codes 4 and 5.
 */
package com.velrerix.photoguess;

import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.lcdui.Command;
import com.siemens.mp.lcdui.Form;
import com.siemens.mp.lcdui.KeyDispatcher;
import com.siemens.mp.resource.Resource;
import com.velrerix.framework.utils.LocalizedStrings;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Acts as its own listener in three ways: form-level commands arrive in commandAction(Command,
 * Displayable), commands attached to photoItem and messageField arrive in commandAction(Command,
 * Item), and key codes arrive in keyEvent once a show method has called setKeyDispatcher(this).
 */
public class PhotoGuessForm extends Form implements CommandListener, KeyDispatcher, ItemCommandListener {

    private MainController controller;
    private Command cmdYes;
    private Command cmdSend;
    private Command cmdOk;
    private Command cmdSave;
    /**
     * Static, so it is obtained once when the class loads; it is passed to the five commands built
     * with the vendor Command constructor (Yes, OK, Send, Cancel and Save), while the others use
     * the plain MIDP constructor without an icon.
     */
    private static final char cmdIcon = Resource.getCenterKeyIcon(1);
    /**
     * Added once in the constructor and never taken off by clearCommands, so it stays on every
     * screen; this is why most commandAction cases also accept cmdBack.
     */
    private javax.microedition.lcdui.Command cmdBack;
    private javax.microedition.lcdui.Command cmdNo;
    private javax.microedition.lcdui.Command cmdCancel;
    private javax.microedition.lcdui.Command cmdPreview;
    private javax.microedition.lcdui.Command cmdReset;
    private javax.microedition.lcdui.Command cmdHelp;
    private javax.microedition.lcdui.Command cmdChangePicture;
    /**
     * Static, and replaced with a fresh ImageItem on each showAbout call.
     */
    private static ImageItem aboutItem;
    /**
     * Background job handle from the controller: returnToCanvas, continueTransfer and continueSync
     * gate their state changes on reset(), the status handlers read takeResult(), and
     * commandAction state 295 calls cancel().
     */
    private GameLoop worker;
    private Display display;
    private ServerClient resources;
    private Font aboutFont;
    private Spacer smallSpacer;
    private Spacer wideSpacer;
    private Spacer tallSpacer;
    /**
     * Static and reassigned by every constructor call. The level-result, score, nickname and
     * name-prompt screens all show this same field; commandAction refuses it when it trims to
     * empty or holds a newline, showBestScores prints it on the player's line, and showSendDetails
     * measures its text.
     */
    public static TextField nameField;
    /**
     * Holds the name for a new set, at most 8 characters; showSetNamePrompt clears it, and
     * commandAction state 96 validates it and passes it to setSetName.
     */
    public static TextField setNameField;
    /**
     * Byte count of the attachment plus its message text, written by showSendDetails,
     * showEntrySendDetails and showFileSendDetails; commandAction states 77, 84 and 91 refuse to
     * send when it exceeds 40960.
     */
    public long fileSize;
    private StringItem slot1Item;
    private StringItem slot2Item;
    private StringItem slot3Item;
    private StringItem slot4Item;
    private StringItem titleItem;
    private StringItem scoreLineItem;
    private StringItem hintItem;
    private StringItem footerItem;
    private StringItem sizeLabel;
    /**
     * Stays null until the Send item command is chosen in state 89.
     */
    private String sentMessage = null;
    /**
     * Both are filled only by showEntrySendDetails: currentPath from PhotoView's selected entry
     * and currentName from the file record stored for that path.
     */
    public String currentName = null;
    public String currentPath = null;
    public static StringItem levelItem;
    public static StringItem scoreItem;
    private StringItem bodyItem;
    /**
     * Static image last loaded by showMmsEditor; showPreview shows it again without reloading.
     */
    public static Image previewImage;
    public static Image aboutPicture;
    /**
     * Created by showMmsEditor with Preview, Send and, in state 74, Change picture commands;
     * showPreview strips Send and Preview and then replaces it with a plain item.
     */
    private static ImageItem photoItem;
    /**
     * Message text of at most 50 characters; SENSITIVE tells the platform not to keep its contents
     * for predictive input. It survives between screens and is cleared on Back and after send
     * results 4 and 5.
     */
    public static TextField messageField;
    public static TextField subjectField;
    public static TextField phoneField;

    /**
     * Pulls display, server client and worker from the controller and builds every item and
     * command once; the show methods only reuse them. All steps sit in one try, so if one throws,
     * for example loading /res/aboutus.png, the steps after it are skipped and aboutFont, bodyItem
     * and the command listener stay unset.
     */
    public PhotoGuessForm(MainController controller) {
        // Passes a null title; each show method sets its own with setTitle.
        super(null);
        try {
            this.controller = controller;
            display = controller.getDisplay();
            resources = controller.getServerClient();
            worker = controller.getWorker();
            // Spacer takes minimum width then height: smallSpacer is 10 by 5 pixels, wideSpacer 30
            // by 30, and tallSpacer 0 wide and 30 high, so it only adds a vertical gap.
            this.smallSpacer = new Spacer(10, 5);
            this.wideSpacer = new Spacer(30, 30);
            this.tallSpacer = new Spacer(0, 30);
            scoreItem = new StringItem(LocalizedStrings.getString(28), " ");
            levelItem = new StringItem(LocalizedStrings.getString(75), " ");
            // Maximum lengths are 12 for the player name, 50 for the message and 25 for phone and
            // subject; PHONENUMBER lets the platform limit phoneField to phone-number input.
            nameField = new TextField("", "", 12, TextField.ANY);
            messageField = new TextField(LocalizedStrings.getString(104), "", 50, TextField.SENSITIVE);
            phoneField = new TextField(LocalizedStrings.getString(106), "", 25, TextField.PHONENUMBER);
            subjectField = new TextField(LocalizedStrings.getString(105), "", 25, TextField.ANY);
            slot1Item = new StringItem("", "");
            slot2Item = new StringItem("", "");
            slot3Item = new StringItem("", "");
            slot4Item = new StringItem("", "");
            titleItem = new StringItem("", "");
            scoreLineItem = new StringItem("", "");
            hintItem = new StringItem("", "");
            footerItem = new StringItem("", "");
            // Label is string 91 followed by ' :'; the send-detail screens fill its text with the
            // byte total, such as '7521 bytes'.
            this.sizeLabel = new StringItem(LocalizedStrings.getString(91).concat(" :"), " ");
            setNameField = new TextField("", "", 8, TextField.ANY);
            cmdBack = new javax.microedition.lcdui.Command("", Command.BACK, 2);
            cmdYes = new Command(LocalizedStrings.getString(34), Command.OK, 1, cmdIcon);
            cmdOk = new Command(LocalizedStrings.getString(16), Command.OK, 1, cmdIcon);
            cmdNo = new javax.microedition.lcdui.Command(LocalizedStrings.getString(35), Command.EXIT, 1);
            cmdSend = new Command(LocalizedStrings.getString(89), Command.OK, 1, cmdIcon);
            cmdPreview = new javax.microedition.lcdui.Command(LocalizedStrings.getString(107), Command.SCREEN, 3);
            cmdCancel = new Command(LocalizedStrings.getString(41), Command.CANCEL, 1, cmdIcon);
            cmdSave = new Command(LocalizedStrings.getString(76), Command.OK, 1, cmdIcon);
            cmdReset = new javax.microedition.lcdui.Command(LocalizedStrings.getString(213), Command.SCREEN, 2);
            cmdHelp = new javax.microedition.lcdui.Command(LocalizedStrings.getString(5), Command.SCREEN, 4);
            cmdChangePicture = new javax.microedition.lcdui.Command(LocalizedStrings.getString(15), Command.SCREEN, 2);

            addCommand(cmdBack);
            // Kept static so showAbout can copy it onto a fresh image on every call.
            aboutPicture = Image.createImage("/res/aboutus.png");
            // In MIDP terms face 32 is FACE_PROPORTIONAL, style 0 STYLE_PLAIN and size 8
            // SIZE_SMALL; showAbout draws the version text with it.
            aboutFont = Font.getFont(32, 0, 8);
            bodyItem = new StringItem(null, "");
            // Registered once here; showScoreSubmit, showNickSubmit and showSetNamePrompt register
            // the same listener again.
            setCommandListener(this);
        } catch (Exception e) {
        }
    }

    /**
     * Offers a bonus after a game: shows the session score and two text lines with Yes and No,
     * after which commandAction state 108 routes Yes to 275 and No or Back to 109.
     */
    public void showBonusOffer() {
        deleteAll();
        clearCommands();
        com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, MainController.guessIcon);
        int count = MainController.gameSession.getScore();
        setTitle(LocalizedStrings.getString(80));
        titleItem.setText(LocalizedStrings.getString(66));
        // NEWLINE_AFTER puts each text on its own row, so title, score line and hint never share a
        // line.
        titleItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        scoreLineItem.setText(LocalizedStrings.getString(178) + " " + count);
        scoreLineItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        hintItem.setText(LocalizedStrings.getString(169));
        hintItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        footerItem.setText(LocalizedStrings.getString(170));
        append(titleItem);
        append(scoreLineItem);
        append(smallSpacer);
        append(hintItem);
        append(tallSpacer);
        append(footerItem);
        addCommand(cmdYes);
        addCommand(cmdNo);
        display.setCurrent(this);
        // The first argument, 108, is the case commandAction uses for this screen's Yes, No and
        // Back.
        MainController.changeState((short) 108, (short) 107);
    }

    /**
     * Shows the rules and, for each of the three levels, numbers computed from GameConstants, so
     * the text follows the level table; for example a level with 4 columns, 5 rows, score factor 2
     * and scoreBase 10 shows 10, 40 and 20.
     */
    public void showHelp() {
        try {
            deleteAll();
            setTitle(LocalizedStrings.getString(5));
            com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, MainController.helpIcon);
            // Each level's lines come from levelTable row 0, 1 or 2. The first value is columns ×
            // rows / 2, the second is score factor × scoreBase × 2, and the third without the × 2.
            bodyItem.setText(new StringBuffer().append(LocalizedStrings.getString(17)).append("\n").append(LocalizedStrings.getString(18)).append("\n\n").append(LocalizedStrings.getString(19)).append("\n\n").append(LocalizedStrings.getString(20)).append("\n\n").append(LocalizedStrings.getString(21)).append("\n").append(LocalizedStrings.getString(22)).append("").append(GameConstants.levelTable[0][GameConstants.levelColumns] * GameConstants.levelTable[0][GameConstants.levelRows] / 2).append("\n").append(LocalizedStrings.getString(23)).append(" ").append(GameConstants.levelTable[0][GameConstants.levelScoreFactor] * GameConstants.scoreBase * 2).append("\n").append(LocalizedStrings.getString(24)).append(" ").append(GameConstants.levelTable[0][GameConstants.levelScoreFactor] * GameConstants.scoreBase).append("\n\n").append(LocalizedStrings.getString(25)).append("\n").append(LocalizedStrings.getString(22)).append("").append(GameConstants.levelTable[1][GameConstants.levelColumns] * GameConstants.levelTable[1][GameConstants.levelRows] / 2).append("\n").append(LocalizedStrings.getString(23)).append(" ").append(GameConstants.levelTable[1][GameConstants.levelScoreFactor] * GameConstants.scoreBase * 2).append("\n").append(LocalizedStrings.getString(24)).append(" ").append(GameConstants.levelTable[1][GameConstants.levelScoreFactor] * GameConstants.scoreBase).append("\n\n").append(LocalizedStrings.getString(26)).append("\n").append(LocalizedStrings.getString(22)).append("").append(GameConstants.levelTable[2][GameConstants.levelColumns] * GameConstants.levelTable[2][GameConstants.levelRows] / 2).append("\n").append(LocalizedStrings.getString(23)).append(" ").append(GameConstants.levelTable[2][GameConstants.levelScoreFactor] * GameConstants.scoreBase * 2).append("\n").append(LocalizedStrings.getString(24)).append(" ").append(GameConstants.levelTable[2][GameConstants.levelScoreFactor] * GameConstants.scoreBase).toString());
            append(bodyItem);
            clearCommands();
            addCommand(cmdOk);
            addCommand(cmdBack);
            // Routes key codes to keyEvent, whose case 12 returns to state 6 just as OK and Back
            // do in commandAction.
            setKeyDispatcher(this);
            display.setCurrent(this);
            MainController.changeState((short) 12, (short) 11);
        } catch (Exception e) {
        }
    }

    /**
     * Same layout as showHelp but with the single text string 121. It does not call
     * setKeyDispatcher and keyEvent has no case 361, so only OK or Back leave it, through
     * commandAction case 361 to state 33.
     */
    public void showBluetoothHelp() {
        try {
            deleteAll();
            setTitle(LocalizedStrings.getString(5));
            com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, MainController.helpIcon);
            bodyItem.setText(new StringBuffer().append(LocalizedStrings.getString(121)).append("\n").toString());
            append(bodyItem);
            clearCommands();
            addCommand(cmdOk);
            addCommand(cmdBack);
            display.setCurrent(this);
            MainController.changeState((short) 361, (short) 360);
        } catch (Exception e) {
        }
    }

    /**
     * Shows the finished level's name and score with nameField for the player's name and a Save
     * command, which only commandAction case 185 acts on. It changes no state itself.
     */
    public void showLevelResult() {
        byte level = controller.getGameSession().getLevel();
        deleteAll();
        clearCommands();
        display.setCurrent(this);
        addCommand(cmdSave);
        com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, MainController.highscoreIcon);
        setTitle(LocalizedStrings.getString(4));
        append(smallSpacer);
        levelItem.setFont(Font.getFont(32, 0, 8));

        // Only levels 0, 1 and 2 have a name; any other value leaves levelItem with the text it
        // last had.
        switch (level) {
            case 0:
                levelItem.setText(LocalizedStrings.getString(44));
                break;
            case 1:
                levelItem.setText(LocalizedStrings.getString(45));
                break;
            case 2:
                levelItem.setText(LocalizedStrings.getString(46));
                break;
        }

        levelItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        append(levelItem);
        // scoreItem is static, so the score set here is still on it when showBestScores prints the
        // player's own line.
        this.scoreItem.setLabel(LocalizedStrings.getString(28));
        // Face 0 is FACE_SYSTEM, so the score uses the system font, plain and small.
        this.scoreItem.setFont(Font.getFont(0, 0, 8));
        this.scoreItem.setText(String.valueOf(controller.getGameSession().getScore()));
        append(this.scoreItem);
        append(this.wideSpacer);
        nameField.setLabel(LocalizedStrings.getString(27));
        append(nameField);
        // Gives nameField focus so typing starts there.
        display.setCurrentItem(nameField);
    }

    /**
     * Draws the version string onto a copy of the about picture and shows it with OK; state 14
     * then returns to 6 on OK, Back or either handled key code.
     */
    public void showAbout() {
        Image image = null;
        deleteAll();
        clearCommands();
        setTitle(LocalizedStrings.getString(6));
        com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, MainController.aboutIcon);
        // A blank image from createImage(width, height) is mutable, unlike one loaded from a
        // resource, so only it can supply a Graphics to draw the version text on.
        image = Image.createImage(aboutPicture.getWidth(), aboutPicture.getHeight());
        addCommand(cmdOk);
        Graphics gr = image.getGraphics();
        // Anchor 0x14 is TOP|LEFT (16 | 4), placing the picture at the image's top-left corner.
        gr.drawImage(aboutPicture, 0, 0, 0x14);
        gr.setColor(0, 0, 255);
        gr.setFont(aboutFont);
        // MIDP treats anchor 0 as TOP|LEFT; the text starts 20 pixels left of centre and 12 above
        // the bottom, e.g. x 44 and y 88 on a 128 by 100 picture.
        gr.drawString("Ver. " + AppMIDlet.version, aboutPicture.getWidth() / 2 - 20, aboutPicture.getHeight() - 12, 0);
        aboutItem = new ImageItem(null, image, 0, "About");
        appendStaticItem(aboutItem);
        setKeyDispatcher(this);
        display.setCurrent(this);
        MainController.changeState((short) 14, (short) 13);
    }

    /**
     * Loads the image named by the session folder from /res/ and shows it full size. If loading
     * throws, the rest is skipped: the form stays empty with only cmdBack, and the state is not
     * changed.
     */
    public void showWallpaperPreview() {
        deleteAll();
        clearCommands();
        setTitle(LocalizedStrings.getString(107));
        String path = controller.getGameSession().getFolder();
        try {
            // Form.append(Image) wraps the image in an ImageItem.
            append(Image.createImage("/res/" + path));
            addCommand(cmdOk);
            display.setCurrent(this);
            setKeyDispatcher(this);
            MainController.changeState((short) 291, (short) 290);
        } catch (Exception e) {
        }
    }

    /**
     * Score upload screen showing HighScoreStore.score with nameField and the commands Send, Reset
     * and Help; commandAction case 36 is the only case that checks cmdReset and cmdHelp.
     */
    public void showScoreSubmit() {
        deleteAll();
        clearCommands();
        display.setCurrent(this);
        addCommand(cmdSend);
        addCommand(cmdReset);
        addCommand(cmdHelp);
        setCommandListener(this);
        com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, MainController.highscoreIcon);
        setTitle(LocalizedStrings.getString(4));
        nameField.setLabel(LocalizedStrings.getString(27));
        this.scoreItem.setLabel(LocalizedStrings.getString(28));
        this.scoreItem.setFont(Font.getFont(0, 0, 8));
        this.scoreItem.setText(String.valueOf(HighScoreStore.score));
        append(this.scoreItem);
        append(this.wideSpacer);
        append(nameField);
        display.setCurrentItem(nameField);
    }

    /**
     * Like showScoreSubmit but pre-fills nameField with ServerClient.nick and offers only Send,
     * which commandAction cases 36 and 50 validate in the same way.
     */
    public void showNickSubmit() {
        deleteAll();
        clearCommands();
        display.setCurrent(this);
        addCommand(cmdSend);
        setCommandListener(this);
        com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, MainController.highscoreIcon);
        setTitle(LocalizedStrings.getString(4));
        append(smallSpacer);
        nameField.setLabel(LocalizedStrings.getString(27));
        nameField.setString(ServerClient.nick);
        append(nameField);
        this.scoreItem.setLabel(LocalizedStrings.getString(28));
        this.scoreItem.setFont(Font.getFont(0, 0, 8));
        this.scoreItem.setText(String.valueOf(HighScoreStore.score));
        append(this.scoreItem);
    }

    /**
     * Asks for a player name under two text lines; in state 52, OK or key -62 validates it, while
     * Back or key -61 restores HighScoreStore.playerName once initialized.
     */
    public void showNamePrompt() {
        deleteAll();
        clearCommands();
        display.setCurrent(this);
        com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, MainController.highscoreIcon);
        setTitle(LocalizedStrings.getString(4));
        append(LocalizedStrings.getString(29));
        append(LocalizedStrings.getString(30));
        // Cleared so the prompt never shows a name left from an earlier screen.
        nameField.setString("");
        append(nameField);
        display.setCurrentItem(nameField);
        setKeyDispatcher(this);
        addCommand(cmdOk);
    }

    /**
     * Shows the top four entries parsed from the server response, then the player's own line built
     * from nameField and scoreItem as earlier score screens left them.
     */
    public void showBestScores() {
        String[] names = new String[9];
        // parseResponse is expected to return at least 9 entries: indices 0–3 are names, 4–7 are
        // scores, and 8 is a label for the player's own line.
        names = controller.getServerClient().parseResponse(ServerClient.responseText);
        deleteAll();
        clearCommands();
        display.setCurrent(this);
        addCommand(cmdOk);
        com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, MainController.highscoreIcon);
        setTitle(LocalizedStrings.getString(4));
        append(LocalizedStrings.getString(36));
        // Each row pairs a name with the score four places later: names[0] 'Ann' and names[4]
        // '120' give '1. Ann :120'.
        slot1Item.setText("1. " + names[0] + " :" + names[4]);
        slot1Item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        append(slot1Item);
        slot2Item.setText("2. " + names[1] + " :" + names[5]);
        slot2Item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        append(slot2Item);
        slot3Item.setText("3. " + names[2] + " :" + names[6]);
        slot3Item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        append(slot3Item);
        slot4Item.setText("4. " + names[3] + " :" + names[7]);
        slot4Item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        append(slot4Item);
        append(LocalizedStrings.getString(37));
        append(wideSpacer);
        // names[8], the typed name and the shown score all go into the item's label; its own text
        // is empty.
        append(new StringItem(names[8] + " " + nameField.getString() + " :" + scoreItem.getText(),""));
        setKeyDispatcher(this);
    }

    /**
     * Single help text (string 157) below a small spacer, with OK; it sets no state of its own.
     */
    public void showSubmitHelp() {
        deleteAll();
        clearCommands();
        display.setCurrent(this);
        addCommand(cmdOk);
        setTitle(LocalizedStrings.getString(5));
        append(smallSpacer);
        setKeyDispatcher(this);
        append(LocalizedStrings.getString(157));
    }

    /**
     * Builds the message screen: messageField and, when testImage is given, a preview of that
     * image with item commands. The state at call time, 74, 81 or 88, picks both the headline icon
     * and how the image is read.
     */
    public void showMmsEditor(String testImage) {
        deleteAll();
        clearCommands();
        // Any other state leaves whatever headline icon the form already had.
        switch (MainController.state) {
            case 74:
                com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, MainController.highscoreIcon);
                break;
            case 81:
                com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, MainController.sendPhotoIcon);
                break;
            case 88:
                com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, MainController.showFriendIcon);
                break;
        }
        try {
            setTitle(LocalizedStrings.getString(143));
            append(messageField);
            // With a null path only the message field and its Send command appear.
            if (testImage != null) {
                if (MainController.state == 88) {
                    // The image source depends on the state. State 88 reads stored image bytes
                    // through screenshots, state 81 always reads from the file system, and state 74
                    // reads from the jar or the file system depending on the path.
                    previewImage = Image.createImage(controller.screenshots.loadThumbnail(testImage, 1));
                    com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, MainController.showFriendIcon);
                }else if(MainController.state == 81){
                    previewImage = com.siemens.mp.lcdui.Image.createImageFromFile(testImage, 130, 130);
                }else if(MainController.state == 74) {
                    // bundled images are loaded from the jar, others from the file system
                    if(testImage.startsWith("/res/")){
                        previewImage = Image.createImage(testImage);
                    }else {
                        previewImage = com.siemens.mp.lcdui.Image.createImageFromFile(testImage, 130, 130);
                    }
                }
                // When the state is none of 74, 81 or 88, no loading branch runs and previewImage
                // keeps its previous value, as happens when commandAction state 82 calls this
                // method.
                photoItem = new ImageItem(LocalizedStrings.getString(103), previewImage, 0, "");
                photoItem.setLabel(LocalizedStrings.getString(103));
                append(photoItem);
                // Preview and Send act through commandAction(Command, Item). cmdChangePicture is
                // offered only in state 74.
                photoItem.addCommand(cmdPreview);
                photoItem.addCommand(cmdSend);
                if(MainController.state == 74){
                    photoItem.addCommand(cmdChangePicture);
                }
                photoItem.setItemCommandListener(this);
            }
            // Item commands are separate from form commands, so clearCommands leaves them in
            // place; adding cmdSend to a field that already has it changes nothing.
            messageField.addCommand(cmdSend);
            display.setCurrentItem(messageField);
            messageField.setItemCommandListener(this);
            setKeyDispatcher(this);
            display.setCurrent(this);
        } catch (Exception e) {
        }
    }

    /**
     * Shows the current session image centred under the set name, or string 152 when
     * loadCurrentImage returns null; OK or Back then leads from state 202 to 99.
     */
    public void showCurrentImage() {
        deleteAll();
        clearCommands();
        display.setCurrent(this);
        com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, MainController.singlePlayerIcon);
        Image image = null;
        try {
            image = controller.getGameSession().loadCurrentImage();
            setTitle(controller.getGameSession().getSetName());
            this.append(smallSpacer);

            if (image != null) {
                this.append(new ImageItem("", image, ImageItem.LAYOUT_CENTER, ""));
            } else {
                this.append(LocalizedStrings.getString(152));
            }

            addCommand(cmdOk);
            MainController.changeState((short) 202, (short) 201);
        } catch (Exception ex) {
        }
    }

    /**
     * Computes the MMS size for the current path and shows subject, phone and that size. A path
     * starting with /res/ counts as 7481 bytes instead of being read, and the text-part length of
     * nameField's content is added, e.g. 7481 + 40 = 7521 bytes.
     */
    public void showSendDetails() {
        deleteAll();
        clearCommands();
        int msgLen = controller.getMessaging().getTextPartLength(nameField.getString());
        String uPath = controller.getGameSession().getCurrentPath();
        if (uPath.startsWith("/res/")){
            // bundled image: its size is fixed
            fileSize = 7481;
        }else{
            fileSize = this.readFileSize(uPath);
        }
        fileSize += msgLen;
        sizeLabel.setText(String.valueOf(fileSize) + " bytes");
        this.scoreItem.setLabel(LocalizedStrings.getString(28));
        this.scoreItem.setFont(Font.getFont(0, 0, 8));
        this.scoreItem.setText(new Integer(HighScoreStore.score).toString());
        setTitle(LocalizedStrings.getString(143));
        append(subjectField);
        append(phoneField);
        append(sizeLabel);
        // Focus goes to phoneField, the field commandAction checks first when Send is chosen.
        display.setCurrentItem(phoneField);
        display.setCurrent(this);
        addCommand(cmdSend);
    }

    /**
     * Same screen as showSendDetails, but for the entry selected in PhotoView: name and size come
     * from its stored file record, not from the file system. Any exception, such as a record
     * without the expected separators, leaves the form empty with only cmdBack.
     */
    public void showEntrySendDetails() {
        deleteAll();
        clearCommands();
        try {
            int count = 0;
            // An index outside the entries vector throws here, and the catch absorbs it.
            currentPath = (String) PhotoView.entries.elementAt(PhotoView.index);
            // record layout: ...#?name#?size#...
            String code = controller.screenshots.getFileInfo(currentPath);
            // Worked trace: for 'k#xabc#y1234#z', start is 3 and end 8, so currentName is 'abc';
            // sizeEnd is 12 and the size read is 1234.
            int start = code.indexOf("#") + 2;
            int end = code.indexOf("#", start) + 2;
            int sizeEnd = code.indexOf("#", end);
            currentName = code.substring(start, end - 2);
            // parseInt throws if the size part is not a plain integer, which the catch absorbs.
            fileSize = Integer.parseInt(code.substring(end, sizeEnd));
            // The message size is measured from sentMessage. That field is set only by the item
            // confirm in state 89, so it holds whatever was last confirmed there, or null.
            int msgLen = controller.messaging.getTextPartLength(sentMessage);
            fileSize += msgLen;
            sizeLabel.setText(String.valueOf(fileSize) + " bytes");
            addCommand(cmdSend);
            setTitle(LocalizedStrings.getString(143));
            append(subjectField);
            append(phoneField);
            append(sizeLabel);
            display.setCurrentItem(phoneField);
            display.setCurrent(this);
        } catch (Exception ex) {
        }
    }

    /**
     * Like showSendDetails, but the file size is always read from the file system and the text
     * measured is messageField's instead of nameField's.
     */
    public void showFileSendDetails() {
        deleteAll();
        clearCommands();
        int msgLen = controller.getMessaging().getTextPartLength(messageField.getString());
        fileSize = this.readFileSize(controller.getGameSession().getCurrentPath());
        fileSize += msgLen;
        sizeLabel.setText(String.valueOf(fileSize) + " bytes");
        setTitle(LocalizedStrings.getString(143));
        append(subjectField);
        append(phoneField);
        append(sizeLabel);
        display.setCurrent(this);
        addCommand(cmdSend);
        display.setCurrentItem(phoneField);
    }

    public long readFileSize(String fName) {
        FileConnection fc = null;
        long size = 0;
        String realPath = "file:///";
        try {
            realPath += fName;
            fc = (FileConnection) Connector.open(realPath);
            size = fc.fileSize();
        } catch (Exception exc) {
            exc.printStackTrace();
        } finally {
            try {
                // If Connector.open threw, fc is still null here and this call throws, which the
                // inner catch absorbs.
                fc.close();
            } catch (Exception exc) {
            }
        }

        return size;
    }

    /**
     * Shows previewImage and, when it is not empty, the message text, with OK. The item commands
     * are taken off first so the preview offers neither Send nor Preview; showMmsEditor puts
     * cmdSend back on messageField when it rebuilds.
     */
    public void showPreview() {
        deleteAll();
        clearCommands();
        messageField.removeCommand(cmdSend);
        // This assumes showMmsEditor already created photoItem. If it did not, the
        // NullPointerException is not caught here.
        photoItem.removeCommand(cmdSend);
        photoItem.removeCommand(cmdPreview);
        setTitle(LocalizedStrings.getString(107));
        // A new ImageItem replaces the static photoItem, so the old one and its Change picture
        // command are dropped.
        photoItem = new ImageItem("",previewImage, 0, "");
        append(photoItem);
        append(tallSpacer);
        // Form.append(String) adds the text as a StringItem.
        if (!messageField.getString().equals("")) {
            append(messageField.getString());
        }
        setKeyDispatcher(this);
        addCommand(cmdOk);
    }

    /**
     * Shows the canvas first, then, only if worker.reset() returns true, tries the moves from 78,
     * 85 and 92 in that order; the && chain stops at the first changeState that returns true.
     */
    public void returnToCanvas() {
        this.display.setCurrent(controller.getCanvas());
        if (this.worker.reset() && !MainController.changeState((short) 79, (short) 78) && !MainController.changeState((short) 86, (short) 85)) {
            MainController.changeState((short) 93, (short) 92);
        }
    }

    /**
     * Reads the send result once from the worker; only codes 4 and 5 change anything, and both
     * clear the three MMS fields.
     */
    public void handleSendStatus() {
        byte code = worker.takeResult();
        if (code >= -1) {
            if (code == 4) {
                subjectField.setString("");
                messageField.setString("");
                phoneField.setString("");
                // When the status is success (4), this leaves the send flow for whichever of 79,
                // 86 or 93 is current: 80 and 87 tell that the MMS was sent. Only the last branch
                // also switches the display back to the canvas.
                if (!MainController.changeState((short) 80, (short) 79) && !MainController.changeState((short) 87, (short) 86)) {
                    MainController.changeState((short) 127, (short) 93);
                    display.setCurrent(controller.getCanvas());
                }
            } else if (code == 5) {
                // The fields are cleared as for code 4; the || chain tries the moves from 79, 86
                // and 93 and stops at the first that returns true, and the display is not
                // switched.
                phoneField.setString("");
                subjectField.setString("");
                messageField.setString("");
                if (MainController.changeState((short) 178, (short) 79) || MainController.changeState((short) 180, (short) 86) || MainController.changeState((short) 182, (short) 93)) {
                }
            }
        }
    }

    /**
     * Moves from 186 to 187 only when worker.reset() returns true; every change in
     * handleTransferStatus passes 187 as its second argument.
     */
    public void continueTransfer() {
        if (worker.reset()) {
            MainController.changeState((short) 187, (short) 186);
        }
    }

    /**
     * Code 4 leads from 187 to 195 and code 5 to 362; any other result does nothing.
     */
    public void handleTransferStatus() {
        byte code = worker.takeResult();
        if (code >= -1) {
            if (code == 4) {
                MainController.changeState((short) 195, (short) 187);
            } else if (code == 5) {
                MainController.changeState((short) 362, (short) 187);
            }
        }
    }

    /**
     * Moves from 374 to 347 when worker.reset() returns true; handleSyncStatus then works from
     * 347.
     */
    public void continueSync() {
        if (worker.reset()) {
            MainController.changeState((short) 347, (short) 374);
        }
    }

    /**
     * Code 4 leads from 347 to 29, and code 5 to 362, the same target handleTransferStatus uses
     * for code 5.
     */
    public void handleSyncStatus() {
        byte code = worker.takeResult();
        // The test is > -1 here and >= -1 in the other two handlers; the acting codes 4 and 5 pass
        // either test.
        if (code > -1) {
            if (code == 4) {
                MainController.changeState((short) 29, (short) 347);
            } else if (code == 5) {
                MainController.changeState((short) 362, (short) 347);
            }
        }
    }

    /**
     * Takes off the nine form commands that screens add. cmdBack is not among them and so stays on
     * every screen; cmdChangePicture only ever sits on photoItem. Removing a command the form does
     * not have is ignored, so this can run before any screen.
     */
    private void clearCommands() {
        this.removeCommand(cmdSend);
        this.removeCommand(cmdOk);
        this.removeCommand(cmdCancel);
        this.removeCommand(cmdPreview);
        this.removeCommand(cmdSave);
        this.removeCommand(cmdYes);
        this.removeCommand(cmdNo);
        this.removeCommand(cmdReset);
        this.removeCommand(cmdHelp);
    }

    /**
     * Form-level command handler. The same command means different things on different screens, so
     * it switches on MainController.state; every changeState call here passes the target state
     * first and the current case's state second. Exceptions are absorbed.
     */
    public void commandAction(javax.microedition.lcdui.Command command, Displayable d) {
        try {
            switch (MainController.state) {
                case 12:
                    if (command == cmdOk || command == cmdBack) {
                        MainController.changeState((short) 6, (short) 12);
                    }
                    break;
                case 14:
                    if (command == cmdOk || command == cmdBack) {
                        MainController.changeState((short) 6, (short) 14);
                    }
                    break;
                case 36:
                    if (command == cmdSend) {
                        // A name that trims to empty, such as '   ', or that contains a newline is
                        // sent to an error state; any other name moves on to 37.
                        if (nameField.getString().trim().equals("") || nameField.getString().indexOf("\n") != -1) {
                            MainController.changeState((short) 231, (short) 36);
                        } else {
                            MainController.changeState((short) 37, (short) 36);
                        }
                    } else if (command == cmdReset) {
                        MainController.changeState((short) 348, (short) 36);
                    } else if (command == cmdBack) {
                        MainController.changeState((short) 6, (short) 36);
                    } else if (command == cmdHelp) {
                        MainController.changeState((short) 350, (short) 36);
                    }
                    break;
                case 46:
                    if (command == cmdOk || command == cmdBack) {
                        MainController.changeState((short) 6, (short) 46);
                    }
                    break;
                case 50:
                    if (command == cmdSend) {
                        if (nameField.getString().trim().equals("") || nameField.getString().indexOf("\n") != -1) {
                            // backState records which prompt state to return to after the error
                            // screen 376 is dismissed.
                            MainController.backState = 49;
                            MainController.changeState((short) 376, (short) 50);
                        } else {
                            MainController.changeState((short) 39, (short) 50);
                        }
                    } else if (command == cmdBack) {
                        // When initialized, Back restores the saved player name before going to
                        // 37, dropping what was typed; otherwise it returns to 6.
                        if(MainController.initialized){
                            nameField.setString(HighScoreStore.playerName);
                            MainController.changeState((short) 37, (short) 50);
                        }else {
                            MainController.changeState((short) 6, (short) 50);
                        }
                    }
                    break;
                case 52:
                    if (command == cmdOk) {
                        if (nameField.getString().trim().equals("") || nameField.getString().indexOf("\n") != -1) {
                            MainController.backState = 51;
                            MainController.changeState((short) 376, (short) 52);
                        } else {
                            MainController.changeState((short) 39, (short) 52);
                        }
                    } else if (command == cmdBack) {
                        if(MainController.initialized){
                            nameField.setString(HighScoreStore.playerName);
                            MainController.changeState((short) 37, (short) 52);
                        }else {
                            MainController.changeState((short) 6, (short) 52);
                        }
                    }
                    break;
                case 75:
                    if (command == cmdBack) {
                        phoneField.setString("");
                        subjectField.setString("");
                        messageField.setString("");
                        MainController.changeState((short) 37, (short) 75);
                    }
                    break;
                case 77:
                    if (command == cmdBack) {
                        MainController.changeState((short) 74, (short) 77);
                    }  else if (command == cmdSend) {
                        // Checks run in order: empty phone, then isDigits, then size. For example
                        // phone '+4912345' with fileSize 7481 + 120 = 7601 passes all three and
                        // moves to 115.
                        if(phoneField.getString().equals("")) {
                            MainController.changeState((short) 111, (short) 77);
                        } else if(!isDigits(phoneField.getString())) {
                            MainController.changeState((short) 225, (short) 77);
                        } else if(this.fileSize > 40960) {
                            MainController.changeState((short) 358, (short) 77);
                        } else {
                            MainController.changeState((short) 115, (short) 77);
                        }
                    }
                    break;
                case 82:
                    if (command == cmdOk) {
                        // Opens the message editor for a fixed picture path while the state stays
                        // 82.
                        showMmsEditor("0:/Pictures/Myphoto.jpg");
                    }
                    if (command == cmdBack) {
                        phoneField.setString("");
                        subjectField.setString("");
                        messageField.setString("");
                        MainController.changeState((short) 247, (short) 82);
                    }
                    break;
                case 84:
                    if (command == cmdBack) {
                        MainController.changeState((short) 81, (short) 84);
                    }  else if (command == cmdSend) {
                        if(phoneField.getString().equals("")) {
                            MainController.changeState((short) 189, (short) 84);
                        } else if(!isDigits(phoneField.getString())) {
                            MainController.changeState((short) 227, (short) 84);
                        } else if(this.fileSize > 40960) {
                            MainController.changeState((short) 345, (short) 84);
                        } else {
                            MainController.changeState((short) 168, (short) 84);
                        }
                    }
                    break;
                case 89:
                    if (command == cmdBack) {
                        messageField.setString("");
                        MainController.changeState((short) 127, (short) 89);
                    }
                    break;
                case 91:
                    if (command == cmdBack) {
                        subjectField.setString("");
                        phoneField.setString("");
                        MainController.changeState((short) 88, (short) 91);
                    }  else if (command == cmdSend) {
                        if(phoneField.getString().equals("")) {
                            MainController.changeState((short) 191, (short) 91);
                        } else if(!isDigits(phoneField.getString())) {
                            MainController.changeState((short) 220, (short) 91);
                        } else if(this.fileSize > 40960) {
                            MainController.changeState((short) 288, (short) 91);
                        } else {
                            MainController.changeState((short) 170, (short) 91);
                        }
                    }
                    break;
                case 96:
                    if (command == cmdOk) {
                        if (setNameField.getString().trim().equals("") || setNameField.getString().indexOf("\n") != -1) {
                            MainController.changeState((short) 233, (short) 96);
                        } else {
                            // The duplicate check and the stored name use the text as typed,
                            // untrimmed, so ' a' and 'a' count as different sets.
                            if(controller.getGameSession().getSavedSets().containsKey(setNameField.getString())){
                                MainController.changeState((short) 197, (short) 96);
                            }else {
                                // The name is stored on the session only after both checks pass.
                                controller.getGameSession().setSetName(setNameField.getString());
                                MainController.changeState((short) 99, (short) 96);
                            }
                        }
                    } else if (command == cmdBack) {
                        MainController.changeState((short) 26, (short) 96);
                    }
                    break;
                case 108:
                    // Two separate ifs: No or Back leads to 109, Yes to 275.
                    if (command == cmdNo || command == cmdBack) {
                        MainController.changeState((short) 109, (short) 108);
                    }
                    if (command == cmdYes) {
                        MainController.changeState((short) 275, (short) 108);
                    }
                    break;
                case 185:
                    if (command == cmdSave) {
                        if (nameField.getString().trim().equals("") || nameField.getString().indexOf("\n") != -1) {
                            MainController.changeState((short) 229, (short) 185);
                        } else {
                            MainController.changeState((short) 186, (short) 185);
                        }
                    }  else if (command == cmdBack) {
                        MainController.changeState((short) 6, (short) 185);
                    }
                    break;
                case 202:
                    if ((command == cmdOk) || (command == cmdBack)) {
                        MainController.changeState((short) 99, (short) 202);
                    }
                    break;
                case 236:
                    if ((command == cmdBack) || (command == cmdOk)) {
                        MainController.changeState((short) 88, (short) 236);
                    }
                    break;
                case 279:
                    if ((command == cmdBack) || (command == cmdOk)) {
                        MainController.changeState((short) 81, (short) 279);
                    }
                    break;
                case 280:
                    if ((command == cmdBack) || (command == cmdOk)) {
                        MainController.changeState((short) 88, (short) 280);
                    }
                    break;
                case 291:
                    if ((command == cmdBack) || (command == cmdOk)) {
                        MainController.changeState((short) 263, (short) 291);
                    }
                    break;
                case 295:
                    if ((command == cmdCancel) || (command == cmdBack)) {
                        // Cancel or Back only asks the worker to cancel; no state change happens
                        // here.
                        worker.cancel();
                    }
                    break;
                case 335:
                    if (command == cmdYes) {
                        // The answer is stored on the session task as a Boolean; whichever command
                        // arrives, the canvas is shown and the state moves to 340.
                        controller.getGameSession().task.setPayload(new Boolean(true));
                    } else if ((command == cmdBack) || (command == cmdNo)) {
                        controller.getGameSession().task.setPayload(new Boolean(false));
                    }
                    display.setCurrent(controller.getCanvas());
                    MainController.changeState((short) 340, (short) 335);
                    display.setCurrent(controller.getCanvas());
                    break;
                case 339:
                    if ((command == cmdYes)) {
                        // Yes moves on only when the session's current task is a SelectionCommand
                        // and tryBeginWait returns true; otherwise the prompt stays.
                        if(controller.getGameSession().currentTask instanceof SelectionCommand && controller.getGameSession().tryBeginWait()){
                            MainController.changeState((short) 364, (short) 339);
                        }
                    } else if ((command == cmdNo) || (command == cmdBack)) {
                        MainController.changeState((short) 66, (short) 339);
                    }
                    break;
                case 351:
                    if ((command == cmdOk) || (command == cmdBack)) {
                        MainController.changeState((short) 55, (short) 351);
                    }
                    break;
                case 353:
                    if ((command == cmdBack) || (command == cmdOk)) {
                        MainController.changeState((short) 74, (short) 353);
                    }
                    break;
                case 361:
                    if ((command == cmdOk) || (command == cmdBack)) {
                        MainController.changeState((short) 33, (short) 361);
                    }
                    break;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Asks for a new set name in setNameField, cleared first, with OK; the state passed is 96,
     * whose commandAction case validates the name.
     */
    public void showSetNamePrompt() {
        deleteAll();
        clearCommands();
        com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, MainController.singlePlayerIcon);
        setTitle(LocalizedStrings.getString(50));
        append(smallSpacer);
        setNameField.setLabel(LocalizedStrings.getString(51));
        setNameField.setString("");
        append(setNameField);
        addCommand(cmdOk);
        setCommandListener(this);
        display.setCurrent(this);
        MainController.changeState((short) 96, (short) 95);
    }

    /**
     * Restart question with Yes, No and Back, answered in commandAction case 339. The state is
     * changed before the form is made current.
     */
    public void showRestartPrompt() {
        deleteAll();
        clearCommands();
        com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, MainController.restartIcon);
        setTitle(LocalizedStrings.getString(215));
        appendStaticItem(new StringItem(null, LocalizedStrings.getString(216)));
        addCommand(cmdYes);
        addCommand(cmdNo);
        addCommand(cmdBack);
        MainController.changeState((short) 339, (short) 338);
        display.setCurrent(this);
    }

    /**
     * Handles commands attached to photoItem and messageField, which reach this method rather than
     * the form listener.
     */
    public void commandAction(javax.microedition.lcdui.Command command, Item item) {
        if (command == cmdPreview) {
            // Preview tries the moves from 89, 75 and 82 in that order and stops at the first
            // changeState that returns true.
            if (!MainController.changeState((short) 236, (short) 89) &&
                    !MainController.changeState((short) 352, (short) 75)) {
                MainController.changeState((short) 278, (short) 82);
            }
        } else if (command == cmdSend) {
            switch (MainController.state) {
                case 75:
                    MainController.changeState((short) 76, (short) 75);
                break;
                case 82:
                    MainController.changeState((short) 83, (short) 82);
                break;
                case 89:
                    // Only state 89 keeps a copy of the message; states 75 and 82 move on without
                    // one.
                    sentMessage = messageField.getString();
                    MainController.changeState((short) 90, (short) 89);
                break;
            }
        }else if(command == cmdChangePicture){
            // Points the session folder at GameConstants.picturesDir before the move to 354.
            controller.getGameSession().setFolder(GameConstants.picturesDir);
            MainController.changeState((short) 354, (short) 75);
        }
    }

    /**
     * Key handler registered through setKeyDispatcher. Like commandAction it branches on
     * MainController.state; in each state it handles, codes -61 and -62 act as the matching
     * command case does, e.g. in state 52 -62 validates like OK and -61 behaves like Back.
     */
    public boolean keyEvent(int keyCode) {
        try {
            switch (MainController.state) {
                case 12:
                    if (keyCode == -62) {
                        MainController.changeState((short) 6, (short) 12);
                    } else if (keyCode == -61) {
                        MainController.changeState((short) 6, (short) 12);
                    }
                    break;
                case 14:
                    if (keyCode == -62 || keyCode == -61) {
                        MainController.changeState((short) 6, (short) 14);
                    }
                    break;
                case 46:
                    if (keyCode == -62 || keyCode == -61) {
                        MainController.changeState((short) 6, (short) 46);
                    }
                    break;
                case 52:
                    if (keyCode == -62) {
                        if (nameField.getString().trim().equals("") || nameField.getString().indexOf("\n") != -1) {
                            MainController.backState = 51;
                            MainController.changeState((short) 376, (short) 52);
                        } else {
                            MainController.changeState((short) 39, (short) 52);
                        }
                    } else if (keyCode == -61) {
                        if (MainController.initialized) {
                            nameField.setString(HighScoreStore.playerName);
                            MainController.changeState((short) 37, (short) 52);
                        } else {
                            MainController.changeState((short) 6, (short) 52);
                        }
                    }
                    break;
                case 75:
                    if (keyCode == -61) {
                        phoneField.setString("");
                        subjectField.setString("");
                        messageField.setString("");
                        MainController.changeState((short) 37, (short) 75);
                    }
                    break;
               case 82:
                    if (keyCode == -61) {
                        phoneField.setString("");
                        messageField.setString("");
                        subjectField.setString("");
                        MainController.changeState((short) 247, (short) 82);
                    }
                    break;
                case 89:
                    if (keyCode == -61) {
                        messageField.setString("");
                        MainController.changeState((short) 127, (short) 89);
                    }
                    break;
                case 279:
                    if (keyCode == -61 || keyCode == -62) {
                        MainController.changeState((short) 81, (short) 279);
                    }
                    break;
                case 280:
                    if (keyCode == -61 || keyCode == -62) {
                        MainController.changeState((short) 88, (short) 280);
                    }
                    break;
                case 291:
                    if (keyCode == -61 || keyCode == -62) {
                        MainController.changeState((short) 263, (short) 291);
                    }
                    break;
                case 351:
                    if (keyCode == -62 || keyCode == -61) {
                        MainController.changeState((short) 55, (short) 351);
                    }
                    break;
                case 353:
                    if (keyCode == -61 || keyCode == -62) {
                        MainController.changeState((short) 74, (short) 353);
                    }
                    break;
            }
        } catch (Exception ex) {
        }
        // Always returns false, whatever the state or key; exceptions from the handlers are
        // absorbed.
        return false;
    }

    // at least two characters: an optional leading '+' followed by digits only
    private static boolean isDigits(String value) {
        // Examples: '+' and '7' fail on length, '+1' and '12' pass, '+-1' fails on '-', and '1+2'
        // fails because '+' is accepted only in first place.
        char charArray[] = value.toCharArray();
        int len = charArray.length;
        int from = 0;
        if (len == 0 || len == 1) {
            return false;
        }
        if (charArray[0] == '+') {
            from++;
        }
        for (int i = from; i < len; i++) {
            if (!Character.isDigit(charArray[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks whether to play again, choosing string 193 when the session task's index is above
     * currentTask's and 194 otherwise, with string 206 below; the state passed is 335, whose
     * commandAction case stores the Yes or No answer.
     */
    public void showPlayAgainPrompt() {
        deleteAll();
        clearCommands();
        setTitle(LocalizedStrings.getString(0));
        com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, MainController.guessIcon);
        if(controller.getGameSession().task.getIndex() > controller.getGameSession().currentTask.getIndex()) {
            append(LocalizedStrings.getString(193));
        }else {
            append(LocalizedStrings.getString(194));
        }
        append(new StringBuffer().append("\n\n").append(LocalizedStrings.getString(206)).toString());
        addCommand(cmdYes);
        addCommand(cmdNo);
        addCommand(cmdBack);
        MainController.changeState((short) 335, (short) 334);
        display.setCurrent(this);
    }
}
