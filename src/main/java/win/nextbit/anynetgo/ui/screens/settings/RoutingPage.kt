/*
 * Builds the routing settings page: routing mode and region, custom rules, rule set source and
 * lists, adding country and site rule sets, a remote catalog and the geo database. Saved values
 * all come from UiState, and changes go to AppViewModel. The page keeps only drafts for the add
 * forms and URL fields, and clears a draft once its add button has handed it to the view model.
 * state.geoBusy ties the geo operations together: it shows a progress bar and disables the
 * download, update, remove and catalog buttons until the running operation finishes.
 */
package win.nextbit.anynetgo.ui.screens.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import java.time.Instant
import java.time.ZoneId
import win.nextbit.anynetgo.shared.config.CustomRule
import win.nextbit.anynetgo.shared.presentation.AppViewModel
import win.nextbit.anynetgo.shared.presentation.GeoDownloadSource
import win.nextbit.anynetgo.shared.presentation.RoutingMode
import win.nextbit.anynetgo.shared.presentation.RuleSetInfo
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.screens.dashboard.formatBytes
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme

/**
 * 分流:模式与地区、自定义规则、规则集(来源、内置与规则库、添加国家与站点、远程目录)和国家库。
 * 进入时读一次规则集与国家库的现状。
 */
@Composable
internal fun RoutingPage(state: UiState, viewModel: AppViewModel) {
    val t = LocalBrandTheme.current
    // Keyed on Unit, this runs once each time the page enters composition; SettingsHost keys its
    // page on the route, so reopening Routing refreshes again.
    LaunchedEffect(Unit) { viewModel.refreshGeoData() }
    // Only the drafts of the add forms and URL fields live here; everything saved is view model state.
    var ruleKind by remember { mutableStateOf(CustomRule.Kind.DomainSuffix) }
    var ruleValue by remember { mutableStateOf("") }
    var rulePolicy by remember { mutableStateOf(CustomRule.Policy.Proxy) }
    var countryCode by remember { mutableStateOf("") }
    var siteName by remember { mutableStateOf("") }
    var siteUrl by remember { mutableStateOf("") }
    var catalogUrl by remember { mutableStateOf("") }
    // Re-seeded when the stored source URL arrives or changes.
    var geoUrl by remember(state.geoSourceUrl) { mutableStateOf(state.geoSourceUrl) }
    // These pairs serve both as chip options in the add form and, through toMap, as the labels of
    // the existing rules below.
    val kinds = listOf(
        CustomRule.Kind.Domain to tr("域名"), CustomRule.Kind.DomainSuffix to tr("域名后缀"),
        CustomRule.Kind.DomainKeyword to tr("域名关键字"), CustomRule.Kind.IpCidr to tr("IP 段"),
    )
    val policies = listOf(CustomRule.Policy.Proxy to tr("代理"), CustomRule.Policy.Direct to tr("直连"), CustomRule.Policy.Block to tr("拦截"))

    SettingsSection(
        desc = "地区分流只在规则模式下生效;标为需下载的地区要先下载其规则集。",
        items = listOf(
            {
                val modes = listOf(RoutingMode.Rule to tr("规则"), RoutingMode.Global to tr("全局"), RoutingMode.Direct to tr("直连"))
                ChoiceRow(tr("分流模式"), modes, state.routingMode) { v -> viewModel.changeSettings { it.copy(routingMode = v) } }
            },
            {
                // Each candidate shows its code in upper case plus a usable or needs-download
                // label, e.g. code "ir" with usable false → "IR · " followed by the translated
                // needs-download text.
                val regions = state.regionCandidates.map { c -> c.code to "${c.code.uppercase()} · ${if (c.usable) tr("可用") else tr("需下载")}" }
                // Region changes go through setRegion rather than changeSettings.
                ChoiceRow(tr("地区"), regions, state.region, viewModel::setRegion)
            },
        ),
    )
    SettingsSection(
        desc = "自定义规则只在规则模式下生效。",
        items = buildList<@Composable () -> Unit> {
            // One InfoRow per existing rule comes first, so the add form always sits at the end of
            // the card.
            state.customRules.forEach { rule ->
                add {
                    InfoRow(rule.value, "${kinds.toMap()[rule.kind]} · ${policies.toMap()[rule.policy]}") {
                        // Inside changeSettings, minus removes the first rule equal to this one
                        // from the current list; if the same rule was added twice, one copy
                        // remains.
                        RowButton(tr("移除"), { viewModel.changeSettings { it.copy(customRules = it.customRules - rule) } }, danger = true)
                    }
                }
            }
            add { ChoiceRow(tr("规则类型"), kinds, ruleKind) { ruleKind = it } }
            add { FieldRow(tr("匹配内容"), ruleValue, "solar.pen", { ruleValue = it }) }
            add { ChoiceRow(tr("策略"), policies, rulePolicy) { rulePolicy = it } }
            add {
                ButtonsRow {
                    RowButton(tr("添加"), {
                        // The value is trimmed before storing, and the button is enabled only for
                        // non-blank text, so the stored value is never empty. Afterwards only the
                        // value is cleared; kind and policy stay for the next rule.
                        viewModel.changeSettings { it.copy(customRules = it.customRules + CustomRule(ruleKind, ruleValue.trim(), rulePolicy)) }
                        ruleValue = ""
                    }, enabled = ruleValue.isNotBlank())
                }
            }
        },
    )
    if (state.geoBusy) LinearProgressIndicator(Modifier.fillMaxWidth(), color = t.primary)
    SettingsSection(
        desc = "规则集经镜像下载时,在原地址前加上镜像前缀。",
        items = buildList<@Composable () -> Unit> {
            add {
                val sources = listOf(GeoDownloadSource.Direct to tr("直连"), GeoDownloadSource.Mirror to tr("镜像"))
                ChoiceRow(tr("下载来源"), sources, state.ruleSetSource) { v -> viewModel.changeSettings { it.copy(ruleSetSource = v) } }
            }
            // The prefix field is shown only for the Mirror source; its value is kept when
            // switching back to Direct.
            if (state.ruleSetSource == GeoDownloadSource.Mirror) {
                add { FieldRow(tr("镜像前缀"), state.ruleSetMirror, "solar.link", { v -> viewModel.changeSettings { it.copy(ruleSetMirror = v) } }) }
            }
            add { ButtonsRow { RowButton(tr("更新规则库"), viewModel::updateRuleSetLibrary, enabled = !state.geoBusy) } }
        },
    )
    SettingsSection(
        desc = "",
        items = buildList<@Composable () -> Unit> {
            add { InfoRow(tr("内置规则集"), "") }
            // Built-ins pass removable = false, so only library rows offer Remove.
            state.ruleSetBuiltins.forEach { info -> add { RuleSetRow(info, state.geoBusy, viewModel, removable = false) } }
        },
    )
    SettingsSection(
        desc = "国家代码如 ir、ru;站点的规则集地址可留空,按默认来源下载。",
        items = buildList<@Composable () -> Unit> {
            add { InfoRow(tr("规则库"), "") }
            state.ruleSetLibrary.forEach { info -> add { RuleSetRow(info, state.geoBusy, viewModel, removable = true) } }
            add {
                FieldRow(tr("国家代码"), countryCode, "solar.flag", { countryCode = it }) {
                    // The code is passed as typed, without trimming, and the field is cleared
                    // right after the call.
                    RowButton(tr("添加国家"), { viewModel.addCountryRuleSet(countryCode); countryCode = "" }, enabled = countryCode.isNotBlank())
                }
            }
            add { FieldRow(tr("站点名称"), siteName, "solar.global", { siteName = it }) }
            add {
                FieldRow(tr("规则集地址"), siteUrl, "solar.link", { siteUrl = it }) {
                    RowButton(tr("添加站点"), {
                        // Only the name must be non-blank; an empty URL is passed on unchanged.
                        viewModel.addGeositeRuleSet(siteName, siteUrl)
                        siteName = ""
                        siteUrl = ""
                    }, enabled = siteName.isNotBlank())
                }
            }
        },
    )
    SettingsSection(
        desc = "",
        items = buildList<@Composable () -> Unit> {
            add {
                FieldRow(tr("目录地址"), catalogUrl, "solar.link", { catalogUrl = it }) {
                    // Fetch needs a non-blank URL and no geo operation running; the fetched tags
                    // arrive as state.catalogGeosites and are listed below.
                    RowButton(tr("获取目录"), { viewModel.fetchRuleSetCatalog(catalogUrl) }, enabled = catalogUrl.isNotBlank() && !state.geoBusy)
                }
            }
            state.catalogGeosites.forEach { tag ->
                add { InfoRow(tag, "") { RowButton(tr("添加"), { viewModel.addGeositeRuleSet(tag, "") }) } }
            }
        },
    )
    SettingsSection(
        desc = "国家库用于识别节点与站点所在的国家。",
        items = listOf(
            {
                // The status label is a source-language key from the geo store.
                val info = state.geoFileInfo?.let { i -> "${formatBytes(i.sizeBytes)} · ${tr("构建于 %s").format(dateOf(i.buildEpochSeconds * 1000))}" }
                // Status and file info are joined with " · "; either may be absent, and with
                // neither the detail is empty and InfoRow leaves it out.
                InfoRow(tr("国家库"), listOfNotNull(state.geoStatus.takeIf { it.isNotEmpty() }?.let { tr(it) }, info).joinToString(" · "))
            },
            {
                FieldRow(tr("下载地址"), geoUrl, "solar.link", { geoUrl = it }) {
                    RowButton(tr("更新"), { viewModel.updateGeoDatabase(geoUrl) }, enabled = !state.geoBusy)
                }
            },
            { ButtonsRow { RowButton(tr("删除"), viewModel::removeGeoDatabase, enabled = !state.geoBusy, danger = true) } },
        ),
    )
}

// One rule set: tag, then size (when known) and download date or "not downloaded"; download and, in the library, remove.
@Composable
private fun RuleSetRow(info: RuleSetInfo, busy: Boolean, viewModel: AppViewModel, removable: Boolean) {
    // A size of zero or less is omitted rather than shown as a formatted zero.
    val size = formatBytes(info.sizeBytes).takeIf { info.sizeBytes > 0 }
    // Example: 2048 bytes and no download time → the formatted size, " · ", then the
    // not-downloaded label; with size 0 only the date or that label remains.
    val detail = listOfNotNull(size, info.downloadedAtEpochMs?.let(::dateOf) ?: tr("未下载")).joinToString(" · ")
    InfoRow(info.tag, detail) {
        RowButton(tr("下载"), { viewModel.downloadRuleSet(info.tag) }, enabled = !busy)
        if (removable) RowButton(tr("移除"), { viewModel.removeRuleSet(info.tag) }, enabled = !busy, danger = true)
    }
}

/**
 * Converts epoch milliseconds to a calendar date in the device's default time zone, printed by
 * LocalDate.toString as ISO year-month-day.
 */
private fun dateOf(epochMs: Long): String = Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault()).toLocalDate().toString()
