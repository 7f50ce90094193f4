/*
 * Maps the media service's network status, the TelephonyManager network type and the low-bandwidth
 * setting to a ReachabilityStatus, returning TBINotReachable for any status code not handled.
 */
package com.zalrebex.zangi.core.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.zalrebex.zangi.ServiceEngine;
import com.zalrebex.zangi.ZangiApplication;

public class NetworkReachability {
	
	public enum ReachabilityStatus {
		/**
		 * Each constant carries a fixed integer code from 0 to 4, exposed by getCode.
		 */
		TBINotReachable(0), TBIReachableViaWWAN(1), TBIReachableViaWiFi(2), TBIReachableVia2G(3), TBIReachableVia3G(4);
		private int code;

		private ReachabilityStatus(int value) {
			this.code = value;
		}

		public int getCode() {
			return code;
		}

	};

	public static ReachabilityStatus getCurrentStatus() {
		ReachabilityStatus result = ReachabilityStatus.TBINotReachable;
        // Read through the chat service's getBoolean, so a missing key counts as false.
        boolean isEnableLowBandwidthMode = ServiceEngine.getInstance().getChatService().getBoolean(AppConstants.turnOnLowBandwidthModeResource, false);
        if (!isEnableLowBandwidthMode) {
            switch (ServiceEngine.getInstance().getMediaService().getNetworkStatus()) {
                case 0:
                    // Status 0 is refined through TelephonyManager: GPRS or EDGE yields
                    // TBIReachableVia2G, and any other network type yields TBIReachableVia3G.
                    TelephonyManager teleM = (TelephonyManager) ZangiApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
                    int networkType = teleM.getNetworkType();
                    if (networkType == TelephonyManager.NETWORK_TYPE_GPRS || networkType == TelephonyManager.NETWORK_TYPE_EDGE)
                        result = ReachabilityStatus.TBIReachableVia2G;
                    else
                        result = ReachabilityStatus.TBIReachableVia3G;
                    break;
                case 1:
                case 9:
                    result = ReachabilityStatus.TBIReachableViaWiFi;
                    break;
                default:
                    break;
            }
        } else {
            // With low-bandwidth mode on, statuses 0, 1 and 9 all report TBIReachableVia2G, so
            // this branch never returns a Wi-Fi or 3G result.
            switch (ServiceEngine.getInstance().getMediaService().getNetworkStatus()) {
                case 0:
                case 1:
                case 9:
                    result = ReachabilityStatus.TBIReachableVia2G;
                    break;
                default:
                    break;
            }
        }
		return result;
	}
}
