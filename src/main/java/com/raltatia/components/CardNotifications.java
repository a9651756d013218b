/*
 * Keeps a shared set of PurpleNotification records and turns them into system notifications. The
 * set is saved to notifications.txt under the app's files directory: the constructor loads it and
 * saveNotifications rewrites it. postNotification stores a record and posts one notification per
 * notificationCode that rolls up its category, either every general record or the records of one
 * card. dismissNotifications removes matching records, then reposts or cancels each affected code.
 * The static showCardNotification and showBasicNotification post one-off notifications under fixed
 * ids 400 and 500 without touching the set. An instance must be constructed first, because the
 * static helpers iterate notifications, which stays null until then.
 */
package com.raltatia.components;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;

import android.support.v4.app.NotificationCompat;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.raltatia.purple.CardsActivity;
import com.raltatia.purple.PurpleApp;
import com.raltatia.purple.R;
import com.raltatia.services.NotificationDismissalReceiver;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

public class CardNotifications
{
	public final static String TAG = "CardNotifications";

	/**
	 * Static, so every instance and every static helper share one set, and each new instance
	 * replaces it with what is on disk.
	 */
	public static HashSet<PurpleNotification> notifications;

	/**
	 * An instance field, so it only keeps this instance's loads and saves from overlapping each
	 * other.
	 */
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	/**
	 * Loads the saved set, falling back to an empty set when the file is missing or the read
	 * returns null, so notifications is never left null after construction.
	 */
	public CardNotifications(final Context context)
	{
		ensureStorageDir(context);

		lock.writeLock().lock();

		String file= context.getFilesDir() + "/notifications/notifications.txt";

		if (new File(file).exists())
		{
			Object object = CardHelper.readObjectFromFile(file);

			// The cast is unchecked: whatever object was written to the file is taken to be the
			// set.
			if (object != null)
				notifications= (HashSet<PurpleNotification>) object;
			else
				notifications=new HashSet<>();
		}
		else
			notifications=new HashSet<>();

		lock.writeLock().unlock();
	}


	/**
	 * Uses the notification id as the request code. With FLAG_UPDATE_CURRENT, a repost under the
	 * same id updates the extras of the existing PendingIntent instead of creating another one.
	 */
	private static PendingIntent buildPendingIntent(Context context, int notificationId, BaseCard card)
	{
		Intent intent= buildIntent(context, null, notificationId, card);

		return PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Builds the CardsActivity launch intent. The action is set only when non-empty, so callers
	 * can get two separate PendingIntents under one request code, because extras do not make
	 * intents distinct but actions do.
	 */
	private static Intent buildIntent(Context context, String action, int notificationId, BaseCard card)
	{
		Intent intent= new Intent(context, CardsActivity.class);
		intent.putExtra("extra_notification_id", notificationId);

		if (action != null && !action.isEmpty())
			intent.setAction(action);

		// In this branch the home card is attached and card.uniqueId is read, so card must be
		// non-null whenever a home card exists.
		if (CardHelper.isNotHomeActivity(context))
		{
			BaseCard homeCard= ((PurpleApp) context.getApplicationContext()).getHomeCard();

			if (homeCard != null)
			{
				intent.putExtra("card", homeCard);
				// The cast means UniqueCardId has to be Parcelable at runtime, or a
				// ClassCastException is thrown.
				intent.putExtra("extra_notification_trigger_card_id", (Parcelable) getTriggerCardId(context, card.uniqueId));
			}
		}
		else
		{
			if (card != null)
			{
				intent.putExtra("card", card);
				intent.putExtra("extra_notification_trigger_card_id", (Parcelable) card.uniqueId);
			}
		}

		return intent;
	}

	/**
	 * Builds an expanded list with one line per record, for example a title of "Weekly discount
	 * offer" becomes a bold "Weekly disco..." followed by the message. The line order follows
	 * HashSet iteration.
	 */
	private static NotificationCompat.Style buildInboxStyle(Collection<PurpleNotification> notifications, String title, String summary)
	{
		NotificationCompat.InboxStyle inboxStyle= new NotificationCompat.InboxStyle();

		// With zero or one record there is nothing to list, so the given title text is shown as a
		// single line.
		if ((notifications.size() > 1))
		{
			for (PurpleNotification n : notifications)
			{
				String subject;

				if (n.title.length() > 12)
					subject= n.title.substring(0, 12) + "...";
				else
					subject= n.title;

				String text= subject + "  \n" + n.message;

				Spannable line= new SpannableString(text);
				// Only the shortened subject is bold, ending at subject.length(), so the "..." is
				// bold as well but the message is not.
				line.setSpan(new StyleSpan(Typeface.BOLD), 0, subject.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				inboxStyle.addLine(line);
			}

			inboxStyle.setSummaryText(summary);
		}
		else
			inboxStyle.addLine(title);

		return inboxStyle;
	}

	/**
	 * Returns the preset name when it is non-empty, otherwise the card description. Returns null
	 * when either argument is null.
	 */
	public static String getCardNotificationTitle(Context context, BaseCard card)
	{
		if (context == null || card == null)
		{
			Log.e(CardNotifications.class.getSimpleName(), "getFlavoredCardNotificationTitle - Invalid input parameters");
			return null;
		}

		//return user defined title, or the card description
		CardPreset preset= ((PurpleApp) context.getApplicationContext()).getCardStore(context).getCardPreset(context, card);

		if (preset != null)
		{
			if (preset.name != null && !preset.name.isEmpty())
				return preset.name;
			else
				return card.description;
		}
		else
			return card.description;
	}

	/**
	 * Filters across all cards, which is why general notifications roll up into a single system
	 * notification.
	 */
	private static HashSet<PurpleNotification> getGeneralNotifications()
	{
		HashSet<PurpleNotification> generalNotifications= new HashSet<>();

		for (PurpleNotification n : notifications)
			if (n.category.equals(PurpleNotification.Category.GENERAL))
				generalNotifications.add(n);

		return generalNotifications;
	}

	/**
	 * Same as buildInboxStyle but lists only messages, because every Bluetooth record it receives
	 * belongs to one card and shares one title.
	 */
	private static NotificationCompat.Style buildBodyInboxStyle(Collection<PurpleNotification> notifications, String title, String summary)
	{
		NotificationCompat.InboxStyle inboxStyle= new NotificationCompat.InboxStyle();

		if ((notifications.size() > 1))
		{
			for (PurpleNotification n : notifications)
				inboxStyle.addLine(new SpannableString(n.message));
			inboxStyle.setSummaryText(summary);
		}
		else
			inboxStyle.addLine(title);

		return inboxStyle;
	}

	private static HashSet<PurpleNotification> getNotificationsByCategory(PurpleNotification.Category category, UniqueCardId cardId)
	{
		HashSet<PurpleNotification> catNotifications= new HashSet<>();

		for (PurpleNotification n : notifications)
		{
			if (n.category.equals(category))
			{
				// A null cardId keeps every record of the category. Note that this uses equals,
				// while the dismissal code uses matches.
				if (cardId != null)
				{
					if (n.cardId.equals(cardId))
						catNotifications.add(n);
				}
				else
					catNotifications.add(n);
			}
		}

		return catNotifications;
	}


	/**
	 * The target card itself is used only when it is a content card. Otherwise the first archived
	 * card is used, and the target id is the last resort when nothing is archived.
	 */
	private static UniqueCardId getTriggerCardId(Context context, UniqueCardId targetCardId)
	{
		BaseCard targetCard= ((PurpleApp) context.getApplicationContext()).getCardById(targetCardId);

		if (targetCard != null && targetCard.isContentCard)
			return targetCardId;

		ArrayList<BaseCard> cards= ((PurpleApp) context.getApplicationContext()).getArchivedCards();

		if (!cards.isEmpty())
			return cards.get(0).uniqueId;
		else
			return targetCardId;
	}

	/**
	 * Does nothing when the title or alert is empty. Uses the fixed id 400, so each call replaces
	 * the previous card notification.
	 */
	public static void showCardNotification(Context context, BaseCard card, String title, String alert, Bundle bundle)
	{
		if (title != null && !title.isEmpty() && alert != null && !alert.isEmpty())
		{
			FirebaseRemoteConfig config= ((PurpleApp) context.getApplicationContext()).getRemoteConfig();

			SharedPreferences pref= PreferenceManager.getDefaultSharedPreferences(context);
			boolean isLoggedIn= pref.getBoolean("isLoggedIn", false);
			boolean hideNotifications= pref.getBoolean("dropNotificationsIfLoggedOut", false);

			// The preference flag is only checked when CardHelper.isNotHomeActivity is true.
			if (CardHelper.isNotHomeActivity(context))
			{
				if (!isLoggedIn && hideNotifications)
				{
					return;
				}
			}

			Uri notificationSound= CardHelper.getNotificationSound(context);

			// bundle must carry client_params, or trim throws. Malformed JSON or a missing
			// from_contact leaves fromContact null, and no dial action is added.
			String clientParams= bundle.getString("client_params");
			String strippedClientParams= clientParams.trim();
			String fromContact= null;

			try
			{
				JSONObject json= new JSONObject(strippedClientParams);
				fromContact= json.getString("from_contact");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

			Uri tel= null;

			if (fromContact != null && !fromContact.isEmpty())
				tel= Uri.parse("tel:" + fromContact);

			NotificationCompat.BigTextStyle style= new NotificationCompat.BigTextStyle();
			style.bigText(alert);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.app_small_logo)
					.setContentTitle(title)
					.setContentText(alert)
					.setSound(notificationSound)
					.setStyle(style)
					.setAutoCancel(true);

			// The content intent, dial intent and reply intent all use request code 400. They stay
			// distinct because their actions or components differ (none, ACTION_DIAL, and the
			// message action).
			PendingIntent contentIntent= buildPendingIntent(context, 400, card);
			builder.setContentIntent(contentIntent);

			builder.setPriority(Notification.PRIORITY_DEFAULT);

			if (tel != null)
			{
				PendingIntent phoneIntent= PendingIntent.getActivity(context, 400, new Intent(Intent.ACTION_DIAL, tel), PendingIntent.FLAG_UPDATE_CURRENT);

				builder.addAction(R.drawable.ic_phone_24dp,
						config.getString("call", "configns:firebase"),
						phoneIntent);
			}

			//Add reply action
			String replyText = config.getString("reply", "configns:firebase");
			CardHelper.logBundle(TAG, bundle);

			// Carries the whole incoming bundle so CardsActivity can handle the reply with the
			// message action.
			Intent intent= buildIntent(context, "com.raltatia.purple.ACTION.message", 400, card);
			intent.putExtra("bundle", bundle);

			PendingIntent messageIntent= PendingIntent.getActivity(context, 400, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			builder.addAction(R.drawable.ic_reply_24dp,
					replyText,
					messageIntent);

			try
			{
				// If this throws IOException or returns null, no large icon is set.
				Bitmap icon= Picasso.with(context)
						.load(ImageUtils.resolveCardFile(card, "logo.png", "logo@2x.png"))
						.get();

				if (icon != null)
					builder.setLargeIcon(icon);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			// The Picasso get() above loads on the calling thread, so building this notification
			// waits for the logo.
			Notification n = builder.build();
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			if (notificationManager != null)
				notificationManager.notify(400, n);
		}
	}

	/**
	 * Like showCardNotification, but with fixed id 500, no login check and no dial or reply
	 * actions.
	 */
	public static void showBasicNotification(Context context, String title, String message, BaseCard card)
	{
		if (title != null && !title.isEmpty() && message != null && !message.isEmpty())
		{
			Uri notificationSound= CardHelper.getNotificationSound(context);

			NotificationCompat.BigTextStyle style= new NotificationCompat.BigTextStyle();
			style.bigText(message);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.app_small_logo)
					.setContentTitle(title)
					.setContentText(message)
					.setSound(notificationSound)
					.setStyle(style)
					.setAutoCancel(true);

			PendingIntent contentIntent= buildPendingIntent(context, 500, card);
			builder.setContentIntent(contentIntent);

			builder.setPriority(Notification.PRIORITY_DEFAULT);

			try
			{
				Bitmap icon= Picasso.with(context)
						.load(ImageUtils.resolveCardFile(card, "logo.png", "logo@2x.png"))
						.get();

				if (icon != null)
					builder.setLargeIcon(icon);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			Notification n = builder.build();
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			if (notificationManager != null)
				notificationManager.notify(500, n);
		}
	}

	/**
	 * Runs after the dismissed records have left the set, so matched holds only records that still
	 * share the code of a dismissed one.
	 */
	private void dismissOrRepost(Context context, HashSet<PurpleNotification> dismissed)
	{
		if (context == null)
		{
			Log.e(CardNotifications.class.getSimpleName(), "dismissOrRepost - Invalid input parameters");
			return;
		}

		for (PurpleNotification d : dismissed)
		{
			// Built fresh for each dismissed record. If several dismissed records share a code,
			// that code is reposted or cancelled once per record.
			HashSet<PurpleNotification> matched= new HashSet<>();

			for (PurpleNotification n : notifications)
			{
				if (n.notificationCode == d.notificationCode)
					matched.add(n);
			}

			matched.removeAll(dismissed);

			//repost a remaining notification sharing the code, otherwise cancel it
			if (matched.size() > 0)
			{
				if (context != null && matched.size() > 0)
				{
					PurpleNotification notification= null;

					// HashSet order is unspecified, so any one remaining record is used as the
					// source of the repost.
					for (PurpleNotification n : matched)
					{
						notification= n;
						break;
					}

					if (notification != null)
					{
						// alert=false keeps postNotification from adding this record again. The
						// rolled-up content is still rebuilt from the now smaller set, and
						// saveToDisk=true saves it.
						postNotification(context,
								notification.title,
								notification.message,
								notification.notificationCode,
								notification.cardId,
								notification.category,
								null,
								false,
								false,
								true);
					}
				}
			}
			else
			{
				// No record is left under this code, so the system notification with that id is
				// removed.
				NotificationManager notificationManager= (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

				if (notificationManager != null)
					notificationManager.cancel(d.notificationCode);
			}
		}
	}

	/**
	 * A category with no card and no interval dismisses every Bluetooth record, and the result is
	 * saved.
	 */
	public final void dismissBluetoothNotifications(Context context)
	{
		dismissNotifications(context, -1, PurpleNotification.Category.BLUETOOTH, null, -1, true);
	}

	/**
	 * Only the code branch applies. A code of -1 matches nothing.
	 */
	public final void dismissNotification(Context context, int notificationCode)
	{
		dismissNotifications(context, notificationCode, null, null, -1, true);
	}

	/**
	 * Chooses records in priority order. With a category, a timeInterval other than -1 means
	 * expiry decides and cardId is ignored, a cardId means matching cards, and otherwise the whole
	 * category. Without a category, a cardId matches across categories. Otherwise the code
	 * decides.
	 */
	public final void dismissNotifications(Context context, int notificationCode, PurpleNotification.Category category, UniqueCardId cardId, long timeInterval, boolean saveToDisk)
	{
		HashSet<PurpleNotification> dismissed= new HashSet<>();

		// Matches are collected first and removed after the loop, because removing while iterating
		// the HashSet would throw ConcurrentModificationException.
		for (PurpleNotification n : notifications)
		{
			if (category != null)
			{
				if (n.category.equals(category))
				{
					if (timeInterval != -1)
					{
						long expiration= n.category.equals(category) ? n.timestamp + timeInterval : 0;

						// A record expires when timestamp plus interval is before now. For
						// example, timestamp 1000 with interval 500 at time 1600 gives 1500, which
						// is less than 1600, so it is dismissed.
						if (expiration < System.currentTimeMillis())
						{
							dismissed.add(n);
							Log.d(CardNotifications.class.getSimpleName(), "dismissNotifications - expiration: " + CardHelper.formatTimestamp(expiration));
							Log.d(CardNotifications.class.getSimpleName(), "dismissNotifications - time: " + CardHelper.formatTimestamp(System.currentTimeMillis()));
						}
					}
					else if (cardId != null)
					{
						if (n.cardId.matches(cardId))
							dismissed.add(n);
					}
					else
						dismissed.add(n);
				}
			}
			else if (cardId != null)
			{
				if (n.cardId.matches(cardId))
					dismissed.add(n);
			}
			else if (notificationCode != -1 && n.notificationCode == notificationCode)
				dismissed.add(n);
		}

		notifications.removeAll(dismissed);

		// Must run after the removal, so the reposted notifications show only what is left.
		dismissOrRepost(context, dismissed);

		if (saveToDisk)
			saveNotifications(context);
	}

	/**
	 * Passes saveToDisk=false, so the removal is only saved if a repost inside dismissOrRepost
	 * saves.
	 */
	public final void dismissLocationNotifications(Context context, UniqueCardId cardId)
	{
		dismissNotifications(context, -1, PurpleNotification.Category.LOCATION, cardId, -1, false);
	}


	/**
	 * A repeat sighting of the same beacon for the same card only refreshes the stored timestamp.
	 * A new beacon is posted under the card's existing Bluetooth code when one exists, otherwise
	 * under a new code.
	 */
	public final void notifyOfBluetooth(Context context, BluetoothBeacon beacon, UniqueCardId cardId)
	{
		if (context == null || cardId == null || beacon == null)
		{
			Log.e(CardNotifications.class.getSimpleName(), "notifyOfBluetooth - Invalid input parameters");
			return;
		}

		PurpleNotification active= null;

		//check if notification is already active
		for(PurpleNotification n : notifications)
		{
			// Written as beacon.uuid.equals(n.uuid), so records without a uuid do not match and do
			// not throw.
			if (n.cardId.equals(cardId) && beacon.uuid.equals(n.uuid))
			{
				active= n;
				break;
			}
		}

		if (active != null)
		{
			// The record is removed before its timestamp changes and added again afterwards, so
			// the set hashes it again if its hash involves the timestamp.
			notifications.remove(active);
			active.timestamp = System.currentTimeMillis();
			notifications.add(active);

			saveNotifications(context);
		}

		if ((active != null))
		{
			//Already notified
			Log.d(CardNotifications.class.getSimpleName(), "notifyOfBluetooth - Notification already active");
			return;
		}
		else
		{
			BaseCard card= ((PurpleApp) context.getApplicationContext()).getCardByUniqueId(cardId);

			String title= getCardNotificationTitle(context, card);

			for (PurpleNotification n : getNotificationsByCategory(PurpleNotification.Category.BLUETOOTH, cardId))
			{
				if (n.uuid.equals(beacon.uuid))
				{
					n.timestamp= System.currentTimeMillis();
					saveNotifications(context);
				}
			}

			// Reusing this code makes the new beacon message replace the card's current
			// notification and roll up with its other Bluetooth records.
			PurpleNotification notification= null;
			for (PurpleNotification n : notifications)
			{
				if (n.category.equals(PurpleNotification.Category.BLUETOOTH) && n.cardId.matches(cardId))
				{
					notification= n;
					break;
				}
			}

			if (notification != null)
			{
				postNotification(context,
						title,
						beacon.message,
						notification.notificationCode,
						cardId,
						PurpleNotification.Category.BLUETOOTH,
						beacon.uuid,
						false,
						true,
						true);
			}
			else
			{
				// False here leads to setAutoCancel(false), so a Bluetooth notification stays
				// after it is tapped.
				boolean autoShowNotification= false;
				int notificationCode= getUniqueCardsTimeNotificationCount(PurpleNotification.Category.BLUETOOTH);

				postNotification(context,
						title,
						beacon.message,
						notificationCode,
						cardId,
						PurpleNotification.Category.BLUETOOTH,
						beacon.uuid,
						autoShowNotification,
						true,
						true);
			}
		}
	}


	/**
	 * The code is the base (300 for Bluetooth, 0 otherwise) plus the number of distinct cards in
	 * the category, or one above the highest code in use there if that is more. For example, two
	 * Bluetooth cards give 302.
	 */
	private static int getUniqueCardsTimeNotificationCount(PurpleNotification.Category category)
	{
		int base= category.equals(PurpleNotification.Category.BLUETOOTH) ? 300 : 0;

		HashSet<UniqueCardId> unique= new HashSet<>();
		int next= base;

		for (PurpleNotification n : notifications)
		{
			if (n.category.equals(category))
			{
				unique.add(n.cardId);
				next= Math.max(next, n.notificationCode + 1);
			}
		}

		Log.d(CardNotifications.class.getSimpleName(), "getUniqueCardsTimeNotificationCount - count: " + unique.size());

		return Math.max(next, base + unique.size());
	}

	/**
	 * Both checks below return before anything is stored, so suppressed notifications never enter
	 * the set. alert=true adds the record, while alert=false only redraws from the set as it is.
	 * The system id is notificationCode, so posting again under one code replaces the earlier
	 * notification.
	 */
	public final void postNotification(Context context, String title, String message, int notificationCode, UniqueCardId cardId, PurpleNotification.Category category, String uuid, boolean autoShowNotification, boolean alert, boolean saveToDisk)
	{
		if (context == null || title == null || message == null || cardId == null)
		{
			Log.e(CardNotifications.class.getSimpleName(), "postNotification - Invalid input parameters");
			return;
		}

		FirebaseRemoteConfig config= ((PurpleApp) context.getApplicationContext()).getRemoteConfig();

		//if notifications are disabled, return before triggering an alert
		boolean enabled= PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(context.getString(R.string.preference_notifications_enabled), true);

		// The setting defaults to enabled when it has never been set.
		if (!enabled)
			return;

		//If card is disabled, return before triggering an alert
		CardUserConfigStore states= new CardUserConfigStore(context);

		// Only cards with a stored config can be muted; a card without one is always notified.
		if (states.containsConfig(cardId) && !states.getConfig(cardId).showNotifications)
			return;

		Uri notificationSound= CardHelper.getNotificationSound(context);

		Bitmap icon= CardHelper.decodeSampledResource(context, R.drawable.ic_launcher, 100, 100);

		PurpleNotification newNotification= new PurpleNotification(notificationCode, title, message, cardId, category);

		if (category.equals(PurpleNotification.Category.BLUETOOTH))
			newNotification.uuid =uuid;

		// HashSet.add keeps an existing equal element, so an equal general record is removed first
		// to let the new fields replace it.
		if (alert && category.equals(PurpleNotification.Category.GENERAL))
			notifications.remove(newNotification);

		if (alert)
			notifications.add(newNotification);

		Log.d(CardNotifications.class.getSimpleName(), "postNotification - category: " + category);

		Collection<PurpleNotification> notificationSet;
		NotificationCompat.Style style;
		String notificationTitle;
		String notificationText;

		// For example, three general records give the summary "3 " followed by the remote-config
		// text, the app name as title, and the summary as text.
		if (category.equals(PurpleNotification.Category.GENERAL))
		{
			notificationSet= getGeneralNotifications();
			String summary= notificationSet.size() + " " + config.getString("notification_update_summary", "configns:firebase");
			notificationTitle= notificationSet.size() > 1 ? context.getString(R.string.app_full_name) : title;
			notificationText= notificationSet.size() > 1 ? summary : message;
			style= buildInboxStyle(notificationSet, notificationText, summary);
		}
		else if (category.equals(PurpleNotification.Category.LOCATION))
		{
			// Location and Bluetooth sets are limited to this card, so each card's code carries
			// only its own records.
			notificationSet= getNotificationsByCategory(category, cardId);
			notificationTitle= title;
			notificationText= message;
			String summary= notificationSet.size() + " " + config.getString("notification_location_summary", "configns:firebase");
			style= buildInboxStyle(notificationSet, message, summary);
		}
		else if (category.equals(PurpleNotification.Category.BLUETOOTH))
		{
			notificationSet= getNotificationsByCategory(category, cardId);
			String summary= notificationSet.size() + " " + config.getString("notification_bluetooth_summary", "configns:firebase");
			notificationText= message;
			notificationTitle= title;

			if (notificationSet.size() > 0)
			{
				// The title is taken from whichever record comes first in iteration, not
				// necessarily the new one.
				for (PurpleNotification n : notificationSet)
				{
					notificationTitle= n.title;
					break;
				}

				notificationText= notificationSet.size() > 1 ? summary : message;
			}

			style= buildBodyInboxStyle(notificationSet, notificationText, summary);
		}
		else
		{
			// Other categories track nothing, so the number is set to 0.
			notificationSet= new HashSet<>();
			style= new NotificationCompat.BigTextStyle();
			notificationText= message;
			notificationTitle= title;
		}

		NotificationCompat.Builder builder= new NotificationCompat.Builder(context);
		builder.setLargeIcon(icon);
		builder.setSmallIcon(R.drawable.app_small_logo)
				.setContentTitle(notificationTitle)
				.setContentText(notificationText);
		// The count badge is the size of the rolled-up set.
		builder.setNumber(notificationSet.size());
		builder.setSound(notificationSound)
				.setStyle(style)
				.setAutoCancel(autoShowNotification);

		// Tells NotificationDismissalReceiver which code was swiped away. The request code is
		// notificationCode because extras alone would not keep the PendingIntents of different
		// codes apart.
		Intent deleteIntent = new Intent(context, NotificationDismissalReceiver.class);
		deleteIntent.putExtra("id", notificationCode);
		PendingIntent broadcastIntent=PendingIntent.getBroadcast(context, notificationCode, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		builder.setDeleteIntent(broadcastIntent);

		Intent intent= new Intent(context, CardsActivity.class);
		BaseCard card= ((PurpleApp) context.getApplicationContext()).getCardByUniqueId(cardId);

		// When CardHelper.isNotHomeActivity is true, the launch opens the home card (possibly
		// null) and the trigger id comes from getTriggerCardId. Otherwise the launch opens the
		// posted card.
		if (CardHelper.isNotHomeActivity(context))
		{
			card= ((PurpleApp) context.getApplicationContext()).getHomeCard();
			intent.putExtra("extra_notification_trigger_card_id", (Parcelable) getTriggerCardId(context, cardId));
		}
		else
			intent.putExtra("extra_notification_trigger_card_id", (Parcelable) cardId);

		Log.d(TAG, "getNotificationClickIntent - card: " + (card != null ? card.description : "null"));

		intent.putExtra("extra_notification_id", notificationCode);
		intent.putExtra("card", card);

		CardHelper.logIntentExtras(context, intent);

		builder.setContentIntent(PendingIntent.getActivity(context,
				notificationCode,
				intent,
				PendingIntent.FLAG_UPDATE_CURRENT));

		// Bluetooth notifications are posted at low priority and all others at default priority.
		builder.setPriority(category.equals(PurpleNotification.Category.BLUETOOTH) ? Notification.PRIORITY_LOW : Notification.PRIORITY_DEFAULT);

		Notification n = builder.build();

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null)
			notificationManager.notify(notificationCode, n);

		// The launcher bitmap is decoded fresh on every call, and it is recycled once the
		// notification has been posted.
		icon.recycle();

		if (saveToDisk)
			saveNotifications(context);
	}


	/**
	 * Creates the notifications folder if it is missing. The mkdirs result is not checked, so a
	 * failure only shows up when the file is read or written.
	 */
	private static void ensureStorageDir(final Context context)
	{
		String destPath= context.getFilesDir()  + "/notifications/";
		File dir= new File(destPath);
		if (!dir.exists())
			dir.mkdirs();
	}

	/**
	 * Rewrites the file with the entire shared set, which is the same object the constructor reads
	 * back, under this instance's write lock.
	 */
	public final void saveNotifications(final Context context)
	{
		ensureStorageDir(context);

		lock.writeLock().lock();

		//clear the canonical file if it exists
		File canonical= new File(context.getFilesDir() + "/notifications/notifications.txt");

		// Any previous file is deleted before writing, so the file holds only the set from this
		// save.
		if (canonical.exists())
			canonical.delete();

		//write notifications to canonical file
		CardHelper.writeObjectToFile(context.getFilesDir() + "/notifications/notifications.txt", notifications);

		lock.writeLock().unlock();
	}
}
