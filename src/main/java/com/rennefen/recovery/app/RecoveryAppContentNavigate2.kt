/*
 * Adapts a route callback to controller navigation; a null route throws NullPointerException.
 */
package com.rennefen.recovery.app

private class RecoveryAppContentNavigate2(
    private val controller: AppController,
) : Function1<AppRoute?, Unit> {
    override fun invoke(route: AppRoute?) {
        controller.navigate(route!!)
    }
}
