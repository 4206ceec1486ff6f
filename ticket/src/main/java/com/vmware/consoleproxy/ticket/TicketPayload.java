/*
 * Console ticket payload: the base holds VM, organisation, user and destination host thumbprint,
 * and this class adds a vcId and a ticket type. Both shorter constructors funnel into the
 * seven-argument one, and the copy form reuses every field except the thumbprint.
 */
package com.vmware.consoleproxy.ticket;

import com.vmware.consoleproxy.ticket.base.BaseTicketPayload;
import com.vmware.vcloud.common.ssl.CertificateThumbprint;

public class TicketPayload extends BaseTicketPayload {

   /**
    * Both fields are set once during construction and may be null.
    */
   private final String _vcId;
   private final String _ticketType;

   /**
    * Leaves vcId null.
    */
   public TicketPayload(String vmId, String vmName, String orgName,
            String userName, CertificateThumbprint destHostThumbprint, String ticketType) {
      this(vmId, vmName, orgName, userName, destHostThumbprint, null, ticketType);
   }

   /**
    * Swaps in a new destination thumbprint while keeping everything else; original must be
    * non-null.
    */
   public TicketPayload(TicketPayload original,
            CertificateThumbprint destHostThumbprint) {
      this(original.getVmId(), original.getVmName(), original.getOrgName(),
               original.getUserName(), destHostThumbprint, original.getVcId(),
               original.getTicketType());
   }

   public TicketPayload(String vmId, String vmName, String orgName,
            String userName, CertificateThumbprint destHostThumbprint, String vcId, String ticketType) {
      super(vmId, vmName, orgName, userName, destHostThumbprint);
      this._vcId = vcId;
      this._ticketType = ticketType;
   }

   public String getVcId() {
      return this._vcId;
   }

   public String getTicketType() {
      return this._ticketType;
   }

   /**
    * Prints the class name and hashCode in hex, followed by all seven fields, with null values
    * written as "null".
    */
   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder(getClass().getName() + "@"
               + Integer.toHexString(hashCode()));
      builder.append(" {");

      builder.append("userName: ");
      builder.append(getUserName());
      builder.append("; ");

      builder.append("vmName: ");
      builder.append(getVmName());
      builder.append("; ");

      builder.append("vmId: ");
      builder.append(getVmId());
      builder.append("; ");

      builder.append("orgName: ");
      builder.append(getOrgName());
      builder.append("; ");

      builder.append("destHostThumbprint: ");
      builder.append(getDestHostThumbprint());
      builder.append(";");

      builder.append("vcId: ");
      builder.append(this._vcId);
      builder.append(";");

      builder.append("ticketType: ");
      builder.append(this._ticketType);

      builder.append("}");

      return builder.toString();
   }

}
