package win.nextbit.anynetgo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme
import win.nextbit.anynetgo.ui.theme.SolarIcon

/** 整屏状态页的公共骨架:图标、标题、原因,下面是 [actions]。 */
@Composable
private fun StatusScreen(icon: String, iconTint: Color, title: String, reason: String, actions: @Composable ColumnScope.() -> Unit) {
    val t = LocalBrandTheme.current
    Column(
        modifier = Modifier.fillMaxSize().background(t.background).padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SolarIcon(name = icon, size = 56.dp, tint = iconTint)
        Spacer(Modifier.height(20.dp))
        Text(title, color = t.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        Text(reason, color = t.textSecondary, fontSize = 14.sp, textAlign = TextAlign.Center, modifier = Modifier.widthIn(max = 420.dp))
        Spacer(Modifier.height(24.dp))
        actions()
    }
}

/** 识别码不可用:显示原因,只能更换识别码。 */
@Composable
fun LockedScreen(reason: String, onLogout: () -> Unit) {
    val t = LocalBrandTheme.current
    StatusScreen("solar.lock-keyhole", t.danger, tr("无法使用"), tr(reason)) {
        Button(onClick = onLogout, colors = ButtonDefaults.buttonColors(containerColor = t.primary)) {
            Text(tr("更换识别码"), color = Color.White)
        }
    }
}

/** 连不上服务器:显示原因与已重试次数,可重试或更换识别码。 */
@Composable
fun OfflineScreen(reason: String, isWorking: Boolean, codeRetryAttempt: Int?, onRetry: () -> Unit, onLogout: () -> Unit) {
    val t = LocalBrandTheme.current
    StatusScreen("solar.cloud-cross", t.textSecondary, tr("无法连接服务器"), tr(reason)) {
        if (codeRetryAttempt != null) {
            Text(tr("已重试 %d 次").format(codeRetryAttempt), color = t.textSecondary, fontSize = 13.sp)
            Spacer(Modifier.height(12.dp))
        }
        Button(onClick = onRetry, enabled = !isWorking, colors = ButtonDefaults.buttonColors(containerColor = t.primary)) {
            Text(tr(if (isWorking) "重试中…" else "重试"), color = Color.White)
        }
        TextButton(onClick = onLogout) { Text(tr("更换识别码"), color = t.primary) }
    }
}
