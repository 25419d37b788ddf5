package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static standin.StandInServer.json;
import static standin.StandInServer.ok;

/**
 * The stand-in's answers to the Paradox MG5050 calls (devices/paradox/*), from each panel's state.
 */
public class ParadoxPanels {

    /** ParadoxZoneModel. */
    static class ZoneStatus {
        boolean Alarmed, IsActive, SupervisionFault, Tamper, BatLow, Bypassed;
    }

    /** ParadoxCompactStatusResponseObject.PartitionStatus. */
    static class PartitionStatus {
        boolean IsWasInAlarm, AlarmsInMemory, EntryDelay, ExitDelay, ArmIndicator, StayArmIndicator,
                SleepArmIndicator, ReadyStatus, AtLeastOneZoneIsBypassed;
    }

    /** ParadoxCompactStatusResponseObject.PanelStatus. */
    static class PanelStatus {
        String BatteryDcVoltage;
        boolean AcFailureTrouble, NoOrLowBatteryTrouble;
    }

    private static final Map<String, String> COMMANDS = new LinkedHashMap<>();

    static {
        COMMANDS.put("awayarm", Panel.AWAY);
        COMMANDS.put("stayarm", Panel.STAY);
        COMMANDS.put("sleeparm", Panel.SLEEP);
        COMMANDS.put("disarm", Panel.DISARMED);
    }

    private final StandInServer server;

    ParadoxPanels(StandInServer server) {
        this.server = server;
        server.route("GET api/devices/paradox/zonestatuscompact/{}/{}", this::zoneStatus);
        server.route("GET api/devices/paradox/partitionstatuscompact/{}/{}", this::partitionStatus);
        server.route("GET api/devices/paradox/bypasszone/{}/{}/{}/{}", this::bypass);
        for (Map.Entry<String, String> command : COMMANDS.entrySet()) {
            server.route("GET api/devices/paradox/" + command.getKey() + "/{}/{}/{}", r -> arm(r, command.getValue()));
        }
    }

    /** Whether no open zone of the partition keeps it from arming (bypassed zones don't). */
    static boolean ready(Panel panel, int partition) {
        for (Panel.Zone zone : panel.zones) {
            if (zone.partition == partition && zone.active && !zone.bypassed) {
                return false;
            }
        }
        return true;
    }

    static boolean anyBypassed(Panel panel, int partition) {
        for (Panel.Zone zone : panel.zones) {
            if (zone.partition == partition && zone.bypassed) {
                return true;
            }
        }
        return false;
    }

    private StandInServer.Reply zoneStatus(StandInServer.Request r) {
        return server.devices.answer(r.user, r.path(0), r.path(1), panel -> {
            List<ZoneStatus> zones = new ArrayList<>();
            for (Panel.Zone zone : panel.zones) {
                ZoneStatus z = new ZoneStatus();
                z.Alarmed = zone.alarmed;
                z.IsActive = zone.active;
                z.SupervisionFault = zone.supervisionFault;
                z.Tamper = zone.tamper;
                z.BatLow = zone.lowBattery;
                z.Bypassed = zone.bypassed;
                zones.add(z);
            }
            return json(zones);
        });
    }

    /** Both partitions and the panel in one answer. */
    private StandInServer.Reply partitionStatus(StandInServer.Request r) {
        return server.devices.answer(r.user, r.path(0), r.path(1), panel -> {
            Map<String, Object> status = new LinkedHashMap<>();
            for (int number = 1; number <= panel.partitions.size(); number++) {
                Panel.Partition partition = panel.partition(number);
                PartitionStatus p = new PartitionStatus();
                p.IsWasInAlarm = partition.alarm;
                p.AlarmsInMemory = partition.alarmsInMemory;
                p.EntryDelay = partition.entryDelay;
                p.ExitDelay = partition.readExitDelay();
                p.ArmIndicator = partition.armed();
                p.StayArmIndicator = partition.mode.equals(Panel.STAY);
                p.SleepArmIndicator = partition.mode.equals(Panel.SLEEP);
                p.ReadyStatus = ready(panel, number);
                p.AtLeastOneZoneIsBypassed = anyBypassed(panel, number);
                status.put("Partition" + number + "Status", p);
            }
            PanelStatus p = new PanelStatus();
            p.BatteryDcVoltage = String.valueOf(panel.voltage);
            p.AcFailureTrouble = panel.acFail;
            p.NoOrLowBatteryTrouble = panel.batteryLow;
            status.put("PanelStatus", p);
            return json(status);
        });
    }

    /** The path holds the zone's current state; the panel turns it over. */
    private StandInServer.Reply bypass(StandInServer.Request r) {
        return server.devices.answer(r.user, r.path(0), r.path(3), panel -> {
            panel.zone(Integer.parseInt(r.path(1))).bypassed = !Boolean.parseBoolean(r.path(2));
            return ok("Done.");
        });
    }

    private StandInServer.Reply arm(StandInServer.Request r, String mode) {
        return server.devices.answer(r.user, r.path(0), r.path(2), panel -> {
            panel.partition(Integer.parseInt(r.path(1))).arm(mode);
            return ok("Done.");
        });
    }
}
