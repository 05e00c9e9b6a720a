/*
 * Serves HTTP on a local port for tests, recording every request and answering it from a list of
 * matcher-to-response directives. The constructor binds the JDK HttpServer with one handler for
 * all paths; tests add directives with respondIf, call start, exercise client code, then inspect
 * the recorded requests through requests(). For each exchange the handler snapshots the method,
 * URI, headers and body into RequestProperties, appends it to requests, and sends the response of
 * the first directive whose matcher accepts it, or a 500 naming the request. reset clears both
 * lists between tests and stop shuts the server down.
 */
package com.atlassian.utt.http;

import com.atlassian.utt.matchers.NamedFunction;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.hamcrest.Matcher;
import org.hamcrest.Matchers;

/**
 * Simplistic http test server that records all requests, answers them
 * according to configured directives and can simulate some authentication
 * challenges.
 */
public class TestHttpServer
{
    /**
     * Maximum number of queued incoming connections passed to HttpServer.create.
     */
    private static final int DEFAULT_LISTENER_BACKLOG = 10;

    /**
     * Ready-made header values for authChallenge and proxyAuthChallenge.
     */
    public static final String BASIC_AUTH_CHALLENGE = "Basic realm=\"BasicRealm\"";

    public static final String DIGEST_AUTH_CHALLENGE =
        "Digest realm=\"DigestRealm\", nonce=\"sjFvVgAAAABwilPqsX8AAPtpXzkAAAAA\", qop=\"auth\", stale=false";

    private final HttpServer server;

    /**
     * Checked in insertion order by the handler; when several directives match, the earliest wins.
     */
    private final List<TestHttpDirective> directives;

    /**
     * Copy-on-write so executor threads can append while a test iterates the list returned by
     * requests().
     */
    private final List<RequestProperties> requests;

    private final TestHttpHandler handler;

    private final URI baseUri;

    private TestHttpServer(final int port) throws IOException
    {
        handler = new TestHttpHandler();
        server = HttpServer.create(new InetSocketAddress(port), DEFAULT_LISTENER_BACKLOG);
        // A cached pool lets concurrent requests be handled in parallel instead of all on the
        // thread that start() creates.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", handler);

        directives = new ArrayList<TestHttpDirective>();
        requests = new CopyOnWriteArrayList<RequestProperties>();

        // Always names localhost with the port passed in, whatever address is actually bound.
        baseUri = URI.create("http://localhost:" + port + "/");
    }

    public static TestHttpServer create(final int port) throws IOException
    {
        return new TestHttpServer(port);
    }

    public URI getBaseUri()
    {
        return baseUri;
    }

    public void start()
    {
        server.start();
    }

    public void stop()
    {
        // A delay of 0 stops without waiting for exchanges still in progress.
        server.stop(0);
    }

    /**
     * When set, unmatched requests are also echoed to System.err; they get a 500 either way.
     */
    private boolean printUnexpectedRequests = false;

    public boolean isPrintUnexpectedRequests()
    {
        return printUnexpectedRequests;
    }

    public void setPrintUnexpectedRequests(final boolean flag)
    {
        printUnexpectedRequests = flag;
    }

    /**
     * Does not stop the server; it only forgets the directives and the recorded requests.
     */
    public void reset()
    {
        directives.clear();
        requests.clear();
    }

    /**
     * Returns this so directives can be chained; the response is sent only if no earlier directive
     * matched.
     */
    public TestHttpServer respondIf(final Matcher<RequestProperties> pattern, final ResponseProperties r)
    {
        directives.add(new TestHttpDirective(pattern, r));
        return this;
    }

    public static ResponseProperties status(final int status)
    {
        return new ResponseProperties(status);
    }

    public static ResponseProperties authChallenge(final String challengeHeaderValue)
    {
        // A 401 with the challenge in WWW-Authenticate, e.g. authChallenge(BASIC_AUTH_CHALLENGE).
        return status(401).header("WWW-Authenticate", challengeHeaderValue);
    }

    public static ResponseProperties proxyAuthChallenge(final String challengeHeaderValue)
    {
        // The proxy counterpart: a 407 with the challenge in Proxy-Authenticate.
        return status(407).header("Proxy-Authenticate", challengeHeaderValue);
    }

    static class TestHttpDirective
    {
        final Matcher<RequestProperties> pattern;
        final ResponseProperties response;

        TestHttpDirective(final Matcher<RequestProperties> pattern, final ResponseProperties response)
        {
            this.pattern = pattern;
            this.response = response;
        }
    }

    /**
     * Immutable snapshot of one request; the static functions expose its parts for building
     * matchers.
     */
    public static class RequestProperties
    {
        final String method;
        final URI uri;
        final Map<String, List<String>> headers;
        final String body;

        RequestProperties(final String method, final URI uri, final Map<String, List<String>> headers, final String body)
        {
            this.method = method;
            this.uri = uri;
            // The header map is copied so later changes to the exchange's headers are not seen.
            this.headers = ImmutableMap.copyOf(headers);
            this.body = body;
        }

        @Override
        public String toString()
        {
            // Used in the 500 message for unmatched requests; the body is left out.
            return method + ' ' + uri + " [" + headers + "]";
        }

        public static NamedFunction<RequestProperties, String> method()
        {
            return NamedFunction.namedFunction("method", new Function<RequestProperties, String>()
            {
                public String apply(final RequestProperties r)
                {
                    return r.method;
                }
            });
        }

        public static NamedFunction<RequestProperties, URI> uri()
        {
            return NamedFunction.namedFunction("URI", new Function<RequestProperties, URI>()
            {
                public URI apply(final RequestProperties r)
                {
                    return r.uri;
                }
            });
        }

        public static NamedFunction<RequestProperties, Map<? extends String, ? extends List<String>>> headers()
        {
            return NamedFunction.namedFunction("headers", new Function<RequestProperties, Map<? extends String, ? extends List<String>>>()
            {
                public Map<String, List<String>> apply(final RequestProperties r)
                {
                    return r.headers;
                }
            });
        }

        public static NamedFunction<RequestProperties, Iterable<String>> header(final String name)
        {
            return NamedFunction.namedFunction("header[" + name + "]", new Function<RequestProperties, Iterable<String>>()
            {
                public Iterable<String> apply(final RequestProperties r)
                {
                    // Header names are compared ignoring case, and the values of the first
                    // matching entry are returned.
                    for (Map.Entry<? extends String, ? extends List<String>> h : r.headers.entrySet())
                    {
                        if (h.getKey().equalsIgnoreCase(name))
                        {
                            return h.getValue();
                        }
                    }

                    // An absent header yields an empty list rather than null, so emptyIterable
                    // matchers detect it.
                    return ImmutableList.of();
                }
            });
        }

        public static NamedFunction<RequestProperties, String> requestBody()
        {
            return NamedFunction.namedFunction("body", new Function<RequestProperties, String>()
            {
                public String apply(final RequestProperties r)
                {
                    return r.body;
                }
            });
        }

        public static Matcher<RequestProperties> requestHasNoAuth()
        {
            return header("Authorization")
                .is(Matchers.<String>emptyIterable());
        }

        /**
         * contains requires exactly one header value equal to "Basic " plus the hash; a second
         * Authorization value makes it fail.
         */
        public static Matcher<RequestProperties> requestHasBasicAuth(final String hash)
        {
            return header("Authorization")
                .is(Matchers.<String>contains("Basic " + hash));
        }

        public static Matcher<RequestProperties> requestHasNoProxyAuth()
        {
            return header("Proxy-Authorization")
                .is(Matchers.<String>emptyIterable());
        }

        /**
         * Accepts any non-empty Proxy-Authorization, whatever its scheme.
         */
        public static Matcher<RequestProperties> requestHasProxyAuth()
        {
            return header("Proxy-Authorization")
                .is(Matchers.not(Matchers.<String>emptyIterable()));
        }

        public static Matcher<RequestProperties> requestHasProxyBasicAuth(final String hash)
        {
            return header("Proxy-Authorization")
                .is(Matchers.<String>contains("Basic " + hash));
        }

        /**
         * Matches a single Proxy-Authorization value that begins with Digest and carries a
         * response= parameter, as a digest reply to DIGEST_AUTH_CHALLENGE would.
         */
        public static Matcher<RequestProperties> requestHasProxyDigestAuth()
        {
            return header("Proxy-Authorization").is(
                Matchers.<String>contains(Matchers.allOf(Matchers.startsWith("Digest"), Matchers.containsString("response="))));
        }
    }

    /**
     * Immutable response template; body and header return modified copies, so one instance can be
     * shared by several directives.
     */
    public static class ResponseProperties
    {
        final int status;
        final String body;
        final ImmutableMap<String, List<String>> headers;

        private ResponseProperties(final int status, final String body, final Map<String, List<String>> headers)
        {
            this.status = status;
            this.body = body;
            this.headers = ImmutableMap.<String, List<String>>copyOf(headers);
        }

        ResponseProperties(final int status)
        {
            // A null body means the handler sends headers only, with no response body.
            this(status, null, ImmutableMap.<String, List<String>>of());
        }

        public ResponseProperties body(final String b)
        {
            return new ResponseProperties(status, b, headers);
        }

        public ResponseProperties header(final String name, final String value)
        {
            final Map<String, List<String>> h = new HashMap<String, List<String>>();
            h.putAll(headers);
            ImmutableList<String> v = ImmutableList.<String>of(value);
            // Repeating a name appends: header("X", "a").header("X", "b") gives X -> [a, b]; names
            // are compared exactly, so "x" would be a separate entry.
            h.put(name, headers.containsKey(name)
                      ? ImmutableList.<String>copyOf(Iterables.concat(headers.get(name), v))
                      : v);
            return new ResponseProperties(status, body, h);
        }
    }

    /**
     * Returns the live list, so a matcher sees every request recorded up to the moment it is
     * evaluated.
     */
    public static NamedFunction<TestHttpServer, Iterable<? extends RequestProperties>> requests()
    {
        return NamedFunction.namedFunction("requests", new Function<TestHttpServer, Iterable<? extends RequestProperties>>()
        {
            public Iterable<RequestProperties> apply(final TestHttpServer h)
            {
                return h.requests;
            }
        });
    }

    class TestHttpHandler implements HttpHandler
    {
        public void handle(final HttpExchange ex) throws IOException
        {
            RequestProperties req =
                new RequestProperties(ex.getRequestMethod(), ex.getRequestURI(), ex.getRequestHeaders(), getBody(ex));

            // Recorded before matching, so unexpected requests are also visible to assertions.
            requests.add(req);

            for (TestHttpDirective d : directives)
            {
                if (d.pattern.matches(req))
                {
                    // Headers must be set before sendResponseHeaders, after which they can no
                    // longer change.
                    ex.getResponseHeaders().putAll(d.response.headers);

                    if (d.response.body != null)
                    {
                        sendResponseString(ex, d.response.status, d.response.body);
                    }
                    else
                    {
                        // A length of -1 tells HttpExchange there is no body to send.
                        ex.sendResponseHeaders(d.response.status, -1);
                    }
                    return;
                }
            }

            String message = "TestHttpServer received unexpected request: " + req;
            if (printUnexpectedRequests)
            {
                System.err.println(message);
            }
            // A 500 makes an unplanned request visible to the client under test as well.
            sendResponseString(ex, 500, message);
        }

        private String getBody(final HttpExchange ex)
        {
            try
            {
                // Reads the whole body as UTF-8; any failure gives a null body instead of failing
                // the exchange.
                return new String(IOUtils.toByteArray(ex.getRequestBody()), "UTF-8");
            }
            catch (Exception e)
            {
                return null;
            }
        }

        private void sendResponseString(final HttpExchange ex, final int status, final String body) throws IOException
        {
            // The length comes from the UTF-8 bytes, not the character count.
            sendResponse(ex, status, body.getBytes("UTF-8"));
        }

        private void sendResponse(final HttpExchange ex, final int status, final byte[] body) throws IOException
        {
            // An empty body gives a length of 0, which HttpExchange treats as chunked; closing the
            // stream still ends it with nothing written.
            ex.sendResponseHeaders(status, body.length);
            OutputStream os = ex.getResponseBody();
            try
            {
                os.write(body);
                os.flush();
            }
            finally
            {
                // Closing the stream completes the exchange, so it is done even if the write
                // fails.
                os.close();
            }
        }
    }
}
