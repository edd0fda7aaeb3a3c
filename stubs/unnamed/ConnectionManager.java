/*
 * STAND-IN, not the real SDK: replaces the phone's network SDK that RankScreen talks to, together
 * with its game server (GameServer, in this process, data in static memory). Requests are answered
 * at once through the Displayer callbacks: onResult for ranking (3), upload (2) and payment (6, 4);
 * onServerResponse for user info (7), challenge info (8), player pages (9), challenge (10) and give
 * up (11), the latter only while requestFlag == 1. Payment is never made: pay() always answers unpaid.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class ConnectionManager {
    /** RankScreen sets it to 1 before requests whose server events it wants, 0 to mute them. */
    public static int requestFlag;

    public UserInfo userInfo;
    public UserInfo[] players;
    public Challenge challenge;
    public Client client;
    private final Displayer displayer;

    public ConnectionManager(MIDlet midlet, Display display, Displayable nextScreen, int okKey, int backKey,
            int width, int height, Displayer listener, int appId, int channel, String real, Game game) {
        this.displayer = listener;
        this.client = new Client(this);
    }

    void respond(int type, int code) {
        if (requestFlag == 1) {
            displayer.onServerResponse(type, new ServerEvent(code));
        }
    }

    /** Nothing to open: the server is in this process. */
    public void prepareRanking() {
    }

    public void requestRanking() {
        String ranking = GameServer.ranking();
        displayer.onResult(3, false, ranking == null ? "null" : ranking);
    }

    /** The pump a real SDK needs; every reply here has already been delivered. */
    public void update() {
    }

    public void confirm() {
        displayer.onFinish(0);
    }

    /** An empty detail is taken from RankScreen.resultText, as the game passes "". */
    public void uploadScore(int score, String detail) {
        if (detail == null || detail.length() == 0) {
            detail = RankScreen.resultText;
        }
        displayer.onResult(2, false, GameServer.upload(score, detail));
    }

    public void close() {
    }

    /** Q-coin purchase of item: always unpaid (onResult's flag true = error). */
    public void pay(int item) {
        displayer.onResult(6, true, "正在连接Q币支付...");
        displayer.onResult(4, true, "支付服务暂时无法连接，本次购买没有完成，也没有扣除任何Q币。"
                + "您所选的无限道具或无限锤子仍未开通，请稍后连接网络再试一次。");
    }
}
