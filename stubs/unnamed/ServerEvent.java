/*
 * STAND-IN for the network SDK's server event record (see ConnectionManager): a reply code, 0 = ok.
 */
package unnamed;

public class ServerEvent {
    public int code;

    public ServerEvent(int code) {
        this.code = code;
    }
}
