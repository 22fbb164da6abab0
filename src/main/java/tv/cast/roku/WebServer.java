package tv.cast.roku;

import java.io.File;

import fi.iki.elonen.SimpleWebServer;

/**
 * Serves the phone's files under root over http, so that the Roku can fetch what is cast. Only the
 * chosen Roku is answered; any other host on the network is refused.
 */
public class WebServer extends SimpleWebServer {
    private final DataHolder app;

    public WebServer(String host, int port, File root, DataHolder app) {
        super(host, port, root, true);
        this.app = app;
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (!session.getRemoteIpAddress().equals(app.getRokuIp())) {
            return getForbiddenResponse("Only the chosen Roku may fetch files.");
        }
        return super.serve(session);
    }
}
