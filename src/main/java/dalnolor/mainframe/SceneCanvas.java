/*
 * Runs a full-screen frame loop on a canvas. Each pass copies the pressed-key bits, asks the
 * active scene to update, repaints synchronously, and then clears keys that have been both seen
 * and released. Platform key events become bit masks in static fields, so all instances share one
 * key state, and consumeKey reads it. paint forwards drawing to the active scene, which the
 * constructor sets to this canvas. run calls init once, loops until stop clears the running flag,
 * and then asks the MIDlet to end.
 */
package dalnolor.mainframe;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class SceneCanvas
    extends Canvas
    implements Runnable, Scene
{
    
    /**
     * The fields hold four bit sets: bits pressed and not yet cleared, bits released since the
     * last clear, a snapshot taken before each update, and direction and fire bits kept from press
     * to release.
     */
    private static int pressedKeys,
                       releasedKeys,
                       seenKeys,
                       actionState;

    /**
     * Time in milliseconds before which consumeKey reports no key; 0 means no wait is pending.
     */
    private static long repeatUntil;
    
    /**
     * Fixed to 240 by 300 in the constructor and returned by getWidth and getHeight in place of
     * the canvas's own size.
     */
    protected static short screenWidth,
                           screenHeight;

    private static boolean running;
    
    public static MIDlet midlet;
    
    /**
     * Scene whose update and render run each frame.
     */
    private static Scene activeScene;

    /**
     * Set to a soft-key bit when -21 or -22 is pressed, and to -999 on any release.
     */
    public int softKeyCode;
    /**
     * Most recent pressed key code, reset to -111 on any release.
     */
    public static int lastKeyCode;

    /**
     * Everything set here except the soft-key field is static, so building a second canvas resets
     * the shared screen size, running flag, MIDlet and active scene.
     */
    public SceneCanvas(MIDlet midlet)
    {
        this.setFullScreenMode(true);
        screenWidth = 240;
        screenHeight = 300;
        running = true;
        SceneCanvas.midlet = midlet;
        Display.getDisplay(midlet);

        activeScene = this;
        
    }
    
    public final void run()
    {
        init();
        while (running)
        {
            try
            {
                // The snapshot is taken before update, so the clear at the end of the pass only
                // drops keys this update could see; serviceRepaints waits for paint, so each frame
                // is drawn after its update.
                seenKeys = pressedKeys;
                activeScene.update();
                this.repaint();
                this.serviceRepaints();
                // Event type 3 ignores the key code and the game action and only clears consumed
                // keys.
                updateKeyState(0, 0, 3);
            }
            catch(Exception e) { /* we don't really care what error is thrown. */ }
        }
        // Reached only after stop clears the flag, because exceptions inside the loop are
        // swallowed and never end it.
        midlet.notifyDestroyed();
    }
    
    public abstract void init();
    
    public abstract void update();
    
    public abstract void render(Graphics g);
    
    /**
     * Soft keys get the same bits that updateKeyState gives them; if getGameAction throws, the
     * game action stays 0 and only the key-code table applies.
     */
    protected final void keyPressed(int keyCode)
    {
        lastKeyCode = keyCode;
        int ga = 0;
        try
        {
            switch(keyCode)
            {
                case -22:
                    softKeyCode = 0x200000;
                    break;

                case -21:
                    softKeyCode = 0x100000;
                    break;
            }

            ga = this.getGameAction(keyCode);
        } catch(Exception e) {} // getGameAction may reject key codes it does not know.
        this.updateKeyState(keyCode, ga, 1);
    }
    protected final void keyReleased(int keyCode)
    {
        // Any release clears both last-key fields, even while another key is still held.
        lastKeyCode = -111;
        softKeyCode = -999;
        int ga = 0;
        try
        {
            ga = this.getGameAction(keyCode);
        } catch(Exception e) {} // getGameAction may reject key codes it does not know.
        this.updateKeyState(keyCode, ga, 2);
    }

    /**
     * Synchronized so that key events and the per-frame clear never interleave their
     * read-modify-write of the shared masks. The key-code table is tried first, and only a code it
     * does not map falls back to the game action.
     */
    private final synchronized void updateKeyState(int keyCode, int gameAction, int eventType)
    {
        int keyMask = 0x00000000;
        int actionMask = 0x00000000;
        switch(keyCode)
        {
            case '#': 
                keyMask = 0x00000800;
                actionMask = 0x00001000;
                break;
            case '*':
                keyMask = 0x00000400;
                actionMask = 0x00000800;
                break;
            case -8:
                keyMask = 0x00080000;
                break;
            case -22: // Right Softkey
                keyMask = 0x00200000;
                break;
            case -21: // Left Softkey
                keyMask = 0x00100000;
                break;
            case '0':
                keyMask = 0x00000001;
                break;
            case '1':
                keyMask = 0x00000002;
                break;
            case '2':
                keyMask = 0x00000004;
                actionMask = 0x00000002; // Up
                break;
            case '3':
                keyMask = 0x00000008;
                break;
            case '4':
                keyMask = 0x00000010;
                actionMask = 0x00000004; // Left
                break;
            case '5':
                keyMask = 0x00000020;
                actionMask = 0x00000100; // Fire
                break;
            case '6':
                keyMask = 0x00000040;
                actionMask = 0x00000020; // Right
                break;
            case '7':
                keyMask = 0x00000080;
                break;
            case '8':
                keyMask = 0x00000100;
                actionMask = 0x00000040; // Down
                break;
            case '9':
                keyMask = 0x00000200;
                break;
        }
        // Example: pressing '2' gives keyMask 0x4 and actionMask 0x2, so its game action is
        // ignored; a code outside the table with game action 1 gets keyMask 0x2000 and the Up
        // action bit.
        if (keyMask == 0 && gameAction != 0)
        {

            switch(gameAction)
            {

                case 1:
                    keyMask = 0x00002000;
                    actionMask |= 0x00000002; // Up
                    break;

                case 2:
                    keyMask = 0x00001000;
                    actionMask |= 0x00000004; // Left
                    break;

                case 6:
                    keyMask = 0x00008000;
                    actionMask |= 0x00000040; // Down
                    break;

                case 5:
                    keyMask = 0x00004000;
                    actionMask |= 0x00000020; // Right
                    break;

                case 8:
                    keyMask = 0x00010000;
                    actionMask |= 0x00000100; // Fire
                    break;

                case 9:
                    keyMask = 0x00020000;
                    actionMask |= 0x00000200; // Game A
                    break;

                case 10:
                    keyMask = 0x00040000;
                    actionMask |= 0x00000400; // Game B
                    break;

                // Game C and D leave keyMask at 0, so they change only actionState, never the
                // pressed or released bits.
                case 11:
                    actionMask |= 0x00000800; // Game C
                    break;

                case 12:
                    actionMask |= 0x00001000; // Game D
                    break;

            }

        }
        switch(eventType)
        {
            // A press only adds bits; they are cleared in case 3 or by consumeKey.
            case 1:
                pressedKeys |= keyMask;
                if (actionMask != 0)
                {
                    actionState |= actionMask;
                }
                break;

            // A release sets a bit in releasedKeys instead of clearing pressedKeys, so a tap
            // shorter than one frame is still seen by the next update.
            case 2:
                releasedKeys |= keyMask;
                if (actionMask != 0)
                {
                    actionState &= ~actionMask;
                }
                break;

            // A released key is cleared once an update has seen it pressed; a press and release
            // that both arrive after this frame's update stay set for the next one.
            case 3:
                // Example: bit 0x4 is pressed and released before an update, giving seenKeys 0x4
                // and releasedKeys 0x4, so both masks lose 0x4; if the key is still held,
                // releasedKeys lacks 0x4 and pressedKeys keeps it.
                seenKeys &= releasedKeys;
                pressedKeys &= ~seenKeys;
                releasedKeys &= ~seenKeys;
        }
    }

    public final int getWidth()
    {
        return screenWidth;
    }
    
    public final int getHeight()
    {
        return screenHeight;
    }

    /**
     * Returns true when any bit of keyMask is pressed, subject to a repeat delay. Timeout 1 clears
     * all pressed bits and waits 50 ms, another positive timeout waits that many milliseconds
     * without clearing, and 0 or less sets no delay. While a delay runs, every call returns false,
     * whatever key it asks about. Example: consumeKey(0x20, 200) at time T returns true, and all
     * calls then return false until T+200.
     */
    public static final boolean consumeKey(int keyMask, int timeout)
    {
        if (repeatUntil != 0)
        {
            if (System.currentTimeMillis() - repeatUntil < 0) { return false; }
            repeatUntil = 0;
        }
        if ((pressedKeys & keyMask) != 0)
        {
            if (timeout == 1)
            {
                pressedKeys = 0;
                timeout = 50;
            }
            if (timeout > 0) { repeatUntil = System.currentTimeMillis() + timeout; }
            return true;
        }
        return false;
    }

    /**
     * Draws through this canvas's own render while it is the active scene, otherwise through the
     * active scene's.
     */
    public final void paint(Graphics g)
    {
        if (activeScene == this) { this.render(g); }
        else { activeScene.render(g); }
    }

    /**
     * Only clears the flag: the loop finishes its current pass and then notifies the MIDlet that
     * it is destroyed.
     */
    protected void stop()
    {
        running = false;
    }

}
