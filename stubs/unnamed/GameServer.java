/*
 * STAND-IN for the game server behind the network SDK (see ConnectionManager). It lives in this
 * process and keeps everything in static memory, so it outlasts screen changes and a new
 * ConnectionManager, and is lost when the program ends. Its player table starts with a few made-up
 * players of its own; the phone's user joins the ranking once a score is uploaded.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

final class GameServer {
    /** id, nickname, gender (1 female), best score, detail "combo|hammers|time|". */
    private static final String[][] SEED = {
        {"20001", "小林", "0", "2860", "31|0|00:04:12|"},
        {"20002", "晴天娃娃", "1", "2415", "24|1|00:05:03|"},
        {"20003", "阿杰", "0", "2190", "19|2|00:03:47|"},
        {"20004", "一只快乐的猫", "1", "1975", "17|0|00:06:20|"},
        {"20005", "老王", "0", "1730", "15|3|00:04:58|"},
        {"20006", "Mia", "1", "1512", "12|1|00:05:41|"},
        {"20007", "连连看新手", "0", "1280", "10|4|00:07:02|"},
        {"20008", "小雨", "1", "1105", "9|2|00:06:33|"},
        {"20009", "路人甲", "0", "940", "7|5|00:08:15|"},
        {"20010", "豆豆", "1", "760", "6|3|00:07:49|"},
        {"20011", "Kevin", "0", "530", "4|6|00:09:30|"},
        {"20012", "星星点灯", "1", "320", "3|2|00:10:04|"},
    };

    static final List<UserInfo> players = new ArrayList<>();
    static final UserInfo user = new UserInfo("10000", "玩家", 0, 0, "");
    static boolean loggedIn;
    static boolean uploaded;
    static Challenge running;
    private static UserInfo opponent;
    private static int nextChallengeId = 3001;

    static {
        for (String[] p : SEED) {
            players.add(new UserInfo(p[0], p[1], Integer.parseInt(p[2]), Integer.parseInt(p[3]), p[4]));
        }
        // Newcomers with low scores, so that all four tabs of ten in the player list have rows.
        for (int i = 13; i <= 36; i++) {
            players.add(new UserInfo(String.valueOf(20000 + i), "新手" + i, i % 2, 300 - (i - 12) * 10,
                    (i % 4) + "|" + (i % 3) + "|00:0" + (i % 10) + ":" + (10 + i) + "|"));
        }
    }

    private GameServer() {
    }

    /** Everyone with a score, best first, as "score|nick|#|score|nick..."; null when nobody has one. */
    static String ranking() {
        List<UserInfo> all = ranked();
        if (all.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (UserInfo u : all) {
            if (sb.length() > 0) {
                sb.append("|#|");
            }
            sb.append(u.score).append('|').append(u.nickname);
        }
        return sb.toString();
    }

    private static List<UserInfo> ranked() {
        List<UserInfo> all = new ArrayList<>(players);
        if (uploaded) {
            all.add(user);
        }
        all.sort((a, b) -> b.score - a.score);
        return all;
    }

    /** Keeps the user's best score and its detail, settles a running challenge, returns the reply text. */
    static String upload(int score, String detail) {
        boolean best = !uploaded || score > user.score;
        if (best) {
            user.score = score;
            user.detail = detail == null ? "" : detail;
        }
        uploaded = true;
        String text = "积分上传成功！本次积分：" + score + describe(detail) + "，最高积分：" + user.score
                + "，当前排名：第" + (ranked().indexOf(user) + 1) + "名。";
        if (running != null) {
            text += score > opponent.score
                    ? "挑战" + running.nickname + "成功！"
                    : "挑战" + running.nickname + "失败，对方积分：" + opponent.score + "。";
            running = null;
            opponent = null;
            user.status = 0;
        }
        return text;
    }

    /** "（最高连击：12，使用锤子：3，时间：00:01:20）" for "12|3|00:01:20|"; "" without all three fields. */
    private static String describe(String detail) {
        String[] f = detail == null ? new String[0] : detail.split("\\|");
        if (f.length < 3) {
            return "";
        }
        return "（最高连击：" + f[0] + "，使用锤子：" + f[1] + "，时间：" + f[2] + "）";
    }

    /** Page 1.. of the other players, size a page. */
    static UserInfo[] page(int page, int size) {
        int from = Math.max(0, (page - 1) * size);
        int to = Math.min(players.size(), from + size);
        if (page < 1 || from >= to) {
            return new UserInfo[0];
        }
        return players.subList(from, to).toArray(new UserInfo[0]);
    }

    /** 0 started, -1 a challenge is already running, 1 no such player. */
    static int challenge(String id) {
        if (running != null) {
            return -1;
        }
        for (UserInfo p : players) {
            if (p.id.equals(id)) {
                running = new Challenge(nextChallengeId++, p.nickname);
                opponent = p;
                user.status = 1;
                return 0;
            }
        }
        return 1;
    }

    /** 0 given up, 1 no running challenge has that id. */
    static int giveUp(int challengeId) {
        if (running == null || running.id != challengeId) {
            return 1;
        }
        running = null;
        opponent = null;
        user.status = 0;
        return 0;
    }
}
