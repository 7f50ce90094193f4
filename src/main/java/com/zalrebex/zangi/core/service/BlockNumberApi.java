package com.zalrebex.zangi.core.service;

import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;

import java.util.List;

/**
 * The blocked-number list: looked up by id (the number's long form), blocked and unblocked on
 * the server and then in the local store.
 */
public interface BlockNumberApi extends ServiceState {

    ZangiBlockNumber getBlockedNumber(String id);

    void clearBlockedNumbers();

    void addBlockedNumber(ZangiBlockNumber blockNumber);

    void blockNumbers(List<String> numbers, String countryCode);

    void unblockNumbers(List<String> numbers, String countryCode);
}
