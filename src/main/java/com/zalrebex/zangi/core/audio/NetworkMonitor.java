/*
 * Watches connectivity broadcasts and sends app broadcasts when the internet connects or fails.
 * isAvailable records the current network type and IPv4 address and registers the receiver. Each
 * broadcast restarts a 1.5 s timer, so a burst ends in one check. The check compares the network
 * type and IP with static last-seen values and announces a change, or a failure when no network is
 * connected. isEnabled unregisters and cancels under networkLock.
 */
package com.zalrebex.zangi.core.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.events.NetworkEventType;
import com.zalrebex.zangi.core.events.ZangiInviteEventArgs;
import com.zalrebex.zangi.core.events.ZangiNetworkChangeEventArgs;
import com.zalrebex.zangi.core.service.SessionService;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.NamedTimer;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

public class NetworkMonitor extends CoreServiceBase implements SessionService {
	
	private boolean started;
	private BroadcastReceiver connectivityReceiver;
	private static final String logTag = NetworkMonitor.class.getCanonicalName();
	/**
	 * Static, so all instances share the last-seen state. -1 and null mean no connected network.
	 */
	private static int lastNetworkType = -1;
	private static String lastIpAddress = null;
	
	private NamedTimer networkTimer = null;
	private TimerTask networkTimerTask = null;
	private static final Object networkLock = new Object();

	/**
	 * Cancelling the pending task means only the latest broadcast's intent is handled. Broadcasts
	 * at 0 ms and 1000 ms give a single check at about 2500 ms.
	 */
	private void restartNetworkTimer(Context context, Intent intent) {
		
		synchronized (networkLock) {
			// A broadcast thread that gets the lock after isEnabled has run must not schedule again.
			if (connectivityReceiver == null) {
				return;
			}
			if (networkTimer != null) {
				networkTimer.cancel();
				networkTimer.purge();
				networkTimer = null;
				networkTimerTask.cancel();
				networkTimerTask = null;
			}
			
			networkTimer = new NamedTimer("Network change timer");
			networkTimerTask = createNetworkChangeTask(context, intent);
			networkTimer.schedule(networkTimerTask, 1500);
		}
	}
	
	private void sendNetworkChangeBroadcast(Context context, ZangiNetworkChangeEventArgs args) {
		Intent intent = new Intent(ZangiNetworkChangeEventArgs.ACTION_NETWORK_CHANGE);
		intent.putExtra(ZangiInviteEventArgs.EXTRA_ARGS, args);
		context.sendBroadcast(intent);
	}
	
	private TimerTask createNetworkChangeTask(final Context context, final Intent intent) {
		return new TimerTask() {
			@Override
			public void run() {
				Logger.debug(logTag, "getNetworkChangeTimerTask() run()");
                handleNetworkChange(context, intent);
			}
		};
	}

	private void handleNetworkChange(Context context, Intent intent) {
		String action = intent.getAction();

        Logger.info(logTag, "NetworkService::BroadcastReceiver(" + action + ")");

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        if(info != null && info.isAvailable() && info.isConnected()) {
            Logger.debug(logTag, info.toString());

            // On a type change the event is sent only when an IPv4 address is found. If none is
            // found, the new type is kept and lastIpAddress stays, so a later same-type check
            // announces once an address appears.
            if(lastNetworkType != info.getType()) {
                Logger.debug(logTag, String.format("RECONNECT network type changed %d->%d", lastNetworkType, info.getType()));
                lastNetworkType = info.getType();
                String ip = getLocalIpAddress(false);

                if(ip != null) {
                    lastIpAddress = ip;
                    sendNetworkChangeBroadcast(context, new ZangiNetworkChangeEventArgs(NetworkEventType.INTERNET_CONECTED));
                }
            }
            else {
                String ip = getLocalIpAddress(false);
                if(ip != null && !ip.equals(lastIpAddress)) {
                    Logger.debug(logTag, String.format("RECONNECT ip changed %s->%s type=%d", lastIpAddress, ip, info.getType()));
                    sendNetworkChangeBroadcast(context, new ZangiNetworkChangeEventArgs(NetworkEventType.INTERNET_CONECTED));
                    lastIpAddress = ip;
                }
            }
        } else {
            // Failure is broadcast on every disconnected check, repeats included, and the reset
            // makes the next connection count as a type change.
            Logger.debug(logTag, "NONE");
            lastIpAddress = null;
            lastNetworkType = -1;
            sendNetworkChangeBroadcast(context, new ZangiNetworkChangeEventArgs(NetworkEventType.INTERNET_CONECTION_FAILED));
        }
	}

	@Override
	public int getNetworkStatus() {
		return lastNetworkType;
	}

	/**
	 * Addresses are keyed by interface name, so each up interface keeps only its last address of
	 * the wanted family. Returns null when none match or enumeration throws.
	 */
	public String getLocalIpAddress(boolean preferIpv6) {
		HashMap<String, InetAddress> addrs = new HashMap<String, InetAddress>();
		try {
			Enumeration<NetworkInterface> intf = NetworkInterface.getNetworkInterfaces();
			while (intf.hasMoreElements()) {
				NetworkInterface networkInterface = intf.nextElement();
				if(networkInterface.isUp()) {
					Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
					while (inetAddresses.hasMoreElements()) {
						InetAddress addr = inetAddresses.nextElement();
						Logger.info(logTag, addr.getHostAddress().toString());
						if ((addr instanceof Inet4Address && !preferIpv6) || (addr instanceof Inet6Address && preferIpv6)) {
							addrs.put(networkInterface.getName(), addr);
						}
					}
				}
			}

			if(addrs.size() > 0) {
				// Prefer a non-loopback (and for IPv6 non-link-local) address, else take any
				Set<Map.Entry<String, InetAddress>> addrsSet = addrs.entrySet();
				// Order follows HashMap iteration. With a loopback interface and a Wi-Fi
				// interface, the Wi-Fi address is returned. With only loopback, the fallback below
				// returns it.
				for(Map.Entry<String, InetAddress> entry : addrsSet) {
					InetAddress addr = entry.getValue();
					if(addr.isLoopbackAddress() == false && ((!preferIpv6) || (preferIpv6 && !((Inet6Address)addr).isLinkLocalAddress()))) {
						return addr.getHostAddress();
					}
				}
				
				return addrs.values().iterator().next().getHostAddress();
			}
		} catch (Exception ex) {
			Logger.error(logTag, ex.toString());
		}
		return null;
	}

	@Override
	public boolean isOnline() {
		return ZangiApplication.isNetworkConnected();
	}

	@Override
	public boolean isAvailable() {

		Logger.info(logTag, "Starting...");

		// The receiver is registered only once, but started is set on every call.
		if(connectivityReceiver == null) {
			ConnectivityManager cm = (ConnectivityManager)ZangiApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if(info != null && info.isAvailable() && info.isConnected()) {
				lastNetworkType = info.getType();
				lastIpAddress = getLocalIpAddress(false);
			}
			
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			connectivityReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(final Context context, final Intent intent) {
					// Handled on a new thread because restartNetworkTimer may block on
					// networkLock.
					Runnable r = new Runnable() {
						@Override
						public void run() {
							restartNetworkTimer(context, intent);
						}
					};

					new Thread(r).start();
				}
			};

			ZangiApplication.getContext().registerReceiver(connectivityReceiver, intentFilter);
		}
	
		started = true;
		return true;
	}

	@Override
	public boolean isEnabled() {
		Logger.info(logTag, "Stopping...");

		// Returns false without touching anything if isAvailable was never called.
		if (!started) {
			Logger.warn(logTag, "Not started...");
			return false;
		}
		
		BroadcastReceiver receiver;
		synchronized (networkLock) {
			receiver = connectivityReceiver;
			// Cleared under the lock so a broadcast thread waiting in restartNetworkTimer sees
			// null and schedules nothing. The unregister happens after the lock is released.
			connectivityReceiver = null;
			if (networkTimer != null) {
				networkTimer.cancel();
				networkTimer.purge();
				networkTimer = null;
			}
			
			if (networkTimerTask != null) {
				networkTimerTask.cancel();
				networkTimerTask = null;
			}
		}
		
		if (receiver != null) {
			ZangiApplication.getContext().unregisterReceiver(receiver);
		}

		started = false;
		return true;
	}

	@Override
	public String getImsi() {
		// Returns the last IPv4 address, looking one up lazily when none is stored. It can still
		// be null.
		if(lastIpAddress == null)
			lastIpAddress = getLocalIpAddress(false);
		
		return lastIpAddress;
	}
}
