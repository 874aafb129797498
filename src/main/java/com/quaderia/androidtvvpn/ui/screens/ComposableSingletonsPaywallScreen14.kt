package com.quaderia.androidtvvpn.ui.screens

import androidx.compose.runtime.Composable

// Renders nothing
internal val paywallEmptyContent: @Composable () -> Unit = {}
