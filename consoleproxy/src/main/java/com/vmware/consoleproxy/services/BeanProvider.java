package com.vmware.consoleproxy.services;

import com.vmware.consoleproxy.config.ConsoleProxyConfigurationService;
import com.vmware.consoleproxy.ticket.ITicketAugmentation;

/**
 * Gives code that is not created by Spring (buffers, matchers) access to a few beans. Spring
 * creates one instance and fills it through the setters, which write static fields; until then the
 * getters return null.
 */
public class BeanProvider {

    private static volatile ConsoleProxyConfigurationService consoleProxyConfigurationService;
    private static volatile ITicketAugmentation ticketAugmentation;

    public static ConsoleProxyConfigurationService getConsoleProxyConfigurationService() {
        return consoleProxyConfigurationService;
    }

    public void setConsoleProxyConfigurationService(ConsoleProxyConfigurationService service) {
        consoleProxyConfigurationService = service;
    }

    public static ITicketAugmentation getTicketAugmentation() {
        return ticketAugmentation;
    }

    public void setTicketAugmentation(ITicketAugmentation augmentation) {
        ticketAugmentation = augmentation;
    }
}
