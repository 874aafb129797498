/*
 * Contract for a named tunnel that is told when its State changes.
 */
package com.quaderia.androidtvvpn.vpn

interface Tunnel {
    val name: String
    fun onStateChange(newState: State)
    enum class State { UP, DOWN, TOGGLE }
}
