/*
 * Groups the stored call log into display groups and records new calls. getRecentItems walks the
 * calls in the order the presence service returns them and merges each call into the previous
 * group only when the call has the same normalized number and the same calendar day as that group,
 * and matches the missed or not-missed state of the call just before it. addRecent updates the
 * missed-call counters for missed calls and may broadcast them, then stores each call with a
 * normalized number. getRecentItems compares against that stored number.
 */
package com.zalrebex.zangi.core.audio;

import android.content.Intent;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.model.recent.RecentCallType;
import com.zalrebex.zangi.core.model.recent.RecentGroup;
import com.zalrebex.zangi.core.service.RecentService;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.DateUtils;
import com.zalrebex.zangi.core.util.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecentsManager extends CoreServiceBase implements RecentService {

	private final String className = RecentsManager.class.getCanonicalName();

	public RecentsManager() {
		super();
	}

	/**
	 * Builds an empty group from the call's number, type and time, with the time also formatted
	 * for display; the caller adds calls to it afterwards.
	 */
	private RecentGroup createRecentItem(String contactNumber, RecentCall recentCall) {
		RecentGroup recentItem = new RecentGroup();
		recentItem.setRemoteUri(recentCall.getNumber());
		recentItem.setType(recentCall.getType());
		recentItem.setDate(recentCall.getTime());
		String formattedDate = DateUtils.formatDate(recentItem.getDate(), ZangiApplication.getContext());
		recentItem.setFormattedDate(formattedDate);
		return recentItem;
	}

	/**
	 * Reads the stored zip code setting, defaulting to the empty string, and passes it to
	 * PhoneNumberUtils.normalizeNumber as the local context for numbers.
	 */
	private synchronized String getIdentityZipCode() {
		return getNetworkEngine().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalrebex.zangi.core.service.RecentService#getRecentItems(boolean)
	 */
	@Override
	public List<RecentGroup> getRecentItems(boolean force) {
		String identityZipCode = null;
		List<RecentGroup> recentItems = new ArrayList<RecentGroup>();
		RecentCall currentRecent;
		String currentNumber;
		String lastNumber = null;
		Date lastDate = null;
		List<RecentCall> recentCalls = null;
		int currentItemPosition;
		boolean sameNumber;

		// Both branches read the presence service's recent calls; the non-forced one goes through
		// getAllRecents.
		if (force) {
			recentCalls = getPresenceService().getRecentCalls();
		} else {
			recentCalls = getAllRecents();
		}

		RecentCallType lastRecentCallType = null;
		RecentGroup recentItem = null;
		identityZipCode = getIdentityZipCode();
		for (RecentCall currentRecentCall : recentCalls) {
			currentRecent = currentRecentCall;
			currentNumber = currentRecent.getE164Number();
			// Taken before any add in this pass, so index currentItemPosition - 1 is always the
			// newest group.
			currentItemPosition = recentItems.size();
			if (recentItem == null) {
				recentItem = createRecentItem(currentNumber, currentRecent);
				recentItems.add(recentItem);
				lastDate = new Date(currentRecent.getTime());
			} else {
				// Only the first group gets its number here, lazily on the second call; later
				// groups set lastNumber when they are created.
				if (lastNumber == null) {
					lastNumber = PhoneNumberUtils.normalizeNumber(recentItem.getPhoneNumber(), identityZipCode);
				}
				boolean sameDay = false;
				// lastDate holds the time of the group's first call, so a call is matched against
				// the day the group started, not against the previous call.
				if(lastDate != null){
					Date newdata = new Date(currentRecent.getTime());
					// Compares the full calendar date: day of the month, month and year.
					if(newdata.getDate() == lastDate.getDate() && newdata.getMonth() == lastDate.getMonth()
							&& newdata.getYear() == lastDate.getYear()){
						sameDay = true;
					}
				}
				sameNumber = currentNumber.equals(lastNumber);
				// With sameNumber true the condition reduces to: same day, and the current call is
				// missed exactly when the previous call was missed. Example: A missed, A missed, A
				// answered, all on one day, gives two groups: [missed, missed] and [answered]. The
				// same two missed calls on different days give two groups.
				if (sameNumber && (!sameNumber || sameDay)
						&& (!sameNumber || !sameDay || !currentRecent.getType().equals(RecentCallType.MISSED) || lastRecentCallType.equals(RecentCallType.MISSED))
						&& (!sameNumber || !sameDay || currentRecent.getType().equals(RecentCallType.MISSED) || !lastRecentCallType.equals(RecentCallType.MISSED))) {
					// Reuses the newest group, which is the one recentItem already points to.
					recentItem = recentItems.get(currentItemPosition - 1);
				} else {
					recentItem = createRecentItem(currentNumber, currentRecent);
					recentItems.add(recentItem);
					lastDate = new Date(currentRecent.getTime());
					lastNumber = PhoneNumberUtils.normalizeNumber(recentItem.getPhoneNumber(), identityZipCode);
				}
			}
			// Recorded after the grouping decision, so the next call is compared with this call's
			// type. Each call is added to exactly one group.
			lastRecentCallType = currentRecent.getType();
			recentItem.addCall(currentRecent);
		}

		return recentItems;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalrebex.zangi.core.service.RecentService#clearRecents()
	 */
	@Override
	public void clearRecents() {
		getPresenceService().clearRecentCalls();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalrebex.zangi.core.service.RecentService#addRecent(com.zalrebex.zangi
	 * .core.model.recent.RecentCall, boolean)
	 */
	@Override
	public void addRecent(RecentCall call, boolean broadcast) {

		if (call != null) {
			// Only missed calls touch the counters and the broadcast; every non-null call is
			// stored below.
			if (call.getType() == RecentCallType.MISSED) {

				Map<String, Integer> callmap = PhoneNumberUtils.getMissedCallsMap(ZangiApplication.getContext());
				Map<String, Integer> newMap = new HashMap<String, Integer>();
				// Copies the saved map and then raises this number's count by one, or adds it with
				// 1. Example: {X=2} with a missed call from X gives {X=3}; from Y it gives {X=2,
				// Y=1}. An empty map gets the entry written into it directly.
				if (callmap.keySet().size() > 0) {
					boolean flag = false;
					for (String key : callmap.keySet()) {
						if (key.equals(call.getNumber())) {
							flag = true;
							newMap.putAll(callmap);
							int value = callmap.get(key);
							value = value + 1;
							newMap.put(key, value);
						}
					}
					if (!flag) {
						newMap.putAll(callmap);
						newMap.put(call.getNumber(), 1);
					}
					PhoneNumberUtils.saveMissedCallsMap(newMap, ZangiApplication.getContext());
				} else {
					callmap.put(call.getNumber(), 1);
					PhoneNumberUtils.saveMissedCallsMap(callmap, ZangiApplication.getContext());
				}
				// A single total across all numbers, stored in the network engine's settings and
				// increased by one per missed call.
				int missedcallcount = getNetworkEngine().getInt(AppConstants.missedCallsTitle, 0);
				getNetworkEngine().putInt(AppConstants.missedCallsTitle, ++missedcallcount);
				if(broadcast){
					Intent intent = new Intent(AppConstants.ACTION_MISSED_CALL);
					String remoteUri = call.getNumber();
					String remoteDisplayName = call.getDisplayName();
					// Drops the first character of the URI and of the display name. The URI must
					// be non-empty whenever broadcast is true. A null or empty name (a record's
					// default) is sent as a single space.
					remoteUri = remoteUri.substring(1, remoteUri.length());
					if(remoteDisplayName != null && remoteDisplayName.length() > 0){
						remoteDisplayName = remoteDisplayName.substring(1, remoteDisplayName.length());
					}else{
						remoteDisplayName = " ";
					}
					intent.putExtra(AppConstants.EXTRA_REMOTE_URI, remoteUri);
					intent.putExtra(AppConstants.EXTRA_DISPLAY_NAME, remoteDisplayName);
					ZangiApplication.getContext().sendBroadcast(intent);
				}
			}
			// The normalized number is set before storing, because getRecentItems groups by
			// getE164Number.
			call.setE164Number(PhoneNumberUtils.normalizeNumber(call.getNumber(), getIdentityZipCode()));
			getPresenceService().addRecentCall(call);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zalrebex.zangi.core.service.RecentService#removeRecent(java.lang.String)
	 */
	@Override
	public void removeRecent(String phoneName) {
		getPresenceService().removeRecentCall(phoneName);
	}

	public List<RecentCall> getAllRecents() {
		return getPresenceService().getRecentCalls();
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

}
