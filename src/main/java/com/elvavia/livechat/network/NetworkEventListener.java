/*
 * Callback contract through which a NetClient reports transport errors and polled responses.
 */
package com.elvavia.livechat.network;

import PelsaNia.PollResponse;

public interface NetworkEventListener {
    void onError(int code, String message);

    void onMessage(PollResponse response, NetClient sender);
}
