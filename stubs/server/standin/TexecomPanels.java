package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static standin.StandInServer.error;
import static standin.StandInServer.json;
import static standin.StandInServer.ok;

/**
 * The stand-in's answers to the Texecom calls (devices/texecom/*), from each panel's state.
 */
public class TexecomPanels {

    /** TexecomZoneModel. */
    static class ZoneStatus {
        boolean IsActive, Alarmed, FaultPresent, ManualBypassed;
    }

    /** TexecomPartitionStatusResponseObject.PartitionStatus. */
    static class PartitionStatus {
        boolean Armed, AwayArmed, StayArmed, ExitDelay, EntryDelay, ReadyStatus, ResetRequired, ArmFailed, Tamper,
                Bypass, BurglarAlarm, PanicAlarm, DuressAlarm, MedicalAlarm, FireAlarm;
    }

    /** TexecomPanelStatus. */
    static class PanelStatus {
        boolean NONE, BattFail, AcFail;
    }

    private static final Map<String, String> COMMANDS = new LinkedHashMap<>();

    static {
        COMMANDS.put("awayarm", Panel.AWAY);
        COMMANDS.put("stayarm", Panel.STAY);
        COMMANDS.put("disarm", Panel.DISARMED);
    }

    private final StandInServer server;

    TexecomPanels(StandInServer server) {
        this.server = server;
        server.route("GET api/devices/texecom/zonestatus/{}/{}", this::zoneStatus);
        server.route("GET api/devices/texecom/bypasszone/{}/{}/{}/{}", this::bypass);
        server.route("GET api/devices/texecom/reset/{}/{}/{}", this::reset);
        server.route("GET api/devices/texecom/partitionstatus/{}/{}/{}", this::partitionStatus);
        server.route("GET api/devices/texecom/panelstatus/{}/{}", this::panelStatus);
        for (Map.Entry<String, String> command : COMMANDS.entrySet()) {
            server.route("GET api/devices/texecom/" + command.getKey() + "/{}/{}/{}", r -> arm(r, command.getValue()));
        }
    }

    private StandInServer.Reply zoneStatus(StandInServer.Request r) {
        return server.devices.answer(r.user, r.path(0), r.path(1), panel -> {
            List<ZoneStatus> zones = new ArrayList<>();
            for (Panel.Zone zone : panel.zones) {
                ZoneStatus z = new ZoneStatus();
                z.IsActive = zone.active;
                z.Alarmed = zone.alarmed;
                z.FaultPresent = zone.supervisionFault || zone.tamper;
                z.ManualBypassed = zone.bypassed;
                zones.add(z);
            }
            return json(zones);
        });
    }

    private StandInServer.Reply bypass(StandInServer.Request r) {
        return server.devices.answer(r.user, r.path(0), r.path(3), panel -> {
            panel.zone(Integer.parseInt(r.path(1))).bypassed = Boolean.parseBoolean(r.path(2));
            return ok("Done.");
        });
    }

    /** An arm waits for a reset the panel asks for; a disarm never does. */
    private StandInServer.Reply arm(StandInServer.Request r, String mode) {
        return server.devices.answer(r.user, r.path(0), r.path(2), panel -> {
            Panel.Partition partition = panel.partition(Integer.parseInt(r.path(1)));
            if (partition.resetRequired && !mode.equals(Panel.DISARMED)) {
                return error(400, "The area must be reset before it can be armed.");
            }
            partition.arm(mode);
            return ok("Done.");
        });
    }

    private StandInServer.Reply reset(StandInServer.Request r) {
        return server.devices.answer(r.user, r.path(0), r.path(2), panel -> {
            Panel.Partition partition = panel.partition(Integer.parseInt(r.path(1)));
            partition.resetRequired = false;
            partition.alarmsInMemory = false;
            return ok("Done.");
        });
    }

    /** The asked partition first, then the others. */
    private StandInServer.Reply partitionStatus(StandInServer.Request r) {
        return server.devices.answer(r.user, r.path(0), r.path(1), panel -> {
            int asked = Integer.parseInt(r.path(2));
            List<PartitionStatus> partitions = new ArrayList<>();
            for (int number = 1; number <= panel.partitions.size(); number++) {
                Panel.Partition partition = panel.partition(number);
                PartitionStatus p = new PartitionStatus();
                p.Armed = partition.armed();
                p.AwayArmed = partition.mode.equals(Panel.AWAY);
                p.StayArmed = partition.mode.equals(Panel.STAY);
                p.ExitDelay = number == asked ? partition.readExitDelay() : partition.exitDelay > 0;
                p.EntryDelay = partition.entryDelay;
                p.ReadyStatus = ParadoxPanels.ready(panel, number);
                p.ResetRequired = partition.resetRequired;
                p.ArmFailed = partition.failedToArm;
                p.Tamper = partition.tamper;
                p.Bypass = ParadoxPanels.anyBypassed(panel, number);
                p.BurglarAlarm = partition.alarm && partition.alarmKind.equals("Burglar");
                p.PanicAlarm = partition.alarm && partition.alarmKind.equals("Panic");
                p.DuressAlarm = partition.alarm && partition.alarmKind.equals("Duress");
                p.MedicalAlarm = partition.alarm && partition.alarmKind.equals("Medical");
                p.FireAlarm = partition.alarm && partition.alarmKind.equals("Fire");
                partitions.add(p);
            }
            partitions.add(0, partitions.remove(asked - 1));
            return json(Collections.singletonMap("Partitions", partitions));
        });
    }

    private StandInServer.Reply panelStatus(StandInServer.Request r) {
        return server.devices.answer(r.user, r.path(0), r.path(1), panel -> {
            PanelStatus status = new PanelStatus();
            status.AcFail = panel.acFail;
            status.BattFail = panel.batteryLow;
            status.NONE = !panel.acFail && !panel.batteryLow;
            return json(status);
        });
    }
}
