package standin;

import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in's answers to the Risco LightSYS and ProSYS shapes of the AlarmSystem calls, from each panel's state.
 */
public class RiscoPanels {

    /** RiscoLightZoneModel. */
    static class ZoneStatus {
        boolean IsActive, Bypassed, Alarmed, BattLow;
    }

    /** RiscoLightPartitionStatusResponseObject. */
    static class PartitionStatus {
        boolean AwayArmed, StayArmed1, Alarmed, NotReadyStatus, ResetRequired, PanicAlarmed, FireAlarmed,
                MedicalAlarmed, SilentAlarmed;
    }

    /** RiscoLightPanelStatus. */
    static class PanelStatus {
        boolean BattFail, AcFail;
    }

    RiscoPanels(StandInServer server) {
        AlarmSystem.Family risco = new AlarmSystem.Family() {
            @Override
            public Object zoneStatus(Panel panel) {
                List<ZoneStatus> zones = new ArrayList<>();
                for (Panel.Zone zone : panel.zones) {
                    ZoneStatus z = new ZoneStatus();
                    z.IsActive = zone.active;
                    z.Bypassed = zone.bypassed;
                    z.Alarmed = zone.alarmed;
                    z.BattLow = zone.lowBattery;
                    zones.add(z);
                }
                return zones;
            }

            @Override
            public Object partitionStatus(Panel panel, int number) {
                Panel.Partition partition = panel.partition(number);
                PartitionStatus p = new PartitionStatus();
                p.AwayArmed = partition.mode.equals(Panel.AWAY);
                p.StayArmed1 = partition.mode.equals(Panel.STAY);
                p.Alarmed = partition.alarm;
                p.NotReadyStatus = !ParadoxPanels.ready(panel, number);
                p.ResetRequired = partition.resetRequired;
                p.PanicAlarmed = partition.alarm && partition.alarmKind.equals("Panic");
                p.FireAlarmed = partition.alarm && partition.alarmKind.equals("Fire");
                p.MedicalAlarmed = partition.alarm && partition.alarmKind.equals("Medical");
                p.SilentAlarmed = partition.alarm && partition.alarmKind.equals("Silent");
                return p;
            }

            @Override
            public Object panelStatus(Panel panel) {
                PanelStatus status = new PanelStatus();
                status.BattFail = panel.batteryLow;
                status.AcFail = panel.acFail;
                return status;
            }
        };
        server.alarmSystem.register(501, risco);
        server.alarmSystem.register(502, risco);
    }
}
