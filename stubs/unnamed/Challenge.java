/*
 * STAND-IN for the network SDK's challenge record (see ConnectionManager). The id is what a give-up
 * sends back; the server never hands out 1001 or 1002, which are request codes.
 */
package unnamed;

public class Challenge {
    public int id;
    public String nickname;

    public Challenge(int id, String nickname) {
        this.id = id;
        this.nickname = nickname;
    }
}
