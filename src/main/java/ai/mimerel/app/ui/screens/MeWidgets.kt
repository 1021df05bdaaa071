package ai.mimerel.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

const val BIO_MAX_LEN = 60

@Composable
fun OwnedAvatar(url: String, size: Int, modifier: Modifier = Modifier): Unit = TODO("Me tab, login and account sync")

@Composable
fun ShellsBalanceCard(balance: Int, onOpen: () -> Unit): Unit = TODO("Me tab, login and account sync")

@Composable
fun OfficialWechatQrCard(): Unit = TODO("Me tab, login and account sync")

@Composable
fun MeschaDecorationsCard(onShop: () -> Unit): Unit = TODO("Me tab, login and account sync")

@Composable
fun MeQuickSection(onSettings: () -> Unit, onShop: () -> Unit, onHelp: () -> Unit, onFeedback: () -> Unit, onAbout: () -> Unit,
                   shellsLabel: String, shellsHint: String, onV2Management: (() -> Unit)?, onMechaZhan: (() -> Unit)?,
                   onWiki: (() -> Unit)?): Unit = TODO("Me tab, login and account sync")

@Composable
fun MyFollowsSection(onFollows: () -> Unit, onFans: () -> Unit, refreshKey: Int): Unit = TODO("Me tab, login and account sync")
