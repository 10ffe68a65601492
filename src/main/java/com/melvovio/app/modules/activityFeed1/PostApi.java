package com.melvovio.app.modules.activityFeed1;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.DbRow;
import com.melvovio.app.utils.Http;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import preferences.Preferences;

/**
 * The activity feed's requests to the event platform (AppConfig's api url). Posts come back as
 * rows of text values: PostId, FirstName, name, UserName, imageurl, Type, PostImage, width,
 * height, PostText (URL-encoded, HTML-escaped), TimeStampCreated (UTC), Mentions (JSON text),
 * Location (URL-encoded), SourceType, LikeCount, Like, ReplyCount, RegistrantId, LastLike.
 */
public class PostApi {

    /**
     * The callback gets the row it was given and the platform's answer row (null when the request
     * failed).
     */
    public interface PostActionCallback {
        void onResult(Object oldRow, Object newRow);
    }

    /** Posts per page. */
    static final int PAGE_SIZE = 25;
    /** Comments per page. */
    static final int COMMENT_PAGE_SIZE = 20;

    /**
     * Threads are made as needed and idle ones reused; getPost's requests run here.
     */
    private static final ExecutorService worker = Executors.newCachedThreadPool();

    /**
     * One page of the feed, newest first ("mostrecent") or by likes and replies ("mostpopular"),
     * from offset, of the topic (none or TOPIC_ID_GENERAL_: all) and the source types asked for.
     * A page with posts starts with a header row: KEY_POST_COUNT (posts in the page) and
     * KEY_POST_SOCIAL_COUNT (those from social networks). Null when the request fails.
     */
    public List<DbRow> getPosts(Context context, String topicId, String sortOrder, String offset, boolean organizer,
                                boolean speaker, boolean attendee, boolean twitter, boolean facebook, boolean ignoreCache) {
        // TOPIC_ID_GENERAL_ is sent as an empty topic, meaning all topics. A null topic is sent
        // empty as well, by request.
        String topic = "TOPIC_ID_GENERAL_".equals(topicId) ? "" : topicId;
        return page(request("GET", "activityfeed/posts", ignoreCache, "topic", topic, "sort", sortOrder,
                "offset", offset, "limit", String.valueOf(PAGE_SIZE), "registrant", Preferences.getUserId(),
                "organizer", flag(organizer), "speaker", flag(speaker), "attendee", flag(attendee),
                "twitter", flag(twitter), "facebook", flag(facebook)));
    }

    /**
     * One page of the posts that carry the hashtag, as getPosts.
     */
    public List<DbRow> getHashtagPosts(Context context, String sortOrder, String offset, String hashtag, boolean ignoreCache) {
        return page(request("GET", "activityfeed/hashtag", ignoreCache, "tag", hashtag, "sort", sortOrder,
                "offset", offset, "limit", String.valueOf(PAGE_SIZE), "registrant", Preferences.getUserId()));
    }

    /**
     * One post; an empty row when it cannot be had. Callers on the main thread wait for it,
     * while the request itself runs on another thread.
     */
    public DbRow getPost(final String postId) {
        try {
            // The wait ends after 15 s. A request may take up to 10 s to connect and 10 s to read,
            // 20 s in all, so it can outlast the wait and keep running on the worker.
            String answer = worker.submit(() -> request("GET", "activityfeed/post", true,
                    "id", postId, "registrant", Preferences.getUserId())).get(15, TimeUnit.SECONDS);
            if (answer != null) {
                return row(new JSONObject(answer));
            }
        } catch (Exception e) {
            Logger.Console.debug("PostApi", "post " + postId + ": " + e);
        }
        // Any failure gives an empty row: no answer, bad JSON or a timeout. Callers test
        // values.isEmpty(), as fetchPost does.
        return new DbRow();
    }

    /**
     * The post for the post detail (a background thread); null when it cannot be had.
     */
    public DbRow fetchPost(Context context, String postId) {
        // This blocks for up to 15 s.
        DbRow post = getPost(postId);
        if (post.values.isEmpty()) {
            return null;
        }
        // The platform sends PostText URL-encoded; the detail shows it as it gets it.
        try {
            // A missing PostText decodes to "", so the key is always set. URLDecoder turns '+'
            // into a space. Malformed escapes throw, and the encoded text is kept.
            post.put("PostText", URLDecoder.decode(post.getOrDefault("PostText", ""), "UTF-8"));
        } catch (Exception e) {
            Logger.Console.debug("PostApi", "post text: " + e);
        }
        return post;
    }

    /**
     * A page of the post's comments, oldest first, from offset: rows with PostId, RegistrantId,
     * FirstName, name, UserName, imageurl, PostText (HTML-escaped) and TimeStampCreated (UTC).
     * Null when the request fails.
     */
    public List<DbRow> fetchComments(Context context, String postId, String offset) {
        String answer = request("GET", "activityfeed/comments", true, "id", postId, "offset", offset,
                "limit", String.valueOf(COMMENT_PAGE_SIZE));
        if (answer == null) {
            return null;
        }
        try {
            JSONArray comments = new JSONArray(answer);
            List<DbRow> rows = new ArrayList<>();
            for (int i = 0; i < comments.length(); i++) {
                rows.add(row(comments.getJSONObject(i)));
            }
            return rows;
        } catch (JSONException e) {
            Logger.Console.debug("PostApi", "comments: " + e);
            // Null for a failure; an empty array gives an empty list.
            return null;
        }
    }

    /**
     * The comment that the comment editor returns (the platform's JSON record of it) as a row;
     * text that is no JSON record becomes the row's PostText.
     */
    public DbRow parseComment(String comment) {
        try {
            return row(new JSONObject(comment));
        } catch (JSONException e) {
            // Text that is no JSON object, plain comment text included, ends up here.
            DbRow row = new DbRow();
            row.put("PostText", comment);
            return row;
        }
    }

    /**
     * Likes the post for the signed-in user, or takes the like back when there is one. The
     * callback gets, on the main thread, the post and a row with Like, LikeCount and LastLike
     * (null when the request failed).
     */
    public void likePost(Context context, final DbRow post, final PostActionCallback callback) {
        DbRow result = null;
        // The request runs on the calling thread and blocks, so call this off the main thread. The
        // registrant comes from the "id" preference.
        String answer = request("POST", "activityfeed/like", true, "id", post.get("PostId"),
                "registrant", Preferences.getInstance(context).getString("id"));
        try {
            result = answer == null ? null : row(new JSONObject(answer));
        } catch (JSONException e) {
            Logger.Console.debug("PostApi", "like: " + e);
        }
        final DbRow newRow = result;
        // The post always goes out, even on failure, so the callback runs exactly once with newRow
        // null then.
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(post, newRow));
    }

    /**
     * The signed-in user's registrant row (firstname, name, imageurl); null when there is none.
     */
    public DbRow getRegistrant(Context context) {
        String id = Preferences.getInstance(context).getString("id");
        // Without a signed-in id no request is made.
        if (StringUtils.isEmpty(id)) {
            return null;
        }
        try {
            String answer = request("GET", "activityfeed/registrant", true, "id", id);
            return answer == null ? null : row(new JSONObject(answer));
        } catch (JSONException e) {
            Logger.Console.debug("PostApi", "registrant: " + e);
            return null;
        }
    }

    private static String flag(boolean on) {
        return on ? "1" : "0";
    }

    private static List<DbRow> page(String answer) {
        if (answer == null) {
            return null;
        }
        List<DbRow> rows = new ArrayList<>();
        try {
            JSONObject page = new JSONObject(answer);
            // A missing "posts" array throws, so the page is null.
            JSONArray posts = page.getJSONArray("posts");
            // The header comes only with posts, so an empty page gives an empty list. For example,
            // 25 posts give 26 rows, the first with KEY_POST_COUNT "25".
            if (posts.length() > 0) {
                DbRow header = new DbRow();
                header.put("KEY_POST_COUNT", String.valueOf(posts.length()));
                // A page without "socialcount" counts 0 social posts.
                header.put("KEY_POST_SOCIAL_COUNT", page.optString("socialcount", "0"));
                rows.add(header);
            }
            for (int i = 0; i < posts.length(); i++) {
                rows.add(row(posts.getJSONObject(i)));
            }
            return rows;
        } catch (JSONException e) {
            Logger.Console.debug("PostApi", "page: " + e);
            return null;
        }
    }

    /**
     * A JSON record as a row of texts; nested arrays and objects are kept as JSON text.
     */
    public static DbRow row(JSONObject json) {
        DbRow row = new DbRow();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // JSON nulls are left out, so the key is absent from the row. The leaderboard instead
            // keeps the key with a null value.
            if (!json.isNull(key)) {
                // Numbers and booleans become their text. Nested arrays and objects become their
                // JSON text.
                row.put(key, String.valueOf(json.opt(key)));
            }
        }
        return row;
    }

    /**
     * Sends a request to the platform: path under the api url, params as name/value pairs (with
     * the event id added), in the query for GET and as a form for POST. The answer's text, or
     * null when the request fails or is refused.
     */
    public static String request(String method, String path, boolean ignoreCache, String... params) {
        // The event id always comes first. Only values are encoded; names go in as written.
        StringBuilder form = new StringBuilder("event=").append(StringUtils.encode(AppConfig.getInstance().getEventId()));
        // A trailing name without a value is dropped. For example, ("id", "7", "x") gives
        // event=…&id=7.
        for (int i = 0; i + 1 < params.length; i += 2) {
            form.append('&').append(params[i]).append('=').append(StringUtils.encode(params[i + 1] == null ? "" : params[i + 1]));
        }
        String url = AppConfig.getInstance().getApiUrl() + path;
        try {
            // GET sends the form as the query; other methods send it as the body below.
            HttpURLConnection connection = (HttpURLConnection) new URL("GET".equals(method) ? url + "?" + form : url).openConnection();
            // ignoreCache turns off the connection's response cache.
            connection.setUseCaches(!ignoreCache);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod(method);
            if (!"GET".equals(method)) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // Only 200 is success; other statuses give null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.Console.debug("PostApi", path + ": " + connection.getResponseCode());
                return null;
            }
            return new String(Http.readAll(connection.getInputStream()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Logger.Console.debug("PostApi", path + ": " + e);
            return null;
        }
    }
}
