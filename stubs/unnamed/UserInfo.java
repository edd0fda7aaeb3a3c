/*
 * STAND-IN for the network SDK's user / player record (see ConnectionManager). gender 1 is female;
 * detail is "combo|hammers|time|"; status is 1 while the user has a challenge running.
 */
package unnamed;

public class UserInfo {
    public String id;
    public String nickname;
    public int gender;
    public int score;
    public String detail = "";
    public int status;

    public UserInfo(String id, String nickname, int gender, int score, String detail) {
        this.id = id;
        this.nickname = nickname;
        this.gender = gender;
        this.score = score;
        this.detail = detail;
    }

    UserInfo copy() {
        UserInfo u = new UserInfo(id, nickname, gender, score, detail);
        u.status = status;
        return u;
    }
}
