package standin;

/**
 * The stand-in's answers to the DSC Neo and DSC PowerSeries calls (devices/dsc/*, devices/dscpow/*, AlarmSystem/ZonePartitionStatus), from each panel's state.
 */
public class DscPanels {

    DscPanels(StandInServer server) {
    }
}
