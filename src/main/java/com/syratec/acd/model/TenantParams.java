/*
 * Per-tenant flags, keyed by a string id, that say whether emails or chats are allowed during a
 * call and whether calls are allowed during a chat. The flags are boxed Booleans and may be null.
 * Unboxing a null getter result throws a NullPointerException, so callers must check first.
 */
package com.syratec.acd.model;

public class TenantParams {

    private String id;
    private Boolean allowEmailsOnCall;
    private Boolean allowChatsOnCall;
    private Boolean allowCallsOnChat;

    /**
     * Stores the four arguments as given. No defaults replace null values.
     */
    public TenantParams(String id, Boolean allowEmailsOnCall, Boolean allowChatsOnCall, Boolean allowCallsOnChat) {
        this.id = id;
        this.allowEmailsOnCall = allowEmailsOnCall;
        this.allowChatsOnCall = allowChatsOnCall;
        this.allowCallsOnChat = allowCallsOnChat;
    }
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Boolean getAllowEmailsOnCall() {
        return allowEmailsOnCall;
    }

    public void setAllowEmailsOnCall(Boolean allowEmailsOnCall) {
        this.allowEmailsOnCall = allowEmailsOnCall;
    }

    public Boolean getAllowChatsOnCall() {
        return allowChatsOnCall;
    }

    public void setAllowChatsOnCall(Boolean allowChatsOnCall) {
        this.allowChatsOnCall = allowChatsOnCall;
    }

    public Boolean getAllowCallsOnChat() {
        return allowCallsOnChat;
    }

    public void setAllowCallsOnChat(Boolean allowCallsOnChat) {
        this.allowCallsOnChat = allowCallsOnChat;
    }

}
