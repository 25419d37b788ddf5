package standin;

import java.util.LinkedHashMap;
import java.util.Map;

import static standin.StandInServer.error;
import static standin.StandInServer.ok;

/**
 * The stand-in's answers to the TXC relay calls (Txc/*), which the Falcon screen and every panel family's relay cards use, from each panel's state.
 */
public class FalconPanels {

    private final StandInServer server;

    FalconPanels(StandInServer server) {
        this.server = server;
        server.route("GET api/txc/getstatus/{}", this::status);
        for (int relay = 1; relay <= 2; relay++) {
            for (boolean on : new boolean[]{true, false}) {
                int number = relay;
                server.route("GET api/txc/relay" + relay + (on ? "on" : "off") + "/{}", r -> relay(r, number, on));
            }
        }
    }

    /** TxcStatusResponse: the seven inputs, AC present, both relays, the voltage as "13.6v". */
    private StandInServer.Reply status(StandInServer.Request r) {
        Panel panel = server.devices.usersPanel(r.user, r.path(0));
        if (panel == null) {
            return error(400, "This device is not linked to your account.");
        }
        synchronized (panel) {
            Map<String, Object> status = new LinkedHashMap<>();
            for (int i = 0; i < panel.inputsHigh.length; i++) {
                status.put("Input" + (i + 1), panel.inputsHigh[i]);
            }
            status.put("AC", !panel.acFail);
            status.put("Relay1", panel.relays[0]);
            status.put("Relay2", panel.relays[1]);
            status.put("SystemVoltage", panel.voltage + "v");
            return StandInServer.json(status);
        }
    }

    /** Relay{1|2}{ON|OFF}/{id}: switches one relay. */
    private StandInServer.Reply relay(StandInServer.Request r, int relay, boolean on) {
        Panel panel = server.devices.usersPanel(r.user, r.path(0));
        if (panel == null) {
            return error(400, "This device is not linked to your account.");
        }
        synchronized (panel) {
            panel.relays[relay - 1] = on;
            return ok("Done.");
        }
    }
}
