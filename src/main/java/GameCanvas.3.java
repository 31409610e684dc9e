import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    public static int[] clipBounds = new int[5];
    public static int[] slotValues = new int[5];
    public static int frameCount;
    public static int drawCount;
    public static int chunkSize;
    public short[] cardFlags;
    public int frame;
    public int[] cardCountA = new int[1];
    public int[] cardCountB = new int[1];
    public Object[] strings = new Object[4];
    public String[] itemNames;
    public String[] hints;
    public int[] counters;
    public boolean[] flags;
    public int elapsedTime;
    public int gameDays;
    public int collectedItems;
    public int gameMinutes;
    public int clockWidth;
    public int clockHeight;
    public Image background;
    public char[] clockChars = { ' ', '^', ' ', '9', '9', ':', '9', '9', ' ', 'W', 'm' };
    public int[][] cellMap;
    public String statusText;
    public int[][] eventState;
    public boolean compact;
    public int cursor;
    public int bestTime;
    public int bonus;
    public int cameraY2;
    public int averageTime;
    public int[][] cardRows;
    public int[] itemCounts;
    public int[][] cardEffects;
    public int[][] bulletTable;
    public int[] bulletCounts;
    public boolean menuOpen = false;
    public byte[] byteBuffer;
    public boolean[] cellFlags;
    public int[][] entries;
    public static final int[][] gridA;
    public int[][] laserTable;
    public int[] frameTimes;
    public static final int[][] buttonPositions;
    public static int[][] gridF;
    public int currentLevel = 1;
    public int idleTimer;
    public int stepTimer;
    public static int[] sequence;
    public static final int[][] animTable;
    public static int[][] buttonRects;
    public static int[] countsB;
    public int[] currentSpawn;
    public int maxHealth;
    public int[] offsets;
    public int[][] matrixB;
    public int[][] gridB;
    public boolean dirty2 = false;
    public boolean exitRequested = false;
    public short cellWidth;
    public short cellHeight;
    public short gridColumns;
    public short gridRows;
    public int[][] cardGroups;
    public int[][][] cellColors;
    public int[] cameraPos;
    public int dialogStage;
    public int[] activeBox;
    public int nextStep;
    public String errorText;
    public boolean soundEnabled = true;

    // Draws the 12-hour clock ("hh:mm am/pm") with its icon at the bottom of the screen.
    public final void drawClock(Graphics graphics) {
        try {
            // The icon is loaded once and cached; if loading fails it stays null and a load is
            // tried again on every call.
            if (background == null)
                background = Image.createImage("/tmicon.png");
        } catch (Exception e) {
            System.out.println(e + " _________________________");
        }
        clockChars[0] = ' ';

        int hour;
        // collectedItems is used here as the 24-hour hour: 0 and 12 both map to 12, 13..23 map to
        // 1..11, so the printed hour is always 1..12.
        hour = collectedItems <= 12 ? collectedItems : collectedItems - 12;
        if (0 == hour)
            hour = 12;

        // Clears any '^' marker left in the buffer so only the fixed layout characters remain
        // before the digits are written.
        for (int h = 0; h < clockChars.length; h++)
            if (clockChars[h] == '^')
                clockChars[h] = ' ';
        // 48 is '0'; both hour and gameMinutes must stay in 0..99 or the two digit slots hold
        // non-digit characters.
        clockChars[3] = (char) (48 + hour / 10);
        clockChars[4] = (char) (48 + hour % 10);
        clockChars[6] = (char) (48 + gameMinutes / 10);
        clockChars[7] = (char) (48 + gameMinutes % 10);
        // Hours below 12 are morning; 12 itself falls to 'p' because noon is pm.
        clockChars[9] = collectedItems < 12 ? 'a' : 'p';
        // Centres the text on x = 119 and sits it 5 pixels above the 320-pixel bottom edge; the
        // icon is drawn just left of it at the same height.
        drawChars(graphics, 0, clockChars, 0, clockChars.length, 0, 0, clockWidth, clockHeight, 119 - (clockWidth >> 1), 315
                - clockHeight, 0);
        // Resets the clip to the full 240x320 screen because drawChars may narrow it.
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(background, 119 - (clockWidth >> 1) - 5, 315 - clockHeight, 20);
        graphics.setClip(0, 0, 240, 320);
    }

    public final void loadGameTime(final DataInputStream s) throws IOException {
        elapsedTime = s.readInt();
        // Loading replaces the time outright, so listeners are notified just as for a normal time
        // change.
        onTimeChanged(0);
    }

    public final void saveGameTime(final DataOutputStream s) throws IOException {
        s.writeInt(elapsedTime);
    }

    public final void addGameTime(int amount) {
        elapsedTime += amount;
        onTimeChanged(0);
    }

    /**
     * Formats a millisecond count as zero-padded fields joined by ':'; each enabled field strips
     * its own unit before the next, e.g. 3723000 with all three flags gives "01:02:03". Hours are
     * not capped, so 100 hours prints "100".
     */
    public final String formatTime(int totalMs, boolean showHours, boolean showMinutes, boolean showSeconds) {
        final String s = "0";
        int value;
        String result = "";
        if (showHours) {

            if ((value = totalMs / 3600000) < 10)
                result = result + s;
            result = result + value;
            if (showMinutes)
                result = result + ":";
            totalMs %= 3600000;
        }
        if (showMinutes) {

            if ((value = totalMs / 60000) < 10)
                result = result + s;
            result = result + value;
            if (showSeconds)
                result = result + ":";
            // Divisor is 60000 (one minute), so after this the remainder is below a minute and
            // only seconds are left; the hour branch uses 3600000 for the same reason.
            totalMs %= 3600000 / 60;
        }
        if (showSeconds) {

            if ((value = totalMs / 1000) < 10)
                result = result + s;
            result = result + value;
        }
        return result;
    }

    public final void loadEventRows(final DataInputStream s) throws IOException {
        // Each event row holds base value, a short, two bytes and a period; the stream supplies
        // the row count first, then the rows in this order.
        cellMap = new int[s.readShort()][5];
        // eventState has one row per cellMap row: [0] is the current stat value, [1] the ticks
        // since it last fell.
        eventState = new int[cellMap.length][2];


        for (int i = 0; i < cellMap.length; i++) {

            cellMap[i][0] = s.readInt();
            cellMap[i][1] = s.readShort();
            cellMap[i][2] = s.readByte();
            cellMap[i][3] = s.readByte();
            // The stored period is scaled by 600, the same tick count used per unit elsewhere
            // (elapsedTime / 600 / 24 gives days), so a stored 1 means 600 ticks.
            cellMap[i][4] = s.readInt() * 600;
        }
    }

    public final void resetEvents() {
        statusText = getString(141);
        compact = false;
        cursor = elapsedTime;
        // bestTime starts at Integer.MIN_VALUE and bonus at Integer.MAX_VALUE as sentinels for
        // "not yet set".
        bestTime = Integer.MIN_VALUE;
        bonus = Integer.MAX_VALUE;
        cameraY2 = 0;
        averageTime = 0;

        for (int i = 0; i < eventState.length; i++) {

            // Every stat starts at its row's initial value from field 2; the decay counter starts
            // at zero.
            eventState[i][0] = cellMap[i][2];
            eventState[i][1] = 0;
        }
    }

    public final void loadEventState(final DataInputStream s) throws IOException {
        statusText = s.readUTF();
        compact = s.readBoolean();
        cursor = s.readInt();
        bestTime = s.readInt();
        cameraY2 = s.readInt();
        averageTime = s.readInt();

        // Reads exactly two ints per existing row, so eventState must already be sized by
        // loadEventRows with the same row count that was saved.
        for (int i = 0; i < eventState.length; i++) {
            for (int j = 0; j < 2; j++)
                eventState[i][j] = s.readInt();
        }
        // After loading, bonus is raised to at least elapsedTime - 3000, so a restored game has at
        // most 600 ticks left before the 3600-tick limit in updateEvents.
        bonus = Math.max(elapsedTime - 3000, bonus);
    }

    /**
     * Field order must match loadEventState exactly; bonus is not saved and is rebuilt on load.
     */
    public final void saveEventState(final DataOutputStream s) throws IOException {
        s.writeUTF(statusText);
        s.writeBoolean(compact);
        s.writeInt(cursor);
        s.writeInt(bestTime);
        s.writeInt(cameraY2);
        s.writeInt(averageTime);

        for (int i = 0; i < eventState.length; i++) {
            for (int j = 0; j < 2; j++)
                s.writeInt(eventState[i][j]);
        }
    }

    /**
     * Runs once per tick unless a busy screen is showing. Each stat with a nonzero period loses
     * field 3 points every period + 1 ticks.
     */
    public final void updateEvents(final int keyStates) {
        if (isBusyScreen())
            return;

        for (int i = 0; i < eventState.length; i++) {

            final int del = cellMap[i][4];
            if (0 == del)
                continue;
            eventState[i][1]++;
            if (eventState[i][1] > del) {
                eventState[i][1] = 0;
                final int delta = -cellMap[i][3];

                changeStat(i, delta);
            }
        }
        // Besides the per-row decay, stat 0 drops by 20 every 4800 ticks.
        if (elapsedTime - cursor >= 4800) {
            changeStat(0, -20);
            cursor = elapsedTime;
        }

        // Stat 2 reaching zero always switches to screen 4 and starts its dialog.
        if (0 == eventState[2][0]) {
            setScreen(4);
            dialogStage = 1;
        }

        boolean flag = 0 != eventState[1][0];

        // While stat 1 is above zero, bonus keeps tracking the current time, so the countdown
        // below only runs once stat 1 has hit zero.
        if (flag) {

            bonus = elapsedTime;
            return;
        }

        // The tick right after stat 1 reaches zero shows a one-time message; 3600 ticks later
        // enterLoadState(65) is called.
        if (bonus + 1 == elapsedTime) {

            queueBoxText(getString(293));
            return;
        }
        if (elapsedTime - bonus >= 3600)
            enterLoadState(65);
    }

    /**
     * Integer average of all stats, truncated toward zero; fails with division by zero if there
     * are no rows.
     */
    public final byte averageStat() {
        int total = 0;

        for (int i = 0; i < eventState.length; i++)
            total += eventState[i][0];
        return (byte) (total / eventState.length);
    }

    public final int getBaseValue(final int index) {
        return cellMap[index][0];
    }

    public final int getStat(final int index) {
        return eventState[index][0];
    }

    public final int changeStat(final int index, final int amount) {
        final int oldValue = eventState[index][0];

        // Clamps to 0..100, so the result always fits the byte cast.
        eventState[index][0] = (byte) Math.max(0, Math.min(eventState[index][0] + amount, 100));

        int diff;
        diff = eventState[index][0] - oldValue;

        // Any rise resets that stat's decay counter, delaying its next drop.
        if (diff > 0)
            eventState[index][1] = 0;
        // Only changes of 20 or more in either direction produce a log line.
        if (Math.abs(diff) >= 20)
            addOrMergeLine(getString(getBaseValue(index)) + (diff > 0 ? " +" : " ") + diff);

        return diff;
    }

    public final void loadCardRows(final DataInputStream s) throws IOException {
        cardRows = new int[s.readShort()][3];
        itemCounts = new int[cardRows.length];

        cardEffects = new int[cardRows.length][];

        for (int i = 0; i < cardRows.length; i++) {
            cardRows[i][0] = s.readInt();
            cardRows[i][1] = s.readInt();
            cardRows[i][2] = s.readShort();
            // Effects are stored as flat (stat index, amount) pairs, so the array length is twice
            // the pair count read from the stream.
            cardEffects[i] = new int[2 * s.readShort()];
            for (int j = 0; j < cardEffects[i].length;) {

                cardEffects[i][j++] = s.readInt();
                cardEffects[i][j++] = s.readByte();
            }
        }
    }

    public final void refreshCardLevels() {
        for (int i = 0; i < cardRows.length; i++)
            itemCounts[i] = getCardBonus(i);
    }

    public final void loadCardLevels(final DataInputStream s) throws IOException {
        for (int i = 0; i < cardRows.length; i++)
            itemCounts[i] = s.readByte();
    }

    public final void saveCardLevels(final DataOutputStream s) throws IOException {
        for (int i = 0; i < cardRows.length; i++)
            s.writeByte(itemCounts[i]);
    }

    /**
     * Adds amount to a card count clamped to 0..30. Returns false for zero, or when a gain is
     * fully blocked by the cap; a card whose name id is 142 changes silently.
     */
    public final boolean applyCardEffect(final int index, final int amount) {
        if (0 == amount)
            return false;

        final int oldLevel = itemCounts[index];

        itemCounts[index] += amount;
        itemCounts[index] = Math.max(itemCounts[index], 0);
        itemCounts[index] = Math.min(itemCounts[index], 30);

        if (cardRows[index][0] == 142)
            return true;

        int diff;
        // Only actual gains count toward cameraY2; losses give diff 0.
        diff = Math.max(0, itemCounts[index] - oldLevel);
        if (diff > 0) {
            cameraY2 += diff;
            addOwnedItem(90);
            if (17 == index)
                queueBoxText(getString(94));
        } else if (amount > 0) {

            queueBoxText(formatOne(getString(107), getString(cardRows[index][0])));
            return false;
        }
        addOrMergeLine(getString(cardRows[index][0]) + " " + (amount > 0 ? "+" : "") + amount);

        onCardChanged(index, amount);
        return true;
    }

    /**
     * Always returns 0, so refreshCardLevels sets every count to zero.
     */
    public final int getCardBonus(final int index) {
        return 0;
    }

    public final void playCard(final int index) {
        if (!canPlayCard(index))
            return;

        // Uses one card, applies each (stat, amount) pair through changeStat, then advances time
        // by 200 ticks.
        itemCounts[index]--;
        for (int i = 0; i < cardEffects[index].length;) {

            changeStat(cardEffects[index][i++], cardEffects[index][i++]);
        }

        addGameTime(200);

        addOrMergeLine(formatOne(getString(173), getString(cardRows[index][0])));

        onCardPlayed(index);
    }

    /**
     * A card is playable only when at least one is held and it has at least one effect.
     */
    public final boolean canPlayCard(final int index) {
        if (itemCounts[index] <= 0)
            return false;
        if (cardEffects[index].length > 0)
            return true;
        return false;
    }

    public final boolean hasCardRoom(final int index) {
        if (itemCounts[index] < 30)
            return true;
        return false;
    }

    public final void loadStepRows(final DataInputStream s) throws IOException {
        final short count = s.readShort();
        bulletTable = new int[count][];
        bulletCounts = new int[count];

        for (int i = 0; i < count; i++) {
            // Each step row is a flat list of (type, card index, amount) triples.
            bulletTable[i] = new int[s.readShort() * 3];

            for (int j = 0; j < bulletTable[i].length; j += 3) {

                bulletTable[i][j + 0] = s.readInt();
                bulletTable[i][j + 1] = s.readInt();
                bulletTable[i][j + 2] = s.readInt();
            }
        }
    }

    /**
     * State values: 1 locked, 2 unlocked, 4 in progress, 8 completed.
     */
    public final void resetStepStates() {
        for (int i = 0; i < bulletCounts.length; i++)
            bulletCounts[i] = 1;
    }

    public final void loadStepStates(final DataInputStream s) throws IOException {
        for (int i = 0; i < bulletCounts.length; i++)
            bulletCounts[i] = s.readByte();
    }

    public final void saveStepStates(final DataOutputStream s) throws IOException {
        for (int i = 0; i < bulletCounts.length; i++)
            s.writeByte(bulletCounts[i]);
    }

    /**
     * Checks one step per tick, cycling by elapsedTime, so each step is checked once every
     * bulletCounts.length ticks.
     */
    public final void updateStep(final int keyStates) {
        final int index = elapsedTime % bulletCounts.length;
        int state = bulletCounts[index];

        switch (state) {

            case 2:
                if (canAdvanceStep(index))
                    state = 4;
                break;
        }
        if (state != bulletCounts[index]) {
            bulletCounts[index] = state;
            onStepStateChanged(index, state);
        }

        // Step 0 unlocks on its own once elapsedTime reaches 10500.
        if (elapsedTime >= 10500 && !isStepSeen(0))
            unlockStep(0);
    }

    /**
     * Only moves forward: an unlocked, in-progress or completed step is left alone and false is
     * returned.
     */
    public final boolean unlockStep(final int step) {
        if (bulletCounts[step] >= 2)
            return false;
        bulletCounts[step] = 2;
        showUnlockMessage(step);
        addOwnedItem(87);
        onStepStateChanged(step, 2);
        return true;
    }

    public final void showUnlockMessage(final int step) {
        queueBoxText(formatTwo(getString(174), getString(179 + step), formatOne(getString(209 + step), statusText)));
    }

    public final boolean completeStep(final int step) {
        if (bulletCounts[step] >= 8)
            return false;
        bulletCounts[step] = 8;

        // Steps 0 and 26 to 29 complete without the completion message.
        if (0 != step && 26 != step && 27 != step && 29 != step && 28 != step)
            queueBoxText(formatTwo(getString(175), getString(179 + step), formatOne(getString(239 + step), statusText)));

        final int[] effects = bulletTable[step];
        for (int j = 0; j < effects.length; j += 3) {

            // Type 1 triples consume cards and type 2 triples grant cards; other types, such as
            // the 0 entries for unlocking, have no effect here.
            switch (effects[j + 0]) {

                case 1:
                    applyCardEffect(effects[j + 1], -effects[j + 2]);
                    break;
                case 2:
                    applyCardEffect(effects[j + 1], effects[j + 2]);
                    break;
            }
        }
        onStepStateChanged(step, 8);
        return true;
    }

    public final boolean isStepSeen(final int step) {

        return 1 < bulletCounts[step];
    }

    public final boolean isStepUnlocked(final int step) {

        return 2 == bulletCounts[step] || 4 == bulletCounts[step];
    }

    public final boolean isStepInProgress(final int step) {

        return 4 == bulletCounts[step];
    }

    public final boolean isStepCompleted(final int step) {

        return 8 == bulletCounts[step];
    }

    public final boolean canAdvanceStep(final int index) {
        return checkStepConditions(index, 1);
    }

    public final boolean canAdvanceFree(final int index) {
        return checkStepConditions(index, 0);
    }

    public final boolean checkStepConditions(final int index, final int type) {
        // A condition of the given type fails when its card count is below the amount; a card
        // index of -1 skips the check.
        for (int[] e = bulletTable[index], j = new int[] { 0 }; j[0] < e.length; j[0] += 3) {

            final int i;
            if (type == e[j[0] + 0] && (i = e[j[0] + 1]) != -1)
                if (itemCounts[i] < e[j[0] + 2])
                    return false;
        }
        return true;
    }

    public final boolean tryUnlockStep(final int index) {
        if (-1 == index)
            return false;

        if (!canAdvanceFree(index))
            return false;

        if (24 == index || 25 == index)
            menuOpen = true;

        return unlockStep(index);
    }

    public final boolean tryCompleteStep(final int index) {
        if (-1 == index)
            return false;

        if (!isStepUnlocked(index))
            return false;

        if (!canAdvanceStep(index))
            return false;

        // Step 23 also needs field 9 set on every entry.
        if (23 == index)
            for (int i = 0; i < entries.length; i++)
                if (0 == entries[i][9])
                    return false;

        // Steps 24 and 25 can never be completed through this path.
        if (24 == index || 25 == index)
            return false;
        return completeStep(index);
    }

    public final void drawPanelA(final boolean visible) {
        final int[] group = cardGroups[findTargetIndex(1)];
        setSpriteVisible(group, visible);
        setTileAt(group[0], group[1], visible ? 1 : 0);
        setMapCell(104, 360, visible ? 31 : 133);
        setTileAt(104, 360, visible ? 1 : 0);
    }

    public final void drawGrid(final boolean visible) {
        if (!visible)
            return;

        final int seed = 501;
        final int originX = -140;
        final int rows = 8;
        final int originY = 165;
        final int cols = 9;
        final int startX = 5;

        for (int y = 0; y < rows; y++)
            for (int x = 0; x < cols; x++) {

                final int sourceX = originX + x * cellWidth;
                final int sourceY = seed + y * cellHeight;
                final int targetX = startX + x * cellWidth;
                final int targetY = originY + y * cellHeight;
                setMapCell(targetX, targetY, getMapCell(sourceX, sourceY));
                setTileAt(targetX, targetY, 1);
            }
    }

    /**
     * Leaves nextStep unchanged when no rule matches.
     */
    public final void updateNextStep() {
        if (!isStepCompleted(6)) {

            nextStep = 6;
            return;
        }
        if (isStepCompleted(9) && !isStepCompleted(13)) {

            nextStep = 13;
            return;
        }
        if (isStepCompleted(13) && !isStepCompleted(15)) {

            nextStep = 15;
            return;
        }
        if (isStepCompleted(15) && !isStepCompleted(24)) {

            nextStep = 24;
            return;
        }
        if (isStepCompleted(24) && !isStepCompleted(25)) {

            nextStep = 25;
            return;
        }
    }

    public final void refreshPanels() {
        drawPanelA(isStepSeen(4));
        drawGrid(isStepCompleted(6));
    }

    public final boolean handleFireKey(final int[] group, final int keyCode) {
        switch (keyCode) {
            case 50:
                addOwnedItem(106);
                setScreen(5);
                return false;

            case 4:
                if (isStepSeen(4)) {

                    completeStep(4);
                    unlockStep(5);
                    setScreen(0);
                    activeBox = cardGroups[findTargetIndex(1)];
                    updateNextStep();
                }
                return true;
        }
        return false;
    }

    public final boolean handleBackKey(final int[] group, final int keyCode) {
        switch (keyCode) {
            case 50:
                setScreen(-1);
                return true;

            case 4:
                if (isStepSeen(4)) {

                    markDirty(26);
                    setScreen(-1);
                }
                return true;
        }
        return false;
    }

    public final void handleStartEvent(final int index) {
        switch (index) {
            case 1:
            case 2:
                completeStep(0);
                addOwnedItem(104);
                unlockStep(1);
                byteBuffer[2] = 1;
                break;
        }
    }

    public final void handleTimerEvent(final int index, final int state) {
        switch (index) {
            case 1:
            case 2:
                addOwnedItem(105);
                break;
        }
    }

    public final void handleRepeatEvent(final int index, final int state) {
        switch (state) {
            case 8:
                switch (index) {

                    case 6:
                        drawGrid(isStepCompleted(6));
                        byteBuffer[4] = 1;
                        unlockStep(9);
                        break;
                }
                break;
            case 2:
                switch (index) {

                    case 13:
                        unlockStep(14);
                        break;
                }
                break;
        }
    }

    public final void drawMenuGrid(final boolean sideVisible, final boolean rightVisible) {
        for (int y = 0; y < 5; y++) {

            final int rowY = 300 + y * cellHeight;
            for (int x = 0; x < 4; x++) {

                final int cellX = 360 + x * cellWidth;
                if (!sideVisible)
                    setMapCell(cellX, rowY, 133);
                setTileAt(cellX, rowY, sideVisible ? 1 : 0);
            }
            final int rightX = 360 + 4 * cellWidth;
            setTileAt(rightX, rowY, rightVisible ? 95 : 0);
        }
    }

    public final void refreshMenu() {
        drawMenuGrid(isStepCompleted(21), isStepCompleted(23));
    }

    public final boolean handleMenuKey(final int[] group, final int keyCode) {
        switch (keyCode) {
            case 7:
                setScreen(7);
                // Shows the day count: 600 ticks per hour times 24.
                errorText = formatOne(getString(176), new Integer(elapsedTime / 600 / 24));
                return true;

            case 4:
                completeStep(5);
                setScreen(0);
                activeBox = cardGroups[findTargetIndex(2)];
                nextStep = 7;
                return true;
        }
        return false;
    }

    public final boolean handleOptionKey(final int[] group, final int keyCode) {
        switch (keyCode) {
            case 7:
                clearPending();
                break;
            case 4:
                break;
            default:
                return false;
        }
        markDirty(27);
        setScreen(-1);
        return true;
    }

    public final void drawCardGrid(final boolean visible) {
        if (!visible)
            return;

        for (int y = 0; y < collisionMask.length; y++)
            for (int x = 0; x < collisionMask[y].length; x++) {

                final int sourceX = -75 + x * cellWidth;
                final int sourceY = -204 + y * cellHeight;
                final int targetX = 163 + x * cellWidth;
                final int targetY = 38 + y * cellHeight;
                setMapCell(targetX, targetY, getMapCell(sourceX, sourceY));
                setTileAt(targetX, targetY, collisionMask[y][x]);
            }
    }

    public final void drawHighlights(final boolean visible) {
        // Runs only when not visible; once step 13 is completed nothing is cleared.
        if (visible)
            return;

        for (int y = 0; y < gridRows; y++)
            for (int x = 0; x < gridColumns; x++) {

                // Rows give x and columns give y here, so the grid is walked transposed.
                final int cellX = y * cellWidth;
                final int cellY = x * cellHeight;
                final int tile = getTileAt(cellX, cellY);
                // Tiles 114 and 115 are replaced by cell 37 and cleared.
                switch (tile - 100) {
                    case 14:
                    case 15:
                        setMapCell(cellX, cellY, 37);
                        setTileAt(cellX, cellY, 0);
                        break;
                }
            }
    }

    public final void refreshAll() {
        addOwnedItem(88);
        drawCardGrid(isStepCompleted(2));
        drawHighlights(isStepCompleted(13));
        markSeenFlag(isStepUnlocked(1));
    }

    public final boolean handleChoiceKey(final int[] group, final int keyCode) {
        switch (keyCode) {
            case 4:
                if (isStepUnlocked(1)) {

                    completeStep(1);
                    unlockStep(2);
                } else if (isStepCompleted(2))
                    setScreen(3);
                break;
            case 5:
                if (isStepUnlocked(2) && isStepInProgress(2)) {

                    cameraPos[0] = 224;
                    cameraPos[1] = 164;
                    cameraPos[3] = cameraPos[6] = 0;
                    drawCardGrid(true);
                    completeStep(2);
                    unlockStep(3);
                    queueBoxText(getString(89));
                }
                break;
        }
        return false;
    }

    public final boolean handleExitKey(final int[] group, final int keyCode) {
        switch (keyCode) {
            case 4:
                setScreen(-1);
                break;
        }
        return false;
    }

    public final void handleStepEvent(final int index, final int state) {
        switch (state) {
            case 8:
                switch (index) {

                    case 1:
                        markSeenFlag(false);
                        break;
                    case 3:
                        unlockStep(4);
                        byteBuffer[1] = 1;
                        break;
                }
        }
    }

    /**
     * Sets bit 0 of field 5 on target 8's group, but only when hasSeen is false.
     */
    public final void markSeenFlag(final boolean hasSeen) {
        if (hasSeen)
            return;
        final int[] group = cardGroups[findTargetIndex(8)];
        group[5] |= 1;
    }

    public final boolean handleInfoKey(final int[] group, final int keyCode) {
        switch (keyCode) {
            case 4:
                if (isStepSeen(8)) {

                    completeStep(8);
                    setScreen(0);
                    activeBox = cardGroups[findTargetIndex(4)];
                    if (!isStepCompleted(16))
                        nextStep = 16;
                    else if (!isStepCompleted(17))
                        nextStep = 17;
                    else if (!isStepCompleted(20))
                        nextStep = 20;
                }
                return true;
        }
        return false;
    }

    public final boolean handleHomeKey(final int[] group, final int keyCode) {
        switch (keyCode) {
            case 4:
                markDirty(29);
                setScreen(-1);
                return true;
        }
        return false;
    }

    public final void drawFooter(final boolean visible) {
        for (int y = 0; y < 2; y++)
            for (int x = 0; x < 2; x++)
                setTileAt(454 + x * cellWidth, 341 + y * cellHeight, visible ? 121 : 0);
    }

    public final void refreshFooter() {
        redrawSlot(true);
        drawFooter(isStepUnlocked(20) && 0 == itemCounts[13]);
    }

    public final boolean handleNextKey(final int[] group, final int keyCode) {
        switch (keyCode) {
            case 5:
                if (isStepSeen(9)) {

                    completeStep(9);
                    unlockStep(10);
                    redrawSlot(true);
                }
                return true;

            case 6:
                unlockStep(10);
                completeStep(10);
                return true;

            case 4:
                if (isStepCompleted(9)) {

                    setScreen(0);
                    activeBox = cardGroups[findTargetIndex(3)];
                }
                return true;

            case 7:
                if (isStepCompleted(10)) {

                    setScreen(0);
                    activeBox = cardGroups[findTargetIndex(5)];
                    if (!isStepCompleted(11))
                        nextStep = 11;
                    else if (isStepSeen(17) && !isStepCompleted(18))
                        nextStep = 18;
                    else if (!isStepCompleted(21) && isStepCompleted(18))
                        nextStep = 21;
                    else if (isStepCompleted(21)) {

                        // Once step 21 is done, entry 5 gets field 9 set, which step 23 requires.
                        entries[indexOfEntry(5)][9] = 1;
                        nextStep = 23;
                    }
                }
                return true;
        }
        return false;
    }
}
