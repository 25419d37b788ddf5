package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One alarm panel (or communicator) the stand-in service knows: what the installer set up (serial,
 * verification code, type, panel code, partitions, zones, outputs) and its state as the panel would
 * report it. Each family's calls read and change this state in their own shapes.
 */
public class Panel {

    public static final String DISARMED = "Disarmed";
    public static final String AWAY = "Away";
    public static final String STAY = "Stay";
    public static final String STAY2 = "Stay2";
    public static final String STAY3 = "Stay3";
    public static final String SLEEP = "Sleep";

    /** Reads of the status that still show the exit delay after an arm. */
    public static int exitDelayReads = 2;

    public static class Partition {
        public String mode = DISARMED;
        public boolean alarm;
        /** What sounds while alarm is set: "Burglar", "Panic", "Fire", "Medical", "Silent" or "Duress". */
        public String alarmKind = "Burglar";
        public boolean alarmsInMemory;
        public boolean resetRequired;
        public boolean failedToArm;
        public boolean tamper;
        public boolean entryDelay;
        public int exitDelay;

        public void arm(String newMode) {
            mode = newMode;
            exitDelay = newMode.equals(DISARMED) ? 0 : exitDelayReads;
            if (newMode.equals(DISARMED)) {
                alarm = false;
                entryDelay = false;
            }
        }

        /** True while the exit delay runs; each read of the status brings its end nearer. */
        public boolean readExitDelay() {
            if (exitDelay > 0) {
                exitDelay--;
                return true;
            }
            return false;
        }

        public boolean armed() {
            return !mode.equals(DISARMED);
        }
    }

    public static class Zone {
        public int partition = 1;
        public boolean active;
        public boolean bypassed;
        public boolean alarmed;
        public boolean lowBattery;
        public boolean supervisionFault;
        public boolean tamper;
    }

    /** The names the users gave (deviceConfigObject). */
    public static class Names {
        public String DeviceName;
        public Map<Integer, String> ZoneNames = new HashMap<>();
        public Map<Integer, String> InputNames = new HashMap<>();
        public Map<Integer, String> OutputNames = new HashMap<>();
        public Map<Integer, String> PartitionNames = new HashMap<>();
        public Map<String, String> ButtonNames = new HashMap<>();
    }

    public long id;
    public String serial;
    public String verificationCode;
    public int typeId;
    public String typeName;
    public String panelCode;
    public boolean hasPanic;
    /** A panel whose users are sent to another app of the maker's when they link it. */
    public boolean movedToOtherApp;
    /** The id of the installer's logo in the storage service, or null. */
    public String companyLogo;

    public boolean acFail;
    public boolean batteryLow;
    public boolean panicActive;
    /** Panel troubles the IDS panel status tells of besides a partition's tamper. */
    public boolean keypadFail;
    public boolean externalTamper;
    public boolean sirenTamper;
    public double voltage = 13.6;
    public final List<Partition> partitions = new ArrayList<>();
    public final List<Zone> zones = new ArrayList<>();
    public boolean[] outputs;
    public boolean[] outputEnabled;
    public final boolean[] relays = new boolean[2];
    public final boolean[] inputsHigh = new boolean[7];
    public final Names names = new Names();

    /** Partition 1, 2, ... */
    public Partition partition(int number) {
        return partitions.get(number - 1);
    }

    /** Zone 1, 2, ... */
    public Zone zone(int number) {
        return zones.get(number - 1);
    }

    /** A code-less type (a communicator, Risco) takes any code. */
    public boolean codeOk(String code) {
        return panelCode == null || panelCode.isEmpty() || panelCode.equals(code);
    }
}
