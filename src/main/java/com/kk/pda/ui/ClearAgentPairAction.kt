/*
 * Callback that asks the view model to clear the agent pair.
 */
package com.kk.pda.ui

private class ClearAgentPairAction(private val vm: PdaViewModel) : () -> Unit {
    override fun invoke() {
        vm.clearAgentPair()
    }
}
