/*
 * One reward owed to a player, with a random string id and a creation time set at construction.
 */
package dev.talnolin.model;

import dev.talnolin.config.RewardBundle;

import java.util.UUID;

public final class RewardReceipt {
    public String id = UUID.randomUUID().toString();
    public String gymId = "";
    public String reason = "defense";
    public long createdAt = System.currentTimeMillis();
    public RewardBundle reward = new RewardBundle();

    public RewardReceipt() {
    }

    public RewardReceipt(String gymId, String reason, RewardBundle reward) {
        this.gymId = gymId;
        this.reason = reason;
        // Stores reward.copy() rather than the argument itself, so a null reward throws
        // NullPointerException here.
        this.reward = reward.copy();
    }
}
