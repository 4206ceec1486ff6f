package com.vmware.consoleproxy.ticket;

/**
 * Pairs a ticket string with its host and an optional payload; only the payload can change after
 * construction.
 */
public class TicketDesc {

   private final String _ticket;
   private final String _host;
   private TicketPayload _payload;

   public TicketDesc(String ticket, String host, TicketPayload payload) {
      this._ticket = ticket;
      this._host = host;
      this._payload = payload;
   }

   public String getTicket() {
      return this._ticket;
   }

   public String getHost() {
      return this._host;
   }

   public TicketPayload getPayload() {
      return this._payload;
   }

   /**
    * equals and hashCode cover the payload, so changing it alters the hash; do not call while this
    * object is a key in a hash map or set.
    */
   public void setPayload(TicketPayload payload) {
      this._payload = payload;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }

      if (obj == null) {
         return false;
      }

      // Exact class match, so a subclass instance never equals a TicketDesc.
      if (!getClass().equals(obj.getClass())) {
         return false;
      }

      TicketDesc other = (TicketDesc) obj;

      if ((this._ticket == null && other._ticket != null)
               || (this._ticket != null && !this._ticket.equals(other._ticket))) {
         return false;
      }

      if ((this._host == null && other._host != null)
               || (this._host != null && !this._host.equals(other._host))) {
         return false;
      }

      if ((this._payload == null && other._payload != null)
               || (this._payload != null && !this._payload
                        .equals(other._payload))) {
         return false;
      }

      return true;
   }

   @Override
   public int hashCode() {
      int hash = 1;

      hash = hash * 31 + (this._ticket == null ? 0 : this._ticket.hashCode());
      hash = hash * 31 + (this._host == null ? 0 : this._host.hashCode());
      hash = hash * 31 + (this._payload == null ? 0 : this._payload.hashCode());

      return hash;
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder(super.toString());
      builder.append(" {");

      builder.append("ticket: ");
      builder.append(this._ticket);
      builder.append("; ");

      builder.append("host: ");
      builder.append(this._host);
      builder.append("; ");

      builder.append("payload: ");
      builder.append(this._payload);

      builder.append("}");

      return builder.toString();
   }

}
