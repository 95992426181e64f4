package org.velrenex.proxy;

/** Selects stars 1 to 3. */
class Star3ClickListener extends StarClickListener {
	Star3ClickListener() {
		super(3);
	}
}
