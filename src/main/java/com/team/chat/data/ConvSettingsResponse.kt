/*
 * Carries one conversation's type, id, and pinned and muted flags, plus an ok flag.
 */
package com.team.chat.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing any key still decodes.
 */
@Serializable
data class ConvSettingsResponse(
    val ok: Boolean = false,
    val convType: String = "",
    val convId: String = "",
    val pinned: Boolean = false,
    val muted: Boolean = false,
)
