package standin;

import java.util.HashMap;
import java.util.Map;

import static standin.StandInServer.error;
import static standin.StandInServer.ok;

/**
 * The stand-in's AlarmSystem calls, which several families share (Risco, Rhino 832, the IDS FKB
 * panels): the commands change a panel's state the same way for each, and each family registers
 * the shapes its status calls answer in.
 */
public class AlarmSystem {

    /** The status answers of one family, as the JSON the app parses. */
    public interface Family {
        Object zoneStatus(Panel panel);

        Object partitionStatus(Panel panel, int partition);

        default Object panelStatus(Panel panel) {
            throw new UnsupportedOperationException();
        }

        default Object outputStatus(Panel panel) {
            throw new UnsupportedOperationException();
        }
    }

    private final StandInServer server;
    private final Map<Integer, Family> families = new HashMap<>();

    AlarmSystem(StandInServer server) {
        this.server = server;
        server.route("GET api/alarmsystem/zonestatus/{}/{}/{}/{}", r -> status(r, "zone"));
        server.route("GET api/alarmsystem/partitionstatus/{}/{}/{}/{}", r -> status(r, "partition"));
        server.route("GET api/alarmsystem/panelstatus/{}/{}/{}", r -> status(r, "panel"));
        server.route("GET api/alarmsystem/paneloutputstatus/{}/{}/{}", r -> status(r, "output"));
        server.route("POST api/alarmsystem/awayarm", r -> arm(r, Panel.AWAY));
        server.route("POST api/alarmsystem/stayarm", r -> arm(r, stayMode(r.param("StayId"))));
        server.route("POST api/alarmsystem/disarm", r -> arm(r, Panel.DISARMED));
        server.route("POST api/alarmsystem/reset", this::reset);
        server.route("POST api/alarmsystem/zonebypass", this::bypass);
        server.route("POST api/alarmsystem/paneloutputset", this::outputSet);
    }

    /** Registers the status shapes of a device type. */
    public void register(int typeId, Family family) {
        families.put(typeId, family);
    }

    private StandInServer.Reply status(StandInServer.Request r, String what) {
        Family family = families.get(Integer.valueOf(r.path(0)));
        Panel panel = server.devices.usersPanel(r.user, r.path(1));
        StandInServer.Reply refused = Devices.refuse(panel, r.path(2));
        if (family == null || refused != null) {
            return family == null ? error(404, "Unknown device type.") : refused;
        }
        synchronized (panel) {
            switch (what) {
                case "zone":
                    return StandInServer.json(family.zoneStatus(panel));
                case "partition":
                    return StandInServer.json(family.partitionStatus(panel, Integer.parseInt(r.path(3))));
                case "panel":
                    return StandInServer.json(family.panelStatus(panel));
                default:
                    return StandInServer.json(family.outputStatus(panel));
            }
        }
    }

    private static String stayMode(String stayId) {
        switch (stayId) {
            case "2":
                return Panel.STAY2;
            case "3":
                return Panel.STAY3;
            default:
                return Panel.STAY;
        }
    }

    private StandInServer.Reply arm(StandInServer.Request r, String mode) {
        return server.devices.answer(r.user, r.param("DeviceId"), r.param("PanelCode"), panel -> {
            Panel.Partition partition = panel.partition(Integer.parseInt(r.param("Partition")));
            if (partition.resetRequired && !mode.equals(Panel.DISARMED)) {
                return error(400, "The area must be reset before it can be armed.");
            }
            partition.arm(mode);
            return ok("Done.");
        });
    }

    private StandInServer.Reply reset(StandInServer.Request r) {
        return server.devices.answer(r.user, r.param("DeviceId"), r.param("PanelCode"), panel -> {
            Panel.Partition partition = panel.partition(Integer.parseInt(r.param("Partition")));
            partition.resetRequired = false;
            partition.alarmsInMemory = false;
            return ok("Done.");
        });
    }

    private StandInServer.Reply bypass(StandInServer.Request r) {
        return server.devices.answer(r.user, r.param("DeviceId"), r.param("PanelCode"), panel -> {
            panel.zone(Integer.parseInt(r.param("ZoneId"))).bypassed = Boolean.parseBoolean(r.param("State"));
            return ok("Done.");
        });
    }

    private StandInServer.Reply outputSet(StandInServer.Request r) {
        return server.devices.answer(r.user, r.param("DeviceId"), r.param("PanelCode"), panel -> {
            panel.outputs[Integer.parseInt(r.param("OutputId")) - 1] = r.param("CommandId").equals("1");
            return ok("Done.");
        });
    }
}
