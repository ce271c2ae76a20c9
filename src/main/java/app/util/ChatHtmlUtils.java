/*
 * Helpers for showing chat content. buildTranscriptHtml turns transcript lines into one HTML
 * string: it colors agent, note and visitor names, HTML-encodes names and some messages through
 * encodeIfNeeded, and finally neutralises script tags with escapeScriptTags. The other helpers
 * size a ListView to fit its rows, load an asset image into an ImageView and parse HTML across
 * Android versions.
 */
package app.util;

import app.cache.ChatManager;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.elvavia.livechat.entity.ChatConfig;
import com.elvavia.livechat.entity.TranscriptLine;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public abstract class ChatHtmlUtils {
    public static String buildTranscriptHtml(Vector transcript){
        StringBuffer htmlContent = new StringBuffer();

        ChatConfig chatConfig = ChatManager.getInstance().getCurrentOperator();
        // keeps its value from the previous record when the sender type is neither visitor nor agent
        boolean isAgent = false;
        boolean showName;
        boolean htmlEncoded;
        boolean isNote;
        for (TranscriptLine record : (Vector<TranscriptLine>) transcript){
            // Sender types 0, 1 and 3 get a name prefix, with 1 and 3 treated as agents and 0 as a
            // visitor. Any other type gets no name, and its message is HTML-encoded.
            showName = record.senderType == 1 || record.senderType == 3 || record.senderType == 0;
            isNote = false;

            if (showName) {
                isAgent = record.senderType == 1 || record.senderType == 3;
            }

            if (record.time != null){
                // Needs a current operator: a null chatConfig throws here as soon as a record has
                // a time.
                htmlContent.append("<span style='color:#000000'>[" + DateUtil.formatDateInZone(record.time, "HH:mm:ss", chatConfig.maxVisitors, chatConfig.priorityLevel) + "]</span>");
            }

            if (isAgent){
                // In ChatActionTypes these codes are agentSendNoteText, agentSendNoteFile and
                // agentSendNoteImage, so they are shown in the note color with a [Note] prefix.
                if (record.chatAction == 172 || record.chatAction == 173 || record.chatAction == 174) {
                    isNote = true;
                    htmlContent.append("<span style='color:#BCBF05'><b>" + encodeIfNeeded("[Note]" + record.senderName, true) + "</b></span>");
                } else {
                    htmlContent.append("<span style='color:#000000'><b>" + encodeIfNeeded(record.senderName, true) + "</b></span>");
                }
            } else {
                if (showName) {
                    htmlContent.append("<span style='color:#329fd9'><b>" + encodeIfNeeded(record.senderName, true) + "</b></span>");
                }
            }

            if (showName){
                htmlContent.append("<span style='color:#000000'>: </span>");
                if (isNote) {
                    htmlContent.append("<span style='color:#BCBF05'>");
                } else {
                    htmlContent.append("<span style='color:#000000'>");
                }
            }

            // Messages from named senders are inserted as HTML unchanged, except for 364 and 363
            // (chatbotSendGreetingMessage and chatbotBadAnswer in ChatActionTypes), which are
            // encoded like unnamed lines.
            htmlEncoded = (!showName || (record.chatAction == 364 || record.chatAction == 363));

            // Both fields must be non-null. When both are non-empty, the translation is written
            // first, directly followed by the original message.
            if (!record.translatedMessage.isEmpty()){
                htmlContent.append(encodeIfNeeded(record.translatedMessage, htmlEncoded).replaceAll("\n", "<br/>"));
            }

            if (!record.message.isEmpty()){
                htmlContent.append(encodeIfNeeded(record.message, htmlEncoded).replaceAll("\n", "<br/>"));
            }

            if (showName){
                htmlContent.append("</span>");
            }

            if (record.visitorTime != null){
                htmlContent.append("(" + DateUtil.formatDateInZone(record.visitorTime, "HH:mm:ss", chatConfig.maxVisitors, chatConfig.priorityLevel) + ")");
            }

            htmlContent.append("<br/>");
        }

        // Runs over the whole result, so script tags inside unencoded messages are also
        // neutralised.
        return escapeScriptTags(htmlContent.toString());
    }

    public static void fitListViewToContent(ListView listView) {
        Adapter adapter = listView.getAdapter();
        if (adapter == null) return;
        int totalHeight = 0;
        View view;
        for (int i = 0; i < adapter.getCount(); i++) {
            view = adapter.getView(i, null, listView);
            view.measure(0, 0);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Rows are measured unconstrained, and one divider is added between each adjacent pair;
        // for example, three 40px rows with 2px dividers give 124.
        params.height = totalHeight + listView.getDividerHeight() * (adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    public static void loadAssetImage(Context context, ImageView view, String assetImage) {
        try {
            AssetManager am = context.getAssets();
            // A missing asset throws IOException, which is ignored, so the view keeps its current
            // image.
            InputStream inputStream = am.open(assetImage);
            Drawable d = Drawable.createFromStream(inputStream, null);
            view.setImageDrawable(d);
        } catch (IOException e) {
        }
    }

    public static Spanned fromHtml(String source) {
        // FROM_HTML_MODE_LEGACY matches the behaviour of the one-argument call used on older
        // releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // 24
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(source);
    }

    private static String encodeIfNeeded(String msg, boolean encode) {
        if (msg == null) {
            return "";
        }

        return encode ? TextUtils.htmlEncode(msg) : msg;
    }

    public static String escapeScriptTags(String html) {
        if (html == null) {
            return html;
        }

        // Case-insensitive, and only script tags change, e.g. <Script src=x> becomes &lt;Script
        // src=x&gt; while other tags stay intact.
        return html.replaceAll("(?i)<(/?script[^>]*)>", "&lt;$1&gt;");
    }
}
