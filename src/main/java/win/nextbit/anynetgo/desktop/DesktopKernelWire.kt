/*
 * Maps shared configuration models to their Wire counterparts and maps a wire node list back to
 * shared presentation data; enums cross as their names and optional values are flattened to plain
 * fields.
 */
package win.nextbit.anynetgo.desktop

import win.nextbit.anynetgo.shared.config.ConfigOptions
import win.nextbit.anynetgo.shared.config.SingBoxConfigParser
import win.nextbit.anynetgo.shared.config.SingBoxNode
import win.nextbit.anynetgo.shared.gateway.EncryptedConfigEnvelope
import win.nextbit.anynetgo.shared.presentation.NodeListData

// ===== 共享模型 ⇄ Wire 类型 ==================================

internal fun EncryptedConfigEnvelope.toWire(): WireEnvelope = WireEnvelope(
    salt = salt, nonce = nonce, tag = tag, ciphertext = ciphertext,
)

/**
 * A null selected tag becomes an empty string, and the domestic DNS choice splits into a System
 * flag plus a custom input that stays empty unless the choice is Custom.
 */
internal fun ConfigOptions.toWire(): WireOptions = WireOptions(
    selectedNodeTag = selectedNodeTag ?: "",
    region = region?.let { WireRegion(it.routeRuleSets, it.dnsRuleSet) },
    customRules = customRules.map { WireCustomRule(it.kind.name, it.value, it.policy.name) },
    localRuleSets = localRuleSets,
    urlTestUrl = urlTestUrl,
    dns = dns?.let { d ->
        WireDns(d.forceDoh, d.foreignPreset.name, d.foreignCustom,
            d.domestic is SingBoxConfigParser.DomesticDNS.System,
            (d.domestic as? SingBoxConfigParser.DomesticDNS.Custom)?.input ?: "")
    },
    tunStack = tunStack.name,
    urlTestToleranceMs = urlTestToleranceMs,
    multiplexEnabled = multiplexEnabled,
    ipv6Enabled = ipv6Enabled,
    frontProxy = frontProxy.let { WireFrontProxy(it.enabled, it.type.name, it.server, it.port, it.username, it.password) },
    lanSharePort = lanSharePort,
    systemProxyPort = systemProxyPort,
    logLevel = logLevel,
)

/**
 * Only tag, type and tags are carried over; the other SingBoxNode parameters keep their defaults.
 */
internal fun WireNodeList.toNodeListData(): NodeListData = NodeListData(
    nodes = nodes.map { SingBoxNode(it.tag, it.type, tags = it.tags) },
    autoTag = autoTag,
    groupTags = groupTags,
)
