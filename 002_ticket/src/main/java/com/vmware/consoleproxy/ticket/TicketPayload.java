package com.vmware.consoleproxy.ticket;

import com.vmware.vcloud.common.ssl.CertificateThumbprint;

/**
 * Immutable holder of ticket details; every field may be null.
 */
public class TicketPayload {

   private final String _vmId;
   private final CertificateThumbprint _destHostThumbprint;
   private final String _vmName;
   private final String _orgName;
   private final String _userName;
   private final String _vcId;
   private final String _ticketType;

   public TicketPayload(String vmId, String vmName, String orgName,
            String userName, CertificateThumbprint destHostThumbprint, String ticketType) {
      // Leaves vcId null.
      this(vmId, vmName, orgName, userName, destHostThumbprint, null, ticketType);
   }

   /**
    * Copies every field of original except the thumbprint, which is replaced; original must not be
    * null.
    */
   public TicketPayload(TicketPayload original,
            CertificateThumbprint destHostThumbprint) {
      this(original.getVmId(), original.getVmName(), original.getOrgName(),
               original.getUserName(), destHostThumbprint, original.getVcId(),
               original.getTicketType());
   }

   /**
    * Strings are positional: userName comes after orgName, and ticketType is last, after vcId.
    */
   public TicketPayload(String vmId, String vmName, String orgName,
            String userName, CertificateThumbprint destHostThumbprint, String vcId, String ticketType) {
      this._vmId = vmId;
      this._vmName = vmName;
      this._orgName = orgName;
      this._userName = userName;
      this._destHostThumbprint = destHostThumbprint;
      this._vcId = vcId;
      this._ticketType = ticketType;
   }

   public String getUserName() {
      return this._userName;
   }

   public String getVmName() {
      return this._vmName;
   }

   public String getVmId() {
      return this._vmId;
   }

   public String getOrgName() {
      return this._orgName;
   }

   public CertificateThumbprint getDestHostThumbprint() {
      return this._destHostThumbprint;
   }

   public String getVcId() {
      return this._vcId;
   }

   public String getTicketType() {
      return this._ticketType;
   }

   /**
    * Only userName, vmName, vmId and orgName are compared; payloads differing just in thumbprint,
    * vcId or ticketType are equal.
    */
   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }

      if (obj == null) {
         return false;
      }

      // Exact class match: a subclass instance is never equal to a TicketPayload.
      if (!getClass().equals(obj.getClass())) {
         return false;
      }

      TicketPayload other = (TicketPayload) obj;

      if ((this._userName == null && other._userName != null)
               || (this._userName != null && !this._userName
                        .equals(other._userName))) {
         return false;
      }

      if ((this._vmName == null && other._vmName != null)
               || (this._vmName != null && !this._vmName.equals(other._vmName))) {
         return false;
      }

      if ((this._vmId == null && other._vmId != null)
               || (this._vmId != null && !this._vmId.equals(other._vmId))) {
         return false;
      }

      if ((this._orgName == null && other._orgName != null)
               || (this._orgName != null && !this._orgName
                        .equals(other._orgName))) {
         return false;
      }

      return true;
   }

   /**
    * Hashes the same four fields as equals, so equal payloads always get equal hashes.
    */
   @Override
   public int hashCode() {
      int hash = 1;

      hash = hash * 31 + (this._userName == null ? 0 : this._userName.hashCode());
      hash = hash * 31 + (this._vmName == null ? 0 : this._vmName.hashCode());
      hash = hash * 31 + (this._vmId == null ? 0 : this._vmId.hashCode());
      hash = hash * 31 + (this._orgName == null ? 0 : this._orgName.hashCode());

      return hash;
   }

   /**
    * Unlike equals, prints all seven fields.
    */
   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder(super.toString());
      builder.append(" {");

      builder.append("userName: ");
      builder.append(this._userName);
      builder.append("; ");

      builder.append("vmName: ");
      builder.append(this._vmName);
      builder.append("; ");

      builder.append("vmId: ");
      builder.append(this._vmId);
      builder.append("; ");

      builder.append("orgName: ");
      builder.append(this._orgName);
      builder.append("; ");

      builder.append("destHostThumbprint: ");
      builder.append(this._destHostThumbprint);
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
