/*
 * Sends one visitor form answer to the server on its own thread and turns the server's reply into
 * chat updates. run() issues a GET to sendmessage.ls, marks the pending message Sent or Failure by
 * pendingId, then reads the first reply entry. A string reply may complete the form context. A map
 * reply carries the next form question, which is saved with ChatStore.setFormResponse and may be
 * posted into the chat with a suggestion attachment. Department choices and context completion
 * reach the ChatListener through Runnables posted via getApplicationManager().B() rather than
 * being called on this thread.
 */
package app.livechat.pex;

import com.zoho.livechat.android.ZohoLiveChat;
import com.zoho.livechat.android.l_2;
import com.zoho.livechat.android.models.Department;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.provider.MobilistenInitProvider;
import com.zoho.livechat.android.provider.a_2;
import com.zoho.livechat.android.utils.LiveChatUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;

import api.ApiUrls;
import model.ChatAttachment;
import chatstate.ChatStateUtil;
import core.CounterUtil;
import forms.FormResponse;
import helpers.TextUtils2;
import listeners.ChatListener;
import imageviewer.MessagesUtil;
import serialization.JsonUtil;
import store.ChatStore;
import store.DepartmentUtil;

public class FormMessageSender extends Thread {
    private SalesIQChat chat;
    /**
     * pendingId names the locally stored message whose status run() updates; message is the raw
     * answer text that is encoded into the URL.
     */
    private String message, visitorId, pendingId;
    /**
     * Optional; when set it is serialized to JSON and URL-encoded into the meta query parameter.
     */
    private Hashtable meta;
    /**
     * May stay null; each posted Runnable checks it when it runs, and values set before start()
     * are visible to run().
     */
    private ChatListener listener;

    public FormMessageSender(SalesIQChat chat, String visitorId, String message, String pendingId) {
        this.chat = chat;
        this.visitorId = visitorId;
        this.message = message;
        this.pendingId = pendingId;
    }

    public void setListener(ChatListener listener) {
        this.listener = listener;
    }

    public void setMeta(Hashtable meta) {
        this.meta = meta;
    }

    @Override
    public void run() {
        // Without a visitor id or a message nothing is sent, and the pending message keeps
        // whatever status it had.
        if (visitorId != null && message != null) {
            // Becomes true once the status is Sent, so a later failure while parsing the reply is
            // only logged and does not turn the message into Failure.
            boolean sent = false;
            try {
                // Both values are URL-encoded as UTF-8; for example the message "a b&c" becomes
                // msg=a+b%26c.
                String url = ApiUrls.getBaseUrl() + "/" + LiveChatUtil.getScreenName() + "/sendmessage.ls?avuid=" + visitorId
                        + "&msg=" + URLEncoder.encode(message, "UTF-8");
                if (meta != null) {
                    url += "&meta=" + URLEncoder.encode(JsonUtil.toJson(meta), "UTF-8");
                }
                LiveChatUtil.log("Form: SendMessage.ls url: " + url);
                // No request method is set, so HttpURLConnection sends a GET, and
                // getResponseCode() is what performs the request.
                HttpURLConnection conn = LiveChatUtil.getCommonHeaders((HttpURLConnection) new URL(url).openConnection());
                // Connect and read waits are each capped at 30000 ms.
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(true);
                int responseCode = conn.getResponseCode();
                LiveChatUtil.log("Form: SendMessage.ls | code : " + responseCode);
                // Only 200 counts as success; any other code marks the pending message as Failure.
                // An exception before that, such as a timeout, marks it as Failure too.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    MessagesUtil.updateStatus(chat.getChid(), pendingId, ChatAttachment.MessageOrder.Sent);
                    sent = true;
                    String data = TextUtils2.readStream(conn.getInputStream());
                    // The body must be a JSON array and only its first element is read. Its
                    // objString value decides the rest: a String is a context signal, and anything
                    // else is cast to a map. An empty array throws, leaving the status Sent.
                    ArrayList<Hashtable<String, Object>> replies = (ArrayList<Hashtable<String, Object>>) JsonUtil.fromJson(data);
                    Object reply = replies.get(0).get("objString");
                    if (!(reply instanceof String)) {
                        Hashtable<String, Object> resp = (Hashtable<String, Object>) reply;
                        if (resp.containsKey("mtime")) {
                            if (chat != null) {
                                chat.setLastmsgtime(LiveChatUtil.getLong(resp.get("mtime")));
                            }
                        }
                        if (chat != null) {
                            // The unread count rises by one only for a map reply, never for a
                            // string signal.
                            chat.setUnreadCount(chat.getUnreadCount() + 1);
                        }
                    }

                    if (chat != null) {
                        // Reloads the latest stored message for this chat before syncing, so the
                        // conversation reflects the message just marked Sent.
                        chat.setLastMessage(MessagesUtil.getLastMessage(chat.getConvID(), chat.getChid()));
                    }
                    a_2.INSTANCE.syncConversation(chat);
                    ChatAttachment.AttachmentPart attachment = null;
                    if (reply instanceof String) {
                        // Only the context_completed signal is acted on, compared
                        // case-insensitively; any other string reply ends processing here.
                        if ("context_completed".equalsIgnoreCase("" + reply)) {
                            // With no department yet, the first entry of the department list is
                            // assigned and synced, and an empty list leaves the chat without one.
                            // When the chat already has a department, the stored form response is
                            // cleared instead.
                            if (chat != null && chat.getDeptid() == null) {
                                ArrayList<Department> departments = DepartmentUtil.getDepartments(false, null);
                                if (departments.size() > 0) {
                                    Department departmentSelected = departments.get(0);
                                    chat.setDeptid(departmentSelected.getId());
                                    chat.setDepartmentName(departmentSelected.getName());
                                    a_2.INSTANCE.syncConversation(chat);
                                }
                            } else {
                                ChatStore.setFormResponse(null);
                            }
                            // Runs on both paths, before the listener is told through the posted
                            // Runnable.
                            LiveChatUtil.setFormContextCompleted();
                            ZohoLiveChat.getApplicationManager().B().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onFormContextCompleted(chat.getChid());
                                    }
                                }
                            });
                        }
                    } else {
                        Hashtable<String, Object> form = (Hashtable<String, Object>) reply;
                        // A map that carries errorMessage is ignored: no form response is stored
                        // and nothing is posted.
                        if (!form.containsKey("errorMessage")) {
                            FormResponse formResponse = new FormResponse(form);

                            // A question with meta but a blank message gets a label from a string
                            // resource. The resource is picked by field type, compared
                            // case-insensitively, or by the presence of suggestions; an unmatched
                            // field type leaves the message empty.
                            if (formResponse.getMeta() != null && formResponse.getMessage().trim().length() == 0) {
                                String name = "";
                                if (formResponse.getMeta().getField() != null) {
                                    String fieldType = formResponse.getMeta().getField().getType();
                                    if (fieldType.equalsIgnoreCase("visitor_name")) {
                                        name = MobilistenInitProvider.e().getString(l_2.Z0);
                                    } else if (fieldType.equalsIgnoreCase("visitor_email")) {
                                        name = MobilistenInitProvider.e().getString(l_2.Y0);
                                    } else if (fieldType.equalsIgnoreCase("visitor_phone")) {
                                        name = MobilistenInitProvider.e().getString(l_2.a1);
                                    } else if (fieldType.equalsIgnoreCase("campaign")) {
                                        name = MobilistenInitProvider.e().getString(l_2.U0);
                                    }
                                } else if (formResponse.getMeta().getSuggestions() != null) {
                                    name = MobilistenInitProvider.e().getString(l_2.X0);
                                }
                                formResponse.setMessage(name);
                            }
                            ChatStore.setFormResponse(formResponse);
                            LiveChatUtil.log("Form: SendMessage.ls resp: " + formResponse.toString());
                            String receiverName = null;
                            String receiverId = null;
                            boolean isBotAttender = false;
                            // Attender name, id and bot flag are taken only when the chat status
                            // is 5; otherwise the fallbacks below apply.
                            if (chat.getStatus() == 5) {
                                receiverName = chat.getAttenderName();
                                isBotAttender = chat.isBotAttender();
                                receiverId = chat.getAttenderid();
                            }
                            // Blank values count as missing. The id falls back to "form_sender",
                            // and the name falls back to the response's sender name and then to
                            // the l_2.e1 string.
                            if (receiverId == null || receiverId.trim().isEmpty()) {
                                receiverId = "form_sender";
                            }
                            if (receiverName == null || receiverName.trim().isEmpty()) {
                                receiverName = formResponse.getSenderName();
                            }

                            if (receiverName == null || receiverName.trim().isEmpty()) {
                                receiverName = MobilistenInitProvider.e().getString(l_2.e1);
                            }
                            // The new message id is one past the current counter, so a counter of
                            // 41 gives 42; the counter itself is not advanced here.
                            long msgID = CounterUtil.getCounter() + 1L;

                            ChatAttachment msgItem = null;
                            // With no meta, the response is stored but no message is added to the
                            // chat.
                            if (formResponse.getMeta() != null) {
                                if (formResponse.getMeta().getSuggestions() != null) {
                                    // The boolean passed to getDepartments is true only when the
                                    // chat status is 5 or 6.
                                    ArrayList<Department> departments = DepartmentUtil.getDepartments(chat.getStatus() == 5 || chat.getStatus() == 6, null);
                                    // When the chat already names a department, the first
                                    // case-insensitive name match is reported to the listener and
                                    // no suggestion message is built; with no match nothing is
                                    // reported.
                                    if (chat != null && chat.getDepartmentName() != null) {
                                        for (int i = 0; i < departments.size(); i++) {
                                            if (departments.get(i).getName().equalsIgnoreCase(chat.getDepartmentName())) {
                                                final Department departmentSelected = departments.get(i);
                                                ZohoLiveChat.getApplicationManager().B().post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (listener != null) {
                                                            listener.onDepartmentSelected(departmentSelected, chat.getChid());
                                                        }
                                                    }
                                                });
                                                break;
                                            }
                                        }
                                    } else {
                                        // With several departments, the question is shown with the
                                        // suggestions as a wrapped attachment. With exactly one,
                                        // that department is assigned, synced and reported without
                                        // showing a message. With none, nothing happens.
                                        if (departments.size() > 1) {
                                            msgItem = ChatAttachment.from(MessagesUtil.buildMessage(chat, formResponse.getMessage(), msgID, receiverId, receiverName, null, ChatAttachment.MessageType.Text, ChatAttachment.MessageOrder.Sent), isBotAttender);
                                            attachment = MessagesUtil.toAttachment(formResponse.getMeta());
                                            attachment = ChatAttachment.AttachmentPart.wrap(attachment, true);
                                        } else if (departments.size() == 1) {
                                            Department preSelectedDepartment = departments.get(0);
                                            chat.setDeptid(preSelectedDepartment.getId());
                                            chat.setDepartmentName(preSelectedDepartment.getName());
                                            a_2.INSTANCE.syncConversation(chat);
                                            ZohoLiveChat.getApplicationManager().B().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (listener != null) {
                                                        listener.onDepartmentSelected(preSelectedDepartment, chat.getChid());
                                                    }
                                                }
                                            });
                                        }
                                    }
                                } else {
                                    // A question without suggestions always produces a text
                                    // message, and its attachment is wrapped only when
                                    // toAttachment returns one.
                                    msgItem = ChatAttachment.from(MessagesUtil.buildMessage(chat, formResponse.getMessage(), msgID, receiverId, receiverName, "", ChatAttachment.MessageType.Text, ChatAttachment.MessageOrder.Sent), isBotAttender);
                                    attachment = MessagesUtil.toAttachment(formResponse.getMeta());
                                    if (attachment != null) {
                                        attachment = ChatAttachment.AttachmentPart.wrap(attachment, true);
                                    }
                                }
                                // msgItem stays null on the department-match and single-department
                                // paths, so nothing is sent or refreshed there.
                                if (msgItem != null) {
                                    // Text and attachment are combined into one message when an
                                    // attachment exists; otherwise the text goes out alone.
                                    MessagesUtil.sendMessage(attachment != null ? ChatAttachment.combine(msgItem, attachment) : msgItem, true);
                                    ChatStateUtil.refreshChat(chat.getChid());
                                }
                            }
                        }
                    }
                } else {
                    MessagesUtil.updateStatus(chat.getChid(), pendingId, ChatAttachment.MessageOrder.Failure);
                }
            } catch (Exception e) {
                LiveChatUtil.log(e);
                // Only a failure before the Sent update marks the message Failure; failures after
                // it leave the message Sent.
                if (!sent) {
                    MessagesUtil.updateStatus(chat.getChid(), pendingId, ChatAttachment.MessageOrder.Failure);
                }
            }
        }
    }
}
