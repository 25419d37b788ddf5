package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import static standin.StandInServer.error;
import static standin.StandInServer.json;
import static standin.StandInServer.ok;

/**
 * The stand-in's answers to the DSC Neo and DSC PowerSeries calls (devices/dsc/*, devices/dscpow/*, AlarmSystem/ZonePartitionStatus), from each panel's state.
 */
public class DscPanels {

    private static final String[][] COMMANDS = {{"awayarm", Panel.AWAY}, {"stayarm", Panel.STAY}, {"disarm", Panel.DISARMED}};

    private final StandInServer server;

    DscPanels(StandInServer server) {
        this.server = server;
        // DSC Neo: ZoneStatus/{id}/{code}/201, BypassZone/{id}/{zone}/{new}/{partition}/{code},
        // {command}/{id}/{partition}/{code}, PartitionStatus/{id}/{code}/{partition}.
        server.route("GET api/devices/dsc/zonestatus/{}/{}/{}", r -> call(r, 0, 1, this::neoZones));
        server.route("GET api/alarmsystem/zonepartitionstatus/{}/{}/{}/{}", r -> call(r, 1, 2, p -> zonePartitions(p, r.path(3))));
        server.route("GET api/devices/dsc/bypasszone/{}/{}/{}/{}/{}", r -> call(r, 0, 4, p -> neoBypass(p, r.path(1), r.path(2), r.path(3))));
        server.route("GET api/devices/dsc/partitionstatus/{}/{}/{}", r -> call(r, 0, 1, p -> neoPartition(p, r.path(2))));
        // DSC PowerSeries: ZoneStatus/{id}/{code}/1, BypassZone/{id}/{zone}/{new}/{code},
        // {command}/{id}/{partition}/{code}, PartitionStatus/{id}/{code}/{partition}.
        server.route("GET api/devices/dscpow/zonestatus/{}/{}/{}", r -> call(r, 0, 1, this::powerZones));
        server.route("GET api/devices/dscpow/bypasszone/{}/{}/{}/{}", r -> call(r, 0, 3, p -> bypass(p, r.path(1), r.path(2))));
        server.route("GET api/devices/dscpow/partitionstatus/{}/{}/{}", r -> call(r, 0, 1, p -> powerPartition(p, r.path(2))));
        for (String family : new String[]{"dsc", "dscpow"}) {
            for (String[] command : COMMANDS) {
                server.route("GET api/devices/" + family + "/" + command[0] + "/{}/{}/{}",
                        r -> call(r, 0, 2, p -> arm(p, r.path(1), command[1])));
            }
        }
    }

    /** Answers for the user's panel whose id and code are the given path segments, or refuses. */
    private StandInServer.Reply call(StandInServer.Request r, int id, int code, Function<Panel, StandInServer.Reply> answer) {
        return server.devices.answer(r.user, r.path(id), r.path(code), answer);
    }

    private static StandInServer.Reply arm(Panel panel, String partition, String mode) {
        panel.partition(Integer.parseInt(partition)).arm(mode);
        return ok("Done.");
    }

    /** A Neo bypass names the zone's area; a zone named under an area it is not in is refused. */
    private static StandInServer.Reply neoBypass(Panel panel, String zone, String bypassed, String partition) {
        if (panel.zone(Integer.parseInt(zone)).partition != Integer.parseInt(partition)) {
            return error(400, "Zone " + zone + " is not in area " + partition + ".");
        }
        return bypass(panel, zone, bypassed);
    }

    private static StandInServer.Reply bypass(Panel panel, String zone, String bypassed) {
        panel.zone(Integer.parseInt(zone)).bypassed = Boolean.parseBoolean(bypassed);
        return ok("Done.");
    }

    /** [DscZoneModel]; IsInFault is the zone's lost supervision. */
    private StandInServer.Reply neoZones(Panel panel) {
        List<Map<String, Object>> zones = new ArrayList<>();
        for (Panel.Zone zone : panel.zones) {
            Map<String, Object> model = powerZone(zone);
            model.put("LowBattery", zone.lowBattery);
            model.put("Delinquency", false);
            zones.add(model);
        }
        return json(zones);
    }

    /** [DscPowerZoneModel]. */
    private StandInServer.Reply powerZones(Panel panel) {
        List<Map<String, Object>> zones = new ArrayList<>();
        for (Panel.Zone zone : panel.zones) {
            zones.add(powerZone(zone));
        }
        return json(zones);
    }

    private static Map<String, Object> powerZone(Panel.Zone zone) {
        Map<String, Object> model = new LinkedHashMap<>();
        model.put("IsActive", zone.active);
        model.put("Bypassed", zone.bypassed);
        model.put("Alarmed", zone.alarmed);
        model.put("IsInFault", zone.supervisionFault);
        model.put("Tamper", zone.tamper);
        return model;
    }

    /** [{Zone, IsInPartition}] for every zone of the panel. */
    private static StandInServer.Reply zonePartitions(Panel panel, String partition) {
        List<Map<String, Object>> zones = new ArrayList<>();
        for (int i = 0; i < panel.zones.size(); i++) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("Zone", i + 1);
            item.put("IsInPartition", panel.zones.get(i).partition == Integer.parseInt(partition));
            zones.add(item);
        }
        return json(zones);
    }

    /** DscPartitionStatusResponseObject. */
    private static StandInServer.Reply neoPartition(Panel panel, String number) {
        Panel.Partition partition = panel.partition(Integer.parseInt(number));
        boolean ready = ready(panel, Integer.parseInt(number));
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("ReadyToArm", ready);
        status.put("NotReadyToArm", !ready);
        status.put("AwayArmed", partition.mode.equals(Panel.AWAY));
        status.put("StayArmed", partition.mode.equals(Panel.STAY));
        status.put("ParitionIsArmed", partition.armed());
        status.put("PartitionInAlarm", partition.alarm);
        status.put("AlarmsInMemory", partition.alarm || partition.alarmsInMemory);
        status.put("PowerTrouble", panel.acFail);
        status.put("TroublesPresent", panel.acFail || panel.batteryLow);
        status.put("EntryDelayInProgress", partition.entryDelay);
        status.put("ExitDelayInprogress", partition.readExitDelay());
        return json(status);
    }

    /** {BattFail, AcFail, Partitions: [this partition]}. */
    private static StandInServer.Reply powerPartition(Panel panel, String number) {
        Panel.Partition partition = panel.partition(Integer.parseInt(number));
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("Alarmed", partition.alarm);
        item.put("IsBusy", partition.readExitDelay());
        item.put("StayArmed", partition.mode.equals(Panel.STAY));
        item.put("AwayArmed", partition.mode.equals(Panel.AWAY));
        item.put("ReadyStatus", ready(panel, Integer.parseInt(number)));
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("BattFail", panel.batteryLow);
        status.put("AcFail", panel.acFail);
        status.put("Partitions", new Object[]{item});
        return json(status);
    }

    /** A partition is ready when none of its zones is open and not bypassed. */
    private static boolean ready(Panel panel, int partition) {
        for (Panel.Zone zone : panel.zones) {
            if (zone.partition == partition && zone.active && !zone.bypassed) {
                return false;
            }
        }
        return true;
    }
}
