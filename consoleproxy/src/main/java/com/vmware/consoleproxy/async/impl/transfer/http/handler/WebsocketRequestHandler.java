/*
 * Detects a websocket upgrade in an HTTP request header and hands the connection to MKS websocket
 * handling. When the upgrade line is present and support is enabled, handleRequest reads the port
 * and ticket from the request line and collects the header fields. It then chooses the protocol
 * type and checks the websocket version. Next it notifies the MKS listener and asks the proxy
 * listener to connect to the ticket's host. It ends by throwing EventExecutionException to stop
 * ordinary request processing, and every parse or validation failure is reported the same way.
 * init and setAugService must run before the first upgrade request.
 */
package com.vmware.consoleproxy.async.impl.transfer.http.handler;

import com.vmware.consoleproxy.async.Constants;
import com.vmware.consoleproxy.async.EventExecutionException;
import com.vmware.consoleproxy.async.ISocketChannelFactory;
import com.vmware.consoleproxy.async.impl.transfer.IMKSConnectionListener;
import com.vmware.consoleproxy.async.impl.transfer.IRequestHandler;
import com.vmware.consoleproxy.async.impl.transfer.MatchContext;
import com.vmware.consoleproxy.async.impl.transfer.http.HttpContext;
import com.vmware.consoleproxy.async.impl.transfer.websocket.ProtocolType;
import com.vmware.consoleproxy.async.impl.transfer.websocket.WebsocketContext;
import com.vmware.consoleproxy.async.impl.transfer.websocket.WebsocketUtils;
import com.vmware.consoleproxy.ticket.AugmentationException;
import com.vmware.consoleproxy.ticket.ITicketAugmentation;
import com.vmware.consoleproxy.ticket.TicketDesc;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * A request handler that examines the request header
 * and if it is a Websocket protocol request, continues
 * Websocket processing. Otherwise, it does nothing.
 *
 */
public class WebsocketRequestHandler implements IRequestHandler
{
   static final Logger log = LoggerHelper.getLogger(WebsocketRequestHandler.class.getName());
   
   private static final String UPGRADE_HEADER = "Upgrade: websocket";
   private static final char REQUEST_SEPARATOR = ';';
   private static final String REQUEST_START = "GET /";
   private static final String HTTP = " HTTP";
   private static final String CR_NL = "\r\n";
   /**
    * validateContext accepts only version 13. A missing, non-numeric or different
    * Sec-WebSocket-Version value is rejected.
    */
   private static final Set<Integer> SUPPORTED_WEBSOCKET_VERSIONS = Collections.singleton(13);
   /**
    * find() matches this line anywhere in the header, in any letter case, for example "upgrade:
    * WebSocket".
    */
   private final Pattern upgradeRequestPattern = Pattern.compile(UPGRADE_HEADER, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
   /**
    * Any run of CR, LF or Unicode line or paragraph separators, together with nearby whitespace,
    * is one split point. Blank lines and indentation therefore never produce empty or padded
    * header lines between fields.
    */
   private final Pattern lineTerminatorPattern = Pattern.compile("\\s*[\\r\\n\\u0085\\u2028\\u2029]+\\s*");
   private IMKSConnectionListener _mksConnectionListener;
   private ISocketChannelFactory _socketChannelFactory;
   private IProxyConnectionListener _proxyConnectionListener;   
   private WebsocketUtils _websocketUtils;
   /**
    * When false, upgrade requests are passed on as ordinary HTTP instead of being rejected.
    */
   private boolean _enabled;   
   private ITicketAugmentation _augService;

   public void init(IMKSConnectionListener mksConnectionListener,
                    IProxyConnectionListener proxyConnectionListener,
                    ISocketChannelFactory socketChannelFactory,
                    WebsocketUtils websocketUtils,
                    boolean enabled)
   {
      _mksConnectionListener = mksConnectionListener;
      _proxyConnectionListener = proxyConnectionListener;
      _socketChannelFactory = socketChannelFactory;
      _websocketUtils = websocketUtils;
      _enabled = enabled;
      log.trace("Websocket support enabled = {0}", _enabled);
   }
   
   public ITicketAugmentation getAugService()
   {
      return _augService;
   }
   
   public void setAugService(ITicketAugmentation augService)
   {
      _augService = augService;
   }

   public boolean handleRequest(final HttpContext httpCtx,
                                final MatchContext matchCtx,
                                final int pos) throws EventExecutionException
   {
      // Only the header is examined; the body plays no part in detecting or parsing the upgrade.
      final String httpHeader = httpCtx.getHttpHeader();
      final Matcher matcher = upgradeRequestPattern.matcher(httpHeader);

      if (matcher.find())
      {
         if (!_enabled)
         {
            log.trace("Ignoring attempt to initiate websocket connection, as websockets are not enabled.");
            return false; // treated as a normal HTTP request
         }
         log.trace("UPGRADE received, starting websocket MKS handling.");
         // Parsing runs before validation, so a bad port, ticket or subprotocol fails here before
         // the version is checked.
         final WebsocketContext websocketContext = parseRequest(httpHeader);
         websocketContext.setSocketChannelFactory(_socketChannelFactory);
         
         validateContext(websocketContext);
         
         // The MKS listener is told about the context before the destination connection is
         // requested, and both receive the same context object.
         _mksConnectionListener.startMKSWebsocketHandling(websocketContext);
         
         final TicketDesc ticketDesc = websocketContext.getTicketDesc();
         // The host comes from the parsed ticket. The port comes from the request line, or is the
         // default console port when that text was not numeric.
         final InetSocketAddress address = new InetSocketAddress(ticketDesc.getHost(), websocketContext.getPort());
         //Add carriage return and new line to initial request
         final byte[] request = (ticketDesc.getTicket() + CR_NL).getBytes();
         _proxyConnectionListener.startDestinationConnection(address, request, ticketDesc.getPayload(), websocketContext);
         // Thrown on success too: it signals the caller to stop handling this request as HTTP, and
         // this message marks the switch rather than a failure.
         throw new EventExecutionException("Switching from VIM to MKS handling");
      }
      else
         return false; // treated as a normal HTTP request
   }

   /**
    * Parses the websocket request. The header has the format:
    * 
    * GET /port;ticket HTTP/1.1
    * CRLF [header: value CRLF]n
    * CRLF
    *
    */
   private WebsocketContext parseRequest(final String httpHeader)
   {
      // Headers are filled first, because setProtocolType reads Sec-WebSocket-Protocol from them;
      // the port and ticket come from the request line afterwards.
      final WebsocketContext websocketContext = new WebsocketContext();

      final String[] headerLines = lineTerminatorPattern.split(httpHeader);
      setHeaders(websocketContext, headerLines);
      setProtocolType(websocketContext);
      // portStart is just the length of "GET /". For "GET /1234;abc HTTP/1.1", portStart is 5, the
      // separator is 9 and ticketEnd is 13, which gives port "1234" and ticket "abc".
      final int portStart = ensureNonNegative(REQUEST_START.length(), REQUEST_START);
      final int separator = ensureNonNegative(headerLines[0].indexOf(REQUEST_SEPARATOR, portStart), ";");
      // The search starts at the separator, so the ticket ends at the first " HTTP" after the
      // semicolon, even if the ticket itself contains other text.
      final int ticketEnd = ensureNonNegative(headerLines[0].indexOf(HTTP, separator), HTTP);
      setPort(websocketContext, headerLines[0].substring(portStart, separator));
      setTicketString(websocketContext, headerLines[0].substring(separator +1, ticketEnd));
      return websocketContext;
   }

   private int ensureNonNegative(final int input, final String matchString)
   {
      // A failed indexOf returns -1; that becomes a parse failure naming the text that was not
      // found.
      if (input < 0)
      {
         throw new EventExecutionException("Invalid upgrade request. Unmatched string: " + matchString);
      }
      return input;
   }

   /**
    * Finds the header fields and values, ignoring the initial line in the request.
    */
   private WebsocketContext setHeaders(final WebsocketContext websocketContext, final String [] headerLines)
   {
      Map<String, String> headers = new HashMap<String, String>();
      //The first line is the initial request
      for (int i=1; i < headerLines.length; i++)
      {
         // Every line after the request line must contain a colon, or the whole upgrade is
         // rejected.
         int colonIndex = ensureNonNegative(headerLines[i].indexOf(':'), ":");
         int valueStartIndex = colonIndex + 1;
         // Only spaces after the colon are skipped. A field whose value is empty or all spaces is
         // left out of the map, and a repeated field name keeps its last value.
         while (valueStartIndex < headerLines[i].length() && headerLines[i].charAt(valueStartIndex) == ' ')
         {
            valueStartIndex++;
         }
         if (valueStartIndex < headerLines[i].length())
         {
            headers.put(headerLines[i].substring(0, colonIndex), 
                     headerLines[i].substring(valueStartIndex));
         }
      }
      websocketContext.setHeaders(headers);
      return websocketContext;
   }
   
   /**
    * Sets the protocol type to binary if no subprotocol is given,
    * otherwise to the type selected for the subprotocol value.
    */
   private WebsocketContext setProtocolType(WebsocketContext websocketContext)
   {
      ProtocolType protocolType = null;
      // A missing subprotocol header means binary. A header that the utils cannot map to a type
      // rejects the upgrade instead of falling back.
      if (websocketContext.getHeader("Sec-WebSocket-Protocol") == null)
      {
    	  log.trace("No protocol type specified - defaulting to binary");
          protocolType = ProtocolType.BINARY;
      }
      else
      {
          protocolType = _websocketUtils.selectProtocolType(websocketContext.getHeader("Sec-WebSocket-Protocol"));
          if (protocolType == null)
          {
              throw new EventExecutionException(
            	  "No valid protocol type " 
            		  + websocketContext.getHeader("Sec-WebSocket-Protocol") 
            		  + ". Unable to upgrade socket.");
          }
          log.trace("Setting protocol type to {0}", protocolType);
      }

      websocketContext.setProtocolType(protocolType);
      return websocketContext;
   }

   private WebsocketContext setPort(WebsocketContext websocketContext, final String portString)
   {
      try
      {
         int port = Integer.parseInt(portString);
         log.trace("Websocket connection is to port: {0}", port);
         
         // A numeric port outside the allowed set rejects the upgrade. Non-numeric text instead
         // reaches the catch branch and gets the default port.
         if (!_websocketUtils.isValidPort(port))
         {
            log.warn("Attempt to connect console to non-whitelisted port: {0}", port);
            throw new EventExecutionException("Attempt to connect to non-whitelisted port: " + port);
         }
         websocketContext.setPort(port);
      }
      catch (NumberFormatException e)
      {
         log.warn("Error parsing websocket connect port: {0} - " +
        		   "default port will be used ({1})", e.getMessage(), Constants.ConfigurationProperties.DEFAULT_CONSOLE_PORT);
         websocketContext.setPort(Constants.ConfigurationProperties.DEFAULT_CONSOLE_PORT);
      }
      return websocketContext;
   }

   private WebsocketContext setTicketString(WebsocketContext websocketContext, final String ticketString)
   {
      try
      {
         // The text between the semicolon and " HTTP" is passed unchanged to the augmentation
         // service. Any parse error there rejects the upgrade.
         websocketContext.setTicketDesc(_augService.parseAugmentedTicket(ticketString));
         return websocketContext;
      }
      catch (AugmentationException e)
      {
         log.warn("Error processing websocket ticket: {0}", e);
         throw new EventExecutionException("No valid ticket. Unable to upgrade socket.");
      }
   }

   private void validateContext(final WebsocketContext websocketContext)
   {
      if (log.isTraceEnabled())
      {
         log.trace("WebsocketContext: {0}", websocketContext);
      }
      String versionString = websocketContext.getHeader("Sec-WebSocket-Version");
      if (versionString == null || versionString.isEmpty())
      {
         throw new EventExecutionException("No websocket version header.");
      }
      try
      {
         // The string is parsed as a decimal int, so "13" passes the check below. "13.0" or other
         // non-integer text goes to the NumberFormatException branch.
         Integer version = new Integer(versionString);
         if (!SUPPORTED_WEBSOCKET_VERSIONS.contains(version))
         {
            throw new EventExecutionException("Unsupported websocket version: " + version);
         }
         log.trace("Websocket version set to {0}", version);
      }
      catch (NumberFormatException e)
      {
         throw new EventExecutionException("Invalid websocket version: " + versionString);
      }
      
      log.trace("Websocket context is valid.");
   }
}
