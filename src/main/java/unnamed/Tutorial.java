package unnamed;

/**
 * The tutorial page shown while controller.tutorialActive is set (1 to 7).
 */
public final class Tutorial {
	public static int step;
}
