/**
 * Runs one menu screen page of the given kind. A dispatch of code -117 does one of three things:
 * it forwards the event, swaps in a pending Dialog or Notice, or requests the page with getPage
 * and registers a timer. onTick then polls until the page has loaded and calls initialize.
 * initialize takes the menu, owner and both toggles from the page, and load fills the labels
 * through updateText. Later events reach tryDispatch, which routes toggle changes by the toggle's
 * mode and key choices through handleChoice. release drops the page and the references taken from
 * it, so the cycle can start again.
 */
public class ScreenController
extends Sprite {
    public ParseContext target;
    public int state;
    public Container menu;
    public Widget owner;
    public byte kind;
    public boolean selected;
    public boolean dirty;
    public boolean pressed;
    public boolean hidden;
    public boolean done;
    public boolean ready;
    public Toggle upButton;
    public Toggle downButton;
    public ClippedSprite upImage;
    public ClippedSprite downImage;

    /**
     * Sizes itself to the rectangle that SudokuGame2.layoutRect derives from the current screen's
     * bounds; rs must hold at least four values, which are passed to setBounds in order.
     */
    public ScreenController(byte kind) {
        Widget game = (SudokuGame2)SudokuGame2.cache.screen;
        short x = game.left;
        short y = game.top;
        short w = game.width;
        short h = game.height;
        short[] rs = SudokuGame2.layoutRect(x, y, w, h);
        SudokuGame2.setBounds(rs[0], rs[1], rs[2], rs[3], this);
        this.kind = kind;
    }

    /**
     * Needs upButton and downButton to be set, as initialize does first. Child 1 of each becomes
     * its image, the busy state set when the page was requested is cleared, the labels are
     * refreshed and every flag is reset.
     */
    public void load() {
        this.upImage = (ClippedSprite)SudokuGame2.getChild(1, this.upButton);
        this.downImage = (ClippedSprite)SudokuGame2.getChild(1, this.downButton);
        SudokuGame2.detachWidget(this.owner, SudokuGame2.cache.screen);
        SudokuGame2.setBusy(false, (SudokuGame2)SudokuGame2.cache.screen);
        this.updateText();
        this.done = false;
        this.dirty = false;
        this.selected = false;
        this.hidden = false;
        this.ready = false;
    }

    public void initialize() {
        // All four calls pass the same arguments but cast the result to different types, so they
        // rely on successive calls yielding different objects. Keep these assignments in this
        // order.
        this.menu = (Container)SudokuGame2.getData(-1, this.target);
        this.owner = (Widget)SudokuGame2.getData(-1, this.target);
        this.upButton = (Toggle)SudokuGame2.getData(-1, this.target);
        this.downButton = (Toggle)SudokuGame2.getData(-1, this.target);
        // This attach is undone by attach(null, menu) in release.
        SudokuGame2.attach(this, this.menu);
        SudokuGame2.attachSprite(this);
        this.load();
    }

    /**
     * Undoes both initialize and the request made in tryDispatch. The timer is unregistered so
     * onTick no longer runs for a page that is being dropped.
     */
    public void release() {
        SudokuGame2 game = (SudokuGame2)SudokuGame2.cache.screen;
        SudokuGame2.detachWidget(game, SudokuGame2.cache.screen);
        SudokuGame2.unregisterTimer(this, SudokuGame2.cache.screen.ticker);
        if (this.menu != null) {
            SudokuGame2.attach(null, this.menu);
            this.menu = null;
        }
        if (this.target != null) {
            // A page that has not finished loading is released only when its kind is neither 6 nor
            // 0; a loaded page is always released.
            if (!SudokuGame2.isLoaded(this.target)) {
                if (this.target.kind != 6 && this.target.kind != 0) {
                    SudokuGame2.releasePage(this.kind, game);
                }
            } else {
                SudokuGame2.releasePage(this.kind, game);
            }
        }
        // menu is now null, so onTick would run initialize again once a newly requested target has
        // loaded.
        this.target = null;
        this.owner = null;
        this.upButton = null;
        this.downButton = null;
        this.upImage = null;
        this.downImage = null;
    }

    public void hide() {
    }

    public boolean tryDispatch(Widget source, int code, int arg) {
        SudokuGame2 game = (SudokuGame2)SudokuGame2.cache.screen;
        // -117 does one of three things: it passes the event on to the next sprite, shows a
        // pending dialog, or requests this screen's page.
        if (code == -117) {
            // && binds tighter than ||, so there are three separate cases: arg 3 while state is
            // not 3, arg 4 on kind 21, and arg 5 on kind 26.
            if (arg == 3 && this.state != 3 || arg == 4 && this.kind == 21 || arg == 5 && this.kind == 26) {
                SudokuGame2.attach(null, this);
                SudokuGame2.dispatchEvent(source, code, arg, this.next);
            } else {
                // In state 3, a pending game-over flag, then a notice flag, takes priority. The
                // flag is cleared, this controller is released, the screen changes to the new
                // dialog, and no page is requested.
                if (this.state == 3) {
                    SudokuGame2.detachWidget(game, SudokuGame2.cache.screen);
                    if (game.gameOverPending) {
                        SudokuGame2.attachSprite(this);
                        this.release();
                        SudokuGame2.closeStream(game);
                        game.gameOverPending = false;
                        Dialog dlg = new Dialog((byte)32);
                        this.release();
                        SudokuGame2.changeState((byte)2, dlg, -2);
                        this.done = true;
                        return true;
                    }
                    if (game.noticePending) {
                        SudokuGame2.attachSprite(this);
                        game.noticePending = false;
                        Notice notice = new Notice((byte)18);
                        this.release();
                        SudokuGame2.changeState((byte)2, notice, -2);
                        this.done = true;
                        return true;
                    }
                }
                // Busy stays on until load runs, and load runs from onTick once the requested page
                // has loaded.
                SudokuGame2.setBusy(true, game);
                this.target = SudokuGame2.getPage(this.kind, true, game);
                SudokuGame2.registerTimer(this, SudokuGame2.cache.screen.ticker);
            }
            return true;
        }
        // There is no return here. With -115, none of the later tests match, so the method returns
        // false after the release.
        if (code == -115) {
            SudokuGame2.detachSprite(this);
            this.release();
        }
        // -122 with a nonzero arg falls through to the toggle handling below.
        if (code == -122 && arg == 0) {
            if (source == this) {
                SudokuGame2.detachSprite(this);
                this.release();
            }
            return true;
        }
        if (code == -119) {
            return true;
        }
        // -121 and -120 go to handleChoice, while -128, -127, -126, -125 and -122 update the
        // source toggle; any other code is left unhandled.
        if (code != -121 && code != -120) {
            if (code != -127 && code != -126 && code != -128 && code != -125 && code != -122) {
                return false;
            }
            // A source that is not a Toggle skips the mode switch but still reaches the -125 check
            // after it.
            if (source instanceof Toggle) {
                Toggle toggle = (Toggle)source;
                boolean enabled = toggle.enabled;
                boolean on = toggle.on;
                boolean locked = toggle.locked;
                byte mode = toggle.mode;
                switch (mode) {
                    case 1: 
                    case 2: 
                    case 9: {
                        SudokuGame2.setFlags(toggle, on, enabled, mode, this);
                        break;
                    }
                    case 10: {
                        SudokuGame2.setVisible(on, toggle);
                        if (on) {
                            // An enabled toggle takes its text model from data 0 of page 11; a
                            // disabled one takes it from data 3 of page 13.
                            ParseContext altRecord = SudokuGame2.getPage((byte)13, true, game);
                            Pair mainModel = (Pair)SudokuGame2.getData(0, SudokuGame2.getPage((byte)11, true, game));
                            Pair altModel = (Pair)SudokuGame2.getData(3, altRecord);
                            ClippedSprite label = (ClippedSprite)SudokuGame2.getChild(0, toggle);
                            if (!enabled) {
                                mainModel = altModel;
                            }
                            SudokuGame2.setBoxFlash(mainModel, label);
                            if (toggle.enabled) {
                                // centers the text between its arrows inside the parent list
                                ItemList list = (ItemList)((Toggle)toggle.linkedTarget).linkedTarget;
                                Widget prevWidget = SudokuGame2.getChild(0, list);
                                Widget nextWidget = SudokuGame2.getChild(1, list);
                                Widget textWidget = SudokuGame2.getChild(2, list);
                                Container row = (Container)SudokuGame2.getChild(4, list);
                                Toggle rowPrev = (Toggle)SudokuGame2.getChild(0, row);
                                Toggle rowNext = (Toggle)SudokuGame2.getChild(1, row);
                                short sx = SudokuGame2.getChild(0, rowPrev).width;
                                Pair model = label.model;
                                CharBuffer text = label.buffer;
                                short textWidth = (short)SudokuGame2.layoutLine(text, 0, SudokuGame2.strLength(text.digits), true, model);
                                // For example, list width 200 and text width 80 give cx 60. The
                                // previous arrow then ends sx before x 60, and the next arrow
                                // starts at 140 + sx.
                                short cx = (short)((list.width - textWidth) / 2);
                                SudokuGame2.setSize(textWidth, textWidget.height, textWidget);
                                SudokuGame2.moveTo(cx, textWidget.top, textWidget);
                                SudokuGame2.moveTo((short)(textWidget.left - prevWidget.width - sx), prevWidget.top, prevWidget);
                                short y = nextWidget.top;
                                SudokuGame2.moveTo((short)(textWidget.left + textWidget.width + sx), y, nextWidget);
                                // The row's toggles use the row's own coordinates, so cx is
                                // shifted by row.left before they are placed.
                                short rowX = (short)(cx - row.left);
                                SudokuGame2.moveTo((short)(rowX - sx), rowPrev.top, rowPrev);
                                SudokuGame2.moveTo((short)(rowX + textWidget.width), rowNext.top, rowNext);
                            }
                        }
                        break;
                    }
                    case 4: {
                        // A -125 event from a toggle whose minValue is 0 does nothing here.
                        // Otherwise, an enabled toggle with a selected entry scrolls child 1 of
                        // that entry.
                        if (code != -125 || toggle.minValue != 0) {
                            if (!enabled) break;
                            ItemList list = (ItemList)this.owner;
                            if (list.selected == -1) break;
                            SudokuGame2.scrollList((ScrollList)SudokuGame2.getChild(1, SudokuGame2.getEntry(list.selected, list)));
                        }
                        break;
                    }
                    case 3: {
                        Store store = null;
                        if (on && locked) {
                            if (!game.soundReady) {
                                SudokuGame2.solve(game);
                            }
                            // This chooses the store passed to updateScreen. It is primaryStore
                            // for upButton unless kind is 20, and secondaryStore for downButton.
                            // It stays null when the matching button's minValue is 0 or the toggle
                            // is neither button.
                            if (toggle == this.upButton && this.upButton.minValue != 0) {
                                if (this.kind != 20) {
                                    store = game.primaryStore;
                                }
                            } else if (toggle == this.downButton && this.downButton.minValue != 0) {
                                store = game.secondaryStore;
                            }
                            SudokuGame2.updateScreen(store, (byte)1, game);
                        }
                        break;
                    }
                    case 5: {
                        ValueSlot selector = (ValueSlot)SudokuGame2.getChild(0, toggle);
                        if (on) {
                            // The slot is 0 when on, 1 when on and locked, and 2 when off.
                            int slot = 0;
                            if (locked) {
                                slot = 1;
                            }
                            SudokuGame2.setSlot(slot, selector);
                            break;
                        }
                        SudokuGame2.setSlot(2, selector);
                        break;
                    }
                    case 6: {
                        ScrollList list = (ItemList)SudokuGame2.getChild(1, toggle);
                        Container rows = (Container)SudokuGame2.getChild(5, list);
                        int i = 0;
                        // The child count is recounted on every pass by walking the sibling chain
                        // from rows.firstChild, then each row toggle gets setFlags with mode 2.
                        while (true) {
                            short n = 0;
                            for (Widget jw = rows.firstChild; jw != null; jw = jw.next) {
                                ++n;
                            }
                            if (i >= n) break;
                            Toggle root = (Toggle)SudokuGame2.getChild(i, rows);
                            SudokuGame2.setFlags(root, on, enabled, 2, this);
                            ++i;
                        }
                        if (on) {
                            SudokuGame2.setVisible(enabled, SudokuGame2.getChild(0, list));
                            SudokuGame2.setVisible(enabled, SudokuGame2.getChild(1, list));
                            SudokuGame2.setVisible(enabled, SudokuGame2.getChild(2, list));
                            // Children 3 and 4 are left as they are when the list shows 7 rows at
                            // level 0.
                            if (list.visibleRows == 7 && SudokuGame2.levelOf(game) == 0) break;
                            SudokuGame2.setVisible(enabled, SudokuGame2.getChild(3, list));
                            SudokuGame2.setVisible(enabled, SudokuGame2.getChild(4, list));
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            if (code == -125 && arg == 0) {
                // The toggle's minValue is the command sent to this controller.
                SudokuGame2.sendCommand(((Toggle)source).minValue, this);
            }
            return true;
        }
        boolean cls = false;
        if (code == -121) {
            cls = true;
        }
        // cls is true only for -121; handleChoice passes its negation to setToggle.
        this.handleChoice(arg, cls);
        return true;
    }

    /**
     * Fills the page's labels and controls for kinds 24, 19, 27, 23, 30 and 28; any other kind
     * changes nothing. Every branch but 23 reads target through getData, so it must run after the
     * page has loaded, as load ensures.
     */
    public void updateText() {
        SudokuGame2 game = (SudokuGame2)SudokuGame2.cache.screen;
        if (this.kind == 24) {
            // builds "1.10.16" and upper-cases any letters in it
            ClippedSprite label = (ClippedSprite)SudokuGame2.getData(4, this.target);
            CharBuffer t = new CharBuffer();
            CharBuffer dot = new CharBuffer(SudokuGame2.fromString("."));
            CharBuffer version = new CharBuffer((byte)1);
            SudokuGame2.appendShorts(dot.digits, version);
            SudokuGame2.appendShorts(new CharBuffer((byte)10).digits, version);
            SudokuGame2.appendShorts(dot.digits, version);
            SudokuGame2.appendShorts(new CharBuffer((short)16).digits, version);
            SudokuGame2.copyAx(version, t);
            int len = SudokuGame2.strLength(t.digits);
            int i = 0;
            while (i < len) {
                short c = t.digits[i];
                // Codes 97 to 122 are ASCII a to z; subtracting 32 gives the matching upper-case
                // letter.
                if (c >= 97 && c <= 122) {
                    t.digits[i] = (short)(c - 32);
                }
                ++i;
            }
            SudokuGame2.initSequence(t, label);
        } else if (this.kind == 19) {
            ClippedSprite solvedLabel = (ClippedSprite)SudokuGame2.getData(4, this.target);
            CharBuffer solvedText = new CharBuffer();
            short[] solvedDigits = new short[16];
            int solved = game.highScore;
            int solvedStart = SudokuGame2.formatInt(solvedDigits, solved);
            SudokuGame2.setShortRange(solvedDigits, solvedStart, 16 - solvedStart, solvedText);
            // Code 44 is a comma inserted three characters from the end as a thousands separator,
            // so 12345 becomes 12,345.
            if (solved >= 1000) {
                SudokuGame2.insertShort(SudokuGame2.strLength(solvedText.digits) - 3, (short)44, solvedText);
            }
            SudokuGame2.initSequence(solvedText, solvedLabel);
            CharBuffer pointsText = new CharBuffer();
            ClippedSprite pointsLabel = (ClippedSprite)SudokuGame2.getData(5, this.target);
            short[] pointsDigits = new short[16];
            int points = game.points;
            int pointsStart = SudokuGame2.formatInt(pointsDigits, points);
            SudokuGame2.setShortRange(pointsDigits, pointsStart, 16 - pointsStart, pointsText);
            if (points >= 1000) {
                SudokuGame2.insertShort(SudokuGame2.strLength(pointsText.digits) - 3, (short)44, pointsText);
            }
            SudokuGame2.initSequence(pointsText, pointsLabel);
            ClippedSprite timeLabel = (ClippedSprite)SudokuGame2.getData(7, this.target);
            CharBuffer timeText = new CharBuffer();
            int days = game.playDays;
            int ms = game.playMillis;
            // Play time under 100 days is shown as days, hours and minutes, each followed by a
            // separator taken from the page. Longer times show the fixed text in data 18 instead.
            if (days < 100) {
                int hours = ms / 3600000;
                short[] dayDigits = new short[16];
                int dayStart = SudokuGame2.formatInt(dayDigits, days);
                SudokuGame2.setShortRange(dayDigits, dayStart, 16 - dayStart, timeText);
                CharBuffer sp = (CharBuffer)SudokuGame2.getData(15, this.target);
                SudokuGame2.appendShorts(sp.digits, timeText);
                CharBuffer part = new CharBuffer(hours);
                SudokuGame2.appendShorts(part.digits, timeText);
                CharBuffer sep = (CharBuffer)SudokuGame2.getData(16, this.target);
                SudokuGame2.appendShorts(sep.digits, timeText);
                // For example, 5,430,000 ms gives 1 hour, and the remaining 1,830,000 / 60000
                // truncates 30.5 to 30 minutes.
                int minutes = ms % 3600000 / 60000;
                part = new CharBuffer(minutes);
                SudokuGame2.appendShorts(part.digits, timeText);
                sep = (CharBuffer)SudokuGame2.getData(17, this.target);
                SudokuGame2.appendShorts(sep.digits, timeText);
                // Zero padding (code 48) is inserted at offsets counted back from the end. Minutes
                // are therefore padded first, so the hours offset of 6 is measured with a
                // two-digit minute field. Days pad at index 0, which does not shift any
                // end-relative offset.
                if (minutes < 10) {
                    SudokuGame2.insertShort(SudokuGame2.strLength(timeText.digits) - 2, (short)48, timeText);
                }
                if (hours < 10) {
                    SudokuGame2.insertShort(SudokuGame2.strLength(timeText.digits) - 6, (short)48, timeText);
                }
                if (days < 10) {
                    SudokuGame2.insertShort(0, (short)48, timeText);
                }
            } else {
                CharBuffer text = (CharBuffer)SudokuGame2.getData(18, this.target);
                SudokuGame2.copyAx(text, timeText);
            }
            SudokuGame2.initSequence(timeText, timeLabel);
            ClippedSprite rankLabel = (ClippedSprite)SudokuGame2.getData(6, this.target);
            // Level names are stored from data 8 onward and indexed by levelOf.
            CharBuffer levelName = (CharBuffer)SudokuGame2.getData(8 + SudokuGame2.levelOf(game), this.target);
            SudokuGame2.initSequence(new CharBuffer(levelName), rankLabel);
            Container le = (Container)SudokuGame2.getData(19, this.target);
            // The container shows only when the game is not idle. This matches handleChoice, which
            // sends command 56 for choice 18 only then.
            SudokuGame2.setVisible(!SudokuGame2.isIdle(game), le);
        } else if (this.kind == 27) {
            CharBuffer text = new CharBuffer();
            ClippedSprite label = (ClippedSprite)SudokuGame2.getData(16, this.target);
            int status = game.currentRecord.kind;
            // Status 0 builds the result text. Each pair of code 13 (carriage return) characters
            // separates one part from the next.
            if (status == 0) {
                CharBuffer part = (CharBuffer)SudokuGame2.getData(11, this.target);
                SudokuGame2.copyAx(part, text);
                CharBuffer number = new CharBuffer(SudokuGame2.getPuzzleNumber(game.currentRecord));
                SudokuGame2.appendShorts(number.digits, text);
                SudokuGame2.insertShort(SudokuGame2.strLength(text.digits), (short)13, text);
                SudokuGame2.insertShort(SudokuGame2.strLength(text.digits), (short)13, text);
                part = (CharBuffer)SudokuGame2.getData(12, this.target);
                SudokuGame2.appendShorts(part.digits, text);
                int points = game.points;
                number = new CharBuffer(points);
                SudokuGame2.appendShorts(number.digits, text);
                if (points >= 1000) {
                    SudokuGame2.insertShort(SudokuGame2.strLength(text.digits) - 3, (short)44, text);
                }
                SudokuGame2.insertShort(SudokuGame2.strLength(text.digits), (short)13, text);
                SudokuGame2.insertShort(SudokuGame2.strLength(text.digits), (short)13, text);
                int level = SudokuGame2.levelOf(game);
                // On reaching a new level, the text adds data 14 and the level's name from data 4
                // onward, and cell highlights are switched off. At any level other than 6, it
                // instead adds data 13 and the score from pointsForLevel.
                if (game.newLevelReached) {
                    part = (CharBuffer)SudokuGame2.getData(14, this.target);
                    SudokuGame2.appendShorts(part.digits, text);
                    part = (CharBuffer)SudokuGame2.getData(4 + level, this.target);
                    SudokuGame2.appendShorts(part.digits, text);
                    SudokuGame2.setCellHighlights(false, game);
                } else if (6 != level) {
                    part = (CharBuffer)SudokuGame2.getData(13, this.target);
                    SudokuGame2.appendShorts(part.digits, text);
                    int score = SudokuGame2.pointsForLevel(game);
                    number = new CharBuffer(score);
                    SudokuGame2.appendShorts(number.digits, text);
                    if (score >= 1000) {
                        SudokuGame2.insertShort(SudokuGame2.strLength(text.digits) - 3, (short)44, text);
                    }
                }
            } else if (status == 1) {
                CharBuffer part = (CharBuffer)SudokuGame2.getData(15, this.target);
                SudokuGame2.copyAx(part, text);
                SudokuGame2.setVisible(true, this.downButton);
            }
            SudokuGame2.initSequence(text, label);
        } else if (this.kind == 23) {
            if (SudokuGame2.levelOf(game) != 6) {
                // Entry 4 is hidden at every level except 6.
                SudokuGame2.setVisible(false, SudokuGame2.getEntry(4, (ItemList)this.owner));
            }
            SudokuGame2.selectItem(game.menuIndex, true, false, true, (ItemList)this.owner);
        } else if (this.kind == 30) {
            CharBuffer text = new CharBuffer();
            CharBuffer t = new CharBuffer();
            ClippedSprite countLabel = (ClippedSprite)SudokuGame2.getData(11, this.target);
            ClippedSprite hintLabel = (ClippedSprite)SudokuGame2.getData(12, this.target);
            Grid g = game.currentRecord.cells;
            // counts the empty cells of the 9x9 grid
            int unsolved = 0;
            int i = 0;
            while (i < 81) {
                boolean cellSet = SudokuGame2.isCellSet(i, g);
                if (!cellSet) {
                    ++unsolved;
                }
                ++i;
            }
            CharBuffer part = (CharBuffer)SudokuGame2.getData(8, this.target);
            SudokuGame2.copyAx(part, t);
            int labelIdx = 4;
            int suffixIdx = 6;
            int hintIdx = 9;
            // One empty cell, or none, picks data 4, 6 and 9. More than one picks data 5, 7 and
            // 10, so 3 empty cells use 5, 7 and 10.
            if (unsolved > 1) {
                labelIdx = 5;
                suffixIdx = 7;
                hintIdx = 10;
            }
            part = (CharBuffer)SudokuGame2.getData(labelIdx, this.target);
            SudokuGame2.copyAx(part, text);
            CharBuffer number = new CharBuffer(unsolved);
            SudokuGame2.appendShorts(number.digits, text);
            part = (CharBuffer)SudokuGame2.getData(suffixIdx, this.target);
            SudokuGame2.appendShorts(part.digits, text);
            SudokuGame2.initSequence(text, countLabel);
            part = (CharBuffer)SudokuGame2.getData(hintIdx, this.target);
            SudokuGame2.appendShorts(part.digits, t);
            SudokuGame2.initSequence(t, hintLabel);
            // When confirmed is set, 1000 is added to the score pool each time this kind refreshes
            // its text.
            if (game.confirmed) {
                SudokuGame2.addScore(1000, SudokuGame2.getScorePool());
            }
        } else if (this.kind == 28) {
            // downButton's minValue becomes the command that tryDispatch sends for it: 3 when the
            // current record's kind is 1, and 4 otherwise.
            if (game.currentRecord.kind == 1) {
                this.downButton.minValue = 3;
            } else {
                this.downButton.minValue = 4;
            }
        }
    }

    /**
     * Choices 6 and 25 act on downButton, and 5 and 24 on upButton, but only while that toggle is
     * already on. allScope inverts the flag passed to setToggle.
     */
    public void handleChoice(int i, boolean allScope) {
        switch (i) {
            case 6: 
            case 25: {
                if (!this.downButton.on) break;
                SudokuGame2.setToggle(!allScope, this.downButton);
                break;
            }
            case 5: 
            case 24: {
                if (!this.upButton.on) break;
                // upImage is null until load has run, and the up toggle is skipped while its image
                // is hidden.
                if (this.upImage == null) break;
                if (!this.upImage.visible) break;
                SudokuGame2.setToggle(!allScope, this.upButton);
                break;
            }
            case 18: {
                if (this.kind != 19) break;
                boolean view = !SudokuGame2.isIdle((SudokuGame2)SudokuGame2.cache.screen);
                if (!view) break;
                SudokuGame2.sendCommand(56, this);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Runs on every tick. initialize runs once the requested page has loaded, and a non-null menu
     * stops it from running again until release clears menu.
     */
    public void onTick(int time, int delta) {
        if (this.menu == null && SudokuGame2.isLoaded(this.target)) {
            this.initialize();
        }
    }
}
