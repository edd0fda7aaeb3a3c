/*
 * Runs the online score screens of a game: a ranking list, a score-upload prompt, a login prompt,
 * a paged player list with the player's own stats, a challenge-connection screen and a give-up
 * screen, each identified by a screen ID from 60000 to 60005. Control enters in two ways: the menu
 * calls paintScreen with the active screen ID, which draws that screen from its own state field
 * and reacts to the last key; and the connection manager calls back onResult and onServerResponse,
 * which set those state fields or switch screens through loadPage, loadDetail and giveUp. The
 * fields lines and scrollPos are shared by the ranking list, the upload text and the message drawn
 * by paint, so whichever path sets lines last decides what those views draw.
 * ConnectionManager.requestFlag is set before several requests.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class RankScreen implements Displayer, KeyListener {

    /**
     * Read only in submitScore, for the current stage's combo, score and hammer counts.
     */
    private Game game;
    /**
     * Index into qqnet.players, copied from scroller.selected when a row is confirmed, and reused
     * when a failed challenge or a give-up leads back to the challenge request.
     */
    public int selectedIndex; // 选定的选手
    private MenuView menuView = null;
    /**
     * Network helper built in the constructor with this screen as its callback target; every
     * request in this class goes through it or its client.
     */
    ConnectionManager qqnet = null;
    private String real = "";
    /**
     * Contents depend on the active view: player entries split on "|#|" in ranking state 2,
     * otherwise wrapped text lines for drawTextList or the centred message in paint.
     */
    private String[] lines = null;
    /**
     * Index of the first visible entry in lines; onCommand resets it to 0.
     */
    private int scrollPos = 0;
    /**
     * Upload screen state as drawn by paintScreen 60001: 0 shows the prompt, 1 is uploading, 2
     * shows the failure text with a retry, 3 shows the server's reply.
     */
    private int uploadState = 0; // 上传积分状态
    /**
     * Last score passed to submitScore; shown in the upload prompt and sent by uploadScore.
     */
    private int score = 0;
    /**
     * Static copy of the detail string from the last submitScore call.
     */
    public static String resultText;
    /**
     * Ranking screen state: 1 fetching, 2 list of entries in lines, 3 wrapped text in lines.
     */
    private int state = 0;
    /**
     * Chooses where key -7 leads from the ranking screen: 0 back to the menu, 1 to the previous
     * screen; showRanking sets it to 0.
     */
    private int phase = 0;
    /**
     * Set only by onResult for errors on request IDs 1 and 6; a non-empty value makes paint draw
     * it.
     */
    private String message = ""; // 网络请求返回的消息

    /**
     * Set true by onResult together with message and lines, and cleared by paint on key -7, so
     * paint draws nothing until a new error message arrives.
     */
    public boolean ready = false; // 数据是否已经准备完毕？
    /**
     * Starts off the right edge at 320; the list page moves it 3 pixels left per draw.
     */
    private int scrollX = 320; // 绘制字符串滚动效果变量

    /**
     * When false, submitScore skips all network and cache work and only records the score.
     */
    public boolean online = false;
    private int presentState = 0; // 当前页面的状态0:获取网络数据,1:显示网络数据(player list), 2:获取网络数据异常
    /**
     * Page of the player list, kept in 1..4 by the left and right key handling.
     */
    public int pageNo = 4;    // 显示第几页
    private int connState = 0; // 网络连接上挑战服务器的状态, 0:请求网络连接,1:显示连接成功,2:挑战异常,3:正在挑战其他选手
    private int giveUpState = 0; // 0: 连接到服务器发出放弃指令; 1:放弃成功; 2:放弃失败,可重新尝试
    /**
     * Set when submitScore caches a better score, which stops the list page from rebuilding
     * userInfo_mine from the server data.
     */
    private boolean hasCache = false; // 是否存有自己的qq网络数据缓存
    /**
     * Records whether the reply to the challenge request returned 0 or -1, so the later
     * challenge-info reply knows which screen state to enter.
     */
    private int retryFlag = 0; // 0:可以开始挑战, 1:正在挑战其他选手
    /**
     * Player-list widget; loadPage configures it, and the list page reads count, top, visibleCount
     * and selected from it.
     */
    public ScrollBar scroller;
    /**
     * Set to 0 in drawRow before each use.
     */
    private int offsetY = 3; // 选中玩家时的绘制偏移量
    private int[] rankValues = new int[5];
    // 网络user信息绘制辅助变量 [最高连击, 使用锤子, 时间]
    private String[] userInfo = new String[5];
    /**
     * The player's own stats in the order of the comment above; replaced by splitFields, whose
     * arrays have three entries.
     */
    private String[] userInfo_mine = new String[5];



    /**
     * Creates the connection manager with this screen as its callback and the scroll list with
     * this screen as an argument; no request is sent here.
     */
    public RankScreen(MIDlet midlet, Display display, Displayable nextScreen,
            int maxLevel, int restX, int restY, int x, int y, int gap, MenuView menuView, Game game) {
        this.game = game;
        qqnet = new ConnectionManager(midlet, display, nextScreen,
                -6, -7, 320, 240, this, 101, 64, real, game);
        this.menuView = menuView;
        if (scroller == null) {
            scroller = new ScrollBar(0, 1, 1, this);
        }
    }

    /**
     * Splits text into lines with StringUtil.wrap, using '\n' as the break character and width as
     * its limit, and replaces lines.
     */
    private void setLines(String text, int width) {
        lines = StringUtil.wrap(text, '\n', width);
    }

    // 按方向键滚动文字，显示在区域内，带滚动条
    private void drawTextList(int x, int y, int width, int height, int anchor, int bgcolor, int color) {
        GameScreen.drawFrame(GameCanvas.graphics, 15, 50, 290, 165);
        switch (GameCanvas.currentKey) {
            case -2:
            case 56:
                // 下
                if (scrollPos + 9 < lines.length) {
                    scrollPos = GameCanvas.wrapIncrement(scrollPos,
                            lines.length, false);
                }
                break;
            case -1:
            case 50:
                // 上
                if (scrollPos > 0) {
                    scrollPos = GameCanvas.wrapDecrement(scrollPos,
                            lines.length, false);
                }
                break;
        }
        int temp_y = 55;
        // A scrollbar is drawn only when the text is longer than one 9-line window.
        if (9 < lines.length) {
            GameCanvas.graphics.setColor(0x254A);
            GameCanvas.graphics.drawRect(310, 55, 2, 185);
            GameCanvas.graphics.setColor(0x0B607D);
            GameCanvas.graphics.fillRect(311, 55, 1, 185);
            GameCanvas.graphics.setColor(0x49F9FA);
            // The thumb's height is 185 * 9 / lines.length and its offset is proportional to
            // scrollPos: with 18 lines the thumb is 92 pixels high and, at scrollPos 9, starts at
            // 55 + 9 * 185 / 18 = 147.
            GameCanvas.graphics.fillRect(311, 55 + scrollPos * 185 / lines.length, 1, 1665 / lines.length);
        }
        GameCanvas.graphics.setColor(0xffffff);
        // Stops at whichever comes first, the ninth line from scrollPos or the end of lines.
        for (int j = scrollPos; j < scrollPos + 9 && j < lines.length; j++) {
            Fill.drawText(GameCanvas.graphics, lines[j], 160, temp_y, 0x11, 0, color);
            temp_y += 20;
        }
    }

    /**
     * Records the upload state and, for states 0, 2 and 3, rewraps txt at 280 into lines for
     * drawTextList; state 1 leaves lines as it is.
     */
    private void setUploadState(int st, String txt) {
        uploadState = st;
        switch (st) {
            case 0:
            case 2:
            case 3: {
                setLines(txt, 280);
                break;
            }
            case 1: {
                return;
            }
        }

    }

    /**
     * Runs the side effect for the new ranking state before storing it: 1 asks qqnet to prepare
     * the ranking, 2 splits param into one entry per player, and 3 wraps param at 310 as plain
     * text.
     */
    private void changeState(int st, String param) {
        switch (st) {
            case 1: {
                qqnet.prepareRanking();
                break;
            }
            case 2: {
                // Each entry is expected as score, a '|' and a nickname; paintScreen 60000 draws
                // an entry that lacks this shape as a single line.
                lines = StringUtil.split(param, "|#|");
                break;
            }
            case 3: {
                setLines(param, 310);
                break;
            }
        }
        state = st;
    }


    /**
     * Draws the centred message from onResult over the menu background; key -7 drops the message
     * data so nothing is drawn until ready is set again.
     */
    public final void paint(Graphics g) {
        if (GameCanvas.lastKey == -7) {
            lines = null;
            ready = false;
        }
        if (!ready) {
            return;
        }
        menuView.drawBackground();
        g.setColor(0xffffff);
        if (message.length() > 0) {
            // Centres the block vertically with 20-pixel line spacing: 3 lines start at (240 - 58)
            // / 2 = 91, then 111 and 131.
            int currentY = (240 - (20 * lines.length - 2)) / 2;
            // A single line draws message itself rather than lines[0], so text that fits on one
            // line appears unchanged.
            if (lines.length == 1) {
                Fill.drawText(GameCanvas.graphics, message, 160, currentY, 17, 0xffffff,
                        0x000000);
            } else {
                for (int loop = 0; loop < lines.length; loop++) {
                    Fill.drawText(GameCanvas.graphics, lines[loop], 160, currentY + 20 * loop, 17, 0xffffff,
                            0x000000);
                }
            }
        }
    }

    public final void updateMenu(boolean lastList) {
        menuView.refresh(lastList);
    }

    /**
     * Handles replies from qqnet by request ID, for errors and successes separately; request IDs
     * not listed below are ignored.
     */
    public final void onResult(int requestID, boolean isError, String realData) {
        System.out.println(new StringBuffer().append("bError == ").append(isError).append("   result = ").append(realData).toString());
        if (isError) {
            switch (requestID) {
                case 1:
                // Errors on requests 1 and 6 become the message drawn by paint, with ready set so
                // that paint shows it.
                case 6: {
                    message = realData;
                    lines = StringUtil.wrap(message, '\n', 310);
                    this.ready = true;
                    return;
                }
                case 2: {
                    // An upload reply, error or not, moves the upload screen to state 3 with the
                    // reply text.
                    setUploadState(3, realData);
                    break;
                }
                case 3: {
                    changeState(3, realData);
                    return;
                }
                case 4: {
                    // A payment failure is wrapped into lines with a fixed prefix; no state field
                    // changes.
                    String msg = "Q币支付失败：" + realData;
                    setLines(msg, 310);
                    return;
                }
            }
        } else {
            switch (requestID) {
                case 2: {
                    setUploadState(3, realData);
                    break;
                }
                case 3: {
                    // Both a null reply and the literal text "null" count as no ranking data and
                    // show a text page instead of the list.
                    if (realData == null || realData.equals("null")) {
                        changeState(3, "无排行榜数据");
                    } else {
                        changeState(2, realData);
                    }
                    return;
                }
                case 4: {
                    menuView.onPaySuccess();
                    return;
                }
            }
        }
    }

    public final void onCommand(int commandID) {
        // Each screen starts with its text at the top; the ranking and the upload text share scrollPos.
        scrollPos = 0;
        switch (commandID) {
            // Starts the ranking screen in its fetching state, which also prepares the ranking,
            // then sends the request; the reply arrives through onResult with ID 3.
            case 60000: {
                changeState(1, "");
                qqnet.requestRanking();
                GameCanvas.setStarted(true);
                return;
            }
            case 60001: {
                // Opens the upload prompt with the score stored by submitScore.
                setUploadState(0, "恭喜你!当前积分为：" + score + "(挑战成功获得锤子*5，失败获得锤子*1)，强烈推荐您免费上传积分，联网挑战其他玩家！");
                return;
            }
        }

    }


    /**
     * Draws the screen named by screenID and handles the keys for it; each call reads
     * GameCanvas.lastKey or currentKey, so one call both renders and reacts to input. The anchors
     * 17, 20, 24 and 3 are the MIDP Graphics combinations TOP|HCENTER, TOP|LEFT, TOP|RIGHT and
     * HCENTER|VCENTER.
     */
    public final void paintScreen(int screenID, Graphics g) {
        switch (screenID) {
            case 60000: {
                menuView.drawBackground();
                g.setColor(0x0);
                Fill.drawText(GameCanvas.graphics, "积分排行榜", 160, 17 - 1, 17, 0xffffff,
                        0x000000);
                g.setColor(0xffffff);
                g.drawLine(0, 50, 320, 50);
                g.setColor(0xffffff);
                switch (state) {
                    case 1: {
                        Fill.drawText(GameCanvas.graphics, "正在获取积分...", 160, 55, 0x11, 0xffffff,
                                0x000000);
                        // While fetching, each draw calls qqnet.update until onResult moves the
                        // ranking to state 2 or 3.
                        qqnet.update();
                        break;
                    }
                    case 2: {
                        // An empty split result shows a fixed no-data message instead of the
                        // table.
                        if (lines.length <= 0) {
                            Fill.drawText(GameCanvas.graphics, "无积分数据", 160, 55, 0x11, 0xffffff,
                                    0x000000);
                            break;
                        }
                        switch (GameCanvas.currentKey) {
                            case -2:
                            case 56:
                                // The table shows 6 rows, so scrolling stops once the last entry
                                // is visible; the scrollbar below uses 132 pixels with a thumb of
                                // 132 * 6 / lines.length.
                                if (scrollPos + 6 < lines.length) {
                                    scrollPos = GameCanvas.wrapIncrement(scrollPos, lines.length, false);
                                }
                                break;
                            case -1:
                            case 50:
                                if (scrollPos > 0) {
                                    scrollPos = GameCanvas.wrapDecrement(scrollPos, lines.length, false);
                                }
                                break;
                        }
                        int temp_y = 75;
                        if (6 < lines.length) {
                            GameCanvas.graphics.setColor(0x254A);
                            GameCanvas.graphics.drawRect(310, 75, 2, 132);
                            GameCanvas.graphics.setColor(0x0B607D);
                            GameCanvas.graphics.fillRect(311, 75, 1, 132);
                            GameCanvas.graphics.setColor(0x49F9FA);
                            GameCanvas.graphics.fillRect(311, 75 + scrollPos * 132 / lines.length, 1, 132 * 6 / lines.length);
                        }
                        GameCanvas.graphics.setColor(0xffffff);
                        Fill.drawText(GameCanvas.graphics, "排名", 20, 55, 17, 0xffffff, 0x000000);
                        Fill.drawText(GameCanvas.graphics, "分数", 175, 55, 0x18, 0xffffff, 0x000000);
                        Fill.drawText(GameCanvas.graphics, "QQ昵称", 185, 55, 0x14, 0xffffff, 0x000000);
                        for (int i = scrollPos; i < scrollPos + 6 && i < lines.length; i++) {
                            String resultString;
                            int index;
                            // An entry with '|' after its first character is split into score and
                            // nickname: "1520|abcdef" at index 0 draws rank 1, score 1520
                            // right-aligned at x 175, and the name cut to "abc..." because it is
                            // longer than 4 characters.
                            if ((index = lines[i].indexOf("|")) > 0) {
                                Fill.drawText(GameCanvas.graphics, new StringBuffer().append("").append(i + 1).toString(), 20, temp_y, 0x11, 0xffffff, 0x000000);
                                Fill.drawText(GameCanvas.graphics, lines[i].substring(0, index), 175, temp_y, 0x18, 0xffffff, 0x000000);
                                String qqname;
                                if (lines[i].substring(index + 1, lines[i].length()).length() > 4) {
                                    qqname = new StringBuffer().append(lines[i].substring(index + 1, lines[i].length()).substring(0, 3)).append("...").toString();
                                } else {
                                    qqname = lines[i].substring(index + 1, lines[i].length());
                                }
                                Fill.drawText(GameCanvas.graphics, qqname, 185, temp_y, 0x14, 0xffffff, 0x000000);
                            } else {
                                // An entry without a usable '|' is drawn as the rank, a dot and
                                // the whole entry, left-aligned at x 10.
                                resultString = new StringBuffer().append(i + 1).append(".").append(lines[i].substring(0, lines[i].length())).toString();
                                Fill.drawText(GameCanvas.graphics, resultString, 10, temp_y, 0x14, 0xffffff, 0x000000);
                            }
                            temp_y += 20;
                        }
                        break;
                    }
                    case 3: {
                        drawTextList(160, 55,
                                310, 185, 17, 0, 0xffffff);
                        break;
                    }
                }
                // Only the list and text states get the soft-key labels and key handling; during
                // the fetch keys are not handled here.
                if (state > 1) {
                    menuView.drawOkKey();
                    menuView.drawBackKey();
                    switch (GameCanvas.lastKey) {
                        default: {
                            return;
                        }
                        case -7: {
                            if (phase == 0) {
                                menuView.backToMenu();
                            } else if (phase == 1) {
                                menuView.backToPrevious();
                            }
                            return;
                        }
                        case -6: {
                            qqnet.confirm();
                            return;
                        }
                    }
                }
                return;
            }
            // Upload screen: shows the prompt, progress, failure or reply text according to
            // uploadState, and sends the upload when it is confirmed.
            case 60001: {
                menuView.drawBackground();
                g.setColor(0x0);
                Fill.drawText(GameCanvas.graphics, "上传积分", 160, 17 - 1, 17, 0xffffff, 0x000000);
                g.setColor(0xffffff);
                g.drawLine(0, 50, 320, 50);
                g.setColor(0xffffff);
                switch (uploadState) {
                    case 0: {
                        drawTextList(160, 55, 310, 185, 17, 0, 0xffffff);
                        menuView.drawOkKey();
                        menuView.drawBackKey();
                        switch (GameCanvas.lastKey) {
                            case -7:
                                menuView.skipUpload();
                                return;
                            case -6:
                            case -5:
                                // Keys -6 and -5 both start the upload of the stored score.
                                setUploadState(1, "正在上传...");
                                qqnet.uploadScore(score, "");
                                return;
                        }
                        return;
                    }
                    case 1: {
                        Fill.drawText(GameCanvas.graphics, "正在上传...", 160, 55, 0x11, 0xffffff, 0x000000);
                        setUploadState(2, "积分上传失败！");
                        return;
                    }
                    case 2: {
                        drawTextList(160, 55,
                                310, 185, 17, 0, 0xffffff);
                        menuView.drawOkKey();
                        menuView.drawBackKey();
                        switch (GameCanvas.lastKey) {
                            case -7:
                                menuView.skipUpload();
                                return;
                            case -6:
                                // Before a retry, if the session's user info has status 1, request
                                // 1002 is sent with requestFlag 0, and then the score is uploaded
                                // again.
                                if (qqnet.client.session.getUserInfo() != null && qqnet.client.session.getUserInfo().status == 1) {
                                    ConnectionManager.requestFlag = 0;
                                    qqnet.client.send(1002);
                                }
                                setUploadState(1, "");
                                qqnet.uploadScore(score, "");
                                return;
                        }
                        return;
                    }
                    case 3: {
                        drawTextList(160, 55,
                                310, 185, 17, 0, 0xffffff);
                        menuView.drawOkKey();
                        menuView.drawBackKey();
                        switch (GameCanvas.lastKey) {
                            case -6: {
                                qqnet.confirm();
                                return;
                            }
                            case -7: {
                                menuView.skipUpload();
                                return;
                            }
                        }
                        return;
                    }
                }
                return;
            }
            // If the session is logged in this goes straight to fetching page 1; otherwise it asks
            // the user to log in, and keys -6, -5, 53 and 103 repeat the login prompt.
            case 60002: {
                menuView.drawBackground();
                if (qqnet.client.session.isLoggedIn()) {
                    loadPage(1, 0);
                } else {
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.drawString("请先登录QQ", 160, 240 / 2, 17);
                    menuView.drawOkKey();
                    menuView.drawBackKey();
                    switch (GameCanvas.lastKey) {
                        case -7:
                            menuView.backToMenu();
                            return;
                        case -6:
                        case -5:
                        case 53:
                        case 103:
                            showLoginPrompt();
                    }
                }
                return;
            }
            // Player-list screen: tabs mark pageNo, the body follows presentState, and the left
            // and right keys at the end reload a neighbouring page whatever state is shown.
            case 60003: {
                menuView.drawBackground();
                menuView.drawTabs(pageNo - 1);
                switch (presentState) {
                    case 0: {
                        GameCanvas.graphics.setColor(0);
                        GameCanvas.graphics.drawString("数据获取中", 160, 240 / 2, 17);
                        break;
                    }
                    case 1: {
                        if (scroller.count == 0) {
                            GameCanvas.graphics.setColor(0);
                            GameCanvas.graphics.drawString("暂无数据", 160, 240 / 2, 17);
                        } else {
                            scroller.paint();
                            // Arrow images are drawn at the top when rows are hidden above the
                            // window and at the bottom when rows are hidden below it.
                            if (scroller.top > 0) {
                                Res.main.get(33);
                                GameCanvas.drawTransformed(Res.main.last, 160, 60, 17, 5);
                            }
                            if (scroller.top + scroller.visibleCount < scroller.count) {
                                Res.main.get(33);
                                GameCanvas.drawTransformed(Res.main.last, 160, 180, 17, 6);
                            }
                            // The own-stats fields are rebuilt from the server's detail unless a
                            // better local score was cached and its first field is non-empty, so a
                            // just-submitted result stays shown.
                            if (!hasCache || userInfo_mine[0].equals("")) {
                                userInfo_mine = splitFields(qqnet.userInfo.detail);
                            }
                            // Builds the ticker text with nickname, gender, score, time, max combo
                            // and hammers used; gender 1 is shown with the first of the two
                            // labels.
                            String info = new StringBuffer().append(qqnet.userInfo.nickname).append("（").append(qqnet.userInfo.gender == 1 ? "女" : "男").append("）").append("  ").append("得分：").append(qqnet.userInfo.score).append("，时间：").append(userInfo_mine[2]).append("，最高连击：").append(userInfo_mine[0]).append("使用锤子：").append(userInfo_mine[1]).toString();
                            Game.fillAlpha(10, 195, 300, 25, 0, 150);
                            // Clipping to the 300 x 25 strip keeps the scrolling text inside it;
                            // the full-screen clip is restored afterwards.
                            GameCanvas.graphics.setClip(10, 195, 300, 25);
                            GameCanvas.graphics.setColor(0);
                            GameCanvas.graphics.drawString(info, scrollX, 198, 20);
                            scrollX -= 3;
                            // The text restarts from the right edge once its right end has passed
                            // x 0, that is once scrollX is less than minus its pixel width.
                            if (scrollX < -GameCanvas.font.stringWidth(info)) {
                                scrollX = 320;
                            }
                            GameCanvas.graphics.setClip(0, 0, 320, 240);
                            menuView.drawOkKey();
                        }
                        menuView.drawBackKey();
                        switch (GameCanvas.lastKey) {
                            case -1:
                                // Up and down move the selection without wrapping, and adjust then
                                // updates the scroller to match.
                                scroller.selected = GameCanvas.wrapDecrement(scroller.selected, scroller.count, false);
                                scroller.adjust();
                        }
                        switch (GameCanvas.lastKey) {
                            case -2:
                                scroller.selected = GameCanvas.wrapIncrement(scroller.selected, scroller.count, false);
                                scroller.adjust();
                        }
                        switch (GameCanvas.lastKey) {
                            case -7:
                                menuView.backToMenu();
                                break;
                            case -6:
                                selectedIndex = scroller.selected;
                                // An empty list leaves selected at -1 after loadPage, so
                                // confirming does nothing.
                                if (selectedIndex >= 0) {
                                    loadDetail(selectedIndex, 0);
                                }
                                break;
                        }
                        break;
                    }
                    case 2: {
                        GameCanvas.graphics.setColor(0);
                        GameCanvas.graphics.drawString("获取数据异常！", 160, 240 / 2, 17);
                        switch (GameCanvas.lastKey) {
                            case -7:
                                menuView.backToMenu();
                                break;
                            case -6:
                                // Key -6 retries the fetch of the same page.
                                loadPage(pageNo, 0);
                                break;
                        }
                        break;
                    }
                }
                switch (GameCanvas.lastKey) {
                    case -4:
                    case 54:
                    case 104:
                        // Left and right keys step pageNo, and a result of 0 is replaced so that
                        // the page stays in 1..4: 1 going forward and 4 going back; each change
                        // starts a new fetch.
                        pageNo = GameCanvas.wrapIncrement(pageNo, 5, true);
                        if (pageNo == 0) {
                            pageNo = 1;
                        }
                        loadPage(pageNo, 0);
                        return;
                    case -3:
                    case 52:
                    case 102:
                        pageNo = GameCanvas.wrapDecrement(pageNo, 5, true);
                        if (pageNo == 0) {
                            pageNo = 4;
                        }
                        loadPage(pageNo, 0);
                        return;
                }
                return;
            }
            // Challenge screen driven by connState: 0 waits for the server, 1 starts the game, 2
            // reports a failure and 3 reports a challenge already in progress.
            case 60004: {
                menuView.drawBackground();
                switch (connState) {
                    case 0: {
                        GameCanvas.graphics.setColor(0);
                        GameCanvas.graphics.drawString("正在连接服务器", 160, 240 / 2, 17);
                        return;
                    }
                    case 1: {
                        menuView.startChallenge();
                        return;
                    }
                    case 2: {
                        GameCanvas.graphics.setColor(0);
                        GameCanvas.graphics.drawString("挑战异常！", 160, 240 / 2, 17);
                        menuView.drawOkKey();
                        menuView.drawBackKey();
                        switch (GameCanvas.lastKey) {
                            case -7:
                                // Going back after a failure reloads the page in state 1, which
                                // rebuilds the list from the session's players without sending a
                                // request.
                                loadPage(pageNo, 1);
                                break;
                            case -6:
                                loadDetail(selectedIndex, 0);
                                return;
                        }
                        return;
                    }
                    case 3: {
                        GameCanvas.graphics.setColor(0);
                        GameCanvas.graphics.drawString("正在挑战其他选手，无法继续" + qqnet.challenge.nickname, 160, 240 / 2, 17);
                        menuView.drawOkKey();
                        menuView.drawBackKey();
                        switch (GameCanvas.lastKey) {
                            case -7:
                                // With a challenge already running, key -7 gives it up and key -6
                                // starts it anyway.
                                giveUp(0);
                                return;
                            case -6:
                                menuView.startChallenge();
                                return;
                        }
                        return;
                    }
                }
                return;
            }
            // Give-up screen driven by giveUpState: 0 waits for the server, 1 reports success and
            // 2 reports failure with a retry.
            case 60005: {
                menuView.drawBackground();
                GameScreen.drawPanel(GameCanvas.graphics, 35, 85, 250, 70);
                GameCanvas.graphics.setColor(0xffffff);
                switch (giveUpState) {
                    case 0: {
                        GameCanvas.graphics.drawString("联网中", 160, 240 / 2, 17);
                        return;
                    }
                    case 1: {
                        GameCanvas.graphics.drawString("放弃成功", 160, 240 / 2, 17);
                        menuView.drawOkKey();
                        if (GameCanvas.lastKey == -6) {
                            // After a successful give-up, key -6 requests the challenge again for
                            // the same selected player.
                            loadDetail(selectedIndex, 0);
                        }
                        return;
                    }
                    case 2: {
                        GameCanvas.graphics.drawString("放弃失败", 160, 240 / 2, 17);
                        menuView.drawOkKey();
                        menuView.drawBackKey();
                        if (GameCanvas.lastKey == -6) {
                            giveUp(0);
                            return;
                        } else if (GameCanvas.lastKey == -7) {
                            loadPage(pageNo, 1);
                            return;
                        }
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Closes the connection first, then returns to the menu for screen 0 or to the previous screen
     * for screen 1 and refreshes the menu in both cases; other values only close.
     */
    public final void onFinish(int screenID) {
        qqnet.close();
        if (screenID == 0) {
            menuView.backToMenu();
            updateMenu(true);
        }
        if (screenID == 1) {
            menuView.backToPrevious();
            updateMenu(true);
        }
    }


    /**
     * Resets phase so that key -7 on the ranking screen returns to the menu, and opens the ranking
     * screen.
     */
    public final void showRanking(int type) {
        phase = 0;
        menuView.setScreen(60000);
    }

    /**
     * Records the finished game's score and detail and opens the upload screen; when online it may
     * also update the cached user score and own stats.
     */
    public final void submitScore(int finalScore, String finalDetail) {
        score = finalScore;
        if (online) {
            if (qqnet == null) {
                System.out.println("qqnet 是空");
            }
            // When user info is missing it is requested with 1001 and read back from the session;
            // while its reply has not arrived the cache is left as it is.
            if (qqnet.userInfo == null) {
                System.out.println("useinfo 是空");
                qqnet.client.send(1001);
                qqnet.userInfo = qqnet.client.session.getUserInfo();
                System.out.println("useinfo 是空222222222222");
            }
            // Only a better score replaces the cached score and detail and sets hasCache, so the
            // list page keeps userInfo_mine.
            if (qqnet.userInfo != null && finalScore > qqnet.userInfo.score) {
                if (userInfo_mine == null) {
                    userInfo_mine = new String[5];
                }
                String missData = "";
                missData = new StringBuffer().append(game.controller.stage.maxCombo).append(",").append(game.controller.stage.score).append(",").append(game.controller.stage.hammersUsed).toString();
                System.out.println(missData);
                qqnet.userInfo.score = finalScore;
                userInfo_mine = splitFields(finalDetail);
                hasCache = true;
            }
        }
        resultText = finalDetail;
        menuView.setScreen(60001);
    }

    /**
     * Switches to the list screen and stores the page; state 0 sends a request whose reply comes
     * back through onServerResponse, and state 1 builds the list from data already in the session.
     */
    private void loadPage(int pageNo, int st) {
        menuView.setScreen(60003);
        presentState = st;
        this.pageNo = pageNo;
        switch (presentState) {
            case 0: {
                ConnectionManager.requestFlag = 1;
                // Without user info, request 1001 is sent first; its reply (type 7) stores the
                // user info and calls loadPage again, which then requests the page.
                if (qqnet.userInfo == null) {
                    qqnet.client.send(1001);
                } else {
                    qqnet.client.requestPage(this.pageNo, 10, 1);
                }
                return;
            }
            case 1: {
                qqnet.players = qqnet.client.session.getPlayers();
                scroller.reset(0);
                // The list starts two slide steps down and its height leaves 48 pixels below it.
                scroller.setBounds(30, (GameScreen.slideStep << 1), 260, (240 - (GameScreen.slideStep << 1)) - 20 - 18 - 10); // 上下左右留有一定空间
                scroller.init(qqnet.players.length, 2);
                scroller.spacing = 15;
                scroller.visibleCount = 2;
                scroller.count = qqnet.players.length;
                scroller.setColumnWidth(0, 60);
                scroller.setColumnWidth(1, 40);
                // Because selected starts at 0, the clamps matter only for an empty list, where
                // selected and top become -1; the list page checks selected against 0 before using
                // it.
                scroller.selected = 0;
                if (scroller.selected < 0) {
                    scroller.selected = 0;
                }
                if (scroller.selected >= scroller.count) {
                    scroller.selected = scroller.count - 1;
                }
                scroller.top = scroller.selected;
                while (scroller.top > 0 && (scroller.selected - scroller.top < scroller.visibleCount / 2 || scroller.top + scroller.visibleCount > scroller.count)) {
                    scroller.top--;
                }
                break;
            }
        }
    }

    // 加载对方数据
    private void loadDetail(int selectedPlayer, int st) {
        menuView.setScreen(60004);
        connState = st;
        switch (connState) {
            case 0: {
                ConnectionManager.requestFlag = 1;
                // selectedPlayer must be a valid index into qqnet.players, which loadPage filled
                // from the session.
                qqnet.client.requestChallenge(qqnet.players[selectedPlayer].id, qqnet.players[selectedPlayer].detail, qqnet.players[selectedPlayer].score);
                break;
            }
        }
    }

    /**
     * Switches to the give-up screen and refreshes the challenge from the session; state 0 sends
     * the challenge's id as the request, and the reply (type 11) calls giveUp again with 1 or 2.
     */
    private void giveUp(int st) {
        menuView.setScreen(60005);
        qqnet.challenge = qqnet.client.session.getChallenge();
        giveUpState = st;
        switch (giveUpState) {
            case 0: {
                ConnectionManager.requestFlag = 1;
                qqnet.client.send(qqnet.challenge.id);
                break;
            }
        }
    }

    /**
     * Sends a login request, then shows the screen that waits for login.
     */
    private void showLoginPrompt() {
        qqnet.client.login(1, 17);
        menuView.setScreen(60002);
    }

    /**
     * A logged-in user goes straight to fetching page 4; anyone else is shown the login prompt.
     */
    public final void checkLogin() {
        if (qqnet.client.session.isLoggedIn()) {
            loadPage(4, 0);
        } else {
            showLoginPrompt();
        }
    }

    /**
     * Turns server replies into screen changes by type; code 0 means success, and types not listed
     * are ignored.
     */
    public final void onServerResponse(int type, ServerEvent e) {
        switch (type) {
            case 7: {
                if (e.code == 0) {
                    // 获取用户信息
                    qqnet.userInfo = qqnet.client.session.getUserInfo();
                    loadPage(pageNo, 0);
                } else {
                    loadPage(pageNo, 2);
                }
                return;
            }
            // The challenge request replies in two steps: codes 0 and -1 both ask for the
            // challenge info with 1002, and retryFlag records which code came back; any other code
            // shows the failure screen.
            case 10: {
                if (e.code == 0) {
                	retryFlag = 0;
                	qqnet.client.send(1002);
                } else if (e.code == -1){
                	retryFlag = 1;
                	qqnet.client.send(1002);
                } else {
                	loadDetail(selectedIndex, 2);
                }
                return;
            }
            // With the challenge info stored, retryFlag 0 starts the challenge and 1 shows the
            // challenge-in-progress screen.
            case 8: {
                if (e.code == 0) {
                    qqnet.challenge = qqnet.client.session.getChallenge();
                    // 因为在一个state里进行了2次网络，在这里用retryFlag标志是哪一次
                    if (retryFlag == 0)
                        loadDetail(selectedIndex, 1);
                    else if (retryFlag == 1)
                        loadDetail(selectedIndex, 3);
                } else {
                    loadDetail(selectedIndex, 2);
                }
                return;
            }
            // A page reply shows the list on success and the error state on failure;
            // onServerResponse is the only place that reaches state 1 from a fetch.
            case 9: {
                if (e.code == 0) {
                    loadPage(pageNo, 1);
                } else {
                    loadPage(pageNo, 2);
                }
                return;
            }
            case 11: {
                if (e.code == 0) {
                    giveUp(1);
                } else {
                    giveUp(2);
                }
                return;
            }
        }
    }


    /**
     * Draws one of two images anchored top-left at the given point; true picks image 120 and false
     * picks 121.
     */
    private static void drawIcon(Graphics g, boolean male, int x, int y) {
        if (male) {
            Res.main.get(120);
            g.drawImage(Res.main.last, x, y, 20);
        } else {
            Res.main.get(121);
            g.drawImage(Res.main.last, x, y, 20);
        }
    }

    /**
     * Draws one cell of the player list for row index and column; the row's detail is parsed again
     * on each call into userInfo. Column 0 holds the nickname and gender icon, column 1 the score,
     * and a selected row is taller, adding max combo, time and hammer count on a second half.
     */
    public final void drawRow(int x, int y, int width, int cellHeight, int index, int column, boolean sel, int style) {
        userInfo = splitFields(qqnet.players[index].detail);
        GameCanvas.graphics.setColor(sel ? 0xff0000 : 0);
        switch (style) {
            case 0: {
                if (column == 0) {
                    if (sel) {
                        // The selected row is drawn on image 133 with two text lines per half; an
                        // unselected row uses image 134 and one line centred in the cell.
                        offsetY = 0;
                        Res.main.get(133);
                        GameCanvas.graphics.drawImage(Res.main.last, 160, y + offsetY + (cellHeight / 2 - 18) / 2 - 3, 17);

                        GameCanvas.graphics.setColor(sel ? 0xff0000 : 0);
                        // Nicknames shorter than 5 characters are kept; longer ones become their
                        // first 5 characters plus "...".
                        String lhs = qqnet.players[index].nickname.length() < 5 ? qqnet.players[index].nickname : new StringBuffer().append(qqnet.players[index].nickname.substring(0, 5)).append("...").toString();
                        GameCanvas.graphics.drawString(lhs, x, y + (cellHeight / 2 - 18) / 2, 20);
                        // gender 1 gets the image for false, matching the label chosen for gender
                        // 1 in the list page's ticker.
                        drawIcon(GameCanvas.graphics, qqnet.players[index].gender != 1, x + GameCanvas.font.stringWidth(lhs), y + (cellHeight / 2 - 18) / 2);

                        // Empty fields fall back to 0 combos and a zero time.
                        int max = userInfo[0].equals("") ? 0 : Integer.parseInt(userInfo[0]);
                        // With cellHeight 60 the name line sits at y + 6, the combo line at y + 31
                        // and the time line at y + 51.
                        GameCanvas.graphics.drawString(new StringBuffer().append("最大连击数：").append(max).toString(), x, y + cellHeight / 2 + (cellHeight / 2 - 18) / 2 - 5, 20);

                        String date = "00:00:00";
                        if (!userInfo[2].equals("")) {
                            date = userInfo[2];
                        }
                        GameCanvas.graphics.drawString(new StringBuffer().append("时间：").append(date).toString(), x, y + cellHeight / 2 + (cellHeight / 2 - 18) / 2 + 15, 20);
                    } else {
                        offsetY = 0;
                        Res.main.get(134);
                        GameCanvas.graphics.drawImage(Res.main.last, 160, y + offsetY + cellHeight / 2, 3);


                        GameCanvas.graphics.setColor(sel ? 0xff0000 : 0);
                        String lhs = qqnet.players[index].nickname.length() < 5 ? qqnet.players[index].nickname : new StringBuffer().append(qqnet.players[index].nickname.substring(0, 5)).append("...").toString();
                        GameCanvas.graphics.drawString(lhs, x, y + (cellHeight - 18) / 2, 20);
                        drawIcon(GameCanvas.graphics, qqnet.players[index].gender != 1, x + GameCanvas.font.stringWidth(lhs), y + (cellHeight - 18) / 2);
                    }
                }
                if (column == 1) {
                    if (sel) {
                        GameCanvas.graphics.setColor(sel ? 0xff0000 : 0);
                        GameCanvas.graphics.drawString(new StringBuffer().append("").append(qqnet.players[index].score).append("").toString(), x + width, y + (cellHeight / 2 - 18) / 2, 24);

                        int fontw = 0;
                        if (!userInfo[1].equals("")) {
                            fontw = Integer.parseInt(userInfo[1]);
                        }
                        // The hammer images are placed left of the number: the right edge, minus
                        // the width given by numberWidth for the count, minus 20.
                        int iconX = x + width - GameScreen.numberWidth(fontw, 3) - 20;
                        int iconY = y + cellHeight / 2 + (cellHeight / 2 - 18) / 2;
                        Res.text.get(15);
                        int iconWidth = Res.text.last.getWidth();
                        GameCanvas.graphics.drawImage(Res.text.last, iconX, iconY + 3, 3);
                        Res.text.get(30);
                        GameCanvas.graphics.drawImage(Res.text.last, iconX + iconWidth, iconY + 3, 3);
                        // The hammer count is drawn with the digit images, its last digit at x +
                        // width - 5.
                        drawNumber(GameCanvas.graphics, fontw, x + width - 5, y + cellHeight / 2 + (cellHeight / 2 - 18) / 2, 3);
                        return;
                    } else {
                        GameCanvas.graphics.setColor(sel ? 0xff0000 : 0);
                        // An unselected row shows only the score, right-aligned and centred for a
                        // single line.
                        GameCanvas.graphics.drawString(new StringBuffer().append(qqnet.players[index].score).append("").toString(), x + width, y + (cellHeight - 18) / 2, 24);
                    }
                }
            }
        }
    }

    /**
     * Returns exactly three fields cut from a '|'-separated string: "12|3|00:01:05|" gives "12",
     * "3" and "00:01:05". Without any '|' all three are empty; with fewer than three separators
     * the remaining fields stay null, and text after the last separator used is dropped.
     */
    private static String[] splitFields(String str) {
        String[] fields = new String[3];
        int index = str.indexOf('|');
        if (index == -1) {
            for (int i = 0; i < fields.length; i++) {
                fields[i] = "";
            }
            return fields;
        }
        for (int i = 0; i < fields.length; i++) {
            int idx = str.indexOf('|');
            if (idx != -1) {
                fields[i] = str.substring(0, idx);
                str = str.substring(idx + 1, str.length());
            } else {
                break;
            }
        }
        return fields;
    }

    /**
     * Draws a non-negative number with the digit strip text image 55, split into 11 equal cells,
     * starting with the last digit at x and moving one cell left per digit: 305 draws 5 at x, 0 at
     * x - w and 3 at x - 2w.
     */
    private void drawNumber(Graphics g, int number, int x, int y, int anchor) {
        int width_g = 0, height_g = 0;
        Res.main.get(127);
        width_g = Res.main.last.getWidth();
        height_g = Res.main.last.getHeight();

        Image image = null;
        int width = 0, height = 0;
        image = Res.text.get(55);
        width = Res.text.last.getWidth() / 11;
        height = Res.text.last.getHeight();

        // Zero is drawn as the first cell on its own, since the digit loop below would draw
        // nothing.
        if (number == 0) {
            Game.drawRegion(g, image, x, y, 0, 0, width, height, 20);
        } else {
            // Negative numbers fail this test on entry, so nothing is drawn for them.
            while (number > 0) {
                Game.drawRegion(g, image, x, y, (number % 10) * width, 0, width, height, 20);
                number /= 10;
                x -= width;
            }
        }
    }
}
