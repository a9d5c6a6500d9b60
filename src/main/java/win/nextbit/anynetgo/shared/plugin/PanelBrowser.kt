/*
 * Builds the admin panel URL that carries the one-time ticket, optionally opening a page inside
 * the panel through the fragment.
 */
package win.nextbit.anynetgo.shared.plugin

import io.ktor.http.encodeURLParameter
import win.nextbit.anynetgo.shared.gateway.PanelTicket

object PanelBrowser {
    /** 带票据的管理后台地址,[page] 为后台内的页面路径;无票据为 null。 */
    fun target(ticket: PanelTicket?, page: String?): String? {
        if (ticket == null) return null
        // The ticket is appended with & when the URL already has a query and with ? otherwise;
        // only the ticket value is encoded.
        val url = ticket.url + (if ('?' in ticket.url) "&" else "?") + "ticket=" + ticket.ticket.encodeURLParameter()
        return if (page.isNullOrBlank()) url else "$url#$page"
    }
}
