/*
 * Part of the platform stand-in (see StubServer): the ask-a-question request. It stores each
 * accepted question with its fields and refuses one without event or question, or for an
 * unknown event. Seeded from stubs/questions.txt.
 */
package stubs;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QuestionStub {

    /** Events that take questions. */
    public static final Set<String> events = new HashSet<>();
    /** The questions asked, as sent, with "description" decoded to the question text. */
    public static final List<Map<String, String>> questions = new ArrayList<>();

    public static void install() throws IOException {
        reset();
        StubServer.route("question/add", QuestionStub::add);
    }

    /** Back to the seed data. */
    public static synchronized void reset() throws IOException {
        events.clear();
        questions.clear();
        for (String line : Files.readAllLines(StubServer.DIR.resolve("questions.txt"), StandardCharsets.UTF_8)) {
            if (line.startsWith("event=")) {
                events.add(line.substring(6).trim());
            } else if (line.startsWith("question=")) {
                store(StubServer.parse(line.substring(9).trim()));
            }
        }
    }

    /** The last question asked. */
    public static synchronized Map<String, String> last() {
        return questions.isEmpty() ? null : questions.get(questions.size() - 1);
    }

    static synchronized String add(Map<String, String> params) {
        if (isBlank(params.get("eventid"))) {
            throw new StubServer.Refused(400, "No event given.");
        }
        if (isBlank(params.get("description"))) {
            throw new StubServer.Refused(400, "The question is empty.");
        }
        if (!events.contains(params.get("eventid"))) {
            throw new StubServer.Refused(404, "Unknown event " + params.get("eventid") + ".");
        }
        store(params);
        return Json.object("status", "200", "error", "");
    }

    /** The app URL-encodes the question text (description) itself; the platform decodes it. */
    private static void store(Map<String, String> params) {
        params.put("description", URLDecoder.decode(params.get("description"), StandardCharsets.UTF_8));
        questions.add(params);
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
