package standin;

/**
 * The stand-in's answers to the Risco LightSYS and ProSYS shapes of the AlarmSystem calls, from each panel's state.
 */
public class RiscoPanels {

    RiscoPanels(StandInServer server) {
    }
}
