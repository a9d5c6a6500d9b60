package win.nextbit.anynetgo.ui.screens.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme
import win.nextbit.anynetgo.ui.theme.SolarIcon

/** 启动页:恢复会话期间显示,居中的品牌色标志占位、转圈与提示。 */
@Composable
fun LaunchSplash() {
    val t = LocalBrandTheme.current
    Box(Modifier.fillMaxSize().background(t.background), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(18.dp)) {
            SolarIcon(name = "solar.logo", size = 72.dp, tint = t.primary)
            CircularProgressIndicator(Modifier.size(22.dp), color = t.primary, strokeWidth = 2.dp)
            Text(tr("正在启动…"), color = t.textSecondary, fontSize = 13.sp)
        }
    }
}
