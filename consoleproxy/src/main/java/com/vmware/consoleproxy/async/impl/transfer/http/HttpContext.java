package com.vmware.consoleproxy.async.impl.transfer.http;

import com.vmware.consoleproxy.async.impl.BufferContext;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.nio.BufferOverflowException;

/**
 * Holds information about an HTTP request or response.
 * 
 */
public class HttpContext {

    static final Logger log = LoggerHelper.getLogger(HttpContext.class.getName());

    private static final String CONTENT_LENGTH = "Content-Length:";
    private static final String HOST_FIELD = "Host:";
    private static final String ACCESS_CONTROL_ALLOW_ORIGIN_HEADER = "Access-Control-Allow-Origin: *";
    private static final String ACCESS_CONTROL_ALLOW_ORIGIN_HEADER_FIELD_NAME = "Access-Control-Allow-Origin:";
    
    private static final String LINE_END = "\r\n";
    private static final String HEADERS_END = "\r\n\r\n";
    
    private static final String UNKNOWN_HOST = "unknown";
    
    /**
     * Expected to end with HEADERS_END. updateHeaderInternal relies on that blank line to place
     * new entries.
     */
    private String _httpHeader;
    private byte[] _httpBody;

    /**
     * Constructor.
     */
    public HttpContext() {
        this(null, null);
    }

    /**
     * Constructor. Creates a clone.
     * 
     * @param httpContext object to be cloned.
     */
    public HttpContext(HttpContext httpContext) {
        // The body array is passed by reference, so the clone and the source share the same bytes.
        this(httpContext.getHttpHeader(), httpContext.getHttpBody());
    }

    /**
     * Constructor.
     * 
     * @param header HTTP header
     * @param body HTTP body
     */
    public HttpContext(String header, byte[] body) {
        _httpBody = body;
        _httpHeader = header;
    }

    /**
     * @return HTTP header.
     */
    public String getHttpHeader() {
        return _httpHeader;
    }

    /**
     * Sets HTTP header.
     * 
     * @param httpHeader HTTP header.
     */
    public void setHttpHeader(String httpHeader) {
        _httpHeader = httpHeader;
    }

    /**
     * @return the body of HTTP request/response.
     */
    public byte[] getHttpBody() {
        return _httpBody;
    }

    /**
     * Sets body of the HTTP request/response.
     * 
     * @param httpBody the body of HTTP request/response.
     */
    public void setHttpBody(byte[] httpBody) {
        _httpBody = httpBody;
    }
    
    public void updateContentLength() {
        byte[] body = getHttpBody();
        // The length is the body's byte count. For example, a 120-byte body gives "Content-Length:
        // 120". The body must not be null.
        String newHeaderEntry = CONTENT_LENGTH + " " + body.length;
        updateHeaderInternal(CONTENT_LENGTH, newHeaderEntry);
    }
    
    public void updateHostHeader(String host) {
        // A null host still produces a Host entry, with the value "unknown".
        if (host == null) {
            host = UNKNOWN_HOST;
        }
        // No space is inserted after the colon.
        String hostHeader = HOST_FIELD + host;
        updateHeaderInternal(HOST_FIELD, hostHeader);
    }
    
    public void updateAllowAccessHeader() {
        updateHeaderInternal(ACCESS_CONTROL_ALLOW_ORIGIN_HEADER_FIELD_NAME, ACCESS_CONTROL_ALLOW_ORIGIN_HEADER);
    }
    
    private void updateHeaderInternal(String headerFieldName, String newHeaderEntry) {
        log.trace("Adding new header entry {0}\n----", newHeaderEntry);
        String headers = getHttpHeader();
        String newHeaders = null;
        // If a line already starts with the field, each such line up to its CRLF is replaced by the
        // new entry. Otherwise the entry is inserted before the blank line: "A\r\n\r\n" plus "X: 1"
        // becomes "A\r\nX: 1\r\n\r\n". The header must not be null.
        if (headers.contains(LINE_END + headerFieldName)) {
            newHeaders = headers.replaceAll("(?m)^" + headerFieldName + "*.+?" + LINE_END, newHeaderEntry + LINE_END);
        } else {
            String headerWithStrippedEnd = headers.replace(HEADERS_END, LINE_END);
            newHeaders = String.format("%1s%2s%3s", headerWithStrippedEnd,
                                               newHeaderEntry, HEADERS_END);
        }
        setHttpHeader(newHeaders);
        log.trace("New header is {0}\n----", newHeaderEntry);
    }
    
    /**
     * Content-Length is set from the whole body. Any chunked Transfer-Encoding line is then
     * removed, so the message is framed by the length alone.
     */
    private void updateHeaders(String hostAddress) {
        updateContentLength();
        updateAllowAccessHeader();
        updateHostHeader(hostAddress);
        removeChunkedHeader();
    }
    
    private void removeChunkedHeader() {
        // Allows folded whitespace (CRLF followed by space or tab) between the colon and
        // "chunked". The whole line, including its CRLF, is removed.
        _httpHeader = _httpHeader.replaceAll("Transfer-Encoding:((\r\n)?[ \\t])*chunked[ \\t]*\r\n", "");
    }

    public String getRequestAsStringToAnalyze() {
        // This has a side effect: the stored header is rewritten with the current body length.
        updateContentLength();
        // The body is decoded with the platform default charset.
        return getHttpHeader() + new String(getHttpBody());
    }
    
    /**
     * Updates header and updates its dependent fields, including 'Content-Length', and now
     * 'Host'. Returns header and body.
     * 
     * @return this object in its byte format.
     */
    public byte[] getRequestAsBytes(String hostAddress) {
        updateHeaders(hostAddress);
        
        String header = getHttpHeader();
        byte[] headerBytes = header.getBytes();
        byte[] body = getHttpBody();

        int headerLength = headerBytes.length;
        int bodyLength = body.length;

        int total = headerLength + bodyLength;
        byte[] request = new byte[total];

        System.arraycopy(headerBytes, 0, request, 0, headerLength);
        System.arraycopy(body, 0, request, headerLength, bodyLength);

        return request;
    }
    
    /**
     * Writes request to buffer;
     * 
     * @param buf
     * @param hostAddress
     */
    public void write(BufferContext buf, String hostAddress) {
        updateHeaders(hostAddress);
        
        // Counted with the same encoding the puts below use. The buffer is enlarged until header
        // and body fit between position and limit.
        int len = getHttpHeader().getBytes().length + getHttpBody().length;
        int available = buf.limit() - buf.position();
        while (len > available) {
            buf.enlargeBuffer();
            log.trace("Enlarged the write buffer to {0} bytes to avoid overflow", buf.limit());
            available = buf.limit() - buf.position();
        }
        
        try {
            buf.put(getHttpHeader().getBytes());
            buf.put(getHttpBody());
        } catch (BufferOverflowException e) {
            log.warn("Buffer overflow. Buffer size: " + buf.capacity() +
                        " remaining: " + buf.remaining() +
                        " data: " + getHttpBody().length);
            throw e;
        }
    }
    
    
}
