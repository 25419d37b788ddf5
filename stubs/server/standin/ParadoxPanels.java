package standin;

/**
 * The stand-in's answers to the Paradox MG5050 calls (devices/paradox/*), from each panel's state.
 */
public class ParadoxPanels {

    ParadoxPanels(StandInServer server) {
    }
}
