package standin;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import static standin.StandInServer.error;
import static standin.StandInServer.ok;

/**
 * The stand-in's push calls besides registration: acknowledgements of delivered pushes, and each
 * phone's notification settings for a device (the five groups, all on until a phone changes them).
 */
public class Notifications {

    private static final String[] GROUPS = {"G1_Emergency", "G2_Other", "G3_PowerMonitoring", "G4_DeviceState", "G5_HealthCheck"};

    private final StandInServer server;
    /** Push id to whether the phone said its notifications are shown. */
    public final Map<String, String> acks = new HashMap<>();
    private final Map<String, boolean[]> settings = new HashMap<>();

    Notifications(StandInServer server) {
        this.server = server;
        server.route("POST api/push/ack", this::ack);
        server.route("GET api/push/getdevicesettings", this::get);
        server.route("POST api/push/setdevicesettings", this::set);
    }

    private synchronized StandInServer.Reply ack(StandInServer.Request r) {
        acks.put(r.param("NId"), r.param("NEnabled"));
        return ok("Acknowledged.");
    }

    private synchronized StandInServer.Reply get(StandInServer.Request r) {
        if (server.devices.usersPanel(r.user, r.param("FSKDeviceId")) == null) {
            return error(400, "This device is not linked to your account.");
        }
        boolean[] groups = groups(r);
        JsonObject body = new JsonObject();
        for (int i = 0; i < GROUPS.length; i++) {
            body.addProperty(GROUPS[i], groups[i]);
        }
        return new StandInServer.Reply(200, body.toString());
    }

    private synchronized StandInServer.Reply set(StandInServer.Request r) {
        if (server.devices.usersPanel(r.user, r.param("FSKDeviceId")) == null) {
            return error(400, "This device is not linked to your account.");
        }
        boolean[] groups = groups(r);
        for (int i = 0; i < GROUPS.length; i++) {
            groups[i] = Boolean.parseBoolean(r.param(GROUPS[i]));
        }
        return ok("Saved.");
    }

    private boolean[] groups(StandInServer.Request r) {
        return groups(r.param("MobileDeviceId"), Long.parseLong(r.param("FSKDeviceId")));
    }

    /** One phone's groups for one device. */
    public synchronized boolean[] groups(String phone, long deviceId) {
        return settings.computeIfAbsent(phone + "/" + deviceId, key -> new boolean[] {true, true, true, true, true});
    }
}
