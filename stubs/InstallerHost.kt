// Stand-in for the platform's package installer under Robolectric (a shadow of PackageInstaller.Session, named in
// robolectric.properties): a committed session reports to its status receiver as Android does for an app that
// installs an update, first STATUS_PENDING_USER_ACTION with the confirm screen's intent, then, once the user has
// confirmed there (AppHost), STATUS_SUCCESS.
package com.dalmelin.yolo.stubs

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller

@Implements(PackageInstaller.Session::class)
class InstallerHost : ShadowPackageInstaller.ShadowSession() {
    private val apk = ByteArrayOutputStream()

    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream = apk

    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        pending = statusReceiver
        received = apk.toByteArray()
        report(statusReceiver, PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, Intent(CONFIRM)) }
    }

    companion object {
        /** The platform's install confirm screen (PackageInstaller.ACTION_CONFIRM_INSTALL). */
        const val CONFIRM = "android.content.pm.action.CONFIRM_INSTALL"

        /** The APK of the last committed session. */
        var received: ByteArray? = null
        private var pending: IntentSender? = null

        /** The user taps install on the confirm screen. */
        fun confirm() {
            pending?.let { report(it, PackageInstaller.STATUS_SUCCESS) }
            pending = null
        }

        private fun report(to: IntentSender, status: Int, extras: Intent.() -> Unit = {}) = to.sendIntent(
            RuntimeEnvironment.getApplication(), 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extras), null, null,
        )
    }
}
