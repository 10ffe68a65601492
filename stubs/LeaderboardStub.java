/*
 * Part of the platform stand-in (see StubServer): the event's leaderboard, ranked from the
 * registrants' points, which it keeps in memory (seeded from stubs/leaderboard.csv).
 */
package stubs;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LeaderboardStub {

    public static final int PAGE = 25;

    /**
     * Registrants with RegistrantId, FirstName, Name, Points and Image: a file in stubs/images/, ""
     * for no picture, or null for a picture the platform has as null (sent as JSON null).
     */
    public static final List<Map<String, String>> registrants = Collections.synchronizedList(new ArrayList<>());
    /** The offsets the app asked for, in order. */
    public static final List<Integer> asked = Collections.synchronizedList(new ArrayList<>());

    public static void install() {
        seed();
        StubServer.route("leaderboard/event/1", LeaderboardStub::answer);
    }

    /** Back to the example event's registrants (stubs/leaderboard.csv), with no requests seen. */
    public static void seed() {
        registrants.clear();
        asked.clear();
        try {
            for (String line : Files.readAllLines(StubServer.DIR.resolve("leaderboard.csv"), StandardCharsets.UTF_8)) {
                if (!line.startsWith("#") && !line.trim().isEmpty()) {
                    String[] f = line.split(",", -1);
                    add(f[0], f[1], f[2], Integer.parseInt(f[3]), f[4]);
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void add(String id, String firstName, String name, int points, String image) {
        Map<String, String> r = new LinkedHashMap<>();
        r.put("RegistrantId", id);
        r.put("FirstName", firstName);
        r.put("Name", name);
        r.put("Points", String.valueOf(points));
        r.put("Image", image);
        registrants.add(r);
    }

    /**
     * GET leaderboard/event/1?offset=N: the page of up to 25 places from index N of the ranking
     * (-1 is the top), as a JSON array of rows with Position, Points, FirstName, Name, ImageUrl
     * and RegistrantId. Ranked by points, most first; ties keep their order.
     */
    static String answer(Map<String, String> params) {
        int offset;
        try {
            offset = Integer.parseInt(params.getOrDefault("offset", "-1"));
        } catch (NumberFormatException e) {
            throw new StubServer.Refused(400, "bad offset");
        }
        if (offset < -1) {
            throw new StubServer.Refused(400, "bad offset " + offset);
        }
        asked.add(offset);
        List<Map<String, String>> ranked;
        synchronized (registrants) {
            ranked = new ArrayList<>(registrants);
        }
        // List.sort is stable, so registrants with equal points stay in their order.
        ranked.sort(Comparator.comparingInt((Map<String, String> r) -> Integer.parseInt(r.get("Points"))).reversed());
        List<Object> page = new ArrayList<>();
        int from = Math.max(offset, 0);
        for (int i = from; i < Math.min(ranked.size(), from + PAGE); i++) {
            Map<String, String> r = ranked.get(i);
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("Position", i + 1);
            row.put("Points", Integer.parseInt(r.get("Points")));
            row.put("FirstName", r.get("FirstName"));
            row.put("Name", r.get("Name"));
            String image = r.get("Image");
            row.put("ImageUrl", image == null || image.isEmpty() ? image
                    : "http://localhost:" + Integer.getInteger("stub.port", 8080) + "/images/" + image);
            row.put("RegistrantId", r.get("RegistrantId"));
            page.add(row);
        }
        return Json.value(page);
    }
}
