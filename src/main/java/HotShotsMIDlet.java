import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: the host calls startApp() to run it and pauseApp() or destroyApp() to halt it.
 */
public class HotShotsMIDlet extends MIDlet {
   private HSCanvas canvas;           // The game, made on the first start

   public void startApp() {
      if (canvas == null) {
         canvas = new HSCanvas(Display.getDisplay(this));
      }
      // start() makes new layers, sprites and players and begins a new game
      canvas.start();
   }

   public void pauseApp() {
      canvas.stop();
   }

   public void destroyApp(boolean unconditional) {
      canvas.stop();
   }
}
