/* Launcher of the stand-in servers (management server, host authd, cell) for runs by hand. */
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * {@code java standin.StandIns [managementIp 127.0.0.2] [hostIp 127.0.0.3] [vmId vm-1]}: serves the
 * management server on managementIp:443 and the host on hostIp:902 until the process is stopped, and
 * prints, as the cell would hand them out, an augmented login ticket (for CloneSession) and an augmented
 * console ticket (for CONNECT or the WebSocket path); each line read from standard input prints a fresh
 * pair. Run it with the proxy's settings (same key and key store).
 */
public final class StandIns {

    private StandIns() {
    }

    public static void main(String[] args) throws Exception {
        String managementIp = args.length > 0 ? args[0] : "127.0.0.2";
        String hostIp = args.length > 1 ? args[1] : "127.0.0.3";
        String vmId = args.length > 2 ? args[2] : "vm-1";
        HostStandIn host = new HostStandIn(hostIp, 902);
        ManagementServerStandIn management = new ManagementServerStandIn(managementIp, 443, host);
        management.setConsoleHost(hostIp, 902);
        CellStandIn cell = new CellStandIn();
        System.out.println("management server " + managementIp + ":443 thumbprint " + management.getThumbprint());
        System.out.println("host " + hostIp + ":902 thumbprint " + host.getThumbprint());
        System.out.println("vmx of " + vmId + ": " + HostStandIn.vmxPath(vmId));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        do {
            System.out.println("login ticket: " + cell.augment(management.issueLoginTicket(vmId), managementIp,
                    management.getThumbprint(), vmId, vmId, "org", "user"));
            System.out.println("console ticket: " + cell.augment(host.issueConsoleTicket(vmId), hostIp,
                    host.getThumbprint(), vmId, vmId, "org", "user"));
        } while (in.readLine() != null);
        Thread.currentThread().join();
    }
}
