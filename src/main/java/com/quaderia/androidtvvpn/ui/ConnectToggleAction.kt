package com.quaderia.androidtvvpn.ui

// Empty callback used by connectToggle.
internal val connectToggleNoOp: () -> Unit = {}
