package com.dranovex.rider

import android.Manifest
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class OrderWatchServiceTest {
    private val watches = mutableListOf<ServiceController<OrderWatchService>>()

    private fun order(sn: String) = """{"order_sn":"$sn","address":"人民路 88 号","phone":"13800000001","lat":31.2,"lng":121.4}"""

    /** 像系统那样起 App 请求的服务。 */
    private fun runWatch(s: Screen, running: ServiceController<OrderWatchService>? = null): ServiceController<OrderWatchService> {
        val start = s.app.nextStartedService!!
        assertEquals(OrderWatchService::class.java.name, start.component!!.className)
        val watch = running ?: Robolectric.buildService(OrderWatchService::class.java, start).create().also { watches.add(it) }
        return watch.withIntent(start).startCommand(0, 1)
    }

    private val newOrders get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).allNotifications.filter { it.extras.getCharSequence("android.text")!!.startsWith("来了") }

    @After
    fun stopWatches() = watches.forEach { it.destroy() }

    @Test
    fun startOrderWatchAsksForNotificationsThenRunsForUidAndTellsPage() {
        serve(orders = """{"1001":[${order("A1")},${order("A2")}]}""")
        val s = launch().booted()
        s.bridge.startOrderWatch(" 1001 ")
        val ask = shadowOf(s.activity).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, ask.requestedPermissions[0])
        assertNull(s.app.peekNextStartedService())
        s.app.grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        s.activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(0))
        assertEquals("1001", s.app.peekNextStartedService().getStringExtra("uid"))

        val watch = runWatch(s)
        assertTrue(shadowOf(watch.get()).isLastForegroundNotificationAttached)
        waitFor { s.js == "window.__riderOnNewOrder && window.__riderOnNewOrder(2)" }
    }

    @Test
    fun ordersThePageHasShownAreNotNewAgain() {
        serve(orders = """{"1001":[${order("A1")},${order("A2")},${order("A3")}]}""")
        val s = launch().booted()
        s.app.grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        s.bridge.syncSeenOrders("A1, A2,")
        Thread.sleep(300)
        s.bridge.startOrderWatch("1001")
        runWatch(s)
        waitFor { s.js == "window.__riderOnNewOrder && window.__riderOnNewOrder(1)" }
    }

    @Test
    fun blankUidStartsNothing() {
        serve()
        val s = launch().booted()
        s.bridge.startOrderWatch("  ")
        assertNull(shadowOf(s.activity).lastRequestedPermission)
        assertNull(s.app.nextStartedService)
    }

    @Test
    fun ringsOnlyWhenAppIsNotInFront() {
        serve(orders = """{"1001":[${order("A1")}]}""")
        val s = launch().booted()
        s.app.grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        s.bridge.startOrderWatch("1001")
        val watch = runWatch(s)
        waitFor { s.js!!.contains("__riderOnNewOrder(1)") }
        assertEquals(0, newOrders.size)

        s.controller.pause()
        serve(orders = """{"1001":[${order("A1")},${order("B1")},${order("B2")}]}""")
        s.bridge.startOrderWatch("1001")
        runWatch(s, watch)
        waitFor { newOrders.isNotEmpty() }
        assertEquals("来了 2 个新订单，快去抢单", newOrders[0].extras.getCharSequence("android.text"))
    }

    @Test
    fun stopOrderWatchStopsTheService() {
        serve()
        val s = launch().booted()
        s.bridge.stopOrderWatch()
        assertEquals(OrderWatchService::class.java.name, s.app.nextStoppedService.component!!.className)
    }

    @Test
    fun batteryWhitelistIsAskedOnceOnly() {
        serve()
        val s = launch().booted()
        s.app.grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        s.bridge.startOrderWatch("1001")
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS)
        s.tap(DialogInterface.BUTTON_POSITIVE)
        val go = s.started()!!
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, go.action)
        assertEquals("package:com.dranovex.rider", go.dataString)

        s.bridge.startOrderWatch("1001")
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS)
        assertNull(s.dialog)
        s.bridge.openBatteryWhitelist()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, s.started()!!.action)
    }
}
