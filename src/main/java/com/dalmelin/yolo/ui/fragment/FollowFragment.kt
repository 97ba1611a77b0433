/*
 * Shows live vehicle telemetry from the shared BLE manager on this screen and sends speed limits
 * and follow-target (D point) settings back to it. onViewCreated wires the controls, restores the
 * saved D point and speed values from SharedPreferences, then starts two collectors bound to the
 * view lifecycle: connection state updates the header, and packets are routed by type to applyF,
 * applyL, renderAnchorCal and applyPa7. The D point is kept in three places at once (simView
 * state, the prefs keys dset/dx/dy and the status widgets), so every path that changes it writes
 * all three and then calls renderDPointUi. The cached C point and the PA7 touch flags gate the
 * double-tap D-point path.
 */
package com.dalmelin.yolo.ui.fragment

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dalmelin.yolo.R
import com.dalmelin.yolo.ble.EvxBleManager
import com.dalmelin.yolo.ble.EvxPacket
import com.dalmelin.yolo.databinding.FragmentFollowBinding
import com.dalmelin.yolo.ui.view.DsecCanvasView
import com.dalmelin.yolo.ui.view.FollowSimView.D0F
import com.dalmelin.yolo.ui.view.FollowSimView.D0Sec
import com.dalmelin.yolo.ui.view.FollowSimView.Edf
import com.dalmelin.yolo.ui.view.FollowSimView.PointF
import com.dalmelin.yolo.ui.view.FollowSimView.RevSec
import com.dalmelin.yolo.ui.view.FollowSimView.SecQ
import com.dalmelin.yolo.ui.view.FollowSimView.ZoneFlags
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * 跟随页面。
 *
 * 职责：
 *  - 订阅 EvxBleManager.state，刷新头部连接状态
 *  - 订阅 EvxBleManager.packets，分发到：
 *    * F → 动作面板 + 沙盘跟随渲染
 *    * L → 定位器信号 / 设备状态 / 测距卡片
 *    * V4K → 锚点校准卡片
 *    * D → PA7 触碰状态
 *  - 双指缩放时刷新沙盘标题
 *  - 速度档位滑条 → 发送 vmax/vspd 命令
 *  - 分区开关 → setShowSectorBoard
 *  - D 点设置：双击按当前 C 点设置；方向弹窗 DsecCanvasView 按 8 方向 ×2.5m 设置
 */
class FollowFragment : Fragment() {

  /**
   * Non-null only between onCreateView and onDestroyView; b throws outside that window, so
   * listeners and collectors that read it must run only while the view exists.
   */
  private var _b: FragmentFollowBinding? = null
  private val b get() = _b!!

  private val ble = EvxBleManager
  /**
   * Read again from ble.commander on every access rather than cached.
   */
  private val cmd get() = ble.commander

  /**
   * Lazy because requireContext is not valid before attach; the first access comes from
   * wireSliders in onViewCreated.
   */
  private val prefs: SharedPreferences by lazy {
    requireContext().getSharedPreferences("evx_follow", Context.MODE_PRIVATE)
  }

  // 最近一个 F 包的 C 点（双击按 C 点设置 D 点时使用）
  private var cPointX: Double? = null
  private var cPointY: Double? = null
  /**
   * Becomes true on the first F packet that carries both cx and cy, and nothing here resets it;
   * until then a C point of (0,0) is refused as a D point.
   */
  private var useRealPositionData = false

  // PA7 当前值为 0 且曾触碰过（值为 1）才允许按 C 点设置 D 点
  private var pa7LastValue: Int = 1
  /**
   * Starting at 1 blocks setDPointFromCurrentC until a PA7 value of 0 arrives; pa7HasTouchedOnce
   * latches on the first 1 and is never cleared.
   */
  private var pa7HasTouchedOnce: Boolean = false

  // 当前 BHI 模式文字，显示在沙盘标题
  private var bhiText: String = "未连接"

  // 已发送的 vmax/vspd 档位（单位 0.1km/h，重复值不再发送）
  private var vmaxSentC: Int = -1
  /**
   * -1 lies outside both accepted ranges, so the first valid value is always sent.
   */
  private var vspdSentC: Int = -1

  // 信号功率显示状态（4 路：V1、V3、主板、C4）
  private val pwBase = arrayOfNulls<Int>(4)
  /**
   * Per channel: pwBase is the smoothed baseline, pwMiss counts consecutive zero readings, and
   * pwHold keeps the last valid display so short gaps can reuse it.
   */
  private val pwMiss = IntArray(4)
  private val pwHold = arrayOfNulls<PwDisp>(4)
  /**
   * fp and rx hold formatted power text, drop holds the fall below baseline, warn marks a drop
   * over 6 dB, and lost marks three or more misses in a row.
   */
  private class PwDisp(var fp: String, var rx: String, var drop: String, var warn: Boolean, var lost: Boolean)

  // 双击间隔检测（D 点设置按钮）
  private var lastDPointClick: Long = 0L

  /**
   * BHI codes not listed fall back to the text "模式N" in applyF.
   */
  private val modeMap = mapOf(
      1 to "遥控（BHI1）", 2 to "反向（BHI2）", 3 to "驻车（BHI3）",
      4 to "助力（BHI4）", 5 to "跟随暂停（BHI5）", 6 to "跟随执行中（BHI6）"
  )

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    _b = FragmentFollowBinding.inflate(inflater, container, false)
    return b.root
  }

  /**
   * loadDPointFromPrefs must run before renderDPointUi, or the status would show "未设置" for a saved
   * point.
   */
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    wireSliders()
    wireSectorSwitch()
    wireDPointButtons()

    // Zoom changes only rewrite the title; the scale is read back from simView inside titleText.
    b.simView.onScaleChange = { _ -> b.simTitle.text = titleText() }

    // 初始化 D 点
    loadDPointFromPrefs()
    renderDPointUi()

    // 初始化 PA7 触碰状态
    renderPa7Ui()

    // Both collectors run in the view lifecycle scope and are cancelled with the view, so b is
    // non-null inside them.
    viewLifecycleOwner.lifecycleScope.launch {
      ble.state.collect { renderConn(it) }
    }

    viewLifecycleOwner.lifecycleScope.launch {
      ble.packets.collect { pk ->
        if (isHidden) return@collect   // 非前台不渲染
        // Other packet types are ignored, and a D packet whose pa7 is null changes nothing.
        when (pk) {
          is EvxPacket.F -> applyF(pk)
          is EvxPacket.L -> applyL(pk)
          is EvxPacket.V4K -> renderAnchorCal(pk)
          is EvxPacket.D -> pk.pa7?.let { applyPa7(it) }
          else -> Unit
        }
      }
    }

    // 首帧 render（从 EvxBleManager 当前 lastV4K 读，为 null 时隐藏卡片）
    renderAnchorCal(ble.lastV4K)
  }

  override fun onDestroyView() {
    // The binding is dropped before super so nothing later touches destroyed views through b.
    _b = null
    super.onDestroyView()
  }

  // 从后台恢复前台：已连接时重推车辆参数，并补渲染状态
  override fun onHiddenChanged(hidden: Boolean) {
    super.onHiddenChanged(hidden)
    if (hidden) return
    // sendVmax and sendVspd skip a value equal to the last successful send, so this transmits only
    // when a slider differs from it, for example after a failed send.
    if (ble.state.value.connected) {
      sendVmax(b.vmaxSeek.progress)
      sendVspd(b.vspdSeek.progress)
    }
    renderConn(ble.state.value)
    renderAnchorCal(ble.lastV4K)
  }

  // ---------- 连接状态 ----------

  private fun renderConn(s: EvxBleManager.EvxBleState) {
    if (s.connected) {
      // Prefers displayName, then deviceName, then an empty name.
      b.headerConnStatus.text = "已连接: ${s.displayName ?: s.deviceName.orEmpty()}"
      b.headerConnStatus.setTextColor(Color.parseColor("#00B42A"))
    } else {
      b.headerConnStatus.text = if (s.connecting) "连接中…" else "未连接"
      b.headerConnStatus.setTextColor(Color.parseColor("#F53F3F"))
    }
  }

  private fun titleText(): String {
    val zoom = "%.2f".format(b.simView.simScale)
    return "遥控器位置预览（双指缩放 ${zoom}x）· $bhiText"
  }

  // ---------- 速度滑条 ----------

  private fun wireSliders() {
    // Progress is in 0.1 km/h steps: the defaults 10 and 47 show as 1.0 and 4.7 km/h. Setting
    // progress here is not fromUser, so restoring sends nothing.
    b.vmaxSeek.progress = prefs.getInt("vmaxC", 10)
    b.vspdSeek.progress = prefs.getInt("vspdC", 47)
    b.vmaxText.text = "${formatOneDecimal(b.vmaxSeek.progress / 10.0)} km/h"
    b.vspdText.text = "${formatOneDecimal(b.vspdSeek.progress / 10.0)} km/h"

    val listener = object : SeekBar.OnSeekBarChangeListener {
      // During a drag each user change is sent, subject to the range and duplicate checks;
      // programmatic changes only refresh the label.
      override fun onProgressChanged(sb: SeekBar, c: Int, fromUser: Boolean) {
        val kph = c / 10.0
        if (sb === b.vmaxSeek) {
          b.vmaxText.text = "${formatOneDecimal(kph)} km/h"
          if (fromUser) sendVmax(c)
        } else {
          b.vspdText.text = "${formatOneDecimal(kph)} km/h"
          if (fromUser) sendVspd(c)
        }
      }
      override fun onStartTrackingTouch(sb: SeekBar) {}
      // Sends the final position on release; if it already went out while dragging, the duplicate
      // check makes this a no-op.
      override fun onStopTrackingTouch(sb: SeekBar) {
        if (sb === b.vmaxSeek) sendVmax(sb.progress) else sendVspd(sb.progress)
      }
    }
    b.vmaxSeek.setOnSeekBarChangeListener(listener)
    b.vspdSeek.setOnSeekBarChangeListener(listener)
  }

  private fun sendVmax(c: Int) {
    // 5..70 maps to 0.5–7.0 km/h; other values are dropped silently. State and prefs change only
    // when the command reports success, so a failed send is retried on the next call with the same
    // value.
    if (c !in 5..70) return
    if (c == vmaxSentC) return
    val ok = cmd.sendVmax(c)
    if (ok) {
      vmaxSentC = c
      prefs.edit().putInt("vmaxC", c).apply()
    }
  }

  private fun sendVspd(c: Int) {
    // 10..80 maps to 1.0–8.0 km/h, with the same retry-on-failure behaviour as sendVmax.
    if (c !in 10..80) return
    if (c == vspdSentC) return
    val ok = cmd.sendVspd(c)
    if (ok) {
      vspdSentC = c
      prefs.edit().putInt("vspdC", c).apply()
    }
  }

  // ---------- 规控分区开关 ----------

  private fun wireSectorSwitch() {
    b.sectorSwitch.isChecked = prefs.getBoolean("sectorBoard", true)
    // The initial value is applied without forceRender; only user toggles force an immediate
    // redraw.
    b.simView.update { it.showSectorBoard = b.sectorSwitch.isChecked }
    b.sectorSwitch.setOnCheckedChangeListener { _, isChecked ->
      b.simView.update { it.showSectorBoard = isChecked }
      b.simView.forceRender()
      prefs.edit().putBoolean("sectorBoard", isChecked).apply()
    }
  }

  // ---------- D 点设置 ----------

  private fun wireDPointButtons() {
    b.btnDSet.setOnClickListener {
      val now = SystemClock.elapsedRealtime()
      // A second click within 500 ms of elapsedRealtime triggers the set, and the reset to 0 means
      // a third click starts a new pair. Clicks at 1000 and 1300 ms set the point; clicks at 1000
      // and 1600 ms make 1600 the new first click.
      if (lastDPointClick > 0 && (now - lastDPointClick) < 500) {
        setDPointFromCurrentC()
        lastDPointClick = 0
      } else {
        lastDPointClick = now
      }
    }
    b.btnDDef.setOnClickListener {
      // The direction dialog sends SETD8, so it is refused while disconnected.
      if (!ble.state.value.connected) { toast("蓝牙未连接"); return@setOnClickListener }
      showDsecDialog()
    }
    b.btnDReset.setOnClickListener {
      // Clears only the local view state and prefs; no command is sent to the vehicle here.
      b.simView.update {
        it.dPointSet = false
        it.dPointX = 0.0
        it.dPointY = 0.0
      }
      prefs.edit().putBoolean("dset", false).apply()
      renderDPointUi()
      toast("D点(跟随目标)已重置")
    }
  }

  private fun setDPointFromCurrentC() {
    // Checks run in order: a touch has been seen, PA7 currently reads 0, and a C point is known.
    if (!pa7HasTouchedOnce) { toast("请先将遥控器触碰定位器V1"); return }
    if (pa7LastValue != 0) { toast("请先让遥控器离开定位器V1"); return }
    val cx = cPointX
    val cy = cPointY
    // An all-zero C point is treated as no data only until real position data has arrived; after
    // that, (0,0) is accepted.
    if (cx == null || cy == null || (!useRealPositionData && cx == 0.0 && cy == 0.0)) {
      toast("等待遥控器C点数据，无法设置D点")
      return
    }
    b.simView.update {
      it.dPointSet = true
      it.dPointX = cx
      it.dPointY = cy
    }
    // Stored as Float, so a restored D point may differ slightly from the Double in use now.
    prefs.edit().putBoolean("dset", true).putFloat("dx", cx.toFloat()).putFloat("dy", cy.toFloat()).apply()
    renderDPointUi()
    toast("D点(跟随目标)已设置")
  }

  private fun showDsecDialog() {
    val v = layoutInflater.inflate(R.layout.evx_dialog_dsec, null)
    val dlg = AlertDialog.Builder(requireContext()).create()
    dlg.setView(v)
    // A transparent window background lets the custom layout's own shape show.
    dlg.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(Color.TRANSPARENT))
    dlg.window?.setLayout(
        android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
        android.view.ViewGroup.LayoutParams.WRAP_CONTENT
    )
    val canvas = v.findViewById<DsecCanvasView>(R.id.dsecCanvas)
    // The dialog closes first; if SETD8 fails, the local D point is left unchanged.
    canvas.onSectorPicked = onSectorPicked@{ k, name ->
      dlg.dismiss()
      val okSend = cmd.sendSetD8(k)
      if (!okSend) { toast("SETD8发送失败"); return@onSectorPicked }
      // D 点 = 方向距离 2.5m；方向角 = k*45°（k=0 上/k=2 右）
      val d = 2.5
      // k steps by 45°, with X = sin and Y = cos, so k=0 lies on +Y. k=2 gives X=2.5 and Y≈0; k=1
      // gives about 1.768 on both axes.
      val ang = k * Math.PI / 4.0
      val dPx = sin(ang) * d
      val dPy = cos(ang) * d
      b.simView.update {
        it.dPointSet = true
        it.dPointX = dPx
        it.dPointY = dPy
      }
      prefs.edit().putBoolean("dset", true).putFloat("dx", dPx.toFloat()).putFloat("dy", dPy.toFloat()).apply()
      renderDPointUi()
      toast("D点已设: ${name}·2.5m，遥控单击开始跟随")
    }
    dlg.show()
  }

  private fun renderDPointUi() {
    // Reads back from simView.state, so it reflects whichever path last wrote the D point.
    val set = b.simView.state.dPointSet
    b.dpointStatusValue.text = if (set) "已设置" else "未设置"
    b.dpointStatusValue.setTextColor(Color.parseColor(if (set) "#00B42A" else "#FF4D4F"))
    if (set) {
      b.dpointCoords.visibility = View.VISIBLE
      b.dpointCoords.text = "D点坐标：X=${formatThreeDecimals(b.simView.state.dPointX)}m, Y=${formatThreeDecimals(b.simView.state.dPointY)}m（小车坐标系）"
      b.btnDReset.visibility = View.VISIBLE
    } else {
      b.dpointCoords.visibility = View.GONE
      b.btnDReset.visibility = View.GONE
    }
  }

  private fun loadDPointFromPrefs() {
    // Missing coordinate keys fall back to 0 when dset is true.
    if (prefs.getBoolean("dset", false)) {
      b.simView.update {
        it.dPointSet = true
        it.dPointX = prefs.getFloat("dx", 0f).toDouble()
        it.dPointY = prefs.getFloat("dy", 0f).toDouble()
      }
    }
  }

  // ---------- F 包：更新小车状态 + 沙盘 ----------

  private fun applyF(f: EvxPacket.F) {
    // 车轮
    f.wz1?.let { b.wheel1Value.text = it.toString() }
    f.wz2?.let { b.wheel2Value.text = it.toString() }
    // 档位 + km/h
    f.speed?.let { g ->
      b.speedPrevValue.text = "${g}档 ${formatOneDecimal(g / 10.0)}km/h"
    }
    // yaw 显示；车身旋转取 turn，无效时取 yaw
    f.yaw?.let { b.yawValue.text = "${formatOneDecimal(it)}°" }
    // Left null when neither turn nor yaw is finite, so carRotation keeps its previous value.
    var rotation: Float? = null
    // turn wins when finite; yaw is only the fallback for rotation, and both are negated before
    // they reach the view.
    if (f.turn != null && f.turn.isFinite()) {
      b.turnValue.text = "${formatOneDecimal(f.turn)}°"
      rotation = -f.turn.toFloat()
    } else if (f.yaw != null && f.yaw.isFinite()) {
      rotation = -f.yaw.toFloat()
    }
    // 地磁数值：非有限数或超出 ±3000 → "--"
    f.mag?.let { mg ->
      if (!mg.isFinite() || mg < -3000 || mg > 3000) b.magValue.text = "--"
      else b.magValue.text = "${formatOneDecimal(mg)}°"
    }
    f.bhi?.let { bh ->
      val txt = modeMap[bh] ?: "模式$bh"
      // The title is rewritten only when the mode text actually changes.
      if (txt != bhiText) { bhiText = txt; b.simTitle.text = titleText() }
    }
    f.action?.let { a -> b.actionValue.text = actionText(f, a) }
    b.driveDirValue.text = driveDir(f)

    // C 点 + 扇区 + 其余跟随状态
    val cx = f.cx
    val cy = f.cy
    // All simulation state below changes only when both cx and cy are present; the D-point sync
    // after this block runs either way.
    if (cx != null && cy != null) {
      cPointX = cx; cPointY = cy; useRealPositionData = true
      val k = f.seck
      val d0kc = f.d0kc
      val d0kf = f.d0kf
      val rk = f.revkd0
      val zf = f.zflags
      val df = f.d0fflag ?: 0
      val pf = f.pflag ?: 0
      val efl = f.efl
      b.simView.update {
        it.cPos = PointF(cx, cy)
        // Values of -99 or lower are treated as absent, here and for d0kc, d0kf and revkd0.
        it.secQ = if (k != null && k > -99) SecQ(f.secn, k, f.secax ?: 0) else null
        it.lastDSec = f.dsek
        it.lastKd8 = f.kd8
        it.lastFPos = if (f.fvalid == 1 && f.fx != null && f.fy != null) PointF(f.fx, f.fy) else null
        // Bit 0 of efl marks danger and bit 1 sets cfal; a null efl clears both.
        val danger = efl != null && (efl and 1) != 0
        val cfal = efl != null && (efl and 2) != 0
        it.lastEdf = Edf(f.eph, danger, cfal, f.rd)
        it.lastD0Pos = if ((pf and 1) != 0 && f.d0x != null && f.d0y != null) PointF(f.d0x, f.d0y) else null
        it.lastD0F = if ((df and 1) != 0 && f.d0fx != null && f.d0fy != null)
          D0F(f.d0fx, f.d0fy, (df and 2) != 0) else null
        // A missing or sentinel d0kf becomes 0 while d0kc still produces the sector.
        it.lastD0Sec = if (d0kc != null && d0kc > -99) D0Sec(d0kc, if (d0kf != null && d0kf > -99) d0kf else 0) else null
        it.lastRevSec = if (rk != null && rk > -99) RevSec(rk, f.revhit == 1) else null
        // Bits 0–3 map in order to the four ZoneFlags arguments; driveDir also reads bit 3 as
        // reversing.
        it.lastZoneFlags = if (zf == null) null else ZoneFlags(
            (zf and 1) != 0, (zf and 2) != 0, (zf and 4) != 0, (zf and 8) != 0
        )
        // 32767 means no lock yaw; otherwise the value is in tenths of a degree, so 905 becomes
        // 90.5.
        it.lastLockYaw = if (f.lky == null || f.lky == 32767) null else f.lky / 10.0
        it.lastADeg = f.ad?.let { a -> a / 10.0 }
        it.lastLockOn = f.lkon == 1
        rotation?.let { r -> it.carRotation = r }
        f.yaw?.let { y -> it.carYaw = y }
      }
    }
    // D 点同步
    val isDActive = f.isdactive ?: 1
    val dx = f.dx; val dy = f.dy
    if (isDActive == 1 && dx != null && dy != null) {
      b.simView.update {
        it.lastDPos = PointF(dx, dy)
        it.dPointSet = true; it.dPointX = dx; it.dPointY = dy
      }
      prefs.edit().putBoolean("dset", true).putFloat("dx", dx.toFloat()).putFloat("dy", dy.toFloat()).apply()
      renderDPointUi()
    } else if (isDActive != 1) {
      b.simView.update { it.dPointSet = false }
      prefs.edit().putBoolean("dset", false).apply()
      renderDPointUi()
    }
  }

  /**
   * Action 0 with positive speed means straight; otherwise the stop reason is picked with the
   * danger bit first, then eph. For speed 0, efl 0, eph 2 and cddist -0.2, abs gives 0.2 ≤ 0.3, so
   * the result is "停止（到达）".
   */
  private fun actionText(f: EvxPacket.F, action: Int): String {
    val stg = f.stg
    val stgT = if (stg != null) "(${stg}°)" else ""
    return when (action) {
      0 -> {
        if ((f.speed ?: 0) > 0) "直行"
        else {
          val cd = f.cddist?.let { abs(it) }
          val ph = f.eph ?: -1
          val fl = f.efl ?: 0
          val why = when {
            (fl and 1) != 0 -> "危险区"
            ph == 1 -> "入睡"
            ph == 2 || ph == 3 -> if (cd != null && cd <= 0.3) "到达" else "速度门退出"
            else -> "引擎待机"
          }
          "停止（$why）"
        }
      }
      1 -> "行驶左转$stgT"
      2 -> "行驶右转$stgT"
      3 -> "原地左转$stgT"
      4 -> "原地右转$stgT"
      5 -> "后退"
      6 -> "行驶后退左转$stgT"
      7 -> "行驶后退右转$stgT"
      else -> "未知"
    }
  }

  private fun driveDir(f: EvxPacket.F): String {
    // Returns "—" unless both zflags and action are present, even when the vehicle is stopped.
    val zflags = f.zflags ?: return "—"
    val act = f.action ?: return "—"
    if (act == 0 && (f.speed ?: 0) <= 0) return "停止"
    return when {
      act == 3 || act == 4 -> "原地转向"
      (zflags and 8) != 0 -> "后退"
      else -> "前进"
    }
  }

  // ---------- L 包：更新定位器/主板/距离/功率 ----------

  private fun applyL(l: EvxPacket.L) {
    // Each overlay is shown when its status is 0 and hidden for any other value.
    l.locator?.let { b.overlayV1.visibility = if (it == 0) View.VISIBLE else View.GONE }
    l.locator3?.let { b.overlayV3.visibility = if (it == 0) View.VISIBLE else View.GONE }
    l.mainboard?.let { b.overlayMB.visibility = if (it == 0) View.VISIBLE else View.GONE }
    l.locator4?.let { b.overlayC4.visibility = if (it == 0) View.VISIBLE else View.GONE }

    l.locfreq?.let { b.freqV1Value.text = "$it Hz" }
    l.mbfreq?.let { b.freqMBValue.text = "$it Hz" }
    l.loc3freq?.let { b.freqV3Value.text = "$it Hz" }
    l.c4freq?.let { b.freqC4Value.text = "$it Hz" }

    l.zgro?.let { b.angVelValue.text = formatOneDecimal(it) + "°/s" }
    l.dist2?.let { b.distV1Value.text = "${jsNum(it)} 米" }
    l.dist3?.let { b.distV3Value.text = "${jsNum(it)} 米" }
    l.dist?.let { b.distMBValue.text = "${jsNum(it)} 米" }
    l.dist4?.let { b.distC4Value.text = "${jsNum(it)} 米" }
    // The simulation takes dist2 as front, dist as rear, dist3 as left and dist4 as right; only
    // non-null fields overwrite.
    if (l.dist2 != null || l.dist != null || l.dist3 != null || l.dist4 != null) {
      b.simView.update {
        l.dist2?.let { v -> it.distFront = v }
        l.dist?.let { v -> it.distRear = v }
        l.dist3?.let { v -> it.distLeft = v }
        l.dist4?.let { v -> it.distRight = v }
      }
    }

    l.pa7?.let { applyPa7(it) }

    // All four channels are passed in if any fp is present; renderPw skips a channel whose fp is
    // null.
    if (l.pwfp1 != null || l.pwfp3 != null || l.pwfpM != null || l.pwfp4 != null) {
      renderPw(0, l.pwfp1, l.pwrx1, b.pwV1Label, b.pwV1Value)
      renderPw(1, l.pwfp3, l.pwrx3, b.pwV3Label, b.pwV3Value)
      renderPw(2, l.pwfpM, l.pwrxM, b.pwMBLabel, b.pwMBValue)
      renderPw(3, l.pwfp4, l.pwrx4, b.pwC4Label, b.pwC4Value)
    }
  }

  /**
   * A zero fp counts as a miss; the third miss in a row shows the channel as lost. A nonzero fp
   * updates the baseline as 0.95·old + 0.05·new, rounded. With baseline -700 and fp -760, the base
   * becomes -703 and the drop 57, shown as ↓5.7dB with no warning because 57 ≤ 60.
   */
  private fun renderPw(i: Int, fp10: Int?, rx10: Int?, label: TextView, value: TextView) {
    if (fp10 == null) return
    val disp: PwDisp
    if (fp10 == 0) {
      pwMiss[i] = pwMiss[i] + 1
      // On the first two misses the last valid display, including its warn flag, stays on screen.
      disp = if (pwMiss[i] >= 3) PwDisp("丢", "丢", "", true, true)
      else pwHold[i] ?: PwDisp("--", "--", "", false, false)
    } else {
      pwMiss[i] = 0
      val prev = pwBase[i]
      pwBase[i] = if (prev == null) fp10 else (prev * 0.95 + fp10 * 0.05).roundToInt()
      val drop = max(0, (pwBase[i] ?: fp10) - fp10)
      val rxOk = rx10 != null && rx10 != 0
      // A null or zero rx reuses the last real rx text and falls back to "--" when there is none.
      val rxStr = if (rxOk) formatOneDecimal(rx10 / 10.0)
      else (pwHold[i]?.rx?.takeIf { it != "--" && it != "丢" } ?: "--")
      disp = PwDisp(
          formatOneDecimal(fp10 / 10.0),
          rxStr,
          if (drop > 0) "↓${formatOneDecimal(drop / 10.0)}dB" else "",
          drop > 60,
          false
      )
      // Only valid readings are stored, so pwHold never holds a lost display.
      pwHold[i] = disp
    }
    value.text = if (disp.lost) "丢" else "${disp.fp}dBm"
    value.setTextColor(Color.parseColor(if (disp.warn) "#E53935" else "#00B42A"))
    label.setTextColor(Color.parseColor(if (disp.warn) "#E53935" else "#666666"))
  }

  // ---------- PA7 触碰状态 ----------

  private fun applyPa7(v: Int) {
    // Fed from both D and L packets; the latest value wins.
    pa7LastValue = v
    if (v == 1) pa7HasTouchedOnce = true
    renderPa7Ui()
  }

  private fun renderPa7Ui() {
    b.dpointPa7CurValue.text = pa7LastValue.toString()
    b.dpointPa7CurValue.setTextColor(Color.parseColor("#999999"))
    b.dpointPa7OnceValue.text = if (pa7HasTouchedOnce) "已触碰" else "未触碰"
    b.dpointPa7OnceValue.setTextColor(Color.parseColor(if (pa7HasTouchedOnce) "#00B42A" else "#FF4D4F"))
    // The hint stays visible until the first touch is seen.
    b.dpointTip.visibility = if (pa7HasTouchedOnce) View.GONE else View.VISIBLE
  }

  // ---------- 锚点校准（V4K 快照）----------

  private fun renderAnchorCal(v: EvxPacket.V4K?) {
    // A null snapshot hides the whole card; this also runs on first render and on unhide.
    if (v == null) {
      b.anchorCalCard.visibility = View.GONE
      return
    }
    b.anchorCalCard.visibility = View.VISIBLE
    b.anchorCalTitle.text = "锚点校准（BHI4校准快照，${if (v.done == true) "本次上电已校准" else "本次上电未校准"}）"

    val b1 = v.b1 ?: 0.0
    val b3 = v.b3 ?: 0.0
    val bM = v.bM ?: 0.0
    val trueDist13 = v.t13 ?: 0.0
    val trueDist1M = v.t1M ?: 0.0
    val trueDist3M = v.t3M ?: 0.0
    // The b values are divided by 100 to give metres, so b1=20 and b3=15 give a bias of 0.35 m.
    // Missing fields count as 0.
    val e13 = (b1 + b3) / 100.0
    val e1M = (b1 + bM) / 100.0
    val e3M = (b3 + bM) / 100.0

    // Measured text falls back to 0 when null, and an error whose magnitude is over 0.5 m is drawn
    // in the warning colour.
    fun row(tv: TextView, m: Double?, t: Double, e: Double) {
      tv.text = "测 ${formatTwoDecimals(m ?: 0.0)}m / 真 ${formatTwoDecimals(t)}m（偏 ${formatTwoDecimals(e)}m）"
      tv.setTextColor(Color.parseColor(if (abs(e) > 0.5) "#E53935" else "#1677FF"))
    }

    // The first three rows show the measured value as true distance plus bias.
    row(b.anchor1Value, trueDist13 + e13, trueDist13, e13)
    row(b.anchor2Value, trueDist1M + e1M, trueDist1M, e1M)
    row(b.anchor3Value, trueDist3M + e3M, trueDist3M, e3M)
    // This row has no reference distance, so its error is d41 itself.
    row(b.anchor4Value, v.d41, 0.0, v.d41 ?: 0.0)
    // d43 and d4M are compared against the t13 and t1M reference distances.
    row(b.anchor5Value, v.d43, trueDist13, (v.d43 ?: 0.0) - trueDist13)
    row(b.anchor6Value, v.d4M, trueDist1M, (v.d4M ?: 0.0) - trueDist1M)
    b.anchor7Value.text = "b4 ${formatOneDecimal(v.b4 ?: 0.0)}cm / b1 ${formatOneDecimal(b1)} / b3 ${formatOneDecimal(b3)} / bM ${formatOneDecimal(bM)}"
  }

  // ---------- 格式化工具（默认 Locale）----------

  private fun formatOneDecimal(v: Double): String = "%.1f".format(v)
  /**
   * All formatters use the default locale, so the decimal separator follows device settings.
   */
  private fun formatTwoDecimals(v: Double): String = "%.2f".format(v)
  private fun formatThreeDecimals(v: Double): String = "%.3f".format(v)

  // 整数直接输出；否则保留两位小数并去掉末尾的 0 和小数点
  private fun jsNum(v: Double): String {
    // Whole numbers print without decimals, for example 3.0 becomes "3". Otherwise the value is
    // rounded to two places and trailing zeros are trimmed, so 1.204 becomes "1.2".
    if (v == v.toLong().toDouble()) return v.toLong().toString()
    val s = "%.2f".format(v)
    return s.trimEnd('0').trimEnd('.')
  }

  private fun toast(msg: String) {
    // requireContext throws if the fragment is detached when a toast is requested.
    Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
  }
}
