/*
 * Holds proxy-wide resources for the console proxy as a Spring bean. After Spring has injected the
 * configuration service, it calls afterPropertiesSet, which builds the handshake thread pool from
 * the configured pool size, so getHandshakeThreadPool returns null before that point.
 * getExternalAddress turns the configured external or HTTPS address and the HTTPS port into the
 * host[:port] string handed out for the proxy, and falls back to the local host when nothing
 * usable is configured.
 */
package com.vmware.consoleproxy.async;

import com.vmware.consoleproxy.config.ConsoleProxyConfigurationService;
import com.vmware.vcloud.api.presentation.annotation.StringFormatType;
import com.vmware.vcloud.common.threading.ThreadUtils;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Pattern;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

public class ProxyServerContext implements InitializingBean {
   private static final Logger log = LoggerHelper.getLogger(ProxyServerContext.class.getName());
   // Pattern matcher for validating IPv6 addresses.
   private static final Pattern IPv6_PATTERN = Pattern.compile(StringFormatType.IPV6_ADDRESS.getRegEx());

   private ExecutorService handshakeThreadPool;

   @Autowired
   private ConsoleProxyConfigurationService consoleProxyConfigurationService;

   public ProxyServerContext() {
   }

   public ExecutorService getHandshakeThreadPool() {
      return handshakeThreadPool;
   }

   private ExecutorService createThreadPool() {
      final int poolSize = consoleProxyConfigurationService.getThreadPoolSize();
      ThreadPoolExecutor threadPoolExecutor = ThreadUtils.newThreadPool("consoleproxy", poolSize);
      // AbortPolicy makes execute throw RejectedExecutionException when the pool cannot take a
      // task, rather than running it on the caller or dropping it silently.
      threadPoolExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy());
      return threadPoolExecutor;
   }

   public String getExternalAddress() {
      String address = null;
      if (consoleProxyConfigurationService != null) {
         address = consoleProxyConfigurationService.getExternalAddress();
         if (address == null) {
            // If proxy address is not configured use the https address.
            address = consoleProxyConfigurationService.getHttpsIp();
         }

         String port = consoleProxyConfigurationService.getHttpsPort();
         String defaultHttpsPortAsString = Integer.toString(Constants.ConfigurationProperties.DEFAULT_HTTPS_PORT);
         if (address != null && port != null && !port.equals(defaultHttpsPortAsString)) {
            boolean isIPv6Address = IPv6_PATTERN.matcher(address).matches();
            // Brackets keep the colon before the port from being read as part of the address, so
            // fe80::1 with port 8443 becomes [fe80::1]:8443.
            if (isIPv6Address) {
               address = '[' + address + ']';
            }
            address = address + ":" + port;
         }
      }

      // Without a configured address, fall back to the local host address.
      if (address == null) {
         log.error("Error trying to find host name/IP address of cell. Using localhost.");
         address = getCurrentHost(); // Localhost
      }

      return address;
   }

   private String getCurrentHost() {
      String hostAddr;
      try {
         // Returns the textual IP of the local host, or the literal name localhost when the local
         // host cannot be resolved.
         hostAddr = InetAddress.getLocalHost().getHostAddress();
      } catch (UnknownHostException e) {
         hostAddr = "localhost";
      }
      return hostAddr;
   }

   @Override
   public void afterPropertiesSet() throws Exception {
      handshakeThreadPool = createThreadPool();
   }
}
