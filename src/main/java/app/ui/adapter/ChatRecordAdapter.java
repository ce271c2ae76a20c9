/*
 * Binds a list of MessageEntry records to chat rows in a ListView. getView reuses a row or asks
 * createView for one; createView inflates a layout chosen by the message type and stores a
 * matching ViewHolder as the view's tag, and the holder's bind fills the child views from the
 * message. Image rows load through Universal Image Loader with one shared option set and open a
 * preview dialog when tapped. Text rows offer a copy menu on long press. The copy text, the menu
 * dialog and the last tap time are adapter fields shared by every row.
 */
package app.ui.adapter;

import app.util.DebugLog;
import app.util.ChatHtmlUtils;
import message.MessageEntry;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvavia.livechat.activity.GlobalBean;
import com.elvavia.livechat.activity.chats.ChatsMainActivity;
import com.elvavia.livechat.widgets.ImagePreviewDialog;
import com.livehelp100.livechat.R;
import com.nostra13.universalimageloader.core.assist.FailReason;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatRecordAdapter extends BaseAdapter {
	/**
	 * Holder stored in a row's tag by createView; getView calls bind on each display, so bind must
	 * reset every child view state it relies on.
	 */
	private abstract class ViewHolder {
		public abstract void bind(MessageEntry message);
	}

	
	private class SystemViewHolder extends ViewHolder {

		TextView systemText;

		public void bind(MessageEntry message) {
			systemText.setText(message.getContent());
		}

		public SystemViewHolder(View convertView) {
			systemText = (TextView) convertView
					.findViewById(R.id.chat_system_txt);
		}
	}

	private class TypingViewHolder extends ViewHolder {
	
		TextView contentView;
		
		/**
		 * Html.fromHtml calls this for each img tag; it ignores the source and always returns the
		 * typing icon.
		 */
		private Html.ImageGetter imageGetter = new Html.ImageGetter() {
			
			public Drawable getDrawable(String source) {
				Drawable d = context.getResources().getDrawable(R.drawable.icon_typing);
				// Bounds are set to the intrinsic size because a drawable with empty bounds draws
				// nothing inside the text.
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				return d;
			}
		};
		
		public void bind(MessageEntry message) {
			// Author and content are escaped so markup in them shows as text; the img tag is
			// turned into the icon by imageGetter.
			String text = "<html><body><i>" + htmlEncode(message.getAuthor()) + " is typing: "
					+ htmlEncode(message.getContent())
					+ "<img src=\"icon_typing.png\" /></i></body></html>";
			contentView.setText(Html.fromHtml(text, imageGetter, null));
			
		}

		public TypingViewHolder(View convertView) {
			contentView = (TextView) convertView
					.findViewById(R.id.chat_content);
		}
	}
	
	private class TextViewHolder extends ViewHolder {

		TextView dateView;
		TextView nameView;
		TextView contentView;

		public TextViewHolder(View convertView) {
			dateView = (TextView) convertView.findViewById(R.id.chat_text_date);
			nameView = (TextView) convertView.findViewById(R.id.chat_text_name);
			contentView = (TextView) convertView
					.findViewById(R.id.chat_text_content);

			contentView.setLongClickable(true);
			// Every text row gets this listener, but the dialog and copyText belong to the
			// adapter, so all rows share one menu.
			contentView.setOnLongClickListener(new View.OnLongClickListener() {

				public boolean onLongClick(View v) {
					// Taken at press time; the Copy item reads copyText later, so it copies the
					// text of the most recently long-pressed row.
					copyText = contentView.getText().toString();
					// The dialog is built once, on the activity from
					// ChatsMainActivity.getInstance(), and reused for every later long press.
					if (menuDialog == null) {
						CharSequence[] strings = new CharSequence[] {
								context.getText(R.string.menu_copy),
								context.getText(R.string.menu_cancel) };
						menuDialog = new AlertDialog.Builder(
								ChatsMainActivity.getInstance()).setItems(
								strings, new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										// Item 0 is Copy; item 1, Cancel, falls through and only
										// closes the dialog.
										if (which == 0) {
											ClipboardManager mClipboardManager = (ClipboardManager) context
													.getSystemService(Context.CLIPBOARD_SERVICE);
											mClipboardManager.setText(copyText);
											Toast.makeText(
													context,
													context.getText(R.string.copied_to_clipboard),
													Toast.LENGTH_SHORT).show();
										}
									}
								}).create();
					}
					if (!menuDialog.isShowing()) {
						menuDialog.show();
					}
					// Returning true consumes the long press so no other click handling runs after
					// the menu opens.
					return true;
				}

				
			});
		}

		public void bind(MessageEntry message) {
			// The date view shows getUrl() with one space on each side.
			dateView.setText(" " + message.getUrl() + " ");
			nameView.setText(message.getAuthor());
			// A count of 1 means the content is HTML: it is parsed by ChatHtmlUtils and made
			// link-clickable; any other count shows the raw string.
			if (message.getCount() == 1) {
				contentView.setText(ChatHtmlUtils
						.fromHtml(message.getContent()));
				contentView.setMovementMethod(LinkMovementMethod.getInstance());
			} else {
				contentView.setText(message.getContent());
			}
		}
	}

	/**
	 * Last text chosen for copying; written on long press and read when Copy is tapped.
	 */
	private String copyText = "";
	AlertDialog menuDialog;

	private class FileViewHolder extends ViewHolder {

		TextView dateView;
		TextView nameView;
		TextView fileView;

		public FileViewHolder(View convertView) {
			dateView = (TextView) convertView.findViewById(R.id.chat_text_date);
			nameView = (TextView) convertView.findViewById(R.id.chat_text_name);
			fileView = (TextView) convertView.findViewById(R.id.chat_text_file);

		}

		public void bind(MessageEntry message) {
			dateView.setText(" " + message.getUrl() + " ");
			nameView.setText(message.getAuthor());
			// The subject becomes the link target and the content the link text; a null in either
			// turns into an empty string through htmlEncode.
			String fileHtml = "<a href=\"" + htmlEncode(message.getSubject()) + "\">"
					+ htmlEncode(message.getContent()) + "</a>";
			fileView.setText(Html.fromHtml(fileHtml));
			fileView.setMovementMethod(LinkMovementMethod.getInstance());

		}
	}

	private class ImageViewHolder extends ViewHolder {

		TextView dateView;
		TextView nameView;
		ImageView imageView;
		ProgressBar progressBar;
		/**
		 * URL of the last load started by this holder; bind compares it to skip reloading.
		 */
		String imageUrl;

		public ImageViewHolder(View convertView) {
			dateView = (TextView) convertView.findViewById(R.id.chat_text_date);
			nameView = (TextView) convertView.findViewById(R.id.chat_text_name);
			imageView = (ImageView) convertView.findViewById(R.id.chat_image);
			progressBar = (ProgressBar) convertView
					.findViewById(R.id.progressbar);

		}

		public void bind(MessageEntry message) {
			dateView.setText(" " + message.getUrl() + " ");
			nameView.setText(message.getAuthor());
			if (message.getSubject() != null) {
				// The comparison is by reference, so only the very same String instance skips the
				// reset and reload; an equal but distinct string starts a new load.
				if (imageUrl != message.getSubject()) {
					imageUrl = message.getSubject();
					imageView.setImageResource(R.drawable.image_holder);
					// The old listener is cleared so the placeholder cannot be tapped until
					// onLoadingComplete installs a new one.
					imageView.setOnClickListener(null);
					// types 3001 and 12 only show the progress bar, no image is loaded
					if (message.getType() == 3001
							|| message.getType() == 12) {
						progressBar.setVisibility(View.VISIBLE);
					} else {
						// Unless isXVersion is set, size parameters limiting the image to 300 by
						// 300 are appended to the subject URL.
						com.nostra13.universalimageloader.core.ImageLoader
								.getInstance()
								.displayImage(
										imageUrl
												+ (GlobalBean.getInstance().isXVersion ? ""
														: "&maxWidth=300&maxHeight=300"),
										imageView, imageOptions,
										new ImageLoadingListener() {

											@Override
											public void onLoadingCancelled(
													String imageUri, View view) {
												progressBar
														.setVisibility(View.GONE);

											}

											@Override
											public void onLoadingFailed(
													String imageUri, View view,
													FailReason failReason) {
												progressBar
														.setVisibility(View.GONE);
											}

											@Override
											public void onLoadingComplete(
													String imageUri, View view,
													Bitmap loadedImage) {
												// Reads the holder's imageUrl field when the
												// callback runs, which is the URL of the latest bind
												// rather than necessarily the one this load started
												// with.
												imageView
														.setOnClickListener(new ImageClickListener(
																loadedImage, imageUrl));
												progressBar
														.setVisibility(View.GONE);

											}

											@Override
											public void onLoadingStarted(
													String imageUri, View view) {
												imageView
														.setImageResource(R.drawable.image_holder);
												progressBar
														.setVisibility(View.VISIBLE);
											}

										});

					}
				}
			}

		}
	}

	private class WebhookViewHolder extends ViewHolder {

		TextView dateView;
		TextView nameView;
		ImageView imageView;
		ProgressBar progressBar;
		String attachmentUrl;
		TextView textView, fileView;
		TextView questionsView;

		public WebhookViewHolder(View convertView) {
			dateView = (TextView) convertView.findViewById(R.id.chat_text_date);
			nameView = (TextView) convertView.findViewById(R.id.chat_text_name);
			imageView = (ImageView) convertView.findViewById(R.id.chat_image);
			textView = (TextView) convertView.findViewById(R.id.chat_text);
			fileView = (TextView) convertView.findViewById(R.id.chat_file);
			questionsView = (TextView) convertView
					.findViewById(R.id.chat_questions);
			progressBar = (ProgressBar) convertView
					.findViewById(R.id.progressbar);
		}

		/**
		 * Loads attachmentUrl into imageView; the listener hides the progress bar on every end
		 * state and makes the image tappable only after success.
		 */
		private void loadImage() {
			com.nostra13.universalimageloader.core.ImageLoader
					.getInstance()
					.displayImage(
							attachmentUrl,
							imageView, imageOptions,
							new ImageLoadingListener() {

								@Override
								public void onLoadingCancelled(String imageUri,
										View view) {
									progressBar.setVisibility(View.GONE);

								}

								@Override
								public void onLoadingFailed(String imageUri,
										View view, FailReason failReason) {
									progressBar.setVisibility(View.GONE);
								}

								@Override
								public void onLoadingComplete(String imageUri,
										View view, Bitmap loadedImage) {
									imageView
											.setOnClickListener(new ImageClickListener(
													loadedImage, attachmentUrl));
									progressBar.setVisibility(View.GONE);

								}

								@Override
								public void onLoadingStarted(String imageUri,
										View view) {
									imageView
											.setImageResource(R.drawable.image_holder);
									progressBar.setVisibility(View.VISIBLE);
								}

							});
		}

		/**
		 * Builds a header line followed by numbered QuestionName values, one per line with no
		 * trailing newline; with names A and B it gives "Related Questions: \n1. A\n2. B". A null
		 * array gives an empty string.
		 */
		private String formatRelatedQuestions(JSONArray relatedQuestions)
				throws JSONException {
			StringBuffer text = new StringBuffer();
			if (relatedQuestions != null) {
				text.append("Related Questions: \n");
				int length = relatedQuestions.length();
				for (int i = 0; i < length; i++) {
					// Only the last entry is written without a newline.
					if (i < length - 1)
						text.append(i + 1
								+ ". "
								+ relatedQuestions.getJSONObject(i).getString(
										"QuestionName") + "\n");
					else
						text.append(i
								+ 1
								+ ". "
								+ relatedQuestions.getJSONObject(i).getString(
										"QuestionName"));
				}
			}

			return text.toString();
		}

		/**
		 * Joins the "text" field of every element with newlines; an element without "text" makes
		 * getString throw, which aborts the whole bind.
		 */
		private String formatTextParts(JSONArray textParts)
				throws JSONException {
			StringBuffer text = new StringBuffer();
			if (textParts != null) {
				int length = textParts.length();
				for (int i = 0; i < length; i++) {
					if (i < length - 1)
						text.append(textParts.getJSONObject(i).getString("text")
								+ "\n");
					else
						text.append(textParts.getJSONObject(i).getString(
								"text"));
				}
			}

			return text.toString();
		}

		/**
		 * Expects content to be a JSON object holding a RelatedQuestion array and an Answer string
		 * that is itself JSON with a messages array. The first message decides the row form: text,
		 * file link or image.
		 */
		public void bind(MessageEntry message) {
			dateView.setText(" " + message.getUrl() + " ");
			nameView.setText(message.getAuthor());

			try {
				JSONObject body = new JSONObject(message.getContent());
				// getJSONArray throws rather than returning null when the key is missing, so a
				// missing RelatedQuestion ends in the catch below.
				JSONArray relatedQuestions = body
						.getJSONArray("RelatedQuestion");

				String answer = body.getString("Answer");

				JSONArray textParts = (new JSONObject(answer))
						.getJSONArray("messages");
				// Returning here touches no child view, so a recycled row keeps the visibility and
				// text from its previous message.
				if (textParts == null || textParts.length() == 0) {
					return;
				}

				JSONObject item = textParts.getJSONObject(0);

				// When the first message has text, all messages are rendered as text; otherwise
				// the first one must carry an attachment with payload.url and type.
				if (item.has("text")) {
					imageView.setVisibility(View.GONE);
					fileView.setVisibility(View.GONE);
					textView.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
					textView.setText(ChatHtmlUtils.fromHtml(formatTextParts(textParts)));
				} else {
					JSONObject attachment = item.getJSONObject("attachment");
					attachmentUrl = attachment.getJSONObject("payload")
							.getString("url");
					// Only the type "file" gives a link; any other attachment type is treated as
					// an image.
					if (attachment.getString("type").equals("file")) {
						imageView.setVisibility(View.GONE);
						fileView.setVisibility(View.VISIBLE);
						textView.setVisibility(View.GONE);
						progressBar.setVisibility(View.GONE);

						// The escaped URL becomes the href and " File" the link text, after a
						// leading symbol.
						String fileHtml = "\uD83D\uDCCE<a href=\""
								+ htmlEncode(attachmentUrl) + "\"> File</a>";
						fileView.setText(ChatHtmlUtils
								.fromHtml(fileHtml));
						fileView.setMovementMethod(LinkMovementMethod
								.getInstance());
					} else {
						imageView.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.VISIBLE);
						fileView.setVisibility(View.GONE);
						textView.setVisibility(View.GONE);

						// attachmentUrl is set above before this call, and loadImage reads it from
						// the field.
						loadImage();

					}
				}

				// Hidden first so a recycled row does not keep an earlier message's questions when
				// this one has none.
				questionsView.setVisibility(View.GONE);

				if (relatedQuestions.length() > 0) {
					questionsView.setVisibility(View.VISIBLE);
					questionsView.setText(formatRelatedQuestions(relatedQuestions));
				}

			} catch (JSONException e) {
				// Any parse failure is only logged; the views keep whatever state they had before
				// bind started.
				Log.d("setMessage", "error: " + e.getMessage());
				return;
			}
		}
	}

	private class ImageClickListener implements View.OnClickListener {

		private Bitmap bitmap;
		private String url;

		public ImageClickListener(Bitmap map, String url) {
			bitmap = map;
			this.url = url;
		}

		/**
		 * One lastClickTime is shared by all image listeners, and it is updated even for ignored
		 * taps. With taps at 1000, 1500 and 2400 ms, the first opens the preview, the second is
		 * ignored (500 ms) and the third opens it (900 ms). The first tap ever compares against 0,
		 * so it always passes.
		 */
		public void onClick(View v) {
			synchronized (clickLock) {
				long time = System.currentTimeMillis();
				long timeDelta = time - lastClickTime;
				lastClickTime = time;
				// ignore clicks that follow the previous one within 800 ms
				if (timeDelta > 800) {
					// The preview gets both the loaded bitmap and its URL.
					ImagePreviewDialog dialog = new ImagePreviewDialog(
							ChatsMainActivity.getInstance());
					dialog.setImageUrl(url);
					dialog.setBitmap(bitmap);
					dialog.show();
				}
			}

		}
	}

	private long lastClickTime=0;
	private Object clickLock = new Object();

	private static String htmlEncode(String value) {
		// Maps null to an empty string so HTML built by concatenation never contains the word
		// null.
		return value == null ? "" : TextUtils.htmlEncode(value);
	}

	private Context context;
	/**
	 * Raw list; getView and getItemViewType cast each element to MessageEntry.
	 */
	private List messages;

	/**
	 * Shared by every image load: placeholder while loading, failure image for empty or failed
	 * URIs, memory and disk caching, and EXIF orientation applied.
	 */
	com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions;

	public ChatRecordAdapter(Context context, List messages) {
		this.context = context;
		this.messages = messages;

		imageOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.image_holder)
				.showImageForEmptyUri(R.drawable.image_failed)
				.showImageOnFail(R.drawable.image_failed).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).build();
	}

	public int getCount() {
		return messages.size();
	}

	public Object getItem(int position) {
		return messages.get(position);
	}

	public long getItemId(int position) {
		// The id is the position, so ids change whenever items are inserted or removed.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// type 3001 shares the layout of type 3, type 12 that of type 10
		if (((MessageEntry) messages.get(position)).getType() == 3001) {
			return 3;
		}
		if (((MessageEntry) messages.get(position)).getType() == 12) {
			return 10;
		}
		return ((MessageEntry) messages.get(position)).getType();
	}

	@Override
	public int getViewTypeCount() {
		// Allows types 0 through 12; 3001 stays inside this range only because getItemViewType
		// maps it to 3.
		return 13;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		MessageEntry message = (MessageEntry) messages.get(position);

		// Types 1, 4 and 9 always get a fresh view. For type 1 the layout also depends on
		// getCount(), which the view type does not capture.
		if (convertView == null || message.getType() == 1
				|| message.getType() == 4
				|| message.getType() == 9) {
			view = createView(context, message);
		}
		// The holder was attached by createView, either for this row or for the recycled view
		// passed in.
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.bind(message);

		return view;
	}

	public void setMessages(List messages) {
		// Only the reference is replaced; the ListView refreshes only once notifyDataSetChanged is
		// called.
		this.messages = messages;
	}

	/**
	 * Inflates the layout for the message type and attaches a matching holder as the tag.
	 * Operator, visitor and note variants share a holder class and differ only in layout.
	 */
	public View createView(Context context, MessageEntry message) {
		DebugLog.logDebug("chat window", "create view :" + message.getType());
		View view = null;
		ViewHolder holder = null;
		switch (message.getType()) {
		case 0:

			view = LayoutInflater.from(context).inflate(
					R.layout.chat_record_item_system, null);
			holder = new SystemViewHolder(view);
			break;
		case 1:
			// Count 1 picks the HTML layout, which matches TextViewHolder parsing the content as
			// HTML when the count is 1.
			if (message.getCount() == 1) {
				view = LayoutInflater.from(context).inflate(
						R.layout.chat_record_item_operator_html, null);
			} else {
				view = LayoutInflater.from(context).inflate(
						R.layout.chat_record_item_operator_text, null);
			}
			holder = new TextViewHolder(view);
			break;
		case 4:
			view = LayoutInflater.from(context).inflate(
					R.layout.chat_record_item_visitor_text, null);
			holder = new TextViewHolder(view);
			break;
		case 9:
			view = LayoutInflater.from(context).inflate(
					R.layout.chat_record_item_operator_note_text, null);
			holder = new TextViewHolder(view);
			break;
		case 2:
			view = LayoutInflater.from(context).inflate(
					R.layout.chat_record_item_operator_file, null);
			holder = new FileViewHolder(view);
			break;
		case 5:
			view = LayoutInflater.from(context).inflate(
					R.layout.chat_record_item_visitor_file, null);
			holder = new FileViewHolder(view);
			break;
		case 11:
			view = LayoutInflater.from(context).inflate(
					R.layout.chat_record_item_operator_note_file, null);
			holder = new FileViewHolder(view);
			break;
		case 3:
		// Shares the operator image layout with type 3; ImageViewHolder then shows only the
		// progress bar for it.
		case 3001:
			view = LayoutInflater.from(context).inflate(
					R.layout.chat_record_item_operator_image, null);
			holder = new ImageViewHolder(view);
			break;
		case 6:
			view = LayoutInflater.from(context).inflate(
					R.layout.chat_record_item_visitor_image, null);
			holder = new ImageViewHolder(view);
			break;
		case 7:
			view = LayoutInflater.from(context).inflate(
					R.layout.chat_record_item_visitor_typing, null);
			holder = new TypingViewHolder(view);
			break;
		// Shares the note image layout with type 10, as getItemViewType also maps it.
		case 12:
		case 10:
			view = LayoutInflater.from(context).inflate(
					R.layout.chat_record_item_operator_note_image, null);
			holder = new ImageViewHolder(view);
			break;
		case 8:
			view = LayoutInflater.from(context).inflate(
					R.layout.chat_record_item_operator_webhook, null);
			holder = new WebhookViewHolder(view);
			break;
		}

		// The tag is what getView reads back as the holder when this view is reused.
		view.setTag(holder);
		return view;
	}
}
