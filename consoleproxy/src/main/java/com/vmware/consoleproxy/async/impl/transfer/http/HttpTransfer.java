/*
 * Parses HTTP messages read from a source channel and passes each one through a chain of request
 * handlers built in init, the last of which is given the destination channel. The private init
 * wires a MatchProcessor whose single chunk matcher, header-end matcher and end-of-request
 * operation share one HttpContext and the processor's delayed finder, so parse state carries over
 * between performTransfer calls. Handlers call back into this object through handleCookie,
 * handleMksTicket and notifyOperation, which rely on the augmentation service, server context and
 * validator supplied through the setters. One of the init methods must run before performTransfer
 * or processData.
 */
package com.vmware.consoleproxy.async.impl.transfer.http;

import com.vmware.consoleproxy.async.ChannelContext;
import com.vmware.consoleproxy.async.IDataTransfer;
import com.vmware.consoleproxy.async.ProxyServerContext;
import com.vmware.consoleproxy.async.impl.BufferContext;
import com.vmware.consoleproxy.async.impl.ProxyContext;
import com.vmware.consoleproxy.async.impl.transfer.IMatchOperation;
import com.vmware.consoleproxy.async.impl.transfer.IRequestHandler;
import com.vmware.consoleproxy.async.impl.transfer.MatchProcessor;
import com.vmware.consoleproxy.async.impl.transfer.http.handler.AcquireMKSTicketHandler;
import com.vmware.consoleproxy.async.impl.transfer.http.handler.AcquireTicketHandler;
import com.vmware.consoleproxy.async.impl.transfer.http.handler.CompositeRequestHandler;
import com.vmware.consoleproxy.async.impl.transfer.http.handler.HttpBodyHandler;
import com.vmware.consoleproxy.async.impl.transfer.http.handler.HttpContentLengthHandler;
import com.vmware.consoleproxy.async.impl.transfer.http.handler.HttpCookieHandler;
import com.vmware.consoleproxy.async.impl.transfer.http.handler.HttpHeaderHandler;
import com.vmware.consoleproxy.async.impl.transfer.http.handler.HttpSetCookieHandler;
import com.vmware.consoleproxy.async.impl.transfer.http.handler.HttpWriteHandler;
import com.vmware.consoleproxy.async.impl.transfer.http.handler.ICookieHandler;
import com.vmware.consoleproxy.async.impl.transfer.http.handler.IMOFunctionListener;
import com.vmware.consoleproxy.async.impl.transfer.http.handler.IMksTicketHandler;
import com.vmware.consoleproxy.async.impl.transfer.http.handler.SanitizeWaitForUpdatesResponseHandler;
import com.vmware.consoleproxy.async.impl.transfer.http.handler.SoapRequestHandler;
import com.vmware.consoleproxy.async.impl.transfer.http.handler.TranslateAcquireTicketHandler;
import com.vmware.consoleproxy.async.impl.transfer.http.handler.TranslateAcquireTicketResponseHandler;
import com.vmware.consoleproxy.async.impl.transfer.http.handler.VMConfigHandler;
import com.vmware.consoleproxy.async.impl.transfer.http.handler.VerifyMOHandler;
import com.vmware.consoleproxy.async.impl.transfer.http.security.VimRequestContext;
import com.vmware.consoleproxy.async.impl.transfer.http.security.VimRequestSecurityValidator;
import com.vmware.consoleproxy.async.impl.transfer.match.RequestChunkMatch;
import com.vmware.consoleproxy.async.impl.transfer.match.RequestEndMatch;
import com.vmware.consoleproxy.async.impl.transfer.match.RequestHeaderEndMatch;
import com.vmware.consoleproxy.data.stream.match.impl.DelayedPositionFinder;
import com.vmware.consoleproxy.ticket.AugmentationException;
import com.vmware.consoleproxy.ticket.ITicketAugmentation;
import com.vmware.consoleproxy.ticket.TicketDesc;
import com.vmware.consoleproxy.ticket.TicketPayload;
import com.vmware.ssdc.util.StringUtil;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.IOException;
import java.util.ArrayList;

import org.springframework.beans.factory.annotation.Required;

/**
 * {@link IDataTransfer} implementation for HTTP protocol. The implementation uses {@link MatchProcessor} with a
 * configuration suitable for HTTP requests. It augments cookies and tickets, translates ticket requests and
 * responses, and validates VIM requests before writing them to the destination channel.
 */
public class HttpTransfer implements IDataTransfer,
                                     ICookieHandler,
                                     IMksTicketHandler,
                                     IMOFunctionListener {

    private static final Logger log = LoggerHelper.getLogger(HttpTransfer.class.getName());

    /**
     * Channel whose read buffer performTransfer parses; in HttpProxyTransfer it is the client
     * channel for one direction and the server channel for the other.
     */
    private ChannelContext _sourceChannel;
    /**
     * Handed to the write handler at the end of the chain, and its event registrations are
     * refreshed after every parse pass in processData.
     */
    private ChannelContext _destChannel;
    private ProxyContext _proxyContext;
    /**
     * Shared by every match operation and the end-of-request operation, so a message split across
     * reads accumulates here between calls.
     */
    private HttpContext _httpContext;
    // Augmentation should be done for data received from a specific host. 
    // We keep the host name if we know that this connection will carry messages from the specified host.
    // We will determine it for data received from the other endpoint.
    private String _hostName; 
    
    /**
     * Rebuilt on every init call; the delayed finder below is taken from it so the header-end and
     * chunk matchers share the processor's position tracking.
     */
    private MatchProcessor _matchProcessor;
    private DelayedPositionFinder _delayedFinder;
    
    private ProxyServerContext _proxyServerContext;
    /**
     * Used by handleCookie both to augment and to parse cookies, and by handleMksTicket to augment
     * tickets.
     */
    private ITicketAugmentation _augmentationService;
    
    /**
     * Consulted by notifyOperation for each VIM request reported by a handler.
     */
    private VimRequestSecurityValidator _requestSecurityValidator;

    /**
     * Returned in place of a cookie whenever augmentation or parsing fails or the payload does not
     * match; in each of those cases the proxy context is also closed.
     */
    private static final String EMPTY_COOKIE = "";
    
    public HttpTransfer() {
        // no implementation
    }

    public HttpTransfer(ProxyContext proxyContext, ChannelContext sourceChannel, ChannelContext destChannel) {
        // A null host name makes handleCookie take the parsing branch instead of the augmenting
        // one.
        this(proxyContext, sourceChannel, destChannel, null);
    }
    
    /**
     * Constructor.
     */
    public HttpTransfer(ProxyContext proxyContext,
                        ChannelContext sourceChannel,
                        ChannelContext destChannel,
                        String hostName) {
        // The proxy context must not be null, because building the handler chain reads its
        // destination host name.
        init(proxyContext, sourceChannel, destChannel, hostName);
    }

    /**
     * Same as
     * {@link HttpTransfer#init(ProxyContext, ChannelContext, ChannelContext, String)}
     *  - no host name is assigned
     * 
     * @param proxyContext shared proxyContext for the proxy
     * @param sourceChannel the channel to the client
     * @param destChannel the channel to Vim serve
     */
    public void init(ProxyContext proxyContext, ChannelContext sourceChannel, ChannelContext destChannel) {
        init(proxyContext, sourceChannel, destChannel, null);
    }
    
    /**
     * Initializes with {@link ProxyContext} and the channels to the source and destination servers.
     * 
     */
    public void init(ProxyContext proxyContext,
                     ChannelContext sourceChannel,
                     ChannelContext destChannel,
                     String hostName) {
        // These fields are assigned before the private init because building the handlers reads
        // the proxy context and destination channel.
        _proxyContext = proxyContext;
        _sourceChannel = sourceChannel;
        _destChannel = destChannel;
        _hostName = hostName;

        // A fresh context on each init drops any partly parsed message from a previous
        // initialisation.
        _httpContext = new HttpContext();
        init();
    }

    /**
     * Creates and initializes {@link MatchProcessor}.
     */
    private void init() {
        _matchProcessor = new MatchProcessor();
        _delayedFinder = _matchProcessor.getDelayedFinder();
        
        log.trace("Delayed: {0}", _delayedFinder);
        
        // Runs when the end of the header block is matched, before the body is complete.
        IRequestHandler httpHeaderHandler =
                new CompositeRequestHandler(new IRequestHandler[] {
                    new HttpHeaderHandler(), new HttpContentLengthHandler() });

        // Handlers are listed in array order with the write handler last; this object is passed to
        // the handlers that report cookies, MKS tickets and managed-object operations.
        CompositeRequestHandler httpHandler = 
            new CompositeRequestHandler(
                         new IRequestHandler[] {
                                    new HttpBodyHandler(),
                                    new SoapRequestHandler(),
                                    new VerifyMOHandler(this),
                                    new HttpCookieHandler(this),
                                    new HttpSetCookieHandler(this),
                                    new AcquireMKSTicketHandler(this, _proxyContext),
                                    new AcquireTicketHandler(this, _proxyContext),
                                    new VMConfigHandler(_proxyContext),
                                    new TranslateAcquireTicketHandler(_proxyContext),
                                    new TranslateAcquireTicketResponseHandler(_proxyContext),
                                    new SanitizeWaitForUpdatesResponseHandler(_proxyContext),
                                    new HttpWriteHandler(_destChannel, _proxyContext.getDestinationHostName()),
                            }
                );


        // The same end operation is given to the header-end matcher, the chunk matcher and
        // configure, so a message completes through one handler chain whichever path detects its
        // end.
        IMatchOperation requestEndOp = new RequestEndMatch(httpHandler, _httpContext);

        RequestHeaderEndMatch requestHeaderEndMatch =
            new RequestHeaderEndMatch(_delayedFinder, requestEndOp, _httpContext, httpHeaderHandler);

        // Only the chunk matcher is registered directly; it wraps the header-end matcher.
        IMatchOperation[] matchOps = new IMatchOperation[] {
                new RequestChunkMatch(_httpContext, requestHeaderEndMatch, requestEndOp, _delayedFinder)
        };

        log.trace("Delayed: {0}", _delayedFinder);
        
        _matchProcessor.configure(null, matchOps, requestEndOp);
    }

    @Required
    public ITicketAugmentation getAugmentationService() {
        return _augmentationService;
    }

    public void setAugmentationService(ITicketAugmentation augmentationService) {
        _augmentationService = augmentationService;
    }

    @Required
    public ProxyServerContext getProxyServerContext() {
        return _proxyServerContext;
    }

    public void setProxyServerContext(ProxyServerContext proxyServerContext) {
        _proxyServerContext = proxyServerContext;
    }
    
    @Required
    public VimRequestSecurityValidator getRequestSecurityValidator() {
        return _requestSecurityValidator;
    }

    public void setRequestSecurityValidator(VimRequestSecurityValidator requestSecurityValidator) {
        _requestSecurityValidator = requestSecurityValidator;
    }
    
    /*
     * (non-Javadoc)
     * @see com.vmware.consoleproxy.async.IDataTransfer#performTransfer()
     */
    @Override
    public boolean performTransfer() throws IOException {
        BufferContext inputBuffer = _sourceChannel.getReadBuffer();
        processData(inputBuffer);
        inputBuffer.clear();
        
        // Always true, so unlike VersionHttpTransfer, which reports completion once its response
        // arrives, this transfer is never marked finished by its own result.
        return true;
    }
    
    /**
     * Processes request starting at the given position in the buffer. Parsing refers to an internal match processor.
     * 
     * @param inputBuffer buffer with message data. The position of the buffer points to the first unprocessed byte.
     */
    public void processData(BufferContext inputBuffer) {
        _matchProcessor.processData(inputBuffer);
        // Refreshed after parsing because the handler chain may have put data into the destination
        // channel's buffers.
        _destChannel.updateChannelEventRegistrations();
    }
    
    /*
     * (non-Javadoc)
     * @see com.vmware.consoleproxy.async.IDataTransfer#performClose()
     */
    @Override
    public void performClose(ChannelContext chCtx) throws IOException {
    }

    /*
     * (non-Javadoc)
     * @see com.vmware.consoleproxy.async.impl.transfer.http.handler.ICookieHandler#handleCookie(java.lang.String)
     */
    @Override
    public String handleCookie(String cookie) {
        // Payload already recorded for this session, or null if no cookie has been parsed yet.
        TicketPayload ticketPayload = _proxyContext.getTicketPayload();
        
        String newCookie;
        // With a host name the cookie is augmented using that host and the session payload;
        // HttpProxyTransfer gives a host name only to its destination-to-source transfer.
        if (_hostName != null) {
            // Checked only when assertions are enabled; otherwise a null payload is passed on to
            // the ticket descriptor.
            assert(ticketPayload != null);
            try {
                TicketDesc desc = new TicketDesc(cookie, _hostName, ticketPayload);
                newCookie = _augmentationService.augmentTicket(desc);
            } catch (AugmentationException e) {
                log.warn("Cannot augment the cookie");
                newCookie = EMPTY_COOKIE;
                _proxyContext.close();
            }
        } else {
            // Without a host name the cookie is expected to be augmented: it is parsed back to the
            // plain ticket and its payload is checked.
            try {
                TicketDesc desc = _augmentationService.parseAugmentedTicket(cookie);
                newCookie = desc.getTicket();
                TicketPayload payload = desc.getPayload();
                // The first parsed payload becomes the session payload; for example, if payload P
                // is stored first, a later cookie carrying a different payload Q, or none, yields
                // the empty cookie and closes the session.
                if (ticketPayload == null) {
                    _proxyContext.setTicketPayload(payload);
                } else if (payload == null || ! payload.equals(ticketPayload)) {
                    log.warn("Ticket payload expected to be " + ticketPayload
                                    + " but was " + payload);
                    newCookie = EMPTY_COOKIE;
                    _proxyContext.close();
                }

            } catch (AugmentationException e) {
                log.trace("Cannot parse the cookie. Reason: {0}", e.getMessage());
                newCookie = EMPTY_COOKIE;
                // Any cookie that cannot be parsed ends the session, logged only at trace level.
                _proxyContext.close();
            }
        }
        
        return newCookie;
    }
    
    /*
     * (non-Javadoc)
     * @see com.vmware.consoleproxy.async.impl.transfer.http.handler.IMksTicketHandler#handleMksTicket(
     * com.vmware.consoleproxy.ticket.TicketDesc)
     */
    @Override
    public TicketDesc handleMksTicket(TicketDesc ticketDesc) {
        // Augments an MKS ticket and points the result at the proxy's external address while
        // keeping the original payload.
        TicketDesc newTicketDesc;
        try {
            String newTicket = _augmentationService.augmentTicket(ticketDesc);
            String externalAddress = getProxyServerContext().getExternalAddress();
            newTicketDesc = new TicketDesc(newTicket, externalAddress, ticketDesc.getPayload());
        } catch (AugmentationException e) {
            log.warn("Cannot augment the ticket: " + ticketDesc);
            // On failure the original descriptor is returned unchanged and, unlike handleCookie,
            // the session stays open.
            newTicketDesc = ticketDesc;
        }
        return newTicketDesc;
    }

    @Override
    public void notifyOperation(VimRequestContext vimRequestContext) {
        VimRequestSecurityValidator requestSecurityValidator = getRequestSecurityValidator();
        ArrayList<String> errMsgs = new ArrayList<String>();
        // The validator appends its reasons to errMsgs and returns whether the request passed.
        boolean valid = requestSecurityValidator.validateRequest(_proxyContext, vimRequestContext, errMsgs);
        if (!valid) {
            // All reasons are joined with newlines into one message before access is refused.
            String errMsg = StringUtil.Join("\n", errMsgs);
            disallowAccess(errMsg);
            return;
        }
    }

    /**
     * Logs the reason at error level and closes the whole proxy context, ending both directions of
     * the session.
     */
    private void disallowAccess(String reason) {
        log.error(reason);
        _proxyContext.close();
    }

}
