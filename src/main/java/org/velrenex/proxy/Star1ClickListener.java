package org.velrenex.proxy;

/** Selects stars 1 to 1. */
class Star1ClickListener extends StarClickListener {
	Star1ClickListener() {
		super(1);
	}
}
