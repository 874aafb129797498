/*
 * Serves as a shared, stateless placeholder wherever a () -> Unit callback is required.
 */
package com.quaderia.androidtvvpn.ui.screens

/**
 * No-op action.
 */
object PaywallEmptyAction : () -> Unit {
    override fun invoke() {}
}
