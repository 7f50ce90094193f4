/*
 * Generic envelope for a server reply: Jackson fills status, message and a body typed by T.
 * Callers test the outcome through isOk, isSuccess or isFailure rather than comparing status
 * themselves, and those three checks carry @JsonIgnore so they are not written out as extra
 * properties.
 */
package com.zalrebex.zangi.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A server reply: {"status":"SUCCESS"|"FAILED","message":...,"body":...}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServiceResult<T> {
    private ServiceResultEnum status;
    private String message;
    private T body;

    public ServiceResult() {
    }

    public ServiceResultEnum getStatus() {
        return status;
    }

    public void setStatus(ServiceResultEnum status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getBody() {
        return body;
    }

    public void setBody(T body) {
        this.body = body;
    }

    /**
     * A reply without a status leaves it null, so isOk and isFailure both return false for it.
     */
    @JsonIgnore
    public boolean isOk() {
        return status == ServiceResultEnum.SUCCESS;
    }

    @JsonIgnore
    public boolean isSuccess() {
        return isOk();
    }

    @JsonIgnore
    public boolean isFailure() {
        return status == ServiceResultEnum.FAILED;
    }
}
