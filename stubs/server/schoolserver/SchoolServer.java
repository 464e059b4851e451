// Replacement of the school's PHP server (App.API_SERVER), which can't be had here. It listens on
// loopback, keeps its state in memory, seeds it from stubs/server/school.json and computes every
// reply from that state and the request. Uploaded homework files and stubs/server/files/ are
// served back under files/. The SMS gateway is stood in for by sentMessages and the log.
package schoolserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SchoolServer {
    public static final ZoneId ZONE = ZoneId.of("GMT+05:00");
    static final String[] IMAGE_TYPES = {"jpg", "jpeg", "png", "gif", "bmp"};

    public final JSONObject data;
    public final List<String> sentMessages = new ArrayList<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, String> attendanceTaken = new HashMap<>();
    final Map<String, JSONObject> pins = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    final LocalDate today = LocalDate.now(ZONE);
    HttpServer http;
    int nextHomeworkId = 100, nextFileId = 1;

    public SchoolServer(File dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        // Day offsets in the sample data become dates.
        for (String list : new String[]{"Attendance", "Holidays", "Homework", "Posts", "Events", "Notices"}) {
            JSONArray rows = data.getJSONArray(list);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                row.put("Date", today.plusDays(row.getInt("Day")).toString());
            }
        }
        File[] shipped = new File(dataFile.getParentFile(), "files").listFiles();
        if (shipped != null) for (File f : shipped) files.put(f.getName(), Files.readAllBytes(f.toPath()));
    }

    /** Starts listening on a free loopback port and returns the base address, ending in "/". */
    public String start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
        return base();
    }

    public String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException {
        String page = exchange.getRequestURI().getPath().substring(1);
        byte[] reply;
        String type = "application/json; charset=utf-8";
        int code = 200;
        try {
            if (page.startsWith("files/") && files.containsKey(page.substring(6))) {
                reply = files.get(page.substring(6));
                type = contentType(page);
            } else {
                Map<String, String> form = parseForm(exchange);
                JSONObject answer;
                synchronized (this) {
                    answer = answer(page, form);
                }
                if (answer == null) { code = 404; answer = new JSONObject().put("Status", "Error").put("Message", "Not found"); }
                reply = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            code = 500;
            reply = ("Server error: " + e).getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    static Map<String, String> parseForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String query = exchange.getRequestURI().getRawQuery();
        for (String part : (body + "&" + (query == null ? "" : query)).split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8);
            form.putIfAbsent(key, eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    JSONObject answer(String page, Map<String, String> form) throws JSONException {
        switch (page) {
            case "version.php": return ok().put("Version", data.getJSONObject("Version").getString("Version")).put("Code", data.getJSONObject("Version").getString("Code"));
            case "login.php": return login(form);
            case "logout.php": return teacher(form) == null ? error("Unknown account") : ok();
            case "classes.php": return teacher(form) == null ? error("Unknown account") : ok().put("Classes", classes(form.get("AccountId")));
            case "timetable.php": return teacher(form) == null ? error("Unknown account") : ok().put("Timetable", data.getJSONObject("Timetable").getJSONObject(form.get("AccountId")));
            case "attendance.php": return attendance(form);
            case "students.php": return students(form);
            case "save-attendance.php": return saveAttendance(form);
            case "homework.php": return homework(form);
            case "save-homework.php": return saveHomework(form);
            case "delete-homework.php": return deleteHomework(form);
            case "update-password.php": return updatePassword(form);
            case "generate-account-pin-code.php": return generatePin(form);
            case "verify-account-pin-code.php": return verifyPin(form);
            case "reset-password.php": return resetPassword(form);
            case "posts.php": return postList(form, "Posts");
            case "events.php": return postList(form, "Events");
            case "notices.php": return postList(form, "Notices");
            default: return null;
        }
    }

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("Status", "OK");
    }

    static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("Status", "Error").put("Message", message);
    }

    JSONObject teacher(Map<String, String> form) throws JSONException {
        return find(data.getJSONArray("Teachers"), "AccountId", form.getOrDefault("AccountId", ""));
    }

    static JSONObject find(JSONArray rows, String key, Object value) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            if (String.valueOf(rows.getJSONObject(i).get(key)).equals(String.valueOf(value))) return rows.getJSONObject(i);
        }
        return null;
    }

    JSONObject login(Map<String, String> form) throws JSONException {
        JSONObject t = find(data.getJSONArray("Teachers"), "Username", form.getOrDefault("Username", ""));
        if (t == null || !t.getString("Password").equals(form.get("Password"))) return error("Invalid Username or Password");
        JSONObject reply = ok();
        for (String key : new String[]{"Username", "Gender", "AccountId", "Blog", "Events", "Edit", "Name", "EmployeeId", "Department", "Designation", "Picture"}) {
            reply.put(key, t.getString(key));
        }
        return reply.put("Classes", classes(t.getString("AccountId")));
    }

    JSONArray classes(String accountId) throws JSONException {
        JSONArray rows = data.getJSONArray("Classes"), list = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject c = rows.getJSONObject(i);
            if (!c.getString("AccountId").equals(accountId)) continue;
            JSONObject section = find(data.getJSONArray("Sections"), "Id", c.getInt("SectionId"));
            JSONObject subject = find(data.getJSONArray("Subjects"), "Id", c.getInt("SubjectId"));
            JSONArray subjects = new JSONArray(), ids = data.getJSONObject("SectionSubjects").getJSONArray(String.valueOf(c.getInt("SectionId")));
            for (int s = 0; s < ids.length(); s++) {
                subjects.put(new JSONObject().put("Id", ids.getInt(s)).put("Name", find(data.getJSONArray("Subjects"), "Id", ids.getInt(s)).getString("Name")));
            }
            list.put(new JSONObject().put("Id", c.getInt("Id")).put("SchoolId", data.getJSONObject("School").getInt("Id"))
                    .put("ClassId", section.getInt("ClassId")).put("SectionId", section.getInt("Id")).put("SubjectId", c.getInt("SubjectId"))
                    .put("School", data.getJSONObject("School").getString("Name")).put("Class", section.getString("Class"))
                    .put("Section", section.getString("Section")).put("Subject", subject == null ? "" : subject.getString("Name"))
                    .put("Code", subject == null ? "" : subject.getString("Code")).put("Attendance", c.getString("Attendance"))
                    .put("Subjects", subjects));
        }
        return list;
    }

    JSONObject attendance(Map<String, String> form) throws JSONException {
        if (teacher(form) == null) return error("Unknown account");
        YearMonth month = YearMonth.parse(form.get("YearMonth"));
        String accountId = form.get("AccountId");
        JSONArray records = data.getJSONArray("Attendance"), holidays = data.getJSONArray("Holidays"), cells = new JSONArray();
        int presents = 0, absents = 0, leaves = 0, holidayCount = 0;
        YearMonth first = YearMonth.from(today);
        for (int i = 0; i < records.length(); i++) {
            if (records.getJSONObject(i).getString("AccountId").equals(accountId)) {
                YearMonth m = YearMonth.from(LocalDate.parse(records.getJSONObject(i).getString("Date")));
                if (m.isBefore(first)) first = m;
            }
        }
        // 42 cells, Monday first; cells outside the month have Day " ".
        LocalDate start = month.atDay(1).minusDays(month.atDay(1).getDayOfWeek().getValue() - 1);
        for (int i = 0; i < 42; i++) {
            LocalDate day = start.plusDays(i);
            JSONObject cell = new JSONObject().put("Day", " ").put("Status", "").put("TimeIn", "").put("TimeOut", "").put("Late", "").put("Remarks", "");
            if (YearMonth.from(day).equals(month)) {
                cell.put("Day", String.valueOf(day.getDayOfMonth()));
                JSONObject holiday = find(holidays, "Date", day.toString());
                for (int r = 0; r < records.length(); r++) {
                    JSONObject rec = records.getJSONObject(r);
                    if (rec.getString("AccountId").equals(accountId) && rec.getString("Date").equals(day.toString())) {
                        for (String key : new String[]{"Status", "TimeIn", "TimeOut", "Late", "Remarks"}) cell.put(key, rec.getString(key));
                    }
                }
                if (holiday != null) cell.put("Status", "H").put("Remarks", holiday.getString("Remarks"));
                switch (cell.getString("Status")) {
                    case "P": presents++; break;
                    case "A": absents++; break;
                    case "L": leaves++; break;
                    case "H": holidayCount++; break;
                }
            }
            cells.put(cell);
        }
        return ok().put("MonthYear", month.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH) + " " + month.getYear())
                .put("PrevMonth", month.isAfter(first) ? month.minusMonths(1).toString() : "")
                .put("NextMonth", month.isBefore(YearMonth.from(today)) ? month.plusMonths(1).toString() : "")
                .put("Presents", String.valueOf(presents)).put("Absents", String.valueOf(absents))
                .put("Leaves", String.valueOf(leaves)).put("Holidays", String.valueOf(holidayCount)).put("Attendance", cells);
    }

    String attendanceKey(Map<String, String> form, String sessionId) {
        return form.get("Class") + "|" + form.get("Subject") + "|" + form.get("Date") + "|" + sessionId;
    }

    JSONObject students(Map<String, String> form) throws JSONException {
        if (teacher(form) == null) return error("Unknown account");
        JSONArray rows = data.getJSONArray("Students"), list = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject s = rows.getJSONObject(i);
            if (!String.valueOf(s.getInt("SectionId")).equals(form.get("Class"))) continue;
            list.put(new JSONObject().put("Id", s.getInt("Id")).put("StudentSessionId", s.getInt("StudentSessionId"))
                    .put("Student", s.getString("Student")).put("RegistrationNo", s.getString("RegistrationNo")).put("Picture", s.getString("Picture"))
                    .put("Status", attendanceTaken.getOrDefault(attendanceKey(form, String.valueOf(s.getInt("StudentSessionId"))), "")));
        }
        return ok().put("Message", list.length() == 0 ? "No students found in this class" : "").put("Students", list);
    }

    JSONObject saveAttendance(Map<String, String> form) throws JSONException {
        if (teacher(form) == null) return error("Unknown account");
        JSONArray marks = new JSONArray(form.get("Students"));
        if (marks.length() == 0) return error("No students to save");
        for (int i = 0; i < marks.length(); i++) {
            String status = marks.getJSONObject(i).getString("Status");
            if (!status.matches("[PAL]")) return error("Invalid status " + status);
            attendanceTaken.put(attendanceKey(form, String.valueOf(marks.getJSONObject(i).get("Id"))), status);
        }
        return ok().put("Message", "Attendance saved successfully");
    }

    JSONObject homework(Map<String, String> form) throws JSONException {
        if (teacher(form) == null) return error("Unknown account");
        JSONArray rows = data.getJSONArray("Homework"), list = new JSONArray();
        String subject = form.getOrDefault("Subject", "0");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject h = rows.getJSONObject(i);
            if (!String.valueOf(h.getInt("SectionId")).equals(form.get("Class")) || !h.getString("Date").equals(form.get("Date"))) continue;
            if (!subject.equals("0") && !String.valueOf(h.getInt("SubjectId")).equals(subject)) continue;
            JSONObject s = find(data.getJSONArray("Subjects"), "Id", h.getInt("SubjectId"));
            JSONObject item = new JSONObject().put("Id", h.getInt("Id")).put("SubjectId", h.getInt("SubjectId")).put("UserId", h.getString("AccountId"))
                    .put("Subject", s.getString("Name")).put("Code", s.getString("Code")).put("Details", h.getString("Details")).put("Status", h.getString("Status"));
            for (String key : new String[]{"Picture1", "Picture2", "Picture3", "File1", "File2", "File3"}) item.put(key, url(h.getString(key)));
            list.put(item);
        }
        return ok().put("Holiday", find(data.getJSONArray("Holidays"), "Date", form.get("Date")) == null ? "N" : "Y").put("Homework", list);
    }

    String url(String value) {
        return value.startsWith("files/") ? base() + value : value;
    }

    JSONObject saveHomework(Map<String, String> form) throws JSONException {
        if (teacher(form) == null) return error("Unknown account");
        if (form.getOrDefault("Details", "").trim().isEmpty()) return error("Please enter the Homework Details");
        if (find(data.getJSONArray("Subjects"), "Id", form.getOrDefault("Subject", "")) == null) return error("Please select the Subject");
        JSONObject row;
        if (form.containsKey("HomeworkId")) {
            row = find(data.getJSONArray("Homework"), "Id", form.get("HomeworkId"));
            if (row == null || !row.getString("AccountId").equals(form.get("AccountId"))) return error("You can edit only your own Homework");
        } else {
            row = new JSONObject().put("Id", nextHomeworkId++).put("AccountId", form.get("AccountId")).put("Status", "A")
                    .put("SectionId", Integer.parseInt(form.get("Section"))).put("Date", form.get("Date"));
            data.getJSONArray("Homework").put(row);
        }
        row.put("SubjectId", Integer.parseInt(form.get("Subject"))).put("Details", form.get("Details").replace("\n", "<br />"));
        for (int n = 1; n <= 3; n++) {
            String value = form.getOrDefault("File" + n, "");
            if (!value.isEmpty() && !value.startsWith("http")) {
                String name = (nextFileId++) + "-" + value.replaceAll("[^A-Za-z0-9._-]", "_");
                files.put(name, Base64.getDecoder().decode(form.getOrDefault("File" + n + "Data", "")));
                value = "files/" + name;
            } else if (value.startsWith(base())) {
                value = value.substring(base().length());
            }
            boolean image = isImage(value);
            row.put("Picture" + n, image ? value : "").put("File" + n, image ? "" : value);
        }
        return ok().put("Message", "Homework saved successfully");
    }

    static boolean isImage(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (String type : IMAGE_TYPES) if (lower.endsWith("." + type)) return true;
        return false;
    }

    static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".pdf")) return "application/pdf";
        return "application/octet-stream";
    }

    JSONObject deleteHomework(Map<String, String> form) throws JSONException {
        JSONArray rows = data.getJSONArray("Homework");
        for (int i = 0; i < rows.length(); i++) {
            if (String.valueOf(rows.getJSONObject(i).getInt("Id")).equals(form.get("HomeworkId"))) {
                if (!rows.getJSONObject(i).getString("AccountId").equals(form.get("AccountId"))) return error("You can delete only your own Homework");
                rows.remove(i);
                return ok().put("Message", "Homework deleted successfully").put("Index", Integer.parseInt(form.get("Index")));
            }
        }
        return error("Homework not found");
    }

    JSONObject updatePassword(Map<String, String> form) throws JSONException {
        JSONObject t = teacher(form);
        if (t == null || !t.getString("Password").equals(form.get("OldPassword"))) return error("Your Current Password is not correct");
        t.put("Password", form.get("NewPassword"));
        return ok().put("Message", "Your Password has been changed successfully");
    }

    JSONObject generatePin(Map<String, String> form) throws JSONException {
        JSONArray teachers = data.getJSONArray("Teachers");
        for (int i = 0; i < teachers.length(); i++) {
            JSONObject t = teachers.getJSONObject(i);
            if (t.getString("Gender").equals(form.get("Gender")) && t.getString("CnicNo").equals(form.get("CnicNo")) && t.getString("Username").equals(form.get("MobileNo"))) {
                String pin = String.format("%06d", random.nextInt(1000000));
                String code = Long.toHexString(random.nextLong());
                pins.put(form.get("MobileNo"), new JSONObject().put("Pin", pin).put("Code", code).put("Gender", form.get("Gender")).put("Verified", false));
                String sms = "SMS to " + form.get("MobileNo") + ": your PIN Code is " + pin;
                sentMessages.add(sms);
                System.out.println("[school server] " + sms);
                return ok().put("Code", code);
            }
        }
        return error("No account matches this CNIC and Mobile Number");
    }

    JSONObject verifyPin(Map<String, String> form) throws JSONException {
        JSONObject pending = pins.get(form.getOrDefault("MobileNo", ""));
        if (pending == null || !pending.getString("Pin").equals(form.get("PinCode")) || !pending.getString("Code").equals(form.get("Code"))
                || !pending.getString("Gender").equals(form.get("Gender"))) {
            return error("Invalid PIN Code, please re-try");
        }
        pending.put("Verified", true);
        return ok();
    }

    JSONObject resetPassword(Map<String, String> form) throws JSONException {
        JSONObject pending = pins.get(form.getOrDefault("MobileNo", ""));
        if (pending == null || !pending.getBoolean("Verified") || !pending.getString("Gender").equals(form.get("Gender"))) return error("Please verify your PIN Code first");
        if (form.getOrDefault("Password", "").length() < 5) return error("The Password length should be minimum 5 characters");
        find(data.getJSONArray("Teachers"), "Username", form.get("MobileNo")).put("Password", form.get("Password"));
        pins.remove(form.get("MobileNo"));
        return ok().put("Message", "Your Password has been set");
    }

    JSONObject postList(Map<String, String> form, String list) throws JSONException {
        if (teacher(form) == null) return error("Unknown account");
        JSONArray rows = data.getJSONArray(list), posts = new JSONArray();
        DateTimeFormatter format = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject p = rows.getJSONObject(i), item = new JSONObject();
            for (String key : new String[]{"Id", "Title", "Category", "Summary", "Details", "VideoUrl", "PostUrl"}) item.put(key, p.get(key));
            for (String key : new String[]{"Picture1", "Picture2", "Picture3"}) item.put(key, url(p.getString(key)));
            JSONArray pictures = new JSONArray();
            for (int k = 0; k < p.getJSONArray("Pictures").length(); k++) pictures.put(url(p.getJSONArray("Pictures").getString(k)));
            posts.put(item.put("DateTime", LocalDate.parse(p.getString("Date")).format(format)).put("Pictures", pictures).put("Comments", new JSONArray()));
        }
        return ok().put("Posts", posts);
    }
}
