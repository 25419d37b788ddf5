package standin;

/**
 * The stand-in's answers to the Rhino 68, 816 and 232 calls (Rhino68/*, Rhino816/*, Rhino232/*) and the Rhino 832 shapes of the AlarmSystem calls, from each panel's state.
 */
public class RhinoPanels {

    RhinoPanels(StandInServer server) {
    }
}
