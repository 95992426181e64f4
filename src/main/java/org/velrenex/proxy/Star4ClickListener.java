package org.velrenex.proxy;

/** Selects stars 1 to 4. */
class Star4ClickListener extends StarClickListener {
	Star4ClickListener() {
		super(4);
	}
}
