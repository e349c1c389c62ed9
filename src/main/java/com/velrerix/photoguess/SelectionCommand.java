/*
 * A RequestQueue that starts emptied and, when asked whether it is ready, flips a tile, sends
 * session message 6 with byte 2 after a match or 1 otherwise together with the tiles, then returns
 * the match result.
 */
package com.velrerix.photoguess;

public class SelectionCommand extends RequestQueue {
    public SelectionCommand(MainController app) {
        super(app);
        reset();
    }

    public boolean isReady() {
        app.getGameSession().flipTile();
        int verb = 0;
        if (app.getGameSession().wasLastMatch()) {
            verb = 1;
        } else {
            verb = 2;
        }
        Object[] params ={new Byte(verb == 1 ? (byte) 2 : (byte) 1),
                          app.getGameSession().tiles };
                          
        app.getGameSession().sendMessage((byte) 6, params);
        return app.getGameSession().wasLastMatch();
    }
}
