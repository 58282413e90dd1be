package com.syratec.display

import android.app.admin.DeviceAdminReceiver

/**
 * Device-admin receiver. Once the app is the device owner through this component, MainActivity may
 * list itself for lock task and DeviceCommandExecutor may change the lock-task features.
 */
class KioskAdmin : DeviceAdminReceiver()
