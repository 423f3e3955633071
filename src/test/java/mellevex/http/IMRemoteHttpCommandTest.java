package mellevex.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import mellevex.util.MultipartRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Properties;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Calls to a server on 127.0.0.1 that echoes what it gets (/echo), redirects to it (/abs with an
 * absolute Location, /rel with a relative one) and stalls without taking the request body (/stall).
 */
public class IMRemoteHttpCommandTest {

    HttpServer m_server;
    String m_base;

    @Before
    public void setUp() throws Exception {
        m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        m_server.setExecutor(Executors.newCachedThreadPool());
        m_base = "http://127.0.0.1:" + m_server.getAddress().getPort();
        m_server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                if (path.equals("/stall")) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                    }
                    exchange.close();
                    return;
                }
                byte[] received = exchange.getRequestBody().readAllBytes();
                if (path.equals("/abs") || path.equals("/rel")) {
                    exchange.getResponseHeaders().set("Location", path.equals("/abs") ? m_base + "/echo" : "echo");
                    exchange.sendResponseHeaders(307, -1);
                } else {
                    byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Test")
                            + " " + exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
                            + new String(received, "ISO-8859-1")).getBytes("ISO-8859-1");
                    exchange.getResponseHeaders().set("Echo", "yes");
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            }
        });
        m_server.start();
    }

    @After
    public void tearDown() {
        m_server.stop(0);
    }

    IMRemoteHttpCommand command(String path) throws Exception {
        return new IMRemoteHttpCommand(new URL(m_base + path));
    }

    @Test
    public void callsSendTheirBodiesAndFillResponseHeaders() throws Exception {
        Properties request = new Properties();
        request.setProperty("X-Test", "hdr");
        Properties response = new Properties();
        assertEquals("GET hdr null\n", command("/echo").call((String)null, request, response));
        assertEquals("200", response.getProperty("HTTP_RESPONSE_CODE"));
        assertEquals("yes", response.getProperty("Echo"));
        assertTrue(command("/echo").call("text", null, null).endsWith("\ntext"));
        assertTrue(command("/echo").call(new byte[] { 1, (byte)200 }, null, null).endsWith("\n\u0001\u00c8"));

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        assertTrue(command("/echo").getToStream(stream, "streamed", null, null));
        assertTrue(stream.toString().endsWith("\nstreamed"));
    }

    @Test
    public void aCommandCalledAgainSendsAndReturnsOnlyTheNewCall() throws Exception {
        IMRemoteHttpCommand command = command("/echo");
        MultipartRequest multipart = new MultipartRequest();
        multipart.addPart("field", null, "value".getBytes());
        assertTrue(command.call(multipart, null, null).contains("\r\n\r\nvalue\r\n"));
        assertTrue(command.call("plain", null, null).endsWith("\nplain"));
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        assertTrue(command.getToStream(stream, "streamed", null, null));
        assertTrue(command.call("again", null, null).endsWith("\nagain"));
        assertTrue(stream.toString().endsWith("\nstreamed"));
    }

    @Test
    public void multipartBodyIsSentWhole() throws Exception {
        MultipartRequest multipart = new MultipartRequest();
        multipart.addPart("field", null, "value".getBytes());
        multipart.addPart("upload", "a.dcm", new byte[] { 0, 1, 2 });
        String answer = command("/echo").call(multipart, null, null);
        String boundary = multipart.getContentType().substring(multipart.getContentType().indexOf('=') + 1);
        assertTrue(answer, answer.startsWith("POST null multipart/form-data; boundary=" + boundary + "\n--" + boundary + "\r\n"));
        assertTrue(answer, answer.contains("name=\"field\"\r\n\r\nvalue\r\n--" + boundary));
        assertTrue(answer, answer.contains("name=\"upload\"; filename=\"a.dcm\""));
        assertTrue(answer, answer.endsWith("\u0000\u0001\u0002\r\n--" + boundary + "--\r\n"));
    }

    @Test
    public void redirectsAreFollowedWithTheBody() throws Exception {
        assertTrue(command("/abs").call("again", null, null).endsWith("\nagain"));
        MultipartRequest multipart = new MultipartRequest();
        multipart.addPart("field", null, "moved".getBytes());
        assertTrue(new IMRemoteHttpCommand("http", "127.0.0.1", m_server.getAddress().getPort(), "/rel")
                .call(multipart, null, null).contains("\r\n\r\nmoved\r\n"));

        HttpURLConnection connection = (HttpURLConnection)IMProxy.openConnection(new URL(m_base + "/rel"), "direct", null);
        assertEquals(200, connection.getResponseCode());
        InputStream in = connection.getInputStream();
        assertTrue(new String(in.readAllBytes()).endsWith("\ndirect"));
    }

    @Test
    public void callOutlastingTheTimeoutIsInterrupted() throws Exception {
        IMRemoteHttpCommand command = command("/stall");
        command.setTimeout(300);
        Properties response = new Properties();
        // the upload is larger than the socket buffers take, so it blocks until the server reads it
        assertNull(command.call(new byte[64 << 20], null, response));
        assertEquals("true", response.getProperty("IM_INTERRUPTED"));

        command = command("/stall");
        command.setTimeout(300);
        assertFalse(command.getToStream(new ByteArrayOutputStream(), new byte[64 << 20], null, null));
    }
}
