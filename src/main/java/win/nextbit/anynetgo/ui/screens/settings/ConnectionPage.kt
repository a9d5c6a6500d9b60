/*
 * Builds the connection settings page as four SettingsSection cards whose rows are composable
 * lambdas. Each row writes its change through viewModel.changeSettings with a copy of the settings
 * object. The state values read here only decide what each row shows and which optional rows
 * exist. A custom DNS field appears only when its preset or mode is Custom, the proxy detail rows
 * only while the front proxy is enabled, and the LAN port only while sharing is on. Hiding a row
 * never clears its stored value, because only the toggled field is copied.
 */
package win.nextbit.anynetgo.ui.screens.settings

import androidx.compose.runtime.Composable
import win.nextbit.anynetgo.shared.config.DnsSettings
import win.nextbit.anynetgo.shared.config.ForeignDnsPreset
import win.nextbit.anynetgo.shared.config.FrontProxy
import win.nextbit.anynetgo.shared.config.TunStack
import win.nextbit.anynetgo.shared.presentation.AppViewModel
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.ui.i18n.tr

/** 连接选项:DNS、TUN 协议栈、测速、多路复用与 IPv6、前置代理、局域网共享;每项改动都交给视图模型。 */
@Composable
internal fun ConnectionPage(state: UiState, viewModel: AppViewModel) {
    val dns = state.dns
    val fp = state.frontProxy
    // Both helpers apply f to the dns or frontProxy inside the settings handed to changeSettings,
    // not to the dns and fp captured above, so each edit changes one field of whatever settings
    // the view model holds at that moment.
    fun setDns(f: (DnsSettings) -> DnsSettings) = viewModel.changeSettings { it.copy(dns = f(it.dns)) }
    fun setProxy(f: (FrontProxy) -> FrontProxy) = viewModel.changeSettings { it.copy(frontProxy = f(it.frontProxy)) }

    SettingsSection(
        desc = "",
        items = buildList<@Composable () -> Unit> {
            add {
                // Provider names are proper nouns and stay as they are.
                val presets = ForeignDnsPreset.entries.map { it to if (it == ForeignDnsPreset.Custom) tr("自定义") else it.name }
                ChoiceRow(tr("国外 DNS"), presets, dns.foreignPreset) { v -> setDns { it.copy(foreignPreset = v) } }
            }
            if (dns.foreignPreset == ForeignDnsPreset.Custom) {
                add { FieldRow(tr("国外 DNS 服务器"), dns.foreignCustom, "solar.server", { v -> setDns { it.copy(foreignCustom = v) } }) }
            }
            add {
                val modes = listOf(
                    DnsSettings.DomesticMode.TEMPLATE to tr("模板默认"),
                    DnsSettings.DomesticMode.SYSTEM to tr("系统 DNS"),
                    DnsSettings.DomesticMode.CUSTOM to tr("自定义"),
                )
                ChoiceRow(tr("国内 DNS"), modes, dns.domesticMode) { v -> setDns { it.copy(domesticMode = v) } }
            }
            // Like the foreign field, this server field is only shown for the CUSTOM mode;
            // TEMPLATE and SYSTEM need no address here.
            if (dns.domesticMode == DnsSettings.DomesticMode.CUSTOM) {
                add { FieldRow(tr("国内 DNS 服务器"), dns.domesticCustom, "solar.server", { v -> setDns { it.copy(domesticCustom = v) } }) }
            }
        },
    )
    SettingsSection(
        desc = "",
        items = listOf(
            {
                // gVisor is a name and stays untranslated, while the other stacks are labelled
                // through tr.
                val stacks = listOf(TunStack.System to tr("系统"), TunStack.GVisor to "gVisor", TunStack.Mixed to tr("混合"))
                ChoiceRow(tr("TUN 协议栈"), stacks, state.tunStack) { v -> viewModel.changeSettings { it.copy(tunStack = v) } }
            },
            { FieldRow(tr("测速地址"), state.urlTestUrl, "solar.link", { v -> viewModel.changeSettings { it.copy(urlTestUrl = v) } }) },
            {
                // NumberFieldRow only reports non-negative integers, so the tolerance never
                // receives unparsable text; clearing the field leaves the stored value unchanged.
                NumberFieldRow(tr("测速容差(毫秒)"), state.urlTestTolerance, "solar.stopwatch") { n ->
                    viewModel.changeSettings { it.copy(urlTestTolerance = n) }
                }
            },
            { SwitchRow(tr("多路复用"), state.multiplexEnabled) { v -> viewModel.changeSettings { it.copy(multiplexEnabled = v) } } },
            { SwitchRow(tr("启用 IPv6"), state.ipv6Enabled) { v -> viewModel.changeSettings { it.copy(ipv6Enabled = v) } } },
        ),
    )
    SettingsSection(
        desc = "",
        items = buildList<@Composable () -> Unit> {
            // Switching this off hides the rows below but keeps type, server, port and credentials
            // in the stored FrontProxy.
            add { SwitchRow(tr("前置代理"), fp.enabled) { v -> setProxy { it.copy(enabled = v) } } }
            if (fp.enabled) {
                // Protocol names are not translated.
                add {
                    val types = listOf(FrontProxy.Type.Socks5 to "SOCKS5", FrontProxy.Type.Http to "HTTP")
                    ChoiceRow(tr("代理类型"), types, fp.type) { v -> setProxy { it.copy(type = v) } }
                }
                add { FieldRow(tr("服务器"), fp.server, "solar.server", { v -> setProxy { it.copy(server = v) } }) }
                // The port also goes through NumberFieldRow, so only non-negative integers reach
                // FrontProxy.port.
                add { NumberFieldRow(tr("端口"), fp.port, "solar.plug-circle") { n -> setProxy { it.copy(port = n) } } }
                add { FieldRow(tr("用户名"), fp.username, "solar.user", { v -> setProxy { it.copy(username = v) } }) }
                // isSecure is set for the password field only, which ThemedField receives through
                // FieldRow.
                add { FieldRow(tr("密码"), fp.password, "solar.lock-keyhole", { v -> setProxy { it.copy(password = v) } }, isSecure = true) }
            }
        },
    )
    SettingsSection(
        desc = "",
        items = buildList<@Composable () -> Unit> {
            add { SwitchRow(tr("局域网共享"), state.lanShareEnabled) { v -> viewModel.changeSettings { it.copy(lanShareEnabled = v) } } }
            // The port row appears only while sharing is on; its value persists when sharing is
            // switched off.
            if (state.lanShareEnabled) {
                add { NumberFieldRow(tr("端口"), state.lanSharePort, "solar.plug-circle") { n -> viewModel.changeSettings { it.copy(lanSharePort = n) } } }
            }
        },
    )
}
