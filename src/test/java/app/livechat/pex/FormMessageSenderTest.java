/*
 * Robolectric tests of FormMessageSender, which sends a visitor's pending form answer to the local
 * ChatServer and acts on the reply. start seeds the preferences with a screen name and three
 * departments, stores chat c1 on both the server and ChatDatabase, and saves the pending message
 * p1 in Sending state. answer builds a sender for c1 and p1, runs it on the test thread, and then
 * drains the main looper so listener callbacks land in told. Tests queue form questions on
 * server.getForm() before answering. They then check p1's status, the questions stored next to p1,
 * the chat record and the preferences.
 */
package app.livechat.pex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.zoho.livechat.android.models.Department;
import com.zoho.livechat.android.models.SalesIQChat;

import com.zoho.livechat.android.provider.MobilistenInitProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import chatserver.ChatServer;
import core.DeviceConfig;
import listeners.ChatListener;
import model.Chat;
import model.ChatAttachment;
import model.ChatAttachment.MessageOrder;
import serialization.JsonUtil;
import store.ChatDatabase;

@RunWith(RobolectricTestRunner.class)
public class FormMessageSenderTest {
    private ChatServer server;
    private SharedPreferences prefs;
    private ChatDatabase db;
    private Chat chat;
    /**
     * Callback lines in call order, "completed <chid>" or "<department name> <chid>"; they build
     * up across every answer within one test.
     */
    private final List<String> told = new ArrayList<>();

    @Before
    public void start() {
        Robolectric.setupContentProvider(MobilistenInitProvider.class);
        server = new ChatServer().start(RuntimeEnvironment.getApplication());
        // The stored screen name is one the test server accepts; failuresErrorsAndMissingVisitor
        // swaps in another to make the send fail.
        prefs = DeviceConfig.getPreferences();
        // Departments as JSON: Sales and Support available, Billing not.
        prefs.edit().putString("screenname", "velsarex").putString("departments",
                "[{\"id\":\"d1\",\"name\":\"Sales\",\"available\":true},{\"id\":\"d2\",\"name\":\"Support\",\"available\":true},"
                        + "{\"id\":\"d3\",\"name\":\"Billing\",\"available\":false}]").commit();
        db = ChatDatabase.getInstance(RuntimeEnvironment.getApplication());
        chat = new Chat();
        chat.setId("c1");
        server.addChat(chat);
        // c1 is known both to the server and to the local store that the assertions read.
        db.saveChat(chat);
        // p1 is the answer being sent, stored at time 1000 in Sending state so tests can watch it
        // become Sent or Failure.
        db.saveMessage(new ChatAttachment("p1", "c1", "visitor-1", null, "Ann", ChatAttachment.MessageType.Text, MessageOrder.Sending, 1000L));
    }

    @After
    public void stop() {
        server.stop();
    }

    private static Hashtable<String, Object> question(String json) {
        // Parses one question in the shape the server sends; the cast assumes a JSON object comes
        // back as a Hashtable.
        return (Hashtable<String, Object>) JsonUtil.fromJson(json);
    }

    /** Sends the answer "Ann" for chat c1 as the app would, and runs what it posts to the main thread. */
    private void answer(String visitorId) {
        // The third argument is the answer text and the fourth the id of the pending message.
        FormMessageSender sender = new FormMessageSender(new SalesIQChat(chat), visitorId, "Ann", "p1");
        sender.setListener(new ChatListener() {
            @Override
            public void onFormContextCompleted(String chid) {
                told.add("completed " + chid);
            }

            @Override
            public void onDepartmentSelected(Department department, String chid) {
                told.add(department.getName() + " " + chid);
            }
        });
        // run() is called directly, so the network exchange finishes on this thread before the
        // looper is idled.
        sender.run();
        ShadowLooper.idleMainLooper();
    }

    private List<ChatAttachment> questionsStored() {
        // Copied into a new list before removeIf, so only this copy loses p1. What remains are the
        // messages the sender stored.
        List<ChatAttachment> messages = new ArrayList<>(db.getMessages("c1", null));
        messages.removeIf(message -> message.getMessageId().equals("p1"));
        return messages;
    }

    @Test
    public void answerIsSentAndNextQuestionStored() {
        // A question with an empty message and a visitor_email field, from "Form bot" at mtime
        // 5000.
        server.getForm().questions.add(question("{\"message\":\"\",\"sender\":\"Form bot\",\"mtime\":5000,\"meta\":{\"field\":{\"type\":\"visitor_email\"}}}"));
        answer("visitor-1");

        // The visitor id travels as the avuid query parameter of the answer request.
        assertEquals("visitor-1", server.getForm().answers.get(0).getRequestUrl().queryParameter("avuid"));
        assertEquals(MessageOrder.Sent, db.getMessage("p1").getStatus());
        ChatAttachment asked = questionsStored().get(0);
        // The stored question's text is l_2_Y0. The same text reaches the server and the saved
        // form_response.
        assertEquals("l_2_Y0", asked.getMessage());
        assertEquals("form_sender", asked.getSenderId());
        assertEquals("Form bot", asked.getSenderName());
        assertTrue(asked.getAttachmentPart().isForm() && asked.getAttachmentPart().getContent().contains("visitor_email"));
        assertEquals("l_2_Y0", server.messagesOf("c1").get(0).getMessage());
        Chat stored = db.getChat("c1");
        // The chat takes the question's mtime 5000 as its last message time and gains one unread
        // message.
        assertEquals(5000L, stored.getLastMessageTime());
        assertEquals(1, stored.getUnreadCount());
        assertTrue(prefs.getString("form_response", "").contains("l_2_Y0"));
    }

    @Test
    public void choicesOfferDepartmentsOrChooseOne() {
        // Suggestions naming two departments.
        String choices = "{\"message\":\"Which team?\",\"meta\":{\"suggestions\":[\"Sales\",\"Support\"]}}";
        server.getForm().questions.add(question(choices));
        answer("visitor-1");
        ChatAttachment asked = questionsStored().get(0);
        assertEquals("Which team?", asked.getMessage());
        assertTrue(asked.getAttachmentPart().getContent().contains("Support"));
        // The chat has no department yet and two are offered, so the question is stored with its
        // suggestions and no callback fires.
        assertTrue(told.isEmpty());

        // A chat that already names a department: that one is reported, nothing is asked.
        chat.setDepartmentName("support");
        // The chat's "support" matches the department Support regardless of case. That department
        // is reported, and the question count stays at 1.
        server.getForm().questions.add(question(choices));
        answer("visitor-1");
        assertEquals(List.of("Support c1"), told);
        assertEquals(1, questionsStored().size());

        // One available department is chosen at once.
        chat.setDepartmentName(null);
        // Billing has no "available" flag, so only Sales counts. It is chosen at once, reported,
        // and its id d1 saved on the chat, again with no new question stored.
        prefs.edit().putString("departments", "[{\"id\":\"d1\",\"name\":\"Sales\",\"available\":true},{\"id\":\"d3\",\"name\":\"Billing\"}]").commit();
        server.getForm().questions.add(question(choices));
        answer("visitor-1");
        assertEquals(List.of("Support c1", "Sales c1"), told);
        assertEquals("d1", db.getChat("c1").getDeptid());
        assertEquals(1, questionsStored().size());
    }

    @Test
    public void completedFormAssignsDepartmentOrClearsStoredForm() {
        // With no question queued, the form ends: completion is reported, the chat gets d1, and
        // form_context_completed is set.
        answer("visitor-1");
        assertEquals(List.of("completed c1"), told);
        assertEquals("d1", db.getChat("c1").getDeptid());
        assertTrue(prefs.getBoolean("form_context_completed", false));

        // With a stored form response of "{}", the chat takes the department name Sales,
        // form_response is removed, and no question is stored.
        prefs.edit().putString("form_response", "{}").commit();
        answer("visitor-1");
        assertEquals("Sales", db.getChat("c1").getDepartmentName());
        assertFalse(prefs.contains("form_response"));
        assertTrue(questionsStored().isEmpty());
    }

    @Test
    public void failuresErrorsAndMissingVisitor() {
        // With no visitor id nothing reaches the server and p1 stays Sending.
        answer(null);
        assertTrue(server.getForm().answers.isEmpty());
        assertEquals(MessageOrder.Sending, db.getMessage("p1").getStatus());

        // A screen name the server rejects turns p1 into Failure.
        prefs.edit().putString("screenname", "someone-else").commit();
        answer("visitor-1");
        assertEquals(MessageOrder.Failure, db.getMessage("p1").getStatus());

        prefs.edit().putString("screenname", "velsarex").commit();
        // An errorMessage reply still marks p1 Sent, even after the earlier Failure, but stores
        // neither a question nor a form response.
        server.getForm().questions.add(question("{\"errorMessage\":\"Bad email\"}"));
        answer("visitor-1");
        assertEquals(MessageOrder.Sent, db.getMessage("p1").getStatus());
        assertTrue(questionsStored().isEmpty());
        assertNull(prefs.getString("form_response", null));

        server.stop(); // no server answers: the connection is refused
        answer("visitor-1");
        // A refused connection also ends in Failure.
        assertEquals(MessageOrder.Failure, db.getMessage("p1").getStatus());
    }
}
