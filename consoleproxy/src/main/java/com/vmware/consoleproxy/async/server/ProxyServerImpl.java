package com.vmware.consoleproxy.async.server;

import com.vmware.consoleproxy.async.EventDispatcher;
import com.vmware.consoleproxy.async.IConnectionHandler;
import com.vmware.consoleproxy.async.SelectorContext;
import com.vmware.consoleproxy.async.impl.ServerSocketListener;
import com.vmware.consoleproxy.async.impl.SimpleProxyConnectionHandler;
import com.vmware.consoleproxy.async.impl.factory.MKSSocketChannelFactory;
import com.vmware.consoleproxy.async.impl.factory.SSLSocketChannelFactory;
import com.vmware.consoleproxy.async.impl.factory.VCSocketChannelFactory;
import com.vmware.consoleproxy.config.ConsoleProxyConfigurationService;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.LogManager;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * A small tool which listens for messages on a specified address and port 
 * and forwards these messages to a specified address and port. The messages
 * are passed in a same way.  
 */
public class ProxyServerImpl implements ProxyServer {
    static final Logger log = LoggerHelper.getLogger(ProxyServerImpl.class.getName());
    private static final String LOGGING_PROPERTIES = "/logging.properties";
    private static final String CONSOLE_PROXY_THREAD_NAME = "consoleproxy";

    private VCSocketChannelFactory vcSocketChannelFactory;
    private MKSSocketChannelFactory mksSocketChannelFactory;
	private SSLSocketChannelFactory sslSocketChannelFactory;
    private EventDispatcher eventDispatcher;

    @Autowired
    private ConsoleProxyConfigurationService consoleProxyConfigurationService; 
    /**
     * Holds the listeners opened by start. stop closes and empties it, so calling stop again does
     * nothing.
     */
    private final Collection<ServerSocketListener> _activeListeners = new ArrayList<ServerSocketListener>();

    /**
     * Instances come from the Spring context built in createProxyServer, not from new.
     */
    private ProxyServerImpl () {
    }

    /**
     * Returns instance of the socket channel factory
     * @return factory
     */
	@Required
    public VCSocketChannelFactory getVcSocketChannelFactory() {
        return vcSocketChannelFactory;
    }

    /**
     * Sets instance of the vCenter socket channel factory
     * @param vcSocketChannelFactory - the factory
     */
    public void setVcSocketChannelFactory(VCSocketChannelFactory vcSocketChannelFactory) {
        this.vcSocketChannelFactory = vcSocketChannelFactory;
    }

    /**
     * Gets instance of the MKS socket channel factory
     * @return factory
     */
    @Required
    public MKSSocketChannelFactory getMksSocketChannelFactory() {
        return mksSocketChannelFactory;
    }

    /**
     * Sets instance of the MKS socket channel factory
     * @param mksSocketChannelFactory - the factory
     */
    public void setMksSocketChannelFactory(MKSSocketChannelFactory mksSocketChannelFactory) {
        this.mksSocketChannelFactory = mksSocketChannelFactory;
    }
 
    /**
     * Gets instance of the socket channel factory
     * @return factory
     */
    public VCSocketChannelFactory getSocketChannelFactory() {
        // Returns the same factory instance as getVcSocketChannelFactory.
        return vcSocketChannelFactory;
    }
	
    /**
     * Gets instance of the SSL socket channel factory
     * @return factory
     */
	@Required
    public SSLSocketChannelFactory getSslSocketChannelFactory() {
        return sslSocketChannelFactory;
    }

    /**
     * Sets instance of the SSL socket channel factory
     * @param sslSocketChannelFactory - the factory
     */
    public void setSslSocketChannelFactory(SSLSocketChannelFactory sslSocketChannelFactory) {
        this.sslSocketChannelFactory = sslSocketChannelFactory;
    }

    /**
     * Gets the event dispatcher
     * @return the event dispatcher
     */
	@Required
    public EventDispatcher getEventDispatcher() {
        return eventDispatcher;
    }

    /**
     * Sets custom event dispatcher
     * @param eventDispatcher 
     */
    public void setEventDispatcher(EventDispatcher eventDispatcher) {
        this.eventDispatcher = eventDispatcher;
    }
    
    
    /**
     * Starts dispatching new connections 
     * @throws IOException
     */
    @Override
	public void start() throws IOException {
		// Only the HTTPS listener is bound here. The dispatcher thread is started only after
		// listen has succeeded.
		try {
			EventDispatcher dispatcher = getEventDispatcher();
			SelectorContext selCtx = dispatcher.getSelectorContext();

			/* Handler using the SSL socket channel factory (not bound to a listener) */
			IConnectionHandler httpsMksHandler = new SimpleProxyConnectionHandler(
					getSslSocketChannelFactory());

			/* Handler for vCenter connection */
			IConnectionHandler forwardingHandler = new SimpleProxyConnectionHandler(
					getVcSocketChannelFactory());

			/* Handler using the MKS socket channel factory (not bound to a listener) */
			IConnectionHandler mksForwardingHandler = new SimpleProxyConnectionHandler(
					getMksSocketChannelFactory());

			/* Handler of HTTPS connections (proxies them to vCenter) */
		    ServerSocketListener httpsListener = new ServerSocketListener(forwardingHandler);
	        String httpsAddress = consoleProxyConfigurationService.getHttpHost(); 
	        httpsListener.listen(selCtx, httpsAddress, consoleProxyConfigurationService.getHttpsPortInt());
	        // The listener is registered only after listen succeeds, so stop() closes exactly the
	        // listeners that actually opened.
	        _activeListeners.add(httpsListener);

	        // The dispatcher loop runs on its own named thread, so start returns as soon as the
	        // listener is bound.
	        Thread dispatcherThread = new Thread(dispatcher);
			dispatcherThread.setName(CONSOLE_PROXY_THREAD_NAME);
			dispatcherThread.start();
		} catch (IOException e) {
			// An IOException first closes any listener already registered, then is rethrown. Other
			// exception types propagate without this cleanup.
			stop();
			throw e;
		}
	}

    @Override
	public void stop() {
        // Removal goes through the iterator so the collection can change during the loop.
        // Afterwards the list is empty and a later start can register new listeners.
        for (Iterator<ServerSocketListener> iterator = _activeListeners.iterator(); iterator.hasNext();) {
			ServerSocketListener listener =  iterator.next();
			listener.close();
			iterator.remove();
		}
    }
    
    /**
     * Loads /logging.properties from the classpath into java.util.logging. Security and I/O
     * failures are logged and swallowed, so startup continues with whatever configuration was
     * already in place.
     */
    private static void configureLogging() {
        InputStream logConfigStream = null;
        try {
            try {
                logConfigStream = ProxyServerImpl.class.getResourceAsStream(LOGGING_PROPERTIES);
                LogManager.getLogManager().readConfiguration(logConfigStream);
            } catch (SecurityException e) {
                log.error(e, "BUG: Unexpected configuration exception");
            } catch (IOException e) {
                log.error(e, "BUG: Unexpected configuration exception");
            }
        } finally {
            if (logConfigStream != null) {
                // closeQuietly ignores errors on close, so a close failure cannot mask the outcome
                // of readConfiguration.
                IOUtils.closeQuietly(logConfigStream);
            }
        }
    }

    public static void main(String[] args) {
        // Logging is configured before the Spring context is created, so messages logged while the
        // context starts follow the loaded properties.
        configureLogging();
        createProxyServer();
    }
    
    /**
     * Creates the Console Proxy by getting its spring context and wiring the beans
     * @return - the proxy server bean
     */
    public static ProxyServer createProxyServer() {
        // The context is not closed here. Its beans, including the returned server, stay alive
        // after this method returns.
        @SuppressWarnings({ "resource", "deprecation" })
        BeanFactory factory = new ClassPathXmlApplicationContext(
                new String[] { "META-INF/spring/consoleproxy-core-context.xml",
                        "META-INF/spring/ticketBeans.xml"});
        // The name must match a bean id in the two XML files above. A bean that does not implement
        // ProxyServer fails this cast with ClassCastException.
        ProxyServer proxy = (ProxyServer) factory.getBean("ProxyServer");
        return proxy;
    }

}
