/*
 * Runs the game on a full-screen canvas: run asks for a repaint about every 70 ms until stop is
 * called. Each paint shows the pause screen, advances the loader or updates and renders the game,
 * then settles the key events gathered since the last frame. Key input lives in static fields and
 * three bitmasks indexed by Game.mapKey. The static drawing helpers need paint to be running,
 * since graphics is set only during paint and the shared sprite is created by the first paint. A
 * 257-byte save buffer is loaded from and saved to one record and is reached through packed index
 * values.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

import st.STA;

public final class GameCanvas extends FullCanvas
  implements Runnable
{
  public static Font font = Font.getFont(0, 0, 8);
  public static Graphics graphics;
  public static int fontHeight = font.getHeight();
  public static int screenWidth;
  public static int lastKey;
  public static int currentKey;
  public static int releasedKey;
  public static int keyHoldTicks;
  private static int pendingKey;
  private static Game game;
  /**
   * Bit i stays set while the key mapped to i is held; it is cleared only at the end of a game
   * frame after a release.
   */
  public static int heldMask;
  /**
   * Just-pressed bits: cleared right after game.update, so a press shows in one update only.
   */
  private static int downMask;
  private static int upMask;
  private static boolean stopRequested;

  private static boolean paused;
  private static boolean hasStarted;
  private static Sprite sprite;
  private static Image blankImage;
  private static Task task;
  public static int volume = 100;

  private static Random random;
  private static byte saveData[];

  public GameCanvas()
  {
    game = new Game(this);
    // 268435455 is used throughout as the value meaning no key.
    lastKey = 268435455;
    currentKey = 268435455;
    releasedKey = 268435455;
    pendingKey = 268435455;
    keyHoldTicks = 0;
    heldMask = 0;
    downMask = 0;
    upMask = 0;
    stopRequested = false;
    random = new Random(System.currentTimeMillis());
    GameCanvas.setStarted(true);
    screenWidth = getWidth();
    getHeight();
  }

  public static void stop()
  {
    stopRequested = true;
  }

  public final synchronized void run()
  {
    try
    {
      do
      {
        if(stopRequested)
          break;
        // After asking for a repaint the thread yields until 70 ms have passed, which gives at
        // most about 14 frames per second.
        long l = System.currentTimeMillis() + 70L;
        repaint();
        for(; l > System.currentTimeMillis(); Thread.yield());
      } while(true);
    }
    catch(Exception exception) { }
    // Reached after stop or after any exception in the loop; either way the application exits.
    STA.instance.notifyDestroyed();
  }

  public final void showNotify()
  {
  }

  public static void setStarted(boolean started)
  {
    hasStarted = started;
    paused = false;
  }

  public final void hideNotify()
  {
    // Guard so a second hide while paused does not pause the game twice.
    if(paused)
      return;
    paused = true;
    if(game != null)
      game.pause();
  }

  protected final void keyPressed(int key)
  {
    pendingKey = key;
    currentKey = key;
    keyHoldTicks = 0;
    // Keys mapped to -1 still set the key codes but change no mask.
    int idx = Game.mapKey(key);
    if(idx > -1)
    {
      downMask |= 1 << idx;
      heldMask |= 1 << idx;
    }
  }

  protected final void keyReleased(int key)
  {
    releasedKey = key;
    int idx = Game.mapKey(key);
    if(idx > -1)
      upMask |= 1 << idx;
  }

  public final void paint(Graphics g)
  {
    graphics = g;
    if(sprite == null)
    {
      blankImage = Image.createImage(10, 10);
      sprite = new Sprite(blankImage);
    }
    // Reset each frame because the drawing helpers change the clip.
    graphics.setClip(0, 0, 320, 240);
    graphics.setFont(font);
    // The pause screen shows only after setStarted(true); key code -6 resumes, and all key codes
    // are dropped so pause keys do not reach the game.
    if(paused && hasStarted)
    {
      Loader.drawPaused();
      if(pendingKey == -6)
      {
        paused = false;
        if(game != null)
          game.resume();
      }
      pendingKey = 268435455;
      releasedKey = 268435455;
      currentKey = 268435455;
      return;
    }
    // A negative loader phase means loading is done and the game runs.
    if(Loader.phase < 0)
    {
      game.update();
      lastKey = pendingKey;
      pendingKey = 268435455;
      for(int i = 0; i < 20; i++)
        downMask &= ~(1 << i);

      game.render(graphics);
      keyHoldTicks++;
      if(releasedKey != 268435455)
      {
        releasedKey = 268435455;
        currentKey = 268435455;
      }
      // Releases are applied after render, so a key pressed and released in one frame still counts
      // as held for that frame.
      for(int i = 0; i < 20; i++)
        if((upMask >> i & 1) > 0)
        {
          upMask &= ~(1 << i);
          heldMask &= ~(1 << i);
        }

    } else
    {
      lastKey = pendingKey;
      pendingKey = 268435455;
      try
      {
        // Errors are printed and the next paint calls step again.
        Loader.step();
      }
      catch(Exception exception)
      {
        System.out.println((new StringBuffer()).append("Loading Err @ ").append(Loader.phase).toString());
        exception.printStackTrace();
      }
      if(releasedKey != 268435455)
      {
        releasedKey = 268435455;
        currentKey = 268435455;
      }
    }
    graphics = null;
  }

  public static void fillScreen(int col)
  {
    graphics.setColor(col);
    graphics.fillRect(0, 0, 320, 240);
  }

  /**
   * Shows the clipW x clipH part of img starting at image point (x, y), with its top-left at
   * screen point (clipX, clipY): with clipX 10 and x 30 the image is drawn at -20, so its column
   * 30 lands on screen column 10.
   */
  public static void drawClipped(Image img, int clipX, int clipY, int x, int y, int clipW, int clipH)
  {
    graphics.setClip(clipX, clipY, clipW, clipH);
    graphics.drawImage(img, clipX - x, clipY - y, 20);
    graphics.setClip(0, 0, 320, 240);
  }

  /**
   * Sprite positions by its top-left corner, so the anchor is turned into a top-left point first:
   * 0xd keeps the horizontal bits (HCENTER 1, LEFT 4, RIGHT 8) and 0x32 the vertical ones (VCENTER
   * 2, TOP 16, BOTTOM 32). A 40x20 image at (100, 200) with HCENTER|BOTTOM goes to (80, 180).
   * Afterwards the shared sprite is set back to the blank image with no transform.
   */
  public static void drawTransformed(Image img, int x, int y, int anchor, int transform)
  {
    if(transform == 0)
    {
      graphics.drawImage(img, x, y, anchor);
      return;
    }
    int imgW = img.getWidth();
    int imgH = img.getHeight();
    int drawX = x;
    int drawY = y;
    switch(anchor & 0xd)
    {
       case 1:
            drawX = x - (imgW >> 1);
            break;

       case 8:
            drawX = x - imgW;
            break;
    }
       switch(anchor & 0x32)
       {
           case 2:
                drawY = y - (imgH >> 1);
                break;

           case 32:
                drawY = y - imgH;
                break;
      }

    sprite.setImage(img, imgW, imgH);
    sprite.setTransform(transform);
    sprite.setPosition(drawX, drawY);
    sprite.paint(graphics);
    sprite.setImage(blankImage, 10, 10);
    sprite.setTransform(0);

  }

  public static void drawImage(Image img, int x, int y, int transform)
  {
    drawTransformed(img, x, y, 20, transform);
  }

  /**
   * Same anchor handling as drawTransformed, with transform 2, the Sprite mirror about the
   * vertical axis.
   */
  public static void drawMirrored(Image img, int x, int y, int anchor)
  {
    int imgW = img.getWidth();
    int imgH = img.getHeight();
    int drawX = x;
    int drawY = y;
    sprite.setImage(img, imgW, imgH);
    switch(anchor & 0xd)
    {
       case 1:
            drawX = x - (imgW >> 1);
            break;

       case 8:
            drawX = x - imgW;
            break;
    }


       switch(anchor & 0x32)
       {
       case 2:
            drawY = y - (imgH >> 1);
            break;

       case 32:
            drawY = y - imgH;
            break;
      }


    sprite.setTransform(2);
    sprite.setPosition(drawX, drawY);
    sprite.paint(graphics);
    sprite.setImage(blankImage, 10, 10);
    sprite.setTransform(0);
  }

  /**
   * Same as drawMirrored, but transform 1 turns the image upside down.
   */
  public static void drawFlipped(Image img, int x, int y, int anchor)
  {
    int imgW = img.getWidth();
    int imgH = img.getHeight();
    int drawX = x;
    int drawY = y;
    sprite.setImage(img, imgW, imgH);
    switch(anchor &	0xd)
    {
      case 1:
            drawX = x - (imgW >> 1);
            break;

      case 8:
            drawX = x - imgW;
            break;

    }

    switch(anchor & 0x32)

      { case 2:
            drawY = y - (imgH >> 1);
            break;

        case 32:
            drawY = y - imgH;
            break;

    }

    sprite.setTransform(1);
    sprite.setPosition(drawX, drawY);
    sprite.paint(graphics);
    sprite.setImage(blankImage, 10, 10);
    sprite.setTransform(0);
  }

  /**
   * At most one task runs: with volume 0 it returns before cancelling the current task. Otherwise
   * the old task is cancelled, and the new one is stored only if canStart is true and start does
   * not throw.
   */
  public static void setTask(Task next)
  {
    if(volume == 0)
      return;
    clearTask();

    if(next == null)
      return;
    try
    {
      if(next.canStart())
      {
        next.start();
        task = next;
      }
    }
    catch(Exception exception) { }
  }

  public static void clearTask()
  {
    if(task != null)
    {
      try
      {
        task.cancel();
      }
      catch(Exception exception) { }
      task = null;
    }
  }

  public static int randomInt(int min, int max)
  {
    // The range includes both ends: min 3 and max 5 give abs % 3 + 3, so 3, 4 or 5. A range size
    // of zero would divide by zero, so min is returned.
    if((max - min) + 1 == 0)
    {
      Log.print("Warning", "NextInt max - min + 1 == 0");
      return min;
    } else
    {
      int abs = Math.abs(random.nextInt());
      return (abs % ((max - min) + 1)) + min;
    }
  }

  /**
   * With len 4, index 3 becomes 0 when wrap is set and stays 3 otherwise.
   */
  public static int wrapIncrement(int index, int len, boolean wrap)
  {
    index++;
    if(index >= len)
      index = wrap ? 0 : len - 1;
    return index;
  }

  /**
   * Index 0 becomes len - 1 when wrap is set and stays 0 otherwise.
   */
  public static int wrapDecrement(int index, int len, boolean wrap)
  {
    index--;
    if(index < 0)
      index = wrap ? len - 1 : 0;
    return index;
  }

  /**
   * Overwrites record 1 with the whole buffer, so loadFile must have run first. Errors are only
   * printed.
   */
  public static void saveFile()
  {
    System.out.println("RMS ---- SaveFile ");
    try
    {
      RecordStore recordStore = RecordStore.openRecordStore("AMlink_v1", true);
      if(recordStore == null)
        return;
      recordStore.setRecord(1, saveData, 0, saveData.length);
      if(recordStore != null)
        recordStore.closeRecordStore();
    }
    catch(Exception exception)
    {
      exception.printStackTrace();
    }
    System.out.println("RMS ---- SaveFile END");
  }

  public static void loadFile()
  {
    System.out.println("RMS ---- LoadData");
    try
    {
      RecordStore recordStore = RecordStore.openRecordStore("AMlink_v1", true);
      if(recordStore == null)
        return;
      // An empty store means a first run: a zeroed 257-byte record is added and becomes record 1.
      if(recordStore.getNumRecords() == 0)
      {
        System.out.println("RMS ---- LoadData: FirstRun");
        saveData = null;
        saveData = new byte[257];
        recordStore.addRecord(saveData, 0, 257);
      } else
      {
        saveData = null;
        saveData = recordStore.getRecord(1);
      }
      if(recordStore != null)
        recordStore.closeRecordStore();
    }
    catch(Exception exception)
    {
      exception.printStackTrace();
    }
    System.out.println("RMS ---- LoadData END");
  }

  /**
   * The byte offset sits above the low 4 bits, so idx 0x35 reads byte 3; offsets of 257 and up
   * give 0.
   */
  public static byte readByte(int idx)
  {
    int arrIdx = idx >> 4;
    if(arrIdx < 257)
      return saveData[arrIdx];
    else
      return 0;
  }

  /**
   * idx packs a byte count in its low 4 bits and a base offset above them, and stride selects a
   * slot of that size after the base. Example: idx (10 << 4) | 2 = 162 with stride 3 reads bytes
   * 16 and 17 as b16 | b17 << 8. Bytes past 256 are left out.
   */
  public static int readBits(int idx, int stride)
  {
    int result = 0;
    int numBytes = idx & 0xf;
    int baseIdx = idx >> 4;
    int curIdx = baseIdx + stride * numBytes;
    if(curIdx >= 257)
      return 0;
    for(int byteOrder = 0; curIdx < 257 && byteOrder < numBytes; curIdx++)
    {
      result |= (0xff & saveData[curIdx]) << (byteOrder << 3);
      byteOrder++;
    }

    return result;
  }

  public static void writeByte(byte value, int idx)
  {
    int arrIdx = idx >> 4;
    if(arrIdx < 257)
      saveData[arrIdx] = value;
  }

  /**
   * Counterpart of readBits: writes the low numBytes bytes of value, lowest first, into the same
   * slot.
   */
  public static void writeBits(int value, int idx, int stride)
  {
    int i = 0;
    int numBytes = idx & 0xf;
    int baseIdx = idx >> 4;
    int curIdx = baseIdx + stride * numBytes;
    if(curIdx >= 257)
      return;
    for(i = 0; curIdx < 257 && i < numBytes; curIdx++)
    {
      saveData[curIdx] = (byte)(value & 0xff);
      value >>= 8;
      i++;
    }
  }

}
