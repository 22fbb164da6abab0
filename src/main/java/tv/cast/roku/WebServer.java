package tv.cast.roku;

import java.io.File;

import fi.iki.elonen.SimpleWebServer;

/**
 * Serves the phone's files under root over http, so that the Roku can fetch what is cast.
 */
public class WebServer extends SimpleWebServer {
    public WebServer(String host, int port, File root) {
        super(host, port, root, true);
    }
}
