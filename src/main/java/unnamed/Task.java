package unnamed;

/**
 * The single job GameCanvas keeps running: a playing sound.
 */
public interface Task {
	boolean canStart() throws Exception;

	void start() throws Exception;

	void cancel() throws Exception;
}
