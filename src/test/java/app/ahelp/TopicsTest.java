/*
 * Applies topics fetched from the server and reports the outcome back. Status 1 (to_be_added)
 * subscribes the topic and reports 2 (added). Status 3 (to_be_removed) unsubscribes it and reports
 * 4 (removed). Status 2 is left as it is. An empty list is fetched once more three seconds later
 * through the main looper. Topic status numbers and enum values also convert both ways.
 */
package app.ahelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class TopicsTest extends AHelpTestBase {

    private static JSONObject topic(int id, String slug, int status) throws Exception {
        return new JSONObject().put("topic", id).put("topic_slug", slug).put("status", status).put("status_detail", "");
    }

    @Test
    public void topicsFromTheServerAreAppliedAndReported() throws Exception {
        startServer(new JSONArray().put(topic(1, "news", 1)).put(topic(2, "old", 3)).put(topic(3, "kept", 2)));
        Set<String> subscribed = FirebaseMessaging.getInstance().getSubscribedTopics();
        // "old" is subscribed beforehand so that its removal can be observed.
        subscribed.add("old");

        String userId = buildRegistered();
        JSONArray topics = server.device(userId).getJSONArray("topics");
        // topics is the server's own array; waiting until the second entry reports 4 means every
        // entry has been handled.
        waitFor(() -> topics.getJSONObject(1).getInt("status") == 4);

        assertTrue(subscribed.contains("news"));
        assertFalse(subscribed.contains("old"));
        assertEquals(2, topics.getJSONObject(0).getInt("status"));
        assertEquals(2, topics.getJSONObject(2).getInt("status"));
    }

    @Test
    public void anEmptyListIsFetchedOnceMoreAfterThreeSeconds() throws Exception {
        String userId = buildRegistered();
        // This waits until the delayed refetch is scheduled on the main looper.
        waitFor(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis());

        // The topic is added only after the first, empty fetch, so it is not subscribed until the
        // clock moves on three seconds.
        server.device(userId).getJSONArray("topics").put(topic(5, "late", 1));
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("late"));
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        waitFor(() -> FirebaseMessaging.getInstance().getSubscribedTopics().contains("late"));
    }

    @Test
    public void statusCodesBothWays() {
        Topic topic = new Topic();
        TopicStatus[] order = {TopicStatus.to_be_added, TopicStatus.added, TopicStatus.to_be_removed, TopicStatus.removed};
        for (int code = 1; code <= 4; code++) {
            topic.setStatus(code);
            assertEquals(order[code - 1], topic.getStatus());
            assertEquals(code, topic.getStatusNumber());
        }
        // 0 is outside 1–4 and falls back to added.
        topic.setStatus(0);
        assertEquals(TopicStatus.added, topic.getStatus());
    }
}
