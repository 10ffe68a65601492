/*
 * Part of the platform stand-in (see StubServer): the activity feed's requests. It keeps the
 * event's registrants, posts, comments, likes, reports and polls in memory, seeded from stubs/feed.txt
 * (lines "kind name=value|name=value"), and computes each answer from them: pages sorted by time
 * or by likes and replies, topic and source filters, hashtags, like toggles per registrant, and
 * pages of a post's comments, oldest first.
 */
package stubs;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class PostStub {

    public static final Map<String, Map<String, String>> registrants = new LinkedHashMap<>();
    public static final List<Map<String, String>> posts = new ArrayList<>();
    /** Post id to the ids of the registrants who like it, in the order they liked it. */
    public static final Map<String, List<String>> likes = new HashMap<>();
    public static final List<Map<String, String>> reports = new ArrayList<>();
    public static final List<Map<String, String>> polls = new ArrayList<>();
    /** Post id to its comments. */
    public static final Map<String, List<Map<String, String>>> comments = new HashMap<>();

    public static void install() throws IOException {
        seed();
        StubServer.route("activityfeed/posts", params -> page(params, null));
        StubServer.route("activityfeed/hashtag", params -> page(params, params.getOrDefault("tag", "")));
        StubServer.route("activityfeed/post", params -> Json.value(answer(find(params.get("id")), params.get("registrant"))));
        StubServer.route("activityfeed/like", PostStub::like);
        StubServer.route("activityfeed/registrant", params -> {
            Map<String, String> r = registrants.get(params.get("id"));
            if (r == null) {
                throw new StubServer.Refused(404, "no registrant " + params.get("id"));
            }
            return Json.object("firstname", r.get("firstname"), "name", r.get("name"), "imageurl", url(r.get("imageurl")));
        });
        StubServer.route("activityfeed/comments", PostStub::commentPage);
        StubServer.route("activityfeed/report", params -> {
            if (findComment(params.get("id")) == null) {
                find(params.get("id"));
            }
            reports.add(new HashMap<>(params));
            return Json.object("status", "reported");
        });
        StubServer.route("voting/polls", params -> Json.value(polls.stream()
                .filter(p -> p.get("eventid").equals(params.get("event"))).collect(Collectors.toList())));
    }

    /** Forgets all data and reads stubs/feed.txt again. */
    public static void seed() throws IOException {
        clear();
        for (String line : Files.readAllLines(StubServer.DIR.resolve("feed.txt"), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.substring(line.indexOf(' ') + 1).split("\\|");
            String kind = line.substring(0, line.indexOf(' '));
            if (kind.equals("registrant")) {
                addRegistrant(fields);
            } else if (kind.equals("post")) {
                addPost(fields);
            } else if (kind.equals("comment")) {
                comment(fields);
            } else if (kind.equals("poll")) {
                addPoll(fields);
            }
        }
    }

    public static void clear() {
        registrants.clear();
        posts.clear();
        likes.clear();
        reports.clear();
        polls.clear();
        comments.clear();
    }

    private static Map<String, String> record(String... fields) {
        Map<String, String> r = new LinkedHashMap<>();
        for (String field : fields) {
            r.put(field.substring(0, field.indexOf('=')), field.substring(field.indexOf('=') + 1));
        }
        return r;
    }

    /** A registrant: id, firstname, name, imageurl. */
    public static Map<String, String> addRegistrant(String... fields) {
        Map<String, String> r = record(fields);
        registrants.put(r.get("id"), r);
        return r;
    }

    /**
     * A post of "name=value" fields: PostId, SourceType, RegistrantId (whose names it shows) or
     * FirstName/name/UserName/imageurl, Type, PostImage, width, height, PostText, Location, Topic,
     * MinutesAgo (default 0), ReplyCount (default 0), Likes and Mentions (registrant ids joined by ,).
     */
    public static Map<String, String> addPost(String... fields) {
        Map<String, String> p = record(fields);
        stamp(p);
        p.putIfAbsent("ReplyCount", "0");
        List<String> likers = new ArrayList<>();
        for (String id : p.getOrDefault("Likes", "").split(",")) {
            if (!id.isEmpty()) {
                likers.add(id);
            }
        }
        likes.put(p.get("PostId"), likers);
        posts.add(p);
        return p;
    }

    /**
     * A comment of "name=value" fields: PostId (the comment's own id), ParentId (the post's),
     * RegistrantId (whose names it shows) or FirstName/name/UserName/imageurl, PostText,
     * MinutesAgo (default 0). The post's ReplyCount counts it.
     */
    public static Map<String, String> addComment(String... fields) {
        Map<String, String> c = comment(fields);
        Map<String, String> post = find(c.get("ParentId"));
        post.put("ReplyCount", String.valueOf(Integer.parseInt(post.get("ReplyCount")) + 1));
        return c;
    }

    /** A comment as feed.txt gives it, where the post's ReplyCount already counts it. */
    private static Map<String, String> comment(String... fields) {
        Map<String, String> c = record(fields);
        stamp(c);
        comments.computeIfAbsent(c.get("ParentId"), k -> new ArrayList<>()).add(c);
        return c;
    }

    /** Sets TimeStampCreated (UTC) to MinutesAgo (default 0) minutes before now. */
    private static void stamp(Map<String, String> record) {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long minutes = Long.parseLong(record.getOrDefault("MinutesAgo", "0"));
        record.put("TimeStampCreated", utc.format(new Date(System.currentTimeMillis() - minutes * 60000)));
    }

    static Map<String, String> findComment(String commentId) {
        for (List<Map<String, String>> list : comments.values()) {
            for (Map<String, String> c : list) {
                if (c.get("PostId").equals(commentId)) {
                    return c;
                }
            }
        }
        return null;
    }

    /** A page of the post's comments (id, offset, limit), oldest first. */
    private static String commentPage(Map<String, String> params) {
        find(params.get("id"));
        List<Map<String, String>> all = new ArrayList<>(comments.getOrDefault(params.get("id"), new ArrayList<>()));
        all.sort(Comparator.comparing(c -> c.get("TimeStampCreated")));
        int offset = Math.min(Integer.parseInt(params.getOrDefault("offset", "0")), all.size());
        int end = Math.min(offset + Integer.parseInt(params.getOrDefault("limit", "20")), all.size());
        List<Object> page = new ArrayList<>();
        for (Map<String, String> c : all.subList(offset, end)) {
            Map<String, String> author = registrants.getOrDefault(c.getOrDefault("RegistrantId", ""), new HashMap<>());
            Map<String, Object> a = new LinkedHashMap<>();
            a.put("PostId", c.get("PostId"));
            a.put("RegistrantId", c.getOrDefault("RegistrantId", ""));
            a.put("FirstName", c.getOrDefault("FirstName", author.getOrDefault("firstname", "")));
            a.put("name", c.getOrDefault("name", author.getOrDefault("name", "")));
            a.put("UserName", c.getOrDefault("UserName", ""));
            a.put("imageurl", url(c.getOrDefault("imageurl", author.getOrDefault("imageurl", ""))));
            a.put("PostText", c.getOrDefault("PostText", "").replace("&", "&amp;").replace("<", "&lt;")
                    .replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;"));
            a.put("TimeStampCreated", c.get("TimeStampCreated"));
            page.add(a);
        }
        return Json.value(page);
    }

    /** A poll: id, eventid, title, showinactivityfeed, isactive, startdate, enddate. */
    public static Map<String, String> addPoll(String... fields) {
        Map<String, String> p = record(fields);
        polls.add(p);
        return p;
    }

    static Map<String, String> find(String postId) {
        for (Map<String, String> p : posts) {
            if (p.get("PostId").equals(postId)) {
                return p;
            }
        }
        throw new StubServer.Refused(404, "no post " + postId);
    }

    private static boolean isSocial(Map<String, String> p) {
        return p.getOrDefault("SourceType", "").matches("twitter|facebook|instagram");
    }

    private static int popularity(Map<String, String> p) {
        return likes.get(p.get("PostId")).size() + Integer.parseInt(p.get("ReplyCount"));
    }

    /** A page of the feed, or of a hashtag's posts when hashtag is not null. */
    private static String page(Map<String, String> params, String hashtag) {
        Pattern tag = hashtag == null ? null : Pattern.compile("#" + Pattern.quote(hashtag.replaceFirst("^#", ""))
                + "(?![\\p{L}\\p{N}_])", Pattern.CASE_INSENSITIVE);
        String topic = params.getOrDefault("topic", "");
        Comparator<Map<String, String>> order = Comparator.comparing(p -> p.get("TimeStampCreated"));
        if ("mostpopular".equals(params.get("sort"))) {
            order = Comparator.<Map<String, String>>comparingInt(PostStub::popularity).thenComparing(order);
        }
        List<Map<String, String>> found = posts.stream()
                .filter(p -> tag != null ? tag.matcher(p.getOrDefault("PostText", "")).find()
                        : (topic.isEmpty() || topic.equals(p.get("Topic")))
                        && !"0".equals(params.getOrDefault(p.get("SourceType"), "1")))
                .sorted(order.reversed()).collect(Collectors.toList());
        int offset = Math.min(Integer.parseInt(params.getOrDefault("offset", "0")), found.size());
        int end = Math.min(offset + Integer.parseInt(params.getOrDefault("limit", "25")), found.size());
        List<Object> page = new ArrayList<>();
        int social = 0;
        for (Map<String, String> p : found.subList(offset, end)) {
            page.add(answer(p, params.get("registrant")));
            social += isSocial(p) ? 1 : 0;
        }
        return Json.object("socialcount", social, "posts", page);
    }

    private static String like(Map<String, String> params) {
        String registrant = params.getOrDefault("registrant", "");
        if (!registrants.containsKey(registrant)) {
            throw new StubServer.Refused(401, "not signed in");
        }
        Map<String, String> p = find(params.get("id"));
        if (isSocial(p)) {
            throw new StubServer.Refused(403, "posts from social networks cannot be liked here");
        }
        List<String> likers = likes.get(p.get("PostId"));
        if (!likers.remove(registrant)) {
            likers.add(registrant);
        }
        Map<String, Object> a = answer(p, registrant);
        return Json.object("Like", a.get("Like"), "LikeCount", a.get("LikeCount"), "LastLike", a.get("LastLike"));
    }

    /** A post as the platform sends it to registrant. */
    private static Map<String, Object> answer(Map<String, String> p, String registrant) {
        Map<String, String> author = registrants.getOrDefault(p.getOrDefault("RegistrantId", ""), new HashMap<>());
        List<String> likers = likes.get(p.get("PostId"));
        List<Object> mentions = new ArrayList<>();
        for (String id : p.getOrDefault("Mentions", "").split(",")) {
            if (registrants.containsKey(id)) {
                Map<String, String> m = new LinkedHashMap<>();
                m.put("FirstName", registrants.get(id).get("firstname"));
                m.put("name", registrants.get(id).get("name"));
                m.put("id", id);
                mentions.add(m);
            }
        }
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("PostId", p.get("PostId"));
        a.put("RegistrantId", p.getOrDefault("RegistrantId", ""));
        a.put("FirstName", p.getOrDefault("FirstName", author.getOrDefault("firstname", "")));
        a.put("name", p.getOrDefault("name", author.getOrDefault("name", "")));
        a.put("UserName", p.getOrDefault("UserName", ""));
        a.put("imageurl", url(p.getOrDefault("imageurl", author.getOrDefault("imageurl", ""))));
        a.put("Type", p.getOrDefault("Type", "text"));
        a.put("PostImage", url(p.getOrDefault("PostImage", "")));
        a.put("width", p.getOrDefault("width", ""));
        a.put("height", p.getOrDefault("height", ""));
        a.put("PostText", encode(p.getOrDefault("PostText", "").replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")));
        a.put("TimeStampCreated", p.get("TimeStampCreated"));
        a.put("Mentions", mentions);
        a.put("Location", encode(p.getOrDefault("Location", "")));
        a.put("SourceType", p.get("SourceType"));
        a.put("LikeCount", String.valueOf(likers.size()));
        a.put("Like", likers.contains(registrant) ? "1" : "0");
        a.put("ReplyCount", p.get("ReplyCount"));
        Map<String, String> last = likers.isEmpty() ? null : registrants.get(likers.get(likers.size() - 1));
        a.put("LastLike", last == null ? "" : (last.get("firstname") + " " + last.get("name")).trim());
        return a;
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    /** Image paths in the data are relative to this server. */
    static String url(String path) {
        return path.isEmpty() || path.startsWith("http") ? path
                : "http://localhost:" + Integer.getInteger("stub.port", 8080) + "/" + path;
    }
}
