/*
 * Callable wrapper around an AppViewModel whose invoke calls backToLogin;
 * BackToLoginFromRegisterRef targets the same method with an identical signature.
 */
package win.nextbit.anynetgo.desktop

import win.nextbit.anynetgo.shared.presentation.AppViewModel

internal class BackToLoginFromForgotRef(viewModel: AppViewModel) : kotlin.jvm.functions.Function0<Any?>,
    kotlin.jvm.internal.FunctionReferenceImpl(0, viewModel, AppViewModel::class.java, "backToLogin",
        "backToLogin()V", 0) {
    override fun invoke() { (receiver as AppViewModel).backToLogin() }
}
