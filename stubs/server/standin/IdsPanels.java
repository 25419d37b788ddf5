package standin;

import java.util.ArrayList;
import java.util.List;

import static standin.StandInServer.error;
import static standin.StandInServer.json;
import static standin.StandInServer.ok;

/**
 * The stand-in's answers to the IDS 805 and X series calls (devices/ids/*) and the IDS FKB shapes
 * of the AlarmSystem calls, from each panel's state.
 */
public class IdsPanels {

    /** A zone as IdsZoneModel reads it. */
    private static class Zone {
        boolean IsActive;
        boolean Bypassed;

        Zone(Panel.Zone zone) {
            IsActive = zone.active;
            Bypassed = zone.bypassed;
        }
    }

    /** A zone as IdsFkbZoneModel reads it. */
    private static class FkbZone extends Zone {
        boolean Alarmed;

        FkbZone(Panel.Zone zone) {
            super(zone);
            Alarmed = zone.alarmed;
        }
    }

    /** IdsPanelStatusResponseObject: every partition (the app reads partition p at p - 1) and the panel's troubles. */
    private static class PanelStatus {
        final List<PartitionStatus> Partitions = new ArrayList<>();
        boolean PanelTamper;
        boolean BattFail;
        boolean ExternalTamper;
        boolean KeypadFail;
        boolean AcFail;
        boolean SirenTamper;
    }

    private static class PartitionStatus {
        boolean IsFullArmed;
        boolean IsAlarmed;
        boolean IsStayArmed;
        int Id;
    }

    /** Ids805FkbPartitionStatusResponseObject, and with AcFail IdsXFkbPartitionStatusResponseObject. */
    private static class FkbPartitionStatus {
        boolean AwayArmed;
        boolean Alarmed;
        boolean StayArmed1;
        boolean Tamper;
        boolean ExitDelay;
        /** X FKB only: null (left out) for the 805 FKB. */
        Boolean AcFail;
    }

    private final StandInServer server;

    IdsPanels(StandInServer server) {
        this.server = server;
        server.route("GET api/devices/ids/zonestatus/{}/{}/{}", this::zoneStatus);
        server.route("GET api/devices/ids/panelstatus/{}/{}/{}", this::panelStatus);
        server.route("GET api/devices/ids/bypasszone/{}/{}/{}/{}", this::bypass);
        server.route("GET api/devices/ids/awayarm/{}/{}/{}", r -> arm(r, Panel.AWAY));
        server.route("GET api/devices/ids/stayarm/{}/{}/{}", r -> arm(r, Panel.STAY));
        server.route("GET api/devices/ids/disarm/{}/{}/{}", r -> arm(r, Panel.DISARMED));
        server.alarmSystem.register(404, new Fkb(false));
        server.alarmSystem.register(405, new Fkb(true));
        server.alarmSystem.register(406, new Fkb(true));
    }

    /** devices/ids/ZoneStatus/{id}/{code}/{type}: every zone of the panel. */
    private StandInServer.Reply zoneStatus(StandInServer.Request r) {
        return server.devices.answer(r.user, r.path(0), r.path(1), panel -> {
            List<Zone> zones = new ArrayList<>();
            for (Panel.Zone zone : panel.zones) {
                zones.add(new Zone(zone));
            }
            return json(zones);
        });
    }

    /**
     * devices/ids/PanelStatus/{id}/{code}/{type}: the type named (the X screens always name 402)
     * changes nothing, the panel answers as what it is.
     */
    private StandInServer.Reply panelStatus(StandInServer.Request r) {
        return server.devices.answer(r.user, r.path(0), r.path(1), panel -> {
            if (panel.typeId != Integer.parseInt(r.path(2))) {
                return error(400, "The device type does not match the device.");
            }
            PanelStatus status = new PanelStatus();
            for (int i = 0; i < panel.partitions.size(); i++) {
                Panel.Partition partition = panel.partitions.get(i);
                PartitionStatus p = new PartitionStatus();
                p.Id = i + 1;
                p.IsFullArmed = partition.mode.equals(Panel.AWAY);
                p.IsStayArmed = partition.mode.equals(Panel.STAY);
                p.IsAlarmed = partition.alarm;
                status.Partitions.add(p);
                status.PanelTamper |= partition.tamper;
            }
            status.BattFail = panel.batteryLow;
            status.AcFail = panel.acFail;
            status.KeypadFail = panel.keypadFail;
            status.ExternalTamper = panel.externalTamper;
            status.SirenTamper = panel.sirenTamper;
            return json(status);
        });
    }

    /** devices/ids/BypassZone/{id}/{zone}/{new state}/{code}. */
    private StandInServer.Reply bypass(StandInServer.Request r) {
        return server.devices.answer(r.user, r.path(0), r.path(3), panel -> {
            panel.zone(Integer.parseInt(r.path(1))).bypassed = Boolean.parseBoolean(r.path(2));
            return ok("Done.");
        });
    }

    /** devices/ids/{AwayArm|StayArm|DisArm}/{id}/{partition}/{code}. */
    private StandInServer.Reply arm(StandInServer.Request r, String mode) {
        return server.devices.answer(r.user, r.path(0), r.path(2), panel -> {
            panel.partition(Integer.parseInt(r.path(1))).arm(mode);
            return ok("Done.");
        });
    }

    /** The FKB panels' AlarmSystem status shapes; the X FKB (405, 406) also tell of AC. */
    private static class Fkb implements AlarmSystem.Family {
        private final boolean reportsAc;

        Fkb(boolean reportsAc) {
            this.reportsAc = reportsAc;
        }

        @Override
        public Object zoneStatus(Panel panel) {
            List<FkbZone> zones = new ArrayList<>();
            for (Panel.Zone zone : panel.zones) {
                zones.add(new FkbZone(zone));
            }
            return zones;
        }

        @Override
        public Object partitionStatus(Panel panel, int number) {
            Panel.Partition partition = panel.partition(number);
            FkbPartitionStatus status = new FkbPartitionStatus();
            status.AwayArmed = partition.mode.equals(Panel.AWAY);
            status.StayArmed1 = partition.mode.equals(Panel.STAY);
            status.Alarmed = partition.alarm;
            status.Tamper = partition.tamper;
            status.ExitDelay = partition.readExitDelay();
            status.AcFail = reportsAc ? panel.acFail : null;
            return status;
        }
    }
}
