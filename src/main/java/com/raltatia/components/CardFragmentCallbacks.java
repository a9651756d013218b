package com.raltatia.components;

import android.os.Bundle;

/**
 * Implemented by the fragments that show a card
 */
public interface CardFragmentCallbacks {
	/** Binds the given card */
	public void bindCard(BaseCard card);

    /**
     * Applies state passed in a Bundle. The keys read are up to the implementing fragment.
     */
    public void applyBundle(Bundle bundle);
}
