/*
 * Feeds one byte stream holding four HTTP requests through a MatchProcessor and checks that each
 * request comes out whole, whatever the size of the reads. relayProcessor() shares a single
 * HttpContext among all the matchers. RequestChunkMatch hands header ends to
 * RequestHeaderEndMatch, which runs the header and Content-Length handlers and queues
 * RequestEndMatch on the delayed finder. RequestEndMatch then runs the body handler and the
 * collector, which records each request line with its body.
 */
package com.vmware.consoleproxy.async.impl.transfer.match;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.vmware.consoleproxy.async.impl.BufferContext;
import com.vmware.consoleproxy.async.impl.transfer.IMatchOperation;
import com.vmware.consoleproxy.async.impl.transfer.IRequestHandler;
import com.vmware.consoleproxy.async.impl.transfer.MatchProcessor;
import com.vmware.consoleproxy.async.impl.transfer.http.HttpContext;
import com.vmware.consoleproxy.async.impl.transfer.http.handler.CompositeRequestHandler;
import com.vmware.consoleproxy.async.impl.transfer.http.handler.HttpBodyHandler;
import com.vmware.consoleproxy.async.impl.transfer.http.handler.HttpContentLengthHandler;
import com.vmware.consoleproxy.async.impl.transfer.http.handler.HttpHeaderHandler;

/**
 * HTTP message framing as the relay joins it (RequestChunkMatch as the only sequence, delegating to
 * RequestHeaderEndMatch, RequestEndMatch as delayed operation), fed in reads of every size.
 */
public class HttpMessageMatchTest {

    /**
     * The body contains a blank line, so only its declared length of 12 can end it; a search for
     * CRLFCRLF would cut it short.
     */
    private static final String BODY1 = "<a>\r\n\r\nb</a>";
    /**
     * Chunk 4 is "ab\r\n", so its data ends in a line break. Chunk 3 carries the extension ";x=y",
     * and the 0 chunk is followed by a trailer. Once joined, the body must read "ab\r\ncde".
     */
    private static final String STREAM =
            // Content-Length body holding a blank line
            "POST /sdk HTTP/1.1\r\ncontent-length: " + BODY1.length() + "\r\n\r\n" + BODY1
            // chunked: chunk data holding a blank line, a chunk extension, a trailer
            + "POST /sdk HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n"
            + "4\r\nab\r\n\r\n" + "3;x=y\r\ncde\r\n" + "0\r\nX-Trailer: 1\r\n\r\n"
            // no body, then chunked with only the last chunk
            + "GET /x HTTP/1.1\r\n\r\n"
            + "POST /y HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n0\r\n\r\n";

    @Test
    public void messagesAreFramedAcrossSplitReads() {
        byte[] data = STREAM.getBytes(StandardCharsets.ISO_8859_1);
        // Reads of 1 to 13 bytes land on every kind of boundary, and data.length feeds the whole
        // stream in a single read.
        for (int split : new int[] { 1, 2, 3, 5, 7, 13, data.length }) {
            List<String> seen = new ArrayList<String>();
            MatchProcessor processor = relayProcessor(seen);
            for (int from = 0; from < data.length; from += split) {
                int len = Math.min(split, data.length - from);
                byte[] read = new byte[len];
                System.arraycopy(data, from, read, 0, len);
                // The position is set to len, marking all len bytes as filled, as after a read
                // into the buffer.
                BufferContext buf = new BufferContext(ByteBuffer.wrap(read));
                buf.position(len);
                processor.processData(buf);
            }
            // Exactly four messages for every split. The chunked body is joined without its size
            // lines, extension or trailer.
            assertEquals("split " + split, 4, seen.size());
            assertEquals("POST /sdk HTTP/1.1|" + BODY1, seen.get(0));
            assertEquals("POST /sdk HTTP/1.1|ab\r\ncde", seen.get(1));
            assertEquals("GET /x HTTP/1.1|", seen.get(2));
            assertEquals("POST /y HTTP/1.1|", seen.get(3));
        }
    }

    /** The matchers wired as HttpTransfer wires them; each message -> "request line|body". */
    private static MatchProcessor relayProcessor(final List<String> seen) {
        MatchProcessor processor = new MatchProcessor();
        HttpContext httpContext = new HttpContext();
        // Records the header up to its first CR, which is the request line, followed by the body
        // as the body handler left it.
        IRequestHandler collect = (ctx, matchCtx, pos) -> {
            String header = ctx.getHttpHeader();
            seen.add(header.substring(0, header.indexOf('\r')) + "|"
                    + new String(ctx.getHttpBody(), StandardCharsets.ISO_8859_1));
            return true;
        };
        // The same end operation is passed both to RequestHeaderEndMatch and to configure(), so a
        // header end and the end of a body finish the request in one place.
        IMatchOperation end = new RequestEndMatch(
                new CompositeRequestHandler(new IRequestHandler[] { new HttpBodyHandler(), collect }), httpContext);
        RequestHeaderEndMatch headerEnd = new RequestHeaderEndMatch(processor.getDelayedFinder(), end, httpContext,
                new CompositeRequestHandler(
                        new IRequestHandler[] { new HttpHeaderHandler(), new HttpContentLengthHandler() }));
        // RequestChunkMatch is the only match sequence, and end is the processor's end operation.
        processor.configure(null, new IMatchOperation[] {
            new RequestChunkMatch(httpContext, headerEnd, end, processor.getDelayedFinder()) }, end);
        return processor;
    }
}
