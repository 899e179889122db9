/*
 * Stand-in for the Meiqia customer-service SDK: the callback of MQManager.setClientInfo.
 */
package com.meiqia.core.callback;

public interface OnClientInfoCallback {

    void onSuccess();

    /**
     * This stub's MQManager.setClientInfo never calls onFailure; the Meiqia SDK calls it when the
     * info can't be set.
     */
    void onFailure(int code, String message);
}
