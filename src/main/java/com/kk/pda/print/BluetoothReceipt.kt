/*
 * Sends raw receipt bytes to a paired printer over classic Bluetooth SPP. Listing devices and
 * printing both check permission first, then whether an adapter exists, then whether Bluetooth is
 * on. Printing opens an RFCOMM socket, retries once on channel 1 if the connection fails, writes
 * all bytes, and closes the current socket in a finally block.
 */
package com.kk.pda.print

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.io.IOException
import java.util.UUID

// 通过经典蓝牙 SPP 通道把小票字节直接发给已配对的打印机。
// 低于 API 31 时不需要运行时权限，直接视为已授权。
object BluetoothReceipt {

    // SPP 串口服务的标准 UUID。
    private val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /**
     * On API 31 and above this returns the runtime permission BLUETOOTH_CONNECT; below that it
     * returns the install-time BLUETOOTH permission.
     */
    fun connectPermission(): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Manifest.permission.BLUETOOTH_CONNECT
        else Manifest.permission.BLUETOOTH

    fun hasPermission(ctx: Context): Boolean =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) true
        else ContextCompat.checkSelfPermission(ctx, connectPermission()) ==
            PackageManager.PERMISSION_GRANTED

    // 列出已配对设备；名称为空时用地址代替，按名称排序。
    @SuppressLint("MissingPermission")
    fun bonded(ctx: Context): List<BluetoothPrinter> {
        // Missing permission, no adapter and Bluetooth being off all return an empty list, the
        // same result as having no paired devices.
        if (!hasPermission(ctx)) return emptyList()
        val adapter = adapter(ctx) ?: return emptyList()
        if (!adapter.isEnabled) return emptyList()
        // A null bonded set is treated as empty. A name that is blank after trimming, such as "
        // ", falls back to the address.
        return (adapter.bondedDevices ?: emptySet())
            .map { BluetoothPrinter(it.address, it.name?.trim().orEmpty().ifEmpty { it.address }) }
            .sortedBy { it.name }
    }

    fun enabled(ctx: Context): Boolean = adapter(ctx)?.isEnabled == true

    // 先用 createRfcommSocketToServiceRecord(SPP) 连接，失败后改用反射的 createRfcommSocket(1) 再试一次。
    @SuppressLint("MissingPermission")
    fun print(ctx: Context, address: String, bytes: ByteArray) {
        if (!hasPermission(ctx)) throw IOException("没有蓝牙权限")
        val adapter = adapter(ctx) ?: throw IOException("这台设备没有蓝牙")
        if (!adapter.isEnabled) throw IOException("蓝牙没开")

        val device = adapter.getRemoteDevice(address)
        // An active discovery scan slows down RFCOMM connects, so it is stopped first.
        adapter.cancelDiscovery()

        var socket = device.createRfcommSocketToServiceRecord(SPP)
        try {
            try {
                socket.connect()
            } catch (e: IOException) {
                // Errors from closing the failed socket are ignored so the fallback still runs.
                try { socket.close() } catch (_: IOException) {}
                socket = fallbackSocket(device)
                // If this second connect fails, its IOException goes to the caller.
                socket.connect()
            }
            socket.outputStream.use {
                it.write(bytes)
                it.flush()
            }
        } finally {
            try { socket.close() } catch (_: IOException) {}
        }
    }

    @SuppressLint("PrivateApi")
    private fun fallbackSocket(device: BluetoothDevice): BluetoothSocket {
        // If the hidden method is missing or throws, the error is a reflection exception rather
        // than an IOException.
        val m = device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
        return m.invoke(device, 1) as BluetoothSocket
    }

    @SuppressLint("MissingPermission")
    private fun adapter(ctx: Context): BluetoothAdapter? =
        (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
}
