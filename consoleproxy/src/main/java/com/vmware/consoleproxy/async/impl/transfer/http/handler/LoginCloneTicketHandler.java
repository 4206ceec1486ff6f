/*
 * Pulls the clone ticket out of a CloneSession SOAP call for the ticket listener. A cheap text
 * test on the raw body comes first, so only bodies naming the call are parsed. The parsed document
 * must then really hold the call element before anything is passed on.
 */
package com.vmware.consoleproxy.async.impl.transfer.http.handler;

import com.vmware.consoleproxy.async.impl.transfer.IRequestHandler;
import com.vmware.consoleproxy.async.impl.transfer.ITicketListener;
import com.vmware.consoleproxy.async.impl.transfer.MatchContext;
import com.vmware.consoleproxy.async.impl.transfer.http.HttpContext;
import com.vmware.consoleproxy.async.impl.transfer.http.XmlRequestContext;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Finds a <code>CloneSession</code> call and hands the text of its <code>cloneTicket</code>
 * element (XML entities resolved) to the ticket listener. Other requests, and bodies that are not
 * XML, are left alone.
 */
public class LoginCloneTicketHandler implements IRequestHandler {

   private static final Logger log = LoggerHelper.getLogger(LoginCloneTicketHandler.class.getName());

   private static final String CLONE_SESSION = "CloneSession";
   private static final String CLONE_TICKET = "cloneTicket";

   private final ITicketListener _ticketListener;

   public LoginCloneTicketHandler(ITicketListener ticketListener) {
      _ticketListener = ticketListener;
   }

   @Override
   public boolean handleRequest(HttpContext httpContext, MatchContext matchContext, int pos) {
      // A plain substring search, so it also matches the name inside other text; that is why the
      // parsed document is checked again below.
      if (!SoapMessageHelper.bodyContains(httpContext, CLONE_SESSION)) {
         return true;
      }
      XmlRequestContext xmlCtx = new XmlRequestContext(httpContext);
      try {
         Document doc = xmlCtx.extractXmlContents();
         // Elements are matched by local name in any namespace, so the prefix the client uses does
         // not matter. A null document or one without the call sends nothing.
         if (doc != null && doc.getElementsByTagNameNS("*", CLONE_SESSION).getLength() > 0) {
            NodeList tickets = doc.getElementsByTagNameNS("*", CLONE_TICKET);
            if (tickets.getLength() > 0) {
               // Only the first cloneTicket element is used, with surrounding whitespace trimmed.
               _ticketListener.notifyTicket(tickets.item(0).getTextContent().trim());
            }
         }
      } catch (SAXException e) {
         // Any SAXException means the body is not XML; the message still goes on unchanged.
         log.debug("Not a SOAP body: {0}", e.getMessage());
      }
      return true;
   }
}
