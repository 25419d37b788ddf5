package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import static standin.StandInServer.error;
import static standin.StandInServer.ok;

/**
 * The panels the stand-in service knows (from its data file), who may use them, and the calls around
 * them: the device list, device types, linking and unlinking, renames, users, connections, panel
 * code export, push registration, ping and the app version. Also the control entry through which a
 * run or a test does what only a real panel or its installer does.
 */
public class Devices {

    /** An account's access to a panel: role 1 is the owner, 2 an additional user. */
    public static class Link {
        public final Accounts.Account account;
        public final Panel panel;
        public final int role;

        Link(Accounts.Account account, Panel panel, int role) {
            this.account = account;
            this.panel = panel;
            this.role = role;
        }
    }

    private static final String[] BUTTONS = {"Arm", "Disarm", "StayArm1", "StayArm2", "StayArm3"};

    private final StandInServer server;
    /** The newest app version the service offers. */
    public String appVersion;
    private final Map<Integer, String> deviceTypes = new LinkedHashMap<>();
    private final List<Panel> panels = new ArrayList<>();
    private final Map<Integer, JsonObject> templates = new HashMap<>();
    private final List<Link> links = new ArrayList<>();
    /** The picture the storage service shows for every logo id (logo.png beside the data file). */
    private final byte[] logo;
    /** Push tokens by phone id, and the panel codes users chose to export. */
    public final Map<String, String> pushTokens = new HashMap<>();
    public final Map<Long, String> exportedCodes = new HashMap<>();

    Devices(StandInServer server, Path dataFile) throws IOException {
        this.server = server;
        logo = Files.readAllBytes(dataFile.resolveSibling("logo.png"));
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).getAsJsonObject();
        appVersion = data.get("appVersion").getAsString();
        for (Map.Entry<String, JsonElement> type : data.getAsJsonObject("deviceTypes").entrySet()) {
            deviceTypes.put(Integer.parseInt(type.getKey()), type.getValue().getAsString());
        }
        for (JsonElement panel : data.getAsJsonArray("panels")) {
            JsonObject p = panel.getAsJsonObject();
            templates.putIfAbsent(p.get("typeId").getAsInt(), p);
            add(p, p.get("serial").getAsString());
        }

        server.route("GET api/mydevicesconfig/{}", this::myDevices);
        server.route("GET api/maintenance/appversion/{}", r -> new StandInServer.Reply(200, StandInServer.GSON.toJson(appVersion)));
        server.route("GET api/maintenance/ping", r -> ok("pong"));
        server.route("POST api/push/register", this::pushRegister);
        server.route("GET api/mydevices/getdevicetypes/{}", this::deviceTypes);
        server.route("POST api/mydevices/linkdevicetomyaccount", this::link);
        server.route("POST api/mydevices/unlinkdevicefrommyaccount", this::unlink);
        server.route("POST api/mydevices/config/rename/{}", this::rename);
        server.route("GET api/mydevices/users/list/{}", this::users);
        server.route("POST api/mydevices/users/add", this::addUser);
        server.route("POST api/mydevices/users/delete", this::deleteUser);
        server.route("POST api/mydevices/users/transfer/export", this::exportCode);
        server.route("POST api/deviceconnection/open", this::open);
        server.route("GET api/deviceconnection/close/{}", r -> ok("Disconnected."));
        server.route("GET api/company/getcompanylogoidfordevice/{}", this::companyLogo);
        server.route("GET api/storage/view/{}", this::logoPicture);
        server.route("POST standin/panel/{}", this::control);
    }

    /** Installs another panel of a type the data file holds, with a serial of its own. */
    public synchronized Panel addPanel(int typeId) {
        return add(templates.get(typeId), String.valueOf(20000000000L + panels.size()));
    }

    private Panel add(JsonObject p, String serial) {
        Panel panel = new Panel();
        panel.id = panels.size() + 1;
        panel.serial = serial;
        panel.verificationCode = p.get("verificationCode").getAsString();
        panel.typeId = p.get("typeId").getAsInt();
        panel.typeName = deviceTypes.get(panel.typeId);
        panel.panelCode = p.get("panelCode").getAsString();
        panel.hasPanic = p.has("hasPanic") && p.get("hasPanic").getAsBoolean();
        panel.movedToOtherApp = p.has("movedToOtherApp") && p.get("movedToOtherApp").getAsBoolean();
        panel.companyLogo = p.has("companyLogo") ? p.get("companyLogo").getAsString() : null;
        for (int i = 0; i < p.get("partitions").getAsInt(); i++) {
            panel.partitions.add(new Panel.Partition());
        }
        for (int i = 0; i < p.get("zones").getAsInt(); i++) {
            panel.zones.add(new Panel.Zone());
        }
        panel.outputs = new boolean[p.get("outputs").getAsInt()];
        panel.outputEnabled = new boolean[panel.outputs.length];
        Arrays.fill(panel.outputEnabled, true);
        panels.add(panel);
        return panel;
    }

    public synchronized Panel panel(long id) {
        return id > 0 && id <= panels.size() ? panels.get((int) id - 1) : null;
    }

    public synchronized Panel panelBySerial(String serial) {
        for (Panel panel : panels) {
            if (panel.serial.equals(serial)) {
                return panel;
            }
        }
        return null;
    }

    /** Gives an account access to a panel, as an installer does through the portal. */
    public synchronized void link(String email, Panel panel, int role) {
        links.add(new Link(server.accounts.account(email), panel, role));
    }

    /** The panel a user may use, or null. */
    public synchronized Panel usersPanel(Accounts.Account account, String deviceId) {
        for (Link link : links) {
            if (link.account == account && String.valueOf(link.panel.id).equals(deviceId)) {
                return link.panel;
            }
        }
        return null;
    }

    private synchronized StandInServer.Reply myDevices(StandInServer.Request r) {
        JsonArray list = new JsonArray();
        for (Link link : links) {
            if (link.account != r.user) {
                continue;
            }
            Panel panel = link.panel;
            JsonObject device = new JsonObject();
            device.addProperty("deviceId", panel.id);
            device.addProperty("deviceConfigObject", StandInServer.GSON.toJson(panel.names));
            device.addProperty("serialNo", panel.serial);
            device.addProperty("deviceTypeName", panel.typeName);
            device.addProperty("deviceTypeId", panel.typeId);
            device.addProperty("enabled", true);
            device.addProperty("MaxNumberOfPartitions", panel.partitions.size());
            JsonArray access = new JsonArray();
            JsonObject all = new JsonObject();
            all.addProperty("Partition", -1);
            all.addProperty("Role", link.role);
            access.add(all);
            device.add("PartitionAccess", access);
            list.add(device);
        }
        return new StandInServer.Reply(200, list.toString());
    }

    private synchronized StandInServer.Reply pushRegister(StandInServer.Request r) {
        pushTokens.put(r.param("DeviceId"), r.param("Token"));
        return ok("Registered.");
    }

    private synchronized StandInServer.Reply deviceTypes(StandInServer.Request r) {
        JsonArray list = new JsonArray();
        for (Map.Entry<Integer, String> type : deviceTypes.entrySet()) {
            JsonObject pair = new JsonObject();
            pair.addProperty("Key", type.getKey());
            pair.addProperty("Value", type.getValue());
            list.add(pair);
        }
        return new StandInServer.Reply(200, list.toString());
    }

    private synchronized StandInServer.Reply link(StandInServer.Request r) {
        Panel panel = panelBySerial(r.param("SerialNumber"));
        if (panel == null || !panel.verificationCode.equals(r.param("VerificationCode"))) {
            return linkError("The serial number or the verification code is not valid.", false);
        }
        if (!String.valueOf(panel.typeId).equals(r.param("DeviceTypeId"))) {
            return linkError("This device is not a " + deviceTypes.get(Integer.valueOf(r.param("DeviceTypeId"))) + ".", false);
        }
        if (panel.movedToOtherApp) {
            return linkError("This device is used with another app.", true);
        }
        if (usersPanel(r.user, String.valueOf(panel.id)) != null) {
            return linkError("This device is already linked to your account.", false);
        }
        boolean hasOwner = false;
        for (Link link : links) {
            hasOwner |= link.panel == panel && link.role == 1;
        }
        links.add(new Link(r.user, panel, hasOwner ? 2 : 1));
        return ok("The device was linked to your account.");
    }

    private static StandInServer.Reply linkError(String message, boolean showPlayStore) {
        JsonObject body = new JsonObject();
        body.addProperty("Succeeded", false);
        body.addProperty("Message", message);
        body.addProperty("ShowPlayStore", showPlayStore);
        return new StandInServer.Reply(400, body.toString());
    }

    /** The logo id of the user's panel as a JSON string, or null. */
    private synchronized StandInServer.Reply companyLogo(StandInServer.Request r) {
        Panel panel = usersPanel(r.user, r.path(0));
        if (panel == null) {
            return error(400, "This device is not linked to your account.");
        }
        return new StandInServer.Reply(200, StandInServer.GSON.toJson(panel.companyLogo));
    }

    /** The storage service's picture of a logo id that a panel has. */
    private synchronized StandInServer.Reply logoPicture(StandInServer.Request r) {
        for (Panel panel : panels) {
            if (r.path(0).equals(panel.companyLogo)) {
                return new StandInServer.Reply(200, logo, "image/png");
            }
        }
        return error(404, "No such picture.");
    }

    private synchronized StandInServer.Reply unlink(StandInServer.Request r) {
        Panel panel = usersPanel(r.user, r.param("DeviceId"));
        if (panel == null) {
            return error(400, "This device is not linked to your account.");
        }
        links.removeIf(link -> link.account == r.user && link.panel == panel);
        return ok("The device was unlinked from your account.");
    }

    private synchronized StandInServer.Reply rename(StandInServer.Request r) {
        Panel panel = usersPanel(r.user, r.param("DeviceId"));
        if (panel == null) {
            return error(400, "This device is not linked to your account.");
        }
        String name = r.param("Name");
        switch (r.path(0).toLowerCase()) {
            case "device":
                panel.names.DeviceName = name;
                break;
            case "partition":
                panel.names.PartitionNames.put(Integer.valueOf(r.param("PartitionNumber")), name);
                break;
            case "zone":
                panel.names.ZoneNames.put(Integer.valueOf(r.param("ZoneNumber")), name);
                break;
            case "button":
                panel.names.ButtonNames.put(BUTTONS[Integer.parseInt(r.param("ButtonType"))], name);
                break;
            case "output":
                panel.names.OutputNames.put(Integer.valueOf(r.param("OutputNumber")), name);
                break;
            case "input":
                panel.names.InputNames.put(Integer.valueOf(r.param("InputNumber")), name);
                break;
            default:
                return error(404, "Nothing to rename.");
        }
        return ok("Renamed.");
    }

    private synchronized StandInServer.Reply users(StandInServer.Request r) {
        Panel panel = usersPanel(r.user, r.path(0));
        if (panel == null) {
            return error(400, "This device is not linked to your account.");
        }
        JsonArray list = new JsonArray();
        for (Link link : links) {
            if (link.panel == panel) {
                JsonObject user = new JsonObject();
                user.addProperty("DeviceId", panel.id);
                user.addProperty("UserId", link.account.id);
                user.addProperty("Role", link.role);
                user.addProperty("Email", link.account.email);
                JsonArray partitions = new JsonArray();
                partitions.add(-1);
                user.add("Partitions", partitions);
                list.add(user);
            }
        }
        return new StandInServer.Reply(200, list.toString());
    }

    private synchronized StandInServer.Reply addUser(StandInServer.Request r) {
        Panel panel = usersPanel(r.user, r.param("DeviceId"));
        if (panel == null) {
            return error(400, "This device is not linked to your account.");
        }
        Accounts.Account account = server.accounts.account(r.param("EmailAdd"));
        if (account == null) {
            return error(400, "No account was found for " + r.param("EmailAdd") + ".");
        }
        if (usersPanel(account, r.param("DeviceId")) != null) {
            return error(400, r.param("EmailAdd") + " already has access to this device.");
        }
        links.add(new Link(account, panel, 2));
        return ok(r.param("EmailAdd") + " now has access to this device.");
    }

    private synchronized StandInServer.Reply deleteUser(StandInServer.Request r) {
        Panel panel = usersPanel(r.user, r.param("DeviceId"));
        Accounts.Account account = server.accounts.account(r.param("EmailDelete"));
        if (panel == null || account == null || !links.removeIf(link -> link.account == account && link.panel == panel)) {
            return error(400, "This user has no access to the device.");
        }
        return ok(r.param("EmailDelete") + " no longer has access to this device.");
    }

    private synchronized StandInServer.Reply exportCode(StandInServer.Request r) {
        if (usersPanel(r.user, r.param("DeviceId")) == null) {
            return error(400, "This device is not linked to your account.");
        }
        exportedCodes.put(Long.valueOf(r.param("DeviceId")), r.param("PanelCode"));
        return ok("Exported.");
    }

    private synchronized StandInServer.Reply open(StandInServer.Request r) {
        Panel panel = usersPanel(r.user, r.param("deviceId"));
        if (panel == null) {
            return error(400, "This device is not linked to your account.");
        }
        if (!panel.codeOk(r.param("panelCode"))) {
            return wrongCode();
        }
        JsonObject body = new JsonObject();
        body.addProperty("Succeeded", true);
        body.addProperty("Message", "Connected.");
        body.addProperty("HasPanic", panel.hasPanic);
        return new StandInServer.Reply(200, body.toString());
    }

    /**
     * Answers a panel call for the user's panel, holding the panel while it does, unless the call
     * must be refused (see refuse).
     */
    public StandInServer.Reply answer(Accounts.Account user, String deviceId, String panelCode,
                                      Function<Panel, StandInServer.Reply> answer) {
        Panel panel = usersPanel(user, deviceId);
        StandInServer.Reply refused = refuse(panel, panelCode);
        if (refused != null) {
            return refused;
        }
        synchronized (panel) {
            return answer.apply(panel);
        }
    }

    /**
     * Why a panel call must be refused: the panel is not the user's (null) or the code is wrong;
     * null when the call may go ahead.
     */
    public static StandInServer.Reply refuse(Panel panel, String panelCode) {
        if (panel == null) {
            return error(400, "This device is not linked to your account.");
        }
        return panel.codeOk(panelCode) ? null : wrongCode();
    }

    /** The answer to a wrong panel code, which the app asks again for (custom error 41). */
    public static StandInServer.Reply wrongCode() {
        JsonObject body = new JsonObject();
        body.addProperty("Message", "The panel code is not correct.");
        body.addProperty("CustomErrorCode", 41);
        return new StandInServer.Reply(400, body.toString());
    }

    /**
     * Control entry (outside the app's API): what only a real panel causes. Parameters:
     * zone=N with any of active, bypassed, alarmed, lowBattery, supervisionFault, tamper;
     * partition=N with any of alarm, resetRequired, failedToArm, tamper, entryDelay, alarmsInMemory;
     * or acFail, batteryLow, panicActive, keypadFail, externalTamper, sirenTamper, input=N&high=, voltage.
     */
    private synchronized StandInServer.Reply control(StandInServer.Request r) {
        Panel panel = panelBySerial(r.path(0));
        if (panel == null) {
            return error(404, "No such panel.");
        }
        Map<String, String> p = r.params;
        if (p.containsKey("zone")) {
            Panel.Zone zone = panel.zone(Integer.parseInt(p.get("zone")));
            zone.active = flag(p, "active", zone.active);
            zone.bypassed = flag(p, "bypassed", zone.bypassed);
            zone.alarmed = flag(p, "alarmed", zone.alarmed);
            zone.lowBattery = flag(p, "lowBattery", zone.lowBattery);
            zone.supervisionFault = flag(p, "supervisionFault", zone.supervisionFault);
            zone.tamper = flag(p, "tamper", zone.tamper);
        } else if (p.containsKey("partition")) {
            Panel.Partition partition = panel.partition(Integer.parseInt(p.get("partition")));
            partition.alarm = flag(p, "alarm", partition.alarm);
            partition.resetRequired = flag(p, "resetRequired", partition.resetRequired);
            partition.failedToArm = flag(p, "failedToArm", partition.failedToArm);
            partition.tamper = flag(p, "tamper", partition.tamper);
            partition.entryDelay = flag(p, "entryDelay", partition.entryDelay);
            partition.alarmsInMemory = flag(p, "alarmsInMemory", partition.alarmsInMemory);
        } else if (p.containsKey("input")) {
            panel.inputsHigh[Integer.parseInt(p.get("input")) - 1] = flag(p, "high", false);
        } else {
            panel.acFail = flag(p, "acFail", panel.acFail);
            panel.batteryLow = flag(p, "batteryLow", panel.batteryLow);
            panel.panicActive = flag(p, "panicActive", panel.panicActive);
            panel.keypadFail = flag(p, "keypadFail", panel.keypadFail);
            panel.externalTamper = flag(p, "externalTamper", panel.externalTamper);
            panel.sirenTamper = flag(p, "sirenTamper", panel.sirenTamper);
            panel.voltage = p.containsKey("voltage") ? Double.parseDouble(p.get("voltage")) : panel.voltage;
        }
        return ok("Done.");
    }

    private static boolean flag(Map<String, String> params, String name, boolean current) {
        return params.containsKey(name) ? Boolean.parseBoolean(params.get(name)) : current;
    }
}
