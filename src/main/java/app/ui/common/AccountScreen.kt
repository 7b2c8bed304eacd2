/*
 * The LLMcode account screen: the page (AccountContent) with its card (AccountCard), whose body
 * shows the sign-in form, the TOTP challenge, a pending Telegram sign-in or the signed-in account,
 * followed by the action buttons and the footer. AccountSettingsContent is what the settings-account
 * route shows: it keeps the screen's FormViewModel over the app's AuthRepository. Its fixed contents
 * (title, back icon, field and button labels) are ComposableKeys' lambdas.
 */
@file:JvmName("AccountScreen")

package app.ui.common

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import app.account.state.AccountActions
import app.account.state.AccountStateUpdate
import app.account.state.AccountUiState
import app.account.state.ActionLambda
import app.account.state.FormViewModel
import app.account.state.ComposableKeys
import app.ui2.ViewModelFactoryAdapter
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.R

/**
 * The account page for the settings-account route; [onBack] leaves it. The view model is kept under
 * the key "setup-account", as the setup screen keeps it, and the Telegram bot link opens in the browser.
 */
@Composable
fun AccountSettingsContent(context: Context, onBack: () -> Unit) {
    val app = context.applicationContext as AndCodeApplication
    val viewModel: FormViewModel = viewModel(
        key = "setup-account",
        factory = ViewModelFactoryAdapter {
            FormViewModel(app.authRepository) { url: Any? -> openUrl(context, url as String) }
        },
    )
    val state = viewModel.combinedState.collectAsState().value
    AccountContent(state, accountActions(viewModel, context), onBack)
}

/** The screen's callbacks on [viewModel] (clearMessage starts Telegram, resend signs out). */
internal fun accountActions(viewModel: FormViewModel, context: Context) = AccountActions(
    { email: String -> viewModel.update(AccountStateUpdate(email, 2)) },
    { password: String -> viewModel.update(AccountStateUpdate(password, 0)) },
    { totp: String -> viewModel.update(AccountStateUpdate(totp, 1)) },
    viewModel::submit,
    viewModel::verifyCode,
    viewModel::clearMessage,
    viewModel::clear,
    { viewModel.setBusy(true) },
    viewModel::resend,
    { openAccountHelp(context) },
)

/** Opens the LLMcode site (the account server's address) in the browser. */
fun openAccountHelp(context: Context) {
    openUrl(context, System.getProperty("llmcode.api") ?: System.getenv("LLMCODE_API") ?: "https://api.example")
}

private fun openUrl(context: Context, url: String) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** The page: a top bar with [onBack] and the account card. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AccountContent(state: AccountUiState, actions: AccountActions, onBack: () -> Unit) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { ComposableKeys.catalogFirst.invoke(currentComposer, 0) },
                navigationIcon = {
                    IconButton(onClick = onBack) { ComposableKeys.catalogSecond.invoke(currentComposer, 0) }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp)) {
            AccountCard(state, actions, Modifier.fillMaxWidth())
        }
    }
}

/** The card: body, action buttons and footer, drawn through ActionLambda's three cases. */
@Composable
internal fun AccountCard(state: AccountUiState, actions: AccountActions, modifier: Modifier) {
    Card(modifier) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            ActionLambda(state, actions, 0, 0).invoke(currentComposer, 0)
            ActionLambda(state, actions, 0, 2).invoke(currentComposer, 0)
            ActionLambda(state, actions, 0, 1).invoke(currentComposer, 0)
        }
    }
}

/**
 * Signed in: the account, its balance, device key and models. Otherwise the TOTP challenge while
 * one is open, the wait for Telegram while that sign-in is pending, else the email/password form.
 * The error of the last step shows under it.
 */
@Composable
internal fun AccountBody(state: AccountUiState, actions: AccountActions) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        when {
            state.signedIn -> {
                Text(stringResource(R.string.account_signed_in_as, state.email ?: state.nickname ?: ""), style = MaterialTheme.typography.titleMedium)
                if (state.nickname != null && state.email != null) Text(state.nickname)
                if (!state.emailVerified) Text(stringResource(R.string.account_email_unverified))
                state.balanceUsd?.let { Text(stringResource(R.string.account_balance, it)) }
                state.deviceKeyMask?.let { Text(stringResource(R.string.account_device_key, it)) }
                Text(stringResource(R.string.account_models, state.modelCount))
                if (!state.runtimeApplied) Text(stringResource(R.string.account_runtime_not_applied))
            }
            state.totpChallenge != null -> {
                Text(stringResource(R.string.account_totp_hint))
                OutlinedTextField(
                    state.totpInput, actions.onTotpChange, Modifier.fillMaxWidth(),
                    label = { ComposableKeys.resourceTextThird.invoke(currentComposer, 0) },
                    singleLine = true, enabled = !state.busy,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                )
            }
            state.telegramPending -> Text(stringResource(R.string.account_telegram_waiting))
            else -> {
                OutlinedTextField(
                    state.emailInput, actions.onEmailChange, Modifier.fillMaxWidth(),
                    label = { ComposableKeys.resourceTextFirst.invoke(currentComposer, 0) },
                    singleLine = true, enabled = !state.busy,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                )
                OutlinedTextField(
                    state.passwordInput, actions.onPasswordChange, Modifier.fillMaxWidth(),
                    label = { ComposableKeys.resourceTextSecond.invoke(currentComposer, 0) },
                    singleLine = true, enabled = !state.busy,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                )
            }
        }
        state.errorCode?.let { code ->
            val text = when (code) {
                "fields_required" -> stringResource(R.string.account_error_fields_required)
                "network" -> state.errorDetail ?: stringResource(R.string.account_error_network)
                else -> state.errorDetail ?: stringResource(R.string.account_error, code)
            }
            Text(text, color = MaterialTheme.colorScheme.error)
        }
    }
}

/** A link to the LLMcode site. */
@Composable
internal fun AccountFooter(state: AccountUiState, actions: AccountActions) {
    TextButton(actions.onOpenSite) { ComposableKeys.catalogSixth.invoke(currentComposer, 0) }
}

/** The top bar's back arrow (ComposableKeys.catalogSecond draws it). */
@Composable
internal fun AccountBackIcon() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.account_back))
}
