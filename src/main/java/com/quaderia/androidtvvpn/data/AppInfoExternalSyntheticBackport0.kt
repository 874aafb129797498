/*
 * Declares an empty class with no fields, methods or state.
 */
package com.quaderia.androidtvvpn.data

class AppInfoExternalSyntheticBackport0
