/*
 * Function1 bound to an AppViewModel; invoke delivers its String argument to setRegEmail, with
 * receiver, name and descriptor held by FunctionReferenceImpl.
 */
package win.nextbit.anynetgo.desktop

import win.nextbit.anynetgo.shared.presentation.AppViewModel

internal class SetRegEmailRef(viewModel: AppViewModel) : kotlin.jvm.functions.Function1<String, Any?>,
    kotlin.jvm.internal.FunctionReferenceImpl(1, viewModel, AppViewModel::class.java, "setRegEmail",
        "setRegEmail(Ljava/lang/String;)V", 0) {
    override fun invoke(value: String) { (receiver as AppViewModel).setRegEmail(value) }
}
