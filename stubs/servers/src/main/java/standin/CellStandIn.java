/* Stand-in for the cell, the outside program that issues augmented console tickets to clients. */
package standin;

import com.vmware.consoleproxy.ticket.AugmentationException;
import com.vmware.consoleproxy.ticket.ITicketAugmentation;
import com.vmware.consoleproxy.ticket.TicketDesc;
import com.vmware.consoleproxy.ticket.TicketPayload;
import com.vmware.vcloud.common.ssl.CertificateThumbprint;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Mints augmented tickets the way the cell does, with the ticket library's own beans
 * (META-INF/spring/ticketBeans.xml): same settings, key and endpoint certificate as the proxy, so
 * the proxy's {@code ticketAugmentation} ("cst") parses what this returns. Settings are read when
 * the beans are built and per ticket, so set system properties before constructing.
 */
public class CellStandIn {

    private final ITicketAugmentation _augmentation;

    public CellStandIn() {
        ClassPathXmlApplicationContext context =
                new ClassPathXmlApplicationContext("META-INF/spring/ticketBeans.xml");
        _augmentation = context.getBean("ticketAugmentation", ITicketAugmentation.class);
    }

    /**
     * @param realTicket ticket the management server or host knows
     * @param host address the proxy connects to with the real ticket
     * @param hostThumbprint thumbprint the proxy expects from that host, may be null
     * @return the augmented ticket, "cst-..."
     * @throws IllegalStateException if the ticket cannot be augmented (e.g. no key store)
     */
    public String augment(String realTicket, String host, CertificateThumbprint hostThumbprint,
            String vmId, String vmName, String orgName, String userName) {
        TicketPayload payload =
                new TicketPayload(vmId, vmName, orgName, userName, hostThumbprint, null);
        try {
            return _augmentation.augmentTicket(new TicketDesc(realTicket, host, payload));
        } catch (AugmentationException e) {
            throw new IllegalStateException(e);
        }
    }
}
