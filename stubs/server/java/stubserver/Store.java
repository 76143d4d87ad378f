package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Predicate;

import stubserver.StubServer.Http;
import stubserver.StubServer.Req;

// The data the stub server holds (loaded from seed.json) and the mobileservice2 calls answered from it.
class Store {
    static final ObjectMapper M = new ObjectMapper();
    static final String[] DOCS = {"MobileWorkOrder", "MobileWorkRequest", "MobileQuotation"};
    // The model class the documents of a work doc are filed under (getDocuments, file upload).
    static final String[] DOC_MODELS = {"WorkOrder", "WorkOrderRequest", "WorkOrderRequest"};
    static final Set<String> UPLOAD_ONLY = Set.of("MobileImage", "MobilePositionRecord", "MobileLocalSetting");
    static final Set<String> CLIENT_FIELDS = Set.of("host", "password", "hashPassword", "subscriber", "subscriberAndHost");

    static class Rec {
        String cls, key;
        ObjectNode n;
        long ver;
        boolean deleted;
        Session by; // the session whose upload made version byVer: while ver is that, it holds the record already
        long byVer;
    }

    static class User {
        String subscriber, username, password;
        long resourceId;
    }

    static class Session {
        User user;
        ObjectNode login;
    }

    final ObjectNode seed;
    final Map<String, Rec> recs = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final List<User> users = new ArrayList<>();
    final List<ObjectNode> tickets = new ArrayList<>(), callRequests = new ArrayList<>();
    final Map<Long, StubServer.Img> images = new HashMap<>();
    final List<ObjectNode> documents = new ArrayList<>();
    long clock;

    Store() throws Exception {
        try (InputStream in = Store.class.getResourceAsStream("/stubserver/seed.json")) {
            seed = (ObjectNode) times(M.readTree(in), System.currentTimeMillis());
        }
        for (JsonNode u : seed.path("users")) {
            User x = new User();
            x.subscriber = u.path("subscriber").asText();
            x.username = u.path("username").asText();
            x.password = u.path("password").asText();
            users.add(x);
        }
        seed.path("models").fields().forEachRemaining(e -> {
            for (JsonNode n : e.getValue()) put(e.getKey(), ((ObjectNode) n).deepCopy());
        });
        for (User u : users) u.resourceId = L(userRec(u).n, "resourceId");
        seed.path("images").fields().forEachRemaining(e -> images.put(Long.parseLong(e.getKey()), new StubServer.Img(Base64.getDecoder().decode(e.getValue().asText()))));
    }

    // Seed times are written relative to the start: "now", "now+26h", "now-3d".
    static JsonNode times(JsonNode n, long now) {
        if (n.isTextual() && n.asText().matches("now([+-]\\d+[mhd])?")) {
            String t = n.asText();
            long k = t.length() == 3 ? 0 : Long.parseLong(t.substring(3, t.length() - 1)) * switch (t.charAt(t.length() - 1)) {
                case 'm' -> 60000L;
                case 'h' -> 3600000L;
                default -> 86400000L;
            };
            return M.getNodeFactory().numberNode(now + k);
        }
        if (n instanceof ObjectNode) n.fields().forEachRemaining(e -> e.setValue(times(e.getValue(), now)));
        if (n instanceof ArrayNode) for (int i = 0; i < n.size(); i++) ((ArrayNode) n).set(i, times(n.get(i), now));
        return n;
    }

    // ---------------------------------------------------------------- records

    synchronized long tick() {
        return clock = Math.max(clock + 1, System.currentTimeMillis());
    }

    static String key(String cls, JsonNode n) {
        if (cls.equals("MobileUser")) return S(n, "username").toLowerCase();
        for (String f : new String[]{"id", "dateStamp", "pk", "name", "key"}) {
            String v = S(n, f);
            if (!v.isEmpty() && !v.equals("0")) return v;
        }
        return S(n, "code");
    }

    Rec put(String cls, ObjectNode n) {
        Rec r = new Rec();
        r.cls = cls;
        r.key = key(cls, n);
        r.n = n;
        r.ver = tick();
        n.remove("className");
        recs.put(cls + "|" + r.key, r);
        return r;
    }

    Rec rec(String cls, Object key) {
        Rec r = recs.get(cls + "|" + key);
        return r == null || r.deleted ? null : r;
    }

    ObjectNode get(String cls, long id) {
        Rec r = rec(cls, id);
        return r == null ? null : r.n;
    }

    List<Rec> live(String cls, Predicate<ObjectNode> p) {
        List<Rec> l = new ArrayList<>();
        for (Rec r : recs.values()) if (!r.deleted && r.cls.equals(cls) && p.test(r.n)) l.add(r);
        return l;
    }

    List<ObjectNode> all(String cls, Predicate<ObjectNode> p) {
        List<ObjectNode> l = new ArrayList<>();
        for (Rec r : live(cls, p)) l.add(r.n);
        return l;
    }

    void touch(String cls, ObjectNode n) {
        Rec r = rec(cls, key(cls, n));
        if (r != null) r.ver = tick();
    }

    long newId(String cls) {
        long max = 0;
        for (Rec r : recs.values()) if (r.cls.equals(cls)) max = Math.max(max, L(r.n, "id"));
        return max + 1;
    }

    Rec userRec(User u) {
        return rec("MobileUser", u.username.toLowerCase());
    }

    static int docType(String cls) {
        return Arrays.asList(DOCS).indexOf(cls);
    }

    // What a user receives of a record: the work doc's allocation and a vehicle's availability are
    // worked out for that user, a user record carries the fields its phone sent at login.
    ObjectNode out(Rec r, Session s) {
        ObjectNode c = M.createObjectNode();
        c.put("className", r.cls);
        r.n.fields().forEachRemaining(e -> {
            if (!e.getKey().startsWith("srv")) c.set(e.getKey(), e.getValue().deepCopy());
        });
        c.put("actionFlag", r.deleted ? 1 : 0);
        if (docType(r.cls) >= 0) c.put("allocatedToMe", longs(r.n.path("srvAllocated")).contains(s.user.resourceId));
        if (docType(r.cls) >= 0) {
            ArrayNode files = c.putArray("attachments");
            for (ObjectNode d : documents)
                if (S(d, "modelClass").equalsIgnoreCase(DOC_MODELS[docType(r.cls)]) && S(d, "recordId").equals(r.key)) files.add(S(d, "fileName"));
        }
        if (r.cls.equals("MobileResource") && vehicle(r.n)) c.put("availableVehicle", vehicleFree(L(r.n, "id"), s.user));
        if (r.cls.equals("MobileMessage")) c.put("acknowledged", mine(r.n, s) || longs(r.n.path("srvAckBy")).contains(s.user.resourceId));
        if (r.cls.equals("MobileUser") && s.login != null)
            for (String f : CLIENT_FIELDS) if (s.login.has(f)) c.set(f, s.login.get(f));
        return c;
    }

    boolean vehicleFree(long vehicleId, User me) {
        for (Session s : sessions.values()) {
            Rec u = userRec(s.user);
            if (s.user != me && u != null && L(u.n, "vehicleId") == vehicleId) return false;
        }
        return true;
    }

    // Records every phone gets in the periodic download; non-standard inspection trees and the
    // records only phones send come on demand (getInspectionGroupTree, loadMore) or never.
    boolean bulk(Rec r, Session s, boolean all) {
        if (UPLOAD_ONLY.contains(r.cls)) return false;
        if (r.cls.equals("MobileUser")) return r.key.equals(s.user.username.toLowerCase());
        if (r.cls.equals("MobileMessage")) return mine(r.n, s) || L(r.n, "workDocId") == 0
                || doc((int) L(r.n, "docType"), L(r.n, "workDocId")) != null && longs(doc((int) L(r.n, "docType"), L(r.n, "workDocId")).path("srvAllocated")).contains(s.user.resourceId);
        if (all) return true;
        if (r.cls.equals("MobileInspectionListGroup")) return B(r.n, "standardGroup");
        if (r.cls.equals("MobileInspectionListItem")) {
            ObjectNode g = get("MobileInspectionListGroup", L(r.n, "groupId"));
            return g != null && B(g, "standardGroup");
        }
        return true;
    }

    // ---------------------------------------------------------------- sync messages

    static ObjectNode msg() {
        ObjectNode m = M.createObjectNode();
        m.put("serverErrorFlag", false).put("authFailure", false).put("errorCode", 0).put("totalRecords", 0);
        m.putArray("messages");
        m.put("clearClient", false).put("moreCount", 0).put("checksum", 0).put("lastRecordTimestamp", 0);
        return m;
    }

    // An on-demand answer: the records asked for, without touching the download watermark.
    Object models(Session s, Req q, Collection<Rec> rs) {
        if (rs.isEmpty()) return null;
        ObjectNode m = msg();
        int max = (int) Math.max(1, q.l("maxChunkSize", 450));
        for (Rec r : rs) if (m.withArray("messages").size() < max) m.withArray("messages").add(out(r, s));
        m.put("totalRecords", m.get("messages").size());
        return m;
    }

    Object modelsOf(Session s, Req q, String cls, Predicate<ObjectNode> p) {
        return models(s, q, live(cls, p));
    }

    // The records changed since the watermark, oldest first, one chunk of at most maxChunkSize.
    ObjectNode download(Session s, Req q, boolean all) {
        long wm = q.l("lastRecordTimeStamp", 0);
        if (wm > clock) wm = 0;
        int max = (int) Math.max(1, q.l("maxChunkSize", 450));
        List<Rec> l = new ArrayList<>();
        for (Rec r : recs.values()) if (r.ver > wm && bulk(r, s, all) && (all || r.by != s || r.byVer != r.ver)) l.add(r);
        l.sort(Comparator.comparingLong(r -> r.ver));
        ObjectNode m = msg();
        List<Rec> chunk = l.subList(0, Math.min(max, l.size()));
        for (Rec r : chunk) m.withArray("messages").add(out(r, s));
        m.put("totalRecords", l.size());
        m.put("moreCount", (l.size() - chunk.size() + max - 1) / max);
        if (!chunk.isEmpty()) m.put("lastRecordTimestamp", chunk.get(chunk.size() - 1).ver);
        return m;
    }

    // Applies one uploaded model: actionFlag 1 deletes it, anything else inserts or updates it.
    boolean apply(JsonNode e, Session s) {
        if (!(e instanceof ObjectNode) || S(e, "className").isEmpty()) return false;
        ObjectNode n = ((ObjectNode) e).deepCopy();
        String cls = S(n, "className");
        int flag = n.path("actionFlag").asInt();
        n.remove(List.of("rowid", "children", "className"));
        String key = key(cls, n);
        if (cls.equals("MobileUser") && !key.equals(s.user.username.toLowerCase())) return true;
        Rec r0 = recs.get(cls + "|" + key);
        if (cls.equals("MobileMessage") && r0 != null && !mine(r0.n, s)) {
            // a recipient acknowledges a message for itself only
            if (B(n, "acknowledged") && !longs(r0.n.path("srvAckBy")).contains(s.user.resourceId)) r0.n.withArray("srvAckBy").add(s.user.resourceId);
            return true;
        }
        Rec r = recs.get(cls + "|" + key);
        if (flag == 1) {
            if (r != null) {
                r.deleted = true;
                r.ver = r.byVer = tick();
                r.by = s;
            }
            return true;
        }
        n.put("actionFlag", 0);
        if (r == null || r.deleted) {
            if (docType(cls) >= 0 && B(n, "allocatedToMe")) n.putArray("srvAllocated").add(s.user.resourceId);
            if (r != null) recs.remove(cls + "|" + key);
            r = put(cls, n);
        } else {
            r.n.setAll(n);
            r.ver = tick();
        }
        r.by = s;
        r.byVer = r.ver;
        return true;
    }

    // A message goes to its sender, to everyone when it is about no work doc, else to those the doc is
    // allocated to; it is unacknowledged for each recipient until that one acknowledges it.
    static boolean mine(JsonNode msg, Session s) {
        return S(msg, "sender").equalsIgnoreCase(s.user.username);
    }

    // ---------------------------------------------------------------- login

    // auth: the token the phone still holds; its own session is replaced, another one is a concurrent session.
    Object login(ObjectNode b, String auth) {
        String sub = S(b, "subscriber"), un = S(b, "username");
        ObjectNode m = msg();
        if (subscriber(sub) == null) return fail(m, "Unknown subscriber " + sub, 2);
        User u = users.stream().filter(x -> x.subscriber.equalsIgnoreCase(sub) && x.username.equalsIgnoreCase(un)).findFirst().orElse(null);
        if (u == null || !StubServer.md5(u.password.getBytes(StandardCharsets.UTF_8)).equalsIgnoreCase(S(b, "hashPassword")))
            return fail(m, "Invalid username or password", 1);
        if (!B(b, "killExistingSession") && sessions.entrySet().stream().anyMatch(e -> e.getValue().user == u && !e.getKey().equals(auth)))
            return fail(m, "User " + un + " is already logged in on another device", 3);
        sessions.values().removeIf(o -> o.user == u);
        Session s = new Session();
        s.user = u;
        s.login = b;
        String token = UUID.randomUUID().toString();
        sessions.put(token, s);
        ObjectNode user = out(userRec(u), s);
        b.fields().forEachRemaining(e -> {
            if (!user.has(e.getKey())) user.set(e.getKey(), e.getValue());
        });
        m.put("authToken", token).put("totalRecords", 1);
        m.withArray("messages").add(user);
        return m;
    }

    static ObjectNode fail(ObjectNode m, String why, int code) {
        return m.put("authFailure", true).put("authFailureMessage", why).put("errorCode", code);
    }

    JsonNode subscriber(String name) {
        for (JsonNode x : seed.path("subscribers")) if (x.path("subscriber").asText().equalsIgnoreCase(name)) return x;
        return null;
    }

    // ---------------------------------------------------------------- mobileservice2

    Object call(String m, Req q, Session s) throws Exception {
        User u = s.user;
        switch (m) {
            case "logout":
                sessions.values().remove(s);
                return null;
            case "getAllModelRecords":
                return download(s, q, false);
            case "loadMore":
                return download(s, q, true);
            case "uploadAllModels": {
                ObjectNode r = msg();
                ArrayNode saved = r.putArray("rowIdsSaved");
                for (JsonNode e : q.json().path("entities")) if (apply(e, s)) saved.add(e.path("rowid").asText());
                return r;
            }
            case "uploadModel":
                if (!apply(q.json(), s)) throw new Http(400, "no className");
                return null;
            case "deleteImage": {
                long id = q.l("imageId", 0);
                images.remove(id);
                Rec img = rec("MobileImage", id);
                if (img != null) img.deleted = true;
                List<Rec> changed = new ArrayList<>();
                for (Rec r : recs.values())
                    for (String f : new String[]{"workImageIds", "workSignatureIds", "biometricImageIds"})
                        if (!r.deleted && longs(r.n.path(f)).contains(id)) {
                            ArrayNode a = M.createArrayNode();
                            for (long x : longs(r.n.path(f))) if (x != id) a.add(x);
                            r.n.set(f, a);
                            r.ver = tick();
                            changed.add(r);
                        }
                return models(s, q, changed);
            }
            case "pleaseCallMe":
            case "pleaseCallMeReWorkDoc": {
                String text = Req.dec(q.s("message"));
                ObjectNode c = M.createObjectNode().put("username", u.username).put("time", System.currentTimeMillis())
                        .put("message", text.endsWith("#") ? text.substring(0, text.length() - 1) : text)
                        .put("docType", q.l("docType", -1)).put("docId", q.l("docId", 0));
                callRequests.add(c);
                return null;
            }
            case "getInspectionGroupTree": {
                List<Rec> l = new ArrayList<>();
                tree(q.l("groupId", 0), l, new HashSet<>());
                return models(s, q, l);
            }
            case "getDescendantAssets": {
                long limit = q.l("limit", 0);
                List<Rec> l = new ArrayList<>();
                Deque<Long> todo = new ArrayDeque<>(List.of(q.l("assetId", 0)));
                while (!todo.isEmpty()) {
                    long p = todo.poll();
                    for (Rec r : live("MobileAsset", a -> L(a, "parentAssetId") == p)) {
                        l.add(r);
                        todo.add(L(r.n, "id"));
                    }
                }
                if (limit > 0 && l.size() > limit) l = l.subList(0, (int) limit);
                return models(s, q, l);
            }
            case "searchStoreAssetByCode":
                return modelsOf(s, q, "MobileAsset", a -> inStore(a) && (has(S(a, "code"), q.s("code")) || has(S(a, "serialNo"), q.s("code"))));
            case "getAssetByCode": {
                List<Rec> l = new ArrayList<>();
                for (Rec r : live("MobileAsset", a -> S(a, "code").equalsIgnoreCase(q.s("code"))))
                    for (Rec a = r; a != null && !l.contains(a); a = rec("MobileAsset", L(a.n, "parentAssetId"))) l.add(a);
                return models(s, q, l);
            }
            case "getAllStoreAssets":
                return modelsOf(s, q, "MobileAsset", a -> isStore(a) || inStore(a));
            case "getMaterialsForTypeId":
                return modelsOf(s, q, "MobileMaterial", x -> L(x, "materialTypeId") == q.l("materialTypeId", 0));
            case "findMaterialsByCode":
            case "findMaterialsByDescription": {
                String f = m.endsWith("Code") ? "code" : "description";
                boolean eq = q.s("includeEquipment").equals("true");
                return modelsOf(s, q, "MobileMaterial", x -> has(S(x, f), q.s("searchString")) && (eq || !B(x, "equipment")));
            }
            case "searchMaterialStock":
                return modelsOf(s, q, "MobileMaterialStock", x -> L(x, "materialId") == q.l("materialId", 0));
            case "updateAvailableVehicles":
                return modelsOf(s, q, "MobileResource", Store::vehicle);
            case "managerGroupWorkRequestToWorkOrder": {
                ObjectNode wr = need(doc(1, q.l("workRequestId", 0)), "work request"), wo = need(doc(0, q.l("workOrderId", 0)), "work order");
                wr.put("srvGroupedTo", L(wo, "id"));
                touch(DOCS[1], wr);
                return null;
            }
            // ------------------------------------------------ genericJson
            case "getServerTimeString": {
                long now = System.currentTimeMillis();
                return M.createObjectNode().put("serverTime", now).put("serverTimeString", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z").format(new Date(now)));
            }
            case "newSearchAssets":
                return searchAssets(s, q.s("searchString"), q.s("exactMatch").equals("true"), null, q.s("includeLinkedWorkOrders").equals("true"));
            case "newAdvancedSearchAssets": {
                JsonNode b = q.json();
                Set<Long> custs = new HashSet<>(longs(b.path("customerIds")));
                Set<Long> locs = new HashSet<>(longs(b.path("specialLocationIds")));
                long type = L(b, "assetTypeId");
                String by = S(b, "searchBy");
                return searchAssets(s, S(b, "searchString"), false, a -> (type <= 0 || L(a, "assetTypeId") == type)
                        && (custs.isEmpty() || custs.contains(L(a, "customerId")))
                        && (locs.isEmpty() || locs.contains(L(a, "parentAssetId")))
                        && (by.isEmpty() || has(S(a, by.equalsIgnoreCase("serialNo") ? "serialNo" : by.equalsIgnoreCase("description") ? "description" : "code"), S(b, "searchString")))
                        && near(a, b.path("latitude").asDouble(), b.path("longitude").asDouble(), b.path("radius").asDouble()), true);
            }
            case "getStoreStock":
                return storeStock(q.l("storeId", 0), q.l("materialId", 0));
            case "getEquipmentStock": {
                long type = q.l("assetTypeId", 0), store = q.l("storeId", 0);
                ObjectNode res = M.createObjectNode();
                ArrayNode a = res.putArray("equipmentResults");
                for (ObjectNode x : all("MobileAsset", x -> inStore(x) && (store <= 0 || L(x, "parentAssetId") == store) && (type <= 0 || L(x, "assetTypeId") == type)))
                    a.add(equipment(x));
                return res;
            }
            case "getResource":
                return out(need(rec("MobileResource", q.l("id", 0)), "resource"), s);
            case "setOutageCertainty": {
                ObjectNode wo = need(doc(0, q.l("workOrderId", 0)), "work order");
                wo.put("outageCertaintyId", q.l("certaintyId", 0));
                touch(DOCS[0], wo);
                return M.getNodeFactory().numberNode(L(wo, "id"));
            }
            case "getSwitchingInstructions":
                return wrap("instructions", seedList("switchingInstructions", i -> L(i, "workOrderId") == q.l("workOrderId", 0)));
            case "confirmSelectedSwitchingInstructions": {
                List<Long> ids = longs(firstArray(q.json()));
                int n = 0;
                for (JsonNode i : seed.withArray("switchingInstructions"))
                    if (ids.contains(L(i, "workOrderId")) && !i.hasNonNull("reportTime")) {
                        ((ObjectNode) i).put("confirmed", true).put("confirmedBy", u.username).put("reportTime", System.currentTimeMillis());
                        n++;
                    }
                return result(n > 0, n + " switching instructions confirmed");
            }
            case "getDocuments": {
                List<JsonNode> l = new ArrayList<>();
                for (ObjectNode d : documents)
                    if (S(d, "modelClass").equalsIgnoreCase(q.s("modelClass")) && S(d, "recordId").equals(q.s("id")))
                        l.add(M.createObjectNode().put("id", L(d, "id")).put("label", S(d, "fileName")).put("value", "https://" + q.h("Host") + "/forcelink/rest/documentsmanager/download?id=" + L(d, "id")));
                return wrap("documents", l);
            }
            case "getTimesheets":
                return wrap("timesheets", seedList("timesheets", t -> L(t, "resourceId") == u.resourceId));
            case "getTimesheetEntries":
                return wrap("timesheetEntries", seedList("timesheetEntries", e -> L(e, "timesheetId") == q.l("timesheetId", 0)));
            case "createTimesheetEntry":
            case "updateTimesheetEntry": {
                ObjectNode e = (ObjectNode) q.json();
                JsonNode t = find(seed.withArray("timesheets"), "id", L(e, "timesheetId"));
                if (t == null || L(t, "resourceId") != u.resourceId) throw new Http(400, "not your timesheet");
                if (L(e, "endDate") < L(e, "startDate")) throw new Http(400, "ends before it starts");
                ArrayNode all = seed.withArray("timesheetEntries");
                if (m.startsWith("create")) all.add(e.put("id", nextId(all)));
                else ((ObjectNode) need(find(all, "id", L(e, "id")), "entry")).setAll(e);
                return e;
            }
            case "getPlannedShifts":
            case "getPlannedLeave":
                return wrap("plannedShifts", seedList("plannedShifts", p -> L(p, "resourceId") == u.resourceId && isLeave(p) == m.equals("getPlannedLeave")));
            case "getLeaveBalance":
                return M.getNodeFactory().numberNode(leaveBalance(u, q.l("shiftTypeId", 0)));
            case "submitLeaveRequest": {
                ObjectNode p = (ObjectNode) q.json();
                double days = Math.ceil((L(p, "endDate") - L(p, "startDate")) / 86400000.0);
                long type = L(p, "shiftTypeId");
                ObjectNode st = get("MobileShiftType", type);
                if (st == null || !B(st, "srvLeave")) return result(false, "Not a leave type");
                if (days <= 0) return result(false, "The leave ends before it starts");
                if (days > leaveBalance(u, type)) return result(false, "Leave balance too low");
                seed.withArray("plannedShifts").add(p.put("id", nextId(seed.withArray("plannedShifts"))).put("resourceId", u.resourceId).put("status", "Requested"));
                return result(true, "Leave requested: " + (int) days + " day(s)");
            }
            // ------------------------------------------------ manager
            case "getManagerResources": {
                List<JsonNode> l = new ArrayList<>();
                for (ObjectNode r : all("MobileResource", r -> !vehicle(r))) l.add(res(L(r, "id")));
                return wrap("resources", l);
            }
            case "requestManagerWorkView":
                return workView(q.json());
            case "managerWorkOrderSearch": {
                int t = q.s("searchBy").equals("WorkOrderRequest") ? 1 : 0;
                ObjectNode res = view(0, "");
                for (ObjectNode d : all(DOCS[t], d -> has(S(d, "code"), q.s("code")))) res.withArray("workDocs").add(mdoc(t, d));
                return res;
            }
            case "getManagerWorkDoc": {
                int t = (int) q.l("docTypeId", 0);
                return mdoc(t, need(doc(t, q.l("workDocId", 0)), "work doc"));
            }
            case "assignResourcesToWorkDoc": {
                JsonNode b = q.json();
                int t = b.path("workDocType").asInt();
                ObjectNode d = doc(t, L(b, "workDocId"));
                if (d == null) return M.nullNode();
                ArrayNode a = d.putArray("srvAllocated");
                for (long id : longs(b.path("resourceIds"))) if (get("MobileResource", id) != null) a.add(id);
                touch(DOCS[t], d);
                return mdoc(t, d);
            }
            case "managerAddNote": {
                int t = (int) q.l("docTypeId", 0);
                ObjectNode d = need(doc(t, q.l("workDocId", 0)), "work doc");
                put("MobileWorkDocNote", M.createObjectNode().put("id", tick()).put("workDocId", L(d, "id")).put("docType", t)
                        .put("noteTypeId", q.l("noteTypeId", 0)).put("text", q.s("noteText")).put("createdBy", u.username)
                        .put("createdDate", System.currentTimeMillis()).put("active", true));
                return mdoc(t, d);
            }
            case "managerCreateWorkOrderForWorkRequestPreview": {
                ObjectNode wr = need(doc(1, q.l("workRequestId", 0)), "work request"), res = view(0, "");
                for (ObjectNode wo : all(DOCS[0], wo -> open(wo) && (L(wo, "customerId") > 0 && L(wo, "customerId") == L(wr, "customerId")
                        || !Collections.disjoint(longs(wo.path("assetIds")), longs(wr.path("assetIds"))) || near(wo, wr.path("latitude").asDouble(), wr.path("longitude").asDouble(), 1))))
                    res.withArray("workDocs").add(mdoc(0, wo));
                return res;
            }
            case "managerCreateWorkOrderForWorkRequest": {
                ObjectNode wr = need(doc(1, q.l("workRequestId", 0)), "work request");
                long id = newId(DOCS[0]);
                ObjectNode wo = M.createObjectNode().put("id", id).put("code", "WO" + (1000 + id));
                for (String f : new String[]{"description", "customerId", "customerCode", "latitude", "longitude", "address", "assetIds", "contactName", "contactNumber", "orgUnitId"})
                    if (wr.has(f)) wo.set(f, wr.get(f).deepCopy());
                wo.put("statusId", seed.path("newWorkOrderStatusId").asLong()).put("typeId", seed.path("newWorkOrderTypeId").asLong()).put("createdDate", System.currentTimeMillis())
                        .put("active", true).putArray("srvAllocated");
                wo.put("listText", listText(wo));
                put(DOCS[0], wo);
                wr.put("srvGroupedTo", id);
                touch(DOCS[1], wr);
                return M.getNodeFactory().numberNode(id);
            }
            default:
                throw new Http(404, "unknown method " + m);
        }
    }

    // ---------------------------------------------------------------- helpers of the calls

    void tree(long groupId, List<Rec> l, Set<Long> seen) {
        Rec g = rec("MobileInspectionListGroup", groupId);
        if (g == null || !seen.add(groupId)) return;
        l.add(g);
        for (Rec r : live("MobileInspectionListItem", i -> L(i, "groupId") == groupId)) {
            l.add(r);
            for (String[] ref : new String[][]{{"MobileInspectionInstruction", "instructionId"}, {"MobileCustomField", "customFieldId"}}) {
                Rec x = rec(ref[0], L(r.n, ref[1]));
                if (x != null && !l.contains(x)) l.add(x);
            }
        }
        for (Rec r : live("MobileInspectionListGroup", x -> L(x, "parentGroupId") == groupId)) tree(L(r.n, "id"), l, seen);
    }

    boolean isStore(ObjectNode a) {
        ObjectNode t = get("MobileAssetType", L(a, "assetTypeId"));
        return t != null && B(t, "store");
    }

    boolean inStore(ObjectNode a) {
        ObjectNode p = get("MobileAsset", L(a, "parentAssetId"));
        return p != null && isStore(p);
    }

    ObjectNode doc(int t, long id) {
        return t < 0 || t > 2 ? null : get(DOCS[t], id);
    }

    static boolean vehicle(ObjectNode r) {
        return L(r, "resourceCategoryId") == 111;
    }

    // Open unless its status closes it (a closing system status or rule flag 688).
    boolean open(ObjectNode d) {
        ObjectNode st = get("MobileStatus", L(d, "statusId"));
        return st == null || !List.of(3L, 4L, 8L, 14L, 16L).contains(L(st, "systemStatusId")) && !longs(st.path("ruleFlags")).contains(688L);
    }

    static boolean near(JsonNode n, double lat, double lon, double km) {
        if (km <= 0) return true;
        double la = n.path("latitude").asDouble(), lo = n.path("longitude").asDouble();
        double dLat = Math.toRadians(la - lat), dLon = Math.toRadians(lo - lon);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(la)) * Math.pow(Math.sin(dLon / 2), 2);
        return 12742 * Math.asin(Math.sqrt(h)) <= km;
    }

    // SearchResponse: the assets found and, when asked, the open work docs linked to them.
    ObjectNode searchAssets(Session s, String text, boolean exact, Predicate<ObjectNode> filter, boolean withDocs) {
        ObjectNode res = M.createObjectNode();
        ArrayNode as = res.putArray("results");
        List<Rec> docs = new ArrayList<>();
        for (Rec r : live("MobileAsset", a -> !isStore(a))) {
            boolean hit = filter != null ? filter.test(r.n) : exact ? S(r.n, "code").equalsIgnoreCase(text) || S(r.n, "serialNo").equalsIgnoreCase(text)
                    : has(S(r.n, "code"), text) || has(S(r.n, "description"), text) || has(S(r.n, "serialNo"), text);
            if (!hit) continue;
            as.add(out(r, s));
            if (withDocs)
                for (Rec d : recs.values())
                    if (!d.deleted && docType(d.cls) >= 0 && open(d.n) && !docs.contains(d) && longs(d.n.path("assetIds")).contains(L(r.n, "id"))) docs.add(d);
        }
        for (Rec d : docs) as.add(out(d, s));
        return res;
    }

    // Stock counted from what is held: material stock quantities plus serialised assets in stores.
    ObjectNode storeStock(long storeId, long materialId) {
        ObjectNode res = M.createObjectNode();
        ArrayNode stores = res.putArray("storesResults"), equip = res.putArray("equipmentResults"), counts = res.putArray("viewCountResults");
        Map<Long, Map<Long, Double>> held = new TreeMap<>();
        for (ObjectNode x : all("MobileMaterialStock", x -> true))
            held.computeIfAbsent(L(x, "storeId"), k -> new TreeMap<>()).merge(L(x, "materialId"), x.path("quantity").asDouble(), Double::sum);
        for (ObjectNode a : all("MobileAsset", this::inStore))
            if (L(a, "materialId") > 0) held.computeIfAbsent(L(a, "parentAssetId"), k -> new TreeMap<>()).merge(L(a, "materialId"), 1.0, Double::sum);
        if (storeId <= 0) {
            held.forEach((store, mats) -> {
                double n = materialId > 0 ? mats.getOrDefault(materialId, 0.0) : mats.values().stream().mapToDouble(Double::doubleValue).sum();
                ObjectNode st = get("MobileAsset", store);
                if (n > 0 && st != null) stores.addObject().put("id", store).put("label", S(st, "code")).put("value", S(st, "description") + " (" + fmt(n) + ")");
            });
        } else if (materialId > 0 && all("MobileAsset", a -> L(a, "parentAssetId") == storeId && L(a, "materialId") == materialId).size() > 0) {
            for (ObjectNode a : all("MobileAsset", a -> L(a, "parentAssetId") == storeId && L(a, "materialId") == materialId)) equip.add(equipment(a));
        } else {
            held.getOrDefault(storeId, Map.of()).forEach((mat, n) -> {
                ObjectNode mt = get("MobileMaterial", mat);
                if (mt != null && (materialId <= 0 || mat == materialId))
                    counts.addObject().put("materialId", mat).put("storeId", storeId).put("serialisable", B(mt, "equipment"))
                            .put("materialTypeId", L(mt, "materialTypeId")).put("count", (int) Math.floor(n)).put("description", S(mt, "description"))
                            .put("materialType", S(get("MobileReferenceList", L(mt, "materialTypeId")), "description"));
            });
        }
        return res;
    }

    ObjectNode equipment(ObjectNode a) {
        return M.createObjectNode().put("id", L(a, "id")).put("storeId", L(a, "parentAssetId")).put("code", S(a, "code"))
                .put("description", S(a, "description") + (S(a, "serialNo").isEmpty() ? "" : " (" + S(a, "serialNo") + ")"))
                .put("type", S(get("MobileAssetType", L(a, "assetTypeId")), "description")).put("status", S(get("MobileStatus", L(a, "assetStatusId")), "description"));
    }

    static String fmt(double n) {
        return n == Math.rint(n) ? String.valueOf((long) n) : String.valueOf(n);
    }

    List<JsonNode> seedList(String name, Predicate<JsonNode> p) {
        List<JsonNode> l = new ArrayList<>();
        for (JsonNode e : seed.withArray(name)) if (p.test(e)) l.add(e);
        return l;
    }

    static ObjectNode wrap(String name, List<JsonNode> items) {
        ObjectNode o = M.createObjectNode();
        o.putArray(name).addAll(items);
        return o;
    }

    static <T> T need(T x, String what) {
        if (x == null) throw new Http(404, "no such " + what);
        return x;
    }

    static long nextId(JsonNode list) {
        long id = 0;
        for (JsonNode x : list) id = Math.max(id, L(x, "id"));
        return id + 1;
    }

    boolean isLeave(JsonNode p) {
        ObjectNode st = get("MobileShiftType", L(p, "shiftTypeId"));
        return st != null && B(st, "srvLeave");
    }

    double leaveBalance(User u, long shiftTypeId) {
        ObjectNode st = get("MobileShiftType", shiftTypeId);
        double days = st == null ? 0 : st.path("srvLeaveDays").asDouble();
        for (JsonNode p : seed.withArray("plannedShifts"))
            if (L(p, "resourceId") == u.resourceId && L(p, "shiftTypeId") == shiftTypeId)
                days -= Math.ceil((L(p, "endDate") - L(p, "startDate")) / 86400000.0);
        return days;
    }

    static ObjectNode result(boolean ok, String message) {
        return M.createObjectNode().put("success", ok).put("message", message);
    }

    static JsonNode find(JsonNode list, String f, long id) {
        for (JsonNode x : list) if (L(x, f) == id) return x;
        return null;
    }

    static JsonNode firstArray(JsonNode b) {
        if (b.isArray()) return b;
        for (JsonNode v : b) if (v.isArray()) return v;
        return M.createArrayNode();
    }

    ObjectNode res(long id) {
        ObjectNode r = get("MobileResource", id);
        return M.createObjectNode().put("id", id).put("description", S(r, "description"));
    }

    // The manager's view of a work doc.
    ObjectNode mdoc(int t, ObjectNode d) {
        ObjectNode st = get("MobileStatus", L(d, "statusId")), ty = get("MobileReferenceList", L(d, "typeId")), c = get("MobileCustomer", L(d, "customerId"));
        ObjectNode m = M.createObjectNode().put("id", L(d, "id")).put("docTypeId", t).put("code", S(d, "code"))
                .put("description", S(d, "description") + (c == null ? "" : " - " + S(c, "description"))).put("status", S(st, "description")).put("type", S(ty, "description"))
                .put("listText", listText(d) + " " + S(d, "description"))
                .put("groupedToWorkOrder", L(d, "srvGroupedTo") > 0);
        ArrayNode notes = m.putArray("notes");
        for (ObjectNode n : all("MobileWorkDocNote", n -> L(n, "workDocId") == L(d, "id") && n.path("docType").asInt() == t))
            notes.add(S(get("MobileReferenceList", L(n, "noteTypeId")), "description") + " (" + S(n, "createdBy") + "): " + S(n, "text"));
        ArrayNode al = m.putArray("allocatedResources");
        for (long id : longs(d.path("srvAllocated"))) al.add(res(id));
        return m;
    }

    String listText(ObjectNode d) {
        return S(d, "code") + ":" + S(get("MobileReferenceList", L(d, "typeId")), "code") + ":" + S(get("MobileStatus", L(d, "statusId")), "code");
    }

    static ObjectNode view(long id, String name) {
        ObjectNode v = M.createObjectNode().put("viewId", id).put("viewName", name);
        v.putArray("viewCountResults");
        v.putArray("workDocs");
        return v;
    }

    // A view groups the open work docs of one type by the fields it names, one level per filter.
    ObjectNode workView(JsonNode req) {
        long viewId = L(req, "viewId");
        List<String> filters = new ArrayList<>();
        for (JsonNode f : req.path("groupByFilters")) filters.add(f.asText());
        if (viewId <= 0) {
            ObjectNode res = view(0, "");
            for (JsonNode v : seed.withArray("managerViews"))
                res.withArray("viewCountResults").addObject().put("viewId", L(v, "viewId")).put("description", S(v, "viewName"))
                        .put("count", all(DOCS[v.path("docType").asInt()], this::open).size());
            return res;
        }
        JsonNode v = need(find(seed.withArray("managerViews"), "viewId", viewId), "view");
        int t = v.path("docType").asInt();
        ObjectNode res = view(viewId, S(v, "viewName"));
        List<String> groupBy = new ArrayList<>();
        for (JsonNode g : v.path("groupBy")) groupBy.add(g.asText());
        Map<String, Integer> counts = new TreeMap<>();
        for (ObjectNode d : all(DOCS[t], this::open)) {
            boolean match = true;
            for (int i = 0; i < filters.size() && i < groupBy.size(); i++) match &= groups(t, d, groupBy.get(i)).contains(filters.get(i));
            if (!match) continue;
            if (filters.size() >= groupBy.size()) res.withArray("workDocs").add(mdoc(t, d));
            else for (String g : groups(t, d, groupBy.get(filters.size()))) counts.merge(g, 1, Integer::sum);
        }
        counts.forEach((g, n) -> res.withArray("viewCountResults").addObject().put("viewId", viewId).put("description", g).put("count", n));
        return res;
    }

    List<String> groups(int t, ObjectNode d, String by) {
        switch (by) {
            case "status":
                return List.of(S(get("MobileStatus", L(d, "statusId")), "description"));
            case "type":
                return List.of(S(get("MobileReferenceList", L(d, "typeId")), "description"));
            case "customer":
                return List.of(S(get("MobileCustomer", L(d, "customerId")), "description"));
            default: {
                List<String> l = new ArrayList<>();
                for (long id : longs(d.path("srvAllocated"))) l.add(S(res(id), "description"));
                return l.isEmpty() ? List.of("Unallocated") : l;
            }
        }
    }

    // ---------------------------------------------------------------- json helpers

    static String S(JsonNode n, String f) {
        JsonNode v = n == null ? null : n.get(f);
        return v == null || v.isNull() ? "" : v.asText();
    }

    static long L(JsonNode n, String f) {
        return n == null ? 0 : n.path(f).asLong(0);
    }

    static boolean B(JsonNode n, String f) {
        return n != null && n.path(f).asBoolean(false);
    }

    static boolean has(String hay, String needle) {
        return needle != null && !needle.isEmpty() && hay.toLowerCase().contains(needle.toLowerCase());
    }

    static List<Long> longs(JsonNode a) {
        List<Long> l = new ArrayList<>();
        for (JsonNode x : a) l.add(x.asLong());
        return l;
    }
}
