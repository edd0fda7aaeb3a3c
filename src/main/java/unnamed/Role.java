/*
 * Animates and draws characters from one shared frame table. The constructor sizes a role by its
 * type, and setState switches animations. update keeps the role on the 320x240 screen, advances
 * the frame for its type and state, and draws it; a type 2 role that finishes its state 9
 * animation in controller mode 14 also rebuilds the stage board. The static helpers change a PNG's
 * palette bytes in place, recompute the palette CRC and decode the result, giving gray, tinted or
 * color-swapped images.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class Role
  implements Drawable
{

  private static Game game;
  public int roleType;
  public int state;
  /**
   * Shared by all roles and created by the first constructor call.
   */
  public static RoleData roleData;
  public static ImagePack bodyPic;
  private int frame;
  private int frameTimer;
  private int frameLength;
  private int flags;
  public int posX;
  public int posY;
  public int width;
  public int height;


  public Role(Game owner, int type)
  {
    roleType = -1;
    state = -1;
    frame = 0;
    frameTimer = 0;
    frameLength = 3;
    flags = 0;
    game = owner;
    roleType = type;
    if(roleData == null)
      roleData = new RoleData(this, "roledata", 43);
    // Types 1 and 2 take their size from a selected frame; type 3 has a fixed width of 40. Any
    // other type leaves both sizes at 0.
    switch(roleType)
    {

    case 1:
      roleData.selectFrame(-20);
      width = roleData.frameWidth();
      height = roleData.frameHeight();
      break;

    case 2:
      roleData.selectFrame(-26);
      width = roleData.frameWidth();
      height = roleData.frameHeight();
      break;

    case 3:
      roleData.selectFrame(-1);
      width = 40;
      height = roleData.frameHeight();
      break;
    }
  }

  public Role()
  {
  }

  /**
   * State 9 is locked: calls are ignored until update leaves it. Setting the current state again
   * keeps the frame, so a running animation does not restart.
   */
  public final void setState(int state)
  {
    if(this.state != 9)
    {
      if(this.state != state)
      {
        this.state = state;
        frame = 0;
      }

    }
  }

  /**
   * posX is the horizontal center and posY the bottom edge. Clamping uses the current size before
   * the type's fixed size is set below, so the first call uses the constructor's size.
   */
  public final void update()
  {
    // keep the role inside the 320x240 screen
    if(posX + width / 2 > 320)
      posX = 320 - width / 2;
    if(posX - width / 2 < 0)
      posX = width / 2;
    if(posY > 240)
      posY = 240;
    if(posY - height < 0)
      posY = height;
    // With frame 0 this gives frameIndex -1, which skips drawing for states not handled below.
    int baseFrame = -1;
    switch(roleType)
    {

    case 1:
      width = 25;
      height = 25;
      switch(state)
      {

      case 1:
        baseFrame = 0;
        frameTimer++;
        // The quotient reaches 1 when the timer equals frameLength, so with frameLength 3 the
        // frame advances every third update.
        if(frameTimer / frameLength == 1)
        {
          frame = GameCanvas.wrapIncrement(frame, 2, true);
          frameTimer = 0;
        }
        break;

      case 2:
        baseFrame = 2;
        // No timer here: the frame changes on every update.
        frame = GameCanvas.wrapIncrement(frame, 2, true);
        break;

      case 3:
        baseFrame = 4;
        frameTimer++;
        if(frameTimer / frameLength == 1)
        {
          frame = GameCanvas.wrapIncrement(frame, 10, true);
          frameTimer = 0;
        }
        break;

      case 4:
        baseFrame = 14;
        frameTimer++;
        if(frameTimer / frameLength == 1)
        {
          frame = GameCanvas.wrapIncrement(frame, 2, true);
          frameTimer = 0;
        }
        break;

      case 5:
      {
        baseFrame = 16;
        // Plays frames 16 to 20 once, then falls back to state 1 at frame 0.
        int next = frame + 1;
        if(next >= 5)
        {
          next = 0;
          setState(1);
        }
        frame = next;
        break;
      }
      }
      break;

    case 2:
      width = 44;
      height = 44;
      switch(state)
      {

      case 1:
        baseFrame = 27;
        frameTimer++;
        if(frameTimer / frameLength == 1)
        {
          frame = GameCanvas.wrapIncrement(frame, 4, true);
          frameTimer = 0;
        }
        break;

      case 6:
        baseFrame = 25;
        break;

      case 7:
        baseFrame = 31;
        frame = GameCanvas.wrapIncrement(frame, 2, true);
        break;

      case 8:
        baseFrame = 33;
        frame = GameCanvas.wrapIncrement(frame, 2, true);
        break;

      case 9:
        baseFrame = 35;
        // Plays frames 35 to 42 once; state is set directly because setState ignores changes while
        // in state 9.
        frame++;
        if(frame >= 8)
        {
          state = 1;
          frame = 0;
          // The end of this animation in mode 14 starts a new round: difficulty, hidden tiles, a
          // filled and shuffled board, then a snapshot, in that order.
          if(game.controller.mode == 14)
          {
            game.controller.stageCleared = true;
            game.controller.stage.setupDifficulty();
            game.controller.stage.placeHiddenTiles();
            game.controller.stage.board.fill(game.controller.stage.tileTypes);
            game.controller.stage.board.shuffle();
            game.controller.stage.snapshotCells();
            frame = 0;
          }
        }
        break;
      }
      break;
    }
    int frameIndex = baseFrame + frame;
    if(frameIndex != -1)
    {
      roleData.selectFrame(frameIndex);
      // Subtracting the frame's anchor puts that anchor point on (posX, posY); 20 is TOP|LEFT.
      roleData.draw(posX - roleData.anchorX(), posY - roleData.anchorY(), 20, 0);
    }
  }

  /**
   * Only type 3 returns an object: a 42x42 "role" pack, built and loaded on first request and
   * shared after that. A failed load is printed and the field is returned as it stands. Other
   * types give null.
   */
  public final ImagePack getSprite(int type, int id)
  {
    switch(type)
    {

    case 3:
      if(bodyPic == null)
      {
        try
        {
          bodyPic = new ImagePack("role", 42, 42);
          bodyPic.load();
        }
        catch(Exception exception)
        {
          System.out.println((new StringBuffer()).append("create bin npc pic : ").append(id).toString());
          exception.printStackTrace();
        }
      }
      return bodyPic;

    default:
      return null;
    }
  }

  /**
   * Each palette entry becomes the mean of its red, green and blue, so (30, 60, 90) becomes 60 in
   * all three. The caller's array is changed in place, and null is returned if decoding fails.
   */
  public static Image loadGrayImage(byte png[])
  {
    Image image = null;
    int chunk[] = {
      0, 0, 0
    };
    findPaletteChunk(png, chunk);
    int count = chunk[2];
    int offset = chunk[0];
    for(int k = 0; k < count; k++)
    {
      int sum = (png[offset] & 0xff) + (png[offset + 1] & 0xff) + (png[offset + 2] & 0xff);
      byte grey = (byte)(sum / 3);
      png[offset] = grey;
      png[offset + 1] = grey;
      png[offset + 2] = grey;
      offset += 3;
    }

    fixChunkCrc(png, chunk);
    try
    {
      image = Image.createImage(png, 0, png.length);
    }
    catch(Exception exception)
    {
      System.out.println((new StringBuffer()).append("getGrayImage  &&  ").append(exception.toString()).toString());
    }
    return image;
  }

  /**
   * Every palette entry is set to the one 0xRRGGBB color, so all palette colors become that color.
   * png is changed in place.
   */
  public static Image loadTintedImage(byte png[], int color)
  {
    Image image = null;
    int chunk[] = {
      0, 0, 0
    };
    findPaletteChunk(png, chunk);
    int count = chunk[2];
    int offset = chunk[0];
    for(int k = 0; k < count; k++)
    {
      png[offset] = (byte)(color >> 16);
      png[offset + 1] = (byte)(color >> 8);
      png[offset + 2] = (byte)color;
      offset += 3;
    }

    fixChunkCrc(png, chunk);
    try
    {
      image = Image.createImage(png, 0, png.length);
    }
    catch(Exception exception)
    {
      System.out.println((new StringBuffer()).append("getGrayImage  &&  ").append(exception.toString()).toString());
    }
    return image;
  }

  /**
   * from and to are parallel 0xRRGGBB lists, and to needs at least from.length entries. Each pair
   * replaces one matching entry.
   */
  public static Image loadPalettedImage(byte png[], int from[], int to[])
  {
    Image image = null;
    int chunk[] = {
      0, 0, 0
    };
    findPaletteChunk(png, chunk);
    int j = from.length;
    for(int i = 0; i < j; i++)
      swapPaletteColor(png, chunk, from[i], to[i]);

    fixChunkCrc(png, chunk);
    try
    {
      image = Image.createImage(png, 0, png.length);
    }
    catch(Exception exception)
    {
      System.out.println((new StringBuffer()).append("getPalettedImage  &&  ").append(exception.toString()).toString());
    }
    return image;
  }

  /**
   * Single-pair form of loadPalettedImage.
   */
  public static Image loadImageWithColorSwap(byte png[], int from, int to)
  {
    Image image = null;
    int chunk[] = {
      0, 0, 0
    };
    findPaletteChunk(png, chunk);
    swapPaletteColor(png, chunk, from, to);
    fixChunkCrc(png, chunk);
    try
    {
      image = Image.createImage(png, 0, png.length);
    }
    catch(Exception exception)
    {
      System.out.println((new StringBuffer()).append("getPalettedImage  &&  ").append(exception.toString()).toString());
    }
    return image;
  }

  /** Finds the PNG "PLTE" chunk: chunk[0] = data offset, chunk[1] = CRC offset, chunk[2] = entry count. */
  public static void findPaletteChunk(byte png[], int chunk[])
  {
    int pos = 8;
    // Each chunk holds a 4-byte length, a 4-byte type, the data and a 4-byte CRC, so the next
    // chunk starts length + 12 bytes on. The scan starts after the 8-byte signature.
    while(png[pos + 4] != 80 || png[pos + 5] != 76 || png[pos + 6] != 84 || png[pos + 7] != 69)
      pos += readBigEndianInt(png, pos) + 8 + 4;

    int length = readBigEndianInt(png, pos);
    // Each palette entry takes three bytes.
    chunk[2] = length / 3;
    chunk[0] = pos + 8;
    chunk[1] = pos + 8 + length;
  }

  public static int readBigEndianInt(byte data[], int pos)
  {
    return (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16 | (data[pos + 2] & 0xff) << 8 | data[pos + 3] & 0xff;
  }

  /**
   * Replaces only the first entry equal to from; if none matches, the palette is unchanged.
   */
  public static void swapPaletteColor(byte png[], int chunk[], int from, int to)
  {
    byte red = (byte)(from >> 16);
    byte green = (byte)(from >> 8);
    byte blue = (byte)from;
    int offset = chunk[0];
    for(int l = 0; l < chunk[2]; l++)
    {
      if(red == png[offset] && green == png[offset + 1] && blue == png[offset + 2])
      {
        png[offset] = (byte)(to >> 16);
        png[offset + 1] = (byte)(to >> 8);
        png[offset + 2] = (byte)to;
        return;
      }
      offset += 3;
    }

  }

  /** Recomputes the CRC-32 of the palette chunk (type and data) after it was modified. */
  public static void fixChunkCrc(byte png[], int chunk[])
  {
    int crc = 0xffffffff;
    int table[] = new int[256];
    // The CRC also covers the 4 type bytes before the data, so it starts 4 bytes earlier and runs
    // 4 bytes longer.
    int start = chunk[0] - 4;
    int length = chunk[2] * 3 + 4;
    // Builds the CRC-32 table for the reflected polynomial 0xEDB88320 on every call.
    for(int n = 0; n < 256; n++)
    {
      int k = n;
      for(int l = 0; l < 8; l++)
        if((k & 1) == 1)
          k = 0xedb88320 ^ k >>> 1;
        else
          k >>>= 1;

      table[n] = k;
    }

    for(int n = start; n < length + start; n++)
      crc = table[(crc ^ png[n]) & 0xff] ^ crc >>> 8;

    // The inverted CRC is stored big-endian at the CRC offset found by findPaletteChunk.
    int result = ~crc;
    png[chunk[1]] = (byte)(result >>> 24);
    png[chunk[1] + 1] = (byte)(result >> 16);
    png[chunk[1] + 2] = (byte)(result >> 8);
    png[chunk[1] + 3] = (byte)result;
  }

}
