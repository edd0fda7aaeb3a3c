/*
 * STAND-IN for the network SDK's session (see ConnectionManager): what the last replies brought
 * back to the phone.
 */
package unnamed;

public class Session {
    UserInfo userInfo;
    UserInfo[] players = new UserInfo[0];
    Challenge challenge;

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public boolean isLoggedIn() {
        return GameServer.loggedIn;
    }

    public UserInfo[] getPlayers() {
        return players;
    }

    public Challenge getChallenge() {
        return challenge;
    }
}
