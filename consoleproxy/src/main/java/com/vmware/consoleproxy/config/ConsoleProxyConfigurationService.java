package com.vmware.consoleproxy.config;

public interface ConsoleProxyConfigurationService {
    /**
     * Returns the size of the thread pool used for existing connection handlers
     * @return
     */
    int getThreadPoolSize();
    
    /**
     * Returns the external address of the proxy, as known by the user
     * @return
     */
    String getExternalAddress();
        
  
    /**
     * Returns IP at which the SSL listener accepts new connections
     * @return
     */
    String getHttpsIp();
    
    /**
     * Returns the port number at which the SSL listener accepts new connections, but as String 
     * @return - the port number
     */
    String getHttpsPort();
    
    /**
     * Returns maximum single buffer size for one connection 
     * @return
     */
    int getBufferMaxSize();
  
    /**
     * Returns how much to wait for new socket to be established (in Ms)
     * @return
     */
    int getConnectionTimeoutInitMs();
    
    /**
     * Returns the maximum number of incoming connections 
     * @return
     */
    int getMaxConnections();   
   
    /**
     * Returns the number of most recent samples to keep for statistics calculations 
     * @return
     */
    int getMaxDiagnosticSamples(); 

    /**
     * Returns the buffer size for the secure NIO channel wrapper
     * @return
     */
    int getSecureNioBufferSize();

    /**
     * Gets the https host IP
     * @return the IP address
     */
    String getHttpHost();

    /**
     * Gets MKS port 1
     * @return - port number
     */
    int getPortMks1();

    /**
     * Gets MKS port 2
     * @return - port number
     */
    int getPortMks2();
   
    /**
     * Returns HTTPS port as number
     * @return - the port number
     */
    int getHttpsPortInt();
    
    /**
     * Determines whether WebSockets are enabled for encrypted MKS connections 
     * @return <code>true</code> if WebSockets are enabled
     */
    public boolean getWebSocketsEnabled();
    
    /**
     * Determines whether we should validate the certificates between vcd and the consoleproxy 
     * @return <code>true</code> if the validation is enabled
     */
    boolean getPropertyValidateCertificates();
    
    /**
     * Returns a comma separated list of differentiated vms ports/urls ids to be whitelisted by the consoleProxy.
     * @return The initial url/ports to be assigned to vms.
     */
    String getConsolePortWhiteList();
}
