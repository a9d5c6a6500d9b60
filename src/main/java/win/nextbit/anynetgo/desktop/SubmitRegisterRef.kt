/*
 * Exposes AppViewModel.submitRegister as a Function0; the view model passed in becomes the
 * receiver that each invoke casts back and calls once.
 */
package win.nextbit.anynetgo.desktop

import win.nextbit.anynetgo.shared.presentation.AppViewModel

internal class SubmitRegisterRef(viewModel: AppViewModel) : kotlin.jvm.functions.Function0<Any?>,
    kotlin.jvm.internal.FunctionReferenceImpl(0, viewModel, AppViewModel::class.java, "submitRegister",
        "submitRegister()V", 0) {
    override fun invoke() { (receiver as AppViewModel).submitRegister() }
}
