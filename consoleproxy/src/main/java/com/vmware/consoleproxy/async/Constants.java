package com.vmware.consoleproxy.async;

public class Constants {

	/**
	 * Configuration keys and their defaults.
	 */
	public static class ConfigurationProperties {
		/**
		 * Uses the same key as PROPERTY_HOST_HTTPS, so both names read one property.
		 */
		public static final String PROPERTY_CONSOLE_IP = "consoleproxy.host.https";
		public static final String PROPERTY_EXTERNAL_ADDRESS = "consoleproxy.external.address";
		public static final String PROPERTY_HOST_HTTPS = "consoleproxy.host.https";
		public static final String PROPERTY_PORT_HTTPS = "consoleproxy.port.https";
		public static final String PROPERTY_PORT_MKS1 = "consoleproxy.port.mks1";
		public static final String PROPERTY_PORT_MKS2 = "consoleproxy.port.mks2";
                
		// Properties for the thread pool size and the maximum buffer size
		public static final String PROPERTY_THREADPOOL_SIZE = "consoleproxy.threadpool.size";
		public static final String PROPERTY_BUFFER_MAX_SIZE = "consoleproxy.buffer.maxsize";
		
		/** Defaults */
		public static final int DEFAULT_POOL_SIZE = 10;
		
		/**
		 * Maximum connections property
		 */
		public static final String PROPERTY_MAX_CONNECTIONS = "consoleproxy.limit.connections";
		public static final int DEFAULT_MAX_CONNECTIONS = -1;
        
		/**
		 * Connection initial timeout
		 */
		public static final String PROPERTY_CONNECTION_INIT_TIMEOUT = "consoleproxy.timeout.connectionInitMs";
		/**
		 * 10000 ms, which is 10 seconds.
		 */
		public static final int DEFAULT_CONNECTION_INIT_TIMEOUT = 10000;
		
		/**
		 * Flag specifying whether the proxy verifies SSL server certificates.
		 */
		public static final String PROPERTY_VALIDATE_CERTIFICATES = "consoleproxy.ssl.validateServerCertificates";
		
		/**
		 * Maximum number of diagnostics samples stored
		 */
		public static final int DEFAULT_MAX_DIAGNOSTICS_SAMPLES = 100;
		public static final String PROPERTY_MAX_DIAGNOSTICS_SAMPLES = "consoleproxy.diagnostics.max.samples";
		
		/**
		 * Flag to turn WebSockets support on and off
		 */
		public static final String PROPERTY_WEBSOCKETS_ENABLED = "consoleproxy.websockets.enabled";

		/**
		 * Property to change buffer size for SSL communication
		 */
		public static final String PROPERTY_SECURENIO_BUFFER_SIZE = "consoleproxy.securenio.buffer.size";

		/**
		 * Property to be used for whitelisting ports to connect to in VMRC/MKS connections.
		 */
		public static final String PROPERTY_CONSOLEPROXY_CONSOLE_PORT_WHITELIST = "consoleproxy.console.port.whitelist";
		
		/**
		 * The default console port.
		 */
		public static final Integer DEFAULT_CONSOLE_PORT = new Integer(902);

		/**
         * Default HTTPS port.
         */
		public static final int DEFAULT_HTTPS_PORT = 443;
		/**
		 * 1048576 bytes = 1024 * 1024, which is 1 MiB.
		 */
		public static final int DEFAULT_MAX_BUFFER_SIZE = 1048576;
		
	}
	
}
