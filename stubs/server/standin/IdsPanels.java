package standin;

/**
 * The stand-in's answers to the IDS 805 and X series calls (devices/ids/*) and the IDS FKB shapes of the AlarmSystem calls, from each panel's state.
 */
public class IdsPanels {

    IdsPanels(StandInServer server) {
    }
}
