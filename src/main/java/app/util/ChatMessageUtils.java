/*
 * Turns batches of received ChatMessage objects into MessageEntry items on a Chat: processMessages
 * walks the vector in order and switches on each message's numeric type to one of the add methods.
 * Consecutive agent, bot and history lines from the same sender are merged into the chat's last
 * entry rather than added as new ones. File and image messages carry subject, file name and
 * caption joined by the circled dot in the sender field. Bot messages carry JSON that is flattened
 * into HTML text. Timestamps are formatted through the current operator's ChatConfig held by
 * ChatManager.
 */
package app.util;

import app.cache.ChatManager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.elvavia.livechat.activity.GlobalBean;
import com.elvavia.livechat.entity.Chat;
import com.elvavia.livechat.entity.ChatConfig;
import com.elvavia.livechat.entity.ChatMessage;

import java.util.Date;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import message.MessageEntry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ChatMessageUtils {

    private static final String logTag = "O0oo\u0175O0oo\u0977\u0175";

    /**
     * Either extends the chat's last entry or adds a new one, so an unbroken run of lines from one
     * sender reads as a single bubble. Bot chats use entry type 9 and other chats type 1, and a
     * merge happens only when the last entry already has the matching type and the same author.
     * When it merges, the sequence and timestamp of the later message are dropped and only its
     * text is appended.
     */
    public static void addAgentMessage(final Chat chat,
                                       final ChatMessage chatMessage, boolean isBotChatType) {
        MessageEntry chatRecordItem = chat.getLastChatItem();
        if (chatRecordItem != null
                && chatRecordItem.getAuthor().equals(chatMessage.sender)
                && ((isBotChatType && chatRecordItem.getType() == 9)
                || (!isBotChatType && chatRecordItem.getType() == 1))) {
            chatRecordItem.appendContent(chatMessage.text);
            chat.setHasNew(true);
        } else {
            chat.addChatRecordItem(chatMessage.sequence, new MessageEntry(
                    chatMessage.sender, chatMessage.text,
                    formatTime(chatMessage.timestamp),
                    isBotChatType ? 9 : 1,
                    chatMessage.type));
        }
    }

    /**
     * Adds a plain entry of type 0, with no merging. A text of exactly "" is skipped, but a null
     * text is not caught by this check.
     */
    public static void addTextMessage(final Chat chat, final ChatMessage chatMessage) {
        // there is not textContent in this message
        if ("".equals(chatMessage.text)) {
            return;
        }

        chat.addChatRecordItem(chatMessage.sequence, new MessageEntry(
                chatMessage.sender, chatMessage.text,
                formatTime(chatMessage.timestamp), 0,
                chatMessage.type));
    }

    /**
     * Same as addTextMessage, except the text gets a seconds-precision time suffix, for example
     * "Chat ended" at 14:05:09 becomes "Chat ended(14:05:09)". The entry's own time field stays at
     * HH:mm.
     */
    public static void addTextMessageWithTime(final Chat chat,
                                              final ChatMessage chatMessage) {
        // there is not textContent in this message
        if ("".equals(chatMessage.text)) {
            return;
        }

        chat.addChatRecordItem(chatMessage.sequence, new MessageEntry(
                chatMessage.sender, chatMessage.text + "("
                + formatTimeWithSeconds(chatMessage.timestamp) + ")",
                formatTime(chatMessage.timestamp), 0,
                chatMessage.type));
    }

    /**
     * The file name and caption come from the sender field, not from the message text, which is
     * not used here. The entry's author is the caption and its subject is the first part.
     */
    public static void addFileMessage(final Chat chat, final ChatMessage chatMessage) {
        // subject, file name and caption are separated by the circled dot character
        String[] temp = chatMessage.sender
                .split("\u2299");

        // String.split drops trailing empty strings, so a sender ending in an empty caption yields
        // only two parts and the message is silently skipped.
        if (temp.length == 3) {
            String subject = temp[0];
            String message = temp[1];
            String caption = temp[2];
            int type = 5;
            // The extension is taken from the last dot and lower-cased, so "photo.JPG" gives
            // ".jpg" and type 6. "a.tar.gz" gives ".gz" and a name with no dot gives "", and both
            // keep type 5.
            int dotIndex = message.lastIndexOf(".");
            String fileType = dotIndex >= 0
                    ? message.substring(dotIndex, message.length()).toLowerCase(Locale.ENGLISH) : "";
            if (".png".equals(fileType) || ".gif".equals(fileType)
                    || ".jpg".equals(fileType) || ".jpeg".equals(fileType)) {
                type = 6;
            }
            chat.addChatRecordItem(chatMessage.sequence, new MessageEntry(
                    caption, message, formatTime(chatMessage.timestamp), type,
                    subject, chatMessage.type));
        }
    }

    /**
     * Unlike addFileMessage, the content is the message text and the middle part of the sender is
     * ignored. The type is always 6 whatever the extension.
     */
    public static void addAttachmentMessage(final Chat chat, final ChatMessage chatMessage) {
        String[] temp = chatMessage.sender
                .split("\u2299");

        if (temp.length == 3) {
            String subject = temp[0];
            String caption = temp[2];
            int type = 6;
            chat.addChatRecordItem(chatMessage.sequence, new MessageEntry(
                    caption, chatMessage.text,
                    formatTime(chatMessage.timestamp), type, subject,
                    chatMessage.type));
        }
    }

    /**
     * Hides any typing indicator first, so the history line is not shown under a stale one. It
     * then merges into the last entry only when that entry is type 4 from the same author.
     */
    public static void addHistoryMessage(final Chat chat,
                                         final ChatMessage chatMessage) {
        chat.hideTypingMessage();
        MessageEntry chatRecordItem = chat.getLastChatItem();
        if (chatRecordItem != null
                && chatRecordItem.getType() == 4
                && chatRecordItem.getAuthor().equals(chatMessage.sender)) {

            chatRecordItem.appendContent(chatMessage.text);
            chat.setHasNew(true);
        } else {
            chat.addChatRecordItem(chatMessage.sequence, new MessageEntry(
                    chatMessage.sender, chatMessage.text,
                    formatTime(chatMessage.timestamp), 4,
                    chatMessage.type));
        }
    }

    public static void showTyping(final Chat chat, final ChatMessage chatMessage) {
        chat.showTypingMessage(chatMessage.text);
    }

    /**
     * Adds the raw message text as a new type 8 entry without merging. Its fifth argument is the
     * constant 1 rather than the message type.
     */
    public static void addBotAnswerMessage(final Chat chat, final ChatMessage chatMessage) {
        chat.hideTypingMessage();
        MessageEntry chatRecordItem = chat.getLastChatItem();

        chat.addChatRecordItem(chatMessage.sequence, new MessageEntry(
                chatMessage.sender, chatMessage.text, formatTime(chatMessage.timestamp),
                8, 1));
    }

    /**
     * getCurrentOperator must return a config here; a null would throw a NullPointerException.
     * That exception is caught only when the call comes through processMessages. Its maxVisitors
     * and priorityLevel are passed as the zone arguments to DateUtil.formatDateInZone.
     */
    public static String formatTime(Date date) {
        ChatConfig chatConfig = ChatManager.getInstance().getCurrentOperator();
        return DateUtil.formatDateInZone(date, "HH:mm",
                chatConfig.maxVisitors, chatConfig.priorityLevel);
    }

    public static String formatTimeWithSeconds(Date date) {
        ChatConfig chatConfig = ChatManager.getInstance().getCurrentOperator();
        return DateUtil.formatDateInZone(date, "HH:mm:ss",
                chatConfig.maxVisitors, chatConfig.priorityLevel);
    }

    /**
     * Returns false for an empty vector or when any message throws, and true only when every
     * element was handled. Messages are applied in vector order, and ones already applied before a
     * failure stay in the chat. A failure can be a non-ChatMessage element, JSON that does not
     * parse for type 361, or a null text.
     */
    public static boolean processMessages(Chat chat, Vector messages,
                                          Context context) {
        if (messages.size() == 0) {
            return false;
        }
        try {
            ChatMessage chatMessage = new ChatMessage();
            for (int i = 0; i < messages.size(); i++) {
                chatMessage = (ChatMessage) messages.elementAt(i);
                switch (chatMessage.type) {

                    // Only the file, attachment, numbered text and history cases bump the chat's
                    // message count and last-message preview. The other cases add entries without
                    // touching them.
                    case 61:

                        addFileMessage(chat, chatMessage);
                        String cmdNameString = chatMessage.text;
                        chat.addMsgNum(1);
                        chat.setLastMsg(cmdNameString);

                        break;

                    case 62:
                        addAttachmentMessage(chat, chatMessage);
                        chat.addMsgNum(1);
                        chat.setLastMsg(chatMessage.text);
                        break;
                    case 63:
                        addFileImageMessage(chat, chatMessage, false);
                        break;
                    case 1:
                        // Replaces the placeholder with the literal word "here" before the line is
                        // stored.
                        chatMessage.text = chatMessage.text.replace("{linkText}", "here");
                        addTextMessage(chat, chatMessage);
                        break;
                    case 0:
                        DebugLog.logDebug(logTag, "enumSystemEndChat: ");
                        // This flag decides whether the line gets a seconds-precision time suffix.
                        if (GlobalBean.getInstance().isChatServer9OrLater) {
                            addTextMessageWithTime(chat, chatMessage);
                        } else {
                            addTextMessage(chat, chatMessage);
                        }
                        break;
                    case 102:
                    case 113:
                    case 226:
                        addAgentMessage(chat, chatMessage, false);
                        break;
                    case 3:
                    case 4:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 58:
                    case 59:
                    case 60:
                        addTextMessage(chat, chatMessage);
                        chat.addMsgNum(1);
                        chat.setLastMsg(chatMessage.text);
                        break;
                    case 50:
                        addHistoryMessage(chat, chatMessage);
                        chat.addMsgNum(1);
                        chat.setLastMsg(chatMessage.text);
                        chat.setLastMsg(chatMessage.sender + ":"
                                + chatMessage.text);
                        break;
                    case 93:
                        showTyping(chat, chatMessage);
                        break;
                    case 56:
                    case 110:
                        // drop everything up to the first colon
                        chatMessage.text = chatMessage.text.substring(chatMessage.text.indexOf(":") + 1);
                        addTextMessage(chat, chatMessage);
                        break;
                    case 361:
                        // The text must be a JSON object, or the JSONException ends the whole
                        // batch through the catch below. A non-zero AnswerContentType shows the
                        // raw text as a bot answer. A missing or zero AnswerContentType renders
                        // the intentAnswers array instead.
                        JSONObject botResponseInfo = new JSONObject(chatMessage.text);
                        if (botResponseInfo.has("AnswerContentType") && botResponseInfo.getInt("AnswerContentType") != 0) {
                            addBotAnswerMessage(chat, chatMessage);
                        } else {
                            addBotMessage(chat, chatMessage, 3002);
                        }
                        break;
                    case 362:
                        addBotMessage(chat, chatMessage, 3003);
                        break;
                    case 363:
                        addBotMessage(chat, chatMessage, 3004);
                        break;
                    case 364:
                        addBotMessage(chat, chatMessage, 3005);
                        break;

                    case 51:
                    case 104:
                    case 105:
                    case 106:
                    case 107:
                    case 108:
                    case 109:
                    case 111:
                    case 112:
                    case 140:
                    case 141:
                    case 157:
                    case 158:
                    case 218:
                    case 219:
                    case 220:
                    case 221:
                    case 320:
                    case 321:
                    case 322:
                    case 323:
                    case 324:
                    case 325:
                    case 326:
                    case 327:
                    case 328:
                    case 329:
                    case 330:
                    case 331:
                    case 332:
                    case 333:
                    case 334:
                    case 335:
                    case 336:
                    case 337:
                    case 338:
                    case 339:
                    case 340:
                    case 341:
                    case 342:
                    case 343:
                    case 366:
                    case 371:
                        addTextMessage(chat, chatMessage);
                        break;
                    case 175:
                        addSimpleMessage(chat, chatMessage, true);
                        break;
                    case 64:
                        addSimpleMessage(chat, chatMessage, false);
                        break;
                    case 142:
                        addFileAttachmentMessage(chat, chatMessage, false);
                        break;
                    case 173:
                        addFileAttachmentMessage(chat, chatMessage, true);
                        break;
                    case 174:
                        addFileImageMessage(chat, chatMessage, true);
                        break;
                    case 172:
                        addAgentMessage(chat, chatMessage, true);
                        break;
                    default:
                        break;

                }
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Maps one intent answer to HTML. Types the console cannot show become a grey notice.
     * quickReply and complex read content.text, and any other type reads content as a string. Any
     * exception becomes a grey line holding the escaped exception message, so one bad intent does
     * not drop its siblings. String.valueOf turns a null message into the text "null".
     */
    private static String getBotIntentContent(String type, JSONObject intentJson) {
        String result = "";
        try {
            switch (type) {
                case "button":
                    result = "<font color=\"#AAAAAA\">---<br />Bot button message is not supported on mobile agent console.<br />---</font>";
                    break;
                case "image":
                    result = "<font color=\"#AAAAAA\">---<br />Bot image message is not supported on mobile agent console.<br />---</font>";
                    break;
                case "file":
                    result = "<font color=\"#AAAAAA\">---<br />Bot file message is not supported on mobile agent console.<br />---</font>";
                    break;
                case "quickReply":
                    result = intentJson.getJSONObject("content").getString("text");
                    break;
                case "video":
                    result = "<font color=\"#AAAAAA\">---<br />Bot video message is not supported on mobile agent console.<br />---</font>";
                    break;
                case "complex":
                    result = intentJson.getJSONObject("content").getString("text");
                    break;
                default:
                    result = intentJson.getString("content");
                    break;
            }
        } catch (Exception e) {
            result = "<font color=\"#AAAAAA\">---<br />" + TextUtils.htmlEncode(String.valueOf(e.getMessage())) + "<br />---</font>";
        }
        return result;
    }

    /**
     * Only types 3003 and 3004 add anything; any other type returns "". A parse error or a missing
     * required key is logged and also gives "".
     */
    private static String getBotMessageText(int type, String message) {
        try {
            JSONObject rootJson = new JSONObject(message);
            StringBuffer buffer = new StringBuffer();
            switch (type) {
                case 3003:
                    // Newlines become line breaks and div tags with no attributes are stripped,
                    // but Message is otherwise inserted as HTML without escaping. The related
                    // question names that follow are escaped.
                    buffer.append(rootJson.getString("Message").replaceAll("\n", "<br/>").replaceAll("<\\/*div>", ""));
                    JSONArray relatedQuestionArray = rootJson.optJSONArray("RelatedQuestion");
                    if (relatedQuestionArray != null && relatedQuestionArray.length() > 0) {
                        buffer.append("<br/>");
                        int n = relatedQuestionArray.length();
                        // Numbers the related questions from 1. For a Message of "Hi\nthere" and
                        // questions A and B the result is "Hi<br/>there<br/>1.A<br/>2.B", with no
                        // break after the last question.
                        for (int j = 0; j < n; j++) {
                            JSONObject relatedQuestion = relatedQuestionArray.getJSONObject(j);
                            buffer.append(String.format("%d.%s", j + 1, TextUtils.htmlEncode(relatedQuestion.getString("QuestionName"))));
                            if (j != n - 1) buffer.append("<br/>");
                        }
                    }
                    break;
                case 3004:
                    // Here Message is HTML-escaped, unlike the 3003 branch. TextChatWithAgent is
                    // required, and when it is non-empty it is appended in square brackets.
                    buffer.append(TextUtils.htmlEncode(rootJson.getString("Message")) + "<br/>");
                    String textChatWithAgent = rootJson.getString("TextChatWithAgent");
                    if (!textChatWithAgent.isEmpty()) {
                        buffer.append("[" + TextUtils.htmlEncode(textChatWithAgent) + "]");
                    }
                    break;
            }

            return buffer.toString();
        } catch (JSONException e) {
            Log.e(logTag, "handChatBotMsg: ", e);
        }
        return "";
    }

    /**
     * Joins every intent answer with "<br/>" after each one, including the last. A missing
     * intentAnswers array or a missing type on any element returns "" for the whole message.
     */
    private static String getBotIntentAnswersText(String message) {
        try {
            JSONObject rootJson = new JSONObject(message);
            StringBuffer buffer = new StringBuffer();
            JSONArray intentAnswerArray = rootJson.getJSONArray("intentAnswers");
            for (int j = 0; j < intentAnswerArray.length(); j++) {
                JSONObject intentJson = intentAnswerArray.getJSONObject(j);
                buffer.append(getBotIntentContent(intentJson.getString("type"), intentJson));
                buffer.append("<br/>");
            }

            return buffer.toString();
        } catch (JSONException e) {
            Log.e(logTag, "handChatBotMsg: ", e);
        }
        return "";
    }


    /**
     * Adds a new entry with no merging: type 12 for a visitor and 3001 otherwise.
     */
    public static void addSimpleMessage(Chat chat, ChatMessage chatMessage, boolean isVisitor) {
        chat.addChatRecordItem(chatMessage.sequence, new MessageEntry(
                chatMessage.sender, chatMessage.text,
                formatTime(chatMessage.timestamp),
                isVisitor ? 12 : 3001,
                chatMessage.type));
    }

    /**
     * Image messages may update an existing placeholder instead of adding a new entry. The subject
     * is searched for "file=" followed by exactly 32 letters or digits, and find takes the first
     * such run even when more characters follow it.
     */
    public static void addFileImageMessage(final Chat chat, final ChatMessage chatMessage, boolean isVisitor) {
        String[] temp = chatMessage.sender
                .split("\u2299");

        if (temp.length == 3) {
            String subject = temp[0];
            String caption = temp[2];
            int type = isVisitor ? 10 : 3;
            Pattern pfile = Pattern.compile("file=([0-9a-zA-Z]{32})");
            Matcher mfile = pfile.matcher(subject);
            if (mfile.find()) {
                String fileMd5 = mfile.group(1);
                // When the chat already holds an entry for this key, it is rewritten in place and
                // the method returns. The placeholder therefore keeps its position, sequence and
                // time, and no duplicate is added.
                MessageEntry oldContent = chat.getImageHolder(fileMd5);
                if (oldContent != null) {
                    oldContent.setContent(chatMessage.text);
                    oldContent.setSubject(subject);
                    oldContent.setType(type);
                    chat.setHasNew(true);
                    return;
                }
            }
            chat.addChatRecordItem(chatMessage.sequence, new MessageEntry(
                    caption, chatMessage.text,
                    formatTime(chatMessage.timestamp), type, subject,
                    chatMessage.type));
        }
    }

    /**
     * Clears the typing indicator, renders the JSON by type, then merges or adds as
     * addAgentMessage does for non-bot chats. 3002 and 3005 go through the intent answers path,
     * and 3003 and 3004 through getBotMessageText. If rendering fails, the content is "" and an
     * empty line is still appended or added.
     */
    public static void addBotMessage(Chat chat, ChatMessage chatMessage, int type) {
        chat.hideTypingMessage();
        MessageEntry chatRecordItem = chat.getLastChatItem();

        String content;
        if (type == 3005 || type == 3002) {
            content = getBotIntentAnswersText(chatMessage.text);
        } else {
            content = getBotMessageText(type, chatMessage.text);
        }
        // Merging also requires the last entry's count to be exactly 1. An entry that has already
        // taken an appended line gets no further bot text, and a new entry starts instead.
        if (chatRecordItem != null
                && chatRecordItem.getCount() == 1
                && chatRecordItem.getType() == 1
                && chatRecordItem.getAuthor().equals(chatMessage.sender)) {
            chatRecordItem.appendContent(content);
            chat.setHasNew(true);
        } else {
            chat.addChatRecordItem(chatMessage.sequence,
                    new MessageEntry(chatMessage.sender, content, formatTime(chatMessage.timestamp),
                            1, 1));
        }
    }

    /**
     * Chooses among four types from the extension and the flag. Image extensions give 10 when
     * isAgentSendImage is true and 3 otherwise. Other files give 11 when the flag is true and 2
     * otherwise. For example, with the flag false, "report.pdf" gives 2.
     */
    public static void addFileAttachmentMessage(Chat chat, ChatMessage chatMessage, boolean isAgentSendImage) {
        String[] temp = chatMessage.sender
                .split("\u2299");

        if (temp.length == 3) {
            String subject = temp[0];
            String message = temp[1];
            String caption = temp[2];

            int type = 2;
            int dotIndex = message.lastIndexOf(".");
            String fileType = dotIndex >= 0
                    ? message.substring(dotIndex, message.length()).toLowerCase(Locale.ENGLISH) : "";
            if (".png".equals(fileType) || ".gif".equals(fileType)
                    || ".jpg".equals(fileType) || ".jpeg".equals(fileType)) {
                type = isAgentSendImage ? 10 : 3;
            } else if (isAgentSendImage) {
                type = 11;
            }

            chat.addChatRecordItem(chatMessage.sequence, new MessageEntry(
                    caption, message, formatTime(chatMessage.timestamp), type,
                    subject, chatMessage.type));
        }
    }

}
