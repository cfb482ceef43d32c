// Stand-in for the bank's CircularMS server, which can't be had here (see README, 'Stand-ins').
package circularms;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/**
 * Stand-in for the bank's CircularMS server, which can't be had here. It serves, under
 * /CircularMS/, every handler that the app calls, from the data file stubs/circularms-data.json
 * (or another given at start). OTPs are made per request and printed on the console as the SMS
 * they stand for; a right OTP opens a session, whose id goes back in the sessionId header of
 * every answer; a request on an unknown session is answered with loginFlag. Lists are filtered
 * and paged 10 at a time; a document page is drawn from its text into a PNG, base64-encoded.
 * Submitted FAQs and feedback are kept in memory.
 *
 * Run: CircularMSServer [port, 8080 when not given] [data file]
 */
public class CircularMSServer {

    public static final String DEFAULT_DATA = "stubs/circularms-data.json";
    private static final int PAGE_SIZE = 10;
    private static final String SESSION_HEADER = "sessionId";

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final JsonObject data;
    private final HttpServer server;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();     // session id -> employee
    private final Map<String, String> pendingOtps = new ConcurrentHashMap<>();  // employee + mobile -> OTP
    private final Map<String, String> smsSent = new ConcurrentHashMap<>();      // mobile -> last OTP sent
    private final Map<String, List<JsonObject>> submissions = new ConcurrentHashMap<>();

    public CircularMSServer(int port, Path dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data = gson.fromJson(reader, JsonObject.class);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/CircularMS/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path dataFile = Paths.get(args.length > 1 ? args[1] : DEFAULT_DATA);
        CircularMSServer server = new CircularMSServer(port, dataFile);
        server.start();
        System.out.println("CircularMS stand-in at http://127.0.0.1:" + server.getPort() + "/CircularMS/ (data: " + dataFile + ")");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The last OTP "sent by SMS" to that mobile number, as its owner would read it. */
    public String lastOtpSentTo(String mobile) {
        return smsSent.get(mobile);
    }

    /** What was posted to a submit handler (submitFAQ.ashx, submitFeedback.ashx), oldest first. */
    public List<JsonObject> submitted(String handler) {
        return submissions.getOrDefault(handler, new ArrayList<>());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String handler = exchange.getRequestURI().getPath().substring("/CircularMS/".length());
        String session = exchange.getRequestHeaders().getFirst(SESSION_HEADER);
        JsonObject request = readRequest(exchange);
        JsonObject answer;
        if (handler.equals("loginHRMS.ashx")) {
            answer = login(request);
        } else if (handler.equals("otpcheck.ashx")) {
            answer = checkOtp(request);
            if (answer.get("respFlag").getAsBoolean()) {
                session = UUID.randomUUID().toString();
                sessions.put(session, text(request, "empNumber"));
            }
        } else if (session == null || !sessions.containsKey(session)) {
            answer = failure("Your session has expired. Please login again.");
            answer.addProperty("loginFlag", true);
            session = "new";
        } else {
            answer = answer(handler, request);
        }
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.getResponseHeaders().set(SESSION_HEADER, session == null ? "new" : session);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The app posts one form field, json, holding the request object. */
    private JsonObject readRequest(HttpExchange exchange) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : form.split("&")) {
            int eq = field.indexOf('=');
            if (eq > 0 && URLDecoder.decode(field.substring(0, eq), StandardCharsets.UTF_8).equals("json")) {
                JsonObject request = gson.fromJson(URLDecoder.decode(field.substring(eq + 1), StandardCharsets.UTF_8), JsonObject.class);
                return request == null ? new JsonObject() : request;
            }
        }
        return new JsonObject();
    }

    private JsonObject answer(String handler, JsonObject request) {
        switch (handler) {
            case "getDepartments.ashx":
                return success("departmentList", data.get("departments"));
            case "searchCircular.ashx":
                return searchCirculars(data.getAsJsonArray("circulars"), request);
            case "searchMasterCircular.ashx":
                return searchCirculars(data.getAsJsonArray("masterCirculars"), request);
            case "GetCircularDetails.ashx":
                return circularDetails(request);
            case "getCircularPDF.ashx":
                return page(data.getAsJsonArray("circulars"), "referenceNum", text(request, "referenceNum"), request, "cirData", "cirPageCount");
            case "getMasterCircularPDF.ashx":
                return page(data.getAsJsonArray("masterCirculars"), "referenceNum", text(request, "referenceNum"), request, "cirData", "cirPageCount");
            case "policyList.ashx":
                return pageOfList(data.getAsJsonArray("policies"), doc -> true, request, "policyList", "No policy found.");
            case "getPolicyPDF.ashx":
                return page(data.getAsJsonArray("policies"), "documentId", text(request, "documentId"), request, "cirData", "cirPageCount");
            case "getBOIList.ashx":
                return success("boiList", withoutPages(data.getAsJsonArray("bookOfInstructions")));
            case "getBOIPDF.ashx":
                return page(data.getAsJsonArray("bookOfInstructions"), "deptId", text(request, "documentId"), request, "boiData", "boiPageCount");
            case "FAQFinacle.ashx":
                return searchFaqs(data.getAsJsonArray("faqFinacle"), request);
            case "FAQaadhar.ashx":
                return searchFaqs(data.getAsJsonArray("faqAadhar"), request);
            case "submitFAQ.ashx":
                return submit(handler, request, "question", "Thank you. Your FAQ has been submitted for review.");
            case "submitFeedback.ashx":
                return submit(handler, request, "feedback", "Thank you for your feedback.");
            default:
                return null;
        }
    }

    private JsonObject login(JsonObject request) {
        String empNumber = text(request, "empNumber");
        String mobile = text(request, "mobileNumber");
        for (JsonElement element : data.getAsJsonArray("employees")) {
            JsonObject employee = element.getAsJsonObject();
            if (text(employee, "empNumber").equals(empNumber) && text(employee, "mobile").equals(mobile)) {
                String otp = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
                pendingOtps.put(empNumber + "/" + mobile, otp);
                smsSent.put(mobile, otp);
                System.out.println("[SMS to " + mobile + "] Your Meridianpedia OTP is " + otp);
                JsonObject answer = success(null, null);
                answer.addProperty("respMsg", "OTP sent to your registered mobile number");
                answer.addProperty("myName", text(employee, "name"));
                return answer;
            }
        }
        return failure("Employee Id and mobile number do not match our records.");
    }

    private JsonObject checkOtp(JsonObject request) {
        String key = text(request, "empNumber") + "/" + text(request, "mobileNumber");
        String otp = pendingOtps.get(key);
        if (otp == null || !otp.equals(text(request, "otp"))) {
            return failure("The OTP you entered is not correct.");
        }
        pendingOtps.remove(key);
        JsonObject answer = success(null, null);
        answer.addProperty("respMsg", "OTP verified");
        return answer;
    }

    private JsonObject searchCirculars(JsonArray circulars, JsonObject request) {
        String deptCode = text(request, "issuingDeptCode");
        String subject = text(request, "subject").toLowerCase(Locale.ROOT);
        String number = text(request, "circularNumber").toLowerCase(Locale.ROOT);
        String subFile = text(request, "subFileNumber").toLowerCase(Locale.ROOT);
        String date = text(request, "circularDate");
        return pageOfList(circulars, doc -> (deptCode.isEmpty() || deptCode.equals(text(doc, "issuingDeptCode")))
                        && text(doc, "subject").toLowerCase(Locale.ROOT).contains(subject)
                        && text(doc, "circularNumber").toLowerCase(Locale.ROOT).contains(number)
                        && text(doc, "subFileNumber").toLowerCase(Locale.ROOT).contains(subFile)
                        && dateMatches(text(doc, "circularDate"), date),
                request, "circularList", "No circular matches your search.");
    }

    /**
     * The app builds the date filter from dd-MM-yyyy as [dd]-[MM-][yyyy]: three parts when a month
     * is given, two when not. Each part given must equal that part of the date.
     */
    private static boolean dateMatches(String date, String filter) {
        String[] parts = filter.split("-", -1);
        String[] have = date.split("-");
        if (parts.length == 3) {
            return matches(parts[0], have[0]) && matches(parts[1], have[1]) && matches(parts[2], have[2]);
        }
        if (parts.length == 2) {
            return matches(parts[0], have[0]) && matches(parts[1], have[2]);
        }
        return filter.isEmpty() || date.contains(filter);
    }

    private static boolean matches(String wanted, String have) {
        return wanted.isEmpty() || wanted.equals(have);
    }

    private JsonObject circularDetails(JsonObject request) {
        String number = text(request, "circularNumber");
        JsonArray found = new JsonArray();
        for (JsonElement element : withoutPages(data.getAsJsonArray("circulars"))) {
            if (text(element.getAsJsonObject(), "circularNumber").equalsIgnoreCase(number)) {
                found.add(element);
            }
        }
        return found.size() == 0 ? failure("Circular " + number + " was not found.") : success("circularList", found);
    }

    /** One page (0-based, 10 items) of the documents that pass the filter, with their total count. */
    private JsonObject pageOfList(JsonArray documents, Predicate<JsonObject> filter, JsonObject request, String listKey, String noneMessage) {
        JsonArray matching = new JsonArray();
        for (JsonElement element : withoutPages(documents)) {
            if (filter.test(element.getAsJsonObject())) {
                matching.add(element);
            }
        }
        if (matching.size() == 0) {
            return failure(noneMessage);
        }
        int page = number(request, "page", 0);
        JsonArray slice = new JsonArray();
        for (int i = page * PAGE_SIZE; i >= 0 && i < matching.size() && i < (page + 1) * PAGE_SIZE; i++) {
            slice.add(matching.get(i));
        }
        JsonObject answer = success(listKey, slice);
        answer.addProperty("cirListCount", Integer.toString(matching.size()));
        return answer;
    }

    /** Page (1-based) of the document whose idKey is id: its text drawn into a base64 PNG, with the page count. */
    private JsonObject page(JsonArray documents, String idKey, String id, JsonObject request, String dataKey, String countKey) {
        for (JsonElement element : documents) {
            JsonObject document = element.getAsJsonObject();
            if (text(document, idKey).equals(id) && document.has("pages")) {
                JsonArray pages = document.getAsJsonArray("pages");
                int page = number(request, "page", 1);
                if (page < 1 || page > pages.size()) {
                    return failure("Page " + page + " does not exist in this document.");
                }
                JsonObject answer = success(null, null);
                answer.addProperty(dataKey, drawPage(pages.get(page - 1).getAsString(), page, pages.size()));
                answer.addProperty(countKey, Integer.toString(pages.size()));
                return answer;
            }
        }
        return failure("The document was not found.");
    }

    private JsonObject searchFaqs(JsonArray faqs, JsonObject request) {
        String[] words = text(request, "searchTerm").toLowerCase(Locale.ROOT).trim().split("\\s+");
        JsonArray found = new JsonArray();
        for (JsonElement element : faqs) {
            String faq = (text(element.getAsJsonObject(), "question") + " " + text(element.getAsJsonObject(), "answer")).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : words) {
                all &= faq.contains(word);
            }
            if (all) {
                found.add(element);
            }
        }
        return success("faqList", found);
    }

    private JsonObject submit(String handler, JsonObject request, String requiredKey, String thanks) {
        if (text(request, requiredKey).trim().isEmpty()) {
            return failure("Please fill in the " + requiredKey + ".");
        }
        submissions.computeIfAbsent(handler, h -> new CopyOnWriteArrayList<>()).add(request);
        System.out.println("[" + handler + "] " + request);
        JsonObject answer = success(null, null);
        answer.addProperty("respMsg", thanks);
        return answer;
    }

    private static String drawPage(String text, int page, int pageCount) {
        BufferedImage image = new BufferedImage(595, 842, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SERIF, Font.PLAIN, 16));
        FontMetrics metrics = g.getFontMetrics();
        int y = 60;
        StringBuilder line = new StringBuilder();
        for (String word : text.split("\\s+")) {
            if (line.length() > 0 && metrics.stringWidth(line + " " + word) > image.getWidth() - 100) {
                g.drawString(line.toString(), 50, y);
                y += metrics.getHeight();
                line.setLength(0);
            }
            line.append(line.length() > 0 ? " " : "").append(word);
        }
        g.drawString(line.toString(), 50, y);
        g.drawString("Page " + page + " of " + pageCount, 50, image.getHeight() - 40);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    /** The documents as the app's lists read them: their fields, with the page count instead of the pages. */
    private static JsonArray withoutPages(JsonArray documents) {
        JsonArray out = new JsonArray();
        for (JsonElement element : documents) {
            JsonObject document = element.getAsJsonObject().deepCopy();
            JsonElement pages = document.remove("pages");
            if (pages != null && document.has("referenceNum")) {
                document.addProperty("totalPages", Integer.toString(pages.getAsJsonArray().size()));
            }
            out.add(document);
        }
        return out;
    }

    private static JsonObject success(String key, JsonElement value) {
        JsonObject answer = new JsonObject();
        answer.addProperty("respFlag", true);
        if (key != null) {
            answer.add(key, value);
        }
        return answer;
    }

    private static JsonObject failure(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("respFlag", false);
        answer.addProperty("respMsg", message);
        return answer;
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static int number(JsonObject object, String key, int fallback) {
        try {
            return Integer.parseInt(text(object, key).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
