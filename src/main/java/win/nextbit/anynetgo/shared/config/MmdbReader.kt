/*
 * Wraps a MaxMind Reader built from an in-memory byte array; instances come only from parse.
 */
package win.nextbit.anynetgo.shared.config

import com.maxmind.db.Reader
import java.io.ByteArrayInputStream
import java.net.InetAddress

/** MaxMind DB(.mmdb)国家库:按 IP 查国家码(GeoLite2 的 country.iso_code,或 country_code)。 */
class MmdbReader private constructor(private val reader: Reader) {
    /**
     * Build time from the database metadata, in epoch seconds.
     */
    val buildEpochSeconds: Long get() = reader.metadata.buildTime().epochSecond

    /** 大写国家码;IP 无效、不在库中或库里没有国家字段时为 null。 */
    fun country(ip: String): String? = runCatching {
        // An address that fails to parse throws inside runCatching, giving null; the nested
        // iso_code wins over a flat country_code.
        val record = reader.get(InetAddress.getByName(ip), Map::class.java) ?: return null
        ((record["country"] as? Map<*, *>)?.get("iso_code") ?: record["country_code"]) as? String
    }.getOrNull()?.uppercase()

    companion object {
        /** 不是有效的 .mmdb 时返回 null。 */
        fun parse(bytes: ByteArray): MmdbReader? = runCatching { MmdbReader(Reader(ByteArrayInputStream(bytes))) }.getOrNull()
    }
}
