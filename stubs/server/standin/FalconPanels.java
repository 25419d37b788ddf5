package standin;

/**
 * The stand-in's answers to the TXC relay calls (Txc/*), which the Falcon screen and every panel family's relay cards use, from each panel's state.
 */
public class FalconPanels {

    FalconPanels(StandInServer server) {
    }
}
