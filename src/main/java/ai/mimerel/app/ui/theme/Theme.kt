/*
 * Defines the app's color palette as top-level Color constants, plus four Modifier extensions
 * (glass, glassDark, glassFlat, cardSoft) that each clip to a rounded shape, fill a background and
 * draw a 1dp border on that same shape. Colors are ARGB hex, where the top byte is alpha, so 0xFF
 * is opaque and 0x33 is about 20% opacity. Only glass() adds an elevation shadow, and it applies
 * the shadow before the clip so the clip does not cut the shadow away.
 */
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
val creamBg         = Color(0xFFFFF4F8)
val CreamSoft       = Color(0xFFFFE6EF)
val pinkPrimary     = Color(0xFFFF3D7F)
val pinkDeep        = Color(0xFFE40D63)
/**
 * pinkSoft is both the shadow color of glass() and, at 0.45 alpha, the border of cardSoft(), so
 * changing it affects both.
 */
val pinkSoft        = Color(0xFFFFA9C6)
val skyBlue         = Color(0xFF33A9E0)
val skyDeep         = Color(0xFF1583C4)
val skySoft         = Color(0xFFC9E8FA)
val textWarm        = Color(0xFF3D2E2E)
val VipGold         = Color(0xFFF2CF7E)
val VipGoldDeep     = Color(0xFFD9A94E)
val VipDark1        = Color(0xFF2A1D12)
val VipDark2        = Color(0xFF63492F)
val textSub         = Color(0xFF756464)
/**
 * Alpha byte 0x99 is 153/255, so this white is about 60% opaque.
 */
val GlassWhite      = Color(0x99FFFFFF)
/**
 * This is the 1dp border color of both glass() and glassFlat(); alpha 0x66 is 102/255, about 40%
 * opacity.
 */
val GlassBorder     = Color(0x66FFFFFF)
val btnPinkA        = Color(0xFFF97BAC)
val btnPinkB        = Color(0xFFF4508C)
val btnSkyA         = Color(0xFF79C6F0)
val btnSkyB         = Color(0xFF47A8E5)
// 「我的」页等处使用
val pinkMain        = Color(0xFFFF5C93)
val textMute        = Color(0xFF9A8A8A)
val bgCard          = Color(0xFFFFFAFC)
val bgDeep          = Color(0xFF2A1D2E)
/**
 * Same RGB as pinkDeep (E40D63) but with alpha 0x33, about 20% opacity, so it reads as a faint
 * tint of that pink.
 */
val border1         = Color(0x33E40D63)
/**
 * Same value as gradMixTop, but it is a separate constant, so changing one leaves the other as it
 * is.
 */
val violetGrad      = Color(0xFFB18CF0)

// 渐变色
val gradPinkTop     = Color(0xFFF7699E)
val gradPinkMid     = Color(0xFFFA9DC0)
val gradPinkBottom  = Color(0xFFFED3E0)
val gradLilacTop    = Color(0xFFC9B4EE)
val gradLilacMid    = Color(0xFFE2BADA)
val gradLilacBottom = Color(0xFFFAC9DC)
val gradMixTop      = Color(0xFFB18CF0)
val gradMixMid      = Color(0xFFE18CCF)
val gradMixBottom   = Color(0xFFFCB9D4)
/**
 * This has the same value as gradPinkMid, but the two are separate constants, so editing one does
 * not change the other.
 */
val gradMeTop       = Color(0xFFFA9DC0)
val gradMeMid       = Color(0xFFFBC4D9)
val gradMeBottom    = Color(0xFFFFF0F5)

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
fun Modifier.glass(cornerDp: Dp = 24.dp, alpha: Float = 0.55f): Modifier =
    this.shadow(elevation = 8.dp, shape = RoundedCornerShape(cornerDp),
        spotColor = pinkSoft, ambientColor = pinkSoft)
       .clip(RoundedCornerShape(cornerDp))
       .background(Color.White.copy(alpha = alpha))
       .border(BorderStroke(1.dp, GlassBorder), RoundedCornerShape(cornerDp))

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
        .border(BorderStroke(1.dp, pinkSoft.copy(alpha = 0.45f)), RoundedCornerShape(corner))
