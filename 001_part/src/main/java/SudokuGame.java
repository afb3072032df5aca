/**
 * Screen controller for the Sudoku board. initialize pulls sprites and board widgets from resource
 * pages, load sets up a round, handleChoice turns keys into cursor moves, digit entry, hints and
 * code entry, onTick runs timers and animations, and release finishes any pending phase and drops
 * every reference. All of these share moveState, the game's current record, and gameState, the
 * Board of cell widgets. mode selects what is running: 0 accepts input, 1 is the intro sweep, 2
 * the ending delay, 3 the completion flash, 4 the mistake timeout and 5 the hint timeout.
 */
public final class SudokuGame extends ScreenController
{
    /**
     * Subtracted from a cell's absolute position when placing the cursor or a hint dot; load sets
     * both to 2.
     */
    public int offsetX;
    public int offsetY;

    public Container marker;

    /**
     * Set after key 7 has been held for over 3000 ms in phase 2; while set, released keys feed
     * inputDigits instead of the board.
     */
    public boolean inEntryMode;
    /**
     * Set when key 7 is pressed in phase 2 and cleared when it is released, so idleTime only grows
     * during a hold.
     */
    public boolean moveArmed;

    /**
     * Digits typed in entry mode, each stored as key - 7; inputCount is the next write index, from
     * 0 to 6.
     */
    public int[] inputDigits;
    public int inputCount;
    public int idleTime;

    /**
     * Set when a hint animation starts; the next tick in a nonzero mode clears it and unpauses
     * timerBar.
     */
    public boolean hintShown;

    public CharBuffer primarySprite;
    public CharBuffer secondarySprite;
    public CharBuffer buttonSprite;
    public CharBuffer flashSprite;

    public Tile background;
    public Tile backdrop;
    public Snapshot stateHolder;

    /**
     * Created by the constructor; initialize and load fill its widget references and release
     * clears them.
     */
    public Board gameState;

    /**
     * Both are registered on the ticker in load; onTick calls resetState once progressBar passes
     * 2000 and initState once timerBar reaches 1950.
     */
    public Accumulator timerBar;
    public Accumulator progressBar;
    public ValueSlot board;

    public FlippableSprite cursor;
    public ClippedSprite messageSprite;
    public ClippedSprite noteSprite;

    public GameBoard moveState;     // set on construction from the game's current record

    public int mode;
    /**
     * Countdown in the same units as onTick's delta; while positive, onTick does nothing else, and
     * when it reaches zero the next round starts.
     */
    public int delayTimer;
    public int spareCounter;
    public boolean needsRedraw;
    /**
     * Digit whose cells are marked; load restores the marks only when it is nonzero.
     */
    public int markedDigit;


    public final void initialize()
    {
        // Load the main sprite page.
        SudokuGame2 game = (SudokuGame2)SudokuGame2.cache.screen;
        // Page 31 supplies the board widgets: slot 0 the value slot, slot 1 the cursor, and
        // further slots read below and in load.
        ParseContext ctx = SudokuGame2.getPage((byte)31, false, game);
        board = (ValueSlot)SudokuGame2.getData(0, ctx);
        cursor = (FlippableSprite)SudokuGame2.getData(1, ctx);

        // Page "14 + depth" carries the level-specific sprites.
        ctx = SudokuGame2.getPage((byte)(14 + game.depth), false, game);
        stateHolder = (Snapshot)SudokuGame2.getData(6, ctx);
        background = (Tile)SudokuGame2.getData(7, ctx);
        backdrop = (Tile)SudokuGame2.getData(8, ctx);

        // Rendering widgets from the screen's own resources.
        primarySprite = (CharBuffer)SudokuGame2.getData(5, target);
        secondarySprite = (CharBuffer)SudokuGame2.getData(4, target);
        buttonSprite = (CharBuffer)SudokuGame2.getData(6, target);
        flashSprite = (CharBuffer)SudokuGame2.getData(7, target);
        progressBar = (Accumulator)SudokuGame2.getData(8, target);
        timerBar = (Accumulator)SudokuGame2.getData(9, target);
        messageSprite = (ClippedSprite)SudokuGame2.getData(19, target);
        noteSprite = (ClippedSprite)SudokuGame2.getData(20, target);
        marker = (Container)SudokuGame2.getData(21, target);

        // Reset scoring fields.
        gameState.errorCount = 0;
        gameState.moveCount = 0;
        gameState.maxScore = 24;
        gameState.initialScore = 24;

        // Load board components from the main page.
        game = (SudokuGame2)SudokuGame2.cache.screen;
        ctx = SudokuGame2.getPage((byte)31, false, game);
        gameState.boxHeads = (Pair)SudokuGame2.getData(2, ctx);
        gameState.rowHeads = (Pair)SudokuGame2.getData(4, ctx);
        gameState.tailHead = (Pair)SudokuGame2.getData(5, ctx);

        // Cell index ci is row * 9 + col. Each cell takes its cell sprite from slot 10 + ci and
        // its move sprite from slot 91 + ci, so page 31 must hold slots 10 through 171, and all
        // four per-cell flags start false.
        for (int ci = 0; ci < 81; ci++) {
            gameState.cellSlots[ci] = (FlippableSprite)SudokuGame2.getData(10 + ci, ctx);
            gameState.moves[ci] = (ClippedSprite)SudokuGame2.getData(91 + ci, ctx);
            gameState.marked[ci] = false;
            gameState.conflicts[ci] = false;
            gameState.locked[ci] = false;
            gameState.revealed[ci] = false;
        }

        // Load level-specific action buttons from page "14 + depth".
        ctx = SudokuGame2.getPage((byte)(14 + game.depth), false, game);
        gameState.sideHead = (Pair)SudokuGame2.getData(0, ctx);
        gameState.cursorLink = (Tile)SudokuGame2.getData(1, ctx);
        gameState.redoLink = (Tile)SudokuGame2.getData(2, ctx);
        gameState.undoLink = (Tile)SudokuGame2.getData(3, ctx);

        super.initialize();
    }


    public final void release()
    {
        // A nonzero mode means a phase is still pending, so release applies its result before
        // tearing down. Modes 4 and 5 run the same calls as the progressBar and timerBar timeouts
        // in onTick, and mode 2 scores only when the cells pass isValid.
        if (mode != 0) {
            if (mode == 4) {
                SudokuGame2.resetState(this);
            } else if (mode == 5) {
                SudokuGame2.initState(this);
            } else if (mode == 3 || (mode == 2 && SudokuGame2.isValid(moveState.cells))) {
                SudokuGame2.updateScoring(this);
            } else if (mode == 1) {
                SudokuGame2.finishIntro(this);
            }
            done = true;
        }

        // Each timer is unregistered only when its field is set.
        if (progressBar != null)
            SudokuGame2.unregisterTimer(progressBar, SudokuGame2.cache.screen.ticker);
        if (timerBar != null)
            SudokuGame2.unregisterTimer(timerBar, SudokuGame2.cache.screen.ticker);

        SudokuGame2 game = (SudokuGame2)SudokuGame2.cache.screen;
        Board boardState = gameState;

        // A non-null boxHeads marks that the board still holds page references; clearing all of
        // them here means a second release skips this block.
        if (boardState.boxHeads != null) {
            boardState.boxHeads = null;
            boardState.rowHeads = null;
            boardState.sideHead = null;
            boardState.tailHead = null;
            boardState.cursorLink = null;
            boardState.redoLink = null;
            boardState.undoLink = null;
            boardState.cellValues = null;
            boardState.focusHead = null;
            for (int ci = 0; ci < 81; ci++) {
                boardState.cellSlots[ci] = null;
                boardState.moves[ci] = null;
            }
            boardState.grid = null;
        }
        super.release();

        // Releases the pages that initialize and load request, with 14 + depth read again from the
        // current screen.
        SudokuGame2.releasePage((byte)32, game);
        SudokuGame2.releasePage((byte)31, game);
        SudokuGame2.releasePage((byte)(14 + ((SudokuGame2)SudokuGame2.cache.screen).depth), game);
        SudokuGame2.releasePage((byte)10, game);

        primarySprite = null;
        marker = null;
        backdrop = null;
        buttonSprite = null;
        stateHolder = null;
        flashSprite = null;
        secondarySprite = null;
        timerBar = null;
        board = null;
        cursor = null;
        messageSprite = null;
        progressBar = null;
        noteSprite = null;
        background = null;
    }

    public final void updateText()
    {
        ClippedSprite sprite;

        // The upper image and noteSprite always get opposite texts. With rotation 1, the board
        // slot becomes 1, the upper image gets primarySprite and the note gets secondarySprite.
        // With rotation 0, the slot becomes 0 and the texts are swapped.
        if (moveState.phase == 2) {

            if (moveState.rotation == 1) {
                SudokuGame2.setSlot(1, board);
                sprite = upImage;
                SudokuGame2.initSequence(new CharBuffer(primarySprite), sprite);
            } else {
                SudokuGame2.setSlot(0, board);
                sprite = upImage;
                SudokuGame2.initSequence(new CharBuffer(secondarySprite), sprite);
            }

            sprite = noteSprite;
            CharBuffer cb;
            if (moveState.rotation == 0)
                cb = primarySprite;
            else
                cb = secondarySprite;
            SudokuGame2.initSequence(new CharBuffer(cb), sprite);
        }

        // The cursor is refreshed in every phase, not only phase 2.
        SudokuGame2.updateCursor(this);
    }


    public final void load()
    {
        super.load();
        SudokuGame2.setCellHighlights(true, this);
        offsetX = 2;
        offsetY = 2;

        SudokuGame2 game = (SudokuGame2)SudokuGame2.cache.screen;
        // resumePending is one-shot; if the resumed board is already full, the game ends at once
        // and the rest of setup is skipped.
        if (game.resumePending) {
            game.resumePending = false;

            if (SudokuGame2.isFilled(moveState.cells)) {
                SudokuGame2.endGame(this);
                return;
            }
        }

        // A delay left over from an earlier fill puts the screen back in mode 2 with input flags
        // off, so onTick resumes the countdown to the next round.
        if (delayTimer > 0) {
            mode = 2;
            SudokuGame2.setAllFlags(false, this);
        } else {
            SudokuGame2.setAllFlags(true, this);
        }

        if (((SudokuGame2)SudokuGame2.cache.screen).depth == 2) {
            offsetX = 2;
            offsetY = 2;
        }

        // nextPhase defaults to 2 and is written to moveState.phase only after all setup below.
        // Each startFlags entry is one-shot per record kind: kind 0 starts the intro (mode 1,
        // phase 1), and kind 1 puts the cursor at cell 40, which is row 4, column 4, the board's
        // centre.
        int nextPhase = 2;
        int kind = game.currentRecord.kind;
        if ((game.startFlags[0] && kind == 0) ||
            (game.startFlags[1] && kind == 1)) {
            SudokuGame2.setBusy(false, game);

            if (kind == 0) {
                nextPhase = 1;
                mode = 1;
                SudokuGame2.setAllFlags(false, this);
                SudokuGame2.setCellHighlights(false, this);
                ((SudokuGame2)SudokuGame2.cache.screen).startFlags[0] = false;
            } else {
                moveState.remaining = 40;
                SudokuGame2.updateCursor(this);
                ((SudokuGame2)SudokuGame2.cache.screen).startFlags[1] = false;
            }
        }

        // The cursor is sized as a square from the image's cellY.
        short size = cursor.image.cellY;
        SudokuGame2.setSize(size, size, cursor);

        // Both accumulators restart paused at zero; a mistake in handleChoice unpauses
        // progressBar, and the tick after a hint unpauses timerBar.
        progressBar.position = 0;
        progressBar.paused = true;
        SudokuGame2.registerTimer(progressBar, SudokuGame2.cache.screen.ticker);

        timerBar.position = 0;
        timerBar.paused = true;
        SudokuGame2.registerTimer(timerBar, SudokuGame2.cache.screen.ticker);

        // Kind 1 in phase 0 or 3 gets the phase 3 layout: the button texts with minimums 50 and 3,
        // the slot 18 message, a visible marker and a hidden note. Every other case shows the slot
        // 12 + variant message with a note chosen by rotation.
        if (moveState.kind == 1 && (moveState.phase == 0 || moveState.phase == 3)) {
            SudokuGame2.initSequence(buttonSprite, upImage);
            upButton.minValue = 50;
            SudokuGame2.initSequence(flashSprite, downImage);
            downButton.minValue = 3;
            nextPhase = 3;
            mode = 0;
            SudokuGame2.setAllFlags(true, this);
            dirty = true;
            SudokuGame2.setCellHighlights(false, this);

            CharBuffer text = (CharBuffer)SudokuGame2.getData(18, target);
            SudokuGame2.initSequence(new CharBuffer(text), messageSprite);
            SudokuGame2.setVisible(false, noteSprite);
            SudokuGame2.setVisible(true, marker);

        } else {

            CharBuffer text = (CharBuffer)SudokuGame2.getData(12 + moveState.variant, target);
            SudokuGame2.initSequence(new CharBuffer(text), messageSprite);
            CharBuffer note;
            if (moveState.rotation == 0)
                note = primarySprite;
            else
                note = secondarySprite;
            SudokuGame2.initSequence(new CharBuffer(note), noteSprite);

            SudokuGame2.setVisible(true, messageSprite);
            SudokuGame2.setVisible(false, marker);
        }

        SudokuGame2.setVisible(true, downButton);
        SudokuGame2 current = (SudokuGame2)SudokuGame2.cache.screen;
        // One-shot skin reload: image ci in slots 0..22 of page 10 is overwritten from slot 6 + ci
        // of page 1 + skinIndex, so ci 0 reads slot 6 and ci 22 reads slot 28, followed by a
        // repaint.
        if (current.reloadImages) {
            current.reloadImages = false;
            ParseContext images = SudokuGame2.getPage((byte)10, false, current);
            ParseContext data = SudokuGame2.getPage((byte)(1 + current.skinIndex), false, current);
            int slot = 6;
            for (int ci = 0; ci < 23; ci++) {
                SudokuGame2.writeAll((byte[])SudokuGame2.getData(slot, data), (CachedImage)SudokuGame2.getData(ci, images));
                slot++;
            }
            SudokuGame2.paintSprite((Widget)this);
        }

        // The phase is set last, so every branch above reads the phase the record had on entry.
        moveState.phase = (byte)nextPhase;

        Board boardState = gameState;
        current = (SudokuGame2)SudokuGame2.cache.screen;
        boardState.grid = current.currentRecord.cells;

        ParseContext ctx = SudokuGame2.getPage((byte)31, false, current);
        boardState.cellValues = (Pair)SudokuGame2.getData(6, ctx);
        boardState.focusHead = (Pair)SudokuGame2.getData(7, ctx);

        // Page 32 slot 11 packs 11 groups, each a count byte followed by that many cell indexes;
        // bytes 2, 5, 9 become the row {2, 5, 9}. All 11 groups must be present, and the
        // completion flash in onTick replays these rows.
        byte[] bd = (byte[])SudokuGame2.getData(11, SudokuGame2.getPage((byte)32, false, (SudokuGame2)SudokuGame2.cache.screen));
        int idx = 0;
        for (int ci = 0; ci < 11; ci++) {
            byte count = bd[idx];
            boardState.noteBuffer[ci][0] = count;
            idx++;
            for (int n = 1; n <= count; n++) {
                boardState.noteBuffer[ci][n] = bd[idx];
                idx++;
            }
        }

        // For depth 2, rows 1, 4 and 7 stay put, and the other rows and columns are nudged by a
        // shift that flips only on the rows actually processed: 0 gets +1, 2 gets -1, 3 gets +1, 5
        // gets -1, 6 gets +1 and 8 gets -1. Pass ri moves row ri's cells down and column ri's
        // cells right by that shift, so a cell in both a nudged row and a nudged column moves on
        // both axes. The move sprites' parents follow.
        if (current.depth == 2) {
            int shift = 1;
            for (int ri = 0; ri < 9; ri++) {
                if (ri == 1 || ri == 4 || ri == 7) {
                    continue;
                }
                for (int col = 0; col < 9; col++) {
                    SudokuGame2.moveTo(boardState.cellSlots[col + ri * 9].left,
                                     (short)(boardState.cellSlots[col + ri * 9].top + shift),
                                      boardState.cellSlots[col + ri * 9]);

                    SudokuGame2.moveTo((short)(boardState.cellSlots[col * 9 + ri].left + shift),
                                     boardState.cellSlots[col * 9 + ri].top,
                                     boardState.cellSlots[col * 9 + ri]);

                    Widget parent = boardState.moves[col + ri * 9].parent;
                    SudokuGame2.moveTo(parent.left, (short)(parent.top + shift), parent);

                    parent = boardState.moves[col * 9 + ri].parent;
                    SudokuGame2.moveTo((short)(parent.left + shift), parent.top, parent);
                }
                shift *= -1;
            }
        }

        // Cells are drawn in mode 1 only when the current record is in phase 1.
        int cellMode = 0;
        if (current.currentRecord.phase == 1)
            cellMode = 1;

        SudokuGame2.updateCells(cellMode, boardState);

        if (markedDigit != 0) {
            SudokuGame2.updateCellMarks(markedDigit, 0, -1, gameState);
        }

        SudokuGame2.updateCursor(this);
    }


    public final void handleChoice(int key, boolean released)
    {
        // Keys 25 and 6 always reach the superclass; every other key is ignored while any nonzero
        // mode is running.
        if (key == 25 || key == 6) {
            super.handleChoice(key, released);
            return;
        }

        if (mode != 0)
            return;

        super.handleChoice(key, released);

        SudokuGame2 game = (SudokuGame2)SudokuGame2.cache.screen;
        // Most actions happen on release; a press only matters for arming the key 7 hold.
        if (released) {
            if (inEntryMode) {
                // Six-digit codes typed while in entry mode.
                SudokuGame2 current = (SudokuGame2)SudokuGame2.cache.screen;
                boolean finished = false;
                // A leading key 7 is ignored, so a code never starts with digit 0, and key 18 ends
                // entry at once. On the sixth digit, the sequence is compared with fixed patterns;
                // a sequence with no match simply leaves entry mode.
                if (inputCount != 0 || key != 7) {
                    if (key == 18) {
                        finished = true;
                        inputCount = 6;
                    } else {
                        inputDigits[inputCount] = key - 7;

                        inputCount++;
                        if (inputCount == 6) {
                            finished = true;

                            // Scanning back from cell 80 past cells with bit 4 set finds the last
                            // unfixed cell. The cursor moves there and that cell is cleared, while
                            // every earlier unfixed cell is cleared and then rewritten from
                            // cellFlags, leaving only the final cell open.
                            if (inputDigits[0] == 3 && inputDigits[1] == 4 && inputDigits[2] == 6 && inputDigits[3] == 4 && inputDigits[4] == 7 && inputDigits[5] == 4) {
                                GameBoard record = moveState;
                                int last;

                                for (last = 80; ((record.cells.cellValues[last] & 0x10) >> 4) != 0; last--) {}

                                record.remaining = last;
                                SudokuGame2.setCellValue(last, 0, record.cells);

                                for (int ci = last - 1; ci >= 0; ci--) {
                                    boolean fixed = ((record.cells.cellValues[ci] & 0x10) >> 4) != 0;
                                    if (!fixed) {
                                        SudokuGame2.setCellValue(ci, 0, record.cells);
                                        SudokuGame2.setCellValue(ci, record.cells.cellFlags[ci], record.cells);
                                    }
                                }

                                SudokuGame2.updateCursor(this);
                                SudokuGame2.updateCells(0, gameState);
                                ((SudokuGame2)SudokuGame2.cache.screen).completed = true;

                            } else if (inputDigits[0] == 6 && inputDigits[1] == 4 && inputDigits[2] == 7 && inputDigits[3] == 2 && inputDigits[4] == 3 && inputDigits[5] == 3) {
                                // The points change is skipped when levelOf returns 6.
                                if (SudokuGame2.levelOf(current) != 6) {
                                    current.points = SudokuGame2.pointsForLevel(current) - 10;
                                    ((SudokuGame2)SudokuGame2.cache.screen).completed = true;
                                }
                            } else if (inputDigits[0] == 8 && inputDigits[1] == 4 && inputDigits[2] == 6 && inputDigits[3] == 3) {
                                // This pattern is chosen by its first four digits, and the last
                                // two select the time added. Digits 6 6 add 3540000, and 4 4 add
                                // 86340000. Digits 3 3 add 86340000 and also set playDays to 99.
                                // Any other pair leaves time at 0 and changes nothing.
                                int time = 0;
                                int bonus = 0;
                                if (inputDigits[4] == 6 && inputDigits[5] == 6) {
                                    time = 3540000;
                                } else if (inputDigits[4] == 4 && inputDigits[5] == 4) {
                                    time = 86340000;
                                } else if (inputDigits[4] == 3 && inputDigits[5] == 3) {
                                    bonus = 99;
                                    time = 86340000;
                                }

                                if (time != 0) {
                                    current.playMillis = 0;
                                    current.playDays = bonus;
                                    SudokuGame2.addTime(time, current);
                                    ((SudokuGame2)SudokuGame2.cache.screen).completed = true;
                                }

                            } else if (inputDigits[0] == 6 && inputDigits[1] == 2 && inputDigits[2] == 9 && inputDigits[3] == 4 && inputDigits[4] == 7 && inputDigits[5] == 3) {
                                current.highScore = 9998;
                                current.completed = true;
                            } else if (inputDigits[0] == 6 && inputDigits[1] == 2 && inputDigits[2] == 9 && inputDigits[3] == 7 && inputDigits[4] == 8 && inputDigits[5] == 7) {
                                current.points = 999990;
                                current.completed = true;
                            }
                        }
                    }
                }

                // Any finished entry, matched or not, restores the normal view: the board is
                // shown, highlights come back and the marks are redrawn.
                if (finished) {
                    idleTime = 0;
                    moveArmed = false;
                    inputCount = 0;
                    inEntryMode = false;
                    SudokuGame2.setVisible(true, board);
                    SudokuGame2.setCellHighlights(true, this);
                    SudokuGame2.updateCellMarks(markedDigit, 0, -1, gameState);
                }

                return;
            }

            // Key 4 moves right and key 3 left, and both wrap within a row: from 17, column 8, key
            // 4 goes to 9, and from 0, key 3 goes to 8. Keys 2 and 1 step by 9 modulo 81. Java's %
            // can return a negative value, so it is corrected: from 4, key 1 gives -5, which
            // becomes 76.
            if (key == 1 || key == 2 || key == 3 || key == 4) {
                GameBoard record = moveState;

                switch (key) {
                case 4:
                    if (record.remaining + 1 >= 81 || (record.remaining + 1) / 9 != record.remaining / 9) {
                        record.remaining -= 8;
                    } else {
                        record.remaining++;
                    }
                    break;

                case 2:
                    int next = (record.remaining + 9) % 81;
                    if (next < 0)
                        next += 81;
                    record.remaining = next;
                    break;

                case 1:
                    next = (record.remaining - 9) % 81;
                    if (next < 0)
                        next += 81;
                    record.remaining = next;
                    break;

                case 3:
                    if (record.remaining - 1 < 0 || (record.remaining - 1) / 9 != record.remaining / 9) {
                        record.remaining += 8;
                    } else {
                        record.remaining--;
                    }
                    break;
                }

                SudokuGame2.updateCursor(this);
            }

            // Keys 7 through 16 enter digits 0 through 9, and 0 clears the cell.
            if (key >= 7 && key <= 16) {
                int cell = moveState.remaining;
                int digit = key - 7;

                // rejectCue is chosen when the cell is fixed, when checkFlag refuses the digit, or
                // when rotation 1 targets a filled cell. A successful entry replaces it with
                // acceptCue only under rotation 0 or for digit 0.
                Store cue = null;
                boolean fixed = false;

                Grid grid = moveState.cells;
                if (((grid.cellValues[cell] & 0x10) >> 4) != 0)
                    fixed = true;

                if (fixed ||
                    (!SudokuGame2.checkFlag(cell, digit, grid)) ||
                    (SudokuGame2.getCellValue(cell, grid) != 0 && moveState.rotation == 1)) {

                    cue = game.rejectCue;
                }

                if (SudokuGame2.enterDigit(digit, moveState)) {
                    if (moveState.rotation == 0 || digit == 0)
                        cue = game.acceptCue;

                    SudokuGame2.drawCell(cell, 0, gameState);

                    // Entries in phase 3 skip mistake checking and the end-of-board test.
                    if (moveState.phase != 3) {
                        SudokuGame2.setMoveFlag(false, this);
                        // With checkMode on under rotation 0, a nonzero digit that leaves the cell
                        // filled but not isCellSet counts as a mistake. record.mode drops toward
                        // 1, the digit is removed again and the cursor jumps onto the cell. Mode 4
                        // then runs until progressBar passes 2000.
                        if (!SudokuGame2.isCellSet(cell, grid) &&
                            SudokuGame2.getCellValue(cell, grid) != 0 &&
                            digit != 0 &&
                            game.checkMode &&
                            moveState.rotation == 0) {

                            GameBoard record = moveState;
                            if (record.mode > 1)
                                record.mode--;

                            // When confirmed, the mistake adds 1000 to the score pool and plays no
                            // cue.
                            if (game.confirmed) {
                                if (game.confirmed)
                                    SudokuGame2.addScore(1000, SudokuGame2.getScorePool());
                                cue = null;

                            } else {
                                cue = game.mistakeCue;
                            }

                            short x = SudokuGame2.getAbsoluteX(gameState.cellSlots[cell]);
                            short y = SudokuGame2.getAbsoluteY(gameState.cellSlots[cell]);
                            mode = 4;
                            SudokuGame2.setAllFlags(false, this);

                            SudokuGame2.enterDigit(0, moveState);
                            SudokuGame2.moveTo((short)(x - offsetX), (short)(y - offsetY), cursor);

                            progressBar.paused = false;

                        } else if (SudokuGame2.isFilled(moveState.cells)) {

                            if (!game.skipEnding) {
                                delayTimer = 250;
                                downButton.minValue = 0;
                                SudokuGame2.setVisible(false, downImage);
                                mode = 2;
                                SudokuGame2.setAllFlags(false, this);
                            } else {
                                SudokuGame2.startRound(this);
                            }
                            return;
                        }
                    }

                    SudokuGame2.updateCursor(this);
                }

                // cue may be null here, for example after a confirmed mistake.
                SudokuGame2.updateScreen(cue, (byte)1, game);
            }

            // Releasing key 7 in phase 2 disarms the hold; the same release has already entered
            // digit 0 above.
            if (key == 7 && moveState.phase == 2) {
                moveArmed = false;
                idleTime = 0;
            }

            // Key 18 clears the board in kind 1 phase 3 and asks for a hint otherwise. The mask
            // ~0xffe0 keeps bits 0 to 4 and those above bit 15 of each cell value.
            if (key == 18) {

                if (moveState.kind == 1 && moveState.phase == 3) {
                    Grid grid = moveState.cells;
                    for (int ci = 0; ci < 81; ci++) {
                        SudokuGame2.setCellValue(ci, 0, grid);
                        SudokuGame2.setFlag(ci, false, grid);
                        grid.cellValues[ci] = grid.cellValues[ci] & ~0xffe0;
                    }
                    SudokuGame2.updateCells(0, gameState);
                } else {
                    mode = 5;
                    SudokuGame2.setAllFlags(false, this);
                    SudokuGame2.setVisible(true, board);
                    GameBoard record = moveState;
                    // solveCandidates returns -1 when it finds no cell; every slot is then reset
                    // to -1 and the search retried, and the loop only ends once it finds one.
                    int hintCell = SudokuGame2.solveCandidates(record.slots, record.cells);

                    while (hintCell == -1) {
                        for (int ci = 0; ci < record.slots.length; ci++)
                            record.slots[ci] = -1;
                        hintCell = SudokuGame2.solveCandidates(record.slots, record.cells);
                    }

                    record.remaining = hintCell;
                    if (record.mode > 1)
                        record.mode--;

                    game = (SudokuGame2)SudokuGame2.cache.screen;

                    SudokuGame2.updateScreen(game.hintCue, (byte)1, game);

                    // Seven decoy dots land on random cells at times 0, 150, up to 900, and a cell
                    // is never picked twice in a row. An eighth dot lands on the hint cell at
                    // 1050.
                    short[] path = (short[])SudokuGame2.getData(10, target);
                    int[] point = new int[2];
                    short cellIndex = -1;
                    short previous = -1;
                    for (int ci = 0; ci < 7; ci++) {
                        while (cellIndex == -1 || cellIndex == previous)
                            cellIndex = SudokuGame2.randomRange((short)0, (short)80);
                        previous = cellIndex;
                        point[0] = SudokuGame2.getAbsoluteX(gameState.cellSlots[cellIndex]) - offsetX;
                        point[1] = SudokuGame2.getAbsoluteY(gameState.cellSlots[cellIndex]) - offsetY;
                        SudokuGame2.placeDot(ci, (short)(ci * 150), point, path);
                        cellIndex = -1;
                    }

                    point[0] = SudokuGame2.getAbsoluteX(gameState.cellSlots[moveState.remaining]) - offsetX;
                    point[1] = SudokuGame2.getAbsoluteY(gameState.cellSlots[moveState.remaining]) - offsetY;
                    SudokuGame2.placeDot(7, (short)1050, point, path);
                    SudokuGame2.setCellHighlights(false, this);
                    SudokuGame2.updateCellMarks(0, markedDigit, -1, gameState);
                    hintShown = true;
                }
            }

            // Key 17 sets the move flag; any other released key only requests a redraw.
            if (key == 17) {
                SudokuGame2.setMoveFlag(true, this);
            } else 
                needsRedraw = true;

        } else if (key == 7 && moveState.phase == 2) {
            moveArmed = true;
        }
    }

    public SudokuGame(byte type)
    {
        super(type);
        inputDigits = new int[6];
        // moveState is read once here, so the screen keeps working on the record that was current
        // at construction.
        moveState = ((SudokuGame2)SudokuGame2.cache.screen).currentRecord;
        gameState = new Board();
        mode = 0;
        needsRedraw = true;
    }

    public final void onClose()
    {
        // Modes 2 and 3 end the game at once. Otherwise, with no active overlay and a phase other
        // than 3, an idle of 60 is scheduled.
        if (mode == 3 || mode == 2) {
            SudokuGame2.endGame(this);
            return;
        }

        boolean closeOverlay = (((SudokuGame2)SudokuGame2.cache.screen).active != 0);
        if (!closeOverlay) {
            if (moveState.phase != 3) {
                SudokuGame2.scheduleIdle(60, this);
                return;
            }
        }

        return;
    }


    public final void onTick(int time, int delta)
    {
        super.onTick(time, delta);
        // Without a menu, only the superclass tick runs: no play time, countdowns or animations.
        if (menu == null)
            return;

        // A hold of key 7 lasting over 3000 in phase 2 opens code entry, hides the board and
        // resets the hold.
        if (moveState.phase == 2 && moveArmed) {
            idleTime += delta;
            if (idleTime > 3000) {
                SudokuGame2 game = (SudokuGame2)SudokuGame2.cache.screen;
                SudokuGame2.updateScreen(game.unlockCue, (byte)1, game);
                inEntryMode = true;
                SudokuGame2.setVisible(false, board);
                SudokuGame2.setCellHighlights(false, this);
                SudokuGame2.updateCellMarks(0, markedDigit, -1, gameState);
                idleTime = 0;
                moveArmed = false;
            }
        }

        // Play time accrues on every tick that gets this far, whatever the mode.
        SudokuGame2.addTime(delta, (SudokuGame2)SudokuGame2.cache.screen);

        // With 40 per tick, a delay of 250 is at 10 after six ticks, and the seventh tick takes it
        // to -30 and starts the round.
        if (delayTimer > 0) {
            delayTimer -= delta;
            if (delayTimer <= 0)
                SudokuGame2.startRound(this);
            return;
        }

        // The timeout checks below only run while some mode is active.
        if (mode == 0)
            return;

        if (hintShown) {
            hintShown = false;
            timerBar.paused = false;
        }

        // These run in any nonzero mode, but each accumulator only advances once it has been
        // unpaused.
        if (progressBar.position > 2000)
            SudokuGame2.resetState(this);

        if (timerBar.position >= 1950)
            SudokuGame2.initState(this);

        // Only modes 1 and 3 animate; modes 2, 4 and 5 wait for a timeout or the delay.
        if (mode != 1 && mode != 3)
            return;

        boolean running = true;
        Board boardState = gameState;

        // Animation steps advance every 100 ms.
        switch (mode) {
        case 1: // fall through
        case 3:
            if (mode == 0) {
                running = false;
            } else {
                // filled collects delta and gives one step each time it passes 100, keeping the
                // remainder, so a long tick still yields only one step.
                boardState.filled += delta;
                if (boardState.filled > 100) {
                    boardState.filled -= 100;

                    switch (mode) {
                    case 3:
                        if (boardState.selectedCell == -1)
                            boardState.selectedCell = 0;

                        // Completion flash, steps 0 to 36. Steps 0 to 15 toggle completed on every
                        // third step and redraw all cells. Steps 16 to 26 show noteBuffer rows 0
                        // to 10, so step 16 uses row 0. Step 27 resets every box, and steps 28 to
                        // 36 only wait.
                        if (boardState.selectedCell <= 15) {
                            if (boardState.selectedCell % 3 == 0) {
                                boolean flash = !boardState.completed;
                                boardState.completed = flash;

                                for (int ci = 0; ci < 81; ci++) {
                                    SudokuGame2.drawCell(ci, 3, boardState);
                                }
                            }
                        } else if (boardState.selectedCell <= 26) {
                            int noteRow = boardState.selectedCell - 15 - 1;
                            byte noteCount = boardState.noteBuffer[noteRow][0];
                            int nextNote = 1;
                            for (int ci = 0; ci < 81; ci++) {
                                // nextNote advances only on a match, so each noteBuffer row must
                                // list its cells in ascending order, or later cells are missed.
                                if (nextNote <= noteCount && ci == boardState.noteBuffer[noteRow][nextNote]) {
                                    SudokuGame2.setBoxFlash(boardState.boxHeads, boardState.moves[ci]);
                                    nextNote++;
                                } else {
                                    SudokuGame2.setBoxFlash(boardState.rowHeads, boardState.moves[ci]);
                                }
                            }
                        } else if (boardState.selectedCell == 27) {
                            for (int ci = 0; ci < 81; ci++) {
                                SudokuGame2.setBoxFlash(boardState.rowHeads, boardState.moves[ci]);
                            }
                        }

                        boardState.selectedCell++;
                        if (boardState.selectedCell <= 36) {
                            running = true;
                        } else {
                            boardState.filled = 0;
                            boardState.selectedCell = -1;
                            running = false;
                        }

                        break;

                    // Intro sweep, steps 1 to 18, over fixed cells (bit 4 set). Up to step 8,
                    // cells with row + col <= 2 * step show random digits, so step 3 covers row +
                    // col <= 6. From step 9, only cells with row + col >= step stay random and the
                    // rest are drawn normally. The answers are then zeroed.
                    case 1:
                        if (boardState.selectedCell == -1)
                            boardState.selectedCell = 1;

                        int row = 0;
                        int col = 0;

                        for (int ci = 0; ci < 81; ci++) {
                            if (((boardState.grid.cellValues[ci] & 0x10) >> 4) != 0) {
                                if (boardState.selectedCell < 9) {
                                    if (row + col <= boardState.selectedCell * 2) {
                                        boardState.answers[ci] = boardState.answers[ci] & ~0x0f | SudokuGame2.randomRange((short)1, (short)9);
                                        SudokuGame2.drawCell(ci, 1, boardState);
                                    }
                                } else if (row + col >= boardState.selectedCell * 2 - boardState.selectedCell) {
                                    boardState.answers[ci] = boardState.answers[ci] & ~0x0f | SudokuGame2.randomRange((short)1, (short)9);
                                    SudokuGame2.drawCell(ci, 1, boardState);
                                } else 
                                    SudokuGame2.drawCell(ci, 0, boardState);
                            }

                            col++;
                            if (col == 9) {
                                row++;
                                col = 0;
                            }
                        }

                        boardState.selectedCell++;
                        if (boardState.selectedCell <= 18) {
                            running = true;
                        } else {
                            for (int ci = 0; ci < boardState.answers.length; ci++)
                                boardState.answers[ci] = 0;

                            boardState.filled = 0;
                            boardState.selectedCell = -1;
                            running = false;
                        }
                        break;

                    default:
                        running = false;
                        break;
                    }
                } else {
                    running = true;
                }
            }
            break;

        default:
            running = false;
            break;
        }

        // A finished animation ends the game in mode 3 and finishes the intro in mode 1.
        if (!running) {
            if (mode == 3) {
                SudokuGame2.endGame(this);
                return;
            }
            SudokuGame2.finishIntro(this);
        }
    }
}
