package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Callbacks of the network service. onResult's flag is true on error. RankScreen implements it.
 */
public interface Displayer {

    void paint(Graphics g);

    void updateMenu(boolean lastList);

    void onResult(int requestID, boolean isError, String data);

    void onCommand(int commandID);

    void paintScreen(int screenID, Graphics g);

    void onFinish(int screenID);

    void onServerResponse(int type, ServerEvent e);
}
