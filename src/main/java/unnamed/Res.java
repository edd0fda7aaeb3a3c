package unnamed;

/** The image packs, filled by the Loader (bg by GameScreen). */
public final class Res
{
  public static ImagePack main;
  public static ImagePack text;
  public static ImagePack items;
  public static ImagePack misc;
  public static ImagePack tiles;
  public static ImagePack bg;
}
