import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * HSCanvas contains all of the code for our Hot Shots GameCanvas.  The larger
 * body of the code is in the start(), update() and draw() methods.  It
 * supports game sprites, map layers, and MIDI/Wave files.
 */
public class HSCanvas extends GameCanvas implements Runnable {
   /**
    * Used by placeSprite(); each DriftSprite keeps its own generator.
    */
   private Random rand;

   // These members control our application's operation
   private Display display;           // Assign a reference to the Display
   /**
    * Checked once per pass in run(), so after stop() sets it the thread may still finish one more
    * update and draw.
    */
   private boolean stopped;           // Whether the game is stopped
   private long frameDelay;           // The delay of time between frames

   // These members are used to specify our map and how it scrolls
   private LayerManager layers;       // The layer manager for all map layers
   /**
    * Top-left corner of the view window in map pixels. It moves by the same amount as the ship, so
    * the ship keeps its place on screen.
    */
   private int xView, yView;          // Where in the map we're viewing
   private TiledLayer waterLayer;     // All of the water map layer
   private TiledLayer landLayer;      // All of the land map layer
   private int waterDelay;            // Water animation delay
   /**
    * Current static tile shown by animated tiles -1 and -2; each entry stays within 1..3.
    */
   private int[] waterTile;           // Which tile our water animation is on

   // These members store our raw image data
   private Image infoBar;             // The image data behind our info bar

   // These are the members that make up our Sprite game world
   private Sprite playerSprite;          // The player sprite
   private DriftSprite[] pirateSprite;   // The pirate sprites
   private DriftSprite[] barrelSprite;   // The barrel sprites
   private DriftSprite[] mineSprite;     // The mine sprites
   private DriftSprite[] squidSprite;    // The squid sprites

   // These members store our Mobile Media API components
   private Player musicPlayer;        // Our Background Music Midi player
   private Player rescuePlayer;       // Our rescue effect Wave player
   private Player minePlayer;         // Our mine effect Wave player
   private Player gameoverPlayer;     // Our game over effect Wave player

   // Gameplay related members of the application
   private boolean gameOver;          // Whether or not the player lost
   /**
    * Also the meter width in pixels. It is capped at 45 but can fall below zero on the frame that
    * ends the game.
    */
   private int energy;                // Our player's energy
   private int piratesSaved;          // How many pirates the player's saved

   // This is the constructor.  It just makes a note of who's running for now
   public HSCanvas(Display d) {
      // Input is read only by polling getKeyStates(), so key event callbacks are not needed.
      super(true);                    // We want Key Suppression on, thanks
      display = d;                    // Note who's running
      rand = new Random();
      // The sleep comes on top of update and draw time, so the real rate is somewhat below 30
      // frames per second.
      frameDelay = 33;                // About a thirtieth of a second
      // Start values match the static tiles passed to createAnimatedTile() in start().
      waterTile = new int[] { 1, 3 };
      // These sizes must match the loop bounds of 2 and 5 used in start() and update().
      pirateSprite = new DriftSprite[2];
      barrelSprite = new DriftSprite[2];
      mineSprite = new DriftSprite[5];
      squidSprite = new DriftSprite[5];
   }

   // This method gets everything set up.
   public void start() {
      display.setCurrent(this);

      // These try/catches encapsulate a large number of lines, and if your
      // not catching the same exceptions in each, it makes sense to just
      // encapsulate everything at once
      try {
         infoBar = Image.createImage("/InfoBar.png");
         // 24 by 24 cells of 32 pixels gives a 768 by 768 pixel map. Both layers share this grid,
         // so land cells line up over water cells.
         waterLayer = new TiledLayer(24, 24, Image.createImage("/Water.png"),
                                     32, 32);
         landLayer = new TiledLayer(24, 24, Image.createImage("/Land.png"),
                                     32, 32);
      }
      catch (IOException e) {
         // We really can't do anything about it, so we just make a note
         System.err.println("Failed loading images!");
      }

      // Now that we have all of our tiles loaded, we need to animate all of
      // our wave tiles.
      waterLayer.createAnimatedTile(1);
      // Indexes are handed out as -1, then -2, in creation order. The water map and the
      // setAnimatedTile() calls rely on -1 starting on tile 1 and -2 on tile 3.
      waterLayer.createAnimatedTile(3);
      // A later start() makes a new layer, so the animation counts from those tiles again.
      waterTile = new int[] { 1, 3 };

      // But even though we have our animated tiles, we need to get them into
      // our map.  We're going to do that right here in an array of numbers...
      int[] waterMap = {
          0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,
          0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,
          0,  0, -1,  1, -1,  1,  1, -1, -2,  1, -1,  1,  1, -1,  1,  1, -1,  1,  1, -1,  1, -2,  0,  0,
          0,  0,  1,  1, -1,  1, -1,  1,  1, -1,  1,  1, -2,  1, -1,  1,  1, -2,  1,  1, -1,  1,  0,  0,
          0,  0, -2, -1,  1, -1,  1, -2,  1,  1, -2,  1,  1, -1,  1, -2,  1,  1, -2,  1,  1, -1,  0,  0,
          0,  0, -1,  1, -1,  1, -1,  1,  1, -1,  1,  1, -1,  1, -1,  1, -1, -1,  1,  1, -1,  1,  0,  0,
          0,  0,  1, -1,  1, -1,  1,  1, -1,  1,  1, -1,  1, -2,  1, -1,  1,  1, -1,  1,  1,  1,  0,  0,
          0,  0, -1,  1, -1,  1,  1, -1,  1,  1, -1,  1,  1, -1,  1,  1, -1,  1,  1, -1,  1, -1,  0,  0,
          0,  0,  1, -1, -2,  1,  1,  1, -1,  1,  1, -2, -1,  1,  1, -2,  1,  1, -2,  1, -1, -2,  0,  0,
          0,  0, -2,  1,  1,  1, -1, -2,  1, -1,  1, -1,  1,  1, -1,  1, -1,  1, -1,  1,  1,  1,  0,  0,
          0,  0,  1,  1,  1, -1,  1,  1, -1,  1,  1,  1, -2, -1,  1,  1,  1, -1,  1, -1,  1, -1,  0,  0,
          0,  0,  1, -1, -2,  1, -1, -2,  1, -2, -1,  1, -1,  1, -1, -1, -1,  1, -1,  1, -1,  1,  0,  0,
          0,  0, -2,  1,  1,  1,  1,  1,  1,  1, -1, -1,  1, -1,  1,  1,  1, -2,  1,  1, -2, -1,  0,  0,
          0,  0, -1,  1, -1, -1,  1, -1, -2, -1,  1,  1, -2,  1, -1,  1, -1,  1,  1, -1,  1,  1,  0,  0,
          0,  0,  1, -2,  1,  1, -1,  1,  1,  1, -1, -1,  1, -1,  1,  1,  1,  1, -1,  1,  1, -1,  0,  0,
          0,  0, -1,  1,  1, -2,  1, -2, -1,  1, -1,  1, -1,  1,  1, -1, -2,  1, -1,  1, -2,  1,  0,  0,
          0,  0, -2,  1, -1,  1, -1,  1,  1, -1,  1, -1,  1, -2, -1,  1,  1, -1,  1, -1,  1,  1,  0,  0,
          0,  0,  1,  1, -1,  1,  1, -1,  1,  1, -2,  1, -1,  1,  1,  1, -1,  1, -1,  1, -1, -1,  0,  0,
          0,  0,  1, -1,  1, -2,  1, -2, -1,  1,  1, -1,  1, -1,  1, -1,  1, -1, -2, -1,  1,  1,  0,  0,
          0,  0, -1,  1, -1,  1,  1, -1,  1, -2, -1,  1, -2, -1, -2,  1, -1, -2,  1, -1, -2,  1,  0,  0,
          0,  0,  1, -1,  1, -1,  1, -1,  1, -1,  1,  1, -1,  1, -1,  1, -1,  1, -1,  1,  1, -1,  0,  0,
          0,  0, -2, -1,  1,  1, -2,  1, -1,  1, -1, -2,  1, -2,  1, -1, -2,  1,  1, -2, -1,  1,  0,  0,
          0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,
          0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0
      };

      // Now, we need to actually load that array of numbers into the
      // TiledLayer.  We can take advantage of the way the array is sized to
      // our advantage; by knowing that the the map is actually sized to be
      // 24 cells wide, we can use the modulus operator to determine the X
      // and Y coordinate of each cell we're loading.  We can then call the
      // layer's setCell() method to update the map value at that point
      for (int i = 0; i < waterMap.length; i++) {
         // The map holds 24 x 24 = 576 entries, row by row; for example i = 50 gives column 2, row
         // 2. In the water map 0 is empty, 1 is a static tile, and -1 and -2 are the animated
         // tiles.
         int column = i % 24;
         int row = (i - column) / 24;
         waterLayer.setCell(column, row, waterMap[i]);
      }

      // Delay between water tile animation changes
      waterDelay = 0;

      // Now that we've loaded in our water map, we need to load in our
      // land map into the TiledLayer.  Again, we're just going to do it
      // right here in an array of numbers...
      int[] landMap = {
          1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,
          1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,
          1,  1, 32, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 26,  1,  1,
          1,  1, 31,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0, 27,  1,  1,
          1,  1, 31,  0,  0,  0,  0,  0,  0,  0,  6,  7,  0,  0,  0,  0,  0,  0,  6,  7,  0, 27,  1,  1,
          1,  1, 31,  0,  0,  0,  0,  0,  0,  0, 10, 12,  0,  0,  0,  0,  0,  6, 14, 12,  0, 27,  1,  1,
          1,  1, 31,  0,  6, 11, 11, 11, 11, 11, 14, 12,  0,  0,  0,  0,  0, 10, 16,  8,  0, 27,  1,  1,
          1,  1, 31,  0, 10, 16,  9,  9,  9,  9,  9,  8,  0,  0,  0,  0,  0,  5,  8,  0,  0, 27,  1,  1,
          1,  1, 31,  0, 10, 12,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0, 27,  1,  1,
          1,  1, 31,  0, 10, 15,  7,  0,  0,  6, 11,  7,  0,  0,  0,  0,  0,  0,  0,  0,  0, 27,  1,  1,
          1,  1, 31,  0, 10, 16,  8,  0,  6, 14, 16,  8,  0,  0,  0,  0,  0,  0,  0,  0,  0, 27,  1,  1,
          1,  1, 31,  0, 10, 12,  0,  0, 10,  1, 12,  0,  0,  0,  0,  6, 11, 11,  7,  0,  0, 27,  1,  1,
          1,  1, 31,  0, 10, 15, 11, 11, 14, 16,  8,  0,  0,  0,  0, 10,  1,  1, 12,  0,  0, 27,  1,  1,
          1,  1, 31,  0,  5,  9,  9,  9,  9,  8,  0,  0,  0,  0,  0, 10,  1,  1, 12,  0,  0, 27,  1,  1,
          1,  1, 31,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  5,  9,  9,  8,  0,  0, 27,  1,  1,
          1,  1, 31,  0, 17, 18,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0, 27,  1,  1,
          1,  1, 31,  0, 19, 20, 17, 18,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  6,  7,  0, 27,  1,  1,
          1,  1, 31,  0,  0,  0, 19, 20,  0, 17, 18,  0,  0,  0,  6, 11,  7,  0,  5,  8,  0, 27,  1,  1,
          1,  1, 31,  0, 17, 18,  0,  0,  0, 19, 20,  0,  0,  0, 10,  1, 12,  0,  0,  0,  0, 27,  1,  1,
          1,  1, 31,  0, 19, 20,  0, 17, 18,  0, 17, 18,  0,  0,  5,  9,  8,  0,  0,  0,  0, 27,  1,  1,
          1,  1, 31,  0,  0,  0,  0, 19, 20,  0, 19, 20,  0,  0,  0,  0,  0,  0,  0,  0,  0, 27,  1,  1,
          1,  1, 30, 29, 29, 29, 29, 29, 29, 29, 29, 29, 29, 29, 29, 29, 29, 29, 29, 29, 29, 28,  1,  1,
          1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,
          1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1
      };

      // We now use a similar trick as before, only we use the numbers to put
      // each value on the correct cell
      for (int i = 0; i < landMap.length; i++) {
         int column = i % 24;
         int row = (i - column) / 24;
         // Every nonzero land cell blocks the ship and the drifting sprites, because collisions
         // are tested against the whole layer. The two outer rings and the coast inside them are
         // all nonzero.
         landLayer.setCell(column, row, landMap[i]);
      }

      // Finally, we need to retrieve all of our game sprites.  We're going
      // to use a varying number of sprites to mix things up a little. 
      try {
         // Load our player's ship image sequence
         playerSprite = new Sprite(Image.createImage("/PlayerShip.png"),
                                   43, 45);

         // Setup a short delay for our pirate's image sequence
         int[] sequence2 = { 0, 0, 0, 1, 1, 1 };

         // Setup an even longer delay for our barrel's image sequence
         int[] sequence4 = { 0, 0, 1, 1, 2, 2, 3, 3 };

         // Load up two pirates and two barrels
         for (int i = 0; i < 2; i++) {
            // Frame size, then drift speed in pixels per step: pirates 2, barrels and mines 1,
            // squids 3.
            pirateSprite[i] = new DriftSprite(
               Image.createImage("/Pirate.png"), 29, 29, 2, landLayer);
            // Each of the two frames is held for three updates, a six-update cycle. The barrel
            // sequence holds each of its four frames for two updates.
            pirateSprite[i].setFrameSequence(sequence2);
            // Placement must come after landLayer is filled, or the clear-of-land test would see
            // an empty layer.
            placeSprite(pirateSprite[i], landLayer);
            barrelSprite[i] = new DriftSprite(
               Image.createImage("/Barrel.png"), 24, 22, 1, landLayer);
            barrelSprite[i].setFrameSequence(sequence4);
            placeSprite(barrelSprite[i], landLayer);
         }

         // Load up five mines and five squids
         for (int i = 0; i < 5; i++) {
            mineSprite[i] = new DriftSprite(
               Image.createImage("/Mine.png"), 27, 23, 1, landLayer);
            mineSprite[i].setFrameSequence(sequence2);
            placeSprite(mineSprite[i], landLayer);
            squidSprite[i] = new DriftSprite(
               Image.createImage("/Squid.png"), 24, 35, 3, landLayer);
            squidSprite[i].setFrameSequence(sequence2);
            placeSprite(squidSprite[i], landLayer);
         }
      }
      catch (IOException e) {
         // We really can't do anything about it, so we just make a note
         System.err.println("Failed loading images!");
      }

      // We can finally use our map layers and game sprites to create our
      // LayerManager
      layers = new LayerManager();

      // Order is very important for inserting these elements so they are
      // rendered in the correct alignment.  Layers appended first are drawn
      // on top, so the player's ship comes first, then the other sprites,
      // then the land, and the water ends up at the bottom.
      layers.append(playerSprite);
      for (int i = 0; i < 2; i++) {
         layers.append(pirateSprite[i]);
         layers.append(barrelSprite[i]);
      }
      for (int i = 0; i < 5; i++) {
         layers.append(mineSprite[i]);
         layers.append(squidSprite[i]);
      }
      layers.append(landLayer);
      layers.append(waterLayer);

      // Now that the map and game sprites are loaded, we can create the 
      // graphic/sound environment and load in all of the music and effects
      try {
         // Without a leading slash the name resolves against this class's package. With no package
         // declared that is the jar root, the same place the images come from.
         InputStream is = getClass().getResourceAsStream("Music.mid");
         musicPlayer = Manager.createPlayer(is, "audio/midi");
         // Prefetching up front keeps the delay short when a sound is started later.
         musicPlayer.prefetch();
         // -1 loops without end. It has to be set before the player is started, which happens in
         // newGame().
         musicPlayer.setLoopCount(-1);
         
         is = getClass().getResourceAsStream("Rescue.wav");
         rescuePlayer = Manager.createPlayer(is, "audio/x-wav");
         rescuePlayer.prefetch();
         
         is = getClass().getResourceAsStream("Mine.wav");
         minePlayer = Manager.createPlayer(is, "audio/x-wav");
         minePlayer.prefetch();
         
         is = getClass().getResourceAsStream("GameOver.wav");
         gameoverPlayer = Manager.createPlayer(is, "audio/x-wav");
         gameoverPlayer.prefetch();
      }
      // A player that could not be created stays null, and each use below checks for that.
      catch (IOException ioe) { }
      catch (MediaException me) { }

      // Finish off our gameplay members just for good measure
      newGame();
      
      // Finally, fire up our thread!
      stopped = false;
      // Started last, because run() uses the layers, sprites and players right away.
      new Thread(this).start();
   }

   // This method stops the entire applciation in its tracks, or at least as
   // much action as we can do from within the application
   public void stop() {
      // Make sure our Players withhold their outbursts
      if (musicPlayer != null) musicPlayer.close();
      // A closed player cannot be started again; start() creates new ones.
      if (rescuePlayer != null) rescuePlayer.close();
      if (minePlayer != null) minePlayer.close();
      if (gameoverPlayer != null) gameoverPlayer.close();
      
      // Close down our thread
      stopped = true;
   }

   // This is the thread's run() method.  It just contains our main loop.
   public void run() {
       // GameCanvas hands out a Graphics for its off-screen buffer. draw() paints into it and
       // flushGraphics() shows it.
       Graphics g = getGraphics();

       // So long as we're allowed to, we should update and paint the world
       while (!stopped) {
           update();
           draw(g);

           // Wait out the frame delay
           try {
               // A fixed pause after each frame, not adjusted for how long the frame took.
               Thread.sleep(frameDelay);
           }
           catch (InterruptedException ie) { }
       }
   }

   // This is the method where we will do all of the work of running the game.
   private void update() {
      // If the game over condition has been met, check for a newGame request
      if (gameOver) {
         // Poll the keyboard
         int keyState = getKeyStates();
         
         // If fire is pressed, then start a new game
         if ((keyState & FIRE_PRESSED) != 0) {
            // The new game begins on the next pass. This pass ends here, so no movement is
            // applied.
            newGame();
         }
         
         // Either way, we're finished
         return;
      }
      
      // This if/else tree determines which direction our ship will go.
      int keyState = getKeyStates();
      // Left wins over right and up over down. Diagonals are allowed, and the vertical frame then
      // replaces the horizontal one because it is set later.
      int xMove = 0, yMove = 0;
      
      // We change the image of the ship to point the direction we're going.
      if ((keyState & LEFT_PRESSED) != 0) {
         // We're clearly asking to move left, and thus update our horizontal
         // axis accordingly
         xMove = -4;
         
         // And now we just tell the ship to turn
         playerSprite.setFrame(3);
      }
      else if ((keyState & RIGHT_PRESSED) != 0) {
         xMove = 4;
         playerSprite.setFrame(1);
      }
      
      // Vertical movement
      if ((keyState & UP_PRESSED) != 0) {
         yMove = -4;
         playerSprite.setFrame(0);
      }
      else if ((keyState & DOWN_PRESSED) != 0) {
         yMove = 4;
         playerSprite.setFrame(2);
      }
      
      // We can now take the values retrieved above and move the player's
      // ship appropriately
      if (xMove != 0 || yMove != 0) {
         // We'll let our view scroll to fit the new map coordinates
         layers.setViewWindow(xView + xMove, yView + yMove, getWidth(),
                              getHeight() - infoBar.getHeight());
         
         // And we'll move the player's ship appropriately
         playerSprite.move(xMove, yMove);
      }
      
      // If the ship ran into land, undo the move; otherwise keep the new view
      if (playerSprite.collidesWith(landLayer, true)) {
         // Restore the view where it was
         layers.setViewWindow(xView, yView, getWidth(),
                              getHeight() - infoBar.getHeight());

         // We need to move the player's ship back where it was
         playerSprite.move(-xMove, -yMove);
      }
      else {
         // Time to make note of our new view coordinates.
         xView += xMove;
         // The view only follows a move the ship kept, so the offset between view and ship never
         // changes.
         yView += yMove;
      }
      
      // The pirate and barrel sprites need to be updated every cycle.
      for (int i = 0; i < 2; i++) {
         // Update the pirate and the barrel
         pirateSprite[i].update();
         barrelSprite[i].update();
         // Tested after the pirate's own drift this frame.
         if (playerSprite.collidesWith(pirateSprite[i], true)) {
            // Play the rescue sound
            try { if (rescuePlayer != null) rescuePlayer.start(); }
            catch (MediaException me) { }
            
            // Count the rescue and place the pirate somewhere else
            piratesSaved++;
            // A rescued pirate is placed again rather than removed, so two are always in play.
            placeSprite(pirateSprite[i], landLayer);
         }
         
         // Picking up a barrel restores some energy
         if (playerSprite.collidesWith(barrelSprite[i], true)) {
            // MIDI note 72, 250 milliseconds, full volume on the 0..100 scale.
            try { Manager.playTone(72, 250, 100); }
            catch (MediaException me) { }
            
            // Capped at the starting 45, so the meter never grows past 45 pixels; e.g. 42 + 5
            // gives 45.
            energy = Math.min(energy + 5, 45);
            placeSprite(barrelSprite[i], landLayer);
         }
      }
      

      for (int i = 0; i < 5; i++) {
         // Update the mines and the squids
         mineSprite[i].update();
         squidSprite[i].update();
         if (playerSprite.collidesWith(mineSprite[i], true)) {
            // Play the mine sound
            try { if (minePlayer != null) minePlayer.start(); }
            catch (MediaException me) { }
            
            // A mine costs 10 energy and is placed somewhere else
            energy -= 10;
            // Moving the mine away means one contact costs 10 only once.
            placeSprite(mineSprite[i], landLayer);
         }
         
         // Touching a squid costs energy every frame
         if (playerSprite.collidesWith(squidSprite[i], true)) {
            try { Manager.playTone(60, 250, 100); }
            catch (MediaException me) { }
            
            // A squid stays where it is, so overlap drains 5 on every frame. A full 45 is gone in
            // 9 frames, about a third of a second.
            energy -= 5;
         }
      }
      
      // Make note if it's suddenly the end of our world
      if (energy <= 0) {
         // Stop the background music
         try { if (musicPlayer != null) musicPlayer.stop(); }
         catch (MediaException me) { }
         
         // Start the game over music
         try { if (gameoverPlayer != null) gameoverPlayer.start(); }
         catch (MediaException me) { }
         
         // And just in case we end up in the middle of a craaazy pirate
         // or squid infiltration, let's hide our player
         playerSprite.setVisible(false);
         
         // Checked at the top of the next update(), which from then on only waits for fire.
         gameOver = true;
      }

      // Next, we should check where in our water animation we are.
      if (++waterDelay > 3) {
         // The first animated tile counts up, the second counts down.
         if (++waterTile[0] > 3) {
            waterTile[0] = 1;
         }
         // waterTile[0] runs 1, 2, 3, 1 and so on, and waterTile[1] runs 3, 2, 1, 3. Both change
         // on every fourth update.
         waterLayer.setAnimatedTile(-1, waterTile[0]);

         if (--waterTile[1] < 1) {
            waterTile[1] = 3;
         }
         waterLayer.setAnimatedTile(-2, waterTile[1]);

         // Back to the original delay period between updating animated tiles
         waterDelay = 0;
      }
   }

   // This method draws the game, or if we've lost, puts up a Game Over screen
   private void draw(Graphics g) {
      // Paint our information bar first, so that it is at the top of the
      // screen.  We also add our text to it.
      g.drawImage(infoBar, 0, 0, Graphics.TOP | Graphics.LEFT);
      // Black for the info bar text.
      g.setColor(0, 0, 0);
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                             Font.SIZE_MEDIUM));
      g.drawString("Energy:", 2, 1, Graphics.TOP | Graphics.LEFT);
      g.drawString("Pirates saved: " + piratesSaved, 88, 1,
                   Graphics.TOP | Graphics.LEFT);
      
      // Finally, paint the box onto the energy meter representing our 
      // energy
      g.setColor(32, 32, 255);
      // The width is the energy in pixels, starting at x 40. A negative energy draws nothing,
      // since fillRect() ignores a negative width.
      g.fillRect(40, 3, energy, 12);
      
      // We need to paint this before any sort of overlay we do below
      layers.paint(g, 0, infoBar.getHeight());
      
      // Test if we're in the middle of already losing
      if (gameOver) {
         // We set pen color to WHITE for the game over text
         g.setColor(255, 255, 255);
         
         // Large bold text for the game over message
         g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                                Font.SIZE_LARGE));
         // HCENTER on x 90 centres the text on that column, which is mid-screen only on a 180
         // pixel wide display.
         g.drawString("GAME OVER", 90, 40, Graphics.TOP | Graphics.HCENTER);
         
         // And now a little text telling the player how they did
         g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                                Font.SIZE_MEDIUM));
         
         // This is a somewhat hokey way to avoid having the "pirate" display
         // as "pirates" when you only save one of them, and other grammar
         // nuanses of life 
         if (piratesSaved == 0) {
            g.drawString("You didn't save any pirates.", 90, 70, 
                          Graphics.TOP | Graphics.HCENTER);
         }
         else if (piratesSaved == 1) {
            g.drawString("You saved only 1 pirate.", 90, 70,
                         Graphics.TOP | Graphics.HCENTER);  
         }
         // We could have some pirates saved...
         else {
            g.drawString("You saved " + piratesSaved + " pirates.", 90,
                         70, Graphics.TOP | Graphics.HCENTER);
         }
      }
      
      // Finally, we paint the backbuffer
      flushGraphics();
   }

   // This method resets the game state and positions the view
   private void newGame() {
      // It's official...  We're alive again!
      gameOver = false;

      // And likewise, we've all of our energy.
      energy = 45;

      // We haven't saved anyone yet
      piratesSaved = 0;
      
      // This turns our ship sprite back on if we got turned off
      playerSprite.setVisible(true);

      // We need to put the player back where it belongs, too.
      placeSprite(playerSprite, landLayer);

      // And we need to position the view in the map around the player's ship
      xView = playerSprite.getX() - (getWidth() - playerSprite.getWidth()) / 2;
      // Puts the ship about mid-canvas; e.g. a 208 pixel canvas and a 45 pixel ship at y 300 give
      // 300 - 81 = 219.
      yView = playerSprite.getY() - (getHeight() - playerSprite.getHeight()) / 2;

      // Now that we know exactly what part of the world we're looking at, we
      // can pass that area to the LayerManager
      layers.setViewWindow(xView, yView, getWidth(),
                             getHeight() - infoBar.getHeight());
      
      // And it's finally time to get some background music goin...
      try {
         // Rewinds to the start, because on the game-over path the music was only stopped, not
         // reset.
         if (musicPlayer != null) {
            musicPlayer.setMediaTime(0);
            musicPlayer.start();
         }
      }
      catch (MediaException me) { }
   }

   // This is the utility method we use to place sprites within our map, at random
   // locations
   private void placeSprite(Sprite sprite, TiledLayer barrier) {
      // We start by randomly positioning our sprite somewhere on the map.
      sprite.setPosition(Math.abs(rand.nextInt() % barrier.getWidth()) - sprite.getWidth(),
               Math.abs(rand.nextInt() % barrier.getHeight()) - sprite.getHeight());
      
      // If it landed on the barrier, keep trying new positions until it's
      // clear of it.
      while (sprite.collidesWith(barrier, true)) {
         // Retries until the sprite's opaque pixels touch no land, so the barrier must leave room
         // for it. Each coordinate lies in -spriteSize..layerSize-spriteSize-1. For a 29 pixel
         // pirate on the 768 pixel layer, x runs from -29 to 738.
         sprite.setPosition(Math.abs(rand.nextInt() % barrier.getWidth())
                  - sprite.getWidth(), Math.abs(rand.nextInt() % barrier.getHeight()) - sprite.getHeight());
      }
   }
}
