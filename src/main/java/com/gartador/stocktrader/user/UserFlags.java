/*
 * Per-user status record keyed by a user id fixed at construction. The enabled, pending, locked
 * and verified flags start false, so their boxed getters return false, not null, until a setter
 * stores another value. MarketInfo keeps these records as the values of its accounts map.
 */
package com.gartador.stocktrader.user;

public class UserFlags {
    private Boolean enabled;
    private Boolean pending;
    private Boolean locked;
    private Boolean verified;
    private String userId;

    public UserFlags(String id) {
        userId = id;
        enabled = pending = locked = verified = false;
    }

    // GETTERS
    public String getUserId() { return userId; }
    public Boolean getEnabled() { return enabled; }
    public Boolean getPending() { return pending; }
    public Boolean getLocked() { return locked; }
    public Boolean getVerified() { return verified; }

    // SETTERS
    public void setEnabled(Boolean b) { enabled = b; }
    public void setPending(Boolean b) { pending = b; }
    public void setLocked(Boolean b) { locked = b; }
    public void setVerified(Boolean b) { verified = b; }
}
