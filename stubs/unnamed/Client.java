/*
 * STAND-IN for the network SDK's request client (see ConnectionManager). Each request is answered
 * at once by the in-process GameServer; server events go out through ConnectionManager.respond.
 */
package unnamed;

public class Client {
    public static final int USER_INFO = 1001;
    public static final int CHALLENGE_INFO = 1002;

    public Session session = new Session();
    private final ConnectionManager manager;

    Client(ConnectionManager manager) {
        this.manager = manager;
    }

    /** 1001: user info (type 7); 1002: running challenge (type 8); any other code gives up that challenge (type 11). */
    public void send(int code) {
        if (code == USER_INFO) {
            session.userInfo = GameServer.user.copy();
            manager.respond(7, 0);
        } else if (code == CHALLENGE_INFO) {
            session.challenge = GameServer.running;
            manager.respond(8, session.challenge != null ? 0 : 1);
        } else {
            int result = GameServer.giveUp(code);
            if (result == 0) {
                session.challenge = null;
            }
            manager.respond(11, result);
        }
    }

    public void requestPage(int page, int size, int kind) {
        session.players = GameServer.page(page, size);
        manager.respond(9, 0);
    }

    public void requestChallenge(String id, String detail, int score) {
        manager.respond(10, GameServer.challenge(id));
    }

    public void login(int type, int appId) {
        GameServer.loggedIn = true;
    }
}
