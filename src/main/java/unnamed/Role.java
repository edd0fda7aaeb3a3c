package unnamed;

import javax.microedition.lcdui.Image;

public class Role
  implements Drawable
{

  private static Game game;
  public int roleType;
  public int state;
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


  public Role(Game game1, int roleType1)
  {
    roleType = -1;
    state = -1;
    frame = 0;
    frameTimer = 0;
    frameLength = 3;
    flags = 0;
    game = game1;
    roleType = roleType1;
    if(roleData == null)
      roleData = new RoleData(this, "roledata", 43);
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
        if(frameTimer / frameLength == 1)
        {
          frame = GameCanvas.wrapIncrement(frame, 2, true);
          frameTimer = 0;
        }
        break;

      case 2:
        baseFrame = 2;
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
        frame++;
        if(frame >= 8)
        {
          state = 1;
          frame = 0;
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
      roleData.draw(posX - roleData.anchorX(), posY - roleData.anchorY(), 20, 0);
    }
  }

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

  public static Image loadGrayImage(byte abyte0[])
  {
    Image Image1 = null;
    int ai[] = {
      0, 0, 0
    };
    findPaletteChunk(abyte0, ai);
    int i = ai[2];
    int j = ai[0];
    for(int k = 0; k < i; k++)
    {
      int l = (((int)abyte0[j + 0]) & 0xff) + (((int)abyte0[j + 1]) & 0xff) + (((int)abyte0[j + 2]) & 0xff);
      byte byte0 = (byte)(l / 3);
      abyte0[j + 0] = byte0;
      abyte0[j + 1] = byte0;
      abyte0[j + 2] = byte0;
      j += 3;
    }

    fixChunkCrc(abyte0, ai);
    try
    {
      Image1 = Image.createImage(abyte0, 0, abyte0.length);
    }
    catch(Exception exception)
    {
      System.out.println((new StringBuffer()).append("getGrayImage  &&  ").append(exception.toString()).toString());
    }
    return Image1;
  }

  public static Image loadTintedImage(byte abyte0[], int i)
  {
    Image Image1 = null;
    int ai[] = {
      0, 0, 0
    };
    findPaletteChunk(abyte0, ai);
    int j = i;
    int k = ai[2];
    int l = ai[0];
    for(int i1 = 0; i1 < k; i1++)
    {
      abyte0[l + 0] = (byte)(j >> 16);
      abyte0[l + 1] = (byte)(j >> 8);
      abyte0[l + 2] = (byte)j;
      l += 3;
    }

    fixChunkCrc(abyte0, ai);
    try
    {
      Image1 = Image.createImage(abyte0, 0, abyte0.length);
    }
    catch(Exception exception)
    {
      System.out.println((new StringBuffer()).append("getGrayImage  &&  ").append(exception.toString()).toString());
    }
    return Image1;
  }

  public static Image loadPalettedImage(byte abyte0[], int ai[], int ai1[])
  {
    Image Image1 = null;
    int ai2[] = {
      0, 0, 0
    };
    findPaletteChunk(abyte0, ai2);
    int j = ai.length;
    for(int i = 0; i < j; i++)
      swapPaletteColor(abyte0, ai2, ai[i], ai1[i]);

    fixChunkCrc(abyte0, ai2);
    try
    {
      Image1 = Image.createImage(abyte0, 0, abyte0.length);
    }
    catch(Exception exception)
    {
      System.out.println((new StringBuffer()).append("getPalettedImage  &&  ").append(exception.toString()).toString());
    }
    return Image1;
  }

  public static Image loadImageWithColorSwap(byte abyte0[], int i, int j)
  {
    Image Image1 = null;
    int ai[] = {
      0, 0, 0
    };
    findPaletteChunk(abyte0, ai);
    swapPaletteColor(abyte0, ai, i, j);
    fixChunkCrc(abyte0, ai);
    try
    {
      Image1 = Image.createImage(abyte0, 0, abyte0.length);
    }
    catch(Exception exception)
    {
      System.out.println((new StringBuffer()).append("getPalettedImage  &&  ").append(exception.toString()).toString());
    }
    return Image1;
  }

  /** Finds the PNG "PLTE" chunk: ai[0] = data offset, ai[1] = CRC offset, ai[2] = entry count. */
  public static void findPaletteChunk(byte abyte0[], int ai[])
  {
    int i = 8;
    while(abyte0[i + 4] != 80 || abyte0[i + 5] != 76 || abyte0[i + 6] != 84 || abyte0[i + 7] != 69)
      i += readBigEndianInt(abyte0, i) + 8 + 4;

    int l = readBigEndianInt(abyte0, i);
    ai[2] = l / 3;
    ai[0] = i + 8;
    ai[1] = i + 8 + l;
  }

  public static int readBigEndianInt(byte abyte0[], int i)
  {
    return (abyte0[i] & 0xff) << 24 | (abyte0[i + 1] & 0xff) << 16 | (abyte0[i + 2] & 0xff) << 8 | abyte0[i + 3] & 0xff;
  }

  public static void swapPaletteColor(byte abyte0[], int ai[], int i, int j)
  {
    byte byte0 = (byte)(i >> 16);
    byte byte1 = (byte)(i >> 8);
    byte byte2 = (byte)i;
    int k = ai[0];
    for(int l = 0; l < ai[2]; l++)
    {
      if(byte0 == abyte0[k] && byte1 == abyte0[k + 1] && byte2 == abyte0[k + 2])
      {
        abyte0[k + 0] = (byte)(j >> 16);
        abyte0[k + 1] = (byte)(j >> 8);
        abyte0[k + 2] = (byte)j;
        return;
      }
      k += 3;
    }

  }

  /** Recomputes the CRC-32 of the palette chunk (type and data) after it was modified. */
  public static void fixChunkCrc(byte abyte0[], int ai[])
  {
    int crc = 0xffffffff;
    int ai1[] = new int[256];
    int j1 = ai[0] - 4;
    int k11 = ai[2] * 3 + 4;
    for(int n = 0; n < 256; n++)
    {
      int k = n;
      for(int l = 0; l < 8; l++)
        if((k & 1) == 1)
          k = 0xedb88320 ^ k >>> 1;
        else
          k >>>= 1;

      ai1[n] = k;
    }

    for(int n = j1; n < k11 + j1; n++)
      crc = ai1[(crc ^ abyte0[n]) & 0xff] ^ crc >>> 8;

    int i = ~crc;
    abyte0[ai[1] + 0] = (byte)(i >>> 24);
    abyte0[ai[1] + 1] = (byte)(i >> 16);
    abyte0[ai[1] + 2] = (byte)(i >> 8);
    abyte0[ai[1] + 3] = (byte)i;
  }

}
