/*
 * Reads and rewrites an HTTP request body as a namespace-aware DOM document. extractXmlContents
 * parses the body bytes on first use and caches the Document. updateXmlContents serialises a new
 * Document back into the body and replaces the cache, so the two stay in step. getHttpBodyAsString
 * decodes the current body as UTF-8. Parser and transformer failures other than SAX errors are
 * logged rather than thrown.
 */
package com.vmware.consoleproxy.async.impl.transfer.http;

import com.vmware.vcloud.common.xml.DocumentBuilderFactorySource;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class XmlRequestContext
{
   private static final Logger log = LoggerHelper.getLogger(XmlRequestContext.class.getName());
   
   private static final String ENCODING_UTF8 = "UTF-8";
   /**
    * Shared by all instances; each constructor call asks it for a separate DocumentBuilderFactory.
    */
   private static final DocumentBuilderFactorySource factorySource = new DocumentBuilderFactorySource();
   
   private final DocumentBuilderFactory _documentBuilderFactory;
   private final TransformerFactory _transformerFactory;
   private final HttpContext _httpContext;

   /**
    * Cached parse of the body; null until extractXmlContents succeeds or updateXmlContents stores
    * a document.
    */
   private Document _xmlContents;
   
   public XmlRequestContext(final HttpContext httpContext)
   {
      _httpContext = httpContext;
      _documentBuilderFactory = factorySource.createDocumentBuilderFactory();
      // Set before any builder is created, so every DocumentBuilder made later in
      // extractXmlContents keeps namespace URIs and prefixes.
      _documentBuilderFactory.setNamespaceAware(true);
      _transformerFactory = TransformerFactory.newInstance();
   }

   public HttpContext getHttpContext()
   {
      return _httpContext;
   }

   public Document extractXmlContents() throws SAXException
   {
      // Parsing runs only while nothing is cached; afterwards the cached Document is returned even
      // if the HttpContext body was replaced by other code.
      if (_xmlContents == null)
      {
         final byte [] httpBody = _httpContext.getHttpBody();
         // An empty body is not parsed, so null is returned and the next call tries again. A
         // malformed body throws SAXException and also leaves the cache null.
         if (httpBody.length > 0)
         {
            try
            {
               final InputStream ins = new ByteArrayInputStream(httpBody);
               final DocumentBuilder documentBuilder = _documentBuilderFactory.newDocumentBuilder();
               _xmlContents = documentBuilder.parse(ins);
            }
            catch (ParserConfigurationException e)
            {
               log.error(e, "BUG: The XML parser must be configured properly");
            }
            catch (IOException e)
            {
               log.error(e, "BUG: The stream is from ByteArray and should not throw exceptions");
            }
         }
      }
      return _xmlContents;
   }

   public void updateXmlContents(final Document xmlContents)
   {
      try
      {
         final Source xmlSource = new DOMSource(xmlContents);
         final ByteArrayOutputStream outs = new ByteArrayOutputStream();
         final Result xmlResult = new StreamResult(outs);
         final Transformer transformer = _transformerFactory.newTransformer();
         transformer.transform(xmlSource, xmlResult);
         
         final byte[] newBody = outs.toByteArray();
         _httpContext.setHttpBody(newBody);

         // The cache is replaced only after the new body is set, so a failed transform leaves both
         // the old body and the old Document in place.
         _xmlContents = xmlContents;
      }
      catch (TransformerConfigurationException e)
      {
         log.error(e, "BUG: The XML transformer must be configured properly");
      }
      catch (TransformerException e)
      {
         log.error(e, "BUG: Cannot generate XML");
      }
   }

   public String getHttpBodyAsString()
   {
      try
      {
         // The body is always decoded as UTF-8, whatever charset the request declares. Every Java
         // platform supports UTF-8, so the catch branch is not expected to run.
         return new String(getHttpContext().getHttpBody(), ENCODING_UTF8);
      }
      catch (UnsupportedEncodingException e)
      {
         log.error(e, "BUG: Unknown encoding");
         throw new AssertionError("BUG: Unknown encoding");
      }
   }
}
