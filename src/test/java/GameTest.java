/*
 * Drives the game through Phone the way a player would: menu choices, held keys and the game's own
 * 50 ms clock. It reads and writes GameplayCanvas's private fields by reflection to check states,
 * levels, sprites and saved progress. Some tests cancel the clock's Timer and call runFrame
 * themselves, so frame counts and state changes can be checked exactly. The states seen here are 3
 * waiting for start and 4 a running round. The round ends go through 5, 6, 7, 8, 9, 10 and 11 as
 * each test shows.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Timer;

import org.junit.After;
import org.junit.Test;

public class GameTest {

    /**
     * Anything thrown on the emulator's event or timer threads fails the test here, even when
     * every assertion passed.
     */
    @After
    public void nothingThrown() {
        assertTrue("uncaught: " + Phone.uncaught, Phone.uncaught.isEmpty());
    }

    private static Object get(Object target, String name) {
        return Phone.get(target, name);
    }

    /**
     * The state field is a byte, so the boxed Byte is unboxed to an int for comparison.
     */
    private static int state(GameplayCanvas game) {
        return (Byte) get(game, "state");
    }

    /**
     * A negative index reads a single Sprite field such as "ball"; any other index reads one
     * element of a Sprite array field, e.g. sprite(game, "paddles", 2).
     */
    private static Sprite sprite(GameplayCanvas game, String name, int index) {
        return index < 0 ? (Sprite) get(game, name) : ((Sprite[]) get(game, name))[index];
    }

    /**
     * The table is the field "levels" (the current world's levels) or "worlds".
     */
    private static LevelData level(GameplayCanvas game, String table, int index) {
        return ((LevelData[]) get(game, table))[index];
    }

    /** Main menu > Play > a world, up to "press start". */
    private static GameplayCanvas play(Phone phone, String world) {
        phone.choose(Dictionary.MAIN_MENU, "Play");
        return enter(phone, world);
    }

    private static GameplayCanvas enter(Phone phone, String world) {
        phone.choose(Dictionary.LEVEL_SELECT, world);
        // The gameplay field is set only after the menu choice has been handled, so it is waited
        // for before its state is read.
        Phone.waitFor("the game screen", () -> get(phone.midlet, "gameplay") != null);
        GameplayCanvas game = (GameplayCanvas) get(phone.midlet, "gameplay");
        Phone.waitFor("press start", () -> state(game) == 3 && phone.current() == game.canvas);
        return game;
    }

    /** Stops the game's clock; the test then runs the frames itself. */
    private static void stopClock(GameplayCanvas game) {
        ((Timer) get(game, "timer")).cancel();
        // Cancelling a Timer does not stop a tick already running, so the sleep lets it finish
        // before the test runs frames on its own thread.
        Phone.sleep(100);
    }

    /** World 1 with its clock stopped, the first round started. */
    private static GameplayCanvas roundWithClockStopped(Phone phone) {
        GameplayCanvas game = play(phone, "World 1");
        stopClock(game);
        // Pressing 5 in state 3 starts the round, which the tests then find in state 4.
        press(phone, game, '5');
        return game;
    }

    /** With the clock stopped: a key held over one frame. */
    private static void press(Phone phone, GameplayCanvas game, int key) {
        phone.display().keyPressed(key);
        phone.settle();
        // The single frame runs while the key is still held, so the game sees exactly one frame of
        // it.
        frames(game, 1);
        phone.display().keyReleased(key);
        phone.settle();
    }

    private static void frames(GameplayCanvas game, int count) {
        // Frames run here on the test thread, so the clock must be stopped first or two threads
        // would run them.
        for (int i = 0; i < count; i++) GameplayCanvas.runFrame(game);
    }

    /** Puts the ball where the target sprite is, until the condition holds. */
    private static void steer(GameplayCanvas game, Sprite target, java.util.function.BooleanSupplier until) {
        Sprite ball = sprite(game, "ball", -1);
        Phone.waitFor("the ball to reach its target", () -> {
            // The clock keeps moving the ball between polls, so it is put back on the target at
            // every poll until the condition holds.
            ball.x = ball.pointX = target.x;
            ball.y = ball.pointY = target.y;
            return until.getAsBoolean();
        });
    }

    private static int emptyPlace(GameplayCanvas game) {
        // Only the first blobCount places belong to the level; layer 15 marks a place that is
        // empty.
        for (int i = 0; i < level(game, "levels", 0).blobCount; i++)
            if (sprite(game, "blobs", i).layer == 15) return i;
        throw new AssertionError("no empty place");
    }

    @Test
    public void playStartsARoundMovesCatchesAndDropsABall() {
        Phone phone = Phone.startToMainMenu();
        phone.choose(Dictionary.MAIN_MENU, "Play");
        phone.waitForMenu(Dictionary.LEVEL_SELECT);
        // On a first start only the first two worlds are open.
        assertEquals(Arrays.asList("World 1", "World 2", "Back"), phone.items());
        GameplayCanvas game = enter(phone, "World 1");
        assertEquals(12, level(game, "levels", 0).blobCount);

        phone.press('5');
        assertEquals(4, state(game));
        // The score field counts the round's time down from 90; once it is below 90 and timerText
        // shows it as formatted, the clock is running.
        Phone.waitFor("the countdown", () -> (Integer) get(game, "score") < 90
                && get(game, "timerText").toString().equals(Utils.formatTime((Integer) get(game, "score"))));

        Sprite ball = sprite(game, "ball", -1);
        int x = ball.x;
        phone.display().keyPressed('6');
        // More than 10 pixels shows the ball kept moving over several frames, not just one.
        Phone.waitFor("the ball to move right", () -> ball.x > x + 10);
        phone.display().keyReleased('6');

        // A paddle on layer 11 is the one that served a ball.
        Phone.waitFor("a served ball", () -> sprite(game, "paddles", 0).layer == 11 || sprite(game, "paddles", 1).layer == 11);
        Sprite served = sprite(game, "paddles", sprite(game, "paddles", 0).layer == 11 ? 0 : 1);
        int colour = served.state;
        steer(game, served, () -> ball.layer == 16);
        // Catching it gives the carried paddle, index 2, the served ball's colour.
        assertEquals(colour, sprite(game, "paddles", 2).state);

        Sprite place = sprite(game, "blobs", emptyPlace(game));
        // The carried paddle follows the ball, so steering stops once it sits on the empty place.
        steer(game, place, () -> sprite(game, "paddles", 2).x == place.x && sprite(game, "paddles", 2).y == place.y);
        phone.press('5');
        Phone.waitFor("the drop", () -> place.layer == 16);
        assertEquals(colour, place.state);
        assertEquals(11, ball.layer);
        // The drop fills the place with the carried colour, returns the ball to layer 11 and
        // counts one deflection.
        assertEquals(1, level(game, "levels", 0).deflections);
    }

    @Test
    public void pauseShowsTheLevelPickerResumeGoesOnMainMenuKeepsProgress() {
        Phone phone = Phone.startToMainMenu();
        GameplayCanvas game = play(phone, "World 2");
        phone.press('5');
        assertEquals(4, state(game));

        // The right soft key pauses the round and opens the level picker at slot 0.
        phone.key(-7);
        assertTrue(phone.midlet.menuIdle);
        assertEquals(0, get(game, "selectedSlot"));
        phone.press('6');
        // Key 6 moves the picker to the next slot, and the next press brings it back to 0.
        assertEquals("the stats of level 1", 1, get(game, "selectedSlot"));
        phone.press('6');
        assertEquals(0, get(game, "selectedSlot"));
        // The right soft key again closes the picker and the round goes on in state 4.
        phone.key(-7);
        assertFalse(phone.midlet.menuIdle);
        assertEquals(4, state(game));

        for (int level = 0; level < 3; level++) {
            Sprite[] blobs = (Sprite[]) get(game, "blobs");
            // Putting every place of the level on layer 16 makes the game see the level as
            // cleared.
            for (int i = 0; i < level(game, "levels", level).blobCount; i++) blobs[i].layer = 16;
            // The first two levels end in state 5; the world's last level ends in state 10 and the
            // next press opens the next world.
            int rest = level < 2 ? 5 : 10;
            Phone.waitFor("the level's end", () -> state(game) == rest);
            phone.press('5');
        }
        // Three levels of World 2 done, play is now in the third world, index 2.
        assertEquals("the third world", 2, get(game, "currentLevel"));
        int best = (Integer) get(game, "bestScore");
        assertTrue(best > 0);

        // The left soft key leaves to the main menu and stores the best score and world in the
        // MIDlet.
        phone.key(-6);
        phone.waitForMenu(Dictionary.MAIN_MENU);
        assertEquals(best, phone.midlet.points);
        assertEquals(2, phone.midlet.level);
        phone.choose(Dictionary.MAIN_MENU, "Play");
        phone.waitForMenu(Dictionary.LEVEL_SELECT);
        // The saved world opens World 3 in the level menu.
        assertEquals(Arrays.asList("World 1", "World 2", "World 3", "Back"), phone.items());
        phone.key(-6);
        phone.choose(Dictionary.MAIN_MENU, "Online");
        phone.waitForMenu(Dictionary.ONLINE);
        // The Online menu's title shows the saved points grouped by Utils.formatGrouped.
        assertEquals("Online: " + Utils.formatGrouped(best), phone.title());
    }

    @Test
    public void theDemoEndsARoundAfterFiveMinutesOfPlay() {
        Phone phone = Phone.startToMainMenu();
        GameplayCanvas game = play(phone, "World 1");
        phone.press('5');
        // For World 1 bonusPool is 90, so the clock is set to 90 - 300 = -210, which ends the demo
        // round.
        Phone.set(game, "score", level(game, "levels", 0).bonusPool - 300);
        assertEquals("Demo time is over. Register to play on!", phone.alert());
        assertTrue((Boolean) get(game, "demoMode"));
        phone.dismissAlert();
        // After the alert the game waits in state 9 on its canvas; pressing 5 plays on with
        // demoMode off from slot 0.
        Phone.waitFor("demo restart", () -> state(game) == 9 && phone.current() == game.canvas);
        phone.press('5');
        assertEquals(4, state(game));
        assertFalse((Boolean) get(game, "demoMode"));
        assertEquals(0, get(game, "currentSlot"));
    }

    @Test
    public void aKeyReleaseBeforeTheGameIsBuiltIsIgnored() {
        Phone phone = Phone.startToMainMenu();
        // The canvas is built directly, so the clock never moved it past state 1 and startGame
        // never ran.
        GameplayCanvas game = new GameplayCanvas(phone.midlet, (Dictionary) get(phone.midlet, "strings"), phone.menu().canvas);
        // A key release before the game is built must not throw; the After check would catch it
        // from any thread.
        game.keyReleased('5');
        game.release();
    }

    @Test
    public void levelFileGivesLevelsAndWorlds() {
        Phone phone = Phone.startToMainMenu();
        GameplayCanvas game = play(phone, "World 1");
        stopClock(game);
        // Each world has 3 levels, and the level file holds 5 worlds.
        assertEquals(3, get(game, "levelCount"));
        assertEquals(5, get(game, "worldCount"));
        LevelData first = level(game, "levels", 0);
        assertEquals(1, first.id);
        assertEquals(1, first.layout);
        assertArrayEquals(new int[] {1, 1, 1}, first.lifeTypes);
        assertEquals(6, first.rows);
        assertEquals(2, first.bonusInterval);
        assertEquals(2, first.pointsPerHit);
        assertEquals(3, first.speedBonus);
        assertArrayEquals(new int[] {172, 10, 146, 150}, first.areaWidths);
        assertArrayEquals(new int[] {144, 10, 90, 60}, first.areaHeights);
        assertEquals(19, level(game, "levels", 2).blobCount);
        LevelData third = level(game, "worlds", 2);
        assertEquals(3, third.id);
        assertEquals(4, third.difficulty);
        assertEquals(4, third.delay);
        assertEquals(3, third.rows);
        assertEquals(80, third.bonusPool);
        assertTrue(third.cleared);
        assertFalse(level(game, "worlds", 0).cleared);
        assertEquals(2, third.pointsPerHit);
        assertEquals(4, third.speedBonus);

        // The first world's figures go into the level: delay less two, (2*12)^2/3*3/(90/10).
        assertEquals(3, first.delay);
        assertEquals(90, first.bonusPool);
        assertEquals(64, first.scoreMultiplier);
        assertEquals(6, sprite(game, "ball", -1).topSpeed);
        Sprite[] blobs = (Sprite[]) get(game, "blobs");
        // The first row holds places 0 to 5.
        assertEquals("six to a row", blobs[0].y, blobs[5].y);
        // Place 6 starts the next row 14 pixels higher, in the first column.
        assertEquals(blobs[0].y - 14, blobs[6].y);
        assertEquals(blobs[0].x, blobs[6].x);
        // Place 11, the last of 12, starts empty.
        assertEquals(15, blobs[11].layer);
        assertEquals("places past the level's count stay idle", 10, blobs[12].layer);
    }

    @Test
    public void roundsEndInRetryNextLevelNextWorldOrTheGamesEnd() {
        Phone phone = Phone.startToMainMenu();
        GameplayCanvas game = roundWithClockStopped(phone);
        assertEquals(4, state(game));

        Phone.set(game, "score", 1);
        Phone.call(game, "countdownTick");
        // With the clock at 1, the first tick shows 0 and the round still runs.
        assertEquals("0 stays on the clock for a second", 4, state(game));
        Phone.call(game, "countdownTick");
        // The second tick ends the round in state 7.
        assertEquals("time up", 7, state(game));
        frames(game, 19);
        assertEquals(7, state(game));
        frames(game, 1);
        // State 7 lasts exactly 20 frames, then the game waits for a retry in state 9.
        assertEquals("retry", 9, state(game));
        press(phone, game, '5');
        assertEquals(4, state(game));
        // A retry restarts the round with the clock back at 90.
        assertEquals(90, get(game, "score"));

        Sprite[] blobs = (Sprite[]) get(game, "blobs");
        for (int slot = 0; slot < 3; slot++) {
            for (int i = 0; i < level(game, "levels", slot).blobCount; i++) blobs[i].layer = 16;
            frames(game, 1);
            // The frame after the last place is filled shows state 6, or 8 for the world's last
            // level.
            assertEquals(slot < 2 ? 6 : 8, state(game));
            frames(game, 20);
            // Twenty frames later the game waits in state 5 for the next level, or 10 for the next
            // world, and the level is marked cleared.
            assertEquals(slot < 2 ? 5 : 10, state(game));
            assertTrue(level(game, "levels", slot).cleared);
            press(phone, game, '5');
            assertEquals(4, state(game));
        }
        // After the third level, play moves on to World 2, slot 0.
        assertEquals(1, get(game, "currentLevel"));
        assertEquals(0, get(game, "currentSlot"));

        // Index 4 is the last of the five worlds and slot 2 its last level, so clearing it ends
        // the game.
        Phone.set(game, "currentLevel", 4);
        Phone.set(game, "currentSlot", 2);
        for (int i = 0; i < level(game, "levels", 2).blobCount; i++) blobs[i].layer = 16;
        // The 21 frames are one that sees the cleared level and 20 more before state 11.
        frames(game, 21);
        assertEquals(11, state(game));
        assertTrue(game.gameWon);
        assertEquals("Well done! Every world is done!", phone.alert());
    }

    @Test
    public void droppedColoursSwapMatchAndGoToTheBin() {
        Phone phone = Phone.startToMainMenu();
        GameplayCanvas game = roundWithClockStopped(phone);
        Sprite ball = sprite(game, "ball", -1);
        Sprite carried = sprite(game, "paddles", 2);
        Sprite[] blobs = (Sprite[]) get(game, "blobs");
        LevelData level = level(game, "levels", 0);

        // Place 0 already holds colour 1.
        blobs[0].layer = 16;
        blobs[0].setState(1);
        carry(ball, carried, blobs[0], 2);
        Phone.call(game, "checkCatch");
        // Dropping colour 2 onto it swaps the two colours; the ball stays carried on layer 16, and
        // the drop counts as one catch.
        assertEquals("a drop on a placed ball swaps the colours", 2, blobs[0].state);
        assertEquals(1, carried.state);
        assertEquals(16, ball.layer);
        assertEquals(1, level.catches);

        carry(ball, carried, blobs[1], 2);
        Phone.call(game, "checkCatch");
        // Colour 2 dropped on place 1, next to place 0 which now holds colour 2, empties both
        // places.
        assertEquals("next to its colour both go", 15, blobs[0].layer);
        assertEquals(15, blobs[1].layer);
        assertEquals(2, level.total);
        // The matched pair adds 2 to total and returns the ball to layer 11.
        assertEquals(11, ball.layer);

        carry(ball, carried, blobs[7], 3);
        Phone.call(game, "checkCatch");
        // Colour 3 on place 7 has no neighbour of its colour, so it stays placed and total is
        // unchanged.
        assertEquals("no neighbour of its colour: it stays", 16, blobs[7].layer);
        assertEquals(2, level.total);

        carry(ball, carried, sprite(game, "bin", -1), 1);
        Phone.call(game, "checkCatch");
        // A drop on the bin counts a miss, returns the ball and hides the carried paddle on layer
        // 10.
        assertEquals(1, level.misses);
        assertEquals(11, ball.layer);
        assertEquals(10, carried.layer);
    }

    private static void carry(Sprite ball, Sprite carried, Sprite over, int colour) {
        // checkCatch reads only these layers, the colour and the carried paddle's position, so
        // setting them stands for a caught ball over the target.
        ball.layer = 16;
        carried.layer = 16;
        carried.setState(colour);
        carried.x = over.x;
        carried.y = over.y;
    }

    @Test
    public void progressIsKeptOnlyWhenHigher() {
        Phone phone = Phone.startToMainMenu();
        GameplayCanvas game = play(phone, "World 2");
        stopClock(game);
        phone.midlet.points = 5000;
        phone.midlet.level = 3;
        Phone.set(game, "bestScore", 4000);
        Phone.call(game, "saveProgress");
        assertEquals(5000, phone.midlet.points);
        assertEquals(3, phone.midlet.level);

        Phone.set(game, "bestScore", 6000);
        Phone.set(game, "currentLevel", 4);
        Phone.call(game, "saveProgress");
        assertEquals(6000, phone.midlet.points);
        assertEquals(4, phone.midlet.level);
    }
}
