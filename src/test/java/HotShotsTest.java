/*
 * Plays the game in MicroEmulator's headless host and checks its rules by reading and writing
 * HSCanvas's private fields through reflection. startEmulator() boots the MIDlet once, and
 * restart() pauses and starts it again before each test, so every test begins with a new game and
 * a new loop thread. Tests advance the game one frame at a time with step(), and feed keys with
 * press() and release() through the emulator's display. The static canvas and loop are shared by
 * all helpers, and loop must be looked up again after each restart because pause() waits for the
 * old thread to end.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator as the host does and plays it through HSCanvas's own loop. The
 * loop's frame delay is set to an hour, so it runs one update whenever the test interrupts its sleep.
 */
public class HotShotsTest {
   /**
    * The one HSCanvas the emulator shows; HotShotsMIDlet makes it only on its first start, so it
    * stays the same object across restarts.
    */
   private static HSCanvas canvas;
   /**
    * The thread running HSCanvas.run(); awaitLoop() replaces it after every restart.
    */
   private static Thread loop;

   @BeforeClass
   public static void startEmulator() throws Exception {
      // The "system" app class loader lets the emulator load HotShotsMIDlet from the test's
      // classpath.
      Headless.main(new String[] { "--appclassloader", "system", "HotShotsMIDlet" });
      // Polls for up to five seconds until the MIDlet has made its canvas current.
      await(() -> display().getCurrent() instanceof HSCanvas);
      canvas = (HSCanvas) display().getCurrent();
      set("frameDelay", 3600000L);
      loop = await(HotShotsTest::loopThread);
   }

   @Before
   public void restart() throws Exception {
      // Order matters: pause() must see the old loop end before startApp() begins a new one, or
      // loopThread() could return the old thread.
      pause();
      access().startApp();
      awaitLoop();
   }

   @Test
   public void startShowsAFreshGame() throws Exception {
      pause();
      synchronized (canvas) {       // the new loop waits in getKeyStates() until this block ends
         // Runs inside the lock, so the assertions below see the new game before its loop can run
         // a first update.
         access().startApp();
         assertSame(canvas, display().getCurrent());
         // 45 is the starting energy, the same cap the barrel test checks.
         assertEquals(45, number("energy"));
         assertEquals(0, number("piratesSaved"));
         assertTrue(ship().isVisible());
         LayerManager layers = get("layers");
         for (int i = 0; i < layers.getSize(); i++) {
            if (layers.getLayerAt(i) instanceof Sprite) {
               // Pixel-level check that no sprite begins a game on the land layer; only Sprite
               // layers are tested.
               assertFalse(((Sprite) layers.getLayerAt(i)).collidesWith(land(), true));
            }
         }
      }
      // Waits until the new loop sleeps, so the next test starts between frames.
      awaitLoop();
   }

   @Test
   public void arrowsSteerTheShipAndScrollTheView() throws Exception {
      calm();
      // Each row is key, ship dx, ship dy, expected frame; for example RIGHT moves ship and view 4
      // pixels right and shows frame 1.
      int[][] moves = { { Canvas.UP, 0, -4, 0 }, { Canvas.RIGHT, 4, 0, 1 },
                        { Canvas.DOWN, 0, 4, 2 }, { Canvas.LEFT, -4, 0, 3 } };
      for (int[] m : moves) {
         int x = ship().getX(), y = ship().getY(), xView = number("xView"), yView = number("yView");
         press(m[0]);
         step();
         release(m[0]);
         assertEquals(x + m[1], ship().getX());
         assertEquals(y + m[2], ship().getY());
         // The view moves by the same amount as the ship, keeping the ship at the same place on
         // screen.
         assertEquals(xView + m[1], number("xView"));
         assertEquals(yView + m[2], number("yView"));
         assertEquals(m[3], ship().getFrame());
      }
      ship().setPosition(96, 96);     // the sea's top-left corner: land above and to the left
      int yView = number("yView");
      press(Canvas.UP);
      step();
      release(Canvas.UP);
      // UP into land leaves the ship at y = 96 and the view unmoved.
      assertEquals(96, ship().getY());
      assertEquals(yView, number("yView"));
   }

   @Test
   public void spritesDriftAndStepBackFromLand() throws Exception {
      calm();
      DriftSprite pirate = sprites("pirateSprite")[0];
      Set<String> seen = new HashSet<String>();
      // The drift direction changes between frames, so this repeats until all three outcomes have
      // appeared.
      for (int i = 0; seen.size() < 3; i++) {    // held back (left or up), right and down
         // Fails after 60 frames instead of looping forever if an outcome never comes.
         assertTrue(i < 60);
         pirate.setPosition(96, 96);   // land is just above and to the left
         int frame = pirate.getFrame();
         step();
         // Offset from (96, 96) as "dx,dy"; "0,0" means a move left or up hit land and was undone.
         String move = (pirate.getX() - 96) + "," + (pirate.getY() - 96);
         assertTrue(move, move.equals("0,0") || move.equals("2,0") || move.equals("0,2"));
         // The drift animation has six frames and wraps, so frame 5 goes to 0.
         assertEquals((frame + 1) % 6, pirate.getFrame());
         seen.add(move);
      }
   }

   @Test
   public void touchingAPirateRescuesIt() throws Exception {
      calm();
      DriftSprite pirate = sprites("pirateSprite")[1];
      int saved = number("piratesSaved");
      // Centres the pirate on the ship so they collide in the next update.
      onShip(pirate);
      step();
      assertEquals(saved + 1, number("piratesSaved"));
      assertPlacedAgain(pirate);
   }

   @Test
   public void aBarrelGivesEnergyUpTo45() throws Exception {
      calm();
      DriftSprite[] barrels = sprites("barrelSprite");
      set("energy", 30);
      onShip(barrels[0]);
      step();
      // 30 + 5 = 35.
      assertEquals(35, number("energy"));
      assertPlacedAgain(barrels[0]);
      set("energy", 43);
      onShip(barrels[1]);
      step();
      // 43 + 5 = 48, capped at 45.
      assertEquals(45, number("energy"));
      assertPlacedAgain(barrels[1]);
   }

   @Test
   public void aMineTakes10EnergyAndMoves() throws Exception {
      calm();
      DriftSprite mine = sprites("mineSprite")[2];
      set("energy", 45);
      onShip(mine);
      step();
      // 45 - 10 = 35.
      assertEquals(35, number("energy"));
      assertPlacedAgain(mine);
   }

   @Test
   public void aSquidTakes5EnergyEveryFrameAndStays() throws Exception {
      calm();
      DriftSprite squid = sprites("squidSprite")[4];
      set("energy", 45);
      onShip(squid);
      for (int frames = 1; frames <= 2; frames++) {
         step();
         // Frame 1 gives 40, frame 2 gives 35.
         assertEquals(45 - 5 * frames, number("energy"));
         // The squid is not placed again, so after n frames it is at most 3n pixels from where it
         // was put.
         assertTrue(offShip(squid) <= 3 * frames);   // no further than its own drift
      }
   }

   @Test
   public void noEnergyEndsTheGame() throws Exception {
      calm();
      set("energy", 5);
      onShip(sprites("mineSprite")[0]);
      step();
      // 5 - 10 = -5: energy is not clamped at zero.
      assertEquals(-5, number("energy"));
      assertFalse(ship().isVisible());
      int x = ship().getX();
      press(Canvas.LEFT);
      step();
      release(Canvas.LEFT);
      // With the game over, arrow keys no longer move the hidden ship.
      assertEquals(x, ship().getX());
   }

   @Test
   public void fireAfterGameOverStartsANewGame() throws Exception {
      calm();
      set("energy", 0);
      set("piratesSaved", 3);
      step();
      // Energy of exactly 0 already ends the game.
      assertTrue((Boolean) get("gameOver"));
      press(Canvas.FIRE);
      step();
      release(Canvas.FIRE);
      assertFalse((Boolean) get("gameOver"));
      assertEquals(45, number("energy"));
      assertEquals(0, number("piratesSaved"));
      assertTrue(ship().isVisible());
      // The view centres the 43-by-45 ship; on a 176-pixel-wide screen xView is the ship's x minus
      // (176 - 43) / 2 = 66.
      assertEquals(ship().getX() - (canvas.getWidth() - 43) / 2, number("xView"));
      assertEquals(ship().getY() - (canvas.getHeight() - 45) / 2, number("yView"));
   }

   @Test
   public void waterTilesTurnEveryFourthUpdate() throws Exception {
      TiledLayer water = get("waterLayer");
      for (int i = 0; i < 12; i++) {
         // Animated tiles -1 and -2 cycle the two water animations in opposite directions.
         int up = water.getAnimatedTile(-1), down = water.getAnimatedTile(-2);
         // waterDelay at 3 means this update turns the tiles.
         boolean turn = number("waterDelay") == 3;
         step();
         assertEquals(turn ? up % 3 + 1 : up, water.getAnimatedTile(-1));          // 1, 2, 3, 1
         // (down + 1) % 3 + 1 maps 3 to 2, 2 to 1 and 1 to 3.
         assertEquals(turn ? (down + 1) % 3 + 1 : down, water.getAnimatedTile(-2)); // 3, 2, 1, 3
      }
   }

   @Test
   public void pauseEndsTheLoopAndStartRunsANewGame() throws Exception {
      set("energy", 0);
      step();
      pause();                      // asserts that the loop thread has ended
      access().startApp();
      awaitLoop();
      assertFalse((Boolean) get("gameOver"));
      assertTrue(ship().isVisible());
      int waterDelay = number("waterDelay");
      step();
      // A changed waterDelay shows that the new loop is running updates.
      assertNotEquals(waterDelay, number("waterDelay"));
   }

   /** Puts the ship in open sea and every other sprite well off the map. */
   private static void calm() throws Exception {
      ship().setPosition(416, 120);
      for (String name : new String[] { "pirateSprite", "barrelSprite", "mineSprite", "squidSprite" }) {
         for (DriftSprite s : sprites(name)) {
            // Far enough off the map that nothing drifts back into reach during a test.
            s.setPosition(-1000, -1000);
         }
      }
   }

   private static void onShip(Sprite s) throws Exception {
      // Centres the sprite over the 43-by-45 ship; a sprite 15 pixels wide is placed (43 - 15) / 2
      // = 14 pixels in from the ship's left edge.
      s.setPosition(ship().getX() + (43 - s.getWidth()) / 2, ship().getY() + (45 - s.getHeight()) / 2);
   }

   /** How far a sprite is from where onShip() put it. */
   private static int offShip(Sprite s) throws Exception {
      // Manhattan distance, so a move of 2 right and 1 down counts as 3.
      return Math.abs(s.getX() - ship().getX() - (43 - s.getWidth()) / 2)
            + Math.abs(s.getY() - ship().getY() - (45 - s.getHeight()) / 2);
   }

   /** A sprite put on the ship was placed again: further than a drift away, clear of land. */
   private static void assertPlacedAgain(Sprite s) throws Exception {
      // More than 3 pixels means it was moved further than one frame's drift, which the squid test
      // bounds at 3.
      assertTrue(offShip(s) > 3);
      assertFalse(s.collidesWith(land(), true));
   }

   /** Lets the loop run one update and draw: wakes it, meets it in getKeyStates(), waits for its next sleep. */
   private static void step() throws Exception {
      // Holding the canvas lock makes the woken loop block at getKeyStates(), which proves the
      // interrupt reached it before the frame runs.
      synchronized (canvas) {
         loop.interrupt();
         // Without this wait the lock could be released before the loop wakes, and the frame would
         // run at an unknown time.
         await(() -> loop.getState() == Thread.State.BLOCKED);
      }
      // The frame is finished once the loop is back in its sleep.
      await(() -> sleeping(loop));
   }

   private static void press(int action) {
      // Maps the game action to this canvas's key code before sending it.
      display().keyPressed(canvas.getKeyCode(action));
   }

   private static void release(int action) {
      display().keyReleased(canvas.getKeyCode(action));
      canvas.getKeyStates();        // clears the latched press, as the next frame would
   }

   private static void pause() throws Exception {
      // pauseApp() calls canvas.stop(); the loop only notices that after leaving its hour-long
      // sleep.
      access().pauseApp();
      await(() -> {                 // wakes the loop from its sleep, so it sees the pause
         if (sleeping(loop)) {
            loop.interrupt();
         }
         // A short join lets await() keep polling until the thread ends or five seconds pass.
         loop.join(10);
         return !loop.isAlive();
      });
   }

   private static void awaitLoop() throws Exception {
      loop = await(HotShotsTest::loopThread);
      // Waits for the new loop's first sleep so that step() interrupts a sleep and not a frame.
      await(() -> sleeping(loop));
   }

   /** The live thread running HSCanvas.run(), or null. */
   private static Thread loopThread() {
      for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
         for (StackTraceElement s : e.getValue()) {
            // The isAlive() check skips a thread that has already ended, so await() keeps polling
            // until the new loop appears.
            if (s.getClassName().equals("HSCanvas") && s.getMethodName().equals("run") && e.getKey().isAlive()) {
               return e.getKey();
            }
         }
      }
      // null makes await() keep polling.
      return null;
   }

   /** Whether the loop is in its Thread.sleep() between frames. */
   private static boolean sleeping(Thread t) {
      for (StackTraceElement s : t.getStackTrace()) {
         if (!s.getClassName().equals("java.lang.Thread")) {
            // The first frame outside java.lang.Thread is sleep's caller; the loop is sleeping
            // only if that caller is HSCanvas and the thread is in a timed wait.
            return s.getClassName().equals("HSCanvas") && t.getState() == Thread.State.TIMED_WAITING;
         }
      }
      return false;
   }

   private static MIDletAccess access() { return MIDletBridge.getMIDletAccess(); }
   private static DisplayAccess display() { return access().getDisplayAccess(); }
   private static Sprite ship() throws Exception { return get("playerSprite"); }
   private static TiledLayer land() throws Exception { return get("landLayer"); }
   private static DriftSprite[] sprites(String name) throws Exception { return get(name); }

   private static <T> T await(Callable<T> c) throws Exception {
      long end = System.currentTimeMillis() + 5000;
      T v;
      // A null or FALSE result keeps polling; any other value ends the wait and is returned, so
      // await() also serves for lookups.
      while ((v = c.call()) == null || Boolean.FALSE.equals(v)) {
         assertTrue("timed out", System.currentTimeMillis() < end);
         // Sleeps 1 ms between polls so the loop thread can run.
         Thread.sleep(1);
      }
      return v;
   }

   private static int number(String name) throws Exception {
      // Unboxing fails if the field does not hold an Integer.
      return (Integer) get(name);
   }

   @SuppressWarnings("unchecked")
   private static <T> T get(String name) throws Exception {
      // Unchecked cast to the caller's type; a wrong type fails where the result is used.
      return (T) field(name).get(canvas);
   }

   private static void set(String name, Object value) throws Exception {
      field(name).set(canvas, value);
   }

   private static Field field(String name) throws Exception {
      // Finds only fields declared in HSCanvas itself, not those of its superclasses.
      Field f = HSCanvas.class.getDeclaredField(name);
      // Needed to read and write the canvas's private fields.
      f.setAccessible(true);
      return f;
   }
}
