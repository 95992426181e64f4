package org.velrenex.proxy;

/** Selects stars 1 to 2. */
class Star2ClickListener extends StarClickListener {
	Star2ClickListener() {
		super(2);
	}
}
