package ai.mimerel.app.ui.screens

import androidx.compose.runtime.Composable

@Composable
fun PayScreen(onBack: () -> Unit, onPaid: () -> Unit): Unit = TODO("Wallet and pay: shells, membership, orders, earnings, ledger, invite, transfer")

@Composable
fun PayMemberScreen(onBack: () -> Unit, onPaid: () -> Unit): Unit = TODO("Wallet and pay: shells, membership, orders, earnings, ledger, invite, transfer")

@Composable
fun OrdersScreen(onBack: () -> Unit): Unit = TODO("Wallet and pay: shells, membership, orders, earnings, ledger, invite, transfer")

@Composable
fun EarningsScreen(onBack: () -> Unit): Unit = TODO("Wallet and pay: shells, membership, orders, earnings, ledger, invite, transfer")

@Composable
fun ShellLedgerScreen(onBack: () -> Unit): Unit = TODO("Wallet and pay: shells, membership, orders, earnings, ledger, invite, transfer")

@Composable
fun InviteScreen(onBack: () -> Unit): Unit = TODO("Wallet and pay: shells, membership, orders, earnings, ledger, invite, transfer")

@Composable
fun TransferScreen(onBack: () -> Unit): Unit = TODO("Wallet and pay: shells, membership, orders, earnings, ledger, invite, transfer")
