package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * The role animation table. The resource /<name> holds one line per frame:
 * "imageIndex anchorX anchorY", where imageIndex is an image of the owner's type 3 pack (-1 =
 * none) and the anchor is the role's reference point (bottom centre) from the image's top-left.
 */
public class RoleData
{
  private Drawable owner;
  private int table[];
  private int frames;
  private int frame;

  public RoleData(Drawable owner, String name, int frames)
  {
    this.owner = owner;
    this.frames = frames;
    table = new int[frames * 3];
    for(int i = 0; i < frames; i++)
      table[i * 3] = -1;
    try
    {
      InputStream in = getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString());
      if(in == null)
        throw new IOException(new StringBuffer().append("no /").append(name).toString());
      // numbers separated by anything that is neither a digit nor '-'
      int k = 0;
      int value = 0;
      boolean inNumber = false;
      boolean negative = false;
      for(int c = in.read(); k < table.length; c = in.read())
      {
        if(c >= '0' && c <= '9')
        {
          value = value * 10 + (c - '0');
          inNumber = true;
        }
        else if(c == '-' && !inNumber)
        {
          negative = true;
        }
        else
        {
          if(inNumber)
            table[k++] = negative ? -value : value;
          value = 0;
          inNumber = false;
          negative = false;
          if(c == -1)
            break;
        }
      }
      in.close();
    }
    catch(IOException exception)
    {
      System.out.println(new StringBuffer().append("roledata: ").append(exception.toString()).toString());
    }
  }

  /** A negative f selects frame -f (callers use it to read a size); out of range is clamped. */
  public void selectFrame(int f)
  {
    if(f < 0)
      f = -f;
    frame = f < frames ? f : frames - 1;
  }

  private Image image()
  {
    int index = table[frame * 3];
    if(index < 0)
      return null;
    ImagePack pack = owner.getSprite(3, index);
    return pack == null ? null : pack.get(index);
  }

  public int frameWidth()
  {
    Image img = image();
    return img == null ? 0 : img.getWidth();
  }

  public int frameHeight()
  {
    Image img = image();
    return img == null ? 0 : img.getHeight();
  }

  public int anchorX()
  {
    return table[frame * 3 + 1];
  }

  public int anchorY()
  {
    return table[frame * 3 + 2];
  }

  public void draw(int x, int y, int anchor, int transform)
  {
    Image img = image();
    if(img != null)
      GameCanvas.drawTransformed(img, x, y, anchor, transform);
  }
}
