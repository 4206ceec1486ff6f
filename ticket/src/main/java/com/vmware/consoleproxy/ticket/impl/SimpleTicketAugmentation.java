/*
 * Turns a ticket description into one line of nine URL-encoded fields separated by '!' and parses
 * such a line back. Every field is encoded with UTF-8 URLEncoder, which percent-encodes '!', so
 * field values cannot break the split in parseAugmentedTicket. Optional payload fields that are
 * null or empty become empty fields. Parsing requires exactly nine parts, decodes each one and
 * rebuilds the payload. Failures caused by the encoding name surface as IllegalArgumentException.
 */
package com.vmware.consoleproxy.ticket.impl;

import com.vmware.consoleproxy.ticket.AugmentationException;
import com.vmware.consoleproxy.ticket.TicketDesc;
import com.vmware.consoleproxy.ticket.TicketPayload;
import com.vmware.consoleproxy.ticket.base.BaseSimpleTicketAugmentation;
import com.vmware.vcloud.common.ssl.CertificateThumbprint;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Simple augmentation merging the fields in the ticket description to form an
 * augmented ticket string and vice versa. The format is as follows:
 * ticket!host!host_thumbprint!vm_id!vm_name!org_name!user_name!vc_id!ticket_type
 * If the format of the string is not valid, {@code AugmentationException} is
 * thrown. Optional fields of {@code TicketDesc} that are {@code null} or empty
 * are replaced with empty string. The class is thread safe.
 * 
 */
public class SimpleTicketAugmentation extends BaseSimpleTicketAugmentation {
    protected final Logger log = LoggerHelper
            .getLogger(SimpleTicketAugmentation.class.getName());
    
    private static final String ENCODING = "UTF-8";
    private static final String SEP = "!";
    private static final String EMPTY = "";
    private static final String MSG_INVALID_AUG_TICKET_FORMAT =
            "Invalid format of the augmented ticket";

    /**
     * Returns the empty marker for null or zero-length input, so optional fields never reach
     * URLEncoder as null.
     */
    private String encodeURLCheckEmpty(String msg, String enc)
            throws UnsupportedEncodingException {
        if (msg == null || msg.length() <= 0) {
            return EMPTY;
        }

        return URLEncoder.encode(msg, enc);
    }

    @Override
    public String augmentTicket(TicketDesc desc) {

        try {
            // Ticket, host and VM id go straight to URLEncoder, so a null in any of them fails
            // with an unchecked exception here rather than becoming an empty field.
            String ticket = URLEncoder.encode(desc.getTicket(), ENCODING);
            String host = URLEncoder.encode(desc.getHost(), ENCODING);
            CertificateThumbprint hostThumbprint =
                    desc.getPayload().getDestHostThumbprint();
            // With no destination thumbprint, the third field stays empty, which the parser turns
            // back into null.
            String hostThumbprintValue = EMPTY;
            if (hostThumbprint != null) {
                hostThumbprintValue = URLEncoder
                        .encode(hostThumbprint.uriFriendlyHexValue(), ENCODING);
            }
            String vmId = URLEncoder.encode(desc.getPayload().getVmId(), ENCODING);
            String vmName = encodeURLCheckEmpty(desc.getPayload().getVmName(), ENCODING);
            String orgName = encodeURLCheckEmpty(desc.getPayload().getOrgName(), ENCODING);
            String userName = encodeURLCheckEmpty(desc.getPayload().getUserName(), ENCODING);
            String vcId = encodeURLCheckEmpty(desc.getPayload().getVcId(), ENCODING);
            String ticketType = encodeURLCheckEmpty(desc.getPayload().getTicketType(), ENCODING);

            StringBuilder sb = new StringBuilder();

            sb.append(ticket).append(SEP);
            sb.append(host).append(SEP);
            sb.append(hostThumbprintValue).append(SEP);
            sb.append(vmId).append(SEP);
            sb.append(vmName).append(SEP);
            sb.append(orgName).append(SEP);
            sb.append(userName).append(SEP);
            sb.append(vcId).append(SEP);
            // The ninth field has no trailing separator, so a well-formed string always has
            // exactly eight '!' characters between nine fields.
            sb.append(ticketType);

            return sb.toString();
        } catch (UnsupportedEncodingException e) {
            /*
             * Configured encoding is not supported. (Example: name may be
             * wrong).
             */
            log.error(e, "BUG: The encoding {0} is not valid", ENCODING);
            // Rethrown unchecked because this method declares no checked exceptions.
            throw new IllegalArgumentException(
                    "BUG: The encoding " + ENCODING + " is not valid");
        }
    }

    @Override
    public TicketDesc parseAugmentedTicket(String augmented)
            throws AugmentationException {

        try {
            // A limit of -1 keeps trailing empty strings. For example, "t!h!!vm!!!!!" yields nine
            // parts, while the default split would drop the five trailing empties and fail the
            // length check with four.
            String split[] = augmented.split(SEP, -1);

            // Parse fields
            if (split.length != 9) {
                // Thrown directly, since only UnsupportedEncodingException is caught below.
                throw new AugmentationException(MSG_INVALID_AUG_TICKET_FORMAT);
            }

            String ticket = URLDecoder.decode(split[0], ENCODING);
            String host = URLDecoder.decode(split[1], ENCODING);
            String hostThumbprintValue = URLDecoder.decode(split[2], ENCODING);
            String vmId = URLDecoder.decode(split[3], ENCODING);
            String vmName = URLDecoder.decode(split[4], ENCODING);
            String orgName = URLDecoder.decode(split[5], ENCODING);
            String userName = URLDecoder.decode(split[6], ENCODING);
            String vcId = URLDecoder.decode(split[7], ENCODING);
            String ticketType = URLDecoder.decode(split[8], ENCODING);
            CertificateThumbprint hostThumbprint = null;
            // An empty third field maps back to a null thumbprint, mirroring what augmentTicket
            // writes when the payload had none.
            if (hostThumbprintValue != null && hostThumbprintValue.length() > 0) {
                hostThumbprint = new CertificateThumbprint(hostThumbprintValue);
            }

            // Empty optional fields come back as empty strings, not null, so a round trip does not
            // restore nulls.
            TicketPayload payload =
                    new TicketPayload(vmId, vmName, orgName, userName, hostThumbprint, vcId,
                            ticketType);

            return new TicketDesc(ticket, host, payload);

        } catch (UnsupportedEncodingException e) {
            log.error(e, "BUG: Unsupported encoding {0}", ENCODING);
            throw new IllegalArgumentException(
                    "BUG: The encoding " + ENCODING + " is not accepted");
        } 
    }

    @Override
    public String getAugmentationPrefix() {
        // No prefix, so the augmented string begins directly with the URL-encoded ticket.
        return EMPTY;
    }
}
