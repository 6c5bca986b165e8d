/*
 * Renders the login screen with three tabs (password, SMS code, scan) that share one loading flag
 * and two error strings held by LoginScreen. Each tab starts a PdaViewModel request whose callback
 * clears loading and passes the error text to applyLoginError. That function uses
 * classifyLoginError to decide whether the message appears under the captcha field or under the
 * code/password field. The scan flow first asks for camera permission, then launches
 * CameraScanActivity, reads its SCAN_RESULT extra and redeems the handoff token found in it.
 * Branding text and a contact dialog come from view-model flows, loaded once when the screen
 * enters composition.
 */
package com.kk.pda.ui

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.kk.pda.R
import com.kk.pda.data.LoginErrorKind
import com.kk.pda.data.classifyLoginError
import com.kk.pda.ui.theme.kkAccent
import com.kk.pda.ui.theme.kkBg
import com.kk.pda.ui.theme.kkCardBg
import com.kk.pda.ui.theme.kkCardBorder
import com.kk.pda.ui.theme.kkErr
import com.kk.pda.ui.theme.kkMuted
import com.kk.pda.ui.theme.kkText
import kotlinx.coroutines.delay

@Composable
fun LoginScreen(model: PdaViewModel = viewModel()) {
  val context = LocalContext.current
  var tab by remember { mutableStateOf(LoginTab.PASSWORD) }
  var loading by remember { mutableStateOf(false) }
  // Only SmsTab shows captchaError; codeError is shown by all three tabs (as the password field
  // error, the SMS code field error and the scan tab message).
  var captchaError by remember { mutableStateOf<String?>(null) }
  var codeError by remember { mutableStateOf<String?>(null) }

  // A null or blank message clears both errors; otherwise exactly one field is set and the other
  // keeps its current value. UNKNOWN also goes to codeError, so it appears under the password
  // field on the password tab. Kinds not listed fall into else and show nothing.
  fun applyLoginError(raw: String?) {
    if (raw.isNullOrBlank()) {
      captchaError = null
      codeError = null
      return
    }
    val e = classifyLoginError(raw)
    when (e.kind) {
      LoginErrorKind.CAPTCHA -> captchaError = e.message
      LoginErrorKind.SMS_CODE -> codeError = e.message
      LoginErrorKind.UNKNOWN  -> codeError = e.message
      else -> {}
    }
  }

  val keyboardController = LocalSoftwareKeyboardController.current

  // ── 登录页品牌区 ─────────────────────
  val loginBanner  by model.loginBannerText.collectAsState()
  val contactLabel by model.loginContactLabel.collectAsState()
  val contactCard  by model.loginContactCard.collectAsState()
  var showContact  by remember { mutableStateOf(false) }
  // Keyed on Unit, so branding loads once each time LoginScreen enters composition, not on
  // recomposition.
  LaunchedEffect(Unit) { model.loadLoginBranding() }

  // 扫码登录相机权限
  var hasCameraPerm by remember {
    mutableStateOf(
      context.checkSelfPermission(android.Manifest.permission.CAMERA) ==
          android.content.pm.PackageManager.PERMISSION_GRANTED
    )
  }
  // A grant only flips hasCameraPerm, which switches the ScanTab button to onScan; the user must
  // tap again to actually scan.
  val cameraPermLauncher = rememberLauncherForActivityResult(
    contract = ActivityResultContracts.RequestPermission()
  ) { granted -> hasCameraPerm = granted }

  // 扫码登录：跳转相机扫描页，读取返回的 SCAN_RESULT
  val cameraScanLauncher = rememberLauncherForActivityResult(
    contract = ActivityResultContracts.StartActivityForResult()
  ) { result ->
    loading = false
    // onScan set loading to true before launching, and it is reset just above. A cancelled scan,
    // no data or blank content returns here without touching the error text.
    val content = result.data?.getStringExtra("SCAN_RESULT")
    if (!content.isNullOrBlank()) {
      // extractHandoff yields a handoff/error pair; a non-blank handoff is redeemed, otherwise its
      // error or a fixed fallback message is shown.
      val (handoff, error) = model.extractHandoff(content)
      if (!handoff.isNullOrBlank()) {
        loading = true; codeError = null
        // Success leaves codeError null, because it was cleared just above; only a non-null error
        // is written back.
        model.redeemHandoff(handoff) { _, err ->
          loading = false
          err?.let { codeError = it }
        }
      } else {
        codeError = error ?: "二维码未识别到 handoff"
      }
    }
  }

  // The outer Box adds status-bar padding. The inner Box adds navigation-bar and IME padding so
  // the scrolling column stays above the keyboard. The contact button is a sibling of the inner
  // Box, aligned to the outer Box's bottom, so it overlays the column.
  Box(
    modifier = Modifier.fillMaxSize().background(kkBg).statusBarsPadding(),
    contentAlignment = Alignment.TopStart
  ) {
    Box(
      modifier = Modifier
        .fillMaxSize()
        .navigationBarsPadding()
        .imePadding(),
      contentAlignment = Alignment.TopStart
    ) {
      Column(
        modifier = Modifier
          .fillMaxSize()
          .verticalScroll(rememberScrollState())
          .padding(horizontal = 20.dp, vertical = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
      ) {
        // Logo
        Image(
          painter = painterResource(R.mipmap.ic_launcher),
          contentDescription = "KK",
          modifier = Modifier.size(64.dp).clip(RoundedCornerShape(14.dp))
        )
        Spacer(Modifier.height(12.dp))
        Text("KK 盘点收银", color = kkText, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        // 品牌横幅
        if (loginBanner.isNotBlank()) {
          Spacer(Modifier.height(6.dp))
          Text(
            loginBanner,
            color     = kkMuted,
            fontSize  = 13.sp,
            textAlign = TextAlign.Center,
            modifier  = Modifier.fillMaxWidth().padding(horizontal = 12.dp)
          )
        }
        Spacer(Modifier.height(16.dp))

        // 更新卡片
        AppUpdateCard(model)
        Spacer(Modifier.height(20.dp))

        // Tab 切换（3 个：账号密码 / 手机验证码 / 扫码登录）
        Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalAlignment = Alignment.Top
        ) {
          // The order of LoginTab.entries sets the tab order, and weight(1f) gives equal widths.
          // Selecting a tab clears both errors but leaves loading as it was.
          LoginTab.entries.forEach { t ->
            val sel = t == tab
            Surface(
              onClick = { tab = t; applyLoginError(null) },
              modifier = Modifier.weight(1f).height(40.dp),
              shape = RoundedCornerShape(10.dp),
              color = if (sel) kkAccent else kkCardBg,
              border = BorderStroke(1.dp, if (sel) kkAccent else kkCardBorder)
            ) {
              Box(contentAlignment = Alignment.Center) {
                // This when covers every LoginTab entry, like the form switch below; a new entry
                // needs a label here and a branch there.
                Text(
                  when (t) {
                    LoginTab.PASSWORD -> "账号密码"
                    LoginTab.SMS -> "手机验证码"
                    LoginTab.SCAN -> "扫码登录"
                  },
                  color = if (sel) Color.White else kkMuted,
                  fontSize = 13.sp
                )
              }
            }
          }
        }
        Spacer(Modifier.height(20.dp))

        // 表单
        when (tab) {
          // Password errors arrive through codeError, so SMS_CODE and UNKNOWN kinds both show
          // under the password field.
          LoginTab.PASSWORD -> PasswordTab(
            model = model,
            loading = loading,
            error = codeError,
            onLoading = { loading = it },
            onError = { applyLoginError(it) }
          )
          // Phone, code, countdown and challenge live in SmsTab's own remember state, so they are
          // dropped when another tab is selected and start fresh on return.
          LoginTab.SMS -> SmsTab(
            model = model,
            loading = loading,
            captchaError = captchaError,
            codeError = codeError,
            onLoading = { loading = it },
            onError = { applyLoginError(it) }
          )
          // onScan hides the keyboard and sets loading before launching; the cameraScanLauncher
          // callback always resets it.
          LoginTab.SCAN -> ScanTab(
            loading = loading, error = codeError,
            hasCameraPerm = hasCameraPerm,
            onRequestCamera = { cameraPermLauncher.launch(android.Manifest.permission.CAMERA) },
            onScan = {
              keyboardController?.hide(); loading = true
              cameraScanLauncher.launch(
                Intent(context, CameraScanActivity::class.java)
              )
            }
          )
        }
      }
    }

    // 登录页底部：联系入口
    if (contactLabel.isNotBlank() && contactCard.isNotBlank()) {
      // Shown only when both the label and the card text are non-blank; tapping it opens the
      // dialog below.
      TextButton(
        onClick = { showContact = true },
        modifier = Modifier
          .align(Alignment.BottomCenter)
          .fillMaxWidth()
          .navigationBarsPadding()
          .padding(bottom = 9.dp)
      ) {
        Text(contactLabel, color = kkMuted, fontSize = 13.sp)
      }
    }
  }
  // Drawn outside the Box so it sits over the whole screen; both the confirm button and dismissing
  // close it.
  if (showContact) {
    AlertDialog(
      onDismissRequest = { showContact = false },
      confirmButton = {
        TextButton(onClick = { showContact = false }) { Text("确定") }
      },
      title = {
        Text(contactLabel, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
      },
      text = {
        Text(contactCard, color = kkText, fontSize = 14.sp)
      }
    )
  }
}

@Composable
private fun PasswordTab(
  model: PdaViewModel,
  loading: Boolean,
  error: String?,
  onLoading: (Boolean) -> Unit,
  onError: (String?) -> Unit
) {
  // Inputs are local to this tab and are lost on a tab switch.
  var username by remember { mutableStateOf("") }
  var password by remember { mutableStateOf("") }
  var showPwd by remember { mutableStateOf(false) }
  val keyboardController = LocalSoftwareKeyboardController.current
  val pwdFocus = remember { FocusRequester() }

  // The IME Next action moves focus to the password field through pwdFocus.
  OutlinedTextField(
    value = username, onValueChange = { username = it },
    modifier = Modifier.fillMaxWidth(),
    label = { Text("账号") },
    placeholder = { Text("请输入账号") },
    supportingText = { Text("账号或手机号", fontSize = 12.sp) },
    singleLine = true,
    shape = RoundedCornerShape(12.dp),
    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Next),
    keyboardActions = KeyboardActions(onNext = { pwdFocus.requestFocus() })
  )
  Spacer(Modifier.height(8.dp))
  // Typing clears the error only when one is shown; edits to the account field never clear it.
  OutlinedTextField(
    value = password,
    onValueChange = { password = it; if (error != null) onError(null) },
    modifier = Modifier.fillMaxWidth().focusRequester(pwdFocus),
    label = { Text("密码") },
    singleLine = true,
    shape = RoundedCornerShape(12.dp),
    isError = error != null,
    supportingText = error?.let { { Text(it, fontSize = 12.sp) } },
    visualTransformation = if (showPwd) VisualTransformation.None else PasswordVisualTransformation(),
    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
    keyboardActions = KeyboardActions(onDone = {
      keyboardController?.hide()
      if (!loading && username.isNotBlank() && password.isNotBlank()) {
        // The keyboard Done action submits only when not loading and both fields are non-blank.
        // The button below skips the blank check and sends whatever is typed.
        onLoading(true)
        // A null err goes through applyLoginError and clears both error fields.
        model.login(username, password) { _, err -> onLoading(false); onError(err) }
      }
    }),
    trailingIcon = {
      IconButton(onClick = { showPwd = !showPwd }) {
        Icon(if (showPwd) Icons.Default.VisibilityOff else Icons.Default.Visibility, null)
      }
    }
  )
  Spacer(Modifier.height(16.dp))
  // The button is disabled while loading, and onClick also returns early as a second guard.
  Button(
    onClick = {
      if (loading) return@Button
      keyboardController?.hide()
      onLoading(true); model.login(username, password) { _, err -> onLoading(false); onError(err) }
    },
    modifier = Modifier.fillMaxWidth().height(52.dp),
    enabled = !loading,
    shape = RoundedCornerShape(14.dp),
    colors = ButtonDefaults.buttonColors(containerColor = kkAccent)
  ) { Text(if (loading) "登录中…" else "登录", fontSize = 16.sp, fontWeight = FontWeight.Bold) }
}

@Composable
private fun SmsTab(
  model: PdaViewModel,
  loading: Boolean,
  captchaError: String?,
  codeError: String?,
  onLoading: (Boolean) -> Unit,
  onError: (String?) -> Unit
) {
  var phone by remember { mutableStateOf("") }
  var code  by remember { mutableStateOf("") }
  var sent  by remember { mutableStateOf(false) }
  // Seconds left before another SMS can be sent; 0 means sending is allowed.
  var countdown by remember { mutableStateOf(0) }

  // 发送短信前需通过的人机校验
  var challengeId by remember { mutableStateOf<String?>(null) }
  var challengeQuestion by remember { mutableStateOf<String?>(null) }
  var captchaInput by remember { mutableStateOf("") }
  val keyboardController = LocalSoftwareKeyboardController.current

  // Keyed on countdown, so each decrement relaunches the effect. For example, 60 waits 1 s and
  // becomes 59, which triggers the next run, and so on until 0, about 60 seconds in total.
  LaunchedEffect(countdown) {
    if (countdown > 0) { delay(1000); countdown-- }
  }

  // 进入短信登录 Tab 拉一次校验码；发过短信且倒计时归零后刷新下一组
  LaunchedEffect(Unit) { model.fetchChallenge { r, _ -> val c = r?.takeIf { it.send_code_captcha_enabled }; challengeId = c?.challenge_id; challengeQuestion = c?.question } }
  // Runs when countdown returns to 0 after a send while a question is showing, and fetches a new
  // challenge. If the result is null or the captcha is disabled, the old challenge stays. It does
  // nothing on first composition because sent is still false.
  LaunchedEffect(countdown) {
    if (countdown == 0 && sent && challengeQuestion != null) model.fetchChallenge { r, _ -> if (r != null && r.send_code_captcha_enabled) { challengeId = r.challenge_id; challengeQuestion = r.question; captchaInput = "" } }
  }

  // Keeps digits only, up to 11, and every edit clears both error fields.
  OutlinedTextField(
    value = phone,
    onValueChange = { phone = it.filter { c -> c.isDigit() }.take(11); onError(null) },
    modifier = Modifier.fillMaxWidth(),
    label = { Text("手机号") },
    singleLine = true,
    shape = RoundedCornerShape(12.dp),
    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Next)
  )

  // 人机校验：有题目时获取验证码前必填
  if (challengeQuestion != null) {
    Spacer(Modifier.height(12.dp))
    OutlinedTextField(
      value = captchaInput,
      onValueChange = { captchaInput = it.filter { c -> c.isDigit() }.take(6); if (captchaError != null) onError(null) },
      modifier = Modifier.fillMaxWidth(),
      shape = RoundedCornerShape(12.dp),
      isError = captchaError != null,
      supportingText = captchaError?.let { { Text(it, fontSize = 12.sp) } },
      label = { Text("验证：$challengeQuestion") },
      singleLine = true,
      keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next)
    )
  }

  Spacer(Modifier.height(12.dp))
  Row(
    verticalAlignment = Alignment.CenterVertically
  ) {
    // Keeps digits only, up to 6. Done here just hides the keyboard and does not log in.
    OutlinedTextField(
      value = code,
      onValueChange = { code = it.filter { c -> c.isDigit() }.take(6); if (codeError != null) onError(null) },
      modifier = Modifier.weight(1f),
      label = { Text("验证码") },
      singleLine = true,
      shape = RoundedCornerShape(12.dp),
      isError = codeError != null,
      supportingText = codeError?.let { { Text(it, fontSize = 12.sp) } },
      keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
      keyboardActions = KeyboardActions(onDone = { keyboardController?.hide() })
    )
    Spacer(Modifier.width(8.dp))
    // The phone must be 11 digits matching 1[3-9] followed by nine more digits: "13812345678"
    // passes, "12812345678" fails on its second digit. When a question is shown, the captcha
    // answer must also be non-blank.
    val canSend = !loading && countdown == 0 && phone.matches(Regex("^1[3-9]\\d{9}$")) &&
        (challengeQuestion == null || captchaInput.isNotBlank())
    // Sending does not set loading. Success marks sent, starts the 60 s countdown and clears the
    // answer; a failure is classified into captchaError or codeError.
    OutlinedButton(
      onClick = {
        if (!canSend) return@OutlinedButton
        keyboardController?.hide()
        model.sendSmsCode(
          phone,
          challengeId,
          captchaInput.takeIf { it.isNotBlank() },
        ) { _, err ->
          if (err == null) { sent = true; countdown = 60; captchaInput = "" }
          else onError(err)
        }
      },
      modifier = Modifier.height(56.dp),
      enabled = canSend,
      shape = RoundedCornerShape(12.dp)
    ) { Text(when { countdown > 0 -> "${countdown}s"; sent -> "重新发送"; else -> "获取验证码" }, fontSize = 13.sp) }
  }

  Spacer(Modifier.height(16.dp))
  // Submits phone and code without checking their format; validation is left to phoneLogin.
  Button(
    onClick = {
      if (loading) return@Button
      keyboardController?.hide()
      onLoading(true)
      model.phoneLogin(phone, code) { _, err -> onLoading(false); onError(err) }
    },
    modifier = Modifier.fillMaxWidth().height(52.dp),
    enabled = !loading,
    shape = RoundedCornerShape(14.dp),
    colors = ButtonDefaults.buttonColors(containerColor = kkAccent)
  ) { Text(if (loading) "登录中…" else "登录", fontSize = 16.sp, fontWeight = FontWeight.Bold) }
}

/**
 * Holds no state of its own; permission, loading and error all come from LoginScreen.
 */
@Composable
private fun ScanTab(
  loading: Boolean,
  error: String?,
  hasCameraPerm: Boolean,
  onRequestCamera: () -> Unit,
  onScan: () -> Unit
) {
  Spacer(Modifier.height(8.dp))
  Text(
    "PC 托盘「PDA管理」→「KK收银扫码登录」生成二维码后扫描登录。\n" +
    "KK搭档 收银页等候的二维码也能直接扫——登录与配对搭档两件事可以一次完成。",
    color = kkMuted, fontSize = 13.sp,
    textAlign = TextAlign.Center,
    lineHeight = 18.sp,
    modifier = Modifier.fillMaxWidth()
  )
  Spacer(Modifier.height(20.dp))
  // Chosen at composition time, so when hasCameraPerm flips after a grant, recomposition wires the
  // button to onScan.
  Button(
    // 无相机权限先申请，有权限才进扫码页
    onClick = if (hasCameraPerm) onScan else onRequestCamera,
    modifier = Modifier.fillMaxWidth().height(52.dp),
    enabled = !loading,
    shape = RoundedCornerShape(14.dp),
    colors = ButtonDefaults.buttonColors(containerColor = kkAccent)
  ) {
    Text(
      when {
        loading -> "处理中…"
        hasCameraPerm -> "扫 PC 登录二维码"
        else -> "允许相机后扫码"
      },
      fontSize = 16.sp, fontWeight = FontWeight.Bold
    )
  }
  // Shows codeError, which scan and redeem failures write in LoginScreen.
  if (!error.isNullOrBlank()) {
    Spacer(Modifier.height(8.dp))
    Text(
      error,
      color = kkErr, fontSize = 12.sp,
      textAlign = TextAlign.Center,
      modifier = Modifier.fillMaxWidth()
    )
  }
}
