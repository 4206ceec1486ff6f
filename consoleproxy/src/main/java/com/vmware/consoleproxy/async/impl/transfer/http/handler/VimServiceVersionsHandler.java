/*
 * Reads the versions document from the HTTP body once per call and streams its name/version pairs
 * to the listener in document order, so the listener sees each pair as it is found rather than a
 * collected list.
 */
package com.vmware.consoleproxy.async.impl.transfer.http.handler;

import com.vmware.consoleproxy.async.impl.transfer.IRequestHandler;
import com.vmware.consoleproxy.async.impl.transfer.MatchContext;
import com.vmware.consoleproxy.async.impl.transfer.http.HttpContext;
import com.vmware.consoleproxy.async.impl.transfer.http.XmlRequestContext;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads a service-versions document (<code>namespace</code> elements, each with a
 * <code>name</code> and a <code>version</code> child) and tells the listener every pair; a
 * namespace without both is skipped. A body that is not XML is logged and ignored.
 */
public class VimServiceVersionsHandler implements IRequestHandler {

   private static final Logger log = LoggerHelper.getLogger(VimServiceVersionsHandler.class.getName());

   private static final String NAMESPACE = "namespace";
   private static final String NAME = "name";
   private static final String VERSION = "version";

   private final IVimServiceVersionListener _listener;

   public VimServiceVersionsHandler(IVimServiceVersionListener listener) {
      _listener = listener;
   }

   @Override
   public boolean handleRequest(HttpContext httpContext, MatchContext matchContext, int pos) {
      try {
         // A null document leaves the listener unnotified.
         Document doc = new XmlRequestContext(httpContext).extractXmlContents();
         if (doc != null) {
            // The "*" namespace URI matches elements with this local name in any XML namespace and
            // at any depth, not just direct children of the root.
            NodeList namespaces = doc.getElementsByTagNameNS("*", NAMESPACE);
            for (int i = 0; i < namespaces.getLength(); i++) {
               Element namespace = (Element) namespaces.item(i);
               String name = childText(namespace, NAME);
               String version = childText(namespace, VERSION);
               // A null from either lookup skips only this entry; later namespaces are still
               // reported.
               if (name != null && version != null) {
                  _listener.notifyVimVersion(name, version);
               }
            }
         }
      } catch (SAXException e) {
         log.warn("Cannot parse the service versions: {0}", e.getMessage());
      }
      // Always true, so the handler chain continues even after a parse failure or an empty
      // document.
      return true;
   }

   /**
    * Returns null when SoapMessageHelper.getChild finds no such child, which the caller treats as
    * a skipped entry.
    */
   private static String childText(Element parent, String localName) {
      Element child = SoapMessageHelper.getChild(parent, localName);
      return (child == null) ? null : SoapMessageHelper.getText(child);
   }
}
