package unnamed;

/**
 * What RankScreen asks of the host screen: the background and soft keys, switching to one of its
 * screens 60000..60005 (which also calls RankScreen.onCommand with the id), the rank tabs, and the
 * ways out. The Game implements it.
 */
public interface MenuView {

    void drawBackground();

    void drawOkKey();

    void drawBackKey();

    void setScreen(int id);

    void drawTabs(int idx);

    void backToMenu();

    void backToPrevious();

    void skipUpload();

    void startChallenge();

    void onPaySuccess();

    void refresh(boolean lastList);
}
