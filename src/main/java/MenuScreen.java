/**
 * Runs the front-end screens of the game: the sound prompt, loading screen, splash fade,
 * press-any-key screen, the seven-row main list, settings, the paged instructions, the about text
 * and the three-slot load list. The host object `game` holds the current screen number, and each
 * entry point switches on it: `setupScreen` prepares state when a screen opens, `update` advances
 * timers once per tick, `paint` draws, and `handleKey` routes input to a per-screen handler.
 * Screen changes go through `game.setScreen`, and several reach screen 11, whose code is
 * elsewhere. Shared `GameData` flags carry hand-offs between these calls, such as drawing the
 * loading text before images load, a delay after a menu choice, and skipping repaints of an
 * unchanged instructions page.
 */
public final class MenuScreen implements Scene {
    /**
     * Host object: holds the current screen number, the mode, graphics and image slots, and
     * performs screen changes and exit.
     */
    private RandomSource game;
    /**
     * Shared game state. Flags here such as `screenDrawn`, `menuConfirmed` and `loadingShown` link
     * the paint, update and key paths.
     */
    private GameData state;
    /**
     * On screen 1 this counts ticks up to the splash hand-off. On screen 2 it cycles 0..9 to blink
     * the prompt.
     */
    private int timer;
    private String[] lines;
    private String title;
    private int selected;
    /**
     * Lowest row the main list can select: 0 in mode 1, otherwise 1, so row 0 can only be reached
     * in mode 1.
     */
    public int minIndex;
    public int page;
    /**
     * Last key passed to `handleKey`. On screens 7 to 9, `update` replays it while `keyTimer` runs
     * down, until `clearPendingKey` resets it.
     */
    private int pendingKey;
    /**
     * Ticks left before the pending key is replayed. `handleKey` sets it to 5 each time, so a held
     * key repeats every 5 updates.
     */
    private int keyTimer;
    /**
     * Width passed to text wrapping, and the base for `textX` centring. Both are set in
     * `setupScreen`.
     */
    private int wrapWidth = 0;
    private int panelHeight = 0;
    private int textX = 0;
    /**
     * Number of wrapped lines shown at once. It also bounds scrolling: the first visible line
     * stops at `lines.length - linesPerPage`.
     */
    private int linesPerPage;
    /**
     * Passed unchanged to `state.applySettings` when settings are left. This class never assigns
     * it, so it keeps its default of 0.
     */
    private int savedValue;
    /**
     * Sound choice being edited on the settings screen. It only reaches `SoundManager` when that
     * screen is left.
     */
    private boolean soundEnabled;
    /**
     * Vibration choice being edited: 1 paints On and 0 paints Off. Any other value paints N/A.
     */
    private byte vibrationState;
    /**
     * Static, so each new `MenuScreen` replaces the font that every instance shares.
     */
    public static Font smallFont;
    public Font menuFont;
    public Font bodyFont;
    public Font titleFont;
    /**
     * Ticks since the last reset, capped at 20 by `update`. It times the main-list marker slide,
     * the confirm delay and the first instructions paint.
     */
    public int ticks;
    public String memoryText;
    /**
     * Row the main-list marker is sliding away from. `paintRaceTrack` moves the marker from this
     * row toward `selected`.
     */
    public int previousIndex;
    /**
     * Byte passed to `SoundManager.playMidi` from the main list. Keys 49 and 51 cycle it through
     * 0..5 with wrap-around.
     */
    public byte volumeLevel = 0;

    /**
     * Builds the title, small and body fonts from `GameData` glyph tables. Setting `smallFont`
     * here overwrites the static copy.
     */
    public MenuScreen(RandomSource game, GameData gameData) {
        this.game = game;
        this.state = gameData;
        this.titleFont = new Font((short) 66, GameData.smallGlyphs, (byte) 11, GameData.smallWidths);
        smallFont = new Font((short) 56, GameData.smallFontGlyphs, (byte) 9, GameData.smallFontMetrics);
        this.bodyFont = new Font((short) 107, GameData.mediumGlyphs, (byte) 9, GameData.mediumWidths);
        this.bodyFont.color = -1;
    }

    /**
     * Resets all image slots and loads slots 1 to 52. It then builds further slots (100 and up) by
     * recolouring or tinting loaded images. `update` calls this only after the loading screen has
     * been painted, so that text shows first.
     */
    public final void initGraphics() {
        Graphics graphics = this.game.graphics;
        graphics.resetImages(true);
        // Slot 0 is the splash image. `update` rewrites this third argument from 90 down to 0
        // during the splash.
        graphics.tintImage(0, 0, 90, 255, 255, 255);
        for (int i = 1; i < 53; i++) {
            graphics.loadImage(i);
        }
        graphics.recolorImage(89, 100, new int[]{16777214}, new int[]{16648448});
        graphics.tintImage(61, 101, 100, 255, 255, 254);
        graphics.tintImage(65, 107, 100, 255, 254, 255);
        graphics.tintImage(65, 126, 100, 66, 65, 66);
        graphics.tintImage(65, 108, 100, 61, 92, 92);
        graphics.tintImage(63, 112, 100, 39, 107, 115);
        graphics.tintImage(63, 113, 100, 87, 33, 10);
        graphics.tintImage(65, 115, 100, 39, 107, 115);
        graphics.tintImage(65, 116, 100, 87, 33, 10);
        graphics.tintImage(65, 117, 100, 134, 42, 41);
        graphics.tintImage(65, 118, 100, 198, 255, 0);
        graphics.tintImage(63, 114, 100, 254, 255, 255);
        graphics.tintImage(62, 119, 100, 39, 107, 115);
        graphics.tintImage(62, 120, 100, 87, 33, 10);
        graphics.tintImage(62, 121, 100, 134, 42, 41);
        graphics.tintImage(62, 122, 100, 254, 0, 0);
        graphics.tintImage(61, 102, 100, 0, 145, 160);
        graphics.tintImage(61, 103, 100, 87, 33, 10);
        graphics.tintImage(61, 104, 100, 134, 42, 41);
        graphics.tintImage(61, 105, 100, 134, 95, 24);
        graphics.tintImage(61, 106, 100, 255, 254, 255);
        graphics.tintImage(60, 123, 100, 254, 255, 255);
    }

    /**
     * Runs when a screen opens. It resets the tick and key state, derives the text layout, and
     * then sets up the selection, text and images that the new screen needs.
     */
    public final void setupScreen() {
        this.timer = 0;
        // -9999 marks that no key is pending
        this.pendingKey = -9999;
        this.state.screenDrawn = false;
        this.wrapWidth = 240;
        // The panel leaves room for two small-font lines plus 8 pixels. For example, with a font
        // height of 10 the panel is 240 - 20 - 8 = 212.
        this.panelHeight = 240 - smallFont.height * 2 - 8;
        // `wrapWidth` is 240 here, so `textX` comes out as 0.
        this.textX = (240 - this.wrapWidth) / 2;
        // Each line takes the font height plus 2 pixels of spacing, after 8 pixels of padding.
        // With a height of 10 this gives (212 - 8) / 12 = 17 lines. Later cases overwrite the
        // value.
        this.linesPerPage = (this.panelHeight - 8) / (smallFont.height + 2);
        switch (this.game.screen) {
            case 2:
                SoundManager.playMidi(0, false);
                return;
            case 3:
                // Clearing `ticks` and `menuConfirmed` keeps the marker from animating and stops
                // `update` from acting on a stale choice.
                this.ticks = 0;
                this.state.menuConfirmed = false;
                if (this.game.mode == 1) {
                    this.minIndex = 0;
                    this.previousIndex = 0;
                    this.selected = 0;
                    return;
                } else {
                    this.minIndex = 1;
                    this.previousIndex = 1;
                    this.selected = 1;
                    return;
                }
            case 4:
            case 5:
                this.selected = 0;
                // Re-runs one of the tints from `initGraphics` on slot 107 before the settings
                // screen is drawn.
                this.game.graphics.tintImage(65, 107, 100, 255, 254, 255);
                this.lines = new String[2];
                this.lines[0] = "Sound";
                // The switches are copied from `SoundManager` into local fields, and
                // `handleSettingsKey` writes them back only on exit.
                if (SoundManager.isSfxEnabled()) {
                    this.soundEnabled = true;
                } else {
                    this.soundEnabled = false;
                }
                this.lines[1] = "Vibration";
                if (SoundManager.isVibrationEnabled()) {
                    this.vibrationState = 1;
                } else {
                    this.vibrationState = 0;
                }
                this.title = "Settings";
                return;
            case 7:
            case 8:
                this.selected = 0;
                this.page = 0;
                this.ticks = 0;
                // Wraps the page-0 help text to `wrapWidth - 19`. `loadHelpText` wraps the same
                // text to `wrapWidth - 15` once the user changes page.
                this.lines = this.titleFont.wrapText("With the first sum of money at the beginning, start to achieve your goals in generating as much money as possible and take part in the races by buying your own horses.\n\nBetting\nVisit Racecourse and bet on your favourite horse. As a spectator, you can view horses' details at Race Info and refer to the odds for possible returns. There are odds showing returns of full tracks as well. Choose Start Race if you have confirmed your stake.\n\nPurchase of Horses\nWhen your balance of wealth reaches a certain level, you will be eligible to visit Horse Market to buy horses for races. You can arrange trainings to elevate their energy and stability levels.\n\nHorse's Status\nAfter buying a horse, it will be sent to the Stable. You can view their health and status there. View their status before sending them to races. You may get the horse retired if there is inadequate space for new horses.\n\nVault\nSave your records here.\n\nYour ultimate goal is to get the Champion and get a zillion of wealth. Make a sensible stake and get the huge returns! A special ever-winning horse will be rewarded as bonus upon acquisition of Championship.".toCharArray(), this.wrapWidth - 19);
                this.title = "Instructions";
                // Overrides the value derived above, so page 0 scrolls by a fixed 14 lines.
                this.linesPerPage = 14;
                // Frees images before loading slot 95. The tint of slot 107 is redone after the
                // release.
                this.game.graphics.releaseImages();
                this.game.graphics.tintImage(65, 107, 100, 255, 254, 255);
                this.game.graphics.loadImage(95);
                return;
            case 9:
                this.selected = 0;
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append("Examplesoft\nHorse Racing Master\n");
                // `getVersionText` returns an empty string when the version is unusable, which
                // leaves a blank line.
                stringBuffer.append("" + getVersionText() + "\n");
                stringBuffer.append("\nProgram by Examplesoft.\n(c) Examplesoft 2006.\nAll Rights Reserved.\nwww.examplesoft.example");
                this.lines = this.titleFont.wrapText(stringBuffer.toString().toCharArray(), 105);
                // The About text is wrapped to 105 pixels, and the same 105 is used as the visible
                // height. With a font height of 10 that is 105 / 12 = 8 lines.
                this.linesPerPage = 105 / (this.titleFont.height + 2);
                this.title = "About";
                return;
            case 13:
                this.title = "Load Game";
                this.game.graphics.tintImage(65, 126, 100, 66, 65, 66);
                // The load-slot font is created after slot 126 is re-tinted on the line above.
                this.menuFont = new Font((short) 126, GameData.mediumGlyphs, (byte) 10, GameData.mediumWidths);
                this.menuFont.color = -1;
                return;
            case 14:
                this.game.graphics.tintImage(65, 107, 100, 255, 254, 255);
                return;
            default:
                return;
        }
    }

    public final void pauseSound() {
        SoundManager.stopAll();
    }

    /**
     * Clears `screenDrawn` so the next paint redraws in full. Music restarts for every screen
     * except 0, 1 and 5.
     */
    public final void onShow() {
        this.state.screenDrawn = false;
        switch (this.game.screen) {
            case 0:
            case 1:
            case 5:
                return;
            default:
                SoundManager.playMidi(0, false);
                return;
        }
    }

    /**
     * Advances per-screen timers and acts on state that key handlers set, so that transitions
     * happen here rather than inside key events.
     */
    public final void update() {
        // The cap keeps `ticks` small. Every threshold that reads it is 20 or lower.
        if (this.ticks < 20) {
            this.ticks++;
        }
        switch (this.game.screen) {
            case 1:
                this.timer++;
                // The splash runs for 21 updates: it fades during the first 10 and then holds
                // until `timer` passes 20.
                if (this.timer > 20) {
                    this.game.setScreen((byte) 2);
                    return;
                } else if (this.timer <= 10) {
                    // The argument falls linearly. `timer` 1 gives 90, 5 gives 50 and 10 gives 0,
                    // matching the 90 set in `initGraphics`.
                    this.game.graphics.tintImage(0, 0, (10 - this.timer) * 100 / 10, 255, 255, 255);
                    return;
                } else {
                    return;
                }
            case 2:
                this.timer++;
                // Wraps 0..9, so `paintPressAnyKey` shows the text 7 of every 10 ticks.
                this.timer %= 10;
                return;
            case 3:
                // A confirmed choice waits until `ticks` passes 6 (7 updates after confirmation),
                // giving the marker blink time to show.
                if (this.state.menuConfirmed && this.ticks > 6) {
                    switch (this.selected) {
                        case 0:
                            this.game.mode = 2;
                            this.game.setScreen((byte) 11);
                            return;
                        case 1:
                            this.game.mode = 0;
                            // The new-game branch empties the horse list, sets money to 50000 and
                            // resets the day count before entering screen 11 in mode 0.
                            this.state.horses = new Fighter[0];
                            this.state.money = 50000;
                            this.state.retirementShown = false;
                            this.state.day = 0;
                            this.game.setScreen((byte) 11);
                            return;
                        case 2:
                            this.game.setScreen((byte) 13);
                            return;
                        case 3:
                            this.game.setScreen((byte) 4);
                            return;
                        case 4:
                            this.game.setScreen((byte) 8);
                            return;
                        case 5:
                            this.game.setScreen((byte) 9);
                            return;
                        case 6:
                            this.game.exit();
                            return;
                        default:
                            return;
                    }
                } else {
                    return;
                }
            case 7:
            case 8:
            case 9:
                // Key auto-repeat for the scrolling screens: when the countdown reaches 0, the
                // stored key is replayed through `handleKey`, which restarts the countdown.
                if (this.pendingKey != -9999 && this.keyTimer > 0) {
                    this.keyTimer--;
                    if (this.keyTimer == 0) {
                        handleKey(this.pendingKey);
                        return;
                    }
                    return;
                }
                return;
            case 14:
                // Second half of the loading hand-off. `paint` sets this flag after drawing
                // LOADING..., so the slow image load runs only once that frame has been drawn.
                if (this.state.loadingShown) {
                    initGraphics();
                    this.state.loadingShown = false;
                    this.game.setScreen((byte) 1);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Dispatches to the painter for the current screen. In debug mode it then overlays free and
     * total memory on every screen.
     */
    public final void paint(Graphics graphics) {
        switch (this.game.screen) {
            case 0:
                paintSoundPrompt(graphics);
                break;
            case 1:
                paintSplash(graphics);
                break;
            case 2:
                paintPressAnyKey(graphics);
                break;
            case 3:
                paintRaceTrack(graphics);
                break;
            case 4:
            case 5:
                paintSettings(graphics);
                break;
            case 7:
            case 8:
                paintInstructions(graphics);
                break;
            case 9:
                paintAbout(graphics);
                break;
            case 13:
                paintMenu(graphics);
                break;
            case 14:
                graphics.resetClip();
                graphics.setColor(256);
                graphics.fillRect(0, 0, 240, 240);
                // Right-aligns the text by hand: it starts at 240 minus the text width minus 5.
                this.bodyFont.drawText(graphics, 240 - this.bodyFont.stringWidth("LOADING...") - 5, 220, "LOADING...");
                // Sets the flag that `update` waits for, and that makes `handleKey` ignore input
                // until loading ends.
                this.state.loadingShown = true;
                break;
        }
        if (this.state.debug) {
            this.memoryText = "" + Runtime.getRuntime().freeMemory() + ":" + Runtime.getRuntime().totalMemory();
            graphics.drawString(this.memoryText, 2, 230);
        }
    }

    private void paintSoundPrompt(Graphics graphics) {
        graphics.setColor(16777214);
        graphics.fillRect(0, 0, 240, 240);
        smallFont.drawText(graphics, 120, (240 - smallFont.height) >> 1, "Enable Sound?", (byte) 1);
        paintChoices(graphics, "Yes", "No");
    }

    private void paintSplash(Graphics graphics) {
        graphics.setRGB(255, 255, 255);
        graphics.fillRect(0, 0, 240, 240);
        // Slot 0 may be empty, so the draw is skipped when it is null. The image is centred by
        // halving the spare width and height with a shift.
        if (graphics.images[0] != null) {
            graphics.drawImage(0, (240 - graphics.imageWidth(0)) >> 1, (240 - graphics.imageHeight(0)) >> 1);
        }
    }

    private void paintPressAnyKey(Graphics graphics) {
        graphics.drawImage(52, 0, 0);
        // `timer` cycles 0..9, so the prompt is visible for values 0 to 6 and hidden for 7 to 9.
        if (this.timer <= 6) {
            this.bodyFont.drawText(graphics, 120, 180, "Press Any Key", (byte) 1);
        }
    }

    /**
     * Returns a negated copy for zero and negatives. `Integer.MIN_VALUE` overflows on negation and
     * comes back unchanged and negative.
     */
    public final int abs(int value) {
        return value > 0 ? value : -value;
    }

    /**
     * Draws the seven-row main list. Row r is centred at y = 105 + 20r, and a marker slides
     * between rows and changes each row's frame by distance.
     */
    private void paintRaceTrack(Graphics graphics) {
        int markerY;
        int frameOffset = 0;
        paintBackground(graphics);
        graphics.drawImage(54, 0, 14);
        // The marker moves 4 pixels per tick and stops at 20, one row, after 5 ticks. Once
        // confirmed it is pinned to the target. Example: `previousIndex` 2, `selected` 3 and
        // `ticks` 2 give 105 + 40 + 8 = 153.
        if (this.previousIndex > this.selected) {
            markerY = (105 + (this.previousIndex * 20)) - (((this.ticks * 4 <= 20 && !this.state.menuConfirmed) ? this.ticks * 4 : 20));
        } else if (this.previousIndex < this.selected) {
            markerY = 105 + (this.previousIndex * 20) + ((this.ticks * 4 <= 20 && !this.state.menuConfirmed) ? this.ticks * 4 : 20);
        } else {
            markerY = 105 + (this.previousIndex * 20);
        }
        // Each row has three frames starting at 42 + 3r. Offset 2 is for rows not involved or more
        // than 4 pixels from the marker, offset 1 is for 3 to 4 pixels, and offset 0 is for rows
        // the marker has reached. In the example, row 3 at 165 is 12 away, so it uses offset 2.
        for (int row = this.minIndex; row < 7; row++) {
            if (this.selected != row && this.previousIndex != row) {
                frameOffset = 2;
            } else if (abs((105 + (row * 20)) - markerY) > 4) {
                frameOffset = 2;
            } else if (abs((105 + (row * 20)) - markerY) > 2) {
                frameOffset = 1;
            } else if (this.state.menuConfirmed) {
                if (this.ticks % 2 == 0) {
                    frameOffset = 1;
                } else {
                    frameOffset = 0;
                }
            } else {
                frameOffset = 0;
            }
            int frame = 42 + (3 * row) + frameOffset;
            Sprites.draw(graphics, frame, 81 - (Sprites.spriteWidths[frame] / 2), (105 + (20 * row)) - (Sprites.spriteHeights[frame] / 2));
        }
        // Both frames use `frameOffset` as left by the last loop pass, which is row 6. They only
        // supply sprite widths for the marker dashes.
        int selectedFrame = 42 + (3 * this.selected) + frameOffset;
        int previousFrame = 42 + (3 * this.previousIndex) + frameOffset;
        graphics.setColor(-2);
        graphics.resetClip();
        // The dashes take their width from the target row once the marker is within 10 pixels of
        // it, and from the previous row before that. They are drawn as short lines on both sides
        // of the sprite at `markerY`.
        if (abs((105 + (this.selected * 20)) - markerY) < 10) {
            graphics.drawLine((81 - (Sprites.spriteWidths[selectedFrame] / 2)) - 8, markerY, (81 - (Sprites.spriteWidths[selectedFrame] / 2)) - 3, markerY);
            graphics.drawLine(81 + (Sprites.spriteWidths[selectedFrame] / 2) + 2, markerY, 81 + (Sprites.spriteWidths[selectedFrame] / 2) + 5, markerY);
        } else {
            graphics.drawLine((81 - (Sprites.spriteWidths[previousFrame] / 2)) - 8, markerY, (81 - (Sprites.spriteWidths[previousFrame] / 2)) - 3, markerY);
            graphics.drawLine(81 + (Sprites.spriteWidths[previousFrame] / 2) + 2, markerY, 81 + (Sprites.spriteWidths[previousFrame] / 2) + 5, markerY);
        }
    }

    /**
     * Draws the settings screen. The arrow image is placed at y = 125 + 10 × `selected`, beside
     * the row drawn at 126 + 10i, and the values are read from the local copies, not from
     * `SoundManager`.
     */
    private void paintSettings(Graphics graphics) {
        paintBackdrop(graphics);
        graphics.drawImage(53, (240 - Sprites.imageWidths[53]) / 2, 15);
        // Filled in whatever colour `paintBackdrop` left set. Image 42 is placed just right of
        // this fill.
        graphics.fillRect(0, 0, this.titleFont.stringWidth("Settings") + 6, 11);
        graphics.drawImage(42, this.titleFont.stringWidth("Settings") + 6, 0);
        this.titleFont.drawText(graphics, 4, 1, "Settings");
        graphics.drawImage(48, 2, 240 - Sprites.imageHeights[48]);
        graphics.drawImage(49, 240 - Sprites.imageWidths[49], 240 - Sprites.imageHeights[49]);
        graphics.drawImage(40, 2, 125 + (this.selected * 10));
        for (int i = 0; i < this.lines.length; i++) {
            this.bodyFont.drawText(graphics, 8, 126 + (i * 10), this.lines[i]);
        }
        this.bodyFont.drawText(graphics, 51, 126, this.soundEnabled ? "On" : "Off");
        if (this.vibrationState == 1) {
            this.bodyFont.drawText(graphics, 51, 136, "On");
        } else if (this.vibrationState == 0) {
            this.bodyFont.drawText(graphics, 51, 136, "Off");
        } else {
            this.bodyFont.drawText(graphics, 51, 136, "N/A");
        }
    }

    private void paintBackground(Graphics graphics) {
        graphics.setColor(256);
        graphics.fillRect(0, 0, 240, 240);
        graphics.drawImage(37, 240 - Sprites.imageWidths[37], 0);
    }

    /**
     * Fills the screen, tiles image 41 across the right half (x 120 to 240) in steps of its own
     * size, and then draws two thin edge strips.
     */
    private void paintBackdrop(Graphics graphics) {
        graphics.setColor(256);
        graphics.fillRect(0, 0, 240, 240);
        graphics.drawImage(37, 240 - Sprites.imageWidths[37], 0);
        for (int x = 120; x < 240; x += Sprites.imageWidths[41]) {
            for (int y = 0; y < 240; y += Sprites.imageHeights[41]) {
                graphics.drawImage(41, x, y);
            }
        }
        graphics.setColor(6514019);
        graphics.fillRect(0, 0, 2, 240);
        graphics.fillRect(20, 0, 220, 2);
    }

    /**
     * Draws the three save slots 30 pixels apart from y 97. Slot `selected` uses sprite 63 and the
     * others use 64, with the name placed from half the width of sprite 63.
     */
    private void paintMenu(Graphics graphics) {
        paintBackdrop(graphics);
        graphics.drawImage(53, (240 - Sprites.imageWidths[53]) / 2, 15);
        graphics.fillRect(0, 0, this.titleFont.stringWidth(this.title) + 6, 11);
        graphics.drawImage(42, this.titleFont.stringWidth(this.title) + 6, 0);
        this.titleFont.drawText(graphics, 4, 1, this.title);
        for (int i = 0; i < 3; i++) {
            if (this.selected == i) {
                Sprites.draw(graphics, 63, 11, 97 + (i * 30));
            } else {
                Sprites.draw(graphics, 64, 11, 97 + (i * 30));
            }
            this.menuFont.drawText(graphics, 11 + (Sprites.spriteWidths[63] / 2), 97 + (i * 30) + 7, this.state.slotNames[i], (byte) 1);
        }
        graphics.drawImage(46, 0, 240 - Sprites.imageHeights[46]);
        graphics.drawImage(49, 240 - Sprites.imageWidths[49], 240 - Sprites.imageHeights[49]);
    }

    /**
     * Paints the current instructions page. It skips the repaint when nothing has changed since
     * the last full draw, and also on the first paint after `setupScreen` before `update` has
     * raised `ticks`.
     */
    private void paintInstructions(Graphics graphics) {
        if (this.state.screenDrawn) {
            return;
        }
        if (this.ticks == 0) {
            return;
        }
        paintBackdrop(graphics);
        smallFont.drawText(graphics, 2, 2, this.title);
        graphics.fillRect(0, 0, this.titleFont.stringWidth(this.title) + 6, 11);
        graphics.drawImage(42, this.titleFont.stringWidth(this.title) + 6, 0);
        this.titleFont.drawText(graphics, 4, 1, this.title);
        switch (this.page) {
            case 2:
                // Outline points for a filled shape drawn between sprites 259 and 256. The numbers
                // 1 to 5 placed around it match the five stat names listed to the left.
                int[] polygonX = {127, 143, 140, 111, 109, 127};
                int[] polygonY = {31, 47, 65, 69, 46, 31};
                this.titleFont.drawText(graphics, 126, 15, "1", (byte) 1);
                this.titleFont.drawText(graphics, 158, 36, "2", (byte) 1);
                this.titleFont.drawText(graphics, 152, 69, "3", (byte) 1);
                this.titleFont.drawText(graphics, 101, 69, "4", (byte) 1);
                this.titleFont.drawText(graphics, 93, 36, "5", (byte) 1);
                this.titleFont.drawText(graphics, 10, 15, "1. Speed");
                this.titleFont.drawText(graphics, 10, 26, "2. Thrust");
                this.titleFont.drawText(graphics, 10, 37, "3. Acceleration");
                this.titleFont.drawText(graphics, 10, 48, "4. Energy");
                this.titleFont.drawText(graphics, 10, 59, "5. Stability");
                // On this page the text starts at y 80 and shows 10 lines from `selected`, the
                // same as the `linesPerPage` that `loadHelpText` sets for page 2.
                for (int i = this.selected; i < this.selected + 10 && i < this.lines.length; i++) {
                    this.titleFont.drawText(graphics, 9, 80 + ((i - this.selected) * (this.titleFont.height + 2)), this.lines[i]);
                }
                if (this.selected != 0) {
                    graphics.drawImageTransformed(38, 227, 72, 2);
                }
                // A down arrow appears only while more text lies below. It is hidden when the text
                // fits on one page.
                if (this.selected != this.lines.length - this.linesPerPage && this.lines.length > this.linesPerPage) {
                    graphics.drawImage(38, 227, 205);
                }
                Sprites.draw(graphics, 259, 100, 25);
                graphics.setColor(37280);
                graphics.fillPolygon(polygonX, polygonY);
                Sprites.draw(graphics, 256, 99, 24);
                graphics.resetClip();
                break;
            case 3:
                graphics.setColor(25455);
                this.titleFont.drawText(graphics, 8, 14, "Bet Table");
                // Lays out a 5×5 grid in row-major order. Cell 7 is column 2, row 1 at (99, 42),
                // with a shadow drawn one pixel down and right. Cells where row equals column are
                // drawn in a different colour.
                for (int cell = 0; cell < 25; cell++) {
                    graphics.setColor(9005);
                    graphics.fillRect(38 + (31 * (cell % 5)), 26 + (17 * (cell / 5)), 27, 15);
                    graphics.setColor(6930123);
                    if (cell % 5 == cell / 5) {
                        graphics.setColor(37280);
                    }
                    graphics.fillRect(37 + (31 * (cell % 5)), 25 + (17 * (cell / 5)), 27, 15);
                }
                graphics.resetClip();
                for (int line = this.selected; line < this.selected + 6 && line < this.lines.length; line++) {
                    this.titleFont.drawText(graphics, 9, 115 + ((line - this.selected) * (this.titleFont.height + 2)), this.lines[line]);
                }
                break;
            default:
                for (int line = this.selected; line < this.selected + this.linesPerPage && line < this.lines.length; line++) {
                    this.titleFont.drawText(graphics, this.textX + 7, 24 + ((line - this.selected) * (this.titleFont.height + 2)), this.lines[line]);
                }
                if (this.selected != 0) {
                    graphics.drawImageTransformed(38, 229, 21, 2);
                }
                if (this.selected != this.lines.length - this.linesPerPage && this.lines.length > this.linesPerPage) {
                    graphics.drawImage(38, 229, 205);
                    break;
                }
                break;
        }
        graphics.drawImage(49, 240 - Sprites.imageWidths[49], 240 - Sprites.imageHeights[49]);
        // Page indicator, for example "3/4" on page 2. `handleInstructionsKey` wraps pages 0 to 3,
        // so the total is fixed at 4.
        this.titleFont.drawText(graphics, 120, 220, "" + (this.page + 1) + "/" + 4, (byte) 1);
        Sprites.draw(graphics, 267, 100, 220);
        Sprites.draw(graphics, 267, 140 - Sprites.spriteWidths[267], 220, 1);
        // Suppresses repaints until `handleKey`, `setupScreen` or `onShow` clears the flag.
        this.state.screenDrawn = true;
    }

    /**
     * Draws the About text from line `selected`, `linesPerPage` lines at a time, starting at y 99
     * below image 53.
     */
    private void paintAbout(Graphics graphics) {
        paintBackdrop(graphics);
        smallFont.drawText(graphics, 2, 2, this.title);
        graphics.fillRect(0, 0, this.titleFont.stringWidth(this.title) + 6, 11);
        graphics.drawImage(42, this.titleFont.stringWidth(this.title) + 6, 0);
        this.titleFont.drawText(graphics, 4, 1, this.title);
        graphics.drawImage(53, (240 - Sprites.imageWidths[53]) / 2, 11);
        for (int i = this.selected; i < this.selected + this.linesPerPage && i < this.lines.length; i++) {
            this.titleFont.drawText(graphics, 15, 99 + ((i - this.selected) * (this.titleFont.height + 2)), this.lines[i]);
        }
        graphics.drawImage(49, 240 - Sprites.imageWidths[49], 240 - Sprites.imageHeights[49]);
    }

    /**
     * Draws optional labels in the two bottom corners. A null label is simply skipped.
     */
    public final void paintChoices(Graphics graphics, String leftLabel, String rightLabel) {
        if (leftLabel != null) {
            smallFont.drawText(graphics, 2, 240 - smallFont.height - 1, leftLabel);
        }
        if (rightLabel != null) {
            smallFont.drawText(graphics, 238, 240 - smallFont.height - 1, rightLabel, (byte) 2);
        }
    }

    public final void clearPendingKey(int key) {
        this.pendingKey = -9999;
    }

    /**
     * Common entry for key presses. It clears `screenDrawn`, stores the key for auto-repeat, and
     * ignores every key while the loading screen is waiting on `update`.
     */
    public final void handleKey(int key) {
        this.state.screenDrawn = false;
        if (this.state.loadingShown) {
            return;
        }
        this.pendingKey = key;
        this.keyTimer = 5;
        switch (this.game.screen) {
            case 0:
                handleSoundKey(key);
                return;
            case 1:
                return;
            case 2:
                // Any key leaves the press-any-key screen, and the music is stopped before the
                // main list opens.
                SoundManager.stopAll();
                this.game.setScreen((byte) 3);
                return;
            case 3:
                handleRaceKey(key);
                return;
            case 4:
            case 5:
                handleSettingsKey(key);
                return;
            case 7:
            case 8:
                handleInstructionsKey(key);
                return;
            case 9:
                handleScrollKey(key);
                return;
            case 13:
                handleLoadKey(key);
                return;
            default:
                return;
        }
    }

    /**
     * Both choices save the sound setting and go to the loading screen (14). Other keys do
     * nothing.
     */
    private void handleSoundKey(int key) {
        switch (key) {
            case -7:
                SoundManager.setSfxEnabled(false);
                this.game.setScreen((byte) 14);
                return;
            case -6:
                SoundManager.setSfxEnabled(true);
                this.game.setScreen((byte) 14);
                return;
            default:
                return;
        }
    }

    /**
     * Ignores all keys once a choice is confirmed, until `update` moves to another screen.
     */
    private void handleRaceKey(int key) {
        if (this.state.menuConfirmed) {
            return;
        }
        switch (key) {
            case -6:
            case -5:
            case 53:
                // In debug mode the confirm keys only play the `volumeLevel` tune and show its
                // number; they never confirm.
                if (this.state.debug) {
                    SoundManager.playMidi(this.volumeLevel, false);
                    this.memoryText = "" + ((int) this.volumeLevel);
                    return;
                }
                this.state.menuConfirmed = true;
                this.state.skipFrame = true;
                this.ticks = 0;
                return;
            case -2:
            case 56:
                // Moving the selection resets `ticks` and records the old row, which starts the
                // marker slide in `paintRaceTrack`. The value is clamped to 6 at the bottom.
                this.ticks = 0;
                this.previousIndex = this.selected;
                this.selected++;
                if (this.selected > 6) {
                    this.selected = 6;
                    return;
                }
                return;
            case -1:
            case 50:
                this.ticks = 0;
                this.previousIndex = this.selected;
                this.selected--;
                // The top is clamped to `minIndex`, so row 0 stays out of reach unless
                // `setupScreen` allowed it.
                if (this.selected < this.minIndex) {
                    this.selected = this.minIndex;
                    return;
                }
                return;
            case 49:
                // The byte wraps: 0 - 1 becomes 5, and in the other direction 5 + 1 becomes 0.
                this.volumeLevel = (byte) (this.volumeLevel - 1);
                if (this.volumeLevel < 0) {
                    this.volumeLevel = (byte) 5;
                }
                this.memoryText = "" + ((int) this.volumeLevel);
                SoundManager.playMidi(this.volumeLevel, false);
                return;
            case 51:
                this.volumeLevel = (byte) (this.volumeLevel + 1);
                if (this.volumeLevel > 5) {
                    this.volumeLevel = (byte) 0;
                }
                this.memoryText = "" + ((int) this.volumeLevel);
                SoundManager.playMidi(this.volumeLevel, false);
                return;
            default:
                return;
        }
    }

    /**
     * Toggles edit only the local copies. The exit key pushes any changes to `SoundManager`, calls
     * `applySettings` and `saveSettings`, and then leaves by screen number.
     */
    private void handleSettingsKey(int key) {
        switch (key) {
            case -7:
                boolean sfxWasEnabled = SoundManager.isSfxEnabled();
                // Writes to `SoundManager` only when the edited value differs from the current
                // one, so unchanged settings cause no call.
                if (!sfxWasEnabled && this.soundEnabled) {
                    SoundManager.setSfxEnabled(true);
                } else if (sfxWasEnabled && !this.soundEnabled) {
                    SoundManager.setSfxEnabled(false);
                }
                boolean vibrationWasEnabled = SoundManager.isVibrationEnabled();
                if (!vibrationWasEnabled && this.vibrationState == 1) {
                    SoundManager.setVibrationEnabled(true);
                } else if (vibrationWasEnabled && this.vibrationState == 0) {
                    SoundManager.setVibrationEnabled(false);
                }
                this.state.applySettings(this.savedValue);
                this.state.saveSettings();
                switch (this.game.screen) {
                    case 4:
                        // If sound was off and has just been turned on, the menu music starts
                        // before returning to the main list.
                        if (!sfxWasEnabled && this.soundEnabled) {
                            SoundManager.playMidi(0, false);
                        }
                        this.game.setScreen((byte) 3);
                        return;
                    case 5:
                        this.game.mode = 2;
                        SoundManager.stopAll();
                        this.game.setScreen((byte) 11);
                        return;
                    default:
                        return;
                }
            case -6:
            case -5:
            case 53:
                if (this.selected == 0) {
                    if (this.soundEnabled) {
                        this.soundEnabled = false;
                        return;
                    } else {
                        this.soundEnabled = true;
                        return;
                    }
                } else if (this.selected == 1) {
                    if (this.vibrationState == 0) {
                        this.vibrationState = (byte) 1;
                        // Turning vibration on triggers one vibration at once. Turning it off does
                        // not.
                        SoundManager.vibrate();
                        return;
                    } else {
                        this.vibrationState = (byte) 0;
                        return;
                    }
                } else {
                    return;
                }
            case -2:
            case 56:
                // Bounded by the number of rows, which is two, so `selected` stays at 0 or 1.
                if (this.selected < this.lines.length - 1) {
                    this.selected++;
                    return;
                }
                return;
            case -1:
            case 50:
                if (this.selected > 0) {
                    this.selected--;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Used by the About screen: the exit key returns to the main list, and the up and down keys
     * scroll within 0 to `lines.length - linesPerPage`.
     */
    private void handleScrollKey(int key) {
        switch (key) {
            case -7:
                this.game.setScreen((byte) 3);
                return;
            case -2:
            case 56:
                // If the text fits on one page the limit is 0 or negative, so no scrolling occurs.
                if (this.selected < this.lines.length - this.linesPerPage) {
                    this.selected++;
                    return;
                }
                return;
            case -1:
            case 50:
                if (this.selected > 0) {
                    this.selected--;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Shared by instructions screens 7 and 8. Exit goes to screen 11 in mode 2 from 7, and to the
     * main list from 8. The side keys cycle pages 0 to 3 with wrap-around.
     */
    public final void handleInstructionsKey(int key) {
        switch (key) {
            case -7:
                if (this.game.screen == 7) {
                    this.game.mode = 2;
                    this.game.setScreen((byte) 11);
                    return;
                } else {
                    this.game.setScreen((byte) 3);
                    return;
                }
            case -4:
            case 54:
                if (this.page == 3) {
                    this.page = 0;
                } else {
                    this.page++;
                }
                // Changing page reloads the text and resets scrolling to the top, because
                // `loadHelpText` zeroes `selected`.
                loadHelpText();
                return;
            case -3:
            case 52:
                if (this.page == 0) {
                    this.page = 3;
                } else {
                    this.page--;
                }
                loadHelpText();
                return;
            case -2:
            case 56:
                if (this.selected < this.lines.length - this.linesPerPage) {
                    this.selected++;
                    return;
                }
                return;
            case -1:
            case 50:
                if (this.selected > 0) {
                    this.selected--;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Wraps the text for `page` and sets its visible line count: 14 for pages 0 and 1, 10 for page
     * 2 and 6 for page 3. These match the lines each page layout draws.
     */
    private void loadHelpText() {
        switch (this.page) {
            case 0:
                this.lines = this.titleFont.wrapText("With the first sum of money at the beginning, start to achieve your goals in generating as much money as possible and take part in the races by buying your own horses.\n\nBetting\nVisit Racecourse and bet on your favourite horse. As a spectator, you can view horses' details at Race Info and refer to the odds for possible returns. There are odds showing returns of full tracks as well. Choose Start Race if you have confirmed your stake.\n\nPurchase of Horses\nWhen your balance of wealth reaches a certain level, you will be eligible to visit Horse Market to buy horses for races. You can arrange trainings to elevate their energy and stability levels.\n\nHorse's Status\nAfter buying a horse, it will be sent to the Stable. You can view their health and status there. View their status before sending them to races. You may get the horse retired if there is inadequate space for new horses.\n\nVault\nSave your records here.\n\nYour ultimate goal is to get the Champion and get a zillion of wealth. Make a sensible stake and get the huge returns! A special ever-winning horse will be rewarded as bonus upon acquisition of Championship.".toCharArray(), this.wrapWidth - 15);
                this.linesPerPage = 14;
                break;
            case 1:
                this.lines = this.titleFont.wrapText("Keypads\n\n5/ Fire: Confirm/ Select\n0 : Back/ Cancel\nLeft Soft Key: Main Menu\nRight Soft Key: Pause Menu".toCharArray(), this.wrapWidth - 15);
                this.linesPerPage = 14;
                break;
            case 2:
                this.lines = this.titleFont.wrapText("1. Speed\nAn indicator to show the standard speed of the horse regardless the adverse conditions such as weather and track severity . Adverse conditions may lead to a 10% decrease in speed.\n\n2. Thrust\nAn indicator to show the thrusting strength of the horse. Spurring can increase the speed and reinforce thrust. However, energy will be decreased upon a spur.\n\n3. Acceleration\nAn indicator to show the level of acceleration capacity. A high level of acceleration capacity indicates the ability of the horse to accelerate in a very short time.\n\n4. Energy\nAn indicator to show the energy level of the horse. A high level of energy indicates its strong endurance in long distances race.\n\n5. Stability\nAn indicator to show stability of the horse's psychological status which may affect its performance. A high level of stability indicates its excellent psychological status.".toCharArray(), this.wrapWidth - 15);
                this.linesPerPage = 10;
                break;
            case 3:
                // This page's text is wrapped to a fixed 225 pixels instead of the `wrapWidth -
                // 15` used on the other pages.
                this.lines = this.titleFont.wrapText("The grid in the row stands for betting on a particular horse which runs at the first place. The grid in the column stands for betting on a particular horse which runs at the second place. ".toCharArray(), 225);
                this.linesPerPage = 6;
                break;
            default:
                // Reached only if `page` is outside 0 to 3. It leaves `linesPerPage` unchanged.
                this.lines = this.titleFont.wrapText("".toCharArray(), this.wrapWidth - 15);
                break;
        }
        this.selected = 0;
    }

    /**
     * Moves between the three slots (0 to 2) and loads a chosen slot in mode 0 before entering
     * screen 11.
     */
    private void handleLoadKey(int key) {
        switch (key) {
            case -7:
            case 48:
                this.game.setScreen((byte) 3);
                return;
            case -6:
            case -5:
            case 53:
                // Slots named "-" are not loaded, so confirming on them does nothing.
                if (this.state.slotNames[this.selected] != "-") {
                    this.state.loadGame(this.selected);
                    this.game.mode = 0;
                    this.game.setScreen((byte) 11);
                    return;
                }
                return;
            case -2:
            case 56:
                if (this.selected < 2) {
                    this.selected++;
                    return;
                }
                return;
            case -1:
            case 50:
                if (this.selected > 0) {
                    this.selected--;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Builds the version line for the About text. The property must be non-blank with '.' as its
     * second character: "1.0.3" gives "V.1.0.3", while "10.1" or a missing property gives an empty
     * string.
     */
    private String getVersionText() {
        String version = this.game.getProperty("MIDlet-Version");
        if (version == null || version.trim().equals("") || version.length() < 2 || version.charAt(1) != '.') {
            return "";
        }
        return "V." + version;
    }
}
