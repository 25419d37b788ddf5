package standin;

/**
 * The stand-in's answers to the Texecom calls (devices/texecom/*), from each panel's state.
 */
public class TexecomPanels {

    TexecomPanels(StandInServer server) {
    }
}
