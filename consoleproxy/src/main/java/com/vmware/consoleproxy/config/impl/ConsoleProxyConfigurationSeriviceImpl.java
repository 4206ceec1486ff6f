/*
 * Reads console proxy settings from the injected ConfigurationService by property key, passing a
 * default kept here or in Constants for most keys. Each getter queries the service on every call,
 * so nothing is cached in this class. The key consoleproxy.host.https is read twice, once as text
 * with no default and once with a default. The key consoleproxy.port.https is likewise read twice,
 * once as text with no default and once as an int with a default.
 */
package com.vmware.consoleproxy.config.impl;

import com.vmware.consoleproxy.async.Constants;
import com.vmware.consoleproxy.config.ConsoleProxyConfigurationService;
import com.vmware.vcloud.common.configuration.ConfigurationService;

import org.springframework.beans.factory.annotation.Autowired;

public class ConsoleProxyConfigurationSeriviceImpl implements ConsoleProxyConfigurationService {
    private static final int DEFAULT_SECURE_NIO_BUFFER_SIZE = 4 * 1024;
    private static final String DEFAULT_HTTPS_HOST = "0.0.0.0";
    private static final int DEFAULT_MKS_PORT1 = 902;
    private static final int DEFAULT_MKS_PORT2 = 903;
    private static final int DEFAULT_HTTPS_PORT = 443;
    
    /**
     * Injected by Spring autowiring; every getter dereferences it, so none may be called before
     * injection.
     */
    @Autowired
    private ConfigurationService configurationService;
    
    
    @Override
    public int getThreadPoolSize() {
        return configurationService.getInteger("consoleproxy.threadpool.size", Constants.ConfigurationProperties.DEFAULT_POOL_SIZE);
    }

    @Override
    public String getExternalAddress() {
        // Read without a default, unlike the host and port getters below.
        return configurationService.getString("consoleproxy.external.address");
    }


    @Override
    public String getHttpsIp() {
        return configurationService.getString("consoleproxy.host.https");
    }

    @Override
    public String getHttpsPort() {
        // Same key as getHttpsPortInt, read as text and without the 443 default.
        return configurationService.getString("consoleproxy.port.https");
    }    

    @Override
    public int getBufferMaxSize() {
        return configurationService.getInteger("consoleproxy.buffer.maxsize", Constants.ConfigurationProperties.DEFAULT_MAX_BUFFER_SIZE);
    }

    @Override
    public int getConnectionTimeoutInitMs() {
        return configurationService.getInteger("consoleproxy.timeout.connectionInitMs", Constants.ConfigurationProperties.DEFAULT_CONNECTION_INIT_TIMEOUT);
    }

    @Override
    public int getMaxConnections() {
        return configurationService.getInteger("consoleproxy.limit.connections", Constants.ConfigurationProperties.DEFAULT_MAX_CONNECTIONS);
    }

    @Override
    public int getMaxDiagnosticSamples() {
        int cfgValue = configurationService.getInteger("consoleproxy.diagnostics.max.samples", Constants.ConfigurationProperties.DEFAULT_MAX_DIAGNOSTICS_SAMPLES);
        // Non-positive configured values are replaced, so a configured 0 or -5 yields
        // DEFAULT_MAX_DIAGNOSTICS_SAMPLES instead.
        if (cfgValue > 0) {
            return cfgValue;
        }
        else {
            return Constants.ConfigurationProperties.DEFAULT_MAX_DIAGNOSTICS_SAMPLES;
        }
    }

    @Override
    public int getSecureNioBufferSize() {
        // The default is 4 * 1024 = 4096 bytes.
        return configurationService.getInteger("consoleproxy.securenio.buffer.size", DEFAULT_SECURE_NIO_BUFFER_SIZE);
    }

    @Override
    public String getHttpHost() {
        return configurationService.getString("consoleproxy.host.https", DEFAULT_HTTPS_HOST);
    }

    @Override
    public int getPortMks1() {
        return configurationService.getInteger("consoleproxy.port.mks1", DEFAULT_MKS_PORT1);
    }

    @Override
    public int getPortMks2() {
        return configurationService.getInteger("consoleproxy.port.mks2", DEFAULT_MKS_PORT2);
    }

    @Override
    public int getHttpsPortInt() {
        return configurationService.getInteger("consoleproxy.port.https", DEFAULT_HTTPS_PORT);
    }
    
    @Override
    public boolean getWebSocketsEnabled() {
        // WebSockets default to enabled.
        return configurationService.getBoolean("consoleproxy.websockets.enabled", true);
    }

    @Override
    public boolean getPropertyValidateCertificates() {
        // Certificate validation defaults to off.
        return configurationService.getBoolean("consoleproxy.ssl.validateServerCertificates", false);
    }

    @Override
    public String getConsolePortWhiteList() {
        // Returned as a raw string; splitting the comma-separated list is left to the caller.
        return configurationService.getString("consoleproxy.console.port.whitelist");
    }

}
