package com.vmware.consoleproxy.ticket.base;

import com.vmware.consoleproxy.ticket.TicketPayload;
import com.vmware.vcloud.common.ssl.CertificateThumbprint;

/* (non-Javadoc)
 * Base Java bean for objects that contain ticket payload information
 */

public abstract class BaseTicketPayload {
   /**
    * All fields are fixed at construction, so equals and hashCode give the same answer for the
    * object's whole life.
    */
   private final String _vmId, _vmName, _orgName, _userName;
   private final CertificateThumbprint _destHostThumbprint;

   public BaseTicketPayload(final String vmId, final String vmName,
         final String orgName, final String userName,
         final CertificateThumbprint destHostThumbprint) {
      this._vmId = vmId;
      this._vmName = vmName;
      this._orgName = orgName;
      this._userName = userName;
      this._destHostThumbprint = destHostThumbprint;
   }

   public String getUserName() {
      return _userName;
   }

   public String getVmName() {
      return _vmName;
   }

   public String getVmId() {
      return _vmId;
   }

   public String getOrgName() {
      return _orgName;
   }

   public CertificateThumbprint getDestHostThumbprint() {
      return _destHostThumbprint;
   }

   // It is dangerous to call this method in a constructor. DO NOT CALL THIS
   // IN A CONSTRUCTOR. Don't do this as well, at least not in this class,
   // because this class is not the descendant of a TicketPayload, and there is no
   // compile-time guarantee that when this is called, "this" is an instance of
   // TicketPayload.
   @SuppressWarnings("unused")
   private TicketPayload toTicketPayload() {
      assert (this instanceof TicketPayload); // Risky, but works.
      return (TicketPayload) this;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }

      if (obj == null) {
         return false;
      }

      // Exact class match rather than instanceof, so two different subclasses never compare equal
      // even with identical fields.
      if (!(this.getClass().equals(obj.getClass()))) {
         return false;
      }

      BaseTicketPayload tmp = (BaseTicketPayload) obj;

      // Only user name, VM name, VM id and org name are compared; payloads that differ only in
      // destination host thumbprint are equal and share a hash.
      if ((_userName == null) && (tmp._userName != null)) {
         return false;
      } else if ((_userName != null) && (!_userName.equals(tmp._userName))) {
         return false;
      }

      if ((_vmName == null) && (tmp._vmName != null)) {
         return false;
      } else if ((_vmName != null) && (!_vmName.equals(tmp._vmName))) {
         return false;
      }

      if ((_vmId == null) && (tmp._vmId != null)) {
         return false;
      } else if ((_vmId != null) && (!_vmId.equals(tmp._vmId))) {
         return false;
      }

      if ((_orgName == null) && (tmp._orgName != null)) {
         return false;
      } else if ((_orgName != null) && (!_orgName.equals(tmp._orgName))) {
         return false;
      }

      return true;
   }

   @Override
   public int hashCode() {
      // A null field counts as zero; with all four null the hash runs 31, 961, 29791 and ends at
      // 923521.
      int hash = 1;
      hash = (31 * hash) + (_userName == null ? 0 : _userName.hashCode());
      hash = (31 * hash) + (_vmName == null ? 0 : _vmName.hashCode());
      hash = (31 * hash) + (_vmId == null ? 0 : _vmId.hashCode());
      hash = (31 * hash) + (_orgName == null ? 0 : _orgName.hashCode());

      return hash;
   }

   @Override
   public String toString() {
      // Unlike equals, this output includes the thumbprint; the prefix from Object carries the
      // overridden hash in hex.
      StringBuilder ret = new StringBuilder(super.toString());
      ret.append(" {");

      ret.append("userName: ");
      ret.append(_userName);
      ret.append("; ");

      ret.append("vmName: ");
      ret.append(_vmName);
      ret.append("; ");

      ret.append("vmId: ");
      ret.append(_vmId);
      ret.append("; ");

      ret.append("orgName: ");
      ret.append(_orgName);
      ret.append("; ");

      ret.append("destHostThumbprint: ");
      ret.append(_destHostThumbprint);

      ret.append("}");
      return ret.toString();
   }
}
