/**
 * Runs the menu screens of a horse racing game: the hub menu, the stable with training and
 * retirement, the horse market, save slots, race entry, the betting grid and stake entry, race and
 * bet results, and a credits roll. state.sceneId decides what keyPressed, update and paint do, and
 * they move on through requestState, which only stores state.nextSceneId and raises
 * state.transitioning, while enterState(next) prepares fields, fonts and horses for the screen
 * being entered. paint draws most screens once and then sets painted, so keyPressed, enterState
 * and, for a few animated scenes, update clear that flag to get a redraw. Fields such as selected,
 * listOffset, scrollOffset, lines, stakes and horseLabels change meaning from screen to screen, so
 * code that reads them relies on enterState having set them for the current scene. Races are
 * generated and settled by createHorse, fillRaceField, rebuildOdds, runRace, settleBets and
 * recordRaceStats, which write their results into gameData and state.
 */
public final class HorseRacingScreen {

    /**
     * Used for app.graphics when clearing the screen and tinting font images, and for mode and
     * setScreen when the hub hands control to screen 3.
     */
    public RandomSource app;
    /**
     * Persistent game data read and changed throughout: money, owned horses, day, race lineups,
     * names, save slots and the picked horse and slot.
     */
    public GameData gameData;
    /**
     * Shared scene state: current and next scene ids, theme, runners, weather and track flags,
     * race number and entry flags; requestState and many branches write to it.
     */
    public GameScene state;
    /**
     * The six horses offered in the market, built by enterState(1); buying appends one of these
     * references to gameData.horses.
     */
    public Fighter[] horses;
    /**
     * Training price on the upgrade screen, and the stake total while confirming a bet in scene
     * 13; set back to 0 once paid or cancelled.
     */
    public int cost;
    /**
     * Prices of the market horses, one per entry of horses, until enterState(13) replaces it with
     * nine stake digits, least significant first, of which only the first five are edited and
     * summed.
     */
    public int[] stakes;
    /**
     * Formatted race prize from settleBets, or "0" when none was won; enterState(22) compares it
     * with moneyText to decide whether the bet result is worth showing.
     */
    public String prizeText;
    /**
     * Formatted money for the hub banner, set in enterState(0), and after settleBets the formatted
     * betting winnings of the race.
     */
    public String moneyText;
    /**
     * The player's money split into nine digits, least significant first, for the lower row of the
     * stake entry screen.
     */
    public int[] moneyDigits;
    /**
     * Points added per stat on the upgrade screen, in the order speed, thrust, acceleration,
     * stamina, stability, matching baseStats and the stat rows.
     */
    public int[] trainingDelta;
    /**
     * Snapshot of the selected horse's five stats taken in enterState(8); training is shown and
     * finally applied as baseStats plus trainingDelta.
     */
    public int[] baseStats;
    /**
     * Stat row 0 to 4 on the upgrade screen that the hold keys change.
     */
    public int statCursor;
    /**
     * Odds for each of the 25 bet cells, stored times ten; row i/5 is the first runner, column i%5
     * the second, and the diagonal holds the single-runner odds.
     */
    public int[] oddsTable = new int[25];
    /**
     * Amount staked on each grid cell; replaced with a fresh array whenever a new field is built
     * and zeroed after settling.
     */
    public int[] bets = new int[25];
    public Font gradeText;
    public Font smallText;
    public Font infoText;
    public Font hudText;
    public Font nameText;
    public Font bodyText;
    public Font promptText;
    public Font valueText;
    public Font oddsText;
    public Font alertText;
    public Font descText;
    /**
     * Raised when the hub's racecourse item is confirmed, so that entering scene 9 or 11 starts
     * music track 1 once and then clears the flag.
     */
    public boolean racecourseRequested;
    /**
     * Grade the horse would reach with the current trainingDelta, recomputed on every training
     * step and capped at 4 when raised.
     */
    public byte displayGrade;
    /**
     * First visible item: banner text line in scene 0, runner row in scene 15, credits page in
     * scene 19; enterState zeroes it at the end of its branches that break.
     */
    public int scrollOffset;
    /**
     * Number of banner lines that fit on the hub, set to 6 there and used as the scrolling limit.
     */
    public int visibleRows;
    /**
     * Wrapped text for the current screen: menu descriptions, race names, the current credits page
     * or prompts; on result screens lines[0] is the button label.
     */
    public String[] lines;
    /**
     * Two wrapped lines per horse at 2*i and 2*i+1, from names wrapped to width 62; the second
     * entry stays "" when the name fits one line, and the row painters test it to pick a one-line
     * or two-line layout.
     */
    public String[] horseLabels;
    /**
     * Tick counter for blinking and staged text, advanced by update in scenes 7, 9, 15 and 19 and
     * reset to 0 when the race tab changes.
     */
    public int frame;
    /**
     * Credits pages in order; the newlines inside a page become separate lines when it is wrapped.
     */
    public String[] credits;
    /**
     * Frames a credits page stays fully shown, derived from its line count in enterState(19) and
     * update.
     */
    public int textDuration = 45;
    /**
     * Cursor whose meaning depends on the scene: hub item, list entry, save slot, grid cell, race
     * result, or the owned horse being viewed or trained.
     */
    public int selected;
    /**
     * Tab of the race screen (0 to 3), tab of the stable detail (0 upgrade, any other retire), or
     * -1 on results so no tab sprite is active.
     */
    public int tab;
    /**
     * Index of the stake digit being edited, 0 for the ones digit up to 4 for the ten-thousands
     * digit.
     */
    public int digitCursor;
    /**
     * Index of the entry in the top row of the two-row lists; the cursor is on the top row exactly
     * when it equals selected.
     */
    public int listOffset;
    /**
     * Content of the race screen panel: 0 runner list, 1 bet grid, 4 description; other values
     * leave the panel empty.
     */
    public byte subMode;
    /**
     * Race whose result is shown after the rest of the day was simulated, or -1 when no such race
     * is set.
     */
    public byte savedSlot;
    /**
     * X position of the scrolling heading on the credits screen.
     */
    public int creditsX;
    /**
     * Set by a confirm key in scenes 0 and 9; the next update acts on it and clears it whatever
     * the scene.
     */
    public boolean confirmPressed;
    /**
     * Hold state for the upgrade keys: decreasing and increasing stay set while a key is down, and
     * the two reset flags ask update to recompute the cost once after release.
     */
    public boolean decreasing;
    public boolean increasing;
    public boolean resetDecrease;
    public boolean resetIncrease;
    /**
     * Set when the race screen is entered after the hub or a finished race, so new race conditions
     * are rolled before the field is built.
     */
    public boolean needsRefresh;
    /**
     * Per owned horse, whether it may enter the current race; rebuilt by rollRaceConditions from
     * availability and grade.
     */
    public boolean[] horseSelectable;
    /**
     * Ticks a hold key has been down; drives the repeat timing in update and is cleared by
     * resetRaceFlags.
     */
    public int holdTicks;
    /**
     * False until the full upgrade panel was drawn once, so later paints of that screen only clear
     * the stats area; cleared again to force a full redraw.
     */
    public boolean panelDrawn;
    /**
     * True once the current screen is drawn; cleared by input, scene setup and animated ticks to
     * force the next paint.
     */
    public boolean painted;
    /**
     * The owned horse last drawn by paintHorseStats.
     */
    public Fighter selectedHorse;
    /**
     * True after the buy prompt was declined, so enterState(1) keeps the current offer instead of
     * generating a new one.
     */
    public boolean horseSelling;
    /**
     * Countdown of the credits scene: starts at 0 and drops by 2 each update until -1300.
     */
    public int creditsTicks;
    /**
     * Per-runner odds in hundredths from rebuildOdds, never below 110.
     */
    public int[] odds;
    /**
     * Per-runner strength from calcPrice with a random boost, the basis for the odds.
     */
    public int[] strengths;

    /**
     * Stores the collaborators; fonts, lists and labels stay null until enterState and loadFonts
     * fill them for a scene.
     */
    public HorseRacingScreen(RandomSource sdk, GameData data, GameScene gs) {
        app = sdk;
        gameData = data;
        state = gs;
    }

    /**
     * Draws the screen for state.sceneId. Most branches paint only while painted is false and then
     * set it, so a screen is redrawn only after a key, a scene change or an update tick of an
     * animated scene; scenes 19 and 24 redraw on every call.
     */
    public final void paint(Graphics g) {
        int i = 0;
        // A pending skipFrame drops exactly one paint and is then cleared.
        if (gameData.skipFrame) {
            gameData.skipFrame = false;
            return;
        }
        switch (state.sceneId) {
        case -1:
        case 0:
            if (painted)
                return;
            paintTrack(g);
            painted = true;
            return;

        case 1:
        case 2:
            if (painted)
                return;
            paintBuyMenu(g);
            painted = true;
            return;

        case 4:
        case 5:
        case 23:
            if (painted)
                return;
            paintSaveMenu(g);
            painted = true;
            return;

        case 6:
        case 8:
        case 20:
            if (painted)
                return;
            paintHorseDetail(g);
            painted = true;
            return;

        case 7:
            if (painted)
                return;
            paintOverview(g);
            painted = true;
            // fall through

        case 15:
            // Scene 7 reaches this block only with painted already true, so the runner list here
            // is drawn for scene 15 alone.
            if (!painted) {
                paintHeader(g);
                paintSlotList(g);
                if (state.sceneId != 9)
                    paintButton(g, 91, 215, 57, "BACK", '@');
                paintTabBar(g);
            }
            painted = true;
            return;

        case 9:
            // The race screen redraws whenever painted is false, which update forces every tick
            // for this scene; painted is set only inside paintTabMarker once frame passes 9.
            if (!painted) {
                paintHeader(g);
                switch (subMode) {
                case 0:
                    paintSlotList(g);
                    break;

                case 1:
                    paintBetGrid(g);
                    break;

                case 4:
                    paintDescription(g);
                    break;

                default:
                    break;
                }
                paintTabBar(g);
                paintTabMarker(g);
                return;
            }
            break;

        case 10:
            if (painted)
                return;
            paintHorseDetail(g);
            painted = true;
            return;

        case 11:
            if (painted)
                return;
            paintHeader(g);
            // On a bonus race the race name, wrapped by enterState(11), is listed above the entry
            // question.
            if (state.bonusRace) {
                Sprites.draw(g, 268, (240 - Sprites.spriteWidths[268]) / 2, 92);
                for (i = 0; i < lines.length; i++)
                    bodyText.drawText(g, 120, 112 + i * 11, lines[i], (byte) 1);

                promptText.drawText(g, 120, 136, "Do you want to arrange", (byte) 1);
                promptText.drawText(g, 120, 150, "your horse to this race?", (byte) 1);
            } else {
                promptText.drawText(g, 120, 136, "Do you want to arrange", (byte) 1);
                promptText.drawText(g, 120, 150, "your horse to this race?", (byte) 1);
            }
            paintButton(g, 68, 194, 52, "YES", '~', false);
            paintButton(g, 120, 194, 52, "NO", '@', true);
            // One-pixel divider between the two halves of the paired YES/NO bar built by
            // paintSegmentBar; the other paired buttons use the same pattern.
            g.setColor(9005);
            g.drawLine(120, 194, 120, 205);
            paintTabBar(g);
            painted = true;
            return;

        case 12:
            if (!painted) {
                paintHeader(g);
                paintBetGrid(g);
                if (state.sceneId != 9) {
                    // The label follows keyPressed: confirming a cell that already holds a stake
                    // opens the cancel prompt, an empty cell opens stake entry.
                    if (bets[selected] > 0)
                        paintButton(g, 68, 199, 52, "CANCEL", '~', false);
                    else
                        paintButton(g, 68, 199, 52, "BET", '~', false);
                    paintButton(g, 120, 199, 52, "BACK", '@', true);
                }
                g.setColor(16460);
                g.drawLine(120, 199, 120, 210);
                paintTabBar(g);
            }
            painted = true;
            return;

        case 13:
            if (painted)
                return;
            paintMoneyEntry(g);
            paintTabBar(g);
            painted = true;
            return;

        case 14:
            if (painted)
                return;
            paintHeader(g);
            g.resetClip();
            bodyText.drawText(g, 120, 128, "Do you want to", (byte) 1);
            bodyText.drawText(g, 120, 144, "cancel your stake?", (byte) 1);
            paintButton(g, 68, 182, 52, "OK", '~', false);
            paintButton(g, 120, 182, 52, "BACK", '@', true);
            g.setColor(9005);
            g.drawLine(120, 182, 120, 193);
            paintTabBar(g);
            painted = true;
            return;

        case 17:
        case 18:
            if (painted)
                return;
            paintRaceResult(g);
            painted = true;
            return;

        case 19:
            // Drawn without the painted check, since the credits animate every tick.
            paintCongratulations(g);
            return;

        case 21:
            if (painted)
                return;
            paintTitle(g);
            painted = true;
            return;

        case 22:
            if (painted)
                return;
            paintBetResult(g);
            painted = true;
            return;

        case 24:
            // Game-over text on a plain fill, redrawn on each paint.
            g.setColor(256);
            g.fillRect(0, 0, 240, 240);
            for (i = 0; i < lines.length; i++)
                bodyText.drawText(g, 120, 90 + i * 11, lines[i], (byte) 1);

            break;

        default:
            break;
        }
    }

    /**
     * Draws the marker under the active tab of the race screen at the centre of that tab. Example:
     * tab 1 puts it at 2 + width[190] + width[191]/2, past the first tab and half of the second.
     */
    public final void paintTabMarker(Graphics g) {
        // frame % 4 / 2 is 0 for frames 0, 1, 4, 5, 8 and 9, so after a tab change the marker
        // shows two frames and hides two, then stays shown from frame 10.
        if (frame % 4 / 2 == 0 || frame > 9) {
            g.setColor(16711693);
            g.resetClip();
            int cursorX;
            if (tab == 0)
                cursorX = 2 + Sprites.spriteWidths[190] / 2;
            else if (tab == 1)
                cursorX = 2 + Sprites.spriteWidths[190] + Sprites.spriteWidths[191] / 2;
            else if (tab == 2)
                cursorX = 2 + Sprites.spriteWidths[190] + Sprites.spriteWidths[192] / 2 + Sprites.spriteWidths[191];
            else if (tab == 3)
                cursorX = 2 + Sprites.spriteWidths[190] + Sprites.spriteWidths[192] + Sprites.spriteWidths[191] + Sprites.spriteWidths[193] / 2;
            else
                cursorX = -1;
            // A tab outside 0 to 3, such as the -1 set for results, draws no marker.
            if (cursorX != -1)
                g.drawImage(51, cursorX, 64);
        }
        // The screen counts as painted only after the blink phase.
        if (frame > 9)
            painted = true;
    }

    /**
     * Stake entry screen: the upper row shows the five stake digits being edited and the lower row
     * the nine money digits, each with its least significant digit rightmost.
     */
    public final void paintMoneyEntry(Graphics g) {
        paintHeader(g);
        g.drawImage(30, (240 - Sprites.imageWidths[30]) / 2, 112);
        g.drawImage(30, (240 - Sprites.imageWidths[30]) / 2, 153);
        Sprites.draw(g, 241, 183 - Sprites.spriteWidths[241], 115);
        Sprites.draw(g, 242, 183 - Sprites.spriteWidths[242], 156);
        Sprites.draw(g, 240, 59, 129);
        Sprites.draw(g, 240, 59, 170);
        g.resetClip();
        valueText.drawText(g, 73, 128, "$");
        valueText.drawText(g, 73, 169, "$");
        paintButton(g, 68, 196, 52, "OK", '~', false);
        paintButton(g, 120, 196, 52, "BACK", '@', true);
        g.setColor(9005);
        g.drawLine(120, 196, 120, 207);
        // Digit i sits at x = 175 - 8i - 7*(i/3), which adds a 7-pixel gap after every three
        // digits for a comma; i=2 gives 159 and i=3 gives 144, with the comma drawn between them
        // at 154.
        for (int i = 0; i < 5; i++)
            valueText.drawText(g, 175 - i * 8 - i / 3 * 7, 129, (new StringBuffer()).append("").append(stakes[i]).toString());

        valueText.drawText(g, 154, 129, ",");
        for (int i = 0; i < 9; i++)
            valueText.drawText(g, 175 - i * 8 - i / 3 * 7, 170, (new StringBuffer()).append("").append(moneyDigits[i]).toString());

        // The four short lines bracket the digit under digitCursor, using the same spacing shifted
        // by 3 pixels.
        g.setColor(16711693);
        g.drawLine(178 - digitCursor * 8 - digitCursor / 3 * 7, 126, 178 - digitCursor * 8 - digitCursor / 3 * 7, 126);
        g.drawLine(177 - digitCursor * 8 - digitCursor / 3 * 7, 127, 179 - digitCursor * 8 - digitCursor / 3 * 7, 127);
        g.drawLine(177 - digitCursor * 8 - digitCursor / 3 * 7, 139, 179 - digitCursor * 8 - digitCursor / 3 * 7, 139);
        g.drawLine(178 - digitCursor * 8 - digitCursor / 3 * 7, 140, 178 - digitCursor * 8 - digitCursor / 3 * 7, 140);
        valueText.drawText(g, 123, 170, ",");
        valueText.drawText(g, 154, 170, ",");
    }

    /**
     * Shows the finishing order of race selected (0 to 4): three rows from gameData.lineup and
     * lineupNames, plus a fourth row when the player's horse missed the top three.
     */
    public final void paintRaceResult(Graphics g) {
        int rowY = 0;
        paintHeader(g);
        g.resetClip();
        // Scene 18, the day's results, uses a different heading sprite from scene 17.
        if (state.sceneId == 18)
            Sprites.draw(g, 202, (240 - Sprites.spriteWidths[202]) / 2, 100);
        else
            Sprites.draw(g, 203, (240 - Sprites.spriteWidths[203]) / 2, 100);

        Sprites.draw(g, 211, 65, 115);
        Sprites.draw(g, 278, 69, 122);
        // The sprite index is offset by the race number, one sprite per race.
        Sprites.draw(g, 279 + selected, 108, 122);
        Sprites.draw(g, 276, 46, 141);
        Sprites.draw(g, 275, 149, 141);
        Sprites.draw(g, 277, 181, 141);
        for (int i = 0; i < 3; i++) {
            rowY = 150 + i * 12;
            Sprites.draw(g, 204, 48, rowY);
            Sprites.draw(g, 205, 182, rowY);
            Sprites.draw(g, 198 + i, 177 - Sprites.spriteWidths[198], rowY);
        }

        g.resetClip();
        // Race r keeps five bytes at lineup[5r..5r+4] and four names at lineupNames[4r..4r+3];
        // each row shows place, runner number (index + 1) and name.
        for (int i = 0; i < 3; i++) {
            rowY = 151 + i * 12;
            smallText.drawText(g, 50, rowY, Integer.toString(i + 1));
            smallText.drawText(g, 184, rowY, Integer.toString(gameData.lineup[i + 5 * selected] + 1));
            promptText.drawText(g, 175, rowY, gameData.lineupNames[i + 4 * selected], (byte) 2);
        }

        // lineup[5r+3] is -1 unless the player's horse placed fourth or fifth; then it holds the
        // place index 3 or 4 and lineup[5r+4] the runner index, so values 3 and 2 display as place
        // 4, runner 3.
        if (gameData.lineup[5 * selected + 3] != -1) {
            Sprites.draw(g, 206, 48, 186);
            Sprites.draw(g, 207, 182, 186);
            Sprites.draw(g, 201, 177 - Sprites.spriteWidths[201], 186);
            g.resetClip();
            rowY = 187;
            smallText.drawText(g, 50, rowY, Integer.toString(gameData.lineup[5 * selected + 3] + 1));
            smallText.drawText(g, 184, rowY, Integer.toString(gameData.lineup[5 * selected + 4] + 1));
            smallText.drawText(g, 175, rowY, gameData.lineupNames[3 + 4 * selected], (byte) 2);
        }
        // The button label comes from lines[0].
        paintButton(g, 84, 204, 72, lines[0], '~');
        if (state.sceneId == 18) {
            Sprites.draw(g, 17, 18, 140);
            Sprites.draw(g, 17, 217, 140, 1);
        }
        paintTabBar(g);
    }

    /**
     * Credits screen: the arena draws behind, the heading scrolls at creditsX, and each line of
     * the current page appears in turn and disappears in the same order.
     */
    public final void paintCongratulations(Graphics g) {
        g.resetClip();
        state.arena.draw(g);
        g.setColor(1);
        g.resetClip();
        g.fillRect(0, 0, 240, 16);
        bodyText.drawText(g, creditsX, 7, "CONGRATULATIONS!");
        g.drawImage(69, 0, 21);
        g.drawImage(69, 120, 21);
        g.drawImage(69, 0, 21 + Sprites.imageHeights[69]);
        g.drawImage(69, 120, 21 + Sprites.imageHeights[69]);
        for (int i = 0; i < lines.length; i++)
            if (frame > 5 + i * 5 && frame < textDuration + i * 5)
                smallText.drawText(g, 120, (240 - lines.length * 12) / 2 + i * 12, lines[i], (byte) 1);

        // The last page is a single space; on it image 0 is drawn centred instead.
        if (lines[0].compareTo(" ") == 0)
            g.drawImage(0, (240 - Sprites.imageWidths[0]) / 2, (240 - Sprites.imageHeights[0]) / 2);
    }

    /**
     * Bet result of race selected: the winner row, then moneyText (betting winnings) and prizeText
     * (race prize) right-aligned at x 180.
     */
    public final void paintBetResult(Graphics g) {
        paintHeader(g);
        Sprites.draw(g, 203, (240 - Sprites.spriteWidths[203]) / 2, 86);
        Sprites.draw(g, 211, 65, 101);
        Sprites.draw(g, 278, 68, 107);
        Sprites.draw(g, 279 + selected, 101, 107);
        Sprites.draw(g, 276, 53, 123);
        Sprites.draw(g, 275, 140, 123);
        Sprites.draw(g, 277, 173, 123);
        Sprites.draw(g, 204, 57, 131);
        Sprites.draw(g, 205, 174, 131);
        Sprites.draw(g, 198, 164 - Sprites.spriteWidths[198], 131);
        g.resetClip();
        int rowY = 132;
        smallText.drawText(g, 59, rowY, "1");
        smallText.drawText(g, 176, rowY, Integer.toString(gameData.lineup[5 * selected] + 1));
        promptText.drawText(g, 164, rowY, gameData.lineupNames[4 * selected], (byte) 2);
        g.drawImage(30, (240 - Sprites.imageWidths[30]) / 2, 142);
        g.drawImage(30, (240 - Sprites.imageWidths[30]) / 2, 175);
        Sprites.draw(g, 273, 180 - Sprites.spriteWidths[273], 146);
        Sprites.draw(g, 274, 180 - Sprites.spriteWidths[274], 179);
        Sprites.draw(g, 240, 58, 158);
        Sprites.draw(g, 240, 58, 192);
        valueText.drawText(g, 72, 158, "$");
        valueText.drawText(g, 72, 192, "$");
        valueText.drawText(g, 180, 158, moneyText, (byte) 2);
        valueText.drawText(g, 180, 192, prizeText, (byte) 2);
        paintButton(g, 83, 210, 73, lines[0], '~');
        paintTabBar(g);
    }

    /**
     * Title screen after the player's own horse wins the bonus race: race name lines, then the
     * name of the owned horse in gameData.pickedSlot just below them.
     */
    public final void paintTitle(Graphics g) {
        g.drawImage(85, 0, 0);
        g.drawImage(1, 119, 139);
        g.drawImage(1, -5, 139);
        g.drawImage(87, 0, 188);
        g.drawImage(86, 63, 66);
        g.drawImage(55, (240 - Sprites.imageWidths[55]) / 2, 6);
        Sprites.draw(g, 268, (240 - Sprites.spriteWidths[268]) / 2, 27);
        for (int i = 0; i < lines.length; i++)
            valueText.drawText(g, 120, 42 + i * 12, lines[i], (byte) 1);

        infoText.drawText(g, 120, 44 + lines.length * 12, gameData.horses[gameData.pickedSlot].name, (byte) 1);
    }

    /**
     * Hub menu: selected (0 to 3) picks both the illustration image 70+selected and the heading
     * sprite 21+selected, then paintBanner adds money, day and the description.
     */
    public final void paintTrack(Graphics g) {
        g.setColor(7580584);
        g.fillRect(0, 0, 240, 240);
        Sprites.draw(g, 13, 240 - Sprites.spriteWidths[13], 0);
        g.resetClip();
        g.drawImage(70 + selected, 59, 36);
        Sprites.draw(g, 18, 35, 12);
        for (int i = 0; i < 4; i++)
            Sprites.draw(g, 20, 35 + Sprites.spriteWidths[18] + i * Sprites.spriteWidths[20], 12);

        Sprites.draw(g, 19, 35 + Sprites.spriteWidths[18] + 4 * Sprites.spriteWidths[20], 12);
        // The heading is centred on x 120 using its own sprite width.
        Sprites.draw(g, 21 + selected, 120 - Sprites.spriteWidths[21 + selected] / 2, 19);
        g.resetClip();
        g.setColor(256);
        g.drawLine(58, 35, 58, 114);
        g.drawLine(185, 36, 185, 120);
        g.drawLine(54, 120, 185, 120);
        g.setColor(5881806);
        g.fillRect(52, 36, 2, 85);
        g.fillRect(58, 114, 121, 2);
        g.fillRect(179, 35, 2, 81);
        g.setColor(1077621);
        g.fillRect(54, 35, 4, 85);
        g.fillRect(181, 35, 4, 85);
        g.fillRect(58, 116, 123, 4);
        Sprites.draw(g, 17, 37, 67);
        Sprites.draw(g, 16, 240 - Sprites.spriteWidths[16] - 37, 67);
        paintBanner(g);
    }

    /**
     * Upgrade screen. The first paint after panelDrawn is cleared draws the whole panel, money bar
     * and tabs; later paints only refill the stats region, so the blinking grade and changing bars
     * redraw without touching the money bar.
     */
    public final void paintOverview(Graphics g) {
        if (!panelDrawn) {
            g.drawImage(33, 0, 0);
            g.setColor(-2);
            g.fillRect(5, 85, 230, 165);
            paintCategoryIcon(g);
            paintMoneyBar(g);
            paintTabBar(g);
            panelDrawn = true;
        } else {
            g.setColor(-2);
            g.setClip(5, 85, 230, 117);
            g.fillRect(5, 85, 230, 117);
        }
        // The clip keeps paintHorseStats inside the stats region on both paths.
        g.setClip(4, 80, 232, 117);
        paintHorseStats(g);
    }

    /**
     * Common frame for the stable screens (6 list, 8 detail, 10 race entry, 20 retire prompt),
     * ending with a counter such as "2/3" for selected + 1 out of the owned horses.
     */
    public final void paintHorseDetail(Graphics g) {
        g.resetClip();
        g.drawImage(33, 0, 0);
        g.setColor(-2);
        g.fillRect(5, 70, 230, 165);
        g.resetClip();
        switch (state.sceneId) {
        case 6:
            paintSelectMenu(g);
            break;

        case 8:
            paintCategoryIcon(g);
            paintHorseStats(g);
            paintButton(g, 90, 214, 60, "BACK", '@');
            break;

        case 10:
            paintCancelMenu(g);
            break;

        case 20:
            paintCategoryIcon(g);
            paintRetireConfirm(g);
            break;

        default:
            break;
        }
        Sprites.draw(g, 214, 5, 70);
        smallText.drawText(g, 8, 71, (new StringBuffer()).append(selected + 1).append("/").append(gameData.horses.length).toString());
        paintTabBar(g);
    }

    /**
     * Stable detail tab strip: tab 0 overlays sprite 264 at the left, any other tab overlays
     * sprite 265 at x 189.
     */
    public final void paintCategoryIcon(Graphics g) {
        Sprites.draw(g, 263, 137, 70);
        if (tab == 0) {
            Sprites.draw(g, 264, 137, 70);
            return;
        }
        Sprites.draw(g, 265, 189, 70);
    }

    /**
     * Draws the stat panel of gameData.horses[selected] from baseStats and trainingDelta, so
     * enterState(8) must have loaded those for the same horse.
     */
    public final void paintHorseStats(Graphics g) {
        selectedHorse = gameData.horses[selected];
        Sprites.draw(g, 31, 17, 89);
        Sprites.draw(g, 25 + selectedHorse.variant, 22, 92);
        Sprites.draw(g, 212, 217 - Sprites.spriteWidths[212], 88);
        g.resetClip();
        g.setColor(5780512);
        g.drawLine(67, 88, 115, 88);
        g.drawLine(67, 106, 115, 106);
        g.fillRect(67, 90, 48, 15);
        g.setColor(5911585);
        g.drawRect(16, 88, Sprites.spriteWidths[31] + 1, Sprites.spriteHeights[31] + 1);
        g.setColor(10971975);
        g.drawRect(16, 141, 51, 3);
        g.setColor(16711693);
        // Energy bar width is 49*energy/stamina pixels: energy 30 of stamina 60 gives 24, full
        // energy gives 49.
        g.drawRect(17, 143, 49 * selectedHorse.energy / selectedHorse.stamina, 0);
        g.setColor(16042184);
        g.drawRect(17, 142, 49 * selectedHorse.energy / selectedHorse.stamina, 0);
        nameText.drawText(g, 70, 94, (new StringBuffer()).append(horseLabels[selected * 2]).append(" ").append(horseLabels[selected * 2 + 1]).toString());
        // Outside scene 8 this is the upgrade screen: the row at statCursor is highlighted, 18
        // pixels per row, and the UPGRADE and CANCEL halves are shown.
        if (state.sceneId != 8) {
            g.resetClip();
            g.setColor(14579010);
            g.drawRect(84, 119 + statCursor * 18, 124, 8);
            g.setColor(16757388);
            g.fillRect(85, 120 + statCursor * 18, 123, 7);
            for (int i = 0; i < 5; i++) {
                Sprites.draw(g, 267, 86, 121 + i * 18);
                Sprites.draw(g, 267, 203, 121 + i * 18, 1);
            }

            paintButton(g, 55, 204, 70, "UPGRADE", '~', false);
            paintButton(g, 125, 204, 54, "CANCEL", '@', true);
            g.setColor(5382152);
            g.drawLine(125, 204, 125, 215);
        }
        // One sprite 268 per trophy, each one pixel apart.
        for (int i = 0; i < selectedHorse.trophies; i++)
            Sprites.draw(g, 268, 18 + i * (Sprites.spriteWidths[268] + 1), 190);

        // the projected grade blinks while it is above the current one
        if (displayGrade > selectedHorse.level && state.sceneId != 8) {
            if (frame % 6 < 3)
                gradeText.drawText(g, 19, 146, gradeLetter(displayGrade));
        } else {
            gradeText.drawText(g, 19, 146, gradeLetter(selectedHorse.level));
        }
        gradeText.drawText(g, 27, 146, "Grade");
        // allTrack wins over dirtOnly; a horse with neither flag is labelled turf.
        if (selectedHorse.allTrack)
            gradeText.drawText(g, 19, 156, "TURF/DIRT");
        else if (selectedHorse.dirtOnly)
            gradeText.drawText(g, 19, 156, "DIRT");
        else
            gradeText.drawText(g, 19, 156, "TURF");
        gradeText.drawText(g, 19, 166, (new StringBuffer()).append(selectedHorse.races).append("Race").toString());
        gradeText.drawText(g, 19, 176, (new StringBuffer()).append(selectedHorse.wins).append("Win").toString());
        Sprites.draw(g, 184, 91, 112);
        Sprites.draw(g, 185, 91, 130);
        Sprites.draw(g, 186, 91, 148);
        Sprites.draw(g, 187, 91, 166);
        Sprites.draw(g, 188, 91, 184);
        g.resetClip();
        for (int i = 0; i < 5; i++) {
            // Bar width is the sprite width times (base + delta) / 100, so a stat of 100 fills the
            // whole sprite and 50 fills half of it.
            g.drawRegion(80, 90, 121 + i * 18, Sprites.spriteWidths[269] * (trainingDelta[i] + baseStats[i]) / 100,
                    4, Sprites.spriteX[269], Sprites.spriteY[269]);
            gradeText.drawText(g, 170, 112 + i * 18, Integer.toString(baseStats[i]), (byte) 1);
            // When points were added, the new total is printed to the right of the base value.
            if (trainingDelta[i] > 0) {
                Sprites.draw(g, 267, 179, 113 + i * 18, 1);
                g.resetClip();
                gradeText.drawText(g, 192, 112 + i * 18, Integer.toString(baseStats[i] + trainingDelta[i]), (byte) 1);
            }
        }

        for (int i = 0; i < 5; i++)
            Sprites.draw(g, 270, 90, 120 + i * 18);

    }

    /**
     * Bottom bar of the upgrade screen: training cost on the left, money on the right; the cost
     * switches to alertText when it exceeds the money.
     */
    public final void paintMoneyBar(Graphics g) {
        g.resetClip();
        g.setColor(11886905);
        g.fillRect(5, 220, 231, 15);
        g.setColor(5382152);
        g.drawRect(7, 222, 105, 13);
        g.drawRect(114, 222, 118, 13);
        g.drawLine(234, 220, 234, 234);
        g.setColor(-2);
        g.fillRect(8, 223, 104, 12);
        g.fillRect(115, 223, 117, 12);
        if (cost > gameData.money)
            alertText.drawText(g, 108, 227, formatMoney(cost), (byte) 2);
        else
            hudText.drawText(g, 108, 227, formatMoney(cost), (byte) 2);
        hudText.drawText(g, 230, 227, formatMoney(gameData.money), (byte) 2);
        hudText.drawText(g, 25, 226, "$");
        hudText.drawText(g, 132, 226, "$");
        Sprites.draw(g, 240, 9, 224);
        Sprites.draw(g, 240, 116, 224);
    }

    /**
     * Retire prompt for the selected owned horse, showing its slot, grade, track type and record
     * above the YES/NO bar.
     */
    public final void paintRetireConfirm(Graphics g) {
        Fighter horse = gameData.horses[selected];
        paintHorseSlot(g, selected, 19, 90);
        g.resetClip();
        gradeText.drawText(g, 154, 124, (new StringBuffer()).append(gradeLetter(horse.level)).append(" ").append("Grade").toString());
        if (horse.allTrack)
            gradeText.drawText(g, 154, 132, "TURF/DIRT");
        else if (horse.dirtOnly)
            gradeText.drawText(g, 154, 132, "DIRT");
        else
            gradeText.drawText(g, 154, 132, "TURF");
        gradeText.drawText(g, 91, 124, (new StringBuffer()).append(horse.races).append("Race").toString());
        gradeText.drawText(g, 91, 132, (new StringBuffer()).append(horse.wins).append("Win").toString());
        bodyText.drawText(g, 120, 172, "Are you sure you want to", (byte) 1);
        bodyText.drawText(g, 120, 185, "retire this horse?", (byte) 1);
        paintButton(g, 66, 202, 54, "YES", '~', false);
        paintButton(g, 120, 202, 54, "NO", '@', true);
        g.setColor(5382152);
        g.drawLine(120, 202, 120, 213);
    }

    /**
     * Stable list with two visible rows; the cursor sprite sits on the top row (y 83) when
     * selected equals listOffset, otherwise on the lower row.
     */
    public final void paintSelectMenu(Graphics g) {
        paintButton(g, 72, 220, 54, "SELECT", '~', false);
        paintButton(g, 126, 220, 54, "EXIT", '@', true);
        g.setColor(5382152);
        g.drawLine(126, 220, 126, 231);
        int cursorRow;
        if (listOffset == selected)
            cursorRow = 83;
        else
            cursorRow = 148;
        Sprites.draw(g, 266, 4, cursorRow);
        // At most two rows, fewer when fewer horses are owned.
        for (int i = 0; i < 2 && i < gameData.horses.length; i++)
            paintRaceRow(g, (byte) (i + listOffset), 14, 84 + i * 65);

        paintListScrollbar(g);
    }

    /**
     * Race entry list; horses not allowed in this race are covered with sprite 262.
     */
    public final void paintCancelMenu(Graphics g) {
        paintButton(g, 52, 218, 70, "SELECT", '~', false);
        paintButton(g, 122, 218, 65, "CANCEL", '@', true);
        g.setColor(5382152);
        g.drawLine(120, 218, 120, 229);
        int cursorRow;
        if (listOffset == selected)
            cursorRow = 79;
        else
            cursorRow = 144;
        Sprites.draw(g, 266, 4, cursorRow);
        for (int i = 0; i < 2 && i < gameData.horses.length; i++) {
            paintRaceRow(g, (byte) (i + listOffset), 14, 82 + i * 65);
            // horseSelectable is indexed by owned horse, so it uses the same i + listOffset as the
            // row.
            if (!horseSelectable[i + listOffset])
                Sprites.draw(g, 262, 14, 83 + i * 65);
        }

        bodyText.drawText(g, 120, 209, "SELECT A HORSE", (byte) 1);
        paintListScrollbar(g);
    }

    /**
     * Market screen. Scene 2 shows only the selected horse with a YES/NO prompt; scene 1 lists two
     * horses from listOffset with a scrollbar and the price bar.
     */
    public final void paintBuyMenu(Graphics g) {
        g.drawImage(35, 0, 0);
        g.setColor(-2);
        g.fillRect(5, 70, 230, 165);
        if (state.sceneId == 2) {
            paintPurchaseRow(g, (byte) selected, 18, 83);
            bodyText.drawText(g, 120, 166, "Do you want to buy this horse?", (byte) 1);
            paintButton(g, 72, 180, 42, "YES", '~', false);
            paintButton(g, 114, 180, 54, "NO", '@', true);
            g.setColor(5382152);
            g.drawLine(114, 180, 114, 191);
            paintPriceBar(g);
        } else {
            paintButton(g, 65, 205, 42, "BUY", '~', false);
            paintButton(g, 107, 205, 54, "EXIT", '@', true);
            g.setColor(5382152);
            g.drawLine(107, 205, 107, 216);
            int cursorRow;
            if (listOffset == selected)
                cursorRow = 75;
            else
                cursorRow = 137;
            Sprites.draw(g, 97, 4, cursorRow);
            for (int i = 0; i < 2; i++) {
                paintPurchaseRow(g, (byte) (i + listOffset), 14, 79 + i * 62);
                // Rows the player cannot pay for get the overlay sprite 262.
                if (gameData.money < stakes[i + listOffset])
                    Sprites.draw(g, 262, 14, 80 + i * 62);
            }

            for (int i = 70; i < 218; i += Sprites.spriteHeights[222])
                Sprites.draw(g, 222, 226, i);

            Sprites.draw(g, 216, 226, 70);
            Sprites.draw(g, 219, 226, 214);
            // The scrollbar thumb spans 137*listOffset/n to 137*min(listOffset+2, n)/n; with six
            // horses and listOffset 2 that is 45 to 91.
            int barTop = 137 * listOffset / horses.length;
            int barBottom = 137 * (listOffset + 2 > horses.length ? horses.length : listOffset + 2) / horses.length;
            g.resetClip();
            g.setColor(8661033);
            g.fillRect(226, 77 + barTop, 9, barBottom - barTop);
            g.setColor(14563377);
            g.fillRect(226, 77 + barTop, 8, barBottom - barTop - 1);
            g.setColor(16740715);
            g.fillRect(226, 77 + barTop, 1, barBottom - barTop);
            paintPriceBar(g);
        }
        paintTabBar(g);
    }

    /**
     * Price bar: price of horses[selected] on the left and money on the right. Only themes 1 and 2
     * set colours here; any other theme keeps the colour last set.
     */
    public final void paintPriceBar(Graphics g) {
        switch (state.theme) {
        case 1:
            g.setColor(5382152);
            break;

        case 2:
            g.setColor(14563377);
            break;

        default:
            break;
        }
        g.fillRect(5, 220, 231, 15);
        switch (state.theme) {
        case 1:
            g.setColor(11886905);
            break;

        case 2:
            g.setColor(9005);
            break;

        default:
            break;
        }
        g.drawRect(7, 222, 105, 13);
        g.drawRect(114, 222, 118, 13);
        g.drawLine(234, 220, 234, 234);
        g.setColor(-2);
        g.fillRect(8, 223, 104, 12);
        g.fillRect(115, 223, 117, 12);
        hudText.drawText(g, 108, 227, formatMoney(stakes[selected]), (byte) 2);
        hudText.drawText(g, 230, 227, formatMoney(gameData.money), (byte) 2);
        hudText.drawText(g, 25, 226, "$");
        hudText.drawText(g, 132, 226, "$");
        Sprites.draw(g, 240, 9, 224);
        Sprites.draw(g, 240, 116, 224);
    }

    /**
     * Save slot screen for scenes 4, 5 and 23; the slot at selected gets its border and fill
     * colours swapped.
     */
    public final void paintSaveMenu(Graphics g) {
        g.drawImage(36, 0, 0);
        g.setColor(-2);
        g.fillRect(5, 70, 230, 165);
        g.resetClip();
        for (int i = 0; i < 3; i++) {
            if (selected == i) {
                g.setColor(15975048);
                g.drawRect(30, 90 + 25 * i, 180, 15);
                g.setColor(12090927);
                g.fillRect(31, 91 + 25 * i, 179, 14);
            } else {
                g.setColor(12090927);
                g.drawRect(30, 90 + 25 * i, 180, 15);
                g.setColor(15975048);
                g.fillRect(31, 91 + 25 * i, 179, 14);
            }
            smallText.drawText(g, 120, 95 + 25 * i, gameData.slotNames[i], (byte) 1);
        }

        // Scene 5 asks to confirm, scene 4 asks for a slot, scene 23 reports that the game was
        // saved.
        if (state.sceneId == 5) {
            bodyText.drawText(g, 120, 182, "Do you want to save?", (byte) 1);
            paintButton(g, 67, 208, 53, "YES", '~', false);
            paintButton(g, 120, 208, 53, "NO", '@', true);
            g.setColor(7490061);
            g.drawLine(120, 208, 120, 219);
        } else if (state.sceneId == 4) {
            bodyText.drawText(g, 120, 182, "Select a slot and press 5 to save", (byte) 1);
            paintButton(g, 90, 208, 59, "EXIT", '@');
        } else {
            bodyText.drawText(g, 120, 182, "Game saved", (byte) 1);
            paintButton(g, 82, 208, 75, "CONTINUE", '~');
        }
        paintTabBar(g);
    }

    /**
     * Maps a grade to its letter: 0 E, 1 D, 2 C, 3 B, and any other value, including 4, A.
     */
    public final String gradeLetter(byte level) {
        switch (level) {
        case 0:
            return "E";
        case 1:
            return "D";
        case 2:
            return "C";
        case 3:
            return "B";
        default:
            return "A";
        }
    }

    /**
     * Race screen header: panel background, the day, race, distance and track block, and four tab
     * sprites where the tab equal to tab uses its active sprite (190 to 193) and the others the
     * inactive one (194 to 197).
     */
    public final void paintHeader(Graphics g) {
        g.setColor(-2);
        g.fillRect(5, 83, 230, 152);
        g.drawImage(34, 0, 0);
        Sprites.draw(g, 243, (240 - Sprites.spriteWidths[243]) / 2, 105);
        // Result screens 17, 18 and 22 leave out the day and race block.
        if (state.sceneId != 17 && state.sceneId != 18 && state.sceneId != 22) {
            // From day 99 the label reads DAY100 or more, one digit wider, so the weather icon
            // moves 7 pixels left.
            if (state.raining)
                Sprites.draw(g, 236, gameData.day >= 99 ? 179 : 186, 22);
            else
                Sprites.draw(g, 237, gameData.day >= 99 ? 179 : 186, 22);
            g.resetClip();
            infoText.drawText(g, 237, 21, (new StringBuffer()).append("DAY").append(gameData.day + 1).toString(), (byte) 2);
            infoText.drawText(g, 237, 31, (new StringBuffer()).append("RACE").append(state.raceNumber + 1).toString(), (byte) 2);
            // The distance label is GameData.goals[level] / 8 followed by M.
            infoText.drawText(g, 237, 41, (new StringBuffer()).append(GameData.goals[gameData.level] / 8).append("M").toString(), (byte) 2);
            infoText.drawText(g, 237, 51, state.dirtTrack ? "DIRT" : "TURF", (byte) 2);
        }
        // Each tab's x is 5 plus the widths of the tabs before it.
        if (tab == 0)
            Sprites.draw(g, 190, 5, 70);
        else
            Sprites.draw(g, 194, 5, 70);
        if (tab == 1)
            Sprites.draw(g, 191, 5 + Sprites.spriteWidths[190], 70);
        else
            Sprites.draw(g, 195, 5 + Sprites.spriteWidths[190], 70);
        if (tab == 2)
            Sprites.draw(g, 192, 5 + Sprites.spriteWidths[190] + Sprites.spriteWidths[191], 70);
        else
            Sprites.draw(g, 196, 5 + Sprites.spriteWidths[190] + Sprites.spriteWidths[191], 70);
        if (tab == 3)
            Sprites.draw(g, 193, 5 + Sprites.spriteWidths[190] + Sprites.spriteWidths[192] + Sprites.spriteWidths[191], 70);
        else
            Sprites.draw(g, 197, 5 + Sprites.spriteWidths[190] + Sprites.spriteWidths[192] + Sprites.spriteWidths[191], 70);
        g.resetClip();
    }

    /**
     * Draws the top and bottom frame pieces; state.theme offsets each sprite index, so themes 0 to
     * 3 use sprites 244 to 247, 248 to 251 and 252 to 255.
     */
    public final void paintTabBar(Graphics g) {
        Sprites.draw(g, 248 + state.theme, 0, 65);
        Sprites.draw(g, 244 + state.theme, Sprites.spriteWidths[248], 65);
        Sprites.draw(g, 244 + state.theme, Sprites.spriteWidths[248] + Sprites.spriteWidths[244 + state.theme], 65);
        Sprites.draw(g, 244 + state.theme, Sprites.spriteWidths[248], 240 - Sprites.spriteHeights[244]);
        Sprites.draw(g, 244 + state.theme, Sprites.spriteWidths[248] + Sprites.spriteWidths[244 + state.theme], 240 - Sprites.spriteHeights[244]);
        Sprites.draw(g, 252 + state.theme, 240 - Sprites.spriteWidths[252], 65);
    }

    /**
     * Runner list of the race screen: two rows starting at runner scrollOffset, 62 pixels apart,
     * plus the scrollbar.
     */
    public final void paintSlotList(Graphics g) {
        for (byte i = 0; i < 2; i++) {
            paintHorseRow(g, (byte) (i + scrollOffset), 8, 85 + 62 * i);
        }

        paintSlotScrollbar(g);
    }

    /**
     * Race description from lines, centred, 12 pixels per line.
     */
    public final void paintDescription(Graphics g) {
        for (int i = 0; i < lines.length; i++)
            descText.drawText(g, 120, 144 + 12 * i, lines[i], (byte) 1);

    }

    /**
     * Bet grid: the same five sprites label the columns across the top and the rows down the left,
     * paintBetBoard fills the cells, and the bottom bar shows the stake on the selected cell and
     * the money.
     */
    public final void paintBetGrid(Graphics g) {
        g.resetClip();
        g.setColor(37280);
        g.fillRect(49, 88, 151, 14);
        g.fillRect(33, 103, 15, 93);
        for (int i = 0; i < 5; i++)
            Sprites.draw(g, 37 + i, 60 + i * 31, 91);

        for (int i = 0; i < 5; i++)
            Sprites.draw(g, 37 + i, 37, 108 + i * 19);

        g.resetClip();
        paintBetBoard(g);
        Sprites.draw(g, 189, 5, 212);
        g.resetClip();
        g.setColor(37280);
        g.fillRect(5, 223, 231, 12);
        g.setColor(16460);
        g.drawRect(6, 222, 106, 13);
        g.drawRect(114, 222, 118, 13);
        g.drawLine(234, 213, 234, 234);
        g.setColor(-2);
        g.fillRect(7, 223, 105, 12);
        g.fillRect(115, 223, 117, 12);
        hudText.drawText(g, 108, 226, formatMoney(bets[selected]), (byte) 2);
        hudText.drawText(g, 230, 226, formatMoney(gameData.money), (byte) 2);
        hudText.drawText(g, 25, 225, "$");
        hudText.drawText(g, 132, 225, "$");
        Sprites.draw(g, 240, 9, 224);
        Sprites.draw(g, 240, 116, 224);
    }

    /**
     * Handles a key for the current scene. Digit keys are compared by character code (53 is '5',
     * 48 is '0') and each shares a branch with a negative code; most confirmed choices only call
     * requestState and leave the setup to enterState.
     */
    public final void keyPressed(int key) {
        // Any key asks for a redraw.
        painted = false;
        // Keys are ignored while state.loading is set, as after checkRetirement or when the live
        // race starts.
        if (state.loading)
            return;
        switch (state.sceneId) {
        case -1:
        case 0:
            switch (key) {
            case -7:
                // Stops all sounds and hands over to screen 3 with mode 1.
                app.mode = 1;
                SoundManager.stopAll();
                app.setScreen((byte) 3);
                break;
            case -6:
            case -5:
            case 53:
                // The choice is acted on in update; transitioning is raised now and cleared there
                // when the choice leads nowhere.
                confirmPressed = true;
                state.transitioning = true;
                break;
            case -4:
            case 54:
                // Moves right through the four hub items, wrapping 3 to 0, and replaces the banner
                // text with that item's description wrapped to 200 pixels.
                selected++;
                if (selected == 4)
                    selected = 0;
                if (selected == 0) {
                    lines = descText.wrapText("Stable -- View horses' status and health. You may also pay to train your horses here or retire them."
                            .toCharArray(), 200);
                    break;
                }
                if (selected == 1) {
                    lines = descText.wrapText("Racecourse -- Attend the race as a spectator and bet on your favorite horses."
                            .toCharArray(), 200);
                    break;
                }
                if (selected == 2) {
                    lines = descText.wrapText("Horse Market -- Buy your favourite horses here.".toCharArray(), 200);
                    break;
                }
                lines = descText.wrapText("Vault -- Save all records on horses and betting activities.".toCharArray(), 200);
                break;
            case -3:
            case 52:
                // The same moving left, wrapping 0 to 3.
                selected--;
                if (selected < 0)
                    selected = 3;
                if (selected == 0) {
                    lines = descText.wrapText("Stable -- View horses' status and health. You may also pay to train your horses here or retire them."
                            .toCharArray(), 200);
                    break;
                }
                if (selected == 1) {
                    lines = descText.wrapText("Racecourse -- Attend the race as a spectator and bet on your favorite horses."
                            .toCharArray(), 200);
                    break;
                }
                if (selected == 2) {
                    lines = descText.wrapText("Horse Market -- Buy your favourite horses here.".toCharArray(), 200);
                    break;
                }
                lines = descText.wrapText("Vault -- Save all records on horses and betting activities.".toCharArray(), 200);
                break;
            case -2:
            case 56:
                // Scrolls only while a line below the visible rows remains; with 8 lines and 6
                // visible, scrollOffset stops at 2.
                if (scrollOffset + visibleRows < lines.length)
                    scrollOffset++;
                break;
            case -1:
            case 50:
                if (scrollOffset > 0)
                    scrollOffset--;
                break;
            default:
                break;
            }
            return;
        case 1:
            switch (key) {
            case -7:
            case 48:
                requestState((byte) 0);
                break;
            case -5:
            case 53:
                // A null horse array becomes an empty one so the length check below works.
                if (gameData.horses == null)
                    gameData.horses = new Fighter[0];
                // Buying needs fewer than three owned horses and money strictly above the price.
                if (gameData.horses.length < 3 && gameData.money > stakes[selected])
                    requestState((byte) 2);
                break;
            case -2:
            case 56:
                // Two-row list scrolling: stepping down from the lower row moves listOffset while
                // entries remain below. With three entries, selected/listOffset go 0/0, 1/0, 2/1.
                if (selected < horses.length - 1) {
                    if (selected > listOffset && listOffset < horses.length - 2)
                        listOffset++;
                    selected++;
                }
                break;
            case -1:
            case 50:
                // Stepping up from the top row scrolls back; with three entries 2/1 goes to 1/1
                // and then 0/0.
                if (selected > 0) {
                    if (selected != horses.length - 1 && selected == listOffset)
                        listOffset--;
                    selected--;
                }
                break;
            default:
                break;
            }
            return;
        case 2:
            switch (key) {
            case -7:
            case 48:
                // Declining keeps horseSelling true so the same offer is shown again.
                horseSelling = true;
                requestState((byte) 1);
                break;
            case -5:
            case 53: {
                horseSelling = false;
                // The owned array grows by one: copy out, reallocate, copy back, append the chosen
                // market horse, then pay its price.
                Fighter[] owned = new Fighter[gameData.horses.length];
                System.arraycopy(gameData.horses, 0, owned, 0, owned.length);
                gameData.horses = new Fighter[owned.length + 1];
                System.arraycopy(owned, 0, gameData.horses, 0, owned.length);
                gameData.horses[owned.length] = horses[selected];
                gameData.money -= stakes[selected];
                // Returning to scene 1 with horseSelling false generates a fresh offer.
                requestState((byte) 1);
                break;
            }
            default:
                break;
            }
            return;
        case 4:
            switch (key) {
            case -7:
            case 48:
                requestState((byte) 0);
                break;
            case -5:
            case 53:
                requestState((byte) 5);
                break;
            case -2:
            case 56:
                // Three save slots, 0 to 2, without wrap.
                if (selected < 2)
                    selected++;
                break;
            case -1:
            case 50:
                if (selected > 0)
                    selected--;
                break;
            default:
                break;
            }
            return;
        case 5:
            switch (key) {
            case -7:
            case 48:
                requestState((byte) 4);
                break;
            case -5:
            case 53:
                // Stores the game in slot selected and calls writeSave before switching to the
                // saved message.
                gameData.saveToSlot(selected);
                gameData.writeSave();
                requestState((byte) 23);
                break;
            default:
                break;
            }
            return;
        case 6:
            switch (key) {
            case -7:
            case 48:
                requestState((byte) 0);
                break;
            case -5:
            case 53:
                requestState((byte) 8);
                break;
            case -2:
            case 56:
                // The same two-row list movement as the market, over the owned horses.
                if (selected < gameData.horses.length - 1) {
                    if (selected > listOffset && listOffset < gameData.horses.length - 2)
                        listOffset++;
                    selected++;
                }
                break;
            case -1:
            case 50:
                if (selected > 0) {
                    if (selected != gameData.horses.length - 1 && selected == listOffset)
                        listOffset--;
                    selected--;
                }
                break;
            default:
                break;
            }
            return;
        case 7:
            switch (key) {
            case -6:
            case -5:
            case 53:
                // Training is applied only when money covers the cost; otherwise the key does
                // nothing.
                if (gameData.money >= cost) {
                    gameData.money -= cost;
                    cost = 0;
                    applyTraining();
                    requestState((byte) 8);
                }
                break;
            case -4:
            case 54:
                // Starts a hold; update makes the first step while holdTicks is 1 and repeats
                // later.
                increasing = true;
                resetIncrease = false;
                holdTicks++;
                break;
            case -3:
            case 52:
                decreasing = true;
                resetDecrease = false;
                holdTicks++;
                break;
            case -2:
            case 56:
                // Five stat rows, 0 to 4, without wrap.
                if (statCursor < 4)
                    statCursor++;
                break;
            case -1:
            case 50:
                if (statCursor > 0)
                    statCursor--;
                break;
            case 48:
                // Leaves without paying; enterState(8) reloads baseStats and clears trainingDelta.
                requestState((byte) 8);
                break;
            default:
                break;
            }
            return;
        case 8:
            switch (key) {
            case -6:
            case -5:
            case 53:
                // Confirm opens the upgrade screen on tab 0 and the retire prompt on any other
                // tab.
                if (tab == 0) {
                    requestState((byte) 7);
                    break;
                }
                requestState((byte) 20);
                break;
            case -4:
            case 54:
                tab = 1;
                break;
            case 48:
                // Back to the list, then falls through so tab is also reset to 0.
                requestState((byte) 6);
                // fall through
            case -3:
            case 52:
                tab = 0;
                break;
            default:
                break;
            }
            return;
        case 9:
            // Forces the next paint of the race screen to redraw its panel.
            panelDrawn = false;
            switch (key) {
            case -6:
            case -5:
            case 53:
                confirmPressed = true;
                break;
            case -4:
            case 54:
                // Cycles tabs 0 to 3 with wrap; frame goes to 0 so the marker of the new tab
                // blinks from the start.
                tab++;
                frame = 0;
                if (tab == 4)
                    tab = 0;
                break;
            case -3:
            case 52:
                tab--;
                frame = 0;
                if (tab < 0)
                    tab = 3;
                break;
            default:
                break;
            }
            return;
        case 10:
            switch (key) {
            case -5:
            case 53:
                // Only horses allowed by rollRaceConditions can enter. The horse gets a lane from
                // nextInt(4), is marked unavailable for the rest of the day, and playerEntered is
                // set for the race screen.
                if (horseSelectable[selected]) {
                    gameData.pickedHorse = (byte) RandomSource.nextInt(4);
                    gameData.pickedSlot = (byte) selected;
                    gameData.horses[selected].available = false;
                    requestState((byte) 9);
                    state.playerEntered = true;
                }
                break;
            case -2:
            case 56:
                if (selected < gameData.horses.length - 1) {
                    if (selected > listOffset && listOffset < gameData.horses.length - 2)
                        listOffset++;
                    selected++;
                }
                break;
            case -1:
            case 50:
                if (selected > 0) {
                    if (selected != gameData.horses.length - 1 && selected == listOffset)
                        listOffset--;
                    selected--;
                }
                break;
            case 48:
                // Skipping entry clears pickedHorse, so the race screen builds a field without the
                // player's horse.
                gameData.pickedHorse = -1;
                requestState((byte) 9);
                break;
            default:
                break;
            }
            return;
        case 11:
            switch (key) {
            case -5:
            case 53:
                requestState((byte) 10);
                break;
            case 48:
                requestState((byte) 9);
                break;
            default:
                break;
            }
            return;
        case 12:
            switch (key) {
            case -5:
            case 53:
                // A cell with a stake leads to the cancel prompt, an empty one to stake entry.
                if (bets[selected] > 0) {
                    requestState((byte) 14);
                    break;
                }
                requestState((byte) 13);
                break;
            case -4:
            case 54:
                // Right moves within the row and wraps to its first cell: 4 goes to 0, 9 to 5, 24
                // to 20.
                if (selected == 24) {
                    selected = 20;
                    break;
                }
                if ((selected + 1) / 5 != selected / 5) {
                    selected = selected / 5 * 5;
                    break;
                }
                selected++;
                break;
            case -3:
            case 52:
                // Left wraps to the row's last cell: 5 goes to 9. Cell 0 needs its own check
                // because -1/5 is 0 in Java, the same as 0/5, so the row test below would not see
                // the wrap.
                if (selected == 0) {
                    selected = 4;
                    break;
                }
                if ((selected - 1) / 5 != selected / 5) {
                    selected = selected / 5 * 5 + 4;
                    break;
                }
                selected--;
                break;
            case -2:
            case 56:
                // Up and down move five cells and wrap between top and bottom rows: 22 down gives
                // 2.
                selected += 5;
                if (selected >= 25)
                    selected -= 25;
                break;
            case -1:
            case 50:
                selected -= 5;
                if (selected < 0)
                    selected += 25;
                break;
            case 48:
                requestState((byte) 9);
                break;
            default:
                break;
            }
            return;
        case 13:
            switch (key) {
            case -5:
            case 53: {
                // The five digits are read as one number, stakes[0] being the ones: [0,5,2,0,0]
                // gives 250.
                cost = 0;
                int place = 1;
                for (int i = 0; i < 5; i++) {
                    cost += stakes[i] * place;
                    place *= 10;
                }
                // A stake above the money is refused and the screen stays as it is.
                if (cost > gameData.money)
                    break;
                // The stake replaces anything on the cell and is taken from the money at once.
                bets[selected] = cost;
                gameData.setMoney(gameData.money - cost);
                requestState((byte) 12);
                break;
            }
            case -4:
            case 54:
                // Digit 0 is drawn rightmost, so lowering digitCursor moves the marker right; it
                // wraps from 0 to 4.
                digitCursor--;
                if (digitCursor < 0)
                    digitCursor = 4;
                break;
            case -3:
            case 52:
                digitCursor++;
                if (digitCursor == 5)
                    digitCursor = 0;
                break;
            case -2:
            case 56:
                // The digit wraps 0 to 9 going down and 9 to 0 going up, then syncStakeDigits caps
                // the stake at the money.
                if (stakes[digitCursor] == 0)
                    stakes[digitCursor] = 9;
                else
                    stakes[digitCursor]--;
                syncStakeDigits();
                break;
            case -1:
            case 50:
                if (stakes[digitCursor] == 9)
                    stakes[digitCursor] = 0;
                else
                    stakes[digitCursor]++;
                syncStakeDigits();
                break;
            case 48:
                // Leaves without a bet and without touching money.
                cost = 0;
                requestState((byte) 12);
                break;
            default:
                break;
            }
            return;
        case 14:
            switch (key) {
            case -7:
            case 48:
                requestState((byte) 12);
                break;
            case -6:
            case -5:
            case 53:
                // Cancelling refunds the whole stake on the cell.
                gameData.setMoney(gameData.money + bets[selected]);
                bets[selected] = 0;
                requestState((byte) 12);
                break;
            default:
                break;
            }
            return;
        case 15:
            switch (key) {
            case -2:
            case 56:
                // Five runners with two rows visible, so the list stops at offset 3.
                if (scrollOffset < 3)
                    scrollOffset++;
                break;
            case -1:
            case 50:
                if (scrollOffset > 0)
                    scrollOffset--;
                break;
            case 48:
                requestState((byte) 9);
                break;
            default:
                break;
            }
            return;
        case 17:
            // Only a confirm key leaves the race result.
            if (key != 53 && key != -5)
                break;
            // The title screen is shown only when the bonus race, the first of a bonus day, is won
            // by the player's own horse. Otherwise the flow goes straight to the bet results.
            if (state.bonusDay && selected == 0 && state.playerEntered && gameData.pickedHorse == gameData.lineup[0]) {
                requestState((byte) 21);
                return;
            }
            // Console trace of three of the conditions above.
            System.out.println((new StringBuffer()).append(state.bonusDay).append(":").append(state.playerEntered).append(":")
                    .append(gameData.pickedHorse == gameData.lineup[0]).toString());
            requestState((byte) 22);
            return;
        case 18:
            switch (key) {
            case -5:
            case 53:
                // Ends the day: returning to the hub from scene 18 lets enterState(0) advance the
                // day and restore energy.
                state.raceNumber = 0;
                requestState((byte) 0);
                state.playerEntered = false;
                break;
            case -4:
            case 54:
                // Pages through the day's five race results, 0 to 4 with wrap.
                selected++;
                if (selected > 4)
                    selected = 0;
                break;
            case -3:
            case 52:
                selected--;
                if (selected < 0)
                    selected = 4;
                break;
            default:
                break;
            }
            return;
        case 19:
            // Only the 0 key or its paired code skips the credits early.
            if (key != 48 && key != -7)
                break;
            requestState((byte) 22);
            return;
        case 20:
            switch (key) {
            case -6:
            case -5:
            case 53: {
                // Removes the retired horse by copying the others in order and renumbering each
                // index to its new position.
                Fighter[] owned = new Fighter[gameData.horses.length];
                System.arraycopy(gameData.horses, 0, owned, 0, owned.length);
                gameData.horses = new Fighter[gameData.horses.length - 1];
                int kept = 0;
                for (int i = 0; i < owned.length; i++) {
                    if (i != selected) {
                        gameData.horses[kept] = owned[i];
                        gameData.horses[kept].index = (byte) kept++;
                    }
                }
                // Labels are rebuilt so the two-per-horse positions match the shortened array.
                horseLabels = new String[10];
                for (int i = 0; i < horseLabels.length; i++)
                    horseLabels[i] = "";
                for (int i = 0; i < gameData.horses.length; i++) {
                    String[] temp = bodyText.wrapText(gameData.horses[i].name.toCharArray(), 62);
                    System.arraycopy(temp, 0, horseLabels, i * 2, temp.length);
                }
                selected = 0;
                // With no horses left the flow returns to the hub, otherwise to the detail of the
                // first horse.
                if (gameData.horses.length == 0) {
                    requestState((byte) 0);
                    break;
                }
                requestState((byte) 8);
                break;
            }
            case 48:
                requestState((byte) 8);
                break;
            default:
                break;
            }
            return;
        case 21:
            // Any key continues, unless a retirement is due, which opens the credits instead.
            if (checkRetirement())
                return;
            requestState((byte) 22);
            return;
        case 22:
            // Needs a confirm key and no transition already under way.
            if (key != 53 && key != -5 || state.transitioning)
                break;
            if (checkRetirement())
                return;
            advance();
            return;
        case 23:
            switch (key) {
            case -5:
            case 53:
                requestState((byte) 4);
                break;
            default:
                break;
            }
            return;
        case 24:
            // Any key leaves the game-over screen for screen 3.
            app.setScreen((byte) 3);
            break;
        default:
            break;
        }
    }

    /**
     * Caps the five edited stake digits at the player's money. When the stake is larger, the
     * digits become the low digits of the money and positions past its length become 0: money 1234
     * with stake 5000 gives [4,3,2,1,0].
     */
    public final void syncStakeDigits() {
        int stakeSum = 0;
        int multiplier = 1;
        for (int i = 0; i < 5; i++) {
            stakeSum += stakes[i] * multiplier;
            multiplier *= 10;
        }

        if (stakeSum > gameData.money) {
            char[] moneyStr = Integer.toString(gameData.money).toCharArray();
            for (int i = 0; i < stakes.length; i++) {
                if (i >= moneyStr.length)
                    stakes[i] = 0;
                else
                    stakes[i] = moneyStr[moneyStr.length - 1 - i] - 48;
            }

        }
    }

    /**
     * Moves on after a race: to the day's results after race 4, otherwise to the next race, asking
     * to enter a horse only while some owned horse is still available; then clears playerEntered.
     */
    public final void advance() {
        // With a pending race, a due retirement takes over and nothing else happens.
        if (gameData.pendingRace && checkRetirement())
            return;
        // Races are numbered 0 to 4, so race 4 ends the day.
        if (state.raceNumber >= 4) {
            requestState((byte) 18);
        } else {
            state.raceNumber++;
            boolean hasRaces = false;
            for (int i = 0; i < gameData.horses.length; i++)
                if (gameData.horses[i].available)
                    hasRaces = true;

            if (gameData.horses.length > 0 && hasRaces)
                requestState((byte) 11);
            else
                requestState((byte) 9);
        }
        state.playerEntered = false;
    }

    /**
     * Returns true and opens the credits the first time any owned horse holds three trophies at
     * grade 4; retirementShown stops it from firing again and loading blocks keys meanwhile.
     */
    public final boolean checkRetirement() {
        for (int i = 0; i < gameData.horses.length; i++) {
            if (gameData.horses[i].trophies >= 3 && gameData.horses[i].level == 4 && !gameData.retirementShown) {
                requestState((byte) 19);
                gameData.retirementShown = true;
                state.loading = true;
                return true;
            }
        }

        return false;
    }

    /**
     * Clears the confirm and hold flags and sets both reset flags, so later updates on the upgrade
     * screen recompute the cost once for each.
     */
    public final void resetRaceFlags(int key) {
        confirmPressed = false;
        resetDecrease = true;
        resetIncrease = true;
        decreasing = false;
        increasing = false;
        holdTicks = 0;
    }

    /**
     * Prepares scene next: clears the paint flags and the screen, loads fonts, and sets per-scene
     * fields. The checks on state.sceneId inside read the scene in effect when this runs; some
     * branches request another scene and return, skipping this one.
     */
    public final void enterState(byte next) {
        painted = false;
        panelDrawn = false;
        app.graphics.clear();
        loadFonts(state.nextSceneId);
        switch (next) {
        case 0:
            moneyText = formatMoney(gameData.money);
            state.theme = 0;
            // With no money and no horses the game is over; skipNext is set and the game-over
            // scene is requested instead.
            if (gameData.money == 0 && gameData.horses.length == 0) {
                state.skipNext = true;
                requestState((byte) 24);
                return;
            }
            gradeText = new Font((short) 65, GameData.mediumGlyphs, (byte) 10, GameData.mediumWidths);
            gradeText.spriteOffset = -1;
            selected = 0;
            lines = descText.wrapText("Stable -- View horses' status and health. You may also pay to train your horses here or retire them."
                    .toCharArray(), 200);
            visibleRows = 6;
            scrollOffset = 0;
            // Every owned horse may race again after a return to the hub.
            for (int i = 0; gameData.horses != null && i < gameData.horses.length; i++)
                gameData.horses[i].available = true;

            loadFonts(state.nextSceneId);
            gameData.save();
            state.raceNumber = 0;
            state.playerEntered = false;
            gameData.pickedHorse = -1;
            savedSlot = -1;
            horseSelling = false;
            // After the day's results the day advances, wrapping 998 to 0 (DAY999 back to DAY1),
            // and each horse regains three fifths of its stamina capped at stamina: with stamina
            // 60, energy 10 becomes 46 and energy 30 becomes 60.
            if (state.sceneId == 18) {
                if (gameData.day < 998)
                    gameData.day++;
                else
                    gameData.day = 0;
                for (int i = 0; gameData.horses != null && i < gameData.horses.length; i++) {
                    if (gameData.horses[i].energy < 0)
                        gameData.horses[i].energy = 0;
                    if (gameData.horses[i].energy + gameData.horses[i].stamina * 3 / 5 > gameData.horses[i].stamina)
                        gameData.horses[i].energy = gameData.horses[i].stamina;
                    else
                        gameData.horses[i].energy += gameData.horses[i].stamina * 3 / 5;
                }

            }
            SoundManager.playMidi(3, false);
            break;

        case 1:
            selected = 0;
            listOffset = 0;
            state.theme = 2;
            gameData.clearSelection();
            // A new offer is built unless the player just declined a purchase.
            if (!horseSelling) {
                stakes = new int[6];
                horses = new Fighter[6];
                byte slot;
                // With no owned horse, slot 0 is a fixed starter with every stat 55 priced 200000,
                // below the 365000 the price formula gives for those stats; the other slots are
                // generated.
                if (gameData.horses.length == 0) {
                    horses[0] = new Fighter((byte) 0, gameData.finished);
                    horses[0].speed = 55;
                    horses[0].acceleration = 55;
                    horses[0].thrust = 55;
                    horses[0].stamina = 55;
                    horses[0].stability = 55;
                    horses[0].energy = horses[0].stamina;
                    horses[0].name = GameData.randomName();
                    stakes[0] = 200000;
                    slot = 1;
                } else {
                    slot = 0;
                }
                for (; slot < horses.length; slot++) {
                    // slot / 2 sets the grade: slots 0 and 1 get grade 0, 2 and 3 grade 1, 4 and 5
                    // grade 2.
                    horses[slot] = createHorse((byte) (slot / 2), slot, gameData.finished);
                    horses[slot].name = GameData.randomName();
                    // The price is the sum of horseValue over the five stats; all stats at 60 give
                    // 5 * 106000 = 530000.
                    stakes[slot] = horseValue(horses[slot].speed);
                    stakes[slot] += horseValue(horses[slot].acceleration);
                    stakes[slot] += horseValue(horses[slot].thrust);
                    stakes[slot] += horseValue(horses[slot].stamina);
                    stakes[slot] += horseValue(horses[slot].stability);
                    horses[slot].energy = horses[slot].stamina;
                }

            }
            loadFonts(next);
            horseLabels = new String[horses.length * 2];
            for (int i = 0; i < horseLabels.length; i++)
                horseLabels[i] = "";

            // A failure while wrapping a name leaves that horse's labels empty.
            for (int i = 0; i < horses.length; i++) {
                try {
                    String[] temp = bodyText.wrapText(horses[i].name.toCharArray(), 62);
                    System.arraycopy(temp, 0, horseLabels, i * 2, temp.length);
                } catch (Exception ex) { }
            }

            if (state.nextSceneId != 2)
                SoundManager.playMidi(2, false);
            break;

        case 4:
            // The save screen uses theme 3 and starts on slot 0.
            state.theme = 3;
            selected = 0;
            loadFonts(next);
            break;

        case 6:
            tab = 0;
            // A missing horse array is filled with three generated horses of grades 0, 1 and 2.
            if (gameData.horses == null) {
                gameData.horses = new Fighter[3];
                for (byte i = 0; i < 3; i++) {
                    gameData.horses[i] = createHorse(i, i, false);
                }

            }
            // horseCount counts the non-null entries.
            gameData.horseCount = 0;
            for (int i = 0; i < gameData.horses.length; i++)
                if (gameData.horses[i] != null)
                    gameData.horseCount++;

            state.theme = 1;
            loadFonts(next);
            selected = 0;
            listOffset = 0;
            // Ten labels hold two lines each for up to five horses.
            horseLabels = new String[10];
            for (int i = 0; i < horseLabels.length; i++)
                horseLabels[i] = "";

            for (int i = 0; i < gameData.horses.length; i++) {
                String[] temp = bodyText.wrapText(gameData.horses[i].name.toCharArray(), 62);
                System.arraycopy(temp, 0, horseLabels, i * 2, temp.length);
            }

            if (state.nextSceneId != 7 && state.nextSceneId != 8 && state.nextSceneId != 20)
                SoundManager.playMidi(4, false);
            break;

        case 7: {
            // Relies on baseStats from enterState(8). The grade is (total - 250) / 50 capped at 4:
            // stats summing to 355 give grade 2.
            int totalStats = 0;
            for (int i = 0; i < 5; i++)
                totalStats += baseStats[i];

            displayGrade = (byte) ((totalStats - 250) / 50);
            if (displayGrade > 4)
                displayGrade = 4;
            break;
        }

        case 8:
            // Snapshot in the order of the stat rows and applyTraining: speed, thrust,
            // acceleration, stamina, stability.
            baseStats = new int[5];
            baseStats[0] = gameData.horses[selected].speed;
            baseStats[1] = gameData.horses[selected].thrust;
            baseStats[2] = gameData.horses[selected].acceleration;
            baseStats[3] = gameData.horses[selected].stamina;
            baseStats[4] = gameData.horses[selected].stability;
            trainingDelta = (new int[] { 0, 0, 0, 0, 0 });
            statCursor = 0;
            cost = 0;
            break;

        case 9:
            panelDrawn = false;
            loadFonts(next);
            // Returning from results clears the player's pick.
            if (state.sceneId == 17 || state.sceneId == 22)
                gameData.pickedHorse = -1;
            // After the hub or a finished race, new conditions must be rolled and the arena
            // rebuilt.
            switch (state.sceneId) {
            case 0:
            case 17:
            case 18:
            case 22:
                needsRefresh = true;
                state.arena.ready = false;
                break;
            default:
                break;
            }
            state.theme = 0;
            // From these scenes the tab resets and a new field is built; fillRaceField uses the
            // player's horse only when coming from the entry list with a horse picked, reading
            // gameData.horses[selected] before selected is reset below.
            switch (state.sceneId) {
            case 0:
            case 10:
            case 11:
            case 17:
            case 18:
            case 22:
                tab = 0;
                if (needsRefresh) {
                    rollRaceConditions();
                    needsRefresh = false;
                }
                fillRaceField(state.sceneId == 10 && gameData.pickedHorse != -1);
                subMode = 0;
                switch (state.sceneId) {
                case 0:
                case 10:
                case 11:
                    // The first race of the day opens on the description panel.
                    if (state.raceNumber == 0)
                        subMode = 4;
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }
            // Prompt text wrapped to 200 pixels.
            lines = gradeText.wrapText("Press 5 to confirm.".toCharArray(), 200);
            frame = 0;
            selected = 0;
            // Plays the racecourse music once after the hub's racecourse choice.
            if (racecourseRequested) {
                SoundManager.playMidi(1, false);
                racecourseRequested = false;
            }
            break;

        case 10:
            // The entry list starts at the first owned horse, with theme 1 and fresh labels.
            selected = 0;
            listOffset = 0;
            state.theme = 1;
            horseLabels = new String[10];
            for (int i = 0; i < horseLabels.length; i++)
                horseLabels[i] = "";

            for (int i = 0; i < gameData.horses.length; i++) {
                String[] temp = bodyText.wrapText(gameData.horses[i].name.toCharArray(), 62);
                System.arraycopy(temp, 0, horseLabels, i * 2, temp.length);
            }

            loadFonts(next);
            break;

        case 11: {
            panelDrawn = false;
            gameData.pickedHorse = -1;
            // Conditions are rolled here and needsRefresh cleared, so the race screen that follows
            // does not roll them again.
            rollRaceConditions();
            needsRefresh = false;
            boolean canRace = false;
            // If no owned horse may enter this race, the prompt is skipped and the race screen is
            // requested directly.
            for (int i = 0; !canRace && i < horseSelectable.length; i++)
                if (horseSelectable[i])
                    canRace = true;

            if (!canRace) {
                state.skipNext = true;
                requestState((byte) 9);
                break;
            }
            state.theme = 0;
            loadFonts(next);
            // The race name shown by the bonus race prompt.
            lines = bodyText.wrapText(GameData.raceNames[gameData.raceIndex].toCharArray(), 220);
            if (racecourseRequested) {
                SoundManager.playMidi(1, false);
                racecourseRequested = false;
            }
            break;
        }

        case 12:
            // Returning from stake entry or the cancel prompt keeps the selected cell; any other
            // entry starts at cell 0.
            switch (state.sceneId) {
            case 13:
            case 14:
                scrollOffset = 0;
                return;
            default:
                selected = 0;
                scrollOffset = 0;
                return;
            }

        case 13: {
            // stakes is reused as the stake digits, all 0, and the money is split into nine
            // digits: 1234 gives [4,3,2,1,0,0,0,0,0].
            stakes = new int[9];
            moneyDigits = new int[9];
            for (int i = 0; i < stakes.length; i++)
                stakes[i] = 0;

            int money = gameData.money;
            for (int i = 0; i < 9; i++) {
                moneyDigits[i] = money % 10;
                money /= 10;
            }

            loadFonts(next);
            break;
        }

        case 15:
            selected = 0;
            break;

        case 16:
            // Starting the live race: sounds stop and the arena is reset.
            SoundManager.stopAll();
            state.arena.reset();
            break;

        case 17:
            panelDrawn = false;
            loadFonts(state.nextSceneId);
            tab = -1;
            selected = savedSlot;
            // After a live race only that race is settled, using savedSlot when set and otherwise
            // the current race number.
            if (state.sceneId != 9) {
                if (savedSlot == -1) {
                    settleBets(state.raceNumber);
                    recordRaceStats(state.raceNumber);
                } else {
                    settleBets(savedSlot);
                    recordRaceStats(savedSlot);
                }
            } else {
                // the remaining races of the day are simulated at once
                loadFonts(state.nextSceneId);
                state.menu.lines[0] = "CONTINUE";
                // The current race is remembered so its result is shown and only it is settled.
                savedSlot = (byte) state.raceNumber;
                while (state.raceNumber < 5) {
                    // Distance used by the simulation is goals[level] * 8 / 1000.
                    int raceDistance = GameData.goals[gameData.level] * 8 / 1000;
                    byte[] singleResult;
                    // Only the current race, and only if the player entered, includes the player's
                    // horse.
                    if (state.raceNumber == savedSlot && state.playerEntered)
                        singleResult = state.menu.runRace(true, raceDistance);
                    else
                        singleResult = state.menu.runRace(false, raceDistance);
                    // Stores the five result bytes of this race at lineup[5 * race]; the first
                    // three names follow from the runner indices.
                    System.arraycopy(singleResult, 0, gameData.lineup, 5 * state.raceNumber, 5);
                    for (int i = 0; i < 3; i++)
                        gameData.lineupNames[4 * state.raceNumber + i] = state.runners[singleResult[i]].name;

                    // Name slot 3 takes the runner in the picked lane.
                    if (gameData.pickedHorse != -1)
                        gameData.lineupNames[4 * state.raceNumber + 3] = state.runners[gameData.pickedHorse].name;
                    if (state.raceNumber == savedSlot) {
                        settleBets(savedSlot);
                        recordRaceStats(savedSlot);
                    }
                    // Each later race gets new conditions and a field without the player's horse;
                    // the last race needs none.
                    if (state.raceNumber < 4) {
                        rollRaceConditions();
                        fillRaceField(false);
                    }
                    state.raceNumber++;
                }

                // The day is left at race 4 and progress saved, so advance goes to the day's
                // results next.
                state.raceNumber = 4;
                GameData.saveProgress();
            }
            // The result screen opens on the settled race.
            selected = savedSlot == -1 ? state.raceNumber : savedSlot;
            break;

        case 18:
            selected = 0;
            // Day results start on race 0 with an EXIT button.
            state.menu.lines[0] = "EXIT";
            loadFonts(state.nextSceneId);
            break;

        case 19:
            creditsTicks = 0;
            // Marks the game finished before building the credits pages.
            gameData.finished = true;
            gameData.finishGame();
            state.arena.reset();
            // Each entry is one page; the final single-space page makes paintCongratulations draw
            // image 0 instead of text.
            credits = (new String[] {
                    "CONGRATULATIONS!\n\nYOU HAVE\nFINISHED THE GAME", "Credits",
                    "Program Design\n\nAlex Rowan", "Graphic Design\n\nJamie Hale",
                    "Graphic Producer\n\nRobin Vale\nCasey Marsh", "Program Producer\n\nDrew Colby",
                    "Scripts\n\nMorgan Lark\nTaylor Reed", "Sound FX\n\nQuinn Avery",
                    "Game Producer\n\nRobin Vale\nCasey Marsh\nJamie Hale\nSam Ellis\nDrew Colby\nAlex Rowan",
                    "Game Design\n\nJamie Hale\n Alex Rowan", "Developer & Publisher\n\nExample Games", " "
            });
            scrollOffset = 0;
            lines = smallText.wrapText(credits[scrollOffset].toCharArray(), 200);
            // The first page stays shown 10 frames per line plus 5.
            textDuration = lines.length * 10 + 5;
            break;

        case 21:
            loadFonts(next);
            // Race name in the large font for the title screen.
            lines = valueText.wrapText(GameData.raceNames[gameData.raceIndex].toCharArray(), 230);
            SoundManager.playMidi(5, false);
            break;

        case 22:
            // When neither bets nor prize paid anything the result screen is skipped: advance
            // moves on and skipNext is set.
            if (prizeText.compareTo("0") == 0 && moneyText.compareTo("0") == 0) {
                advance();
                state.skipNext = true;
                break;
            }
            loadFonts(next);
            state.menu.lines[0] = "CONTINUE";
            break;

        case 24:
            // Game-over message wrapped to 220 pixels.
            lines = bodyText.wrapText("You run out of money.\n\n\nGAME OVER!".toCharArray(), 220);
            loadFonts(next);
            break;

        default:
            break;
        }
        // Runs for the branches that break, so lists and scrolled text start at the top.
        scrollOffset = 0;
    }

    /**
     * Rolls the conditions of the next race: bonus day and race name on the first race of a day,
     * rain, track surface, race level from gameData.rank(), and which owned horses may enter.
     */
    public final void rollRaceConditions() {
        if (state.raceNumber == 0) {
            // Only days with day % 20 equal to 19 are bonus days: days 19 and 39, shown as DAY20
            // and DAY40; the race name index is picked then.
            if (gameData.day % 20 != 19) {
                state.bonusDay = false;
            } else {
                state.bonusDay = true;
                state.bonusRace = true;
                gameData.raceIndex = RandomSource.nextInt(GameData.raceNames.length);
            }
        } else {
            state.bonusRace = false;
        }
        // Rain when nextInt(5) returns 0, dirt track when nextInt(4) returns 0.
        if (RandomSource.nextInt(5) < 1)
            state.raining = true;
        else
            state.raining = false;
        if (RandomSource.nextInt(4) < 1)
            state.dirtTrack = true;
        else
            state.dirtTrack = false;
        // Rank 0 races at level 0, ranks 1 and 2 at level 0 or 1, ranks 3 and 4 at 0 to 2; any
        // other rank keeps the previous level.
        switch (gameData.rank()) {
        case 0:
            gameData.level = 0;
            break;

        case 1:
        case 2:
            gameData.level = (byte) RandomSource.nextInt(2);
            break;

        case 3:
        case 4:
            gameData.level = (byte) RandomSource.nextInt(3);
            break;

        default:
            break;
        }
        // An available horse of grade 3 or 4 may enter any race, grade 1 or 2 only races of level
        // 0 or 1, grade 0 only level 0; a level 2 race admits grades 3 and 4 alone.
        horseSelectable = new boolean[gameData.horses.length];
        for (int i = 0; i < gameData.horses.length; i++) {
            horseSelectable[i] = false;
            if (gameData.horses[i].available) {
                if (gameData.horses[i].level > 2) {
                    horseSelectable[i] = true;
                } else if (gameData.horses[i].level > 0) {
                    if (gameData.level < 2)
                        horseSelectable[i] = true;
                } else if (gameData.level == 0) {
                    horseSelectable[i] = true;
                }
            }
        }

    }

    /**
     * Builds the five runners in state.runners, then odds, empty bets and labels. With
     * usePickedHorse the field is generated at the grade of gameData.horses[selected] and that
     * horse replaces the runner in lane pickedHorse; otherwise all five come at gameData.rank().
     */
    public final void fillRaceField(boolean usePickedHorse) {
        if (usePickedHorse) {
            for (int i = 0; i < 5; i++) {
                state.runners[i] = createHorse(gameData.horses[selected].level, (byte) i, false);
                state.runners[i].rollAction();
                state.runners[i].name = GameData.randomName();
            }

            // The owned horse object itself is placed in the field and gets the lane as its index
            // and highlighted set.
            state.runners[gameData.pickedHorse] = gameData.horses[selected];
            state.runners[gameData.pickedHorse].index = gameData.pickedHorse;
            state.runners[gameData.pickedHorse].highlighted = true;
        } else {
            for (int i = 0; i < 5; i++) {
                state.runners[i] = createHorse(gameData.rank(), (byte) i, false);
                state.runners[i].rollAction();
                state.runners[i].name = GameData.randomName();
            }

        }
        // Odds depend on the new runners, and old stakes are dropped.
        rebuildOdds();
        bets = new int[25];
        horseLabels = new String[10];
        for (int i = 0; i < horseLabels.length; i++)
            horseLabels[i] = "";

        for (int i = 0; i < state.runners.length; i++) {
            try {
                String[] temp = bodyText.wrapText(state.runners[i].name.toCharArray(), 62);
                System.arraycopy(temp, 0, horseLabels, i * 2, temp.length);
            } catch (Exception ex) { }
        }

        // Lists restart at the first entry.
        selected = 0;
        listOffset = 0;
    }

    /**
     * Per-tick logic: advances frame in animated scenes, runs the credits, applies held training
     * keys, and acts on confirmPressed from scenes 0 and 9.
     */
    public final void update() {
        switch (state.sceneId) {
        case 7:
        case 9:
        case 15:
            painted = false;
            frame++;
            // frame wraps from 1001 back to 1, staying within 1 to 1000.
            if (frame > 1000)
                frame -= 1000;
            break;

        case 19:
            frame++;
            // A page is replaced after textDuration + 20 frames; on the last page only frame
            // restarts.
            if (frame > textDuration + 20) {
                try {
                    if (scrollOffset < credits.length - 1) {
                        lines = gradeText.wrapText(credits[++scrollOffset].toCharArray(), 220);
                        textDuration = lines.length * 10;
                    }
                    frame = 0;
                } catch (NullPointerException e) {
                    credits = (new String[] {
                            "CONGRATULATIONS!\n\nYOU HAVE\nFINISHED THE GAME", "Credits",
                            "Program Design\n\nAlex Rowan", "Graphic Design\n\nJamie Hale",
                            "Graphic Producer\n\nRobin Vale\nCasey Marsh", "Program Producer\n\nDrew Colby",
                            "Scripts\n\nMorgan Lark\nTaylor Reed", "Sound FX\n\nQuinn Avery",
                            "Game Producer\n\nRobin Vale\nCasey Marsh\nJamie Hale\nSam Ellis\nDrew Colby\nAlex Rowan",
                            "Game Design\n\nJamie Hale\n Alex Rowan", "Developer & Publisher\n\nExample Games", " "
                    });
                    if (scrollOffset < credits.length)
                        lines = gradeText.wrapText(credits[++scrollOffset].toCharArray(), 200);
                }
            }
            // On the first tick each runner's tick(true) runs once.
            if (creditsTicks == 0) {
                for (int i = 0; i < state.runners.length; i++)
                    state.runners[i].tick(true);

            }
            state.arena.updateSprint();
            // creditsTicks falls by 2 per tick from 0, so the credits last 650 ticks before the
            // bet result scene is requested.
            if (creditsTicks > -1300) {
                creditsTicks -= 2;
                // The heading moves 2 pixels right per tick and, after passing 240, restarts its
                // own width left of the screen.
                if (creditsX < 240) {
                    creditsX += 2;
                    break;
                }
                creditsX = -bodyText.stringWidth("CONGRATULATIONS!");
                break;
            }
            requestState((byte) 22);
            return;

        default:
            break;
        }
        switch (state.sceneId) {
        case 7:
            if (decreasing) {
                // Repeat timing: a step happens when holdTicks is 1, which keyPressed sets, ticks
                // 2 to 5 pause, and from 6 on every tick steps; each step recomputes displayGrade.
                if (holdTicks > 5 || holdTicks == 1) {
                    painted = false;
                    // A stat never drops below its base value.
                    if (trainingDelta[statCursor] > 0) {
                        trainingDelta[statCursor]--;
                        int totalStats = 0;
                        for (int i = 0; i < 5; i++)
                            totalStats += trainingDelta[i] + baseStats[i];

                        displayGrade = (byte) ((totalStats - 250) / 50);
                    }
                }
                holdTicks++;
                break;
            }
            if (increasing) {
                if (holdTicks > 5 || holdTicks == 1) {
                    painted = false;
                    // A stat can be trained up to 100.
                    if (trainingDelta[statCursor] + baseStats[statCursor] < 100) {
                        trainingDelta[statCursor]++;
                        int totalStats = 0;
                        for (int i = 0; i < 5; i++)
                            totalStats += trainingDelta[i] + baseStats[i];

                        displayGrade = (byte) ((totalStats - 250) / 50);
                        if (displayGrade > 4)
                            displayGrade = 4;
                    }
                }
                holdTicks++;
                break;
            }
            // After release the cost is recomputed once and panelDrawn cleared, so the money bar
            // redraws with the new cost.
            if (resetDecrease) {
                cost = computeTrainingGain();
                resetDecrease = false;
                panelDrawn = false;
                break;
            }
            if (resetIncrease) {
                cost = computeTrainingGain();
                resetIncrease = false;
                panelDrawn = false;
            }
            break;

        default:
            break;
        }
        if (confirmPressed) {
            switch (state.sceneId) {
            case 0:
                // Hub choices: the stable needs an owned horse, the racecourse goes to race entry
                // with horses and straight to the race screen without, the market needs more than
                // 200000, the vault opens save slots. A refused choice only changes the banner
                // text and clears transitioning.
                if (selected == 0) {
                    if (gameData.horses != null && gameData.horses.length > 0) {
                        requestState((byte) 6);
                        break;
                    }
                    lines = descText.wrapText("You do not have any horses. Buy a horse at the Horse Market.".toCharArray(), 200);
                    state.transitioning = false;
                    break;
                }
                if (selected == 1) {
                    racecourseRequested = true;
                    if (gameData.horses != null && gameData.horses.length > 0) {
                        requestState((byte) 11);
                        break;
                    }
                    requestState((byte) 9);
                    break;
                }
                if (selected == 2) {
                    if (gameData.money > 200000) {
                        requestState((byte) 1);
                        break;
                    }
                    lines = descText.wrapText("Horse Market will be opened only if your wealth reaches $200,000."
                            .toCharArray(), 200);
                    state.transitioning = false;
                    break;
                }
                if (selected == 3)
                    requestState((byte) 4);
                break;

            case 9:
                // Race screen tabs: 0 runner list, 1 betting grid, 2 live race with loading set, 3
                // simulate the remaining races and show results.
                if (tab == 0) {
                    requestState((byte) 15);
                    subMode = 0;
                    break;
                }
                if (tab == 1) {
                    requestState((byte) 12);
                    subMode = 1;
                    break;
                }
                if (tab == 2) {
                    requestState((byte) 16);
                    state.loading = true;
                    break;
                }
                if (tab == 3)
                    requestState((byte) 17);
                break;

            default:
                break;
            }
            // The confirm is consumed whatever the scene.
            confirmPressed = false;
        }
    }

    /**
     * Half of a two-part button: the first half has the left cap and tiles to its span, the second
     * tiles and ends with the right cap. The label is str with the key in angle brackets, centred.
     */
    public final void paintButton(Graphics g, int x, int y, int span, String str, char key, boolean second) {
        paintSegmentBar(g, x, y, span, second);
        g.resetClip();
        smallText.drawText(g, x + span / 2, y + 3, (new StringBuffer()).append(str).append("<").append(key).append(">").toString(), (byte) 1);
    }

    /**
     * A single button with caps at both ends.
     */
    public final void paintButton(Graphics g, int x, int y, int span, String str, char key) {
        paintBar(g, x, y, span);
        smallText.drawText(g, x + span / 2, y + 3, (new StringBuffer()).append(str).append("<").append(key).append(">").toString(), (byte) 1);
    }

    /**
     * Left cap, middle tiles repeated while the right cap still fits, then the right cap at x +
     * span minus its width; the theme offsets all three sprites.
     */
    public final void paintBar(Graphics g, int x, int y, int span) {
        Sprites.draw(g, 224 + state.theme, x, y);
        for (int x0 = x + Sprites.spriteWidths[224 + state.theme]; x0 < x + span - Sprites.spriteWidths[232 + state.theme]; x0 += Sprites.spriteWidths[228 + state.theme])
            Sprites.draw(g, 228 + state.theme, x0, y);

        Sprites.draw(g, 232 + state.theme, x + span - Sprites.spriteWidths[232 + state.theme], y);
    }

    /**
     * With last the bar has no left cap, so two halves drawn side by side read as one bar.
     */
    public final void paintSegmentBar(Graphics g, int x, int y, int span, boolean last) {
        if (last) {
            for (int x0 = x; x0 < x + span - Sprites.spriteWidths[232 + state.theme]; x0 += Sprites.spriteWidths[228 + state.theme])
                Sprites.draw(g, 228 + state.theme, x0, y);

            Sprites.draw(g, 232 + state.theme, x + span - Sprites.spriteWidths[232 + state.theme], y);
            return;
        }
        Sprites.draw(g, 224 + state.theme, x, y);
        for (int x0 = x + Sprites.spriteWidths[224 + state.theme]; x0 < x + span; x0 += Sprites.spriteWidths[228 + state.theme])
            Sprites.draw(g, 228 + state.theme, x0, y);

    }

    /**
     * Runner row of the race screen with a five-point stat chart. Each vertex moves from the
     * centre (177+x, 26+y) in proportion to stat - 40: speed 100 puts the top vertex 27 pixels up,
     * speed 40 leaves it at the centre; the first vertex repeats to close the shape.
     */
    public final void paintHorseRow(Graphics g, byte index, int x, int y) {
        g.resetClip();
        Fighter fighter = state.runners[index];
        int[] xRequest = (new int[] {
                177 + x,
                177 + x + (26 * (fighter.thrust - 40)) / 60,
                177 + x + (18 * (fighter.acceleration - 40)) / 60,
                177 + x + (-18 * (fighter.stamina - 40)) / 60,
                177 + x + (-25 * (fighter.stability - 40)) / 60,
                177 + x
        });
        int[] yRequest = (new int[] {
                26 + y + (-27 * (fighter.speed - 40)) / 60,
                26 + y + (-9 * (fighter.thrust - 40)) / 60,
                26 + y + (19 * (fighter.acceleration - 40)) / 60,
                26 + y + (20 * (fighter.stamina - 40)) / 60,
                26 + y + (-9 * (fighter.stability - 40)) / 60,
                26 + y + (-27 * (fighter.speed - 40)) / 60
        });
        // Chart colour depends on the theme; other themes keep the current colour.
        if (state.theme == 0)
            g.setColor(37280);
        else if (state.theme == 1)
            g.setColor(10971975);
        Sprites.draw(g, 259, x + 151, y - 1);
        g.fillPolygon(xRequest, yRequest);
        Sprites.draw(g, 256, x + 150, y - 1);
        if (state.theme == 0)
            Sprites.draw(g, 32, x + 1, y + 1);
        else
            Sprites.draw(g, 31, x + 1, y + 1);
        Sprites.draw(g, 25 + state.runners[index].variant, x + 6, y + 4);
        // A second label line selects the two-line name layout and a different frame sprite.
        if (horseLabels[index * 2 + 1] != "")
            Sprites.draw(g, 208, x + 52, y);
        else
            Sprites.draw(g, 211, x + 52, y);
        Sprites.draw(g, 205, x + 1, y + 1);
        g.resetClip();
        // While entered, the player's own horse is outlined in a different colour.
        if (state.playerEntered && index == gameData.pickedHorse)
            g.setColor(16711693);
        else
            g.setColor(9005);
        g.drawRect(x, y, Sprites.spriteWidths[31] + 1, Sprites.spriteHeights[31] + 1);
        smallText.drawText(g, x + 2, y + 2, Integer.toString(index + 1));
        if (horseLabels[index * 2 + 1] != "") {
            nameText.drawText(g, x + 54, y + 6, horseLabels[index * 2]);
            nameText.drawText(g, x + 68, y + 19, horseLabels[index * 2 + 1]);
        } else {
            nameText.drawText(g, x + 54, y + 6, horseLabels[index * 2]);
        }
        gradeText.drawText(g, x + 55, y + 36, (new StringBuffer()).append(fighter.races).append("Race").append(":").append(fighter.wins).append("Win").toString());
        if (fighter.allTrack) {
            gradeText.drawText(g, x + 55, y + 48, "TURF/DIRT");
            return;
        }
        if (fighter.dirtOnly) {
            gradeText.drawText(g, x + 55, y + 48, "DIRT");
            return;
        }
        gradeText.drawText(g, x + 55, y + 48, "TURF");
    }

    /**
     * Owned-horse row for the stable and entry lists: the same chart as paintHorseRow, then slot,
     * record, track type and one sprite 268 per trophy.
     */
    public final void paintRaceRow(Graphics g, byte id, int x, int y) {
        g.resetClip();
        Fighter fighter = gameData.horses[id];
        int[] xRequest = (new int[] {
                177 + x,
                177 + x + (26 * (fighter.thrust - 40)) / 60,
                177 + x + (18 * (fighter.acceleration - 40)) / 60,
                177 + x + (-18 * (fighter.stamina - 40)) / 60,
                177 + x + (-25 * (fighter.stability - 40)) / 60,
                177 + x
        });
        int[] yRequest = (new int[] {
                26 + y + (-27 * (fighter.speed - 40)) / 60,
                26 + y + (-9 * (fighter.thrust - 40)) / 60,
                26 + y + (19 * (fighter.acceleration - 40)) / 60,
                26 + y + (20 * (fighter.stamina - 40)) / 60,
                26 + y + (-9 * (fighter.stability - 40)) / 60,
                26 + y + (-27 * (fighter.speed - 40)) / 60
        });
        Sprites.draw(g, 260, x + 152, y - 1);
        g.setColor(10971975);
        g.resetClip();
        g.fillPolygon(xRequest, yRequest);
        Sprites.draw(g, 257, x + 151, y - 1);
        paintHorseSlot(g, id, x, y);
        gradeText.drawText(g, x + 55, y + 35, (new StringBuffer()).append(fighter.races).append("Race").append(":").append(fighter.wins).append("Win").toString());
        if (fighter.allTrack)
            gradeText.drawText(g, x + 55, y + 49, "TURF/DIRT");
        else if (fighter.dirtOnly)
            gradeText.drawText(g, x + 55, y + 49, "DIRT");
        else
            gradeText.drawText(g, x + 55, y + 49, "TURF");
        for (int i = 0; i < fighter.trophies; i++)
            Sprites.draw(g, 268, x + 110 + i * Sprites.spriteWidths[268], y + 45);

    }

    /**
     * Portrait, name and energy bar of owned horse id; the bar is 49*energy/stamina pixels wide.
     */
    public final void paintHorseSlot(Graphics g, int id, int x, int y) {
        Fighter fighter = gameData.horses[id];
        Sprites.draw(g, 31, x + 1, y + 1);
        Sprites.draw(g, 25 + fighter.variant, x + 6, y + 4);
        if (horseLabels[id * 2 + 1] != "")
            Sprites.draw(g, 209, x + 52, y);
        else
            Sprites.draw(g, 212, x + 52, y);
        g.resetClip();
        g.setColor(5911585);
        g.drawRect(x, y, Sprites.spriteWidths[31] + 1, Sprites.spriteHeights[31] + 1);
        g.setColor(10971975);
        g.drawRect(x, y + 53, 51, 3);
        g.setColor(16711693);
        g.drawRect(x + 1, y + 55, 49 * fighter.energy / fighter.stamina, 0);
        g.setColor(16042184);
        g.drawRect(x + 1, y + 54, 49 * fighter.energy / fighter.stamina, 0);
        if (horseLabels[id * 2 + 1] != "") {
            nameText.drawText(g, x + 54, y + 6, horseLabels[id * 2]);
            nameText.drawText(g, x + 68, y + 19, horseLabels[id * 2 + 1]);
            return;
        }
        nameText.drawText(g, x + 54, y + 6, horseLabels[id * 2]);
    }

    /**
     * Market row: chart, portrait, name, price from stakes[pos], track type and grade letter.
     */
    public final void paintPurchaseRow(Graphics g, byte pos, int x, int y) {
        g.resetClip();
        Fighter fighter = horses[pos];
        int[] xRequest = (new int[] {
                x + 177,
                x + 177 + (26 * (fighter.thrust - 40)) / 60,
                x + 177 + (18 * (fighter.acceleration - 40)) / 60,
                x + 177 + (-18 * (fighter.stamina - 40)) / 60,
                x + 177 + (-25 * (fighter.stability - 40)) / 60,
                x + 177
        });
        int[] yRequest = (new int[] {
                y + 26 + (-27 * (fighter.speed - 40)) / 60,
                y + 26 + (-9 * (fighter.thrust - 40)) / 60,
                y + 26 + (19 * (fighter.acceleration - 40)) / 60,
                y + 26 + (20 * (fighter.stamina - 40)) / 60,
                y + 26 + (-9 * (fighter.stability - 40)) / 60,
                y + 26 + (-27 * (fighter.speed - 40)) / 60
        });
        Sprites.draw(g, 260, x + 152, y - 1);
        g.resetClip();
        g.setColor(11617888);
        g.fillPolygon(xRequest, yRequest);
        Sprites.draw(g, 257, x + 151, y - 1);
        Sprites.draw(g, 31, x + 1, y + 1);
        Sprites.draw(g, 25 + fighter.variant, x + 6, y + 4);
        if (horseLabels[pos * 2 + 1] != "")
            Sprites.draw(g, 210, x + 52, y);
        else
            Sprites.draw(g, 213, x + 52, y);
        g.resetClip();
        g.setColor(256);
        g.drawRect(x, y, Sprites.spriteWidths[31] + 1, Sprites.spriteHeights[31] + 1);
        if (horseLabels[pos * 2 + 1] != "") {
            nameText.drawText(g, x + 54, y + 6, horseLabels[pos * 2]);
            nameText.drawText(g, x + 68, y + 19, horseLabels[pos * 2 + 1]);
        } else {
            nameText.drawText(g, x + 54, y + 6, horseLabels[pos * 2]);
        }
        hudText.drawText(g, x + 54, y + 47, (new StringBuffer()).append("$ ").append(formatMoney(stakes[pos])).toString());
        if (fighter.allTrack)
            gradeText.drawText(g, x + 54, y + 36, "TURF/DIRT");
        else if (fighter.dirtOnly)
            gradeText.drawText(g, x + 54, y + 36, "DIRT");
        else
            gradeText.drawText(g, x + 54, y + 36, "TURF");
        gradeText.drawText(g, x + 110, y + 36, (new StringBuffer()).append("Grade ").append(gradeLetter(fighter.level)).toString());
    }

    /**
     * Fills the 25 bet cells with a shadow and a face, and writes each cell's odds.
     */
    public final void paintBetBoard(Graphics g) {
        g.setColor(25455);
        for (int i = 0; i < 25; i++) {
            g.setColor(9005);
            g.fillRect(50 + 31 * (i % 5), 104 + 19 * (i / 5), 27, 16);
            g.setColor(6930123);
            // The later colour wins: the selected cell outside scene 9 over a staked cell, over
            // the diagonal single-runner cells, over the rest.
            if (i % 5 == i / 5)
                g.setColor(37280);
            if (bets[i] > 0)
                g.setColor(16711693);
            if (selected == i && state.sceneId != 9)
                g.setColor(16355981);
            g.fillRect(49 + 31 * (i % 5), 103 + 19 * (i / 5), 27, 16);
            String odd;
            // oddsTable holds tenths: 35 prints as 3.5, while 10.0 and above print whole, rounded
            // up only when the tenths digit exceeds 5, so 133 prints 13 and 137 prints 14.
            if (oddsTable[i] / 10 >= 10) {
                odd = Integer.toString(oddsTable[i] / 10 + (oddsTable[i] % 10 > 5 ? 1 : 0));
            } else {
                odd = (new StringBuffer()).append(oddsTable[i] / 10).append(".").append(oddsTable[i] % 10).toString();
            }
            oddsText.drawText(g, 49 + 31 * (i % 5) + 2, 103 + 19 * (i / 5) + 5, odd);
        }

    }

    /**
     * Race screen scrollbar for five runners with two visible: offset 3 gives a thumb from 82 to
     * 138.
     */
    public final void paintSlotScrollbar(Graphics g) {
        for (int yPos = 83; yPos < 240; yPos += Sprites.spriteHeights[221])
            Sprites.draw(g, 221, 226, yPos);

        Sprites.draw(g, 215, 226, 83);
        Sprites.draw(g, 218, 226, 235 - Sprites.spriteHeights[218]);
        int offsetTop = 138 * scrollOffset / 5;
        int offsetBottom = 138 * (scrollOffset + 2 > 5 ? 5 : scrollOffset + 2) / 5;
        g.resetClip();
        g.setColor(256);
        g.fillRect(226, 83 + Sprites.spriteHeights[215] + offsetTop, 9, offsetBottom - offsetTop);
        g.setColor(37280);
        g.fillRect(226, 83 + Sprites.spriteHeights[215] + offsetTop, 8, offsetBottom - offsetTop - 1);
        g.setColor(5947086);
        g.fillRect(226, 83 + Sprites.spriteHeights[215] + offsetTop, 1, offsetBottom - offsetTop);
    }

    /**
     * Stable list scrollbar; with three horses and listOffset 1 the thumb spans 50 to 152.
     */
    public final void paintListScrollbar(Graphics g) {
        for (int yPos = 70; yPos < 240; yPos += Sprites.spriteHeights[223])
            Sprites.draw(g, 223, 226, yPos);

        Sprites.draw(g, 217, 226, 70);
        Sprites.draw(g, 220, 226, 228);
        int offsetTop = 152 * listOffset / gameData.horses.length;
        int offsetBottom = 152 * (listOffset + 2 > gameData.horses.length ? gameData.horses.length : listOffset + 2) / gameData.horses.length;
        g.resetClip();
        g.setColor(5382152);
        g.fillRect(226, 77 + offsetTop, 9, offsetBottom - offsetTop);
        g.setColor(11886905);
        g.fillRect(226, 77 + offsetTop, 8, offsetBottom - offsetTop - 1);
        g.setColor(14579010);
        g.fillRect(226, 77 + offsetTop, 1, offsetBottom - offsetTop);
    }

    /**
     * Writes base + delta into the five stats, keeps energy at the same percentage of the new
     * stamina, and recomputes the grade. Example: energy 30 of stamina 60 is 50%, so stamina
     * raised to 70 leaves energy 35.
     */
    public final void applyTraining() {
        int energyPercent = gameData.horses[selected].energy * 100 / gameData.horses[selected].stamina;
        gameData.horses[selected].speed = (byte) (trainingDelta[0] + baseStats[0]);
        gameData.horses[selected].thrust = (byte) (trainingDelta[1] + baseStats[1]);
        gameData.horses[selected].acceleration = (byte) (trainingDelta[2] + baseStats[2]);
        gameData.horses[selected].stamina = (byte) (trainingDelta[3] + baseStats[3]);
        gameData.horses[selected].stability = (byte) (trainingDelta[4] + baseStats[4]);
        gameData.horses[selected].energy = (byte) (gameData.horses[selected].stamina * energyPercent / 100);
        int totalStats = 0;
        for (int i = 0; i < 5; i++) {
            totalStats += trainingDelta[i] + baseStats[i];
        }

        byte levelBefore = gameData.horses[selected].level;
        // Grade is (total - 250) / 50 capped at 4: a total of 430 gives 3.
        gameData.horses[selected].level = (byte) ((totalStats - 250) / 50);
        if (gameData.horses[selected].level > 4)
            gameData.horses[selected].level = 4;
        // A grade change clears the trophies.
        if (gameData.horses[selected].level != levelBefore)
            gameData.horses[selected].trophies = 0;
        cost = 0;
    }

    /**
     * Cost of the planned training: for each stat the horseValue gain from base to base + delta,
     * plus 10%. Raising one stat from 55 to 57 costs (86200 - 73000) * 11 / 10 = 14520.
     */
    public final int computeTrainingGain() {
        int gain = 0;
        for (int i = 0; i < baseStats.length; i++) {
            gain += (horseValue(baseStats[i] + trainingDelta[i]) - horseValue(baseStats[i])) * 11 / 10;
        }

        return gain;
    }

    /**
     * Money value of one stat, rising from 40000 at 50: +6600 per point to 60 (106000), +15400 to
     * 70 (260000), +35200 to 80 (612000), +114400 to 90 (1756000), +176000 to 100 (3516000), flat
     * above. Below 50 it falls by 6600 per point.
     */
    public final int horseValue(int stat) {
        int value = 40000;
        stat -= 50;
        if (stat < 10)
            return value + stat * 6600;
        value += 66000;
        stat -= 10;
        if (stat < 10)
            return value + stat * 15400;
        value += 154000;
        stat -= 10;
        if (stat < 10)
            return value + stat * 35200;
        value += 352000;
        stat -= 10;
        if (stat < 10)
            return value + stat * 114400;
        value += 1144000;
        stat -= 10;
        if (stat < 10)
            return value + stat * 176000;
        else
            return value + 1760000;
    }

    /**
     * Formats an amount with comma groups: 5007 gives "5,007" and 1000005 gives "1,000,005"; the
     * low group is padded to three digits, and above a million the middle group with its comma is
     * padded to seven characters.
     */
    public final String formatMoney(int amount) {
        String moneyFormat = (new StringBuffer()).append("").append(amount % 1000).toString();
        if (amount >= 1000) {
            for (; moneyFormat.length() < 3; moneyFormat = (new StringBuffer()).append("0").append(moneyFormat).toString()) {
            }
            if (amount < 1000000) {
                moneyFormat = (new StringBuffer()).append(amount / 1000).append(",").append(moneyFormat).toString();
            } else {
                String temp;
                for (temp = (new StringBuffer()).append(amount / 1000 % 1000).append(",").append(moneyFormat).toString(); temp.length() < 7; temp = (new StringBuffer()).append("0").append(temp).toString()) {
                }
                moneyFormat = (new StringBuffer()).append(amount / 1000000).append(",").append(temp).toString();
            }
        }
        return moneyFormat;
    }

    /**
     * Generates a horse of a grade. The budget is drawn again until nextInt(75) gives at least 25,
     * each stat takes a roll from what remains, the rest is spread, and every stat is finally
     * raised by 10*(grade+4)+5, which is 45 at grade 0 and 85 at grade 4.
     */
    public final Fighter createHorse(byte grade, byte idx, boolean finished) {
        int statBudget = 0;
        Fighter horse;
        for (; statBudget < 25; statBudget = RandomSource.nextInt(75))
            ;
        horse = new Fighter(idx, finished);
        horse.level = grade;
        int baseStat = 10 * (grade + 4) + 5;
        int speed = 0;
        int stamina = 0;
        int acceleration = 0;
        int stability = 0;
        int thrust = 0;
        // Rolls in the order speed, stamina, acceleration, stability, thrust, each limited by the
        // points still left.
        speed += rollStat(statBudget, grade);
        statBudget -= speed;
        stamina += rollStat(statBudget, grade);
        statBudget -= stamina;
        acceleration += rollStat(statBudget, grade);
        statBudget -= acceleration;
        stability += rollStat(statBudget, grade);
        statBudget -= stability;
        thrust += rollStat(statBudget, grade);
        statBudget -= thrust;
        // spread the leftover points one at a time over stats below the cap
        while (statBudget > 0) {
            // A stat takes a point only while isTierLocked says it is not above the cap, 15 at
            // grade 4 and 23 otherwise.
            for (int i = 0; i < 5 && statBudget > 0; i++)
                switch (i) {
                case 0:
                    if (!isTierLocked(grade, speed)) {
                        speed++;
                        statBudget--;
                    }
                    break;

                case 1:
                    if (!isTierLocked(grade, stamina)) {
                        stamina++;
                        statBudget--;
                    }
                    break;

                case 2:
                    if (!isTierLocked(grade, acceleration)) {
                        acceleration++;
                        statBudget--;
                    }
                    break;

                case 3:
                    if (!isTierLocked(grade, stability)) {
                        stability++;
                        statBudget--;
                    }
                    break;

                case 4:
                    if (!isTierLocked(grade, thrust)) {
                        thrust++;
                        statBudget--;
                    }
                    break;

                default:
                    break;
                }
        }
        horse.speed = (byte) (speed + baseStat);
        horse.stamina = (byte) (stamina + baseStat);
        horse.acceleration = (byte) (acceleration + baseStat);
        horse.stability = (byte) (stability + baseStat);
        horse.thrust = (byte) (thrust + baseStat);
        // A new horse starts at full energy.
        horse.energy = horse.stamina;
        return horse;
    }

    /**
     * True when value is above the grade's cap: 15 at grade 4, 23 at any other grade.
     */
    public final boolean isTierLocked(int grade, int value) {
        if (grade == 4) {
            if (value > 15)
                return true;
        } else if (value > 23) {
            return true;
        }
        return false;
    }

    /**
     * Runs one race of state.runners and returns five bytes: runner indices of places 1 to 3, then
     * either -1 in slot 3 or, when the player's horse placed fourth or fifth, its place index in
     * slot 3 and runner index in slot 4. Also drains the player's horse's energy.
     */
    public final byte[] runRace(boolean usePickedHorse, int raceDistance) {
        byte[] placements = new byte[5];
        int[] scores = new int[5];
        for (int i = 0; i < scores.length; i++) {
            // In the live race (scene 16) each score uses the distance that runner still has to
            // cover; elsewhere the given distance.
            if (state.sceneId == 16) {
                int distanceLeft = (GameData.goals[gameData.level] * 8 - state.runners[i].accumulated) / 1000;
                scores[i] = calcOdds(state.runners[i], distanceLeft);
                int noise = RandomSource.nextInt(40);
                scores[i] *= (noise + 40) / 40;
            } else {
                scores[i] = calcOdds(state.runners[i], raceDistance);
                int noise = RandomSource.nextInt(40);
                scores[i] *= (noise + 40) / 40;
            }
        }

        // the runner index is kept in the low three bits so it survives sorting
        for (int i = 0; i < scores.length; i++)
            scores[i] = (scores[i] << 3) + i;

        // The runner index is read back from the low three bits of each sorted entry, and the last
        // sorted entry becomes placements[0].
        GameScene.insertionSort(scores, scores.length);
        for (int i = 0; i < scores.length; i++)
            placements[scores.length - 1 - i] = (byte) (scores[i] & 7);

        boolean foundPick = false;
        // The search starts at place index 3; if the player's horse is in the top three, slot 3
        // becomes -1.
        if (usePickedHorse && gameData.pickedHorse != -1) {
            for (byte i = 3; !foundPick && i < placements.length; i++) {
                if (placements[i] == gameData.pickedHorse) {
                    foundPick = true;
                    placements[3] = i;
                    placements[4] = gameData.pickedHorse;
                }
            }

            if (!foundPick)
                placements[3] = -1;
        } else {
            placements[3] = -1;
        }
        // The player's horse loses energy: in the live race its remaining distance plus
        // nextInt(15), otherwise the race distance, never below 0.
        if (usePickedHorse && gameData.pickedHorse != -1) {
            int distanceLeft = (GameData.goals[gameData.level] * 8 - state.runners[gameData.pickedHorse].accumulated) / 1000;
            int distRun = distanceLeft + RandomSource.nextInt(15);
            if (state.sceneId == 16)
                gameData.horses[gameData.pickedSlot].energy -= distRun;
            else
                gameData.horses[gameData.pickedSlot].energy -= raceDistance;
            if (gameData.horses[gameData.pickedSlot].energy < 0)
                gameData.horses[gameData.pickedSlot].energy = 0;
        }
        return placements;
    }

    /**
     * Random share for one stat: nextInt of the cap (15 at level 4, 23 otherwise) or of the
     * remaining points if fewer, plus one; with 10 points left it calls nextInt(11).
     */
    public final int rollStat(int points, int level) {
        int max;
        if (level == 4)
            max = 15;
        else
            max = 23;
        if (max > points)
            max = points;
        return RandomSource.nextInt(max + 1);
    }

    /**
     * Rebuilds the per-runner odds and the 25-cell odds table for the current field.
     */
    public final void rebuildOdds() {
        oddsTable = new int[25];
        odds = new int[5];
        strengths = new int[5];
        Fighter[] runners = state.runners;
        int maxDistance = GameData.goals[gameData.level] * 8 / 1000;
        int totalStrength = 0;
        for (int i = 0; i < 5; i++) {
            strengths[i] = calcPrice(runners[i], maxDistance);
            // Each strength is raised by nextInt(20) percent.
            strengths[i] = strengths[i] * (100 + RandomSource.nextInt(20)) / 100;
            totalStrength += strengths[i];
        }

        for (int i = 0; i < 5; i++) {
            try {
                // Odds in hundredths are (90% of the total - own) * 100 / own, at least 110. Five
                // strengths of 100 give (450 - 100) * 100 / 100 = 350; one runner at 300 among
                // four at 50 gets 50, raised to 110.
                odds[i] = (totalStrength * 9 / 10 - strengths[i]) * 100 / strengths[i];
                if (odds[i] < 110)
                    odds[i] = 110;
            } catch (ArithmeticException ex) {
                odds[i] = 110;
            }
        }

        // Diagonal cells get the runner's own odds in tenths; pair cells get odds[r]*odds[c]/1250
        // + odds[r]/10. With both at 350 that is 35 on the diagonal and 98 + 35 = 133 elsewhere.
        for (int i = 0; i < 25; i++)
            if (i % 5 == i / 5)
                oddsTable[i] = odds[i % 5] / 10;
            else
                oddsTable[i] = odds[i / 5] * odds[i % 5] / 1250 + odds[i / 5] / 10;

    }

    /**
     * Strength used only for the odds. It counts speed and thrust above twice the grade baseline
     * (40 + 10*level). If energy does not cover the distance, it is scaled down by energy /
     * distance. It never goes below 1, and wins add 50 each.
     */
    public final int calcPrice(Fighter f, int maxDistance) {
        int basicAbility = 40 + 10 * f.level;
        // Example: level 0 gives a baseline of 40, so speed 60 and thrust 55 give 35, about 3500
        // before wins.
        int abilityBase = f.speed + f.thrust - basicAbility * 2;
        int mainPrice;
        if (f.energy > maxDistance)
            mainPrice = abilityBase * (100 + RandomSource.nextInt(10));
        else
            mainPrice = abilityBase * 100 * f.energy / maxDistance + RandomSource.nextInt(10);
        if (mainPrice <= 0)
            mainPrice = 1;
        return mainPrice + f.wins * 50;
    }

    /**
     * Race score: weighted stats above the grade baseline (speed and thrust full, acceleration half,
     * stability a fifth). It is scaled by energy / distance when short, then times 0.7 in rain and
     * times 0.8 or 0.9 on dirt. Turf runners that are dirt-only also get 0.8. The result is
     * brought back to the ability scale by the final /10000.
     */
    public final int calcOdds(Fighter f, int maxDistance) {
        int basicAbility = 40 + 10 * f.level;
        // Level 1 subtracts 100 + 25 + 10 = 135; speed 70, thrust 70, acceleration 60 and
        // stability 60 give 182 - 135 = 47.
        int abilityPrice = f.speed + f.thrust + f.acceleration / 2 + f.stability / 5
                - (basicAbility * 2 + basicAbility / 2 + basicAbility / 5);
        // Stats at or below the baseline still score 1.
        if (abilityPrice <= 0)
            abilityPrice = 1;
        int value;
        // Energy of 0 counts as 1 in the shortfall branch.
        if (f.energy > maxDistance)
            value = abilityPrice * (100 + RandomSource.nextInt(10));
        else
            value = abilityPrice * 100 * (f.energy > 0 ? f.energy : 1) / maxDistance + RandomSource.nextInt(10);
        // Continuing the example, 4700 on a dry turf race stays 4700 after * 100 * 100 / 10000,
        // and rain makes it 3290.
        value *= (state.raining ? 70 : 100);
        // On dirt, horses marked dirt-only or all-track keep 90% and the others 80%.
        if (state.dirtTrack) {
            if (!f.dirtOnly && !f.allTrack) {
                value *= 80;
            } else {
                value *= 90;
            }
        } else if (f.dirtOnly) {
            value *= 80;
        } else {
            value *= 100;
        }
        return value / 10000;
    }

    /**
     * Hub banner: money and day at the top, then up to visibleRows description lines starting at
     * scrollOffset.
     */
    public final void paintBanner(Graphics g) {
        g.resetClip();
        g.setColor(5881806);
        g.fillRect(0, 131, 240, 2);
        g.fillRect(236, 137, 2, 91);
        g.fillRect(0, 133, 2, 107);
        g.fillRect(47, 234, 148, 2);
        g.setColor(1077621);
        g.fillRect(2, 133, 3, 95);
        g.fillRect(2, 133, 234, 4);
        g.fillRect(236, 133, 3, 106);
        g.fillRect(45, 236, 148, 3);
        g.setColor(256);
        g.drawLine(5, 137, 234, 137);
        g.drawLine(5, 138, 5, 226);
        g.drawLine(239, 131, 239, 239);
        g.drawLine(0, 239, 240, 239);
        g.setColor(-2);
        g.fillRect(6, 138, 228, 96);
        descText.drawText(g, 18, 140, (new StringBuffer()).append("$").append(moneyText).toString());
        descText.drawText(g, 222, 140, (new StringBuffer()).append("DAY ").append(gameData.day + 1).toString(), (byte) 2);
        for (int i = 0; i < visibleRows && i + scrollOffset < lines.length; i++)
            descText.drawText(g, 20, 163 + i * 11, lines[scrollOffset + i]);

        Sprites.draw(g, 14, 0, 240 - Sprites.spriteHeights[14]);
        Sprites.draw(g, 15, 240 - Sprites.spriteWidths[15], 240 - Sprites.spriteHeights[15]);
    }

    /**
     * Tints the font images a scene needs and builds the font objects it draws with. Scenes 19 and
     * 22 break out to the shared tail, which also sets bodyText and smallText; the others return.
     */
    public final void loadFonts(byte screen) {
        switch (screen) {
        case 0:
            prepareFontImage(62);
            hudText = new Font((short) 62, GameData.digitGlyphs, (byte) 8, GameData.digitWidths);
            hudText.spriteOffset = -1;
            prepareFontImage(101);
            nameText = new Font((short) 101, GameData.bodyGlyphs, (byte) 9, GameData.bodyWidths);
            prepareFontImage(108);
            prepareFontImage(127);
            descText = new Font((short) 127, GameData.smallGlyphs, (byte) 11, GameData.smallWidths);
            gradeText = new Font((short) 65, GameData.mediumGlyphs, (byte) 10, GameData.mediumWidths);
            gradeText.spriteOffset = -1;
            prepareFontImage(107);
            smallText = new Font((short) 107, GameData.mediumGlyphs, (byte) 10, GameData.mediumWidths);
            smallText.spriteOffset = -1;
            infoText = new Font((short) 64, GameData.titleGlyphs, (byte) 13, GameData.titleWidths);
            new Font((short) 63, GameData.tinyGlyphs, (byte) 6, GameData.tinyWidths);
            return;
        case 1:
        case 2:
            prepareFontImage(101);
            prepareFontImage(107);
            smallText = new Font((short) 107, GameData.mediumGlyphs, (byte) 10, GameData.mediumWidths);
            smallText.spriteOffset = -1;
            prepareFontImage(117);
            gradeText = new Font((short) 117, GameData.mediumGlyphs, (byte) 9, GameData.mediumWidths);
            gradeText.spriteOffset = -1;
            prepareFontImage(121);
            hudText = new Font((short) 121, GameData.digitGlyphs, (byte) 8, GameData.digitWidths);
            hudText.spriteOffset = -1;
            prepareFontImage(122);
            alertText = new Font((short) 122, GameData.digitGlyphs, (byte) 8, GameData.digitWidths);
            alertText.spriteOffset = -1;
            prepareFontImage(104);
            bodyText = new Font((short) 104, GameData.bodyGlyphs, (byte) 9, GameData.bodyWidths);
            return;
        case 4:
        case 5:
        case 23:
            prepareFontImage(107);
            prepareFontImage(105);
            bodyText = new Font((short) 105, GameData.bodyGlyphs, (byte) 9, GameData.bodyWidths);
            return;
        case 6:
        case 7:
        case 8:
        case 10:
        case 20:
            prepareFontImage(101);
            prepareFontImage(107);
            smallText = new Font((short) 107, GameData.mediumGlyphs, (byte) 10, GameData.mediumWidths);
            smallText.spriteOffset = -1;
            prepareFontImage(116);
            gradeText = new Font((short) 116, GameData.mediumGlyphs, (byte) 9, GameData.mediumWidths);
            gradeText.spriteOffset = -1;
            prepareFontImage(114);
            new Font((short) 114, GameData.tinyGlyphs, (byte) 6, GameData.tinyWidths);
            prepareFontImage(113);
            new Font((short) 113, GameData.tinyGlyphs, (byte) 6, GameData.tinyWidths);
            prepareFontImage(103);
            bodyText = new Font((short) 103, GameData.bodyGlyphs, (byte) 9, GameData.bodyWidths);
            prepareFontImage(120);
            hudText = new Font((short) 120, GameData.digitGlyphs, (byte) 8, GameData.digitWidths);
            hudText.spriteOffset = -1;
            prepareFontImage(122);
            alertText = new Font((short) 122, GameData.digitGlyphs, (byte) 8, GameData.digitWidths);
            alertText.spriteOffset = -1;
            return;
        case 9:
        case 11:
        case 12:
        case 15:
            prepareFontImage(127);
            descText = new Font((short) 127, GameData.smallGlyphs, (byte) 11, GameData.smallWidths);
            prepareFontImage(108);
            promptText = new Font((short) 108, GameData.mediumGlyphs, (byte) 10, GameData.mediumWidths);
            promptText.spriteOffset = -1;
            prepareFontImage(114);
            new Font((short) 114, GameData.tinyGlyphs, (byte) 6, GameData.tinyWidths);
            prepareFontImage(112);
            new Font((short) 112, GameData.tinyGlyphs, (byte) 6, GameData.tinyWidths);
            prepareFontImage(115);
            gradeText = new Font((short) 115, GameData.mediumGlyphs, (byte) 9, GameData.mediumWidths);
            gradeText.spriteOffset = -1;
            prepareFontImage(119);
            hudText = new Font((short) 119, GameData.digitGlyphs, (byte) 8, GameData.digitWidths);
            hudText.spriteOffset = -1;
            prepareFontImage(102);
            bodyText = new Font((short) 102, GameData.bodyGlyphs, (byte) 9, GameData.bodyWidths);
            prepareFontImage(107);
            smallText = new Font((short) 107, GameData.mediumGlyphs, (byte) 10, GameData.mediumWidths);
            smallText.spriteOffset = -1;
            oddsText = new Font((short) 58, GameData.oddsGlyphs, (byte) 7, GameData.oddsWidths);
            oddsText.spriteOffset = -1;
            prepareFontImage(101);
            nameText = new Font((short) 101, GameData.bodyGlyphs, (byte) 9, GameData.bodyWidths);
            return;
        case 13:
        case 14:
            prepareFontImage(123);
            valueText = new Font((short) 123, GameData.bigDigitGlyphs, (byte) 10, GameData.digitWidths);
            prepareFontImage(107);
            smallText = new Font((short) 107, GameData.mediumGlyphs, (byte) 10, GameData.mediumWidths);
            smallText.spriteOffset = -1;
            prepareFontImage(102);
            return;
        case 16:
            prepareFontImage(118);
            gradeText = new Font((short) 118, GameData.mediumGlyphs, (byte) 13, GameData.mediumWidths);
            return;
        case 17:
        case 18:
            prepareFontImage(64);
            infoText = new Font((short) 64, GameData.titleGlyphs, (byte) 13, GameData.titleWidths);
            infoText.spriteOffset = 1;
            prepareFontImage(108);
            promptText = new Font((short) 108, GameData.mediumGlyphs, (byte) 10, GameData.mediumWidths);
            promptText.spriteOffset = -1;
            prepareFontImage(107);
            smallText = new Font((short) 107, GameData.mediumGlyphs, (byte) 10, GameData.mediumWidths);
            smallText.spriteOffset = -1;
            return;
        case 19:
            break;
        case 21:
            prepareFontImage(101);
            valueText = new Font((short) 57, GameData.largeGlyphs, (byte) 13, GameData.largeWidths);
            return;
        case 22:
            prepareFontImage(123);
            valueText = new Font((short) 123, GameData.bigDigitGlyphs, (byte) 10, GameData.digitWidths);
            prepareFontImage(107);
            smallText = new Font((short) 107, GameData.mediumGlyphs, (byte) 10, GameData.mediumWidths);
            smallText.spriteOffset = -1;
            prepareFontImage(108);
            promptText = new Font((short) 108, GameData.mediumGlyphs, (byte) 10, GameData.mediumWidths);
            promptText.spriteOffset = -1;
            break;
        case 24:
            prepareFontImage(107);
            prepareFontImage(101);
            bodyText = new Font((short) 101, GameData.bodyGlyphs, (byte) 9, GameData.bodyWidths);
            return;
        default:
            prepareFontImage(107);
            smallText = new Font((short) 107, GameData.mediumGlyphs, (byte) 10, GameData.mediumWidths);
            smallText.spriteOffset = -1;
            return;
        }
        prepareFontImage(106);
        bodyText = new Font((short) 106, GameData.bodyGlyphs, (byte) 9, GameData.bodyWidths);
        prepareFontImage(107);
        smallText = new Font((short) 107, GameData.mediumGlyphs, (byte) 10, GameData.mediumWidths);
        smallText.spriteOffset = -1;
    }

    /**
     * Prepares a tinted copy of a font image for imageId from a source image and colour; ids with
     * no case only get the first recolour.
     */
    public final void prepareFontImage(int imageId) {
        Graphics display = app.graphics;
        // Runs on every call, before the per-id tint.
        display.recolorImage(89, 100, new int[] { 16777214 }, new int[] { 16648448 });
        switch (imageId) {
        case 101:
            display.tintImage(61, 101, 100, 255, 255, 254);
            return;
        case 102:
            display.tintImage(61, 102, 100, 0, 145, 160);
            return;
        case 103:
            display.tintImage(61, 103, 100, 87, 33, 10);
            // 103 breaks instead of returning, so it also runs the tint for 104 after the switch,
            // as 104 does.
            break;
        case 104:
            break;
        case 105:
            display.tintImage(61, 105, 100, 134, 95, 24);
            return;
        case 106:
            display.tintImage(61, 106, 100, 255, 254, 255);
            return;
        case 107:
            display.tintImage(65, 107, 100, 255, 254, 255);
            return;
        case 108:
            display.tintImage(65, 108, 100, 61, 92, 92);
            return;
        case 112:
            display.tintImage(63, 112, 100, 39, 107, 115);
            return;
        case 113:
            display.tintImage(63, 113, 100, 87, 33, 10);
            return;
        case 114:
            display.tintImage(63, 114, 100, 254, 255, 255);
            return;
        case 115:
            display.tintImage(65, 115, 100, 39, 107, 115);
            return;
        case 116:
            display.tintImage(65, 116, 100, 87, 33, 10);
            return;
        case 117:
            display.tintImage(65, 117, 100, 134, 42, 41);
            return;
        case 118:
            display.tintImage(65, 118, 100, 198, 255, 0);
            return;
        case 119:
            display.tintImage(62, 119, 100, 39, 107, 115);
            return;
        case 120:
            display.tintImage(62, 120, 100, 87, 33, 10);
            return;
        case 121:
            display.tintImage(62, 121, 100, 134, 42, 41);
            return;
        case 122:
            display.tintImage(62, 122, 100, 254, 0, 0);
            return;
        // 123 falls into the default return after its tint.
        case 123:
            display.tintImage(60, 123, 100, 254, 255, 255);
            // fall through
        default:
            return;
        case 126:
            display.tintImage(65, 126, 100, 66, 65, 66);
            return;
        case 127:
            display.tintImage(66, 127, 100, 61, 92, 92);
            return;
        }
        display.tintImage(61, 104, 100, 134, 42, 41);
    }

    /**
     * Only records the next scene and raises transitioning; the setup for that scene lives in
     * enterState.
     */
    public final void requestState(byte scene) {
        state.nextSceneId = scene;
        state.transitioning = true;
    }

    /**
     * Pays the stakes on a race and the player's prize. A cell pays when its row is the winner and
     * its column the winner or runner-up: with runner 2 first and 4 second, cells 12 and 14 pay
     * bet * state.menu.oddsTable / 10, so 1000 at 35 returns 3500.
     */
    public final void settleBets(int race) {
        int winnings = 0;
        prizeText = "0";
        for (int i = 0; i < bets.length; i++) {
            if (bets[i] > 0 && i / 5 == gameData.lineup[race * 5]
                    && (i % 5 == gameData.lineup[race * 5] || i % 5 == gameData.lineup[race * 5 + 1])) {
                winnings += bets[i] * state.menu.oddsTable[i] / 10;
            }
        }

        gameData.setMoney(gameData.money + winnings);
        moneyText = formatMoney(winnings);
        // An entered horse scores 10 for first, 3 for second and 1 for third; the prize is
        // prizeTable[grade] * raceBonus[race] * points / 10, or / 5 on a bonus race, which doubles
        // it.
        if (state.playerEntered) {
            int placeScore;
            if (gameData.lineup[race * 5] == gameData.pickedHorse) {
                placeScore = 10;
            } else if (gameData.lineup[race * 5 + 1] == gameData.pickedHorse) {
                placeScore = 3;
            } else if (gameData.lineup[race * 5 + 2] == gameData.pickedHorse) {
                placeScore = 1;
            } else {
                placeScore = 0;
            }
            if (placeScore != 0) {
                if (state.bonusRace) {
                    int bonus = GameData.prizeTable[state.runners[gameData.pickedHorse].level]
                            * GameData.raceBonus[gameData.raceIndex]
                            * placeScore / 5;
                    gameData.setMoney(gameData.money + bonus);
                    prizeText = formatMoney(bonus);
                } else {
                    int bonus = GameData.prizeTable[state.runners[gameData.pickedHorse].level]
                            * GameData.raceBonus[gameData.raceIndex]
                            * placeScore / 10;
                    gameData.setMoney(gameData.money + bonus);
                    prizeText = formatMoney(bonus);
                }
            }
        }
        // Every stake and this screen's odds are cleared afterwards.
        for (int i = 0; i < bets.length; i++) {
            bets[i] = 0;
            oddsTable[i] = 0;
        }
    }

    /**
     * Updates the entered horse's record: races and wins capped at 99, and a bonus race win adds a
     * trophy, capped at 3.
     */
    public final void recordRaceStats(int race) {
        if (state.playerEntered) {
            gameData.horses[gameData.pickedSlot].races++;
            if (gameData.horses[gameData.pickedSlot].races > 99) {
                gameData.horses[gameData.pickedSlot].races = 99;
            }
            if (gameData.lineup[race * 5] == gameData.pickedHorse) {
                if (state.bonusRace) {
                    gameData.horses[gameData.pickedSlot].trophies++;
                    if (gameData.horses[gameData.pickedSlot].trophies > 3) {
                        gameData.horses[gameData.pickedSlot].trophies = 3;
                    }
                }
                gameData.horses[gameData.pickedSlot].wins++;
                if (gameData.horses[gameData.pickedSlot].wins > 99) {
                    gameData.horses[gameData.pickedSlot].wins = 99;
                }
            }
        }
    }
}
