package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import static standin.StandInServer.error;
import static standin.StandInServer.ok;

/**
 * The stand-in's answers to the Rhino 68, 816 and 232 calls (Rhino68/*, Rhino816/*, Rhino232/*) and the Rhino 832 shapes of the AlarmSystem calls, from each panel's state.
 */
public class RhinoPanels {

    /** The arm commands of the Rhino routes (lower case) and the mode each sets. */
    private static final Map<String, String> MODES = new HashMap<>();

    static {
        MODES.put("awayarm", Panel.AWAY);
        MODES.put("stayarm", Panel.STAY);
        MODES.put("stayarm1", Panel.STAY);
        MODES.put("stayarm2", Panel.STAY2);
        MODES.put("stayarm3", Panel.STAY3);
        MODES.put("disarm", Panel.DISARMED);
    }

    private final StandInServer server;

    RhinoPanels(StandInServer server) {
        this.server = server;
        // Rhino 68: one area; {id}/{code}
        server.route("GET api/rhino68/zonestatus/{}/{}", r -> answer(r, r.path(0), r.path(1), p -> zones(p, false)));
        server.route("GET api/rhino68/panelstatus/{}/{}", r -> answer(r, r.path(0), r.path(1), p -> status(p, 1)));
        server.route("GET api/rhino68/bypasszone/{}/{}/{}", r -> answer(r, r.path(0), r.path(2), p -> bypass(p, r.path(1))));
        server.route("GET api/rhino68/{}/{}/{}", r -> answer(r, r.path(1), r.path(2), p -> arm(p, 1, r.path(0))));

        // Rhino 816: two areas, five remote outputs
        server.route("GET api/rhino816/zonestatus/{}/{}", r -> answer(r, r.path(0), r.path(1), p -> zones(p, true)));
        server.route("GET api/rhino816/panelstatus/{}/{}/{}", r -> answer(r, r.path(0), r.path(1), p -> status(p, Integer.parseInt(r.path(2)))));
        server.route("GET api/rhino816/bypasszone/{}/{}/{}", r -> answer(r, r.path(0), r.path(2), p -> bypass(p, r.path(1))));
        server.route("GET api/rhino816/remoteoutputstatus/{}/{}", r -> answer(r, r.path(0), r.path(1), p -> p.outputs));
        server.route("POST api/rhino816/remoteoutput", this::remoteOutput);
        server.route("GET api/rhino816/{}/{}/{}/{}", r -> answer(r, r.path(1), r.path(2), p -> arm(p, Integer.parseInt(r.path(3)), r.path(0))));

        // Rhino 232: one area, remote outputs the installer enabled, remote panic
        server.route("GET api/rhino232/zonestatus/{}/{}", r -> answer(r, r.path(0), r.path(1), p -> zones(p, true)));
        server.route("GET api/rhino232/panelstatus/{}/{}", r -> answer(r, r.path(0), r.path(1), p -> status(p, 1)));
        server.route("GET api/rhino232/bypasszone/{}/{}/{}", r -> answer(r, r.path(0), r.path(2), p -> bypass(p, r.path(1))));
        server.route("GET api/rhino232/remotepanelpanic/{}/{}", r -> answer(r, r.path(0), r.path(1), RhinoPanels::panic));
        server.route("GET api/rhino232/remoteoutputconfig/{}/{}", r -> answer(r, r.path(0), r.path(1), p -> p.outputEnabled));
        server.route("GET api/rhino232/remoteoutputstatus/{}/{}", r -> answer(r, r.path(0), r.path(1), p -> p.outputs));
        server.route("POST api/rhino232/remoteoutput", this::remoteOutput);
        server.route("GET api/rhino232/{}/{}/{}", r -> answer(r, r.path(1), r.path(2), p -> arm(p, 1, r.path(0))));

        // Rhino 832: its commands are the shared AlarmSystem ones
        server.alarmSystem.register(26, new AlarmSystem.Family() {
            @Override
            public Object zoneStatus(Panel panel) {
                return zones832(panel);
            }

            @Override
            public Object partitionStatus(Panel panel, int partition) {
                return status832(panel, partition);
            }

            @Override
            public Object outputStatus(Panel panel) {
                List<Map<String, Object>> outputs = new ArrayList<>();
                for (int i = 0; i < panel.outputs.length; i++) {
                    Map<String, Object> output = new LinkedHashMap<>();
                    output.put("Enabled", panel.outputEnabled[i]);
                    output.put("Status", panel.outputs[i]);
                    outputs.add(output);
                }
                return outputs;
            }
        });
    }

    /** Runs a call on the user's panel once the code is right; a Reply is sent as is, anything else as JSON. */
    private StandInServer.Reply answer(StandInServer.Request r, String deviceId, String code, Function<Panel, Object> call) {
        return server.devices.answer(r.user, deviceId, code, panel -> {
            Object body = call.apply(panel);
            return body instanceof StandInServer.Reply ? (StandInServer.Reply) body : StandInServer.json(body);
        });
    }

    private static StandInServer.Reply arm(Panel panel, int partition, String command) {
        String mode = MODES.get(command.toLowerCase());
        if (mode == null || partition < 1 || partition > panel.partitions.size()) {
            return error(404, "No such command or area.");
        }
        panel.partition(partition).arm(mode);
        if (mode.equals(Panel.DISARMED)) {
            // Disarming silences the panic alarm as well.
            panel.panicActive = false;
        }
        return ok("Done.");
    }

    /** The Rhino 68, 816 and 232 bypass: a toggle. */
    private static StandInServer.Reply bypass(Panel panel, String zone) {
        int number = Integer.parseInt(zone);
        if (number < 1 || number > panel.zones.size()) {
            return error(400, "No such zone.");
        }
        panel.zone(number).bypassed = !panel.zone(number).bypassed;
        return ok("Done.");
    }

    private static StandInServer.Reply panic(Panel panel) {
        panel.panicActive = true;
        return ok("Panic sent.");
    }

    /** Rhino816/RemoteOutput and Rhino232/RemoteOutput: Id, RemoteOutput (1..), PanelCode, Command (1 on, 2 off). */
    private StandInServer.Reply remoteOutput(StandInServer.Request r) {
        return answer(r, r.param("Id"), r.param("PanelCode"), panel -> {
            int output = Integer.parseInt(r.param("RemoteOutput"));
            if (output < 1 || output > panel.outputs.length || !panel.outputEnabled[output - 1]) {
                return error(400, "This output is not enabled.");
            }
            panel.outputs[output - 1] = r.param("Command").equals("1");
            return ok("Done.");
        });
    }

    /** The zones of a 68 (Rhino68ZoneDisplayItem) or of an 816 / 232 (Rhino816ZoneDisplayItem). */
    private static List<Map<String, Object>> zones(Panel panel, boolean manualBypass) {
        List<Map<String, Object>> zones = new ArrayList<>();
        for (Panel.Zone zone : panel.zones) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("Armed", armed(panel, zone));
            item.put(manualBypass ? "ManuallyBypassed" : "Bypassed", zone.bypassed);
            item.put("Alarmed", zone.alarmed);
            item.put("Supervision", zone.supervisionFault);
            item.put("BatLow", zone.lowBattery);
            item.put("Status", zone.active ? "1" : "0");
            zones.add(item);
        }
        return zones;
    }

    /** Rhino68/816/232PanelStatusResponseObject (the 68 reads no stay arm flags, the 232 no StayArm3). */
    private static Map<String, Object> status(Panel panel, int number) {
        Panel.Partition partition = panel.partition(number);
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("IntruderAlarm", partition.alarm);
        status.put("TamperAlarm", partition.tamper);
        status.put("PAAlarm", panel.panicActive);
        status.put("Bell", partition.alarm || panel.panicActive);
        status.put("SystemArmed", partition.mode.equals(Panel.AWAY));
        status.put("SystemPartArmed", partition.armed() && !partition.mode.equals(Panel.AWAY));
        status.put("StayArm1", partition.mode.equals(Panel.STAY));
        status.put("StayArm2", partition.mode.equals(Panel.STAY2));
        status.put("StayArm3", partition.mode.equals(Panel.STAY3));
        status.put("ArmingFailed", partition.failedToArm);
        status.put("ExitMode", partition.readExitDelay());
        status.put("SystemOpen", notReady(panel, number));
        status.put("Bypass", panel.zones.stream().anyMatch(z -> z.partition == number && z.bypassed));
        status.put("AcFault", panel.acFail);
        status.put("SystemLowVolts", panel.batteryLow);
        return status;
    }

    /** Rhino832ZoneDisplayItem. */
    private static List<Map<String, Object>> zones832(Panel panel) {
        List<Map<String, Object>> zones = new ArrayList<>();
        for (Panel.Zone zone : panel.zones) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("Armed", armed(panel, zone));
            item.put("Bypassed", zone.bypassed);
            item.put("Alarmed", zone.alarmed);
            item.put("IsActive", zone.active);
            item.put("SupervisionFault", zone.supervisionFault);
            item.put("BattLow", zone.lowBattery);
            zones.add(item);
        }
        return zones;
    }

    /** Rhino832PanelStatusResponseObject. */
    private static Map<String, Object> status832(Panel panel, int number) {
        Panel.Partition partition = panel.partition(number);
        boolean stay = partition.armed() && !partition.mode.equals(Panel.AWAY);
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("Alarmed", partition.alarm);
        status.put("TamperAlarmed", partition.tamper);
        status.put("PanicAlarmed", panel.panicActive);
        status.put("ArmFail", partition.failedToArm);
        status.put("AwayArmed", partition.mode.equals(Panel.AWAY));
        status.put("PartArmed", stay);
        status.put("StayArmed1", partition.mode.equals(Panel.STAY));
        status.put("StayArmed2", partition.mode.equals(Panel.STAY2));
        status.put("StayArmed3", partition.mode.equals(Panel.STAY3));
        status.put("AcFail", panel.acFail);
        status.put("BattFail", panel.batteryLow);
        status.put("NotReadyStatus", notReady(panel, number));
        return status;
    }

    private static boolean armed(Panel panel, Panel.Zone zone) {
        return zone.partition <= panel.partitions.size() && panel.partition(zone.partition).armed();
    }

    /** An open zone of the area that is not bypassed keeps it from arming. */
    private static boolean notReady(Panel panel, int partition) {
        return panel.zones.stream().anyMatch(z -> z.partition == partition && z.active && !z.bypassed);
    }
}
