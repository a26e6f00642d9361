/*
 * Draws a pause menu that slides in from the right, highlights the row under a cursor, scrolls
 * long labels and, after a confirm, shows a No/Yes page. handleKey only moves the cursor and
 * selection and, on a call after a select press, sets confirming and action. The next paint call
 * consumes them, either switching to the page or requesting an exit through RaceGame.instance and
 * clearing running. While needsLayout is set, paint only computes sizes and starts the slide, and
 * every later call draws a frame.
 */
package game;

import javax.microedition.lcdui.Graphics;

import dalnolor.util.BitmapFont;

public final class MenuScreen {
    private GameLabels labels;
    private String[][] options;
    private byte[] selection;
    private BitmapFont font;
    private int menuHeight;
    private int menuWidth;
    private int spaceWidth;
    public boolean needsLayout;
    public boolean confirming;
    public boolean sliding;
    public int action; // 0: open the page options, 1: leave, 2: leave and start the chosen entry
    private int leftMargin;
    private int top;
    /**
     * Horizontal offset of the panel: layout sets it to the width and the slide brings it to 0. A
     * select press is only taken while it is exactly 0.
     */
    public int slideX = -1;
    private int scrollStep;
    int slideLimit;
    private int blinkFrame;
    /**
     * One marquee offset per row, reallocated at each layout, so a switch between menu and page
     * starts every row unscrolled.
     */
    private int[] scrollOffsets;
    private int cursor;
    /**
     * Set by any call that carries no movement key, so holding a key moves the cursor or selection
     * once rather than every frame.
     */
    private boolean pressed;
    public boolean running = true;
    /**
     * A select press is stored here and carried out on a later call with no movement key, which in
     * practice is the release.
     */
    private boolean pendingSelect;
    public boolean acceptingInput = true;
    private int savedCursor;
    public MenuScreen(GameLabels gameLabels, RaceGame raceGame) {

        labels = gameLabels;
        switchMenu(false);
		font = BitmapFont.load(null, 1);
		spaceWidth = font.measure(" ", false);
        needsLayout = true;
       

    }

    public final void paint(Graphics g) {
        int w = g.getClipWidth();
        int h = g.getClipHeight();
        // Scale unit from the clip width: 10 on a 240-wide screen, 7 on a 176-wide one (1760 / 240
        // truncated).
        int u = 10 * w / 240;
        boolean wrap=false;

        if (!needsLayout) {
        	
		
        top = (h - menuHeight) / 2;
        g.setColor(0x5c5c5e);
        g.fillRoundRect(leftMargin + slideX, top, menuWidth, menuHeight, 5, 5);
        g.setColor(0x1a1a1c);
        // The darker inner panel starts w / 8 to the right, leaving a strip on the left for the
        // cursor marker.
        g.fillRoundRect(leftMargin + slideX + w / 8, top + u / 2, menuWidth, menuHeight - u, 5, 5);
        g.setColor(0x0);
        g.fillRect(0, h - font.getCharHeight() - 4, w, font.getCharHeight() + 4);
        font.setColor(0xff9500);
        font.drawText(5 * w / 240, h - font.getCharHeight() - 2, labels.lines[labels.labelSelect], g, Graphics.TOP
				| Graphics.LEFT);
        font.drawText(w - 5 * w / 240 - font.measure(labels.lines[labels.labelBack], false),
				h - font.getCharHeight() - 2, labels.lines[labels.labelBack],
				g, Graphics.TOP | Graphics.LEFT);
        int unselectedColor;
        int textX;
        for (int row = 0; row < options.length; row++) {
            int textColor = 0xffffff;
            unselectedColor = 0x804010;
            textX = leftMargin + slideX + w / 8 + u * 2;
			if(row==cursor){
				textColor=0x000000;
				unselectedColor=0x804010;
				 g.setColor(0xff9500);
	            g.fillRoundRect(textX -u, top+u, w, font.getCharHeight(),
	                    5, 5);
	            g.fillRoundRect(leftMargin + slideX + 5 * w / 240, top + u,
	                    w / 8 - 10 * h / 320, font.getCharHeight(), 5, 5);
	            // blinkFrame cycles 0 to 5, so borderSize runs 0, 0, 1, 1, 2, 2. The inset yellow
	            // box shrinks 2 pixels per step and vanishes on the 0 frames. The count only
	            // advances while no slide or confirm is in progress, so the blink pauses then.
	            int borderSize = (blinkFrame / 2) % 3;
	            if (sliding || confirming) {
	            } else {
	                if (borderSize != 0) {
	                    g.setColor(0xffd202);
	                    g.fillRoundRect(leftMargin + slideX + 5 * w / 240 + 2
	                            * borderSize, top + u + 2 * borderSize,
	                            w / 8 - 10 * h / 320 - 4 * borderSize,
	                            font.getCharHeight() - 4 * borderSize, 5, 5);
	                }
	                blinkFrame++;
	                if (blinkFrame > 5) {
	                    blinkFrame = 0;
	                }
	            }	
			}else if(row==1&&!labels.premium){
				textColor=0x000000;
			}
            String[] o = options[row];
            for (int col = 0; col < o.length; col++) {
                if (confirming) {
                    if (row == cursor) {
                        textColor = 0x000000;
                        if ((col - 1) == selection[row]) {
                            unselectedColor = 0x000000;
                        } else {
                            unselectedColor = 0x804010;
                        }
                    } else {
                        textColor = 0xffffff;
                        unselectedColor = 0x804010;
                    }
                }
                // Column 0 and the selected column use textColor, and the rest use
                // unselectedColor. On the page with selection 0, column 1 (No) gets textColor and
                // column 2 (Yes) the dimmer colour.
                if ((((col - 1) == selection[row]) || (col == 0))) {
                    font.setColor(textColor);
                } else {
                    font.setColor(unselectedColor);
                }
                if ((col - 1) == selection[row] && o.length == 1) {
                    font.setColor(textColor);
                }
                if (o[col].equals("")) {

                } else {
                    if (row == cursor) {
                        g.setColor(0xff9500);
                        g.fillRoundRect(textX - u+5, top + u, w,
                                font.getCharHeight(), 5, 5);
                        g.fillRoundRect(leftMargin + slideX + 5 * w / 240, top
                                + u, w / 8 - 10 * h / 320, font.getCharHeight(),
                                5, 5);
                        short stringwidth = font.measure(o[col], wrap);
                        // Text narrower than three quarters of the width stays still. Wider text
                        // moves 3 pixels left per frame and jumps to +stringwidth once past
                        // -stringwidth - 5. For a width of 200 the offset steps 0, -3, and so on
                        // down to -207, then restarts at 200.
                        if (stringwidth < (w * 3 / 4)) {
                            scrollOffsets[row] = 0;
                        } else {
                            scrollOffsets[row] = scrollOffsets[row] - 3;
                            if (scrollOffsets[row] < -stringwidth - 5) {
                                scrollOffsets[row] = stringwidth;
                            }

                        }
                        // Clips to the visible text window so scrolled text is cut at its edges.
                        // After drawing, the clip is reset to a fixed 240 by 320 area, not to w
                        // and h.
                        g.setClip(textX, top + u, w * 3 / 4, font
                                .getCharHeight());
                    } else {
                        scrollOffsets[row] = 0;
                    }
                    font.drawText(textX + scrollOffsets[row], top + u, o[col], g, Graphics.TOP|Graphics.LEFT);
                    g.setClip(0, 0, 240, 320);
                }
                textX += font.measure(o[col], false)
                        + spaceWidth;
            }
            top += font.getCharHeight() + u / 4;
        }
        if (sliding) {
            // Example with w 240: step 30 and limit 7, so slideX goes 240, 210, down to 0, then
            // -30, and then snaps to 0, giving nine frames of movement.
            slideX -= scrollStep;
            if (slideX <= -slideLimit) {
                slideX = 0;
                sliding = false;
            }
        }
        // A confirm is consumed here, one frame after handleKey sets it. Setting slideX to w hides
        // the panel, so the next layout slides it in again.
        if (confirming) {
            slideX = w;
            confirming = false;
            // Actions 1 and 2 end the menu with running false. Action 2 first restores the menu
            // cursor, so rows 1 to 4 map to the exit codes. Row 0 never reaches the page because
            // handleKey gives it action 1.
            if (action != 0) {
                if (action == 2) {
                    switchMenu(false);
                    if (cursor == 2) {
                        RaceGame.instance.requestExit(2);
                    }
                    if (cursor == 1) {
                        RaceGame.instance.requestExit(1);
                    }
                    if (cursor == 3) {
                        RaceGame.instance.requestExit(3);
                    }
                    if (cursor == 4) {
                        RaceGame.instance.requestExit(4);
                    }
                }
                running = false;
                return;
            } else {
                // Opening the page presets action to 1, so confirming No on the page keeps action
                // 1 and closes the whole menu, while Yes sets action 2.
                action = 1;
		switchMenu(true);
				needsLayout = true;
            }
    	}
        } else {
                // Layout frame, where nothing is drawn. Example with w 240: u is 10, menuHeight is
                // 20 plus 5 rows of char height + 2, slideLimit is 7, scrollStep is 30, and slideX
                // starts at 240.
                menuWidth = w;
                menuHeight = 2 * u + options.length * (font.getCharHeight() + u / 4);
                slideLimit = w / 32;
                scrollStep = w / 8;
                leftMargin = slideLimit;
                sliding = true;
                slideX = w;
                needsLayout = false;
                this.scrollOffsets = new int[options.length];
        }
}
			
		
	
    public final void handleKey(int keystate) {
        // Any call without bit 0x100 clears acceptingInput, so a select that is already held when
        // the menu opens is ignored until it is released once.
        if ((keystate & 0x100) == 0) {
            acceptingInput = false;
        }

        // pressed is only set again by a call without a movement key,
        // so a held key moves the cursor once

        if ((keystate & 2) != 0) {
            // Bit 2 moves the cursor up and bit 0x40 moves it down, clamped to 0 and
            // options.length - 1. These checks come first, so a movement key overrides a
            // simultaneous select.
            if (pressed) {
                cursor--;
                if (cursor < 0) {
                    cursor = 0;
                }
            }
            pressed = false;
            return;
        }
        if ((keystate & 0x40) != 0) {
            if (pressed) {
                cursor++;
                if (cursor >= options.length) {
                    cursor = options.length - 1;
                }
            }
            pressed = false;
            return;
        } else if ((slideX == 0) && ((keystate & 0x100) != 0)) {
            if (!acceptingInput) {
                pendingSelect = true;
                pressed = false;
				return;
			}
        } else if ((keystate & 4) != 0) {
            // On the single-row page, left lowers and right raises the selection, clamped to 0
            // through length - 2. With three columns that is 0 (No) to 1 (Yes), so pressing right
            // at 1 gives 2, which is put back to 1.
            if (pressed) {
                if (options.length == 1) {
                    selection[cursor]--;
                    if (selection[cursor] < 0) {
                        selection[cursor] = 0;
                    }
                } else {
                    selection[cursor]++;
                    if (selection[cursor] >= options[cursor].length - 1) {
                        selection[cursor] = (byte) (options[cursor].length - 2);
                    }
                }
            }
            pressed = false;
            return;
        } else if ((keystate & 0x20) != 0) {
            if (pressed) {
                if (options.length == 1) {
                    selection[cursor]++;
                    if (selection[cursor] >= options[cursor].length - 1) {
                        selection[cursor] = (byte) (options[cursor].length - 2);
                    }
                } else {
                    selection[cursor]--;
                    if (selection[cursor] < 0) {
                        selection[cursor] = 0;
                    }
                }
            }
            pressed = false;
            return;
        } else {
            pressed = true;

            // On the main menu, row 0 sets action 1 and closes the menu. Rows 2 to 4, and row 1
            // with premium, set action 0 to open the page. Row 1 without premium clears
            // confirming, so nothing happens. On the page only Yes, selection 1, sets action 2.
            if (pendingSelect) {
                pendingSelect = false;
                confirming = true;
                if (options == GameLabels.menuOptions) {
                    if (cursor == 0) {
                        action = 1;
                        return;
                    }
                    if ((cursor == 2) || (cursor == 3) || (cursor == 4)
                            || ((cursor == 1) && labels.premium)) {
                        action = 0;
                        return;
                    }
                    confirming = false;
                } else {
                    if (labels.selectionState[0] == 1) {
                        action = 2;
                    }
                }
            }
        }
	

    }
    /**
     * Both branches swap in arrays owned by GameLabels, so selection changes land there directly.
     * Showing the page saves the menu cursor and resets the page to No; leaving it restores the
     * cursor.
     */
    private void switchMenu(boolean showPage){
		if(showPage){
			options = labels.pageOptions;
			savedCursor = cursor;
			cursor = 0;
			selection = labels.selectionState;
			selection[0] = 0;

        }else{
			options = GameLabels.menuOptions;
 		    selection = GameLabels.selection;
			cursor = savedCursor;
		}
	}
}
