package com.aldatro.bus.sns.event;

/**
 * Posted when the profile screen saved a changed user.
 */
public class UserInfoEvent {
    private boolean changed;

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }
}
