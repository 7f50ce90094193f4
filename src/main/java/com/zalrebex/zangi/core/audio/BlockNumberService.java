/*
 * Keeps a local store of blocked numbers and syncs it with the server. Reads and direct writes go
 * straight to BlockedNumberStore. blockNumbers and unblockNumbers first send the whole list to the
 * HTTP service on an AsyncTask worker thread. Only after a successful reply do they add or delete
 * each number locally, on the main thread. If the request fails, the local store is left as it
 * was.
 */
package com.zalrebex.zangi.core.audio;

import android.content.Context;
import android.os.AsyncTask;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.database.BlockedNumberStore;
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.service.BlockNumberApi;
import com.zalrebex.zangi.core.util.PhoneNumberUtils;

import java.io.IOException;
import java.util.List;

public class BlockNumberService extends CoreServiceBase implements BlockNumberApi {

    BlockedNumberStore blockNumberStorage = null;
    Context context2 = ZangiApplication.getContext();
    public BlockNumberService() {
        super();
        blockNumberStorage = new BlockedNumberStore(context2);
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public ZangiBlockNumber getBlockedNumber(String value1) {
        // The lookup key is passed through unchanged. Callers must use the same form that
        // blockNumbers stores as the id.
        return blockNumberStorage.findById(value1);
    }

    @Override
    public void clearBlockedNumbers() {
        blockNumberStorage.clearAll();
    }

    @Override
    public void addBlockedNumber(ZangiBlockNumber item) {
        blockNumberStorage.saveBlockedNumber(item);
    }

    @Override
    public void blockNumbers(final List<String> numbers, final String countryCode) {
        // The list is read again in onPostExecute after the request returns, so the caller must
        // not change it until the task finishes.
        new AsyncTask<Void, Void, ServiceResult<Boolean>>() {

            @Override
            protected ServiceResult<Boolean> doInBackground(Void... params) {
                ServiceResult<Boolean> serviceResult = null;
                try {
                    serviceResult = ZangiHttpService.getInstance().blockContacts(numbers, "add", true);
                } catch (IOException e1) {
                    // On IOException the result stays null, which onPostExecute treats like a
                    // rejected request.
                    e1.printStackTrace();
                }
                return serviceResult;
            }

            protected void onPostExecute(ServiceResult<Boolean> result) {
                super.onPostExecute(result);
                // The null check covers the IOException case. isOk covers a reply the server did
                // not accept.
                if (result != null && result.isOk()) {
                    for (int i = 0; i < numbers.size(); i++) {
                        ZangiBlockNumber blockNumber = new ZangiBlockNumber();
                        blockNumber.setBlockedNumber(numbers.get(i));
                        blockNumber.setBlockedExField("");
                        // The id is the number converted with the country code. unblockNumbers
                        // deletes by the same conversion, so the two keys match.
                        blockNumber.setId(PhoneNumberUtils.toLongNumber(numbers.get(i), countryCode));
                        addBlockedNumber(blockNumber);
                    }
                }
            }
        }.execute();
    }

    public List<ZangiBlockNumber> getBlockedNumbers() {
        return blockNumberStorage.getAllBlockedNumbers();
    }

    public void removeBlockedNumber(String value) {
        blockNumberStorage.deleteByNumber(value);
    }

    @Override
    public void unblockNumbers(final List<String> numbers1, final String countryCode1) {

        new AsyncTask<Void, Void, ServiceResult<Boolean>>() {

            @Override
            protected ServiceResult<Boolean> doInBackground(Void... params) {
                ServiceResult<Boolean> serviceResult = null;
                try {
                    serviceResult = ZangiHttpService.getInstance().blockContacts(numbers1, "remove", true);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                return serviceResult;
            }

            @Override
            protected void onPostExecute(ServiceResult<Boolean> result) {
                super.onPostExecute(result);

                if (result != null && result.isOk()) {
                    for (int i = 0; i < numbers1.size(); i++) {
                        ZangiBlockNumber blockNumber = new ZangiBlockNumber();
                        blockNumber.setBlockedNumber(numbers1.get(i));
                        blockNumber.setBlockedExField("");
                        blockNumber.setId(PhoneNumberUtils.toLongNumber(numbers1.get(i), countryCode1));
                        // Deletes by the string form of the same converted number that
                        // blockNumbers stored as the id.
                        removeBlockedNumber(String.valueOf(PhoneNumberUtils.toLongNumber(numbers1.get(i), countryCode1)));
                        getBlockedNumbers();
                    }
                }


            }
        }.execute();

    }
}
