/*
 * Stand-in for the phone's vibration motor: MicroEmulator's device ignores Display.vibrate, so this
 * device (named by stubs/resources/phone/device.xml) records each call instead.
 * It also gives a Form's item commands to the soft keys, as the phone does: MicroEmulator 2.0.4 keeps
 * them off the soft keys, cannot focus an image or text item, and may leave a Form without focus; and it
 * shows the camera's viewfinder on the game's Canvas (MicroEmulator has no video layer). Its soft keys run
 * their commands in the phone's event thread, after the events queued before them, as MIDP's serialized
 * callbacks do: MicroEmulator 2.0.4 runs them in the key's own thread, where its soft-key menu read the chosen
 * row only after handing the screen back, which the event thread may already have shown and with it reset
 * the menu to its first row.
 */
package phone;

import java.awt.Graphics;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Manager;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.ui.CommandImplUI;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.impl.ui.CommandManager;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.ui.AlertUI;
import org.microemu.device.ui.CanvasUI;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.device.ui.FormUI;
import org.microemu.device.ui.ListUI;
import org.microemu.device.ui.TextBoxUI;
import org.microemu.device.ui.UIFactory;

public class PhoneDevice extends J2SEDevice {

    /** How often the game has vibrated the phone, and for how long the last time (ms). */
    public static int vibrations;

    public static int lastVibration;

    public boolean vibrate(int duration) {
        vibrations++;
        lastVibration = duration;
        return true;
    }

    private final J2SEInputMethod keys = new J2SEInputMethod() {
        public void buttonPressed(J2SEButton button, char keyChar) {
            inEventThread(button, () -> super.buttonPressed(button, keyChar));
        }

        public void buttonReleased(J2SEButton button, char keyChar) {
            inEventThread(button, () -> super.buttonReleased(button, keyChar));
        }
    };

    public InputMethod getInputMethod() {
        return keys;
    }

    static void inEventThread(J2SEButton button, Runnable key) {
        if (button instanceof SoftButton) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay().callSerially(key);
        } else {
            key.run();
        }
    }

    private final UIFactory ui = new UIFactory() {
        public EventDispatcher createEventDispatcher(Display display) {
            EventDispatcher events = new EventDispatcher() {
                protected void post(Event event) {
                    super.post(event);
                    offerItemCommands();
                    if (event instanceof PaintEvent) {
                        paintViewfinder();
                    }
                }
            };
            Thread thread = new Thread(events, EventDispatcher.EVENT_DISPATCHER_NAME);
            thread.setDaemon(true);
            thread.start();
            return events;
        }

        public AlertUI createAlertUI(Alert alert) {
            return PhoneDevice.super.getUIFactory().createAlertUI(alert);
        }

        public CanvasUI createCanvasUI(Canvas canvas) {
            return PhoneDevice.super.getUIFactory().createCanvasUI(canvas);
        }

        public CommandUI createCommandUI(Command command) {
            return PhoneDevice.super.getUIFactory().createCommandUI(command);
        }

        public FormUI createFormUI(Form form) {
            return PhoneDevice.super.getUIFactory().createFormUI(form);
        }

        public ListUI createListUI(List list) {
            return PhoneDevice.super.getUIFactory().createListUI(list);
        }

        public TextBoxUI createTextBoxUI(TextBox textBox) {
            return PhoneDevice.super.getUIFactory().createTextBoxUI(textBox);
        }
    };

    public UIFactory getUIFactory() {
        return ui;
    }

    /** The camera's viewfinder over the Canvas that shows it (MMAPI's USE_DIRECT_VIDEO), after the Canvas painted. */
    static void paintViewfinder() {
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        Displayable current = ma == null || ma.getDisplayAccess() == null ? null : ma.getDisplayAccess().getCurrent();
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        J2SEMutableImage screen = (J2SEMutableImage) display.getDisplayImage();
        if (current instanceof Canvas && screen != null) {
            synchronized (screen) {
                Graphics g = screen.getImage().getGraphics();
                g.translate(display.getDisplayPaintable().x, display.getDisplayPaintable().y);
                Manager.paintViewfinder(current, g);
            }
        }
    }

    /**
     * After each UI event, as on the phone: a Form with focusable items has one in focus, and its soft keys
     * (and their menu) carry the Form's commands, the focused item's and those of items MicroEmulator 2.0.4
     * cannot focus (an ImageItem or StringItem with commands), in priority order as CommandManager needs.
     */
    static void offerItemCommands() {
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        Displayable current = ma == null || ma.getDisplayAccess() == null ? null : ma.getDisplayAccess().getCurrent();
        if (!(current instanceof Form)) {
            return;
        }
        Form form = (Form) current;
        try {
            Field focus = Form.class.getDeclaredField("focusItemIndex");
            Field itemCommands = Item.class.getDeclaredField("commands");
            Method focusable = Item.class.getDeclaredMethod("isFocusable");
            Method hasFocus = Item.class.getDeclaredMethod("hasFocus");
            Method setFocus = Item.class.getDeclaredMethod("setFocus", boolean.class);
            Method formCommands = Displayable.class.getDeclaredMethod("getCommands");
            Method itemCommand = Command.class.getDeclaredMethod("getItemCommand", Item.class);
            AccessibleObject.setAccessible(new AccessibleObject[] {focus, itemCommands, focusable, hasFocus, setFocus, formCommands, itemCommand}, true);
            int focused = focus.getInt(form);
            if (focused < 0 || focused >= form.size() || !((Boolean) hasFocus.invoke(form.get(focused))).booleanValue()) {
                focus.setInt(form, focused = -1);
                for (int i = 0; i < form.size() && focused == -1; i++) {
                    if (((Boolean) focusable.invoke(form.get(i))).booleanValue()) {
                        setFocus.invoke(form.get(i), Boolean.TRUE);
                        focus.setInt(form, focused = i);
                    }
                }
            }
            Vector commands = new Vector((Vector) formCommands.invoke(form));
            Vector offered = new Vector(commands);
            for (int i = 0; i < form.size(); i++) {
                Item item = form.get(i);
                if (i == focused || !((Boolean) focusable.invoke(item)).booleanValue()) {
                    Vector own = (Vector) itemCommands.get(item);
                    for (int j = 0; j < own.size(); j++) {
                        if (!offered.contains(own.elementAt(j))) {
                            offered.addElement(own.elementAt(j));
                            commands.addElement(itemCommand.invoke(own.elementAt(j), item));
                        }
                    }
                }
            }
            Vector commandsUI = new Vector();
            for (int i = 0; i < commands.size(); i++) {
                Command command = (Command) commands.elementAt(i);
                int at = commandsUI.size();
                while (at > 0 && ((CommandImplUI) commandsUI.elementAt(at - 1)).getCommand().getPriority() > command.getPriority()) {
                    at--;
                }
                commandsUI.insertElementAt(new CommandImplUI(command), at);
            }
            CommandManager.getInstance().updateCommands(commandsUI);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
