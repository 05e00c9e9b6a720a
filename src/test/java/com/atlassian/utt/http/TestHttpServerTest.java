/*
 * Drives TestHttpServer over real connections made with HttpURLConnection. Before each test,
 * startServer starts a fresh server on a free port, and stopServer stops it afterwards. Tests set
 * up replies with respondIf, each call pairing a request matcher with a response. The tests cover
 * first-match selection, the 500 reply to unmatched requests, the recorded request list and its
 * reset, and Basic and Digest challenges for both server and proxy authentication. An
 * Authenticator on each connection answers those challenges with user and secret.
 */
package com.atlassian.utt.http;

import static com.atlassian.utt.http.TestHttpServer.BASIC_AUTH_CHALLENGE;
import static com.atlassian.utt.http.TestHttpServer.DIGEST_AUTH_CHALLENGE;
import static com.atlassian.utt.http.TestHttpServer.RequestProperties.header;
import static com.atlassian.utt.http.TestHttpServer.RequestProperties.headers;
import static com.atlassian.utt.http.TestHttpServer.RequestProperties.method;
import static com.atlassian.utt.http.TestHttpServer.RequestProperties.requestBody;
import static com.atlassian.utt.http.TestHttpServer.RequestProperties.requestHasBasicAuth;
import static com.atlassian.utt.http.TestHttpServer.RequestProperties.requestHasNoAuth;
import static com.atlassian.utt.http.TestHttpServer.RequestProperties.requestHasNoProxyAuth;
import static com.atlassian.utt.http.TestHttpServer.RequestProperties.requestHasProxyAuth;
import static com.atlassian.utt.http.TestHttpServer.RequestProperties.requestHasProxyBasicAuth;
import static com.atlassian.utt.http.TestHttpServer.RequestProperties.requestHasProxyDigestAuth;
import static com.atlassian.utt.http.TestHttpServer.RequestProperties.uri;
import static com.atlassian.utt.http.TestHttpServer.authChallenge;
import static com.atlassian.utt.http.TestHttpServer.proxyAuthChallenge;
import static com.atlassian.utt.http.TestHttpServer.requests;
import static com.atlassian.utt.http.TestHttpServer.status;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.emptyIterable;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasKey;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TestHttpServerTest
{
    /**
     * The Base64 form of the same user and password that open's Authenticator supplies, as carried
     * by a Basic Authorization or Proxy-Authorization header.
     */
    private static final String HASH = Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8));

    private TestHttpServer server;

    @Before
    public void startServer() throws IOException
    {
        server = startedServer();
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    /**
     * Port 0 makes the system pick any free port; the socket is closed before the server is
     * created so that the server can bind that port.
     */
    private static TestHttpServer startedServer() throws IOException
    {
        final int port;
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        final TestHttpServer started = TestHttpServer.create(port);
        started.start();
        return started;
    }

    private HttpURLConnection open(final String path, final Proxy proxy) throws IOException
    {
        // Resolves path against the server's base URI; the Authenticator is set on this connection
        // only, so its credentials answer challenges on this connection alone.
        final HttpURLConnection c = (HttpURLConnection) server.getBaseUri().resolve(path).toURL().openConnection(proxy);
        c.setAuthenticator(new Authenticator()
        {
            @Override
            protected PasswordAuthentication getPasswordAuthentication()
            {
                return new PasswordAuthentication("user", "secret".toCharArray());
            }
        });
        return c;
    }

    /**
     * An HTTP proxy pointing at the server itself, so the server receives proxy-style requests and
     * can send proxy challenges.
     */
    private Proxy proxyAtServer()
    {
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", server.getBaseUri().getPort()));
    }

    private static String body(final HttpURLConnection c) throws IOException
    {
        // HttpURLConnection throws from getInputStream for a status of 400 or more, so error
        // bodies must be read from getErrorStream.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream())
        {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    @Test
    public void answersWithTheFirstMatchingDirective() throws IOException
    {
        // Both directives match a GET; the 200, the body and the header show that the first one
        // added wins.
        server.respondIf(method().is(equalTo("GET")), status(200).body("first").header("X", "a"))
            .respondIf(method().is(equalTo("GET")), status(201));

        final HttpURLConnection c = open("a", Proxy.NO_PROXY);
        assertEquals(200, c.getResponseCode());
        assertEquals("first", body(c));
        assertEquals("a", c.getHeaderField("X"));

        server.stop();
        // After stop nothing is listening, so even opening the connection fails with an
        // IOException.
        assertThrows(IOException.class, () -> open("a", Proxy.NO_PROXY).getResponseCode());
    }

    @Test
    public void unexpectedRequestGets500NamingIt() throws IOException
    {
        // With printing on, the server also writes its unexpected-request message to stderr; the
        // final assertion finds the response body inside what was printed.
        server.setPrintUnexpectedRequests(true);
        final PrintStream err = System.err;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        final HttpURLConnection c = open("nothing", Proxy.NO_PROXY);
        final String body;
        try
        {
            assertEquals(500, c.getResponseCode());
            body = body(c);
        }
        finally
        {
            System.setErr(err);
        }
        assertThat(body, containsString("TestHttpServer received unexpected request: GET /nothing"));
        assertThat(printed.toString(), containsString(body));
    }

    @Test
    public void recordsRequestsUntilReset() throws IOException
    {
        server.respondIf(uri().is(equalTo(URI.create("/r"))), status(204));
        final HttpURLConnection c = open("r", Proxy.NO_PROXY);
        c.setRequestMethod("POST");
        c.setRequestProperty("X-Test", "v");
        c.setDoOutput(true);
        c.getOutputStream().write("payload".getBytes(StandardCharsets.UTF_8));
        assertEquals(204, c.getResponseCode());

        // The header names are looked up as X-test and x-TEST although the request sent X-Test, so
        // header matching ignores case.
        assertThat(server, requests().is(contains(allOf(
            method().is(equalTo("POST")),
            uri().is(equalTo(URI.create("/r"))),
            headers().is(hasKey("X-test")),
            header("x-TEST").is(contains("v")),
            requestBody().is(equalTo("payload"))))));

        server.reset();
        assertThat(server, requests().is(emptyIterable()));
        // Reset also drops the directive, so the same request now gets a 500, and it is still
        // recorded.
        assertEquals(500, open("r", Proxy.NO_PROXY).getResponseCode());
        assertThat(server, requests().is(contains(uri().is(equalTo(URI.create("/r"))))));

        // A request handled while the recorded requests are read is recorded too.
        for (final TestHttpServer.RequestProperties recorded : requests().apply(server))
        {
            assertEquals(500, open("r", Proxy.NO_PROXY).getResponseCode());
        }
        // One request was recorded before the loop and the loop ran once, giving two; reading the
        // list while a new request was recorded did not fail.
        assertThat(server, requests().is(contains(uri().is(equalTo(URI.create("/r"))), uri().is(equalTo(URI.create("/r"))))));
    }

    @Test
    public void basicAuthChallengeIsAnswered() throws IOException
    {
        // The first attempt carries no credentials and gets the Basic challenge; the connection
        // then asks its Authenticator and retries with the header the second directive expects.
        server.respondIf(requestHasNoAuth(), authChallenge(BASIC_AUTH_CHALLENGE))
            .respondIf(requestHasBasicAuth(HASH), status(200).body("in"));

        final HttpURLConnection c = open("basic", Proxy.NO_PROXY);
        assertEquals(200, c.getResponseCode());
        assertEquals("in", body(c));
    }

    @Test
    public void proxyAuthChallengesAreAnswered() throws IOException
    {
        // The same exchange through the proxy: the Digest proxy challenge is answered by a retry
        // with Digest Proxy-Authorization credentials.
        server.respondIf(requestHasNoProxyAuth(), proxyAuthChallenge(DIGEST_AUTH_CHALLENGE))
            .respondIf(requestHasProxyDigestAuth(), status(200));
        assertEquals(200, open("digest", proxyAtServer()).getResponseCode());

        // A server of its own, so that the JDK's cached Digest credentials are not sent to it.
        server.stop();
        server = startedServer();
        server.respondIf(requestHasNoProxyAuth(), proxyAuthChallenge(BASIC_AUTH_CHALLENGE))
            .respondIf(requestHasProxyAuth(), status(200));
        assertEquals(200, open("basic", proxyAtServer()).getResponseCode());
        // The recorded list shows exactly two requests: one without proxy credentials, then one
        // with Basic proxy credentials equal to HASH.
        assertThat(server, requests().is(contains(requestHasNoProxyAuth(), requestHasProxyBasicAuth(HASH))));
    }
}
