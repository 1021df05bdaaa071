package ai.mimerel.app.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// 主题色与 Compose 样式 helper

// ---- 主题色 ----
val CreamBg         = Color(0xFFFFF4F8)
val CreamSoft       = Color(0xFFFFE6EF)
val PinkPrimary     = Color(0xFFFF3D7F)
val PinkDeep        = Color(0xFFE40D63)
/**
 * PinkSoft is both the shadow color of glass() and, at 0.45 alpha, the border of cardSoft(), so
 * changing it affects both.
 */
val PinkSoft        = Color(0xFFFFA9C6)
val SkyBlue         = Color(0xFF33A9E0)
val SkyDeep         = Color(0xFF1583C4)
val SkySoft         = Color(0xFFC9E8FA)
val TextWarm        = Color(0xFF3D2E2E)
val VipGold         = Color(0xFFF2CF7E)
val VipGoldDeep     = Color(0xFFD9A94E)
val VipDark1        = Color(0xFF2A1D12)
val VipDark2        = Color(0xFF63492F)
val TextSub         = Color(0xFF756464)
/**
 * The alpha byte 0x99 is 153/255, which gives white at about 60% opacity.
 */
val GlassWhite      = Color(0x99FFFFFF)
/**
 * The alpha byte 0x66 is 102/255, about 40% opacity. This is the 1 dp border color of glass() and
 * glassFlat().
 */
val GlassBorder     = Color(0x66FFFFFF)
val BtnPinkA        = Color(0xFFF97BAC)
val BtnPinkB        = Color(0xFFF4508C)
val BtnSkyA         = Color(0xFF79C6F0)
val BtnSkyB         = Color(0xFF47A8E5)

// 渐变色
val GradPinkTop     = Color(0xFFF7699E)
val GradPinkMid     = Color(0xFFFA9DC0)
val GradPinkBottom  = Color(0xFFFED3E0)
val GradLilacTop    = Color(0xFFC9B4EE)
val GradLilacMid    = Color(0xFFE2BADA)
val GradLilacBottom = Color(0xFFFAC9DC)
val GradMixTop      = Color(0xFFB18CF0)
val GradMixMid      = Color(0xFFE18CCF)
val GradMixBottom   = Color(0xFFFCB9D4)
/**
 * This has the same value as GradPinkMid, but the two are separate constants, so editing one does
 * not change the other.
 */
val GradMeTop       = Color(0xFFFA9DC0)
val GradMeMid       = Color(0xFFFBC4D9)
val GradMeBottom    = Color(0xFFFFF0F5)

// 聊天背景主题色（6 档）
val ChatBgSolids = listOf(
    Color(0xFFFFF4F8),
    Color(0xFFFFDCE8),
    Color(0xFFDCEFFB),
    Color(0xFFE8DCFB),
    Color(0xFFF5EBDD),
    Color(0xFF2A2430),
)

/** 玻璃效果，含粉色阴影 */
fun Modifier.glass(corner: Dp = 24.dp, alpha: Float = 0.55f): Modifier =
    this.shadow(elevation = 8.dp, shape = RoundedCornerShape(corner),
        spotColor = PinkSoft, ambientColor = PinkSoft)
       .clip(RoundedCornerShape(corner))
       .background(Color.White.copy(alpha = alpha))
       .border(BorderStroke(1.dp, GlassBorder), RoundedCornerShape(corner))

/** 半透深色玻璃变体 */
fun Modifier.glassDark(corner: Dp = 24.dp, alpha: Float = 0.35f): Modifier =
    this.clip(RoundedCornerShape(corner))
        .background(Color(0x332A1E1E).copy(alpha = alpha))
        .border(BorderStroke(1.dp, Color(0x44FFFFFF)), RoundedCornerShape(corner))

/** 无阴影的浅色玻璃变体 */
fun Modifier.glassFlat(corner: Dp = 24.dp, alpha: Float = 0.55f): Modifier =
    this.clip(RoundedCornerShape(corner))
        .background(Color.White.copy(alpha = alpha))
        .border(BorderStroke(1.dp, GlassBorder), RoundedCornerShape(corner))

/** 浅色卡片，带粉色描边 */
fun Modifier.cardSoft(corner: Dp = 20.dp): Modifier =
    this.clip(RoundedCornerShape(corner))
        .background(Color(0xFFFFF6FA))
        .border(BorderStroke(1.dp, PinkSoft.copy(alpha = 0.45f)), RoundedCornerShape(corner))
