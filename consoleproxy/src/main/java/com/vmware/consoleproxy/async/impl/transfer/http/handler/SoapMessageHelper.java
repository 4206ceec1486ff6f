package com.vmware.consoleproxy.async.impl.transfer.http.handler;

import com.vmware.consoleproxy.async.impl.transfer.http.HttpContext;
import com.vmware.consoleproxy.async.impl.transfer.http.XmlRequestContext;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * SOAP reading shared by the in-session handlers. Elements are found by local name, whatever their
 * namespace or prefix.
 */
final class SoapMessageHelper {
   private static final Logger log = LoggerHelper.getLogger(SoapMessageHelper.class.getName());

   private static final String HTTP_RESPONSE_START = "HTTP/";
   private static final String ENVELOPE = "Envelope";
   private static final String BODY = "Body";
   private static final String TYPE = "type";

   private SoapMessageHelper() {
   }

   /**
    * @return true for an answer (the first line is a status line), false for a request.
    */
   static boolean isResponse(HttpContext httpCtx) {
      String header = httpCtx.getHttpHeader();
      return header != null && header.startsWith(HTTP_RESPONSE_START);
   }

   /**
    * Cheap test before any parsing: whether the body holds the text (an ASCII name, which UTF-8
    * bytes hold as they are).
    */
   static boolean bodyContains(HttpContext httpCtx, String text) {
      return new String(httpCtx.getHttpBody(), StandardCharsets.ISO_8859_1).contains(text);
   }

   /**
    * @return the first element inside the SOAP Body (the call or its answer), null if the body is
    *         not a SOAP envelope.
    */
   static Element getOperation(XmlRequestContext xmlCtx) {
      Document doc;
      try {
         doc = xmlCtx.extractXmlContents();
      } catch (SAXException e) {
         log.debug("Not an XML body: {0}", e.getMessage());
         return null;
      }
      if (doc == null || !ENVELOPE.equals(doc.getDocumentElement().getLocalName())) {
         return null;
      }
      Element body = getChild(doc.getDocumentElement(), BODY);
      return (body == null) ? null : firstChild(body);
   }

   /**
    * @return the first child element of parent with the given local name, null if none or if
    *         parent is null.
    */
   static Element getChild(Element parent, String localName) {
      for (Element child : getChildren(parent)) {
         if (localName.equals(child.getLocalName())) {
            return child;
         }
      }
      return null;
   }

   static List<Element> getChildren(Element parent) {
      List<Element> children = new ArrayList<Element>();
      if (parent != null) {
         for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
               children.add((Element) n);
            }
         }
      }
      return children;
   }

   private static Element firstChild(Element parent) {
      List<Element> children = getChildren(parent);
      return children.isEmpty() ? null : children.get(0);
   }

   /**
    * @return the trimmed text of the element.
    */
   static String getText(Element element) {
      return element.getTextContent().trim();
   }

   /**
    * @return the "type" attribute (no namespace) of a managed object reference, null if absent.
    */
   static String getReferenceType(Element element) {
      return element.hasAttributeNS(null, TYPE) ? element.getAttributeNS(null, TYPE) : null;
   }

   /**
    * Renames an element keeping its namespace and prefix.
    */
   static Element rename(Element element, String localName) {
      String prefix = element.getPrefix();
      String qualifiedName = (prefix == null) ? localName : prefix + ":" + localName;
      return (Element) element.getOwnerDocument().renameNode(element, element.getNamespaceURI(), qualifiedName);
   }
}
