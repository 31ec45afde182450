/*
 * Defines a closed set of flow states whose single member is IdleState.
 */
package app.flow.state

sealed class FlowState {

    object IdleState : FlowState()
}
