/*
 * Public augmentation contract; it adds nothing to the base interface's methods.
 */
package com.vmware.consoleproxy.ticket;

import com.vmware.consoleproxy.ticket.base.BaseITicketAugmentation;

public interface ITicketAugmentation extends BaseITicketAugmentation {

}
