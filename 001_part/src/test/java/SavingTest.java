import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import harness.Phone;

/** Saving and resuming, the options, the statistics, sound and vibration. */
public class SavingTest {

    /** Solves the puzzle on the board: the last free cell typed after the others are filled. */
    private static void solve(Game game) {
        // The last free cell is typed on its own, so the puzzle ends on that key.
        int last = game.fillAllButLast();
        // '0' plus the digit gives the digit's key, 1 to 9.
        game.keys("" + (char) ('0' + game.solution()[last]));
        game.waitForScreen(27);
    }

    @Test
    public void anUnfinishedGameIsContinuedAfterARestartWithItsGridMarksStarsAndTime() throws Exception {
        Game game = Game.start("").home();
        game.newGame(1);
        game.waitForPlay();
        int cell = game.first(true);
        game.moveTo(cell);
        // solution % 9 + 1 is never the solution digit, so this enters a wrong digit.
        game.keys("" + (char) ('0' + game.solution()[cell] % 9 + 1));
        game.waitForPlay();
        int marked = game.first(true);
        game.moveTo(marked);
        game.keys("*35*");
        int[] values = game.values().clone();
        int stars = (Integer) Game.field(game.record(), "mode");
        // Lets the clock run so that the saved time is above zero.
        game.frames(40);
        int time = (Integer) Game.field(game.root(), "playMillis");
        assertTrue(time > 0);
        game.phone.restart();
        game.home();
        game.choose(1);
        game.waitForScreen(20);
        assertEquals(java.util.Arrays.toString(values), java.util.Arrays.toString(game.values()));
        assertEquals(stars, Game.field(game.record(), "mode"));
        // At least the saved time, since the clock keeps running after the resume.
        assertTrue((Integer) Game.field(game.root(), "playMillis") >= time);
    }

    @Test
    public void optionsSurviveARestartAndChangeTheBoardTheColoursAndTheTexts() throws Exception {
        Game game = Game.start("").home();
        game.newGame(0);
        game.waitForPlay();
        game.hold('0', 3300);
        game.keys("629787");
        game.press(Game.SOFT_RIGHT);
        game.waitForScreen(17);
        game.choose(3);
        game.waitForScreen(22);
        game.press(Game.RIGHT);
        game.press(Game.DOWN);
        game.press(Game.RIGHT);
        game.press(Game.RIGHT);
        game.press(Game.DOWN);
        game.press(Game.RIGHT);
        game.press(Game.RIGHT);
        for (int i = 0; i < 6; i++) {
            game.press(Game.DOWN);
        }
        game.press(Game.RIGHT);
        game.press(Game.SOFT_RIGHT);
        game.waitForScreen(17);
        game.phone.restart();
        game.home();
        Object root = game.root();
        assertEquals(false, Game.field(root, "checkMode"));
        assertEquals(2, Game.field(root, "depth"));
        assertEquals(2, Game.field(root, "skinIndex"));
        assertEquals((short) 16, Game.field(root, "mode2"));
        game.choose(1);
        game.waitForScreen(20);
        Object board = Game.field(game.board(), "gameState");
        Object style = game.call("SudokuGame2", "getData", 1, game.call("SudokuGame2", "getPage", (byte) 16, false, root));
        // Must be the very object the options page gives, not an equal one.
        assertSame("the cells of the third style", style, Game.field(board, "cursorLink"));
        // Cell 40 is column 4 and row 4 on a 25-pixel pitch: x = 4 + 2 + 100 + 1 + 12 = 119, and y
        // = 34 + 2 + 100 + 1 + 2 = 139.
        int x = 4 + 2 + 40 % 9 * 25 + 1 + 12;
        int y = 34 + 2 + 40 / 9 * 25 + 1 + 2;
        int pixel = game.phone.screen().getRGB(x, y) & 0xFFFFFF;
        // Any of the four colours passes.
        assertTrue("the red skin's colours: " + Integer.toHexString(pixel), pixel == 0xFCF5F5 || pixel == 0xF0D6D8
                || pixel == 0xFFE58A || pixel == 0xFFCA28);
        // Force-Locale de also yields 16 in mode2, so the board's text is German.
        assertEquals("Leicht", Game.text(Game.field(game.board(), "messageSprite")));
    }

    @Test
    public void theColoursAboveTheRankCannotBeChosen() throws Exception {
        Game game = Game.start("").home();
        game.choose(3);
        game.waitForScreen(22);
        game.press(Game.DOWN);
        game.press(Game.DOWN);
        game.press(Game.RIGHT);
        game.press(Game.LEFT);
        game.press(Game.SOFT_RIGHT);
        game.waitForScreen(17);
        // The skin stays 0, because the move right does not select a colour above the rank.
        assertEquals(0, Game.field(game.root(), "skinIndex"));
    }

    @Test
    public void statisticsCountThePuzzlesSolvedTheirPointsAndTimeAndAreReset() throws Exception {
        Game game = Game.start("").home();
        game.newGame(0);
        game.waitForPlay();
        game.frames(20);
        solve(game);
        game.press(Game.SOFT_LEFT);
        game.waitForScreen(17);
        game.choose(4);
        game.waitForScreen(19);
        Object page = Game.field(game.top(), "target");
        assertEquals("1", Game.text(game.call("SudokuGame2", "getData", 4, page)));
        assertEquals("" + Game.field(game.root(), "points"), Game.text(game.call("SudokuGame2", "getData", 5, page)));
        assertEquals("Beginner", Game.text(game.call("SudokuGame2", "getData", 6, page)));
        // A short play shows zero days and zero hours.
        assertTrue(Game.text(game.call("SudokuGame2", "getData", 7, page)).startsWith("00d 00h 0"));
        game.keys("#");
        game.waitForScreen(21);
        game.choose(0);
        game.waitForScreen(19);
        page = Game.field(game.top(), "target");
        assertEquals("0", Game.text(game.call("SudokuGame2", "getData", 4, page)));
        assertTrue((Boolean) game.call("SudokuGame2", "isIdle", game.root()));
        // The reset item is hidden once nothing is counted.
        assertFalse("no reset offered when empty", (Boolean) Game.field(game.call("SudokuGame2", "getData", 19, page), "visible"));
    }

    @Test
    public void cuesPlayThePhoneVibratesOnAMistakeAndAPauseStopsTheSound() throws Exception {
        Game game = Game.start("").home();
        game.newGame(0);
        game.waitForPlay();
        Object root = game.root();
        Object channel = ((Object[]) game.statics("SudokuGame2", "cache", "settings", "entries"))[0];
        int cell = game.first(true);
        game.moveTo(cell);
        game.keys("" + (char) ('0' + game.solution()[cell]));
        // A correct entry plays the accept cue on the first channel.
        assertSame(Game.field(root, "acceptCue"), Game.field(channel, "profile"));
        game.moveTo(game.first(true));
        game.keys("" + (char) ('0' + game.solution()[game.cursor()] % 9 + 1));
        // Only the wrong entry vibrates, once, for 1000 ms.
        assertEquals(java.util.Arrays.asList(1000), Phone.vibrations);
        game.waitForPlay();
        game.phone.pause();
        Object settings = game.statics("SudokuGame2", "cache", "settings");
        // The pause reaches the sound settings asynchronously, so the flag is polled.
        Phone.waitFor("the pause", () -> !(Boolean) Game.field(settings, "active"));
        game.phone.resume();
        Phone.waitFor("the resume", () -> (Boolean) Game.field(settings, "active"));
        Game.set(root, "compactMode", false);
        game.moveTo(game.first(true));
        game.keys("" + (char) ('0' + game.solution()[game.cursor()]));
        assertSame("no cue with the sound off", Game.field(root, "acceptCue"), Game.field(channel, "profile"));
        game.keys("#");
        assertSame(Game.field(root, "acceptCue"), Game.field(channel, "profile"));
    }

    @Test
    public void aDamagedRecordIsIgnored() throws Exception {
        Game game = Game.start("Force-Locale: de\n").home();
        game.phone.restart();
        game.home();
        assertEquals((short) 16, Game.field(game.root(), "mode2"));
        game.phone.stop();
        // The record is edited while the game is stopped.
        RecordStore rs = RecordStore.openRecordStore("sdk.cfg", false);
        byte[] data = rs.getRecord(1);
        // Flipping one bit of byte 6 damages the record. The language must then come back as 0,
        // not the saved 16.
        data[6] ^= 1;
        rs.setRecord(1, data, 0, data.length);
        rs.closeRecordStore();
        game.phone.restart();
        Phone.waitFor("the start screen", () -> game.screen() == 36);
        assertEquals("the settings read again from the phone", (short) 0, Game.field(game.root(), "mode2"));
    }

    @Test
    public void playTimeRollsOverIntoDaysAndShowsAHundredDaysAndMoreAtLast() throws Exception {
        Game game = Game.start("").home();
        Object root = game.root();
        // 86,399,000 + 3,000 ms is one day of 86,400,000 ms plus 2,000 ms over.
        game.call("SudokuGame2", "addTime", 86400000 - 1000, root);
        game.call("SudokuGame2", "addTime", 3000, root);
        assertEquals(1, Game.field(root, "playDays"));
        assertEquals(2000, Game.field(root, "playMillis"));
        Game.set(root, "playDays", 99);
        // 99 days plus 2,000 ms plus 86,398,000 ms make exactly 100 days, which is shown as text.
        game.call("SudokuGame2", "addTime", 86400000 - 2000, root);
        game.choose(4);
        game.waitForScreen(19);
        assertEquals("100 days and more", Game.text(game.call("SudokuGame2", "getData", 7, Game.field(game.top(), "target"))));
    }
}
