/*
 * Defines six pick-screen steps; their declared order sets each constant's ordinal.
 */
package com.kk.pda.ui

/** 挑货界面的步骤。 */
enum class PickStep {
    List,
    Colors,
    Sizes,
    SizeFirst,
    ColorsForSize,
    Combined,
}
