package unnamed;

/** Hands RoleData the image pack of a part type (Role answers type 3, the "role" pack). */
public interface Drawable
{
  public ImagePack getSprite(int type, int id);
}
