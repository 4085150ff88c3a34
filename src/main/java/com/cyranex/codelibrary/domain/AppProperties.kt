/*
 * Data shapes that Gson parses from the database and the preferences: the remote app settings with
 * their promotion, the locally kept reward state, and the saved accounts. Every field has a
 * default, so JSON keys that are missing keep those defaults.
 */
package com.cyranex.codelibrary.domain

data class Promotion(val title: String = "", val body: String = "", val action: String = "")

data class AppProperties(
    val showPromotion: Boolean = false,
    val promotion: Promotion = Promotion(),
    val expulsionUsers: List<String> = listOf(),
    val showFeedExpulsionUser: Boolean = false,
    val showFeedAd: Boolean = false,
    val showCopyRewardedAd: Boolean = false,
    val canShowCopyRewardedAdCount: Int = 0,
    val copyRewardFrequency: Int = 0,
    val useInputFrequency: Boolean = false,
    val applyBlur: Boolean = false,
    val blurUsers: List<String>? = listOf(),
    val subCombo: String = "",
    val useSubCharacter: Boolean = false
)

/**
 * Mutable because the reward flow changes it in place before saving it as JSON.
 */
data class AdProperties(
    var codeCopyReward: Int = 0,
    var codeCopyFrequency: Int = 0,
    var copyRewardFrequency: Int = 0,
    var rewardDateTime: String = "2000-01-01T00:00"
)

data class Account(val account: String = "", val sub: String = "", val label: String = "")
