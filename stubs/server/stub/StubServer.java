/*
 * Stand-in for the app's backends (every host the app names; see stubs/server/hosts): one
 * Jetty server answering HTTPS on 443 and 8083 and HTTP on 80, plus the push access node's raw
 * TLS socket on 8084. It keeps real state in memory; tests start it in-process, and
 * `main` runs it alone.
 */
package stub;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StubServer {

    public static final int HTTPS_PORT = 443;
    public static final int PUSH_PORT = 8083;
    public static final int HTTP_PORT = 80;
    public static final int ACCESS_NODE_PORT = 8084;
    static final String LOOPBACK = "127.0.0.1";
    private static final String PASSWORD = "changeit";

    private static StubServer running;

    public final PushServer push = new PushServer();
    public final Collector collector = new Collector();
    public final Cloud cloud = new Cloud();
    public final Im im = new Im(cloud);
    public final Contacts contacts = new Contacts(cloud, im);
    public final Account account = new Account(cloud, im);
    public final Portal portal = new Portal(cloud);
    public final Feed feed = new Feed(cloud);
    public final Disk disk = new Disk(cloud);
    public final Pingan pingan = new Pingan(cloud);
    public final Certify certify = new Certify(cloud);
    public final Mail mail = new Mail(cloud, disk);
    public final Groups groups = new Groups(cloud, im);
    public final Official official = new Official(im);
    public final Notices notices = new Notices(cloud, im, official, account);
    public final Teams teams = new Teams(cloud, im, groups);
    public final PinganAccount pinganAccount = new PinganAccount(cloud);
    public final Conference conference = new Conference(im);
    private Server jetty;
    private AccessNode accessNode;

    /** The server of this process, started on first use. */
    public static synchronized StubServer get() throws Exception {
        if (running == null) {
            StubServer server = new StubServer();
            server.start();
            running = server;
        }
        return running;
    }

    public void start() throws Exception {
        String keyStore = keyStoreFile().getPath();
        jetty = new Server();
        jetty.setConnectors(new Connector[] {
                tls(keyStore, HTTPS_PORT), tls(keyStore, PUSH_PORT), plain(HTTP_PORT) });
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(push.servlet()), "/CloudPush/*");
        context.addServlet(new ServletHolder(collector.servlet()), "/ci-receiver/*");
        context.addServlet(new ServletHolder(collector.codelessSocket()), "/ci-manager/websocket/codeless");
        context.addServlet(new ServletHolder(cloud.userCenter()), "/co/mobile/*");
        context.addServlet(new ServletHolder(cloud.sysconfig()), "/co/sysconfig/*");
        context.addServlet(new ServletHolder(im.servlet()), "/snap-app-im/*");
        context.addServlet(new ServletHolder(im.channel()), "/snap-app-im/chatdemo/chat/*");
        context.addServlet(new ServletHolder(notFound()), "/");
        context.addServlet(new ServletHolder(cloud.fileServer()), "/snap-engine-file/*");
        for (String path : Contacts.PATHS) {
            context.addServlet(new ServletHolder(contacts.servlet()), path);
        }
        account.register(context);
        for (String path : new String[] {"/co/mobile/microinfo/*", "/co/mobile/token/*", "/co/mobile/microapp/*"}) {
            context.addServlet(new ServletHolder(portal.api()), path);
        }
        context.addServlet(new ServletHolder(portal.pages()), "/njwlmicro/*");
        context.addServlet(new ServletHolder(portal.pages()), "/microinfo/*");
        for (String path : Feed.PATHS) context.addServlet(new ServletHolder(feed.servlet()), path);
        context.addServlet(new ServletHolder(disk.servlet()), "/co/pan/*");
        certify.register(context);
        for (String path : new String[] {"mobile/featureproduct", "mobile/branch", "mobile/project", "mobile/inviteInfo", "mobile/quickQA", "AdInfo"}) {
            context.addServlet(new ServletHolder(pingan.mobile()), "/co/" + path + "/*");
        }
        context.addServlet(new ServletHolder(pingan.tokenService()), "/rest/user/app/token");
        context.addServlet(new ServletHolder(mail.servlet()), "/mailclient/mail/*");
        for (String path : Groups.PATHS) context.addServlet(new ServletHolder(groups.servlet()), path);
        for (String path : Teams.PATHS) context.addServlet(new ServletHolder(teams.servlet()), path);
        context.addServlet(new ServletHolder(official.servlet()), Official.PATH + "*");
        for (String path : Notices.PATHS) context.addServlet(new ServletHolder(notices.servlet()), path);
        for (String path : PinganAccount.PATHS) context.addServlet(new ServletHolder(pinganAccount.servlet()), path);
        context.addServlet(new ServletHolder(conference.servlet()), Conference.PATH + "*");
        jetty.setHandler(context);
        jetty.start();
        accessNode = new AccessNode(push, sslContext(keyStore), ACCESS_NODE_PORT);
        accessNode.start();
        log("stub server up: https " + HTTPS_PORT + "/" + PUSH_PORT + ", http " + HTTP_PORT
                + ", push node " + ACCESS_NODE_PORT);
    }

    public void stop() throws Exception {
        accessNode.close();
        jetty.stop();
    }

    private ServerConnector tls(String keyStore, int port) {
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(keyStore);
        ssl.setKeyStorePassword(PASSWORD);
        ServerConnector connector = new ServerConnector(jetty, ssl);
        connector.setHost(LOOPBACK);
        connector.setPort(port);
        return connector;
    }

    private ServerConnector plain(int port) {
        ServerConnector connector = new ServerConnector(jetty);
        connector.setHost(LOOPBACK);
        connector.setPort(port);
        return connector;
    }

    static SSLContext sslContext(String keyStore) throws Exception {
        KeyStore store = KeyStore.getInstance("JKS");
        InputStream in = new FileInputStream(keyStore);
        store.load(in, PASSWORD.toCharArray());
        in.close();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** stubs/server/stub.jks, found from the working directory (the project root). */
    static File keyStoreFile() {
        return new File("stubs/server/stub.jks");
    }

    /** Any path no servlet serves: 404, and a log line naming it. */
    private static HttpServlet notFound() {
        return new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                log("no endpoint: " + request.getMethod() + " " + request.getRequestURL());
                response.sendError(404);
            }
        };
    }

    static void log(String line) {
        System.out.println("[stub] " + line);
    }

    public static void main(String[] args) throws Exception {
        get();
        Thread.currentThread().join();
    }
}
