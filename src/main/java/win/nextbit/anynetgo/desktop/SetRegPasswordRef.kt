/*
 * Bound one-argument function for AppViewModel.setRegPassword; invoke forwards the incoming String
 * unchanged, and the base class keeps the receiver, method name and signature.
 */
package win.nextbit.anynetgo.desktop

import win.nextbit.anynetgo.shared.presentation.AppViewModel

internal class SetRegPasswordRef(viewModel: AppViewModel) : kotlin.jvm.functions.Function1<String, Any?>,
    kotlin.jvm.internal.FunctionReferenceImpl(1, viewModel, AppViewModel::class.java, "setRegPassword",
        "setRegPassword(Ljava/lang/String;)V", 0) {
    override fun invoke(value: String) { (receiver as AppViewModel).setRegPassword(value) }
}
