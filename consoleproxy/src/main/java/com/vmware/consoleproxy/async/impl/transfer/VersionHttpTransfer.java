package com.vmware.consoleproxy.async.impl.transfer;

import com.vmware.consoleproxy.async.ChannelContext;
import com.vmware.consoleproxy.async.IDataTransfer;
import com.vmware.consoleproxy.async.impl.BufferContext;
import com.vmware.consoleproxy.async.impl.ProxyContext;
import com.vmware.consoleproxy.async.impl.transfer.http.HttpContext;
import com.vmware.consoleproxy.async.impl.transfer.http.handler.CompositeRequestHandler;
import com.vmware.consoleproxy.async.impl.transfer.http.handler.HttpBodyHandler;
import com.vmware.consoleproxy.async.impl.transfer.http.handler.HttpContentLengthHandler;
import com.vmware.consoleproxy.async.impl.transfer.http.handler.HttpHeaderHandler;
import com.vmware.consoleproxy.async.impl.transfer.http.handler.IHttpRequestListener;
import com.vmware.consoleproxy.async.impl.transfer.http.handler.IVimServiceVersionListener;
import com.vmware.consoleproxy.async.impl.transfer.http.handler.ListenerRequestHandler;
import com.vmware.consoleproxy.async.impl.transfer.http.handler.VimServiceVersionsHandler;
import com.vmware.consoleproxy.async.impl.transfer.match.RequestChunkMatch;
import com.vmware.consoleproxy.async.impl.transfer.match.RequestEndMatch;
import com.vmware.consoleproxy.async.impl.transfer.match.RequestHeaderEndMatch;
import com.vmware.consoleproxy.data.stream.match.impl.DelayedPositionFinder;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.IOException;

/**
 * {@link IDataTransfer} implementation for HTTP protocol. The implementation uses {@link MatchProcessor} with a
 * configuration suitable for HTTP requests. It sends a VIM login request and waits for the response, from which
 * the VIM version is taken.
 * 
 */
public class VersionHttpTransfer implements IDataTransfer, IVimServiceVersionListener, IHttpRequestListener {

    static final Logger log = LoggerHelper.getLogger(VersionHttpTransfer.class.getName());

    private static final String US_ASCII = "US-ASCII";

    private static final String REQUEST_LOGIN_1 = Messages.getString("REQUEST_LOGIN_1");
    private static final String REQUEST_LOGIN_1_1 = Messages.getString("REQUEST_LOGIN_1_1");
    /**
     * CRLF ends each HTTP line. The two SEPs appended in init end the header block, so the login
     * request is sent with no body.
     */
    private static final String SEP = "\r\n";

    /** Schema for version related query/response */
    private static final String URN_VIM25 = "urn:vim25";

    private ChannelContext _destChannel;
    private ProxyContext _proxyContext;
    private HttpContext _httpContext;

    private MatchProcessor _matchProcessor;
    private DelayedPositionFinder _delayedFinder;
    
    private String _initialRequest;
    /**
     * Set by notifyRequest once a full response has been parsed. performTransfer returns its
     * negation, so the transfer repeats until it is true.
     */
    private boolean _requestReceived;

    public VersionHttpTransfer() {}

    public VersionHttpTransfer(ProxyContext proxyContext, ChannelContext destChannel) {
        init(proxyContext, destChannel);
    }

    /**
     * Initializes with {@link ProxyContext} and the channel to the destination server.
     * 
     * @param proxyContext shared context for the proxy
     * @param destChannel the channel to Vim serve
     */
    public void init(ProxyContext proxyContext, ChannelContext destChannel) {
        _proxyContext = proxyContext;
        _destChannel = destChannel;

        _httpContext = new HttpContext();
        // Reset here so that re-initializing this instance waits for a new response.
        _requestReceived = false;

        // Built once per init. The host name follows REQUEST_LOGIN_1_1 directly, with no separator
        // added between them.
        _initialRequest = new StringBuilder()
            .append(REQUEST_LOGIN_1)
            .append(SEP)
            .append(REQUEST_LOGIN_1_1)
            .append(proxyContext.getDestinationHostName())
            .append(SEP)
            .append(SEP)
            .toString();
        
        // Must run after _httpContext is created: the matchers and handlers built there capture
        // this exact instance.
        init();
    }

    /**
     * Creates and initializes {@link MatchProcessor}.
     */
    private void init() {
        _matchProcessor = new MatchProcessor();
        _delayedFinder = _matchProcessor.getDelayedFinder();

        log.trace("Delayed: {0}", _delayedFinder);

        IRequestHandler httpHeaderHandler =
            new CompositeRequestHandler(new IRequestHandler[] { new HttpHeaderHandler(),
                new HttpContentLengthHandler() });

        // VimServiceVersionsHandler and ListenerRequestHandler call back into this object through
        // notifyVimVersion and notifyRequest.
        CompositeRequestHandler httpHandler = new CompositeRequestHandler(new IRequestHandler[] {
            new HttpBodyHandler(),
            new VimServiceVersionsHandler(this),
            new ListenerRequestHandler(this)
        });

        IMatchOperation requestEndOp = new RequestEndMatch(httpHandler, _httpContext);

        RequestHeaderEndMatch requestHeaderEndMatch =
            new RequestHeaderEndMatch(_delayedFinder, requestEndOp, _httpContext, httpHeaderHandler);

        // All matchers and the request-end operation share _httpContext and _delayedFinder, which
        // come from this init call.
        IMatchOperation[] matchOps = new IMatchOperation[] {
                new RequestChunkMatch(_httpContext, requestHeaderEndMatch, requestEndOp, _delayedFinder)
        };

        log.trace("Delayed: {0}", _delayedFinder);

        _matchProcessor.configure(null, matchOps, requestEndOp);
    }
    
    /*
     * (non-Javadoc)
     * @see com.vmware.consoleproxy.async.IDataTransfer#performTransfer()
     */
    @Override
    public boolean performTransfer() throws IOException {
        // The login request is queued only on the first call. Nulling the field makes later calls
        // only read the response.
        if (_initialRequest != null) {
            log.trace("Sending version request");
            _destChannel.getWriteBuffer().put(_initialRequest.getBytes(US_ASCII));
            _initialRequest = null; // send only once
            // Re-registers channel events so the queued bytes in the write buffer can be picked
            // up.
            _destChannel.updateChannelEventRegistrations();    
        }
        
        // read the VIM version response
        BufferContext inputBuffer = _destChannel.getReadBuffer();
        // The read buffer is cleared right after this call, so processData must consume, or keep
        // internally, everything it needs from it.
        processData(inputBuffer);
        inputBuffer.clear();

        // if the response is received we can stop. Repeat on false
        return !_requestReceived; 
    }

    /**
     * Processes request starting at the given position in the buffer. Parsing refers to an internal match processor.
     * 
     * @param inputBuffer buffer with message data. The position of the buffer points to the first unprocessed byte.
     */
    public void processData(BufferContext inputBuffer) {
        _matchProcessor.processData(inputBuffer);
        _destChannel.updateChannelEventRegistrations();
    }

    /*
     * (non-Javadoc)
     * @see com.vmware.consoleproxy.async.IDataTransfer#performClose
     */
    @Override
    public void performClose(ChannelContext chCtx) throws IOException {
        // no implementation needed
    }

    /*
     * (non-Javadoc)
     * @see com.vmware.consoleproxy.async.impl.transfer.http.handler.IHttpRequestListener#notifyRequest(com.vmware.
     * consoleproxy.async.impl.transfer.http.HttpContext)
     */
    @Override
    public void notifyRequest(HttpContext context) {
        // we do not really care about the content of the response
        _requestReceived = true;
    }
    
    /*
     * (non-Javadoc)
     * @see com.vmware.consoleproxy.async.impl.transfer.http.handler.IVimServiceVersionListener#notifyVimVersion
     * (java.lang.String, java.lang.String)
     */
    @Override
    public void notifyVimVersion(String namespace, String version) {
        // Only the urn:vim25 namespace is used. Versions reported for other namespaces leave the
        // proxy context unchanged.
        if (URN_VIM25.equals(namespace)) {
            _proxyContext.setVimVersion(version);
            
            // KL.next is the inverse of isOldVersion: "5.1" gives true, "4.0.1" gives false, "abc"
            // gives true.
            boolean vimKLNextVersion = ! isOldVersion(version);
            _proxyContext.setVimKLNextVersion(vimKLNextVersion);
            
            log.trace("Setting version: {0}; KL.next: {1}", version, vimKLNextVersion);
        }
    }
    
    /*
     * Versions starting with "4.0" and versions with a main number below 4 are old; unparsable versions are not.
     */ 
    protected boolean isOldVersion(String version) {
        // The prefix test also matches strings such as "4.01". A null version throws
        // NullPointerException here.
        if (version.startsWith("4.0")) {
            return true;
        }
        
        // Examples: "3.5" has main number 3 and is old. "4.1" has main number 4 and is not old.
        // ".5" (dot at index 0) and "5" (no dot) are not old.
        int dotIdx = version.indexOf('.');
        if (dotIdx > 0) {
            try {
                int mainVer = Integer.parseInt(version.substring(0, dotIdx));
                
                return (mainVer < 4); 
                
            } catch (NumberFormatException e) {
                log.trace("Cannot parse version: {0}", version);
                return false; 
            }
        } else {
            return false;
        }
    }

}
