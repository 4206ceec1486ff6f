package com.vmware.consoleproxy.async.impl.transfer.http;

import com.vmware.consoleproxy.async.impl.ProxyContext;
import com.vmware.consoleproxy.async.impl.transfer.ProxyTransfer;

import java.io.IOException;

/**
 * Proxies HTTP connections.
 * 
 */
public class HttpProxyTransfer extends ProxyTransfer {

    private HttpTransfer _sourceDestTransfer;
    private HttpTransfer _destSourceTransfer;
    
    public HttpProxyTransfer() {
        // no implementation
    }
    
    public HttpProxyTransfer(ProxyContext proxyCtx) {
        super(proxyCtx);
    }
    
    /**
     * Creates and initializes the transfers for both directions.
     */
    public void startObservation() {
        ProxyContext proxyCtx = getProxyContext();
        String hostName = getHostName(proxyCtx);
        
        _sourceDestTransfer = createHttpTransfer();
        // The client-to-destination direction gets no host name, so HttpTransfer parses augmented
        // cookies there. The reverse direction gets the destination host name, so cookies from the
        // destination are augmented.
        _sourceDestTransfer.init(proxyCtx, proxyCtx.getSourceChannelContext(), proxyCtx.getDestinationChannelContext());
        
        _destSourceTransfer = createHttpTransfer();
        _destSourceTransfer.init(
                proxyCtx, proxyCtx.getDestinationChannelContext(), proxyCtx.getSourceChannelContext(), hostName);
    }

    /**
     * Creates a new {@link HttpTransfer} object.
     * 
     * @return a new {@link HttpTransfer} object.
     */
    public HttpTransfer createHttpTransfer() {
        return new HttpTransfer();
    }
    
    /**
     * @return the host name of the destination taken from the proxy context.
     * 
     * @param proxyCtx the proxy context for the session.
     */
    private String getHostName(ProxyContext proxyCtx) {
        return proxyCtx.getDestinationHostName();
    }
    
    /**
     * @return the source to destination data transfer associated with the proxy transfer.
     */
    public HttpTransfer getSourceDestTransfer() {
        return _sourceDestTransfer;
    }
    
    /**
     * @return the destination to source data transfer associated with the proxy transfer.
     */
    public HttpTransfer getDestSourceTransfer() {
        return _destSourceTransfer;
    }
    
    /*
     * (non-Javadoc)
     * @see com.vmware.consoleproxy.async.IDataTransfer#performTransfer()
     */
    @Override
    public boolean performTransfer() throws IOException {
        // Both directions are processed on every call, client-to-destination first. The method
        // always returns true, so the transfer is never finished from here.
        _sourceDestTransfer.performTransfer();
        _destSourceTransfer.performTransfer();
        
        // Runs after both directions, so registrations reflect data either one queued.
        updateEventRegistrations();
        
        return true;
    }
    
}
