/*
 * No-argument function bound to an AppViewModel; calling invoke runs submitForgot on that stored
 * receiver and returns nothing further.
 */
package win.nextbit.anynetgo.desktop

import win.nextbit.anynetgo.shared.presentation.AppViewModel

internal class SubmitForgotRef(viewModel: AppViewModel) : kotlin.jvm.functions.Function0<Any?>,
    kotlin.jvm.internal.FunctionReferenceImpl(0, viewModel, AppViewModel::class.java, "submitForgot",
        "submitForgot()V", 0) {
    override fun invoke() { (receiver as AppViewModel).submitForgot() }
}
