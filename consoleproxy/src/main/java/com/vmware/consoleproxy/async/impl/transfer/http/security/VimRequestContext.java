package com.vmware.consoleproxy.async.impl.transfer.http.security;

import java.util.ArrayList;
import java.util.List;

/**
 * One VIM call read from a SOAP request: the operation (local name of the first element in the
 * SOAP Body), the managed object it is called on (its "_this" argument) and every other managed
 * object reference among its arguments, in document order.
 */
public class VimRequestContext {

   /**
    * A managed object reference: the "type" attribute and the text of the element.
    */
   public static class ObjectRef {
      private final String _type;
      private final String _value;

      public ObjectRef(String type, String value) {
         _type = type;
         _value = value;
      }

      public String getType() {
         return _type;
      }

      public String getValue() {
         return _value;
      }

      @Override
      public String toString() {
         return _type + ":" + _value;
      }
   }

   private final String _operation;
   private ObjectRef _this;
   private final List<ObjectRef> _references = new ArrayList<ObjectRef>();

   public VimRequestContext(String operation) {
      _operation = operation;
   }

   public String getOperation() {
      return _operation;
   }

   /**
    * @return the object the operation is called on, null if the call names none.
    */
   public ObjectRef getThis() {
      return _this;
   }

   public void setThis(String type, String value) {
      _this = new ObjectRef(type, value);
   }

   /**
    * @return the references among the arguments, "_this" excluded.
    */
   public List<ObjectRef> getReferences() {
      return _references;
   }

   public void addReference(String type, String value) {
      _references.add(new ObjectRef(type, value));
   }

   @Override
   public String toString() {
      return _operation + "(_this=" + _this + ", references=" + _references + ")";
   }
}
