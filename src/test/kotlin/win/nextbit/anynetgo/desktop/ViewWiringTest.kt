/*
 * Exercises the desktop login view and dashboard shell through Compose UI tests on a real
 * AppViewModel taken from StandIns, checking that clicks and typed text drive the view model's
 * state. Each test first puts the view model into a starting phase with start, resumeWithCode or
 * login, then sets content that collects vm.state. Tests wait on vm.state.value rather than on
 * nodes, because phase changes arrive asynchronously. Text fields are picked by position, so the
 * order of fields in each view matters. StandIns is closed after every test.
 */
package win.nextbit.anynetgo.desktop

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import win.nextbit.anynetgo.shared.presentation.AppPhase
import win.nextbit.anynetgo.shared.presentation.AppViewModel
import win.nextbit.anynetgo.shared.presentation.Language
import win.nextbit.anynetgo.ui.theme.AnyNetGoTheme

/** The views' wiring to the view model: the login view and the dashboard shell, on the real view model. */
@OptIn(ExperimentalTestApi::class)
class ViewWiringTest {
    private val standIns = StandIns()
    // The views are looked up by their Chinese source texts, whatever the machine's locale.
    private val vm = standIns.viewModel().apply { changeSettings { it.copy(language = Language.ZhHans) } }

    @AfterTest
    fun tearDown() = standIns.close()

    /**
     * Polls the view model's state, not the UI, for up to 20 seconds; waitUntil fails the test if
     * the phase is not reached in time.
     */
    private fun ComposeUiTest.awaitPhase(phase: AppPhase) = waitUntil(timeoutMillis = 20_000) { vm.state.value.phase == phase }

    /**
     * Index i counts the nodes that accept text input, in tree order; for example, on the Login
     * step field(1) is the second field, which takes the password.
     */
    private fun ComposeUiTest.field(i: Int) = onAllNodes(hasSetTextAction())[i]

    /**
     * The empty trailing lambda means that any callback the view fires through it is ignored here.
     */
    private fun ComposeUiTest.showLogin(viewModel: AppViewModel) = setContent {
        val state by viewModel.state.collectAsState()
        AnyNetGoTheme(state) { DesktopLoginView(state, viewModel) {} }
    }

    @Test
    fun `the code step submits only with a code, then the credentials sign in`() = runComposeUiTest {
        vm.start()
        showLogin(vm)
        awaitPhase(AppPhase.EnterCode)
        onNodeWithText("手动输入").performClick()
        // Next must be disabled before any code is typed and enabled right after it is typed.
        onNodeWithText("下一步").assertIsNotEnabled()
        field(0).performTextInput(StandIns.CODE)
        onNodeWithText("下一步").assertIsEnabled().performClick()
        awaitPhase(AppPhase.Login)
        field(0).performTextInput(StandIns.EMAIL)
        field(1).performTextInput(StandIns.PASSWORD)
        // Index 0 clicks the first of what may be several nodes with this text.
        onAllNodesWithText("登录")[0].performClick()
        awaitPhase(AppPhase.Dashboard)
    }

    @Test
    fun `the language setting switches the views to the English table`() = runComposeUiTest {
        vm.start()
        showLogin(vm)
        awaitPhase(AppPhase.EnterCode)
        onNodeWithText("手动输入").assertExists()
        // There is no new setContent here, so the English texts appear only if the content
        // recomposes from the collected state.
        vm.changeSettings { it.copy(language = Language.English) }
        onNodeWithText("Enter code").performClick()
        onNodeWithText("Next").assertIsNotEnabled()
    }

    @Test
    fun `the register form reaches the view model through the Ref classes`() = runComposeUiTest {
        // The code is given to the view model directly instead of through the view.
        vm.resumeWithCode(StandIns.CODE)
        showLogin(vm)
        awaitPhase(AppPhase.Login)
        onNodeWithText("注册账号").performClick()
        awaitPhase(AppPhase.Register)
        field(0).performTextInput("new@example.com")
        onNodeWithText("发送验证码").performClick()
        // Polls until the mailbox answers 200, which shows the send-code click reached it; only
        // then can the code be read and typed.
        waitUntil(timeoutMillis = 10_000) { standIns.get("/test/mailbox?email=new@example.com").first == 200 }
        field(1).performTextInput(standIns.mailbox("new@example.com"))
        field(2).performTextInput("pw-1")
        // Index 1 clicks the second node labelled 注册, not the first.
        onAllNodesWithText("注册")[1].performClick()
        awaitPhase(AppPhase.Dashboard)
    }

    @Test
    fun `the dashboard toggles, switches proxy mode and selects a node`() = runComposeUiTest {
        vm.resumeWithCode(StandIns.CODE)
        waitUntil(timeoutMillis = 20_000) { vm.state.value.phase == AppPhase.Login }
        // Logs in through the view model alone, then waits for a non-empty node list, so the shell
        // has a node to select.
        vm.setUsername(StandIns.EMAIL)
        vm.setPassword(StandIns.PASSWORD)
        vm.login()
        waitUntil(timeoutMillis = 20_000) { vm.state.value.nodes.isNotEmpty() }
        var toggles = 0
        var modeFlips = 0
        setContent {
            val state by vm.state.collectAsState()
            AnyNetGoTheme(state) {
                // The toggle and mode callbacks only count their calls, so the test checks that
                // the shell calls them, not what they do.
                DesktopShell(state, vm, DesktopProxyState(standIns.kv), { toggles++ }, { modeFlips++ }) {}
            }
        }
        onNodeWithTag("connect-button").performClick()
        onNodeWithText("系统代理").performClick()
        // One connect click and one 系统代理 click must give exactly one call each.
        assertEquals(1 to 1, toggles to modeFlips)
        onNodeWithText("节点").performClick()
        onNodeWithTag("node-jp-1").performClick()
        waitUntil(timeoutMillis = 5_000) { vm.state.value.selectedNodeTag == "jp-1" }
    }
}
