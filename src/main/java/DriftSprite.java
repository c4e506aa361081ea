/*
 * Moves a sprite one random step of its speed left, right, up or down on each update, and puts it
 * back where it was if the step overlaps the barrier layer. It then advances the animation frame.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public class DriftSprite extends Sprite {
  private Random rand = new Random();
  private int speed;
  private TiledLayer barrier;

  public DriftSprite(Image image, int frameWidth, int frameHeight,
          int driftSpeed, TiledLayer barrierLayer) {
    super(image, frameWidth, frameHeight);
    speed = driftSpeed;
    barrier = barrierLayer;
  }

  public void update() {
    int xPos = getX();
    int yPos = getY();

    // The remainder can be -3 to 3, so abs maps it to 0 to 3. For example, -7 % 4 is -3, which
    // becomes 3, a move down.
    switch (Math.abs(rand.nextInt() % 4)) {
      case 0: move(-speed, 0); break;
      case 1: move(speed, 0); break;
      case 2: move(0, -speed); break;
      case 3: move(0, speed); break;
    }

    if (barrier != null) {
      if (collidesWith(barrier, true)) {
        // The move is undone rather than retried, so a blocked sprite stays still this frame.
        setPosition(xPos, yPos);
      }
    }
    
    nextFrame();
  }
}
