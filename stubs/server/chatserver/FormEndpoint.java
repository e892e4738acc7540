/*
 * Part of the chat server stand-in (the chat server cannot be had here): sendmessage.ls, which
 * takes a visitor's answers to the embed's form. It holds the form (its questions, in order) and
 * each visitor's place in it: an answer is answered with [{"objString": the next question}], or
 * [{"objString": "context_completed"}] after the last. Plug it into a dispatcher: dispatch answers
 * GET /<screen name>/sendmessage.ls and returns null for any other path.
 */
package chatserver;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import serialization.JsonUtil;

public class FormEndpoint {
    private final PexEndpoint realtime;
    /** The form's questions, each {"message", "sender", "mtime", "meta"}. */
    public final List<Hashtable<String, Object>> questions = new CopyOnWriteArrayList<>();
    /** Every answer taken, in order. */
    public final List<RecordedRequest> answers = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> places = new ConcurrentHashMap<>();

    /** The embed's screen name is the one its realtime side gives out. */
    public FormEndpoint(PexEndpoint realtime) {
        this.realtime = realtime;
    }

    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        if (url == null || !url.encodedPath().endsWith("/sendmessage.ls")) {
            return null;
        }
        if (!url.encodedPath().equals("/" + realtime.screenName + "/sendmessage.ls")) {
            return new MockResponse().setResponseCode(404);
        }
        String visitor = url.queryParameter("avuid");
        if (visitor == null || url.queryParameter("msg") == null) {
            return new MockResponse().setResponseCode(400);
        }
        answers.add(request);
        int place = places.merge(visitor, 1, Integer::sum) - 1;
        Hashtable<String, Object> reply = new Hashtable<>();
        reply.put("objString", place < questions.size() ? questions.get(place) : "context_completed");
        return new MockResponse().setBody(JsonUtil.toJson(List.of(reply)));
    }
}
