/*
 * Contract for a screen that is advanced once per frame and then drawn.
 */
package dalnolor.mainframe;

import javax.microedition.lcdui.Graphics;

public interface Scene
{
    public void update();
    public void render(Graphics g);
}
