/*
 * Single-argument callback over one AppViewModel that hands every received string straight to
 * setRegEmailCode; the reference metadata names that method and its String signature.
 */
package win.nextbit.anynetgo.desktop

import win.nextbit.anynetgo.shared.presentation.AppViewModel

internal class SetRegEmailCodeRef(viewModel: AppViewModel) : kotlin.jvm.functions.Function1<String, Any?>,
    kotlin.jvm.internal.FunctionReferenceImpl(1, viewModel, AppViewModel::class.java, "setRegEmailCode",
        "setRegEmailCode(Ljava/lang/String;)V", 0) {
    override fun invoke(value: String) { (receiver as AppViewModel).setRegEmailCode(value) }
}
