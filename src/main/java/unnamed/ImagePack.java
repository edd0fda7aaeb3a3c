package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A pack of PNG images read from the resources /<name>/0.png .. /<name>/<count-1>.png. The raw
 * bytes are kept, and each image is decoded on its first get and cached.
 */
public class ImagePack
{
  public Image last;
  private String name;
  private byte data[][];
  private Image images[];
  private Image shaded[];
  private int shadedPct[];
  private Image faded[];

  /** cacheSize: every caller passes count, so every decoded image stays cached. */
  public ImagePack(String name, int count, int cacheSize)
  {
    this.name = name;
    data = new byte[count][];
    images = new Image[count];
    shaded = new Image[count];
    shadedPct = new int[count];
    faded = new Image[count];
  }

  /** Reads the bytes of every image; a missing id stays null. */
  public void load() throws IOException
  {
    int found = 0;
    byte buf[] = new byte[512];
    for(int id = 0; id < data.length; id++)
    {
      InputStream in = getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append("/").append(id).append(".png").toString());
      if(in == null)
        continue;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try
      {
        for(int n; (n = in.read(buf)) > 0;)
          out.write(buf, 0, n);
      }
      finally
      {
        in.close();
      }
      data[id] = out.toByteArray();
      found++;
    }
    if(found == 0)
      throw new IOException(new StringBuffer().append("no images in /").append(name).toString());
  }

  public Image get(int id)
  {
    last = null;
    if(id >= 0 && id < data.length && data[id] != null)
    {
      if(images[id] == null)
        images[id] = Image.createImage(data[id], 0, data[id].length);
      last = images[id];
    }
    return last;
  }

  public void release()
  {
    for(int id = 0; id < data.length; id++)
    {
      data[id] = null;
      images[id] = null;
      shaded[id] = null;
      faded[id] = null;
    }
    last = null;
  }

  /** A copy of image id at pct% opacity (0..100); the last copy per id is kept. slot is unused. */
  public Image getShaded(int id, byte slot, int pct)
  {
    Image img = get(id);
    if(img == null)
      return null;
    pct = pct < 0 ? 0 : (pct > 100 ? 100 : pct);
    if(shaded[id] == null || shadedPct[id] != pct)
    {
      int w = img.getWidth();
      int h = img.getHeight();
      int argb[] = new int[w * h];
      img.getRGB(argb, 0, w, 0, 0, w, h);
      for(int i = 0; i < argb.length; i++)
        argb[i] = ((argb[i] >>> 24) * pct / 100) << 24 | (argb[i] & 0xffffff);
      shaded[id] = Image.createRGBImage(argb, w, h, true);
      shadedPct[id] = pct;
    }
    last = shaded[id];
    return last;
  }

  /** A grey copy of image id (its PNG must have a palette); level is unused. */
  public Image getFaded(int id, byte level)
  {
    last = null;
    if(id >= 0 && id < data.length && data[id] != null)
    {
      if(faded[id] == null)
      {
        byte copy[] = new byte[data[id].length];
        System.arraycopy(data[id], 0, copy, 0, copy.length);
        faded[id] = Role.loadGrayImage(copy);
      }
      last = faded[id];
    }
    return last;
  }
}
