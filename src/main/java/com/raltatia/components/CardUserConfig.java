/*
 * Per-card user settings that can be serialized for storage, where identity rests on the card id
 * alone.
 */
package com.raltatia.components;

import java.io.Serializable;

/**
 * Reflects a user's card configuration settings when stored locally
 */
public final class CardUserConfig implements Serializable {
    private final UniqueCardId cardId;
    boolean showNotifications = true;
    public boolean restrictNetwork = false;

    public CardUserConfig(UniqueCardId id) {
        cardId = id;
    }

    /**
     * Two configs are equal when their card ids are equal or both null, whatever their flags; the
     * store depends on this to find a config with a probe built from a bare card id.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        CardUserConfig that = (CardUserConfig) o;

        if (cardId != null) {
            if (!cardId.equals(that.cardId))
                return false;
        } else if (that.cardId != null)
            return false;

        return true;
    }

    @Override
    public final int hashCode() {
        // Uses only cardId, matching equals, with 0 for a null id.
        return cardId != null ? cardId.hashCode() : 0;
    }

    @Override
    public final String toString() {
        return "CardUserConfig{" + "cCardId=" + cardId + ", cShowNotifications=" + showNotifications + ", cRestrictNetwork=" + restrictNetwork + '}';
    }
}
