/*
 * One-argument function bound to an AppViewModel; each string passed to invoke goes unchanged to
 * setFgEmailCode, matching the recorded signature that takes a String and returns void.
 */
package win.nextbit.anynetgo.desktop

import win.nextbit.anynetgo.shared.presentation.AppViewModel

internal class SetFgEmailCodeRef(viewModel: AppViewModel) : kotlin.jvm.functions.Function1<String, Any?>,
    kotlin.jvm.internal.FunctionReferenceImpl(1, viewModel, AppViewModel::class.java, "setFgEmailCode",
        "setFgEmailCode(Ljava/lang/String;)V", 0) {
    override fun invoke(value: String) { (receiver as AppViewModel).setFgEmailCode(value) }
}
