package com.vmware.consoleproxy.ticket.base;

import com.vmware.consoleproxy.ticket.TicketDesc;
import com.vmware.consoleproxy.ticket.TicketPayload;

/* (non-Javadoc)
 * Base Java bean for objects that contain ticket information
 */

public abstract class BaseTicketDesc {
   /**
    * Ticket and host are fixed at construction; only the payload can be replaced.
    */
   private final String _ticket, _host;
   private TicketPayload _payload;

   public BaseTicketDesc(final String ticket, final String host, final TicketPayload payload) {
      this._ticket = ticket;
      this._host = host;
      this._payload = payload;
   }

   public String getTicket() {
      return _ticket;
   }

   public String getHost() {
      return _host;
   }

   public TicketPayload getPayload() {
      return _payload;
   }

   /**
    * The payload feeds equals and hashCode, so replacing it while this object is a key in a
    * hash-based collection strands it there.
    */
   public void setPayload(TicketPayload payload) {
      this._payload = payload;
   }

   // It is dangerous to call this method in a constructor. DO NOT CALL THIS
   // IN A CONSTRUCTOR. Don't do this as well, at least not in this class,
   // because this class is not the descendant of a TicketDesc, and there is no
   // compile-time guarantee that when this is called, "this" is an instance of
   // TicketDesc.
   @SuppressWarnings("unused")
   private TicketDesc toTicketDesc() {
      assert (this instanceof TicketDesc); // Risky, but works.
      return (TicketDesc) this;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }

      if (obj == null) {
         return false;
      }

      // Exact class match rather than instanceof, so subclasses never equal one another and
      // equality stays symmetric.
      if (!(this.getClass().equals(obj.getClass()))) {
         return false;
      }

      BaseTicketDesc tmp = (BaseTicketDesc) obj;

      if ((_ticket == null) && (tmp._ticket != null)) {
         return false;
      } else if ((_ticket != null) && (!_ticket.equals(tmp._ticket))) {
         return false;
      }

      if ((_host == null) && (tmp._host != null)) {
         return false;
      } else if ((_host != null) && (!_host.equals(tmp._host))) {
         return false;
      }

      if ((_payload == null) && (tmp._payload != null)) {
         return false;
      } else if ((_payload != null) && (!_payload.equals(tmp._payload))) {
         return false;
      }

      return true;
   }

   @Override
   public int hashCode() {
      int hash = 1;
      // A null field counts as zero; with all three null the hash runs 31, 961 and ends at 29791.
      hash = (31 * hash) + (_ticket == null ? 0 : _ticket.hashCode());
      hash = (31 * hash) + (_host == null ? 0 : _host.hashCode());
      hash = (31 * hash) + (_payload == null ? 0 : _payload.hashCode());

      return hash;
   }

   @Override
   public String toString() {
      // Object's prefix carries the overridden hash in hex, and null fields print as null.
      StringBuilder ret = new StringBuilder(super.toString());
      ret.append(" {");

      ret.append("ticket: ");
      ret.append(_ticket);
      ret.append("; ");

      ret.append("host: ");
      ret.append(_host);
      ret.append("; ");

      ret.append("payload: ");
      ret.append(_payload);

      ret.append("}");
      return ret.toString();
   }
}
