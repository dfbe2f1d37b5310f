/*
 * Holds one order's data as a kotlinx.serialization data class: its content, reward, status and
 * mode with their display text, publisher and taker details, application info, timestamps, and
 * per-viewer role and permission flags.
 */
package com.team.chat.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each key as optional and decodes a
 * missing one as "", 0 or false. Callers therefore cannot tell an absent field from an empty one,
 * and a 0 timestamp means either unset or missing.
 */
@Serializable
data class OrderDto(
    val id: String = "",
    val title: String = "",
    val description: String = "",
    val category: String = "",
    val categoryName: String = "",
    val reward: Int = 0,
    val location: String = "",
    val status: String = "",
    val statusText: String = "",
    val mode: String = "",
    val modeText: String = "",
    val publisherId: String = "",
    val publisherNickname: String = "",
    val publisherUsername: String = "",
    val publisherAvatarSeed: Int = 0,
    val takerId: String = "",
    val takerNickname: String = "",
    val takerUsername: String = "",
    val takerAvatarSeed: Int = 0,
    val applicationCount: Int = 0,
    val myApplicationId: String = "",
    val myApplicationNote: String = "",
    val createdAt: Long = 0,
    val takenAt: Long = 0,
    val finishedAt: Long = 0,
    val partnerId: String = "",
    val partnerNickname: String = "",
    val isPublisher: Boolean = false,
    val isTaker: Boolean = false,
    val canContact: Boolean = false,
    val isRequester: Boolean = false,
    val reviewNote: String = "",
    val canAccept: Boolean = false,
    val canApply: Boolean = false,
    val canStart: Boolean = false,
    val canFinish: Boolean = false,
    val canCancel: Boolean = false,
    val canPick: Boolean = false
)
