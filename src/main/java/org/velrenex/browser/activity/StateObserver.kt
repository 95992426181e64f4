package org.velrenex.browser.activity

/** Keeps the incognito notification showing the open tab count, and takes it away with the last tab. */
internal class StateObserver(private val owner: LoginTask) : (Int) -> Unit {

    override fun invoke(tabCount: Int) {
        val notification = owner.activity.incognitoNotification ?: return
        if (tabCount > 0) {
            notification.show(tabCount)
        } else {
            notification.hide()
        }
    }
}
