package standin;

import org.junit.rules.ExternalResource;

/** Runs the stand-in server around a test class: {@code @ClassRule public static final ServerRule server = new ServerRule();} */
public class ServerRule extends ExternalResource {
    StandInServer server;

    @Override
    protected void before() throws Exception {
        server = StandInServer.start();
    }

    @Override
    protected void after() {
        server.close();
    }

    public StandInServer data(String file, String content) {
        return server.data(file, content);
    }
}
